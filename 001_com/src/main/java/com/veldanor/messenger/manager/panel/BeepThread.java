package com.veldanor.messenger.manager.panel;

import java.awt.Toolkit;

class BeepThread extends Thread {
    long time = System.currentTimeMillis();
    public volatile boolean beep = true;

    public BeepThread(boolean beep) {
        this.beep = beep;
    }
    public void run() {
        // beep once a second for at most 30 seconds or until stopped
        while(System.currentTimeMillis()-time < (1000*30) && beep) {
            Toolkit.getDefaultToolkit().beep();
            try {
                Thread.sleep(1000);
            }
            catch(Exception ex) {
            }
        }
    }
}
