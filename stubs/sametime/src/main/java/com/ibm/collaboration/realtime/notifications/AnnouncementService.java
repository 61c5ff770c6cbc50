/* Stand-in for the Sametime SDK: only the members the video plug-in calls. */
package com.ibm.collaboration.realtime.notifications;

import com.ibm.collaboration.realtime.people.Person;

public interface AnnouncementService {
	String SERVICE_TYPE = "com.ibm.collaboration.realtime.notifications.AnnouncementService";

	void sendAnnouncement(String text, Person[] to, boolean allowResponse);
}
