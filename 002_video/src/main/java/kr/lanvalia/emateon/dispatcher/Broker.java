package kr.lanvalia.emateon.dispatcher;

import java.util.HashMap;
import java.util.Map;

/** Holds the organisation chart cache: OrgBuddies by key. */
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
