/*
 * The callback that AlarmManager.putEvent makes for each alarm.
 */
package com.veldanor.messenger.common;

import java.util.EventListener;

public interface AlarmListener extends EventListener
{
	public void actionPerformed(Alarm alarm);
}
