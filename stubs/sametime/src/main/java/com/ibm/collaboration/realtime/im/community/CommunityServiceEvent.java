/* Stand-in for the Sametime SDK: only the members the video plug-in calls. */
package com.ibm.collaboration.realtime.im.community;

public class CommunityServiceEvent {
}
