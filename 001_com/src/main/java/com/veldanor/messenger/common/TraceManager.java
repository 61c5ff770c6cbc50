package com.veldanor.messenger.common;

import java.util.Vector;

/**
 * Hands each trace line to the listeners (the manager monitor sessions); a null line is dropped.
 */
public class TraceManager
{
	private static Vector listeners = new Vector();

	public static synchronized void addListener(TraceListener listener)
	{
		listeners.addElement(listener);
	}

	public static synchronized void removeListener(TraceListener listener)
	{
		listeners.remove(listener);
	}

	public static synchronized void putEvent(String traceMsg)
	{
		if (traceMsg == null) return;
		// a listener whose send fails removes itself on the way: go through a copy
		Object[] list = listeners.toArray();
		for (int i = 0; i < list.length; i++)
		{
			((TraceListener) list[i]).actionPerformed(traceMsg);
		}
	}
}
