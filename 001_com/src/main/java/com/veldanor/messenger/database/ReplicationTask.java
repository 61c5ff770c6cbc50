/*
 * TimerTask that performs one HAReplication pass on each scheduled tick.
 */
package com.veldanor.messenger.database;

import java.util.TimerTask;

class ReplicationTask extends TimerTask {
    HAReplication ha;

    public ReplicationTask(HAReplication ha) {
            this.ha = ha;
    }

    public void run() {
            ha.run();
    }
}
