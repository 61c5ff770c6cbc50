/* Stand-in for the maker's base client plug-in (can't be had): only the members the video plug-in calls. */
package kr.lanvalia.emateon.org.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.lanvalia.emateon.configure.conf.EmateOnConstant;
import kr.lanvalia.emateon.dispatcher.OrgBuddies;

/** Finds the people whose abbreviated Notes name (a/b/c for CN=a/OU=b/O=c) is the keyword's. */
public class PeopleAbbrNameSearchHanlder implements ISearchHandler {

	public Object[] doSearch(Map data, String keyword) {
		List<OrgBuddies> hits = new ArrayList<>();
		for (Object o : data.values()) {
			OrgBuddies org = (OrgBuddies) o;
			String name = org.getFieldsValue(EmateOnConstant.PERSON_FULLNAME);
			if (name != null && abbreviate(name).equalsIgnoreCase(abbreviate(keyword)))
				hits.add(org);
		}
		return hits.toArray();
	}

	private static String abbreviate(String name) {
		return name.trim().replaceAll("(?i)(^|/)\\s*(cn|ou|o|c)=", "$1");
	}
}
