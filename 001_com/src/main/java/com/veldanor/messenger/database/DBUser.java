package com.veldanor.messenger.database;

/**
 * Record for one user account; HOME, OFFICE, HANDPHONE, MAIL and ORG_NAME also serve as XML
 * attribute names in DBOrganization.
 */
public class DBUser
{
    public static String HOME = "home";
    public static String OFFICE = "office";
    public static String HANDPHONE = "handphone";
    public static String MAIL = "mail";

    /**
     * Fields start as empty strings rather than null, so DBOrganization.updateXML writes them out
     * even when unset.
     */
    public String user = "";
    public String name = "";
    public String password = "";
    public String sip_tel = "";
    public String home = "";
    public String office = "";
    public String handphone = "";
    public String mail = "";
    public String reg_date = "";
    public String del_date = "";
    public static String ORG_NAME = "org_name";
    /**
     * Unlike the other instance fields, this one starts as null.
     */
    public String org_name;
    
    public String toString()
    {
        return user + "(" + name + ")";
    }
}
