/*
 * Plain record for one note: sender, readers, text, attached files, read flag, title and send,
 * receive and read times.
 */
package com.veldanor.messenger.database;

public class DBNote
{
    public String sender;
    public String reader;
    public String reader_list;
    public String msg;
    public String files;
    public String read_flag;
    public String title;
    public String send_time;
    public String recv_time;
    public String read_time;
}
