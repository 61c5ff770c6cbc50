/* Stand-in for the Sametime SDK: only the members the video plug-in calls. */
package com.ibm.collaboration.realtime.im.community;

public interface Community {
	String getId();

	/** The logged-in user's Notes name, e.g. CN=12345/OU=Dev/O=Example. */
	String getUserId();
}
