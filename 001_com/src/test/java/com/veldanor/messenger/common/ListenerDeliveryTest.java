/*
 * Registers alarm and trace listeners, some of which remove themselves from AlarmManager or
 * TraceManager inside actionPerformed. It then fires one event of each kind and checks that a
 * listener added after a leaving one still received it. The shared list records the alarm first
 * and then the trace, so the expected text is [alarm, trace].
 */
package com.veldanor.messenger.common;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** A monitor session whose send fails leaves the listeners while an alarm or trace line is delivered. */
public class ListenerDeliveryTest
{
	@Test
	public void everyListenerGetsTheEventWhenOneLeavesOnTheWay()
	{
		final List<String> got = new ArrayList<String>();
		AlarmListener leaving = new AlarmListener()
		{
			public void actionPerformed(Alarm alarm)
			{
				AlarmManager.removeListener(this);
			}
		};
		AlarmListener staying = new AlarmListener()
		{
			public void actionPerformed(Alarm alarm)
			{
				got.add(alarm.msg);
				// Removes itself as well, so the alarm event leaves AlarmManager without either
				// listener.
				AlarmManager.removeListener(this);
			}
		};
		AlarmManager.addListener(leaving);
		AlarmManager.addListener(staying);
		AlarmManager.putEvent(Alarm.getInstance(Alarm.Info, "test", "alarm", ""));

		TraceListener leavingTrace = new TraceListener()
		{
			public void actionPerformed(String traceMsg)
			{
				TraceManager.removeListener(this);
			}
		};
		TraceManager.addListener(leavingTrace);
		TraceManager.addListener(new TraceListener()
		{
			public void actionPerformed(String traceMsg)
			{
				got.add(traceMsg);
			}
		});
		TraceManager.putEvent("trace");
		assertEquals("[alarm, trace]", got.toString());
	}
}
