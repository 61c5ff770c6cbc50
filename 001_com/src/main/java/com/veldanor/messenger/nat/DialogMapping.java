/*
 * Holds the audio and video RTP mappings of one dialog under a string key. Building it registers
 * it in NatManager's shared table and schedules a NatDialogTimerTask. close releases both mappings
 * and removes the entry, which makes that task cancel itself on its next run.
 */
package com.veldanor.messenger.nat;

import com.veldanor.messenger.common.LogManager;

public class DialogMapping {

	public String dialogKey;

	public RTPMapping audioMapping;
	public RTPMapping videoMapping;

	public long time = System.currentTimeMillis();
	public String createTime;

	public DialogMapping(String dialogKey) throws Exception {
		this.dialogKey = dialogKey;
		createTime = LogManager.getMsDateString();

		NatDialogTimerTask natTask = new NatDialogTimerTask(this);
		NatManager.natTimer.schedule(
				natTask, 
				NatDialogTimerTask.natTime, 
				NatDialogTimerTask.natTime);

		NatManager.dialogMappingTable.put(dialogKey, this);
		LogManager.println(LogManager.logDebug, toString() + " open");
	}

	@Override
	public String toString() {
		return "Dialog Mapping : " + dialogKey;
	}

	public void close() {
		if (audioMapping != null) {
			audioMapping.close();
			audioMapping = null;
		}
		if (videoMapping != null) {
			videoMapping.close();
			videoMapping = null;
		}
		// Logging only when remove finds the entry means a second close writes nothing.
		if (NatManager.dialogMappingTable.remove(dialogKey) != null) {
			LogManager.println(LogManager.logDebug, toString() + " close");
		}
	}
}
