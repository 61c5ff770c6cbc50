/*
 * Holds user-facing error texts, alarm message texts and a default group name as static strings.
 * LoadErrorMsg fills them from ini/error.def. Until it runs, every field except
 * NO_RTP_MAPPING_ERROR is null. A key missing from the file also leaves null, except
 * FILE_SIZE_LIMIT_ERROR, which has a fallback text. AlarmManager.putEvent compares each alarm's
 * msg with DBMS_ALARM to keep those alarms out of the database.
 */
package com.veldanor.messenger.common;

import java.io.File;

public class ErrorMsg
{
	/**
	 * Error texts whose values come entirely from error.def.
	 */
	public static String	     DUPLICATE_USER_LOGIN_ERROR;
	public static String	     USER_FIND_ERROR;
	public static String	     BUDDY_FIND_ERROR;
	public static String	     PASSWD_ERROR;
	public static String	     ROOM_FIND_ERROR;
	public static String	     PRIVILEGE_ERROR;
	public static String	     ROOM_USE_ERROR;
	public static String	     ROOM_SERVICE_TIME_ERROR;
	public static String	     ROOM_MEMBER_ERROR;
	public static String	     DUPLICATE_FILE_ERROR;
	public static String	     NO_BALANCE_ERROR;
	public static String	     BALANCE_TIMEOUT_ERROR;
	public static String	     ROOM_MANAGER_NOT_READY_ERROR;
	public static String	     USER_DELETED_ERROR;
	public static String	     CONFERENCE_SESSION_ERROR;
	public static String	     FILE_FIND_ERROR;
	public static String	     MAX_USER_ERROR;
	public static String	     FILE_SIZE_LIMIT_ERROR;
	/**
	 * LoadErrorMsg never reads this one, so it always keeps this built-in text.
	 */
	public static String	     NO_RTP_MAPPING_ERROR	   = "No RTP Mapping Port Error";

	/**
	 * Alarm message texts. DBMS_ALARM is the one checked by AlarmManager.putEvent, and it needs a
	 * value before any alarm is put.
	 */
	public static String	     SERVER_PROCESS_ALARM;
	public static String	     DBMS_ALARM;
	public static String	     DBMS_OK;
	public static String	     WEB_INTERFACE_ALARM;
	public static String	     AS_INTERFACE_ALARM;
	public static String	     SSW_INTERFACE_ALARM;
	public static String         DEFAULT_GROUP;
	
	/**
	 * Can be called again to re-read the file. If an exception is thrown partway, fields assigned
	 * before it keep their new values and the rest keep their old ones. The exception is logged,
	 * not rethrown, so the caller cannot tell that loading failed.
	 */
	public static void LoadErrorMsg()
	{
		try
		{
			HashProperties hp = HashProperties.getInstance("ini" + File.separator + "error.def");
			// Boolean.valueOf is true only for "true" in any letter case; a missing key gives
			// false and nothing is printed.
			boolean log_prompt = Boolean.valueOf(hp.getProperty("log_prompt"));
			DUPLICATE_USER_LOGIN_ERROR = hp.getProperty("DUPLICATE_USER_LOGIN_ERROR");
			USER_FIND_ERROR = hp.getProperty("USER_FIND_ERROR");
			BUDDY_FIND_ERROR = hp.getProperty("BUDDY_FIND_ERROR");
			PASSWD_ERROR = hp.getProperty("PASSWD_ERROR");
			ROOM_FIND_ERROR = hp.getProperty("ROOM_FIND_ERROR");
			PRIVILEGE_ERROR = hp.getProperty("PRIVILEGE_ERROR");
			ROOM_USE_ERROR = hp.getProperty("ROOM_USE_ERROR");
			ROOM_SERVICE_TIME_ERROR = hp.getProperty("ROOM_SERVICE_TIME_ERROR");
			ROOM_MEMBER_ERROR = hp.getProperty("ROOM_MEMBER_ERROR");
			DUPLICATE_FILE_ERROR = hp.getProperty("DUPLICATE_FILE_ERROR");
			NO_BALANCE_ERROR = hp.getProperty("NO_BALANCE_ERROR");
			BALANCE_TIMEOUT_ERROR = hp.getProperty("BALANCE_TIMEOUT_ERROR");
			ROOM_MANAGER_NOT_READY_ERROR = hp.getProperty("ROOM_MANAGER_NOT_READY_ERROR");
			USER_DELETED_ERROR = hp.getProperty("USER_DELETED_ERROR");
			CONFERENCE_SESSION_ERROR = hp.getProperty("CONFERENCE_SESSION_ERROR");
			FILE_FIND_ERROR = hp.getProperty("FILE_FIND_ERROR");
			MAX_USER_ERROR = hp.getProperty("MAX_USER_ERROR");
			// The only key with a fallback, used when error.def lacks it.
			FILE_SIZE_LIMIT_ERROR = hp.getProperty("FILE_SIZE_LIMIT_ERROR", "FILE SIZE LIMIT ERROR");
			
			SERVER_PROCESS_ALARM = hp.getProperty("SERVER_PROCESS_ALARM");
			DBMS_ALARM = hp.getProperty("DBMS_ALARM");
			DBMS_OK = hp.getProperty("DBMS_OK");
			WEB_INTERFACE_ALARM = hp.getProperty("WEB_INTERFACE_ALARM");
			AS_INTERFACE_ALARM = hp.getProperty("AS_INTERFACE_ALARM");
			SSW_INTERFACE_ALARM = hp.getProperty("SSW_INTERFACE_ALARM");
			
			// Not an error text; it is just read from the same file.
			DEFAULT_GROUP = hp.getProperty("DEFAULT_GROUP");
			
			// Writes lines of the form "NAME : value" to standard output, so a null value shows as
			// "null".
			if (log_prompt)
			{
				System.out.println("USER_FIND_ERROR : " + USER_FIND_ERROR);
				System.out.println("BUDDY_FIND_ERROR : " + BUDDY_FIND_ERROR);
				System.out.println("PASSWD_ERROR : " + PASSWD_ERROR);
				System.out.println("ROOM_FIND_ERROR : " + ROOM_FIND_ERROR);
				System.out.println("ROOM_MEMBER_ERROR : " + ROOM_MEMBER_ERROR);
				System.out.println("ROOM_SERVICE_TIME_ERROR : " + ROOM_SERVICE_TIME_ERROR);
				System.out.println("DUPLICATE_USER_LOGIN_ERROR : " + DUPLICATE_USER_LOGIN_ERROR);
				System.out.println("DUPLICATE_FILE_ERROR : " + DUPLICATE_FILE_ERROR);
				System.out.println("NO_BALANCE_ERROR : " + NO_BALANCE_ERROR);
				System.out.println("BALANCE_TIMEOUT_ERROR : " + BALANCE_TIMEOUT_ERROR);
				System.out.println("ROOM_MANAGER_NOT_READY_ERROR : " + ROOM_MANAGER_NOT_READY_ERROR);
				System.out.println("USER_DELETED_ERROR : " + USER_DELETED_ERROR);
				System.out.println("CONFERENCE_SESSION_ERROR : " + CONFERENCE_SESSION_ERROR);
				System.out.println("FILE_FIND_ERROR : " + FILE_FIND_ERROR);
				System.out.println("MAX_USER_ERROR : " + MAX_USER_ERROR);
				System.out.println("FILE_SIZE_LIMIT_ERROR : " + FILE_SIZE_LIMIT_ERROR);
				System.out.println("SERVER_PROCESS_ALARM : " + SERVER_PROCESS_ALARM);
				System.out.println("DBMS_ALARM : " + DBMS_ALARM);
				System.out.println("DBMS_OK : " + DBMS_OK);
				System.out.println("WEB_INTERFACE_ALARM : " + WEB_INTERFACE_ALARM);
				System.out.println("AS_INTERFACE_ALARM : " + AS_INTERFACE_ALARM);
				System.out.println("SSW_INTERFACE_ALARM : " + SSW_INTERFACE_ALARM);
				System.out.println("DEFAULT_GROUP : " + DEFAULT_GROUP);
			}
		}
		catch (Exception e)
		{
			LogManager.printStackTrace(e);
		}
	}
}
