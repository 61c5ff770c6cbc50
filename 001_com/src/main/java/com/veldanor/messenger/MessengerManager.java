/*
 * Serves one management connection: run reads packets until readPacket returns null or throws,
 * dispatches each by command code to a handler, and then closes the connection. Every handler
 * works on the shared packet_handler field. It reads the request strings from it, sets a reply
 * command, appends fields and sends the same object back. Some handlers instead forward the packet
 * to sessions in MessengerServer.userTable or to relays in MessengerServer.proxyTable. Each
 * instance owns its own DBManager, which the constructor opens and close closes. The instance
 * joins AlarmManager when it is built and joins TraceManager only on request.
 */
package com.veldanor.messenger;

import com.veldanor.messenger.common.AlarmManager;
import com.veldanor.messenger.common.BaseSocketHandler;
import com.veldanor.messenger.common.HashProperties;
import com.veldanor.messenger.common.LogManager;
import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.TraceManager;
import com.veldanor.messenger.common.XMLBuilder;
import com.veldanor.messenger.database.DBManager;
import com.veldanor.messenger.database.DBOrganization;
import com.veldanor.messenger.database.DBUser;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.SocketChannel;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Properties;

public class MessengerManager extends BaseSocketHandler {
	/**
	 * Per-connection database handle, opened in the constructor, so handlers can use it without a
	 * null check until close runs.
	 */
	DBManager db_manager = null;

	public MessengerManager(SocketChannel channel) {
		super(channel);
		LogManager.println(LogManager.logDebug, "Messenger Manager open : " + channel);
		db_manager = new DBManager(MessengerServer.DB_DRIVER, MessengerServer.DB_URL);
		db_manager.open(MessengerServer.DB_PING, MessengerServer.DB_PING_SQL);
		// Alarm registration lasts for the life of the connection; close removes it again.
		AlarmManager.addListener(this);
	}

	public void close() {
		// With no channel, close returns at once and leaves the database and listener
		// registrations untouched.
		if (channel == null) return;
		LogManager.println(LogManager.logDebug, "Messenger Manager close : " + channel);
		super.close();
		db_manager.close();
		AlarmManager.removeListener(this);
		// Drops the registration that handle_TraceStartIndication may have added, so trace output
		// is no longer sent to a closed connection.
		TraceManager.removeListener(this);
	}

	public void run() {
		try {
			// Each packet read replaces packet_handler, which the handlers below read from and
			// write their replies into.
			while ((packet_handler = readPacket()) != null) {
				int command = packet_handler.getCommand();
				switch (command) {
					case NFProtocol.MessengerUserQueryRequest:
						handle_MessengerUserQueryRequest();
						break;
					case NFProtocol.FileFolderRequest:
						handle_FileFolderRequest();
						break;
					case NFProtocol.FileFolderIndication:
						handle_FileFolderIndication();
						break;
					case NFProtocol.OrganizationUserRequest:
						handle_OrganizationUserRequest();
						break;
					case NFProtocol.OrganizationTreeRequest:
						handle_OrganizationTreeRequest();
						break;
					case NFProtocol.OrganizationTreeUpdate:
						handle_OrganizationTreeUpdate();
						break;
					case NFProtocol.DatabaseUserQueryRequest:
						handle_DatabaseUserQueryRequest();
						break;
					case NFProtocol.DatabaseUserInsertRequest:
						handle_DatabaseUserInsertRequest();
						break;
					case NFProtocol.DatabaseUserUpdateRequest:
						handle_DatabaseUserUpdateRequest();
						break;
					case NFProtocol.DatabaseUserDeleteRequest:
						handle_DatabaseUserDeleteRequest();
						break;
					case NFProtocol.PropertiesQueryRequest:
						handle_PropertiesQueryRequest();
						break;
					case NFProtocol.PropertiesUpdateIndication:
						handle_PropertiesUpdateIndication();
						break;
					case NFProtocol.TraceStartIndication:
						handle_TraceStartIndication();
						break;
					case NFProtocol.TraceStopIndication:
						handle_TraceStopIndication();
						break;
					case NFProtocol.SystemEventIndication:
						handle_SystemEventIndication();
						break;
					case NFProtocol.PingTimer:
						// no reply needed
						break;
					default:
						// Unknown command codes are only logged, and the loop goes on to the next
						// packet.
						LogManager.println(LogManager.logMessage, "[Packet Header Parse Error]" + packet_handler.returnString());
				}
			}
		} catch (Exception e) {
			// An exception from any handler, such as the SQL failures that
			// handle_DatabaseUserQueryRequest lets through, ends the read loop for this
			// connection; close below still runs.
			LogManager.printStackTrace(e);
		}
		close();
	}

	public void handle_MessengerUserQueryRequest() {
		// For each logged-in session the reply gets six strings in fixed order: user id, name, SIP
		// number, login time, IP and status. An empty user table yields a reply with no fields.
		packet_handler.setCommand(NFProtocol.MessengerUserQueryResponse);
		Enumeration e = MessengerServer.userTable.elements();
		while (e.hasMoreElements()) {
			SessionManager sessionManager = (SessionManager) e.nextElement();
			packet_handler.putString(sessionManager.db_user.user);
			packet_handler.putString(sessionManager.db_user.name);
			packet_handler.putString(sessionManager.db_user.sip_tel);
			packet_handler.putString(sessionManager.login_time);
			packet_handler.putString(sessionManager.user_ip);
			packet_handler.putString(sessionManager.getStatus());
		}
		sendPacket(packet_handler);
	}

	public void handle_TraceStartIndication() {
		TraceManager.addListener(this);
	}

	public void handle_TraceStopIndication() {
		TraceManager.removeListener(this);
	}

	public void handle_PropertiesQueryRequest() {
		try {
			packet_handler.setCommand(NFProtocol.PropertiesQueryResponse);
			// The parameter file text travels as one string. If reading fails, the reply becomes
			// PropertiesQueryError carrying the exception text.
			packet_handler.putString(MessengerServer.readParameterFile());
		} catch (Exception e) {
			packet_handler.setCommand(NFProtocol.PropertiesQueryError);
			packet_handler.putString(e.toString());
		}
		sendPacket(packet_handler);
	}

	public void handle_PropertiesUpdateIndication() {
		try {
			String properties = packet_handler.getString();
			// The file is written before it is reloaded, so loadParameter picks up the text just
			// received. No reply is sent, and failures are only logged.
			MessengerServer.writeParameterFile(properties);
			MessengerServer.loadParameter();
		} catch (Exception e) {
			LogManager.printStackTrace(e);
		}
	}

	public void handle_FileFolderRequest() {
		packet_handler.setCommand(NFProtocol.FileFolderResponse);
		// Three strings: the root folder, then the limit and the keep value as decimal text.
		packet_handler.putString(MessengerServer.DB_FILE_ROOT);
		packet_handler.putString(String.valueOf(MessengerServer.DB_FILE_LIMIT));
		packet_handler.putString(String.valueOf(MessengerServer.DB_FILE_KEEP));
		sendPacket(packet_handler);
	}

	public void handle_FileFolderIndication() {
		try {
			String file_folder = packet_handler.getString();
			// Both numbers are parsed before any setting changes. A non-numeric value throws, the
			// catch below logs it, and all three settings keep their old values.
			int file_size = Integer.parseInt(packet_handler.getString());
			int file_keep = Integer.parseInt(packet_handler.getString());
			File f = new File(file_folder);
			// The root changes only if the folder exists, and it is stored as an absolute path;
			// limit and keep are applied either way. For example, "files" that exists under the
			// working directory becomes its full path.
			if (f.exists()) MessengerServer.DB_FILE_ROOT = f.getAbsolutePath();
			MessengerServer.DB_FILE_LIMIT = file_size;
			MessengerServer.DB_FILE_KEEP = file_keep;
			Properties p = new Properties();
			// The saved file holds the folder exactly as received, not the absolute path, and it
			// is written even when the folder does not exist.
			p.setProperty("db.file.root", file_folder);
			p.setProperty("db.file.limit", String.valueOf(file_size));
			p.setProperty("db.file.keep", String.valueOf(file_keep));
			FileOutputStream fos = new FileOutputStream(MessengerServer.filepropertiesPath);
			// Writes the three keys in the XML properties format, replacing the file's previous
			// contents.
			p.storeToXML(fos, null);
			fos.close();
		} catch (Exception ex) {
			LogManager.printStackTrace(ex);
		}
	}

	public void handle_SystemEventIndication() {
		Enumeration e = MessengerServer.userTable.elements();
		while (e.hasMoreElements()) {
			SessionManager manager = (SessionManager) e.nextElement();
			// A session with a proxyChannel is skipped here, because it is reached through the
			// relay loop below and would otherwise get the event twice.
			if (manager.proxyChannel != null) continue;
			// The received packet is forwarded with its command unchanged; the sender gets no
			// reply.
			manager.sendPacket(packet_handler);
		}
		// each relay gets the event once and hands it to its own users
		e = MessengerServer.proxyTable.elements();
		while (e.hasMoreElements()) ((ProxyAcceptor) e.nextElement()).sendPacket(packet_handler);
	}

	public void handle_DatabaseUserQueryRequest() throws Exception {
		// The request's text is run as the query. Each row must have all ten columns read below,
		// or getString throws and the exception ends the connection through run's catch.
		String sql = packet_handler.getString();
		ResultSet rset = db_manager.executeQuery(sql);
		packet_handler.setCommand(NFProtocol.DatabaseUserQueryResponse);
		while (rset.next()) {
			// Ten strings per row in fixed column order; a query with no rows gives a reply with
			// no fields.
			packet_handler.putString(rset.getString("USER_ID"));
			packet_handler.putString(rset.getString("PASSWD"));
			packet_handler.putString(rset.getString("USER_NAME"));
			packet_handler.putString(rset.getString("VOIP_TEL"));
			packet_handler.putString(rset.getString("HOME"));
			packet_handler.putString(rset.getString("OFFICE"));
			packet_handler.putString(rset.getString("HANDPHONE"));
			packet_handler.putString(rset.getString("MAIL"));
			packet_handler.putString(rset.getString("REG_DATE"));
			packet_handler.putString(rset.getString("DEL_DATE"));
		}
		rset.close();
		sendPacket(packet_handler);
	}

	public void handle_DatabaseUserInsertRequest() {
		DBUser db_user = new DBUser();
		db_user.user = packet_handler.getString();
		db_user.password = packet_handler.getString();
		db_user.name = packet_handler.getString();
		db_user.sip_tel = packet_handler.getString();
		db_user.home = packet_handler.getString();
		db_user.office = packet_handler.getString();
		db_user.handphone = packet_handler.getString();
		db_user.mail = packet_handler.getString();
		// The limit comes from HashProperties, keyed by the server port with a default of 0. With
		// a limit of 50 and 50 stored users the insert is refused; with a limit of 0, any count of
		// 0 or more is refused.
		int MAX_DATABASE_USER = HashProperties.getSystemKey(MessengerServer.SERVER_PORT, 0);
		int CUR_DATABASE_USER = db_manager.getUserCount();
		// -1 means no user limit
		if (MAX_DATABASE_USER != -1 && CUR_DATABASE_USER >= MAX_DATABASE_USER) {
			// The error reply carries the user id, the name and both counts, and the method
			// returns before any insert is tried.
			packet_handler.setCommand(NFProtocol.DatabaseUserInsertError);
			packet_handler.putString(db_user.user);
			packet_handler.putString(db_user.name);
			packet_handler.putString("MAX DATABASE USER ERROR : " + MAX_DATABASE_USER + ", " + CUR_DATABASE_USER);
			sendPacket(packet_handler);
			return;
		}
		try {
			db_manager.insertDBUser(db_user);
			// The reply command is set only after insertDBUser succeeds; if it throws, the catch
			// builds the error reply instead.
			packet_handler.setCommand(NFProtocol.DatabaseUserInsertResponse);
			packet_handler.putString(db_user.user);
		} catch (Exception e) {
			packet_handler.setCommand(NFProtocol.DatabaseUserInsertError);
			packet_handler.putString(db_user.user);
			packet_handler.putString(db_user.name);
			packet_handler.putString(e.toString());
		}
		sendPacket(packet_handler);
	}

	public void handle_DatabaseUserUpdateRequest() {
		DBUser db_user = new DBUser();
		db_user.user = packet_handler.getString();
		db_user.password = packet_handler.getString();
		db_user.name = packet_handler.getString();
		db_user.sip_tel = packet_handler.getString();
		db_user.home = packet_handler.getString();
		db_user.office = packet_handler.getString();
		db_user.handphone = packet_handler.getString();
		db_user.mail = packet_handler.getString();
		try {
			db_manager.updateDBUser(db_user);
			// Relays are told about the change only when at least one is connected, and only after
			// updateDBUser succeeds; a failed update reaches no relay.
			if (MessengerServer.proxyTable.size() > 0) {
				// The key attribute is always present, while other attributes are added only for
				// non-blank fields. A name of "  " is left out, for example.
				XMLBuilder builder = new XMLBuilder(false);
				builder.startElement("resource");
				builder.putAttribute("key", db_user.user);
				if (db_user.name != null && db_user.name.trim().length() > 0) builder.putAttribute("name", db_user.name);
				if (db_user.sip_tel != null && db_user.sip_tel.trim().length() > 0) builder.putAttribute("sip_uri", db_user.sip_tel);
				if (db_user.home != null && db_user.home.trim().length() > 0) builder.putAttribute(DBUser.HOME, db_user.home);
				if (db_user.office != null && db_user.office.trim().length() > 0) builder.putAttribute(DBUser.OFFICE, db_user.office);
				if (db_user.handphone != null && db_user.handphone.trim().length() > 0) builder.putAttribute(DBUser.HANDPHONE, db_user.handphone);
				if (db_user.mail != null && db_user.mail.trim().length() > 0) builder.putAttribute(DBUser.MAIL, db_user.mail);
				builder.endElement(null);
				String xml = builder.toString();
				// The same packet object is first sent to every relay as UserUpdateIndication and
				// then given the response command below as the reply to this client.
				packet_handler.setCommand(NFProtocol.UserUpdateIndication);
				packet_handler.putString(xml);
				Enumeration e = MessengerServer.proxyTable.elements();
				ProxyAcceptor proxyChannel;
				while (e.hasMoreElements()) {
					proxyChannel = (ProxyAcceptor) e.nextElement();
					if (proxyChannel == null) continue;
					proxyChannel.sendPacket(packet_handler);
				}
			}
			packet_handler.setCommand(NFProtocol.DatabaseUserUpdateResponse);
			packet_handler.putString(db_user.user);
		} catch (Exception e) {
			packet_handler.setCommand(NFProtocol.DatabaseUserUpdateError);
			packet_handler.putString(db_user.user);
			packet_handler.putString(db_user.name);
			packet_handler.putString(e.toString());
		}
		sendPacket(packet_handler);
	}

	public void handle_DatabaseUserDeleteRequest() {
		String user = packet_handler.getString();
		try {
			// Unlike update, a delete sends nothing to relays; only the requesting client gets the
			// outcome, with the exception text on failure.
			db_manager.deleteDBUser(user);
			packet_handler.setCommand(NFProtocol.DatabaseUserDeleteResponse);
			packet_handler.putString(user);
		} catch (Exception ex) {
			packet_handler.setCommand(NFProtocol.DatabaseUserDeleteError);
			packet_handler.putString(user);
			packet_handler.putString(ex.toString());
		}
		sendPacket(packet_handler);
	}

	public void handle_OrganizationUserRequest() {
		try {
			// Two strings per organization user, id and name. On failure the stack trace is
			// printed and the packet is still sent below.
			DBUser[] org_users = db_manager.getOrganizationUsers();
			packet_handler.setCommand(NFProtocol.OrganizationUserResponse);
			for (int i = 0; i < org_users.length; i++) {
				packet_handler.putString(org_users[i].user);
				packet_handler.putString(org_users[i].name);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		sendPacket(packet_handler);
	}

	public void handle_OrganizationTreeRequest() {
		try {
			// The whole organization tree is sent as one XML string.
			String xml = DBOrganization.getXML();
			packet_handler.setCommand(NFProtocol.OrganizationTreeResponse);
			packet_handler.putString(xml);
		} catch (Exception e) {
			e.printStackTrace();
		}
		sendPacket(packet_handler);
	}

	public void handle_OrganizationTreeUpdate() {
		try {
			String xml = packet_handler.getString();
			// The tree is saved and then reloaded through this connection's database handle, so
			// the rebroadcast below reflects the XML just received.
			DBOrganization.saveXML(xml);
			DBOrganization.loadXML(db_manager);
			if (MessengerServer.proxyTable.size() > 0) {
				// Relays get XML rebuilt from the reloaded tree rather than the raw request text,
				// preceded by the single_host value as a string. The sender itself gets no reply.
				XMLBuilder builder = new XMLBuilder();
				DBOrganization.getXML(null, builder);
				xml = builder.toString();
				packet_handler.setCommand(NFProtocol.OrganizationTreeResponse);
				packet_handler.putString(String.valueOf(MessengerServer.single_host));
				packet_handler.putString(xml);
				Enumeration e = MessengerServer.proxyTable.elements();
				ProxyAcceptor proxyChannel;
				while (e.hasMoreElements()) {
					proxyChannel = (ProxyAcceptor) e.nextElement();
					// Null entries in the relay table are skipped.
					if (proxyChannel == null) continue;
					proxyChannel.sendPacket(packet_handler);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
