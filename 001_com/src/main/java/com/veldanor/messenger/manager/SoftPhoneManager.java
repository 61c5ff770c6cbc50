package com.veldanor.messenger.manager;

import com.veldanor.messenger.common.HashProperties;
import com.veldanor.messenger.common.LogManager;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.SwingUtilities;

/**
 * Start of the manager console: loads the ini (ini/manager.ini or the first argument) and shows
 * the main frame in the middle of the screen.
 */
public class SoftPhoneManager
{
	public static String propertiesPath = "ini" + File.separator + "manager.ini";

	public static void main(String[] args) throws Exception
	{
		if (args.length > 0)
			propertiesPath = args[0];
		final HashProperties rc_map = HashProperties.getInstance(propertiesPath);
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				SoftPhoneManagerFrame frame = new SoftPhoneManagerFrame(rc_map);
				frame.validate();
				Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
				Dimension frameSize = frame.getSize();
				frame.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
				frame.setVisible(true);
			}
		});
	}

	/**
	 * Opens an exported file with the program the desktop assigns to it.
	 */
	public static void runExcel(String absolutePath) throws Exception
	{
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
		{
			LogManager.println(LogManager.logMessage, "[Excel] no desktop program to open " + absolutePath);
			return;
		}
		Desktop.getDesktop().open(new File(absolutePath));
	}
}
