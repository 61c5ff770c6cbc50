/*
 * Periodic task that closes a dialog mapping once more than natTime milliseconds have passed since
 * the mapping's time field, and cancels itself once the mapping is gone from the shared table.
 */
package com.veldanor.messenger.nat;

import com.veldanor.messenger.common.LogManager;

import java.util.TimerTask;

class NatDialogTimerTask extends TimerTask {

	public static int natTime = 60000;
	private DialogMapping dialogMapping;

	public NatDialogTimerTask(DialogMapping dialogMapping) {
		this.dialogMapping = dialogMapping;
	}

	@Override
	public void run() {
		// The entry is already gone, for example after a BYE closed it, so the task just stops.
		if (!NatManager.dialogMappingTable.containsKey(dialogMapping.dialogKey)) {
			cancel();
			return;
		}

		if (System.currentTimeMillis() - dialogMapping.time > natTime) {
			LogManager.println(LogManager.logDebug, "Nat Timer close " + dialogMapping.toString());
			dialogMapping.close();
			cancel();
		}
	}
}
