/*
 * Each Alarm records one alarm event: its severity level from Critical (0) to Info (4), the name
 * of the source component, the host IP, a message, a description and a millisecond timestamp. The
 * four-argument getInstance fills every field. It takes the IP resolved once when the class loads
 * and the time from LogManager. getLevel turns the level number into a label, and toSQL turns the
 * event into an INSERT statement for SP_ALARM. toString(Exception) renders a stack trace as text.
 */
package com.veldanor.messenger.common;

import com.veldanor.messenger.database.DBManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class Alarm
{
	/**
	 * Severity values. AlarmManager.putEvent sends SMS and mail notifications only for Critical
	 * and Major.
	 */
	public static final int		Critical	= 0;
	public static final int		Major		= 1;
	public static final int		Minor		= 2;
	public static final int		Warning		= 3;
	public static final int		Info		= 4;

	public static String		GATEKEEPER	= "Gatekeeper";
	public static String		PROXY		= "Proxy";
	public static String		MESSENGER	= "Messenger";
	public static String		CONFERENCE	= "Conference";
	public static String		DBMS		= "DBMS";

	public String				time;
	public int					level;
	public String				source;
	public String				source_ip;
	public String				code;
	public String				msg;
	public String				description	= "";

	/**
	 * Resolved once when the class loads. If the host lookup fails it stays null, and every alarm
	 * then carries a null source_ip.
	 */
	private static String		SOURCE_IP;

	static
	{
		try
		{
			SOURCE_IP = InetAddress.getLocalHost().getHostAddress();
		}
		catch (UnknownHostException ex)
		{
			LogManager.printStackTrace(ex);
		}
	}

	private Alarm()
	{
	}

	/**
	 * Every field except description is left null or zero here, and a level of 0 reads as
	 * Critical.
	 */
	public static Alarm getInstance()
	{
		return new Alarm();
	}

	public static Alarm getInstance(int level, String source, String msg, String description)
	{
		Alarm alarm = new Alarm();
		alarm.level = level;
		alarm.source = source;
		alarm.msg = msg;
		alarm.description = description;
		alarm.source_ip = SOURCE_IP;
		alarm.time = LogManager.getMsDateString();
		return alarm;
	}

	/**
	 * Prints the trace into an in-memory writer. If that throws, it falls back to e.toString(),
	 * which has only the class and message.
	 */
	public static String toString(Exception e)
	{
		try
		{
			StringWriter szWriter = new StringWriter();
			PrintWriter pr = new PrintWriter(szWriter);
			e.printStackTrace(pr);
			String exception = szWriter.toString();
			pr.close();
			return exception;
		}
		catch (Exception ex)
		{
			LogManager.printStackTrace(ex);
		}
		return e.toString();
	}

	/**
	 * For example, level 2 gives "Minor", and any value outside 0 to 4 gives "Level Unknown".
	 */
	public String getLevel()
	{
		switch (this.level)
		{
		case Alarm.Critical:
			return "Critical";
		case Alarm.Major:
			return "Major";
		case Alarm.Minor:
			return "Minor";
		case Alarm.Warning:
			return "Warning";
		case Alarm.Info:
			return "Info";
		}
		return "Level Unknown";
	}

	/**
	 * Values are positional, in the order time, level, source, source_ip, msg, description, so
	 * they must match the SP_ALARM column order. The level is quoted as text, for example '1'.
	 */
	public String toSQL()
	{
		return "INSERT INTO SP_ALARM VALUES ('" + this.time + "'," + "'" + this.level + "'," + "'" + this.source + "'," + "'" + this.source_ip + "'," + "'" + DBManager.escapeString(this.msg)
		        + "'," + "'" + DBManager.escapeString(this.description) + "')";
	}
}
