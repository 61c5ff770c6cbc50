/*
 * Plain record for one conference log row: key, type, name, creator, server address, timing,
 * charge mode and creation time, all kept as strings.
 */
package com.veldanor.messenger.database;

public class DBConferenceLog
{
    public String key;
    public String type;
    public String name;
    public String creator_key;
    public String creator_name;
    public String server_ip;
    public String server_port;
    public String start_time;
    public String end_time;
    public String duration;
    public String charge_mode;
    public String create_time;
}
