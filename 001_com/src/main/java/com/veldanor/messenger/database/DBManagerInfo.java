package com.veldanor.messenger.database;

/**
 * Record for a manager account, with string constants for the level, alarm channel and alarm
 * settings values.
 */
public class DBManagerInfo
{
    public static String MANAGER = "MANAGER";
    public static String MONITOR = "MONITOR";
    
    public static String SMS = "SMS";
    public static String MAIL = "MAIL";
    
    public static String NO_ALARM = "NO ALARM";
    /**
     * Both channels joined in one string, with a comma and a space.
     */
    public static String SMS_MAIL = "SMS, MAIL";
    
    public String user;
    public String password;
    public String name;
    public String level;
    public String alarm;
    public String tel;
    public String mail;
    public String reg_date;
    
    /**
     * Shows the account as user followed by the name in parentheses, for example "u1(Ops)".
     */
    public String toString()
    {
        return user + "(" + name + ")";
    }
}
