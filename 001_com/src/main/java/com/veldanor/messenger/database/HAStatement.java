/*
 * Wraps one JDBC Statement on the database named by a DBManager and reconnects when its connection
 * is missing or closed. While reconnecting fails, updates are kept in an in-memory queue headed by
 * the SQL of a Major DBMS alarm, and that alarm is posted. The next successful open replays the
 * queue in order, clears it and posts an Info alarm. A null sqlQueue means no outage is pending.
 */
package com.veldanor.messenger.database;

import com.veldanor.messenger.common.Alarm;
import com.veldanor.messenger.common.AlarmManager;
import com.veldanor.messenger.common.ErrorMsg;
import com.veldanor.messenger.common.LogManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;

public class HAStatement {

	private DBManager db_manager = null;
	private Statement	stmt = null;
	private LinkedList sqlQueue = null;

	public HAStatement(DBManager db_manager) {
		this.db_manager = db_manager;
	}

	public Statement getStatement() {
		return this.stmt;
	}

	public boolean open() {
		try {
			LogManager.println(LogManager.logDebug, "Try to Open Database...");
			Class.forName(db_manager.DB_DRIVER);
			Connection conn = DriverManager.getConnection(db_manager.DB_URL);
			conn.setAutoCommit(true);
			// The old statement and its connection are closed before they are replaced.
			if (stmt != null) this.close();
			stmt = conn.createStatement();
			LogManager.println(LogManager.logDebug, "Open Database Success...");
			if (sqlQueue != null) {
				int count = 0;
				// Entries are replayed through executeUpdate. If one fails, the catch below
				// returns false. That entry has already been removed, and the remaining entries
				// stay queued for the next open.
				while (sqlQueue.size() > 0) {
					String sql = (String) sqlQueue.removeFirst();
					LogManager.println(LogManager.logDebug, "SQL Queue : "+ (count++) +" : "+ sql);
					executeUpdate(sql);
				}
				sqlQueue = null;
				Alarm alarm = Alarm.getInstance(Alarm.Info, Alarm.DBMS, ErrorMsg.DBMS_OK, "");
				AlarmManager.putEvent(alarm);
			}
			return true;
		} catch (Exception e) {
			if (stmt != null) {
				LogManager.printStackTrace(e);
			} else {
				LogManager.println(LogManager.logDebug, "Open Database Error "+ e.toString());
			}
		}
		return false;
	}

	/**
	 * If stmt is null, the NullPointerException is caught and logged.
	 */
	public void close() {
		try {
			Connection conn = stmt.getConnection();
			if (conn != null) conn.close();
			stmt.close();
		} catch (Exception e) {
			LogManager.printStackTrace(e);
		}
	}

	public int executeUpdate(String sql) throws Exception {
		try {
			return stmt.executeUpdate(sql);
		} catch (Exception e) {
			// Only a missing statement or a closed connection leads to a reconnect. Any other
			// error is logged and rethrown without queueing.
			if (stmt == null || stmt.getConnection().isClosed()) {
				if (open()) {
					// After a successful reopen the same SQL is retried through a recursive call.
					return executeUpdate(sql);
				} else {				
					LogManager.println(LogManager.logDebug, "updateSQL : "+ sql);
					// The first failure of an outage creates the queue with the alarm row at its
					// head. Failures on U1 and then U2 give [alarmSQL, U1, U2], so the alarm is
					// written before the updates once the database is back.
					if (sqlQueue == null) {
						sqlQueue = new LinkedList();
						Alarm alarm = Alarm.getInstance(Alarm.Major, Alarm.DBMS, ErrorMsg.DBMS_ALARM, Alarm.toString(e));
						sqlQueue.addLast(alarm.toSQL());
						AlarmManager.putEvent(alarm);
					}
					// The update is queued, but the caller still gets the exception.
					sqlQueue.addLast(sql);
					throw e;
				}
			}
			if (e instanceof SQLException) {
				LogManager.println(LogManager.logDebug, "SQL ERROR : "+ ((SQLException)e).getErrorCode() +" : "+ sql);
			}
			LogManager.printStackTrace(e);
			throw e;
		}
	}

	public ResultSet executeQuery(String sql) throws Exception {
		try {
			return stmt.executeQuery(sql);
		} catch (Exception e) {
			if (stmt == null || stmt.getConnection().isClosed()) {
				if (open()) {
					return executeQuery(sql);
				} else {	
					LogManager.println(LogManager.logDebug, "querySQL : "+ sql);
					// Queries are never queued; a failed reopen only starts the queue with its
					// alarm on the first failure.
					if (sqlQueue == null) {
						sqlQueue = new LinkedList();
						Alarm alarm = Alarm.getInstance(Alarm.Major, Alarm.DBMS, ErrorMsg.DBMS_ALARM, Alarm.toString(e));
						sqlQueue.addLast(alarm.toSQL());
						AlarmManager.putEvent(alarm);
					}
					throw e;
				}
			}
			if (e instanceof SQLException) {
				LogManager.println(LogManager.logDebug, "SQL ERROR : "+ ((SQLException)e).getErrorCode() +" : "+ sql);
			}
			LogManager.printStackTrace(e);
			throw e;
		}
	}

	public Connection getConnection() throws SQLException {
		return stmt.getConnection();
	}
}
