/* Stand-in for the maker's base client plug-in (can't be had): only the members the video plug-in calls. */
package kr.lanvalia.emateon.org.search;

import java.util.Map;

public interface ISearchHandler {
	/** @return the entries of data that match keyword; never null */
	Object[] doSearch(Map data, String keyword);
}
