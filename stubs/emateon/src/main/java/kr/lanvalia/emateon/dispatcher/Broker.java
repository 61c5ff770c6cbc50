/* Stand-in for the maker's base client plug-in (can't be had): only the members the video plug-in calls. */
package kr.lanvalia.emateon.dispatcher;

import java.util.HashMap;
import java.util.Map;

/** Holds the organisation chart the base plug-in loads: OrgBuddies by key (filled by its host here). */
public class Broker {
	private static final Broker INSTANCE = new Broker();
	private final Map<Object, OrgBuddies> orgBuddies = new HashMap<>();

	public static Broker getInstance() {
		return INSTANCE;
	}

	public Map<Object, OrgBuddies> getOrgBuddies() {
		return orgBuddies;
	}
}
