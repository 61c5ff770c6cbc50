/* Stand-in for the Sametime SDK: only the members the video plug-in calls. */
package com.ibm.collaboration.realtime.im.community;

public class CommunityUtil {
	private static Community defaultCommunity;

	public static Community getDefaultCommunity() {
		return defaultCommunity;
	}

	/** Host side: the user logs in to the default community. */
	public static Community login(String id, String userId) {
		return defaultCommunity = new Community() {
			public String getId() {
				return id;
			}

			public String getUserId() {
				return userId;
			}
		};
	}
}
