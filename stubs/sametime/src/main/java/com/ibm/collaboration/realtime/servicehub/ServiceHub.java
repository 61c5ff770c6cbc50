/* Stand-in for the Sametime SDK: only the members the video plug-in calls. */
package com.ibm.collaboration.realtime.servicehub;

import java.util.HashMap;
import java.util.Map;

public class ServiceHub {
	private static final Map<String, Object> services = new HashMap<>();

	public static Object getService(String type) {
		return services.get(type);
	}

	/** Host side: makes a service available to the plug-ins. */
	public static void registerService(String type, Object service) {
		services.put(type, service);
	}
}
