/*
 * Serves two roles: one entry per watched resource, and a container holding named groups into
 * which those entries are sorted and then written as XML. The default group names are read once,
 * when the class loads, from ErrorMsg.DEFAULT_GROUP. Callers add groups with putGroup, then
 * entries with putUser, then call getXML; putUser needs at least one putGroup call first, because
 * groups is created there.
 */
package com.veldanor.messenger.database;

import com.veldanor.messenger.common.ErrorMsg;
import com.veldanor.messenger.common.XMLBuilder;

import java.util.StringTokenizer;
import java.util.Vector;

public class DBPresence
{
    public static final String state_pending = "pending";
    public static final String state_accepted = "accepted";
    public static final String state_rejected = "rejected";
    public static final String state_blocked = "blocked";
    
    public static final String state_mark = "_";
    
    public static final String RESOURCE = "resource";
    public static final String PHONEBOOK = "phonebook";
    public static final String HELLOPLUS = "helloplus";
    public static final String GROUP = "group";
    public static final String MAPPING = "mapping";
    public static final String STATE = "state";
    public static final String STATUS = "status";
    public static final String SIP_URI = "sip_uri";
    public static final String NAME = "name";
    public static final String KEY = "key";
    public static final String TEL = "tel";
    public static final String COM_NAME = "com_name";

    public String watcher;
    public String resource;
    public String resource_name;
    public String group;
    public String state;
    public String status;
    public String sip_tel;
    public String home;
    public String office;
    public String handphone;
    public String mapping;
    public String mail;

    /**
     * Null until the first putGroup call.
     */
    public Vector groups;
    
    /**
     * Stays null when ErrorMsg.DEFAULT_GROUP is null, and the three static accessors below read it
     * directly.
     */
    public static Vector defaultGroups;
    static
    {
        if ( ErrorMsg.DEFAULT_GROUP != null )
        {
            defaultGroups = new Vector();
            System.out.println(ErrorMsg.DEFAULT_GROUP);
            
            // Names are split on commas and trimmed; StringTokenizer skips empty tokens, so
            // "Friends, ,Work" gives Friends, an empty name, and Work, while "a,,b" gives only a
            // and b.
            StringTokenizer tokenizer = new StringTokenizer(ErrorMsg.DEFAULT_GROUP, ",");
            while(tokenizer.hasMoreTokens())
            {
                String group = tokenizer.nextToken().trim();
                defaultGroups.addElement(group);
            }
        }
    }
    
    public static String[] getDefaultGroups()
    {
        // Copies the names into a new array, so changing the array leaves the list alone.
        String[] groups = new String[defaultGroups.size()];
        defaultGroups.copyInto(groups);
        
        return groups;
    }
    
    public static String getDefaultGroup()
    {
        // The first configured name is the default; an empty list makes elementAt throw.
        return (String)defaultGroups.elementAt(0);
    }
    
    public static boolean isDefaultGroup(String group)
    {
        return defaultGroups.contains(group);
    }
    
    public void putGroup(Group group)
    {
        if (groups == null)
            groups = new Vector();
        
        groups.addElement(group);
    }
    
    public void putUser(DBPresence user)
    {
        Group group = null;
        // Matches the entry's group field against each group name in insertion order; the first
        // match wins.
        for (int i = 0; i < groups.size(); i++)
        {
            group = (Group)groups.elementAt(i);
            if (group.name.equals(user.group))
            {
                break;
            }
            
            group = null;
        }
        
        // unknown group: fall back to the first group
        if ( group == null )
        {
            // An entry whose group is unknown goes into the first group.
            if ( groups.size() > 0 )
                group = (Group)groups.elementAt(0);
        }
        
        // With no groups at all, the entry is dropped.
        if ( group != null )
            group.putUser(user);
    }
    
    public void getXML(XMLBuilder xb)
    {
        // Writes a presence element holding one group element per group, in insertion order.
        xb.startElement("presence").closeElement();
        
        if (groups != null)
        {
            for (int i = 0; i < groups.size(); i++)
            {
                Group g = (Group)groups.elementAt(i);
                g.getXML(xb);
            }
        }
        
        xb.endElement("presence");
    }
    
    /**
     * A named bucket of presence entries, flagged when it is one of the default groups.
     */
    static class Group
    {
        String name;
        Vector users;
        public boolean defaultGroup = false;
        
        public Group(String name, boolean defaultGroup)
        {
            this.name = name;
            this.defaultGroup = defaultGroup;
        }
        
        public void putUser(DBPresence user)
        {
            if (users == null)
                users = new Vector();
            
            users.addElement(user);
        }
        
        /**
         * The flag is written as "true" or "false"; for each entry only its resource key is
         * written, and the other fields are left out.
         */
        public void getXML(XMLBuilder xb)
        {
            xb.startElement("group")
                .putAttribute("name", name)
                .putAttribute("default", String.valueOf(defaultGroup))
                .closeElement();
            
            if (users != null)
            {
                for (int i = 0; i < users.size(); i++)
                {
                    DBPresence user = (DBPresence)users.elementAt(i);
                    xb.startElement("resource");
                    xb.putAttribute("key", user.resource);
                    xb.endElement(null);
                }
            }

            xb.endElement("group");
        }
    }
}
