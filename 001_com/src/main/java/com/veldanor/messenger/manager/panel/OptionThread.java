/*
 * Shows an alarm notice on its own thread and then stops the linked BeepThread.
 */
package com.veldanor.messenger.manager.panel;

import com.veldanor.messenger.common.Alarm;

import javax.swing.JOptionPane;

class OptionThread extends Thread {
    Alarm alarm;
    AlarmPanel parent;
    BeepThread beepThread;

    public OptionThread(AlarmPanel parent, Alarm alarm, BeepThread beepThread) {
        this.parent = parent;
        this.alarm = alarm;
        this.beepThread = beepThread;
    }

    @Override
    public void run() {
        String msg = "New Alarm Notification, Time : " + alarm.time +
                ", Source : " + alarm.source + ", Level : " + alarm.getLevel();
        JOptionPane.showMessageDialog(parent, msg,
                "Alarm Notify", JOptionPane.ERROR_MESSAGE);
        // Runs only after the dialog is dismissed, since showMessageDialog blocks this thread
        // until then.
        beepThread.beep = false;
    }
}
