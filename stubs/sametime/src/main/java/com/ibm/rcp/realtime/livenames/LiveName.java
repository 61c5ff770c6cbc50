/* Stand-in for the Sametime SDK: only the members the video plug-in calls. */
package com.ibm.rcp.realtime.livenames;

public interface LiveName {
	String getName();
}
