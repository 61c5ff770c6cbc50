/* Stand-in for the Sametime SDK: only the members the video plug-in calls. */
package com.ibm.collaboration.realtime.people;

public interface PeopleService {
	String SERVICE_TYPE = "com.ibm.collaboration.realtime.people.PeopleService";

	Person getPerson(String id, String communityId, boolean create);
}
