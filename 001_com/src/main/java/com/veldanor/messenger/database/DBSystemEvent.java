package com.veldanor.messenger.database;

/**
 * Plain record for one system event: key, sender, title and message.
 */
public class DBSystemEvent
{
    public String key;
    public String sender;
    public String title;
    public String message;
}
