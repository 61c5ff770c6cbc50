/*
 * Serves one connected manager client over its socket. The constructor opens a database connection
 * for this session, records the login IP and time, and registers the handler with AlarmManager and
 * the shared gatekeeper.logonManagers list. run reads packets in a loop and dispatches each one by
 * command to a handle_ method. That method reads its arguments from packet_handler, queries or
 * changes the database, and writes the reply into the same packet_handler before calling
 * sendPacket. The manager-account handlers use the shared gatekeeper.db_manager, while the log,
 * alarm, event and button handlers use this session's own db_manager. When the loop ends, close
 * undoes the registration.
 */
package com.veldanor.messenger.gatekeeper;

import com.veldanor.messenger.common.AlarmManager;
import com.veldanor.messenger.common.BaseSocketHandler;
import com.veldanor.messenger.common.LogManager;
import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.database.DBButton;
import com.veldanor.messenger.database.DBConferenceLog;
import com.veldanor.messenger.database.DBManager;
import com.veldanor.messenger.database.DBManagerInfo;
import com.veldanor.messenger.database.DBSystemEvent;
import com.veldanor.messenger.database.DBUserLog;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * channel, packet_handler, readPacket and sendPacket are not declared here and are inherited from
 * BaseSocketHandler. The reply to each request is built in the same packet_handler object that
 * held the request.
 */
public class gatekeeperManager extends BaseSocketHandler
{
	/**
	 * This connection belongs to this session only: the constructor opens it and close releases
	 * it. It is separate from the shared gatekeeper.db_manager used by the manager-account
	 * handlers.
	 */
	DBManager db_manager = null;
	
	/**
	 * The database is opened before the handler registers itself. If opening throws, the handler
	 * is never added to the alarm listeners or to logonManagers, so nothing has to be removed.
	 */
	public gatekeeperManager(String manager, String level, SocketChannel channel) throws Exception
	{
		super(channel);

		LogManager.println(LogManager.logDebug, "gatekeeper Manager open : "+channel);
		
		db_manager = new DBManager(gatekeeper.DB_DRIVER, gatekeeper.DB_URL);
		db_manager.open(gatekeeper.DB_PING, gatekeeper.DB_PING_SQL);
		
		this.manager = manager;
		this.level   = level;
		// Takes the remote peer's address as text, which handle_ManagerStatusRequest later reports
		// to other managers.
		loginIP   = channel.socket().getInetAddress().getHostAddress();
		loginTime = LogManager.getMsDateString();
		
		// Registration comes last, once every field that handle_ManagerStatusRequest reads from
		// this object has been set.
		AlarmManager.addListener(this);
		gatekeeper.logonManagers.addElement(this);		
	}
	public static void main(String[] args) {
	}

	/**
	 * Returns early when channel is null. Otherwise it closes the socket through super.close, then
	 * this session's database, and finally removes the handler from both registries, so other
	 * sessions stop listing it.
	 */
	public void close()
	{		
		if (channel == null)
			return;		
		LogManager.println(LogManager.logDebug, "gatekeeper Manager close : "+channel);
		
		super.close();

		db_manager.close();
		
		AlarmManager.removeListener(this);
		gatekeeper.logonManagers.removeElement(this);		
	}
	
	/**
	 * Each request is handled to completion before the next packet is read. Handlers declared to
	 * throw Exception end the whole session when they fail, because the exception escapes the
	 * loop.
	 */
	public void run() 
	{				
		try
		{
			while (true)
			{
				// A null packet means no further request can be read, and it ends the session.
				packet_handler = readPacket();
				if (packet_handler == null) break;				

				int command = packet_handler.getCommand();
				switch (command)
				{
					case NFProtocol.PropertiesQueryRequest :
						handle_PropertiesQueryRequest();
						break;
						
					case NFProtocol.PropertiesUpdateIndication :
						handle_PropertiesUpdateIndication();
						break;
										
					case NFProtocol.ManagerQueryRequest :
						handle_ManagerQueryRequest();
						break;
					
					case NFProtocol.ManagerInsertRequest :
						handle_ManagerInsertRequest();
						break;
						
					case NFProtocol.ManagerDeleteRequest :
						handle_ManagerDeleteRequest();
						break;
						
					case NFProtocol.ManagerUpdateRequest :
						handle_ManagerUpdateRequest();
						break;
						
					case NFProtocol.ManagerStatusRequest :
						handle_ManagerStatusRequest();
						break;
							
					case NFProtocol.UserLogQueryRequest :
						handle_UserLogQueryRequest();
						break;
						
					case NFProtocol.ConferenceLogQueryRequest :
						handle_ConferenceLogQueryRequest();
						break;
						
					case NFProtocol.ConferenceUserLogQueryRequest :
						handle_ConferenceUserLogQueryRequest();
						break;
																		
					case NFProtocol.AlarmQueryRequest :
						handle_AlarmQueryRequest();
						break;
						
					case NFProtocol.AlarmDeleteIndication :
						handle_AlarmDeleteIndication();
						break;
						
					case NFProtocol.ButtonListRequest :
						handle_ButtonListRequest();
						break;
											
					case NFProtocol.ButtonUpdateRequest :
						handle_ButtonUpdateRequest();
						break;
						
					case NFProtocol.EventQueryRequest :
						handle_EventQueryRequest();
						break;
						
					case NFProtocol.EventInsertRequest :
						handle_EventInsertRequest();
						break;
						
					case NFProtocol.EventUpdateRequest :
						handle_EventUpdateRequest();
						break;

					case NFProtocol.EventDeleteRequest :
						handle_EventDeleteRequest();
						break;

					// keep-alive, nothing to answer
					case NFProtocol.PingTimer :
						break;
						
					// An unknown command is only logged, and the loop goes on reading.
					default :
						LogManager.println(LogManager.logMessage, "[Packet Header Parse Error]"+packet_handler.returnString());							
				}
			}
		}
		catch (IOException ioe)
		{			
		}	
		catch (Exception e)
		{
			LogManager.printStackTrace(e);
		}
		
		// Reached after a normal end, after an IOException (which is ignored silently), and after
		// any other exception (whose stack trace is logged). In every case the session's resources
		// are released.
		close();
	}
	/**
	 * The request carries the query text itself, which selectDBConferenceLog runs. Each record
	 * adds nine strings to the reply, with the creator packed as name and key, for example
	 * "admin/17". An empty result gives a reply that holds only the command.
	 */
	public void handle_ConferenceLogQueryRequest()
	{
		String sql = packet_handler.getString();
		DBConferenceLog log_list[] = db_manager.selectDBConferenceLog(sql);
		
		packet_handler.setCommand(NFProtocol.ConferenceLogQueryResponse);
		for (int i = 0; i < log_list.length; i++)
		{
			packet_handler.putString(log_list[i].key);
			packet_handler.putString(log_list[i].type);
			packet_handler.putString(log_list[i].name);
			packet_handler.putString(log_list[i].creator_name+"/"+log_list[i].creator_key);
			packet_handler.putString(log_list[i].create_time);
			packet_handler.putString(log_list[i].start_time);
			packet_handler.putString(log_list[i].end_time);
			packet_handler.putString(log_list[i].duration);
			packet_handler.putString(log_list[i].charge_mode);			
		}		
		sendPacket(packet_handler);
	}
	/**
	 * The conference key is bound as a parameter rather than joined into the SQL. Each row adds
	 * eight strings in the column order listed. A database error propagates to run and closes the
	 * session without a reply.
	 */
	public void handle_ConferenceUserLogQueryRequest() throws Exception
	{
		String conference_key = packet_handler.getString();
		String sql =
			"SELECT USER_ID, ROOM_USER_TYPE, START_TIME, END_TIME, DURATION, CFR_CODE, CFR_DETAIL, USER_IP " +
			"FROM SP_USER_LOG WHERE ROOM_NUMBER = ?";
		
		PreparedStatement pstmt = db_manager.stmt.getConnection().prepareStatement(sql);
		pstmt.setString(1, conference_key);
		ResultSet rset = pstmt.executeQuery(); 
		
		packet_handler.setCommand(NFProtocol.ConferenceUserLogQueryResponse);
		while (rset.next())
		{
			packet_handler.putString(rset.getString("USER_ID"));
			packet_handler.putString(rset.getString("ROOM_USER_TYPE"));
			packet_handler.putString(rset.getString("START_TIME"));
			packet_handler.putString(rset.getString("END_TIME"));
			packet_handler.putString(rset.getString("DURATION"));
			packet_handler.putString(rset.getString("CFR_CODE"));
			packet_handler.putString(rset.getString("CFR_DETAIL"));
			packet_handler.putString(rset.getString("USER_IP"));
		}
		rset.close();
		pstmt.close();
		
		sendPacket(packet_handler);
	}
	/**
	 * The client supplies the query text, and each DBUserLog record is written as fifteen strings
	 * in a fixed order that the client must read back the same way.
	 */
	public void handle_UserLogQueryRequest()
	{
		String sql = packet_handler.getString();
		DBUserLog log_list[] = db_manager.selectDBUserLog(sql);

		packet_handler.setCommand(NFProtocol.UserLogQueryResponse);
		for (int i = 0; i < log_list.length; i++)
		{
			packet_handler.putString(log_list[i].user);
			packet_handler.putString(log_list[i].cdr_type);
			packet_handler.putString(log_list[i].call_type);
			packet_handler.putString(log_list[i].service_type);
			packet_handler.putString(log_list[i].calling_number);
			packet_handler.putString(log_list[i].called_number);
			packet_handler.putString(log_list[i].start_time);
			packet_handler.putString(log_list[i].end_time);
			packet_handler.putString(log_list[i].duration);
			packet_handler.putString(log_list[i].cfr_code);
			packet_handler.putString(log_list[i].cfr_detail);
			packet_handler.putString(log_list[i].room_number);
			packet_handler.putString(log_list[i].room_user_type);			
			packet_handler.putString(log_list[i].peer_name);			
			packet_handler.putString(log_list[i].user_ip);			
		}		
		sendPacket(packet_handler);
	}
	/**
	 * The client-supplied query must return the six named columns, or getString throws and the
	 * session ends. The result set is closed, but the statement belonging to db_manager is left to
	 * it.
	 */
	public void handle_AlarmQueryRequest() throws Exception
	{
		String sql = packet_handler.getString();
		ResultSet rset = db_manager.executeQuery(sql); 
		
		packet_handler.setCommand(NFProtocol.AlarmQueryResponse);
		while (rset.next())
		{
			packet_handler.putString(rset.getString("ALARM_TIME"));
			packet_handler.putString(rset.getString("CLASS"));
			packet_handler.putString(rset.getString("SOURCE"));
			packet_handler.putString(rset.getString("SOURCE_IP"));
			packet_handler.putString(rset.getString("MSG"));
			packet_handler.putString(rset.getString("DESCRIPTION"));
		}
		rset.close();
				
		sendPacket(packet_handler);
	}
	/**
	 * Deletes every alarm whose ALARM_TIME equals the given string. No reply is sent, even on
	 * success.
	 */
	public void handle_AlarmDeleteIndication() throws Exception
	{
		String alarm_time = packet_handler.getString();
		PreparedStatement pstmt = db_manager.stmt.getConnection().prepareStatement("DELETE FROM SP_ALARM WHERE ALARM_TIME = ?");
		pstmt.setString(1, alarm_time);
		pstmt.executeUpdate();
		pstmt.close();
	}		
	/**
	 * The whole parameter file goes back as a single string. If reading it fails, the reply
	 * becomes PropertiesQueryError carrying the exception text.
	 */
	public void handle_PropertiesQueryRequest()
	{		
		try
		{
			packet_handler.setCommand(NFProtocol.PropertiesQueryResponse);
			packet_handler.putString(gatekeeper.readParameterFile());		
		}
		catch (Exception e)
		{
			packet_handler.setCommand(NFProtocol.PropertiesQueryError);
			packet_handler.putString(e.toString());
		}				
		sendPacket(packet_handler);
	}
	
	/**
	 * The text is written to the parameter file first and then reloaded, so the new values take
	 * effect at once. Nothing is sent back, and failures are only logged.
	 */
	public void handle_PropertiesUpdateIndication()
	{				
		try
		{
			String properties = packet_handler.getString();
			gatekeeper.writeParameterFile(properties);
			gatekeeper.loadParameter();
		}
		catch (Exception e)
		{
			LogManager.printStackTrace(e);
		}
	}
	/**
	 * Each manager adds seven strings to the reply. If selectManagers throws, the exception is
	 * logged and the client receives no reply at all.
	 */
	public void handle_ManagerQueryRequest()
	{
		try
		{
			packet_handler.setCommand(NFProtocol.ManagerQueryResponse);
			DBManagerInfo manager_list[] = gatekeeper.db_manager.selectManagers();
			for (int i = 0; i < manager_list.length; i++)
			{
				packet_handler.putString(manager_list[i].user);
				packet_handler.putString("");	// the password stays on the server
				packet_handler.putString(manager_list[i].name);
				packet_handler.putString(manager_list[i].level);
				packet_handler.putString(manager_list[i].tel);
				packet_handler.putString(manager_list[i].mail);
				packet_handler.putString(manager_list[i].alarm);
			}
			sendPacket(packet_handler);														
		}
		catch (Exception e)
		{
			LogManager.printStackTrace(e);
		}
	}
	/**
	 * The seven fields must arrive in this order. On success they are echoed back in full. On
	 * failure the reply carries only the user and the exception text.
	 */
	public void handle_ManagerInsertRequest()
	{
		DBManagerInfo manager = new DBManagerInfo();
		manager.user     = packet_handler.getString();
		manager.password = packet_handler.getString();
		manager.name     = packet_handler.getString();
		manager.level    = packet_handler.getString();
		manager.tel      = packet_handler.getString();
		manager.mail     = packet_handler.getString();
		manager.alarm    = packet_handler.getString();
			
		try
		{
			gatekeeper.db_manager.insertManager(manager);
			
			packet_handler.setCommand(NFProtocol.ManagerInsertResponse);
			packet_handler.putString(manager.user);
			packet_handler.putString(manager.password);
			packet_handler.putString(manager.name);
			packet_handler.putString(manager.level);
			packet_handler.putString(manager.tel);
			packet_handler.putString(manager.mail);
			packet_handler.putString(manager.alarm);
		}
		catch (Exception e)
		{
			packet_handler.setCommand(NFProtocol.ManagerInsertError);
			packet_handler.putString(manager.user);
			packet_handler.putString(e.toString());
		}
		sendPacket(packet_handler);
	}
	/**
	 * Reply is the user alone on success, or the user followed by the exception text on failure.
	 */
	public void handle_ManagerDeleteRequest()
	{
		String user = packet_handler.getString();

		try
		{
			gatekeeper.db_manager.deleteManager(user);			
			packet_handler.setCommand(NFProtocol.ManagerDeleteResponse);
			packet_handler.putString(user);
		}
		catch (Exception e)
		{
			packet_handler.setCommand(NFProtocol.ManagerDeleteError);
			packet_handler.putString(user);
			packet_handler.putString(e.toString());
		}		
		sendPacket(packet_handler);		
	}
	/**
	 * The lookup of the stored password must come before updateManager, which writes every field.
	 */
	public void handle_ManagerUpdateRequest()
	{
		DBManagerInfo manager = new DBManagerInfo();
		manager.user     = packet_handler.getString();
		manager.password = packet_handler.getString();
		manager.name     = packet_handler.getString();
		manager.level    = packet_handler.getString();
		manager.tel      = packet_handler.getString();
		manager.mail     = packet_handler.getString();
		manager.alarm    = packet_handler.getString();
		String password = manager.password;
		try
		{						
			// the manager list (9601) carries no passwords: an empty one keeps the stored password
			if ("".equals(password))
				manager.password = gatekeeper.db_manager.selectManager(manager.user).password;
			gatekeeper.db_manager.updateManager(manager);			

			packet_handler.setCommand(NFProtocol.ManagerUpdateResponse);
			packet_handler.putString(manager.user);
			// Echoes the password as the client sent it, so after a blank update the reply holds
			// an empty string rather than the stored value.
			packet_handler.putString(password);
			packet_handler.putString(manager.name);
			packet_handler.putString(manager.level);
			packet_handler.putString(manager.tel);
			packet_handler.putString(manager.mail);
			packet_handler.putString(manager.alarm);
		}
		catch (Exception e)
		{
			packet_handler.setCommand(NFProtocol.ManagerUpdateError);
			packet_handler.putString(manager.user);
			packet_handler.putString(e.toString());
		}
		sendPacket(packet_handler);
	}
	/**
	 * Lists every registered session, this one included, with four strings each. The values are
	 * the ones fixed when each session was constructed.
	 */
	public void handle_ManagerStatusRequest()
	{
		packet_handler.setCommand(NFProtocol.ManagerStatusResponse);
		
		for (int i = 0; i < gatekeeper.logonManagers.size(); i++)
		{
			gatekeeperManager manager = (gatekeeperManager)gatekeeper.logonManagers.elementAt(i);
			packet_handler.putString(manager.manager);
			packet_handler.putString(manager.level);
			packet_handler.putString(manager.loginTime);
			packet_handler.putString(manager.loginIP);
		}
		sendPacket(packet_handler);					
	}
	/**
	 * Returns every row of SP_EVENT as four strings. Any failure turns the reply into
	 * EventQueryError carrying the exception text.
	 */
	public void handle_EventQueryRequest()
	{
		String sql = "SELECT * FROM SP_EVENT";
		
		try
		{
			ResultSet rset = db_manager.executeQuery(sql);
			packet_handler.setCommand(NFProtocol.EventQueryResponse);
			while (rset.next())
			{
				packet_handler.putString(rset.getString("EVENT_KEY"));
				packet_handler.putString(rset.getString("TITLE"));
				packet_handler.putString(rset.getString("SENDER"));
				packet_handler.putString(rset.getString("MSG"));
			}
			rset.close();
		}
		catch (Exception e)
		{
			packet_handler.setCommand(NFProtocol.EventQueryError);
			packet_handler.putString(e.toString());
		}
		sendPacket(packet_handler);
	}
	public void handle_EventInsertRequest()
	{	
		DBSystemEvent event = new DBSystemEvent();
		// The key comes from the clock in milliseconds, for example "EVENT-123456789". Two inserts
		// within the same millisecond get the same key.
		event.key = "EVENT-"+System.currentTimeMillis();
		event.title = packet_handler.getString();
		event.sender =  packet_handler.getString();		
		event.message = packet_handler.getString();
		
		try
		{
			// A positional INSERT, so SP_EVENT's columns must be, in order, key, title, sender and
			// message.
			String sql = "INSERT INTO SP_EVENT VALUES (?, ?, ?, ?)";
			
			PreparedStatement pstmt = db_manager.stmt.getConnection().prepareStatement(sql);
			pstmt.setString(1, event.key);
			pstmt.setString(2, event.title);
			pstmt.setString(3, event.sender);
			pstmt.setString(4, event.message);
			pstmt.executeUpdate();
			pstmt.close();
			packet_handler.setCommand(NFProtocol.EventInsertResponse);
			packet_handler.putString(event.key);
			packet_handler.putString(event.title);
			packet_handler.putString(event.sender);
			packet_handler.putString(event.message);
		}
		catch (Exception e)
		{
			// The error reply has no key, because the client never saw the generated one.
			packet_handler.setCommand(NFProtocol.EventInsertError);
			packet_handler.putString(event.title);
			packet_handler.putString(event.sender);
			packet_handler.putString(event.message);
			packet_handler.putString(e.toString());
		}
		sendPacket(packet_handler);
	}
	/**
	 * The reply writes title before sender, which is the opposite of the order this request is
	 * read in.
	 */
	public void handle_EventUpdateRequest()
	{
		DBSystemEvent event = new DBSystemEvent();			
		event.key = packet_handler.getString();
		// the manager GUI sends sender before title here (not the 9124 order)
		event.sender =  packet_handler.getString();		
		event.title = packet_handler.getString();
		event.message = packet_handler.getString();		

		try
		{
			String sql = "UPDATE SP_EVENT SET "+
				"TITLE = ?, "+
				"SENDER = ?, "+
				"MSG = ? "+
				"WHERE "+ 
				"EVENT_KEY = ?"; 
			
			PreparedStatement pstmt = db_manager.stmt.getConnection().prepareStatement(sql);
			// Bind order follows the placeholders: title, sender and message first, and the key
			// last for the WHERE clause.
			pstmt.setString(1, event.title);
			pstmt.setString(2, event.sender);
			pstmt.setString(3, event.message);
			pstmt.setString(4, event.key);
			pstmt.executeUpdate();
			pstmt.close();
			packet_handler.setCommand(NFProtocol.EventUpdateResponse);
			packet_handler.putString(event.key);
			packet_handler.putString(event.title);
			packet_handler.putString(event.sender);
			packet_handler.putString(event.message);
		}
		catch (Exception e)
		{
			packet_handler.setCommand(NFProtocol.EventUpdateError);
			packet_handler.putString(event.key);
			packet_handler.putString(event.title);
			packet_handler.putString(event.sender);
			packet_handler.putString(event.message);
			packet_handler.putString(e.toString());
		
		}
		sendPacket(packet_handler);		
	}
	/**
	 * Deleting a key that does not exist still gets EventDeleteResponse, because the affected row
	 * count is not checked.
	 */
	public void handle_EventDeleteRequest()
	{
		String key = packet_handler.getString();
		String sql = "DELETE FROM SP_EVENT WHERE EVENT_KEY = ?";
	    try
		{
			PreparedStatement pstmt = db_manager.stmt.getConnection().prepareStatement(sql);
			pstmt.setString(1, key);
			pstmt.executeUpdate();
			pstmt.close();
			packet_handler.setCommand(NFProtocol.EventDeleteResponse);
			packet_handler.putString(key);
		}
		catch (Exception e)
		{
			packet_handler.setCommand(NFProtocol.EventDeleteError);
			packet_handler.putString(key);
			packet_handler.putString(e.toString());
		}
		sendPacket(packet_handler);		
	}	
	/**
	 * Each button adds six strings followed by its image bytes. The client must read them in the
	 * same order, including the byte block.
	 */
	public void handle_ButtonListRequest()
	{
		packet_handler.setCommand(NFProtocol.ButtonListResponse);
		DBButton button_list[] = db_manager.getDBButtonList(true);
		for (int i = 0; i < button_list.length; i++)
		{
			packet_handler.putString(button_list[i].name);
			packet_handler.putString(button_list[i].type);
			packet_handler.putString(button_list[i].position);
			packet_handler.putString(button_list[i].url);
			packet_handler.putString(button_list[i].sql);
			packet_handler.putString(button_list[i].intervals);
			
			packet_handler.putBytes(button_list[i].getImage());
		}
		sendPacket(packet_handler);
	}
	// Replaces the whole button table in one transaction; a null name ends the list.
	public void handle_ButtonUpdateRequest()
	{
		try
		{
			// Turning autocommit off makes the delete and every insert below a single transaction,
			// so a failure part way through restores the old table.
			db_manager.stmt.getConnection().setAutoCommit(false);			
			db_manager.executeUpdate("DELETE FROM SP_BUTTON");
			
			int row = 0;
			for (;; row++)
			{
				// Rows are read until getString returns null. An empty list therefore leaves
				// SP_BUTTON empty.
				String name = packet_handler.getString();
				if (name == null)
					break;
					
				DBButton button = new DBButton();
				button.name      = name;
				button.type      = packet_handler.getString();			
				button.position  = packet_handler.getString();
				button.url       = packet_handler.getString();
				button.sql       = packet_handler.getString();			
				button.intervals = packet_handler.getString();
				button.setImage(packet_handler.getBytes(), false);			
				// seq keeps the order of the packet, starting at 0 for the first button, so each
				// button's position in the list is stored with it.
				button.seq = row;
									
				db_manager.insertDBButton(button);
			}
			packet_handler.setCommand(NFProtocol.ButtonUpdateResponse);
			sendPacket(packet_handler);
			
			db_manager.stmt.getConnection().commit();
		}
		catch (Exception e)
		{
			// The error reply goes out before the rollback. A failure in the rollback is only
			// logged.
			LogManager.printStackTrace(e);
			packet_handler.setCommand(NFProtocol.ButtonUpdateError);			
			packet_handler.putString(e.toString());
			sendPacket(packet_handler);
			
			try
			{
				db_manager.stmt.getConnection().rollback();
			}
			catch (Exception ex)
			{
				LogManager.printStackTrace(ex);
			}
		}
		finally
		{
			try
			{
				// Autocommit is restored in all cases because the same connection serves this
				// session's later queries and updates, which would otherwise stay in an open
				// transaction.
				db_manager.stmt.getConnection().setAutoCommit(true);
			}
			catch (Exception ex)
			{
				LogManager.printStackTrace(ex);
			}
		}
	}	
	
	/**
	 * These four fields are set once in the constructor and read by every session's
	 * handle_ManagerStatusRequest through logonManagers.
	 */
	public String manager;
	public String level;
	public String loginTime;
	public String loginIP;
}
