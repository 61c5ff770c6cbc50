package com.veldanor.messenger.manager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class BMPLoader
{
	/** The icon of a button image (BMP, PNG, GIF or JPEG bytes), or null when there is none. */
	public static ImageIcon getIcon(byte[] image)
	{
		if (image == null || image.length == 0) return null;
		try
		{
			BufferedImage picture = ImageIO.read(new ByteArrayInputStream(image));
			return picture == null ? null : new ImageIcon(picture);
		}
		catch (Exception ex)
		{
			return null;
		}
	}
}
