/*
 * Plain record describing a stored file: path, name, size, owner and time.
 */
package com.veldanor.messenger.database;

public class DBFile
{
    public String file_path;
    public String file_name;
    public int file_size;
    public String file_user;
    public String file_time;
}
