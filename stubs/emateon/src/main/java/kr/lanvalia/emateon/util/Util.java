/* Stand-in for the maker's base client plug-in (can't be had): only the members the video plug-in calls. */
package kr.lanvalia.emateon.util;

import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.people.PeopleService;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.servicehub.ServiceHub;

import java.io.IOException;

public class Util {
	private static String loginID;
	private static String pwd;

	/** The base plug-in's login: keeps the user's id and password for the programs and pages started later. */
	public static void setLogin(String id, String password) {
		loginID = id;
		pwd = password;
	}

	public static String getLoginID() {
		return loginID;
	}

	public static String getPWD() {
		return pwd;
	}

	/** Opens url in the system's web browser. */
	public static void OpenBrowser(String url) {
		String[] cmd = System.getProperty("os.name").startsWith("Windows")
				? new String[] {"rundll32", "url.dll,FileProtocolHandler", url} : new String[] {"xdg-open", url};
		try {
			new ProcessBuilder(cmd).inheritIO().start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String getDefaultCommunityId() {
		return CommunityUtil.getDefaultCommunity().getId();
	}

	public static Person getPerson(String id, String communityId, boolean create) {
		PeopleService people = (PeopleService) ServiceHub.getService(PeopleService.SERVICE_TYPE);
		return people.getPerson(id, communityId, create);
	}
}
