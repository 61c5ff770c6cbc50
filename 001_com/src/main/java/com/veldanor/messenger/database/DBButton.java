/*
 * Holds one configurable button: its type (link or event), its position (left or bottom), a URL,
 * an SQL statement with the values to bind to it, its image bytes and optional icon, and an event
 * number.
 */
package com.veldanor.messenger.database;

import com.veldanor.messenger.manager.BMPLoader;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

public class DBButton
{
    /**
     * Type and position codes are strings, compared against the string fields type and position.
     */
    public static String type_link = "0";
    public static String type_event = "1";
    public static String position_left = "0";
    public static String position_bottom = "1";
    
    public String name;
    public String type;
    public String position;
    public String url;
    public String sql;
    public String[] values;
    public String intervals;
    public int seq;
    
    public String image_key;
    
    private int event = 0;
    
    private byte[] image;
    private ImageIcon icon;
    
    public void setImage(byte[] image, boolean makeIcon)
    {
        // The bytes are always stored, but the icon is rebuilt through BMPLoader.getIcon only when
        // makeIcon is true; otherwise icon keeps whatever it held before.
        this.image = image;
        if ( makeIcon )
            this.icon = BMPLoader.getIcon(image);
    }
    
    public byte[] getImage()
    {
        return image;
    }
    
    public ImageIcon getIcon()
    {
        return icon;
    }
    
    /**
     * Takes the SQL text with its first <%userid%> and first <%pass%> (a quoted one with its
     * quotes) turned into ? and their values kept in order in values, to be bound when it runs.
     */
    public void setSQL(String sql, String userid, String pass)
    {
        // The quoted alternative comes first, so a quoted placeholder loses its quotes when
        // replaced; group 1 holds the word for the quoted form and group 2 for the bare form.
        Matcher m = Pattern.compile("'<%(userid|pass)%>'|<%(userid|pass)%>").matcher(sql);
        StringBuffer text = new StringBuffer();
        Vector list = new Vector();
        boolean user = false, password = false;
        while ( m.find() )
        {
            boolean isUser = "userid".equals(m.group(1)) || "userid".equals(m.group(2));
            // Repeats of a placeholder already taken are skipped without appendReplacement, so
            // they stay in the text verbatim. For example, "id='<%userid%>' and pw=<%pass%> or
            // x=<%userid%>" becomes "id=? and pw=? or x=<%userid%>" with values {userid, pass}.
            if ( isUser ? user : password )
                continue;
            if ( isUser ) user = true; else password = true;
            list.addElement(isUser ? userid : pass);
            m.appendReplacement(text, "?");
        }
        m.appendTail(text);
        this.sql = text.toString();
        this.values = (String[]) list.toArray(new String[list.size()]);
    }
    
    public int getEvent()
    {
        return event;
    }
    
    public void setEvent(int event)
    {
        this.event = event;
    }
}
