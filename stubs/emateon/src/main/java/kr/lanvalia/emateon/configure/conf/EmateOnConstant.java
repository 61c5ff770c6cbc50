/* Stand-in for the maker's base client plug-in (can't be had): only the members the video plug-in calls. */
package kr.lanvalia.emateon.configure.conf;

public class EmateOnConstant {
	/** Organisation field id of a person's full Notes name (the Sametime user id). */
	public static final int PERSON_FULLNAME = 1001;

	private static final EmateOnConstant INSTANCE = new EmateOnConstant();

	public static EmateOnConstant getInstance() {
		return INSTANCE;
	}

	/** Protocol of the mail server's web login. */
	public String getLOGIIN_PROTOCOL() {
		return "http";
	}
}
