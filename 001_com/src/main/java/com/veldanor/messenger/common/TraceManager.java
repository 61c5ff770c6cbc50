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
		for (int i = 0; i < listeners.size(); i++)
		{
			((TraceListener) listeners.elementAt(i)).actionPerformed(traceMsg);
		}
	}
}
