/*
 * Wraps one HAStatement created by open() and turns the messenger's records (users, presence
 * entries and groups, call logs, notes, conferences, managers, system events, files, buttons and
 * phone-book rows) into SQL text run through it, copying result rows onto small record objects.
 * Most methods are synchronized on the manager, so those calls from different threads take turns
 * on the shared statement. Values are spliced into the SQL as quoted literals after sqlText or
 * escapeString double their single quotes; only insertDBFile, getDBButtonEvent and insertDBButton
 * bind parameters instead. open() must run before any query, and close() ends the statement and
 * any ping task. Most methods catch failures, print the stack trace only for non-SQL exceptions,
 * and report the failure as null, false, 0 or -1; the user and manager writes rethrow instead.
 */
package com.veldanor.messenger.database;

import com.veldanor.messenger.common.LogManager;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.conference.ConferenceDefinition;

import java.io.FileInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Timer;
import java.util.Vector;

public class DBManager {

	/**
	 * Driver class name and JDBC URL, stored by the constructor and never changed here; open()
	 * passes this whole manager to the HAStatement it builds.
	 */
	public String DB_DRIVER;
	public String DB_URL;
	/**
	 * Stays null until open() runs. Every query method dereferences it, so calling one first
	 * raises a NullPointerException, which most methods print and turn into their failure value.
	 */
	public HAStatement stmt = null;
	/**
	 * Static, so it is shared by every DBManager: the first open() given ping settings creates one
	 * daemon timer, and later instances schedule their own tasks on it. close() cancels only the
	 * task, never this timer.
	 */
	public static Timer pingTimer = null;
	/**
	 * Also static, so the latest open() given ping settings replaces the ping query for all
	 * instances; ping() runs whatever is stored here at the time.
	 */
	public static String ping_sql = null;
	/**
	 * This instance's scheduled task, kept so close() can cancel it. It stays null when open() was
	 * given no ping settings.
	 */
	private DBPingTask pingTask = null;


	/**
	 * Manual check: opens without pinging, reads one user's VOIP_TEL and prints it inside
	 * brackets, then closes. Any failure is only printed.
	 */
	public static void main(String[] args) {
		try {
			//DB 테스트용 코드
			DBManager db_manager = new DBManager("com.microsoft.sqlserver.jdbc.SQLServerDriver", "jdbc:sqlserver://203.0.113.10:14782;databaseName=msgdb;user=dbuser;password=changeme");
			db_manager.open(null, null);

			String sql = "SELECT * FROM SP_USER WHERE USER_ID = 'user01'";
			ResultSet rset = db_manager.stmt.executeQuery(sql);

			if (rset.next()) {
				System.out.println("[" + rset.getString("VOIP_TEL") + "]");
			}

			db_manager.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Builds the watcher's whole buddy tree in one object: first every default group flagged true,
	 * then the watcher's own SP_GROUP rows flagged false, then one user entry per SP_PRESENCE row.
	 * If any query fails, the partly filled object is dropped and null is returned.
	 */
	public synchronized DBPresence getPresence(String watcher) {
		DBPresence top = new DBPresence();

		try {
			String sql;
			ResultSet rset;

			// default groups
			String[] groups = DBPresence.getDefaultGroups();
			for (int i=0; i<groups.length; i++) {
				top.putGroup(new DBPresence.Group(groups[i], true));
			}

			// registered groups
			sql = "SELECT PRESENCE_GROUP FROM SP_GROUP WHERE WATCHER = '" + sqlText(watcher) + "'";
			// The group result set is closed before rset is reused for the presence query on the
			// same statement.
			rset = stmt.executeQuery(sql);

			while (rset.next()) {
				top.putGroup(new DBPresence.Group(rset.getString("PRESENCE_GROUP"), false));
			}
			rset.close();

			// presence
			sql = "SELECT RESOURCE_USER, PRESENCE_GROUP FROM SP_PRESENCE WHERE WATCHER = '" + sqlText(watcher) + "'";
			rset = stmt.executeQuery(sql);

			while (rset.next()) {
				// Each row yields a DBPresence holding only resource and group; every other field
				// keeps its default.
				DBPresence db_presence = new DBPresence();
				db_presence.resource = rset.getString("RESOURCE_USER");
				db_presence.group = rset.getString("PRESENCE_GROUP");
				top.putUser(db_presence);
			}
			rset.close();

			return top;
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Only stores the settings. No connection work happens until open().
	 */
	public DBManager(String db_driver, String db_url) {
		DB_DRIVER = db_driver;
		DB_URL = db_url;
	}

	/**
	 * Pinging needs both arguments non-null; with either one null, only the statement is opened.
	 * ping_timer is text parsed as milliseconds, so a non-numeric value throws
	 * NumberFormatException before stmt is created, and the manager is left unopened.
	 */
	public void open(String ping_timer, String ping_sql) {
		if (ping_timer != null && ping_sql != null) {
			DBManager.ping_sql = ping_sql;

			if (pingTimer == null) {
				// A daemon timer, so it does not keep the JVM alive once the other threads end.
				pingTimer = new Timer("DBManager Ping Timer", true);
			}
			pingTask = new DBPingTask(this);
			// The same value is used for the first delay and for the repeat interval: "60000" runs
			// the task after 60 s and then every 60 s.
			pingTimer.schedule(pingTask, Integer.parseInt(ping_timer), Integer.parseInt(ping_timer));
		}

		stmt = new HAStatement(this);
		stmt.open();
	}

	/**
	 * Closes the statement, then cancels this instance's task. The shared timer thread stays alive
	 * for other instances. Called before open(), stmt is null and this throws.
	 */
	public void close() {
		stmt.close();
		if (pingTask != null) {
			pingTask.cancel();
			pingTask = null;
		}
	}

	//db userテーブルからアクティブユーザ情報を取得
	public synchronized Hashtable getActiveDBUsers() {
		String sql = "SELECT * FROM SP_USER WHERE (DEL_DATE IS NULL OR DEL_DATE = '')";

		try {
			ResultSet rset = stmt.executeQuery(sql);
			Hashtable table = new Hashtable();

			//查询db
			while (rset.next()) {
				DBUser db_user = new DBUser();
				db_user.user = rset.getString("USER_ID");
				db_user.name = rset.getString("USER_NAME");
				db_user.sip_tel = rset.getString("VOIP_TEL");
				// A blank VOIP_TEL, including one of spaces only, falls back to the user ID: user
				// "kim" with VOIP_TEL "  " gets sip_tel "kim".
				if (db_user.sip_tel == null || db_user.sip_tel.trim().length() == 0) {
					db_user.sip_tel = db_user.user;
				}
				db_user.home = rset.getString("HOME");
				db_user.office = rset.getString("OFFICE");
				db_user.handphone = rset.getString("HANDPHONE");
				db_user.mail = rset.getString("MAIL");
				//tbleに格納
				table.put(db_user.user, db_user);
			}
			rset.close();

			return table;
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Returns null both when no active row matches and when the query fails. The user field comes
	 * from the argument, not the row, so it keeps the caller's spelling.
	 */
	public synchronized DBUser getActiveDBUser(String user) {
		String sql = "SELECT * FROM SP_USER WHERE USER_ID = '" + sqlText(user) + "' AND (DEL_DATE IS NULL OR DEL_DATE = '')";

		DBUser db_user = null;
		try {
			ResultSet rset = stmt.executeQuery(sql);

			if (rset.next()) {
				db_user = new DBUser();
				db_user.user = user;
				db_user.password = rset.getString("PASSWD");
				db_user.name = rset.getString("USER_NAME");
				db_user.sip_tel = rset.getString("VOIP_TEL");
				if (db_user.sip_tel == null || db_user.sip_tel.trim().length() == 0) {
					db_user.sip_tel = db_user.user;
				}
				db_user.home = rset.getString("HOME");
				db_user.office = rset.getString("OFFICE");
				db_user.handphone = rset.getString("HANDPHONE");
				db_user.mail = rset.getString("MAIL");
				db_user.reg_date = rset.getString("REG_DATE");
				db_user.del_date = rset.getString("DEL_DATE");
			}
			rset.close();
			return db_user;
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
			return null;
		}
	}

	//search方式：按找ID
	public synchronized DBPresence[] selectActiveUsersByID(String user) {
		//create list
		Vector tmp = new Vector();
		//search db sql
		String sql = "SELECT USER_ID, USER_NAME FROM SP_USER WHERE USER_ID LIKE '%" + sqlText(user) + "%' AND (DEL_DATE IS NULL OR DEL_DATE = '')";

		try {
			ResultSet rset = stmt.executeQuery(sql);
			while (rset.next()) {
				DBPresence db_presence = new DBPresence();
				db_presence.resource = rset.getString("USER_ID");
				db_presence.resource_name = rset.getString("USER_NAME");
				db_presence.state = "resource";
				tmp.addElement(db_presence);
			}
			rset.close();

			DBPresence[] list = new DBPresence[tmp.size()];
			tmp.copyInto(list);
			return list;
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
			return null;
		}
	}

	//search方式：按找电话号码
	public synchronized DBPresence[] selectActiveUsersByTel(String tel) {
		Vector tmp = new Vector();
		String sql = null;
		ResultSet rset = null;

		try {
			// The five ORs are wrapped in parentheses so the DEL_DATE filter applies to all of
			// them, not only to the last one.
			sql = "SELECT USER_ID, USER_NAME FROM SP_USER WHERE"
			      + " (VIR_TEL = '" + sqlText(tel) + "' OR "
				  + "VOIP_TEL = '" + sqlText(tel) + "' OR "
			      + "HOME = '" + sqlText(tel) + "' OR "
		    	  + "OFFICE = '" + sqlText(tel) + "' OR "
			      + "HANDPHONE = '" + sqlText(tel) + "') "
			      + "AND (DEL_DATE IS NULL OR DEL_DATE = '')";

			rset = stmt.executeQuery(sql);
			while (rset.next()) {
				DBPresence db_presence = new DBPresence();
				db_presence.resource = rset.getString("USER_ID");
				db_presence.resource_name = rset.getString("USER_NAME");
				db_presence.state = "resource";
				tmp.addElement(db_presence);
			}
			rset.close();

			DBPresence[] list = new DBPresence[tmp.size()];
			tmp.copyInto(list);
			return list;
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
			return null;
		}
	}
	//search方式：按找名字
	public synchronized DBPresence[] selectActiveUsersByName(String name) {
		Vector tmp = new Vector();
		String sql = null;
		ResultSet rset = null;

		try {
			sql = "SELECT USER_ID, USER_NAME FROM SP_USER WHERE"
				  + " USER_NAME LIKE '%" + sqlText(name) + "%' "
				  +"AND (DEL_DATE IS NULL OR DEL_DATE = '')";

			rset = stmt.executeQuery(sql);
			while (rset.next()) {
				DBPresence db_presence = new DBPresence();
				db_presence.resource = rset.getString("USER_ID");
				db_presence.resource_name = rset.getString("USER_NAME");
				db_presence.state = "resource";
				tmp.addElement(db_presence);
			}
			rset.close();

			DBPresence[] list = new DBPresence[tmp.size()];
			tmp.copyInto(list);
			return list;
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Runs the caller's SQL as given, and null means all of SP_USER, deleted rows included. The
	 * query must return every column read below, or getString throws an SQLException and null
	 * comes back.
	 */
	public synchronized DBUser[] selectUsers(String sql) {
		if (sql == null) {
			sql = "SELECT * FROM SP_USER";
		}

		Vector tmp = new Vector();
		try {
			ResultSet rset = stmt.executeQuery(sql);
			while (rset.next()) {
				DBUser db_user = new DBUser();
				db_user.user = rset.getString("USER_ID");
				db_user.password = rset.getString("PASSWD");
				db_user.name = rset.getString("USER_NAME");
				db_user.sip_tel = rset.getString("VOIP_TEL");
				if (db_user.sip_tel == null || db_user.sip_tel.trim().length() == 0) {
					db_user.sip_tel = db_user.user;
				}
				db_user.home = rset.getString("HOME");
				db_user.office = rset.getString("OFFICE");
				db_user.handphone = rset.getString("HANDPHONE");
				db_user.mail = rset.getString("MAIL");
				db_user.reg_date = rset.getString("REG_DATE");
				db_user.del_date = rset.getString("DEL_DATE");
				tmp.addElement(db_user);
			}
			rset.close();

			DBUser[] db_users = new DBUser[tmp.size()];
			tmp.copyInto(db_users);
			return db_users;
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
			return null;
		}
	}

	//user增加
	public synchronized void insertDBUser(DBUser db_user) throws Exception {
		if (db_user.reg_date == null || db_user.reg_date.length() == 0) {
			// A blank reg_date is replaced with the current time from LogManager, and the caller's
			// object keeps the new value.
			db_user.reg_date = LogManager.getMsDateString();
		}

		String sql = null;
		try {
			sql = "INSERT INTO SP_USER VALUES ('"
				  + sqlText(db_user.user) + "',"
				  + "'" + escapeString(db_user.password) + "',"
				  + "'" + escapeString(db_user.name) + "',"
				  + "'',"
				  + "'" + sqlText(db_user.sip_tel) + "',"
				  + "'" + sqlText(db_user.home) + "',"
				  + "'" + sqlText(db_user.office) + "',"
				  + "'" + sqlText(db_user.handphone) + "',"
				  + "'" + sqlText(db_user.mail) + "',"
				  + "'" + sqlText(db_user.reg_date) + "',"
				  + "'" + sqlText(db_user.del_date) + "')"
				  + "";

			//execute
			stmt.executeUpdate(sql);
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
			throw ex;
		}
	}

	/**
	 * Removes the user and everything tied to them in order: the user row, their groups, notes
	 * addressed to them, presence rows where they watch or are watched, then the organization XML.
	 * A failure stops the sequence and is rethrown; steps that already ran are not undone here.
	 */
	public synchronized void deleteDBUser(String user) throws Exception {
		try {
			String sql;

			//delete userInfo
			sql = "DELETE FROM SP_USER WHERE USER_ID = '" + sqlText(user) + "'";

			stmt.executeUpdate(sql);

			// delete groupinfo
			sql = "DELETE FROM SP_GROUP WHERE WATCHER = '" + sqlText(user) + "'";

			stmt.executeUpdate(sql);

			// delete note
			sql = "DELETE FROM SP_NOTE WHERE READER = '" + sqlText(user) + "'";
			stmt.executeUpdate(sql);

			// delete presence
			sql = "DELETE FROM SP_PRESENCE WHERE WATCHER = '" + sqlText(user) + "'";
			stmt.executeUpdate(sql);
			sql = "DELETE FROM SP_PRESENCE WHERE RESOURCE_USER = '" + sqlText(user) + "'";
			stmt.executeUpdate(sql);

			// delete organization
			DBOrganization.deleteXML(user);
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
			throw ex;
		}
	}

	/**
	 * SET lists only the non-null fields. sip_tel also needs a length above 0, so an empty sip_tel
	 * leaves VOIP_TEL alone, while an empty home, office, handphone or mail clears its column. At
	 * least one field must qualify, or the two-character strip below cuts into the SET keyword and
	 * the database rejects the statement, which is rethrown.
	 */
	public synchronized boolean updateDBUser(DBUser db_user) throws Exception {
		String sql = null;
		try {
			sql = "UPDATE SP_USER SET "
				  + (db_user.password != null ? "PASSWD = '" + escapeString(db_user.password) + "', " : "")
				  + (db_user.name != null ? "USER_NAME = '" + escapeString(db_user.name) + "', " : "")
				  + ((db_user.sip_tel != null && db_user.sip_tel.length() > 0) ? "VOIP_TEL = '" + sqlText(db_user.sip_tel) + "', " : "")
				  + (db_user.home != null ? "HOME = '" + sqlText(db_user.home) + "', " : "")
				  + (db_user.office != null ? "OFFICE = '" + sqlText(db_user.office) + "', " : "")
				  + (db_user.handphone != null ? "HANDPHONE = '" + sqlText(db_user.handphone) + "', " : "")
				  + (db_user.mail != null ? "MAIL = '" + sqlText(db_user.mail) + "', " : "")
				  ;

			// Each clause ends in ", ", so dropping two characters removes the last comma: with
			// only name "Lee", "SET USER_NAME = 'Lee', " becomes "SET USER_NAME = 'Lee'" before
			// the WHERE is appended.
			sql = sql.substring(0, sql.length() - 2);
			sql += " WHERE USER_ID = '" + sqlText(db_user.user) + "'";

			stmt.executeUpdate(sql);

			//presence状态更新
			DBPresence db_presence = new DBPresence();
			db_presence.resource = db_user.user;
			db_presence.resource_name = db_user.name;
			db_presence.sip_tel = db_user.sip_tel;
			db_presence.mail = db_user.mail;
			db_presence.home = db_user.home;
			db_presence.office = db_user.office;
			db_presence.handphone = db_user.handphone;
			updateDBPresenceTable(db_presence);
			DBOrganization.updateXML(db_user);
			return true;
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
			throw ex;
		}
	}

	/**
	 * Keyed by watcher, so if two rows share a watcher for this resource, only the last one read
	 * survives.
	 */
	public synchronized Hashtable getWatcherList(String resource) {
		String sql = "SELECT WATCHER, STATE FROM SP_PRESENCE WHERE RESOURCE_USER = '" + sqlText(resource) + "'";
		Hashtable watcherTable = new Hashtable();
		try {
			ResultSet rset = stmt.executeQuery(sql);

			while (rset.next()) {
				DBPresence db_presence = new DBPresence();
				db_presence.watcher = rset.getString("WATCHER");
				db_presence.state = rset.getString("STATE");
				watcherTable.put(db_presence.watcher, db_presence);
			}
			rset.close();
			return watcherTable;
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Looks up one watcher–resource pair and returns null when absent or on error. As with users,
	 * a blank SIP_TEL falls back to the resource ID.
	 */
	public synchronized DBPresence getDBPresence(String watcher, String resource) {
		String sql = null;
		DBPresence db_presence = null;

		try {
			sql = "SELECT * FROM SP_PRESENCE"
				  + " WHERE WATCHER = '" + sqlText(watcher) + "'"
				  + " AND RESOURCE_USER = '" + sqlText(resource) + "'"
				  + "";

			ResultSet rset = stmt.executeQuery(sql);

			if (rset.next()) {
				db_presence = new DBPresence();
				db_presence.watcher = watcher;
				db_presence.resource = resource;
				db_presence.resource_name = rset.getString("RESOURCE_NAME");
				db_presence.group = rset.getString("PRESENCE_GROUP");
				db_presence.state = rset.getString("STATE");
				db_presence.sip_tel = rset.getString("SIP_TEL");
				if (db_presence.sip_tel == null || db_presence.sip_tel.trim().length() == 0) {
					db_presence.sip_tel = db_presence.resource;
				}
				db_presence.home = rset.getString("HOME");
				db_presence.office = rset.getString("OFFICE");
				db_presence.handphone = rset.getString("HANDPHONE");
				db_presence.mapping = rset.getString("MAPPING");
				db_presence.mail = rset.getString("MAIL");
			}
			rset.close();

			return db_presence;
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
			return null;
		}
	}
	//用户向presence中增加
	public synchronized boolean insertDBPresence(DBPresence db_presence) {
		String sql = null;

		try {
			if (db_presence.mapping == null || db_presence.mapping.length() == 0) {
				if (db_presence.handphone != null) {
					db_presence.mapping = DBUser.HANDPHONE;
				} else if (db_presence.office != null) {
					db_presence.mapping = DBUser.OFFICE;
				} else if (db_presence.home != null) {
					db_presence.mapping = DBUser.HOME;
				} else {
					db_presence.mapping = "";
				}
			}
			// The group gets a default before its escapeString call below, which would throw on
			// null.
			if (db_presence.group == null) {
				db_presence.group = DBPresence.getDefaultGroup();
			}
			// These four become '' only after the mapping choice above, so that choice still sees
			// the original nulls.
			if (db_presence.home == null) {
				db_presence.home = "";
			}
			if (db_presence.office == null) {
				db_presence.office = "";
			}
			if (db_presence.handphone == null) {
				db_presence.handphone = "";
			}
			if (db_presence.mail == null) {
				db_presence.mail = "";
			}

			sql = "INSERT INTO SP_PRESENCE VALUES ('"
				  + sqlText(db_presence.watcher) + "',"
				  + "'" + sqlText(db_presence.resource) + "',"
				  + "'" + escapeString(db_presence.resource_name) + "',"
				  + "'" + escapeString(db_presence.group) + "',"
				  + "'" + sqlText(db_presence.state) + "',"
				  + "'" + sqlText(db_presence.sip_tel) + "',"
				  + "'" + sqlText(db_presence.home) + "',"
				  + "'" + sqlText(db_presence.office) + "',"
				  + "'" + sqlText(db_presence.handphone) + "',"
				  + "'" + sqlText(db_presence.mapping) + "',"
				  + "'" + sqlText(db_presence.mail) + "')"
				  + "";

			stmt.executeUpdate(sql);
			return true;
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
			return false;
		}
	}
	//更新presence
	public synchronized boolean updateDBPresence(DBPresence db_presence) {
		String sql = null;
		try {
			sql = "UPDATE SP_PRESENCE SET "
				  + (db_presence.resource_name != null ? "RESOURCE_NAME = '" + escapeString(db_presence.resource_name) + "', " : "")
				  + (db_presence.group != null ? "PRESENCE_GROUP = '" + escapeString(db_presence.group) + "', " : "")
				  + (db_presence.state != null ? "STATE = '" + sqlText(db_presence.state) + "', " : "")
				  + (db_presence.sip_tel != null ? "SIP_TEL = '" + sqlText(db_presence.sip_tel) + "', " : "")
				  + (db_presence.home != null ? "HOME = '" + sqlText(db_presence.home) + "', " : "")
				  + (db_presence.office != null ? "OFFICE = '" + sqlText(db_presence.office) + "', " : "")
				  + (db_presence.handphone != null ? "HANDPHONE = '" + sqlText(db_presence.handphone) + "', " : "")
				  + (db_presence.mapping != null ? "MAPPING = '" + sqlText(db_presence.mapping) + "', " : "")
				  + (db_presence.mail != null ? "MAIL = '" + sqlText(db_presence.mail) + "', " : "")
				  ;

			sql = sql.substring(0, sql.length() - 2);

			sql += " WHERE WATCHER = '" + sqlText(db_presence.watcher) + "'"
				   + " AND RESOURCE_USER = '" + sqlText(db_presence.resource) + "'";

			stmt.executeUpdate(sql);
			return true;
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * true means the DELETE ran, not that a matching row existed. The same holds for the other
	 * boolean writes here.
	 */
	public synchronized boolean deleteDBPresence(String watcher, String resource) {
		String sql = null;

		try {
			sql = "DELETE FROM SP_PRESENCE"
				  + " WHERE WATCHER = '" + sqlText(watcher) + "'"
				  + " AND RESOURCE_USER = '" + sqlText(resource) + "'"
				  + "";

			stmt.executeUpdate(sql);
			return true;
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
			return false;
		}
	}
	//groupの増加
	public synchronized boolean insertGroup(String watcher, String group) {
		String sql = null;

		try {
			sql = "INSERT INTO SP_GROUP VALUES ('"
				  + sqlText(watcher) + "', '"
				  + escapeString(group) + "')"
				  + "";

			stmt.executeUpdate(sql);
			return true;
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
			return false;
		}
	}
	//groupの削除
	public synchronized boolean deleteGroup(String watcher, String group) {
		if (getGroupUserCount(watcher, group) > 0) {
			return false;
		}

		String sql = null;

		try {
			sql = "DELETE FROM SP_GROUP"
				  + " WHERE WATCHER = '" + sqlText(watcher) + "'"
				  + " AND PRESENCE_GROUP = '" + escapeString(group) + "'"
				  + "";
			stmt.executeUpdate(sql);

			sql = "DELETE FROM SP_PRESENCE"
				  + " WHERE WATCHER = '" + sqlText(watcher) + "'"
				  + " AND PRESENCE_GROUP = '" + escapeString(group) + "'"
				  + "";
			stmt.executeUpdate(sql);

			return true;
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
			return false;
		}
	}
	//グループ内のユーザ数の取得
	public synchronized int getGroupUserCount(String watcher, String group) {
		String sql = null;

		try {
			sql = "SELECT COUNT(RESOURCE_USER) FROM SP_PRESENCE"
				  + " WHERE WATCHER = '" + sqlText(watcher) + "' AND PRESENCE_GROUP = '" + escapeString(group) + "'"
				  + "";
			ResultSet rset = stmt.executeQuery(sql);
			rset.next();
			int count = rset.getInt(1);
			rset.close();
			return count;
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
			return 0;
		}
	}

	//グループの更新
	public synchronized boolean updateGroup(String watcher, String old_group, String new_group) {
		String sql = null;

		try {
			sql = "UPDATE SP_GROUP SET PRESENCE_GROUP = '" + escapeString(new_group) + "' "
				  + "WHERE WATCHER = '" + sqlText(watcher) + "' AND PRESENCE_GROUP = '" + escapeString(old_group) + "'";
			stmt.executeUpdate(sql);

			sql = "UPDATE SP_PRESENCE SET PRESENCE_GROUP = '" + escapeString(new_group) + "' "
				  + "WHERE WATCHER = '" + sqlText(watcher) + "' AND PRESENCE_GROUP = '" + escapeString(old_group) + "'";
			stmt.executeUpdate(sql);

			return true;
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * Caps each of the two queries at 50 rows by setting setMaxRows on the shared statement, then
	 * resets it to 0, meaning no limit; without the reset, the cap would stay on every later
	 * query. The result holds up to 50 newest undeleted CDR_TYPE '0' rows, followed by up to 50 of
	 * type '1'.
	 */
	public synchronized DBUserLog[] selectDBUserLogByUser(String user_key) {
		try {
			stmt.getStatement().setMaxRows(50);
		} catch (SQLException ex) {
			ex.printStackTrace();
		}

		String sql = "SELECT * FROM SP_USER_LOG WHERE USER_ID = '" + sqlText(user_key) + "' AND DELETED = 'N' AND CDR_TYPE = '0' ORDER BY START_TIME DESC";
		DBUserLog[] callerLog = selectDBUserLog(sql);

		sql = "SELECT * FROM SP_USER_LOG WHERE USER_ID = '" + sqlText(user_key) + "' AND DELETED = 'N' AND CDR_TYPE = '1' ORDER BY START_TIME DESC";
		DBUserLog[] calleeLog = selectDBUserLog(sql);

		try {
			stmt.getStatement().setMaxRows(0);
		} catch (SQLException ex) {
			ex.printStackTrace();
		}

		// ログ情報を統合
		DBUserLog[] userLog = new DBUserLog[callerLog.length + calleeLog.length];
		for (int i = 0; i < callerLog.length; i++) {
			userLog[i] = callerLog[i];
		}
		for (int i = 0; i < calleeLog.length; i++) {
			userLog[callerLog.length + i] = calleeLog[i];
		}

		return userLog;
	}
	
	/**
	 * Caller SQL must return all fifteen columns read below. Null means the whole table, oldest
	 * START_TIME first, including rows flagged DELETED.
	 */
	public synchronized DBUserLog[] selectDBUserLog(String sql) {
		if (sql == null) {
			sql = "SELECT * FROM SP_USER_LOG ORDER BY START_TIME";
		}
		
		Vector v = new Vector();
		try {
			ResultSet rset = stmt.executeQuery(sql);
			while (rset.next()) {
				DBUserLog db_log = new DBUserLog();
				db_log.user = rset.getString("USER_ID");
				db_log.cdr_type = rset.getString("CDR_TYPE");
				db_log.call_type = rset.getString("CALL_TYPE");
				db_log.service_type = rset.getString("SERVICE_TYPE");
				db_log.calling_number = rset.getString("CALLING_NUMBER");
				db_log.called_number = rset.getString("CALLED_NUMBER");
				db_log.start_time = rset.getString("START_TIME");
				db_log.end_time = rset.getString("END_TIME");
				db_log.duration = rset.getString("DURATION");
				db_log.cfr_code = rset.getString("CFR_CODE");
				db_log.cfr_detail = rset.getString("CFR_DETAIL");
				db_log.room_number = rset.getString("ROOM_NUMBER");
				db_log.room_user_type = rset.getString("ROOM_USER_TYPE");
				db_log.peer_name = rset.getString("PEER_NAME");
				db_log.user_ip = rset.getString("USER_IP");
				v.addElement(db_log);
			}
			rset.close();
			
			DBUserLog[] log_list = new DBUserLog[v.size()];
			v.copyInto(log_list);
			return log_list;
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Normalises cfr_detail before the insert. When cfr_code equals either finished-by constant,
	 * the detail is forced to NO_SPECIAL_REASON; otherwise any detail not exactly three characters
	 * long is replaced, so "12" and "1234" both become NO_SPECIAL_REASON while "123" is kept. A
	 * null cfr_code, or a null cfr_detail in the second branch, throws; the error is printed and
	 * nothing is stored.
	 */
	public synchronized void recordDBUserLog(DBUserLog db_log) {
		String sql = null;

		try {
			if (db_log.cfr_code.equals(DBUserLog.FINISHED_BY_CALLER) || db_log.cfr_code.equals(DBUserLog.FINISHED_BY_CALLEE)) {
				db_log.cfr_detail = DBUserLog.NO_SPECIAL_REASON;
			}
			else if (db_log.cfr_detail.length() != 3) { // length is not 3, ignore it
				db_log.cfr_detail = DBUserLog.NO_SPECIAL_REASON;
			}

			// Seventeen positional values in SP_USER_LOG's column order. peer_name goes through
			// escapeString and so must be non-null.
			sql = "INSERT INTO SP_USER_LOG VALUES ('"
				  + sqlText(db_log.user) + "',"
				  + "'" + sqlText(db_log.cdr_type) + "',"
				  + "'" + sqlText(db_log.call_type) + "',"
				  + "'" + sqlText(db_log.service_type) + "',"
				  + "'" + sqlText(db_log.calling_number) + "',"
				  + "'" + sqlText(db_log.called_number) + "',"
				  + "'" + sqlText(db_log.start_time) + "',"
				  + "'" + sqlText(db_log.end_time) + "',"
				  + "'" + sqlText(db_log.duration) + "',"
				  + "'" + sqlText(db_log.cfr_code) + "',"
				  + "'" + sqlText(db_log.cfr_detail) + "',"
				  + "'" + sqlText(db_log.room_number) + "',"
				  + "'" + sqlText(db_log.room_user_type) + "',"
				  + "'" + escapeString(db_log.peer_name) + "',"
				  + "'" + sqlText(db_log.user_ip) + "',"
				  + "'" + sqlText(db_log.cdr_generated) + "',"
				  + "'" + sqlText(db_log.deleted) + "')"
				  + "";
			stmt.executeUpdate(sql);
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Soft delete: matching rows get DELETED = 'Y' and stay in the table. selectDBUserLogByUser
	 * skips them, but selectDBUserLog with null SQL still returns them.
	 */
	public synchronized void deleteDBUserLog(String user, String startTime, String endTime) {
		String sql = null;
		try {
			sql = "UPDATE SP_USER_LOG SET DELETED = 'Y' "
				  + "WHERE USER_ID = '" + sqlText(user)
				  + "' AND START_TIME = '" + sqlText(startTime)
				  + "' AND END_TIME = '" + sqlText(endTime)
				  + "'"
				  + "";

			stmt.executeUpdate(sql);
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Notes for this reader whose RECV_TIME is still NULL. Once recvDBNote stamps a note, it drops
	 * out of this list.
	 */
	public synchronized DBNote[] getDBNotesList(String reader) {
		String sql = "SELECT SENDER, SEND_TIME, READER_LIST, READ_FLAG, TITLE, MSG, FILES FROM SP_NOTE "
					 + "WHERE READER = '" + sqlText(reader) + "' AND RECV_TIME IS NULL";
		Vector v = new Vector();
		try {
			ResultSet rset = stmt.executeQuery(sql);
			while (rset.next()) {
				DBNote note = new DBNote();
				note.sender = rset.getString("SENDER");
				note.send_time = rset.getString("SEND_TIME");
				note.reader_list = rset.getString("READER_LIST");
				note.read_flag = rset.getString("READ_FLAG");
				note.title = rset.getString("TITLE");
				note.msg = rset.getString("MSG");
				note.files = rset.getString("FILES");
				v.addElement(note);
			}
			rset.close();

			DBNote[] note_list = new DBNote[v.size()];
			v.copyInto(note_list);
			return note_list;
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Read receipts for a sender: only notes whose READ_TIME has been set, as readDBNote does.
	 */
	public synchronized DBNote[] getSenderDBNotesList(String sender) {
		String sql = "SELECT SENDER, READER, SEND_TIME, READ_TIME FROM SP_NOTE "
					 + "WHERE SENDER = '" + sqlText(sender) + "' AND READ_TIME IS NOT NULL";
		Vector v = new Vector();
		try {
			ResultSet rset = stmt.executeQuery(sql);
			while (rset.next()) {
				DBNote note = new DBNote();
				note.sender = rset.getString("SENDER");
				note.reader = rset.getString("READER");
				note.send_time = rset.getString("SEND_TIME");
				note.read_time = rset.getString("READ_TIME");
				v.addElement(note);
			}
			rset.close();

			DBNote[] note_list = new DBNote[v.size()];
			v.copyInto(note_list);
			return note_list;
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Ten positional values. The eighth and ninth are SQL NULL, not empty strings, which is what
	 * the IS NULL tests in the note lists check for. Title and msg go through escapeString and
	 * must be non-null.
	 */
	public synchronized void insertDBNote(DBNote note) {
		String sql = null;

		try {
			sql = "INSERT INTO SP_NOTE VALUES ('"
				  + sqlText(note.sender) + "',"
				  + "'" + sqlText(note.reader) + "',"
				  + "'" + sqlText(note.reader_list) + "',"
				  + "'" + sqlText(note.read_flag) + "',"
				  + "'" + escapeString(note.title) + "',"
				  + "'" + escapeString(note.msg) + "',"
				  + "'" + sqlText(note.send_time) + "',"
				  + "NULL,"
				  + "NULL,"
				  + "'" + sqlText(note.files) + "')"
				  + "";

			stmt.executeUpdate(sql);
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * A note is identified by sender, reader and send_time together; every row matching all three
	 * is removed.
	 */
	public synchronized void deleteDBNote(String sender, String reader, String send_time) {
		String sql = null;

		try {
			sql = "DELETE FROM SP_NOTE"
				  + " WHERE SENDER = '" + sqlText(sender) + "'"
				  + " AND READER = '" + sqlText(reader) + "'"
				  + " AND SEND_TIME = '" + sqlText(send_time) + "'"
				  + "";

			stmt.executeUpdate(sql);
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Stamps the receive time on the matching note, which removes it from getDBNotesList.
	 */
	public synchronized void recvDBNote(String sender, String reader, String send_time, String recv_time) {
		String sql = null;

		try {
			sql = "UPDATE SP_NOTE SET RECV_TIME = '" + sqlText(recv_time) + "'"
				  + " WHERE SENDER = '" + sqlText(sender) + "'"
				  + " AND READER = '" + sqlText(reader) + "'"
				  + " AND SEND_TIME = '" + sqlText(send_time) + "'"
				  + "";

			stmt.executeUpdate(sql);
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Stamps the read time, which makes the note appear in getSenderDBNotesList.
	 */
	public synchronized void readDBNote(String sender, String reader, String send_time, String read_time) {
		String sql = null;

		try {
			sql = "UPDATE SP_NOTE SET READ_TIME = '" + sqlText(read_time) + "'"
				  + " WHERE SENDER = '" + sqlText(sender) + "'"
				  + " AND READER = '" + sqlText(reader) + "'"
				  + " AND SEND_TIME = '" + sqlText(send_time) + "'"
				  + "";

			stmt.executeUpdate(sql);
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Caller SQL must return the twelve columns read below. Null means the whole table ordered by
	 * CREATE_TIME.
	 */
	public synchronized DBConferenceLog[] selectDBConferenceLog(String sql) {
		if (sql == null) {
			sql = "SELECT * FROM SP_CONFERENCE_LOG ORDER BY CREATE_TIME";
		}

		Vector v = new Vector();
		try {
			ResultSet rset = stmt.executeQuery(sql);
			while (rset.next()) {
				DBConferenceLog log_conference = new DBConferenceLog();
				log_conference.key = rset.getString("CONFERENCE_KEY");
				log_conference.type = rset.getString("CONFERENCE_TYPE");
				log_conference.server_ip = rset.getString("SERVER_IP");
				log_conference.server_port = rset.getString("SERVER_PORT");
				log_conference.name = rset.getString("CONFERENCE_NAME");
				log_conference.creator_key = rset.getString("CREATOR_KEY");
				log_conference.creator_name = rset.getString("CREATOR_NAME");
				log_conference.create_time = rset.getString("CREATE_TIME");
				log_conference.start_time = rset.getString("START_TIME");
				log_conference.end_time = rset.getString("END_TIME");
				log_conference.duration = rset.getString("DURATION");
				log_conference.charge_mode = rset.getString("CHARGE_MODE");
				v.addElement(log_conference);
			}
			rset.close();

			DBConferenceLog[] log_list = new DBConferenceLog[v.size()];
			v.copyInto(log_list);
			return log_list;
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Twelve positional values. name and creator_name go through escapeString and must be
	 * non-null.
	 */
	public synchronized void recordDBConferenceLog(DBConferenceLog log_conference) {
		String sql = null;

		try {
			sql = "INSERT INTO SP_CONFERENCE_LOG VALUES ('"
				  + sqlText(log_conference.key) + "',"
				  + "'" + sqlText(log_conference.type) + "',"
				  + "'" + sqlText(log_conference.server_ip) + "',"
				  + "'" + sqlText(log_conference.server_port) + "',"
				  + "'" + escapeString(log_conference.name) + "',"
				  + "'" + sqlText(log_conference.creator_key) + "',"
				  + "'" + escapeString(log_conference.creator_name) + "',"
				  + "'" + sqlText(log_conference.create_time) + "',"
				  + "'" + sqlText(log_conference.start_time) + "',"
				  + "'" + sqlText(log_conference.end_time) + "',"
				  + "'" + sqlText(log_conference.duration) + "',"
				  + "'" + sqlText(log_conference.charge_mode) + "')"
				  + "";

			stmt.executeUpdate(sql);
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Stores the conference's key, server address and definition XML. The XML must be non-null,
	 * because it goes through escapeString.
	 */
	public synchronized void recordDBConference(ConferenceDefinition conferenceDefinition) {
		String sql = null;

		try {
			sql = "INSERT INTO SP_CONFERENCE VALUES ('" +
				  sqlText(conferenceDefinition.conference_key) + "'," +
				  "'" + sqlText(conferenceDefinition.server_ip) + "'," +
				  "'" + sqlText(conferenceDefinition.server_port) + "'," +
				  "'" + escapeString(conferenceDefinition.conference_definition_xml) + "')" +
				  "";
			stmt.executeUpdate(sql);
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
		}
	}

	public synchronized void deleteDBConference(String conference_key) {
		String sql = null;

		try {
			sql = "DELETE FROM SP_CONFERENCE" +
				  " WHERE CONFERENCE_KEY = '" + sqlText(conference_key) + "'" +
				  "";
			stmt.executeUpdate(sql);
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Replaces only the stored XML of one conference, selected by its key.
	 */
	public synchronized void updateDBConference(String conference_key, String xml) {
		String sql = null;

		try {
			sql = "UPDATE SP_CONFERENCE SET " +
				  "XML = '" + escapeString(xml) + "'" +
				  " WHERE CONFERENCE_KEY = '" + sqlText(conference_key) + "'" +
				  "";
			stmt.executeUpdate(sql);
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Rebuilds each stored conference for one server with ConferenceDefinition.getInstance from
	 * its key and XML, then sets the server address from the arguments. If getInstance returned
	 * null, the field assignment would throw and the whole call would return null.
	 */
	public synchronized ConferenceDefinition[] selectDBConference(String server_ip, String server_port) {
		String sql = "SELECT * FROM SP_CONFERENCE" +
					 " WHERE SERVER_IP = '" + sqlText(server_ip) + "'" +
					 " AND SERVER_PORT = '" + sqlText(server_port) + "'" +
					 "";

		Vector tmp = new Vector();
		try {
			ResultSet rset = stmt.executeQuery(sql);
			while (rset.next()) {
				String conference_key = rset.getString("CONFERENCE_KEY");
				String xml = rset.getString("XML");
				ConferenceDefinition conferenceDefinition = ConferenceDefinition.getInstance(conference_key, xml);
				conferenceDefinition.server_ip = server_ip;
				conferenceDefinition.server_port = server_port;
				tmp.addElement(conferenceDefinition);
			}
			rset.close();

			ConferenceDefinition[] list = new ConferenceDefinition[tmp.size()];
			tmp.copyInto(list);
			return list;
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Logs at debug level, then runs the shared ping_sql on this instance's statement and ignores
	 * the result. Being synchronized, it waits for any query already in progress.
	 */
	public synchronized void ping() {
		try {
			LogManager.println(LogManager.logDebug, "DB Ping Timer run...");
			stmt.executeQuery(ping_sql);
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
		}
	}

	//other function
	public synchronized ResultSet executeQuery(String sql) throws Exception {
		return stmt.executeQuery(sql);
	}

	/**
	 * Not synchronized, unlike most methods here, so it takes no lock before using the shared
	 * statement.
	 */
	public void executeUpdate(String sql) throws Exception {
		stmt.executeUpdate(sql);
	}

	/**
	 * Writes a user's contact fields into every presence row where that user is the resource,
	 * whatever the watcher. Group, state and mapping are left alone, an empty sip_tel is skipped,
	 * and failures are only printed. It takes no lock itself; updateDBUser calls it while holding
	 * the lock.
	 */
	public void updateDBPresenceTable(DBPresence db_presence) {
		String sql = null;
		try {
			sql = "UPDATE SP_PRESENCE SET "
				  + (db_presence.resource_name != null ? "RESOURCE_NAME = '" + escapeString(db_presence.resource_name) + "', " : "")
				  + ((db_presence.sip_tel != null && db_presence.sip_tel.length() > 0) ? "SIP_TEL = '" + sqlText(db_presence.sip_tel) + "', " : "")
				  + (db_presence.home != null ? "HOME = '" + sqlText(db_presence.home) + "', " : "")
				  + (db_presence.office != null ? "OFFICE = '" + sqlText(db_presence.office) + "', " : "")
				  + (db_presence.handphone != null ? "HANDPHONE = '" + sqlText(db_presence.handphone) + "', " : "")
				  + (db_presence.mail != null ? "MAIL = '" + sqlText(db_presence.mail) + "', " : "")
				  ;

			sql = sql.substring(0, sql.length() - 2);
			sql += " WHERE RESOURCE_USER = '" + sqlText(db_presence.resource) + "'";
			stmt.executeUpdate(sql);
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Removes every presence row where the user is the watcher. deleteDBUser does the same step
	 * inline.
	 */
	public void deleteWatcher(String user) {
		String sql = null;

		try {
			sql = "DELETE FROM SP_PRESENCE"
				  + " WHERE WATCHER = '" + sqlText(user) + "'"
				  + "";
			stmt.executeUpdate(sql);
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Removes every presence row where the user is the watched resource.
	 */
	public void deleteResource(String user) {
		String sql = null;

		try {
			sql = "DELETE FROM SP_PRESENCE"
				  + " WHERE RESOURCE_USER = '" + sqlText(user) + "'"
				  + "";
			stmt.executeUpdate(sql);
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
		}
	}

	//もしアクセスデータに"'"文字があるとエラーになる
	public static String escapeString(String s) {
		if (s.indexOf("'") >= 0) {
			return s.replaceAll("'", "''");
		}
		return s;
	}

	/**
	 * Turns null into "" and anything else into its String.valueOf text with quotes doubled. A
	 * null field is therefore stored as an empty string, never as SQL NULL.
	 */
	private static String sqlText(Object value) {
		return value == null ? "" : escapeString(String.valueOf(value));
	}

	/**
	 * Returns null when the user is missing, marked deleted, or the query fails.
	 */
	public synchronized String getWatcherName(String watcher) {
		String sql = "SELECT USER_NAME FROM SP_USER WHERE USER_ID = '" + sqlText(watcher) + "' AND (DEL_DATE IS NULL OR DEL_DATE = '')";
		String watcherName = null;

		try {
			ResultSet rset = stmt.executeQuery(sql);

			if (rset.next()) {
				watcherName = rset.getString("USER_NAME");
			}

			rset.close();

			return watcherName;
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Deletes every SP_ALARM row whose TIME text equals the argument exactly.
	 */
	public synchronized void deleteAlarm(String alarmTime) {
		String sql = null;

		try {
			sql = "DELETE FROM SP_ALARM"
				  + " WHERE TIME = '" + sqlText(alarmTime) + "'"
				  + "";
			stmt.executeUpdate(sql);
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
		}
	}

	/** The manager account in the database that the ini at propertiesPath names (a relay keeps none open). */
	public static DBManagerInfo selectManager(String propertiesPath, String user) throws Exception {
		Properties p = new Properties();
		FileInputStream fis = new FileInputStream(propertiesPath);
		p.load(fis);
		fis.close();
		DBManager db_manager = new DBManager(p.getProperty("db.driver"), p.getProperty("db.url"));
		db_manager.open(null, null);
		DBManagerInfo managerInfo = db_manager.selectManager(user);
		db_manager.close();
		return managerInfo;
	}

	/**
	 * Returns null when the user has no SP_MANAGER row or the query fails.
	 */
	public synchronized DBManagerInfo selectManager(String user) {
		try {
			DBManagerInfo managerInfo = null;

			String sql = "SELECT * FROM SP_MANAGER WHERE USER_ID = '" + sqlText(user) + "'";
			ResultSet rset = stmt.executeQuery(sql);

			if (rset.next()) {
				managerInfo = new DBManagerInfo();
				managerInfo.user = user;
				managerInfo.password = rset.getString("PASSWD");
				managerInfo.name = rset.getString("USER_NAME");
				managerInfo.level = rset.getString("USER_LEVEL");
				managerInfo.tel = rset.getString("TEL");
				managerInfo.mail = rset.getString("MAIL");
				managerInfo.alarm = rset.getString("ALARM");
			}
			rset.close();

			return managerInfo;
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
			return null;
		}
	}

	//添加象DB找那个添加manager信息
	public synchronized void insertManager(DBManagerInfo db_manager) throws Exception {
		try {
			String sql = "INSERT INTO SP_MANAGER VALUES ("
						 + "'" + sqlText(db_manager.user) + "', "
						 + "'" + sqlText(db_manager.password) + "', "
						 + "'" + sqlText(db_manager.name) + "', "
						 + "'" + sqlText(db_manager.level) + "', "
						 + "'" + sqlText(db_manager.tel) + "', "
						 + "'" + sqlText(db_manager.mail) + "', "
						 + "'" + sqlText(db_manager.alarm) + "')";

			stmt.executeUpdate(sql);
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
			throw ex;
		}
	}

	public synchronized void deleteManager(String user) throws Exception {
		try {
			String sql = "DELETE FROM SP_MANAGER WHERE USER_ID = '" + sqlText(user) + "'";
			stmt.executeUpdate(sql);
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
			throw ex;
		}
	}

	/**
	 * Writes all six columns every time, so a null field clears its column to '' instead of
	 * leaving it unchanged as updateDBUser would.
	 */
	public synchronized void updateManager(DBManagerInfo db_manager) throws Exception {
		String sql = "UPDATE SP_MANAGER SET "
					 + "PASSWD = '" + sqlText(db_manager.password) + "', "
					 + "USER_NAME = '" + sqlText(db_manager.name) + "', "
					 + "USER_LEVEL = '" + sqlText(db_manager.level) + "', "
					 + "TEL = '" + sqlText(db_manager.tel) + "', "
					 + "MAIL = '" + sqlText(db_manager.mail) + "', "
					 + "ALARM = '" + sqlText(db_manager.alarm) + "' "
					 + "WHERE USER_ID = '" + sqlText(db_manager.user) + "'";

		try {
			stmt.executeUpdate(sql);
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
			throw ex;
		}
	}

	/**
	 * Every SP_MANAGER row, in the order the database returns them. Null on failure.
	 */
	public synchronized DBManagerInfo[] selectManagers() {
		try {
			String sql = "SELECT * FROM SP_MANAGER";
			ResultSet rset = stmt.executeQuery(sql);

			Vector v = new Vector();
			while (rset.next()) {
				DBManagerInfo managerInfo = new DBManagerInfo();
				managerInfo.user = rset.getString("USER_ID");
				managerInfo.password = rset.getString("PASSWD");
				managerInfo.name = rset.getString("USER_NAME");
				managerInfo.level = rset.getString("USER_LEVEL");
				managerInfo.tel = rset.getString("TEL");
				managerInfo.mail = rset.getString("MAIL");
				managerInfo.alarm = rset.getString("ALARM");
				v.addElement(managerInfo);
			}
			rset.close();

			DBManagerInfo[] managerList = new DBManagerInfo[v.size()];
			v.copyInto(managerList);

			return managerList;
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Counts every SP_USER row, deleted ones included. -1 marks a failure so it can't be mistaken
	 * for an empty table.
	 */
	public synchronized int getUserCount() {
		String sql = "SELECT COUNT(*) FROM SP_USER";
		try {
			ResultSet rset = stmt.executeQuery(sql);

			rset.next();
			int count = rset.getInt(1);

			rset.close();

			return count;
		} catch (Exception ex) {
			if (!(ex instanceof SQLException)) {
				ex.printStackTrace();
			}
			return -1;
		}
	}

	/**
	 * Matches the text against USER_ID or VOIP_TEL among active users and keeps the first row
	 * only. If one user's ID equals another's VOIP_TEL, the database's row order decides which
	 * user is returned.
	 */
	public synchronized DBUser getDBUserTel( String tel )
	{
		String sql  = "SELECT USER_ID, VOIP_TEL, PASSWD FROM SP_USER WHERE (USER_ID = '" + sqlText(tel) + "' OR VOIP_TEL = '" + sqlText(tel) + "') AND (DEL_DATE IS NULL OR DEL_DATE = '')";
		DBUser db_user = null;
		try {
			ResultSet rset = stmt.executeQuery( sql );

			if( rset.next() ) {
				db_user = new DBUser();
				db_user.user = rset.getString( "USER_ID" );
				db_user.sip_tel = rset.getString( "VOIP_TEL" );
				db_user.password = rset.getString( "PASSWD" );	// digest authentication of the SIP proxy
			}
			rset.close();
			return db_user;
		} catch( Exception ex ) {
			if( !(ex instanceof SQLException) ) ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns every stored event with key, sender, title and message, or null on failure.
	 */
	public synchronized DBSystemEvent[] getSystemEventList()
	{
		String sql = "SELECT * FROM SP_SYSTEM_EVENT";
		try {
			ResultSet rset = stmt.executeQuery( sql );
			
			Vector v = new Vector();
			while( rset.next() ) {
				DBSystemEvent event = new DBSystemEvent();
				event.key = rset.getString( "EVENT_KEY" );
				event.sender = rset.getString( "SENDER" );
				event.title = rset.getString( "TITLE" );
				event.message = rset.getString( "MESSAGE" );
				v.addElement( event );
			}
			rset.close();
			
			DBSystemEvent[] events = new DBSystemEvent[v.size()];
			v.copyInto( events );
			return events;
		} catch( Exception ex ) {
			if( !(ex instanceof SQLException) ) ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Four positional values. Title and message go through escapeString and must be non-null.
	 */
	public synchronized void insertSystemEvent( DBSystemEvent event )
	{
		String sql = null;
		try {
			sql = "INSERT INTO SP_SYSTEM_EVENT VALUES ('" +
				  sqlText(event.key) + "'," +
				  "'" + sqlText(event.sender) + "'," +
				  "'" + escapeString(event.title) + "'," +
				  "'" + escapeString(event.message) + "')" +
				  "";
			stmt.executeUpdate( sql );
		} catch( Exception ex ) {
			if( !(ex instanceof SQLException) ) ex.printStackTrace();
		}
	}

	public synchronized void deleteSystemEvent( String event_key )
	{
		String sql = null;
		try {
			sql = "DELETE FROM SP_SYSTEM_EVENT WHERE EVENT_KEY = '" + sqlText(event_key) + "'";
			stmt.executeUpdate( sql );
		} catch( Exception ex ) {
			if( !(ex instanceof SQLException) ) ex.printStackTrace();
		}
	}

	/**
	 * Binds parameters instead of splicing text, so no quote doubling is needed. file_size is
	 * bound as its decimal text: 2048 becomes "2048".
	 */
	public synchronized void insertDBFile( DBFile db_file )
	{
		String sql = "INSERT INTO SP_FILE VALUES (?, ?, ?, ?, ?)";
		PreparedStatement ps = null;
		try {
			ps = stmt.getConnection().prepareStatement( sql );
			ps.setString( 1, db_file.file_user );
			ps.setString( 2, db_file.file_time );
			ps.setString( 3, db_file.file_name );
			ps.setString( 4, String.valueOf( db_file.file_size ) );
			ps.setString( 5, db_file.file_path );
			ps.execute();
			ps.close();
		} catch( Exception ex ) {
			if( !(ex instanceof SQLException) ) ex.printStackTrace();
			// The normal close is skipped when execute throws, so the statement is closed here
			// instead.
			try { if( ps != null && !ps.isClosed() ) ps.close(); } catch( Exception e ) { e.printStackTrace(); }
		}
	}

	/**
	 * file_key is "<user>-<time>", split at the first hyphen: "kim-123" gives user "kim" and time
	 * "123", while "a-b-123" gives user "a" and time "b-123". A key with no hyphen makes substring
	 * throw outside the try, so that exception reaches the caller.
	 */
	public synchronized String getDBFile( String file_key )
	{
		int delim = file_key.indexOf( "-" );
		String user_key = file_key.substring( 0, delim );
		String file_time = file_key.substring( delim + 1 );

		String sql = null;
		try {
			sql = "SELECT FILE_PATH FROM SP_FILE WHERE FILE_USER = '" + sqlText(user_key) + "' AND FILE_TIME = '" + sqlText(file_time) + "'";

			ResultSet rset = stmt.executeQuery( sql );

			String file_path = null;
			if( rset.next() ) file_path = rset.getString( "FILE_PATH" );

			rset.close();
			return file_path;
		} catch( Exception ex ) {
			if( !(ex instanceof SQLException) ) ex.printStackTrace();
			return null;
		}
	}

	/**
	 * With image true, each button's IMAGE bytes go to setImage. With image false, the bytes are
	 * skipped and only image_key is built, so name "help" with IMAGE_KEY "17" gives "help-17".
	 * Rows come back ordered by SEQ.
	 */
	public synchronized DBButton[] getDBButtonList( boolean image )
	{
		String sql = null;
		try {
			if( image ) {
				sql = "SELECT NAME, TYPE, POS, URL, SQL_TEXT, INTERVALS, IMAGE FROM SP_BUTTON ORDER BY SEQ";
			} else {
				sql = "SELECT NAME, TYPE, POS, URL, SQL_TEXT, INTERVALS, IMAGE_KEY FROM SP_BUTTON ORDER BY SEQ";
			}
			ResultSet rset = stmt.executeQuery( sql );

			Vector v = new Vector();
			while( rset.next() ) {
				DBButton button = new DBButton();
				button.name = rset.getString( "NAME" );
				button.type = rset.getString( "TYPE" );
				button.position = rset.getString( "POS" );
				button.url = rset.getString( "URL" );
				button.sql = rset.getString( "SQL_TEXT" );
				button.intervals = rset.getString( "INTERVALS" );

				if( image ) {
					button.setImage( rset.getBytes( "IMAGE" ), false );
				} else {
					// image key is "<name>-<IMAGE_KEY>"
					button.image_key = button.name + "-" + rset.getString( "IMAGE_KEY" );
				}
				v.addElement( button );
			}
			rset.close();

			DBButton[] buttons = new DBButton[v.size()];
			v.copyInto( buttons );
			return buttons;
		} catch( Exception ex ) {
			if( !(ex instanceof SQLException) ) ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the IMAGE bytes of the button with this exact name, or null when it is absent or the
	 * query fails.
	 */
	public synchronized byte[] getDBButtonImage( String name )
	{
		String sql = null;
		try {
			sql = "SELECT IMAGE FROM SP_BUTTON WHERE NAME = '" + sqlText(name) + "'";

			ResultSet rset = stmt.executeQuery( sql );

			byte[] image = null;
			if( rset.next() ) image = rset.getBytes( "IMAGE" );

			rset.close();
			return image;
		} catch( Exception ex ) {
			if( !(ex instanceof SQLException) ) ex.printStackTrace();
			return null;
		}
	}

	//SQL実行結果の最初の行の最初の項目を返す
	public synchronized String getDBButtonEvent( String sql, String[] values )
	{
		PreparedStatement ps = null;
		try {
			ps = stmt.getConnection().prepareStatement( sql );
			for( int i = 0; i < values.length; i++ ) ps.setString( i + 1, values[i] );
			ResultSet rset = ps.executeQuery();
			// next() is not checked: on an empty result, getString throws an SQLException and null
			// is returned without printing.
			rset.next();
			String count = rset.getString( 1 );
			rset.close();
			ps.close();
			return count;
		} catch( Exception ex ) {
			if( !(ex instanceof SQLException) )ex.printStackTrace();
			try { if( ps != null && !ps.isClosed() ) ps.close(); } catch( Exception e ) { e.printStackTrace(); }
			return null;
		}
	}

	/**
	 * Nine positional parameters. seq is stored as text, the eighth value is the current time in
	 * milliseconds, and the image bytes go last.
	 */
	public synchronized void insertDBButton( DBButton button )
	{
		try {
			PreparedStatement ps = stmt.getConnection().prepareStatement( "INSERT INTO SP_BUTTON VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)" );
			ps.setString( 1, button.name );
			ps.setString( 2, button.type );
			ps.setString( 3, button.position );
			ps.setString( 4, button.url );
			ps.setString( 5, button.sql );
			ps.setString( 6, button.intervals );
			ps.setString( 7, String.valueOf( button.seq ) );
			ps.setString( 8, String.valueOf( System.currentTimeMillis() ) );
			ps.setBytes( 9, button.getImage() );
			ps.executeUpdate();
		} catch( Exception ex ) {
			if( !(ex instanceof SQLException) )ex.printStackTrace();
		}
	}
	
	/**
	 * Writes each matching tblAddr row into packet_handler as six strings in column order, and
	 * writes nothing else, so the reader must consume them in sixes. isprivate "1" limits the
	 * search to user_num's private entries; any other value selects shared ones. type must be
	 * com_name, name or tel; any other value leaves the SQL ending in "AND ", so the query fails
	 * and nothing is written.
	 */
	public synchronized void selectPhoneBook( PacketHandler packet_handler, String isprivate, String user_num, String type, String keyword )
	{
		String sql = "SELECT A_KIND, COM_NAME, NAME, HOME_TEL, COM_TEL, CP FROM tblAddr WHERE ";
		if( isprivate.equals( "1" ) ) {
			sql += "USER_NUM = '" + sqlText(user_num) + "' AND ISPRIVATE = '1' AND ";
		} else {
			sql += "ISPRIVATE = '0' AND ";
		}

		if( type.equals( "com_name" ) ) {
			sql += "COM_NAME LIKE '%" + sqlText(keyword) + "%'";
		} else if( type.equals( "name" ) ) {
			sql += "NAME LIKE '%" + sqlText(keyword) + "%'";
		} else if( type.equals( "tel" ) ) {
			// A "tel" search matches the keyword as a substring of any of the three phone columns.
			sql += "(HOME_TEL LIKE '%" + sqlText(keyword) + "%' OR COM_TEL LIKE '%" + sqlText(keyword) + "%' OR CP LIKE '%" + sqlText(keyword) + "%')";
		}

		try {
			ResultSet rset = stmt.executeQuery( sql );
			while( rset.next() ) {
				packet_handler.putString( rset.getString( "A_KIND" ) );
				packet_handler.putString( rset.getString( "COM_NAME" ) );
				packet_handler.putString( rset.getString( "NAME" ) );
				packet_handler.putString( rset.getString( "HOME_TEL" ) );
				packet_handler.putString( rset.getString( "COM_TEL" ) );
				packet_handler.putString( rset.getString( "CP" ) );
			}
			rset.close();
		} catch( Exception ex ) {
			if( !(ex instanceof SQLException) )ex.printStackTrace();
		}
	}

	//組織図状態取得
	public synchronized DBUser[] getOrganizationUsers()
	{
		String sql = "SELECT USER_ID, USER_NAME FROM SP_USER WHERE DEL_DATE IS NULL OR DEL_DATE = ''";
		Vector v = new Vector();
		DBUser[] db_users = null;
		try {
			ResultSet rset = stmt.executeQuery( sql );
			while( rset.next() ) {
				DBUser db_user = new DBUser();
				db_user.user = rset.getString( "USER_ID" );
				db_user.name = rset.getString( "USER_NAME" );
				v.addElement( db_user );
			}
			rset.close();

			db_users = new DBUser[v.size()];
			v.copyInto( db_users );

			return db_users;
		} catch( Exception ex ) {
			if( !(ex instanceof SQLException)) ex.printStackTrace();
			return null;
		}
	}
}
