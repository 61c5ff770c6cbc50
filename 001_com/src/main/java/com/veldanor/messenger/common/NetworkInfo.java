/*
 * Returns the hardware address of the first network interface that reports one, as dash-separated
 * upper-case hex pairs, or an empty string when no interface reports one.
 */
package com.veldanor.messenger.common;

import java.net.NetworkInterface;
import java.util.Enumeration;

public class NetworkInfo
{
	/** The hardware address of the first interface that has one, as XX-XX-XX-XX-XX-XX. */
	public static String getMacAddress() throws Exception
	{
		Enumeration e = NetworkInterface.getNetworkInterfaces();
		while (e.hasMoreElements())
		{
			byte[] mac = ((NetworkInterface) e.nextElement()).getHardwareAddress();
			if (mac == null || mac.length == 0) continue;
			StringBuilder address = new StringBuilder();
			for (int i = 0; i < mac.length; i++)
			{
				if (i > 0) address.append('-');
				// Masking with 0xff turns a byte such as -1 into 255, so it prints as FF rather
				// than as a negative number.
				address.append(String.format("%02X", mac[i] & 0xff));
			}
			return address.toString();
		}
		return "";
	}
}
