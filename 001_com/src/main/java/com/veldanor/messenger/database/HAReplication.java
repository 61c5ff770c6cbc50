/*
 * Copies SQL statements queued in a local database table to a remote database, one pass per
 * second. main reads both drivers and URLs from ini/replication.ini and schedules a
 * ReplicationTask that calls run on each timer tick. Each pass first reopens whichever side has no
 * statement. It then replays the SQL_REQUEST rows in TIME order on the remote side, logs each
 * failure into SQL_ERROR, and deletes every processed row locally. The two Statement fields are
 * the shared state: checkConnection sets one of them to null so that open rebuilds only that side.
 */
package com.veldanor.messenger.database;

import com.veldanor.messenger.common.LogManager;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Timer;
import java.util.Vector;

public class HAReplication {

	private String local_db_driver	= null;
	private String local_db_url		= null;

	private String remote_db_driver	= null;
	private String remote_db_url	= null;

	private Statement local_stmt	= null;
	private Statement remote_stmt	= null;

	private Timer haTimer;

	public static void main(String[] args) {
		Properties p;
		try {
			p = new Properties();
			FileInputStream fis = new FileInputStream("ini"+File.separator+"replication.ini");
			p.load(fis);
			fis.close();

			String local_db_driver	= p.getProperty("local.db.driver");
			String local_db_url		= p.getProperty("local.db.url");

			String remote_db_driver	= p.getProperty("remote.db.driver");
			String remote_db_url	= p.getProperty("remote.db.url");

			LogManager.println(LogManager.logDebug, "local.db.driver = "+ local_db_driver);
			LogManager.println(LogManager.logDebug, "local.db.url = "+ local_db_url);

			LogManager.println(LogManager.logDebug, "remote.db.driver = "+ remote_db_driver);
			LogManager.println(LogManager.logDebug, "remote.db.url = "+ remote_db_url);

			HAReplication replication = new HAReplication(local_db_driver, local_db_url, remote_db_driver, remote_db_url);

			ReplicationTask task = new ReplicationTask(replication);
			// The timer is non-daemon, so the JVM keeps running after main returns.
			replication.haTimer = new Timer("HAReplication Timer", false);
			// The first pass starts at once and repeats every 1000 ms; java.util.Timer runs its
			// tasks on one thread, so passes never overlap.
			replication.haTimer.schedule(task, 0L, 1000L);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public HAReplication(String local_db_driver, String local_db_url, String remote_db_driver, String remote_db_url) {
		this.local_db_driver = local_db_driver;
		this.local_db_url = local_db_url;
		this.remote_db_driver = remote_db_driver;
		this.remote_db_url = remote_db_url;
	}

	/**
	 * Only a side whose statement is null is opened. If the local open throws, the remote side is
	 * not tried in this call; it is tried again on the next pass. Autocommit makes each replayed
	 * or delete statement take effect on its own.
	 */
	public void open() {
		try {
			if (local_stmt == null) {
				LogManager.println(LogManager.logDebug, "Try to Open Local Database...");
				Class.forName(local_db_driver);
				Connection con = DriverManager.getConnection(local_db_url);
				con.setAutoCommit(true);
				local_stmt = con.createStatement();
				LogManager.println(LogManager.logDebug, "Open Local Database Success...");			
			}
			if (remote_stmt == null) {
				LogManager.println(LogManager.logDebug, "Try to Open Remote Database...");
				Class.forName(remote_db_driver);
				Connection con = DriverManager.getConnection(remote_db_url);
				con.setAutoCommit(true);
				remote_stmt = con.createStatement();
				LogManager.println(LogManager.logDebug, "Open Remote Database Success...");			
			}
		} catch (Exception e) {
			LogManager.printStackTrace(e);
		}
	}
	public void run() {
		if (local_stmt == null || remote_stmt == null)	open();
		// open may have failed and left a side null; the pass is then skipped and retried one
		// period later.
		if (local_stmt == null || remote_stmt == null) {
			return;
		}
		try {
			// Local writes are collected here and run only after the result set is closed. For
			// rows A (succeeds) and B (fails), the list ends up as [delete A, insert error B,
			// delete B].
			Vector deleteSQLs = new Vector();
			String query_sql = "SELECT * FROM SQL_REQUEST ORDER BY TIME";
			ResultSet rset = localQuery(query_sql);
			while(rset.next()) {
				String time = rset.getString("TIME");
				String sql = rset.getString("SQL");
				
				try {
					remoteUpdate(sql);
					LogManager.println(LogManager.logDebug, time +"\t"+ sql +"\tOK");
				} catch (Exception e) {
					LogManager.println(LogManager.logDebug, time +"\t"+ sql +"\tERROR");
					LogManager.printStackTrace(e);
					String error_sql = "INSERT INTO SQL_ERROR VALUES ('"+ time +"', '"+ DBManager.escapeString(sql) +"', '"+ DBManager.escapeString(e.toString()) +"')";
					deleteSQLs.add(error_sql);	// run after rset.close(): an update on local_stmt now would close rset
				} finally {
					// The delete is added in finally, so a row leaves SQL_REQUEST whether or not
					// the remote update worked; a failed row survives only in SQL_ERROR. The
					// delete matches on TIME, so it removes every row that shares that TIME value.
					String delete_sql = "DELETE FROM SQL_REQUEST WHERE TIME = '"+ time +"'";
					deleteSQLs.add(delete_sql);
				}							
			}
			rset.close();
			// If one local update throws, the rest of the list is skipped. Rows whose delete did
			// not run stay queued and are sent again on a later pass.
			for (int i = 0; i < deleteSQLs.size(); i++) {
				String delete_sql = (String) deleteSQLs.elementAt(i);
				localUpdate(delete_sql);
			}
		} catch (Exception e) {
			LogManager.printStackTrace(e);
		}
	}

	/**
	 * On failure, checkConnection may drop and reopen the local side, but the exception is still
	 * rethrown, so the current pass ends.
	 */
	private ResultSet localQuery(String sql) throws SQLException {
			ResultSet rset;
			try {
				rset = local_stmt.executeQuery(sql);

			} catch (SQLException e) {
				checkConnection(e, local_stmt);
				throw e; 
			}
			return rset;
	}

	private int remoteUpdate(String sql) throws SQLException {
		int result;
		try {
			result = remote_stmt.executeUpdate(sql);

		} catch (SQLException e) {
			checkConnection(e, remote_stmt);
			throw e; 
		}
		return result;
	}

	private int localUpdate(String sql) throws SQLException {
		int result;
		try {
			result = local_stmt.executeUpdate(sql);

		} catch (SQLException e) {
			checkConnection(e, local_stmt);
			throw e;
		}
		return result;
	}

	/**
	 * The identity comparisons below decide which of the two fields is cleared. open then
	 * reconnects that side at once, and any other side that is still null.
	 */
	private void checkConnection(SQLException e, Statement stmt) {
		int error_code = e.getErrorCode();
		LogManager.println(LogManager.logDebug, "DB Error Code : "+ error_code);
		try {
			// reconnect when the connection is closed or the driver reports one of these error codes
			if (stmt.getConnection().isClosed() || error_code == 17002 || error_code == 17410 || error_code == 17009) {
				if (stmt == local_stmt) local_stmt = null;
				if (stmt == remote_stmt) remote_stmt = null;
				open();
			}
		} catch (SQLException ex) {
			LogManager.printStackTrace(ex);
		}
	}

}
