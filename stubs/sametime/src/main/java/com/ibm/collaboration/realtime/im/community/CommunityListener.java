/* Stand-in for the Sametime SDK: only the members the video plug-in calls. */
package com.ibm.collaboration.realtime.im.community;

public interface CommunityListener {
	void handleCommunityLoginEvent(CommunityLoginEvent event);

	void handleCommunityServiceEvent(CommunityServiceEvent event);

	void handleCommunityLifecycleEvent(CommunityLifecycleEvent event);

	void handleCommunityStatusEvent(CommunityStatusEvent event);
}
