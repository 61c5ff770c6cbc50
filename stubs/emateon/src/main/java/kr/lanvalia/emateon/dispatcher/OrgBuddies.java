/* Stand-in for the maker's base client plug-in (can't be had): only the members the video plug-in calls. */
package kr.lanvalia.emateon.dispatcher;

import com.ibm.collaboration.realtime.people.Person;

import java.util.Map;

/**
 * One person of the organisation chart: field values by field id (1001 full Notes name,
 * 1002 display name, 1003 id, 1017 mail address) and the Sametime person, if already resolved.
 */
public class OrgBuddies {
	private final Person person;
	private final Map<Integer, String> fields;

	public OrgBuddies(Person person, Map<Integer, String> fields) {
		this.person = person;
		this.fields = fields;
	}

	public Person getPerson() {
		return person;
	}

	public String getFieldsValue(int field) {
		return fields.get(field);
	}
}
