/*
 * Sends each alarm to up to three places: a row in the database, SMS and mail for Critical and
 * Major alarms, and every registered AlarmListener. Init must supply a DBManager before database
 * writes or notifications happen; until then putEvent only reaches listeners. The listener Vector
 * is shared static state guarded by the class lock. It is created on the first add and reset to
 * null when the last listener is removed. notifyAlarm reads ini/sms.ini, opens a TCP connection
 * per phone number to send a fixed-width record, then writes sendmail.sh and alarm.msg and runs
 * the script.
 */
package com.veldanor.messenger.common;

import com.veldanor.messenger.database.DBManager;
import com.veldanor.messenger.database.DBManagerInfo;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

public class AlarmManager
{
	/**
	 * Null whenever no listener is registered; putEvent returns early on null.
	 */
	private static Vector		listeners	= null;
	private static DBManager	db_manager;

	/**
	 * Passing null turns off both database logging and notification.
	 */
	public static void Init(DBManager db_manager)
	{
		AlarmManager.db_manager = db_manager;
	}

	public static synchronized void addListener(AlarmListener listener)
	{
		if (listeners == null)
		{
			AlarmManager.listeners = new Vector();
		}
		AlarmManager.listeners.addElement(listener);
	}

	/**
	 * Removing a listener that is not registered leaves the list unchanged.
	 */
	public static synchronized void removeListener(AlarmListener listener)
	{
		if (listeners == null) return;

		listeners.remove(listener);
		if (listeners.size() == 0)
		{
			listeners = null;
		}
	}

	/**
	 * Runs under the class lock, so listener callbacks and the SMS and mail work finish before any
	 * add, remove or other alarm can proceed.
	 */
	public static synchronized void putEvent(Alarm alarm)
	{
		if (db_manager != null)
		{
			if (!ErrorMsg.DBMS_ALARM.equals(alarm.msg)) // DBMS alarms are not written to the DB
			{
				try
				{
					db_manager.executeUpdate(alarm.toSQL());
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			// Notification sits inside the db_manager check, so without Init no SMS or mail is
			// sent at any level.
			switch (alarm.level)
			{
			case Alarm.Critical:
			case Alarm.Major:
				notifyAlarm(alarm);
				break;
			}
		}
		if (listeners == null) return;

		AlarmListener listener;
		// a listener whose send fails removes itself (and may empty the list): go through a copy
		Object[] list = listeners.toArray();
		for (int i = 0; i < list.length; i++)
		{
			listener = (AlarmListener) list[i];
			listener.actionPerformed(alarm);
		}
	}

	/**
	 * A manager qualifies when its alarm setting contains DBManagerInfo.SMS and its tel is not
	 * blank. Numbers are trimmed, and the result is empty if no manager qualifies.
	 */
	public static Vector getPhoneList(DBManagerInfo[] managerList)
	{
		Vector v = new Vector();
		for (int i = 0; i < managerList.length; i++)
		{
			if (managerList[i].alarm.indexOf(DBManagerInfo.SMS) >= 0 && managerList[i].tel.trim().length() > 0)
			{
				v.addElement(managerList[i].tel.trim());
			}
		}
		return v;
	}

	/**
	 * Returns null when no one qualifies. Otherwise addresses are joined with a space after each,
	 * so two addresses A and B give "A B ".
	 */
	public static String getMailList(DBManagerInfo[] managerList)
	{
		Vector v = new Vector();
		for (int i = 0; i < managerList.length; i++)
		{
			if (managerList[i].alarm.indexOf(DBManagerInfo.MAIL) >= 0 && managerList[i].mail.trim().length() > 0)
			{
				v.addElement(managerList[i].mail.trim());
			}
		}
		if (v.size() == 0) return null;
		String mail_list = "";
		for (int i = 0; i < v.size(); i++)
		{
			mail_list += v.elementAt(i) + " ";
		}
		return mail_list;
	}

	public static synchronized void notifyAlarm(Alarm alarm)
	{
		if (db_manager == null) return;
		DBManagerInfo[] managerList = db_manager.selectManagers();
		try
		{
			File f = new File("ini" + File.separator + "sms.ini");
			// Without sms.ini, mail is skipped as well, not just SMS.
			if (!f.exists()) return;
			HashProperties p = HashProperties.getInstance("ini" + File.separator + "sms.ini");
			String SMS_IP = p.getProperty("sms.ip");
			// A sms.port that does not parse throws into the catch below, so nothing is sent.
			int SMS_PORT = Integer.parseInt(p.getProperty("sms.port"));
			Vector v = AlarmManager.getPhoneList(managerList);
			for (int i = 0; i < v.size(); i++)
			{
				byte[] phone = ((String) v.elementAt(i)).getBytes();
				SimpleDateFormat sms_time = new SimpleDateFormat("yyyyMMddHHmmss");
				String msg = p.getProperty("sms.alarm");
				// Only the first occurrence of each placeholder is replaced. The replacement text
				// goes through replaceFirst, so '$' and '\' in alarm values have special meaning.
				msg = msg.replaceFirst("%MSG", alarm.msg);
				msg = msg.replaceFirst("%LEVEL", alarm.getLevel());
				msg = msg.replaceFirst("%SOURCE", alarm.source);
				msg = msg.replaceFirst("%TIME", alarm.time);
				Socket socket = new Socket(SMS_IP, SMS_PORT);
				DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

				String time = sms_time.format(Calendar.getInstance().getTime());
				byte[] msgid = new String("veldanor|" + String.valueOf(System.currentTimeMillis()) + "|" + "0").getBytes();
				// Record layout: SOM, then msgid padded to 50 bytes, the phone padded to 11 bytes
				// twice, '0', 30 spaces, the message padded to 80 bytes, a 14-digit time and EOM.
				// That is 199 bytes when every field fits. A longer value is written in full with
				// no padding, which widens the record.
				byte SOM = 0x01;
				byte EOM = 0x02;
				dos.write(SOM);
				dos.write(msgid); // write 50bytes msg_id
				for (int j = 0; j < 50 - msgid.length; j++)
				{
					dos.write(' ');
				}
				dos.write(phone); // write 11bytes rport_number
				for (int j = 0; j < 11 - phone.length; j++)
				{
					dos.write(' ');
				}
				dos.write(phone); // write 11bytes sport_number
				for (int j = 0; j < 11 - phone.length; j++)
				{
					dos.write(' ');
				}
				dos.write('0'); // write 1bytes pid ==> 0x30
				for (int j = 0; j < 20; j++)
				{
					dos.write(' ');
				}
				for (int j = 0; j < 10; j++)
				{
					dos.write(' ');
				}
				dos.write(msg.getBytes(HashProperties.ini_encoding)); // write
				// 80bytes
				// user_msg
				for (int j = 0; j < 80 - msg.getBytes(HashProperties.ini_encoding).length; j++)
				{
					dos.write(' ');
				}
				dos.write(time.getBytes());
				dos.write(EOM);
				dos.flush();
				dos.close();
				socket.close();
			}

			// MAIL 전송
			String script = p.getProperty("sms.mail");

			// Unlike the SMS text, every %MANAGER in the script is replaced.
			script = script.replaceAll("%MANAGER", AlarmManager.getMailList(managerList));
			// Both files go to the working directory, encoded as MS949, and are overwritten on
			// each alarm.
			PrintWriter pr = new PrintWriter(new OutputStreamWriter(new FileOutputStream("sendmail.sh"), "MS949"));
			pr.println("LANG=ko_KR");
			pr.println(script);
			pr.flush();
			pr.close();

			String msg = p.getProperty("sms.alarm");
			msg = msg.replaceFirst("%MSG", alarm.msg);
			msg = msg.replaceFirst("%LEVEL", alarm.getLevel());
			msg = msg.replaceFirst("%SOURCE", alarm.source);
			msg = msg.replaceFirst("%TIME", alarm.time);
			pr = new PrintWriter(new OutputStreamWriter(new FileOutputStream("alarm.msg"), "MS949"));
			pr.println(msg);
			pr.println();
			pr.println(alarm.description);
			pr.flush();
			pr.close();
			// The script is started and not waited for.
			Runtime.getRuntime().exec("sh sendmail.sh");
		}
		catch (Exception e)
		{
			LogManager.printStackTrace(e);
		}
	}
}
