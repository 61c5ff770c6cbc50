package com.veldanor.messenger.database;

import com.veldanor.messenger.manager.BMPLoader;

import javax.swing.ImageIcon;

/**
 * A button record. The image bytes are stored directly, and the Swing icon is built from them only
 * on request.
 */
public class DBButton
{
    public static String type_link = "0";
    public static String type_event = "1";
    public static String position_left = "0";
    public static String position_bottom = "1";
    
    public String name;
    public String type;
    public String position;
    public String url;
    public String sql;
    public String intervals;
    public int seq;
    
    public String image_key;
    
    private int event = 0;
    
    private byte[] image;
    private ImageIcon icon;
    
    /**
     * The icon is rebuilt only when makeIcon is true. Otherwise getIcon keeps returning the
     * previous icon, or null if none was ever made.
     */
    public void setImage(byte[] image, boolean makeIcon)
    {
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
    
    public int getEvent()
    {
        return event;
    }
    
    public void setEvent(int event)
    {
        this.event = event;
    }
}
