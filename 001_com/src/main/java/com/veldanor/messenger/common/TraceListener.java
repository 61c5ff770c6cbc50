/*
 * Callback that receives each trace line as a string.
 */
package com.veldanor.messenger.common;

import java.util.EventListener;

public interface TraceListener extends EventListener
{
	public void actionPerformed(String traceMsg);
}
