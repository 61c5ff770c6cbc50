/*
 * Timer task that calls ping on the DBManager it was given, each time it runs.
 */
package com.veldanor.messenger.database;

import java.util.TimerTask;

class DBPingTask extends TimerTask
{
    DBManager db_manager;
    
    public DBPingTask(DBManager dbm)
    {
        this.db_manager = dbm;
    }

    public void run()
    {
        this.db_manager.ping();
    }
}
