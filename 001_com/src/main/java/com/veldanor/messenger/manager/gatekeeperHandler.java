/*
 * Handles packets from the server on a manager's socket connection. HandlePacket lets the
 * superclass see each packet first, then switches on its command to a handle_ method. Each handler
 * reads string fields from the inherited packet_handler field in the order the server wrote them,
 * then either updates a static panel or table on SoftPhoneManagerFrame or shows an error dialog.
 * Login runs in two steps: a nonce challenge answered with a hash, then an open response that
 * stores the identity and calls parent.connect(). List responses read records until getString
 * returns null, then refresh the table once.
 */
package com.veldanor.messenger.manager;

import com.veldanor.messenger.common.Alarm;
import com.veldanor.messenger.common.LogManager;
import com.veldanor.messenger.common.MD5Hash;
import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.database.DBButton;
import com.veldanor.messenger.database.DBConferenceLog;
import com.veldanor.messenger.database.DBManagerInfo;
import com.veldanor.messenger.database.DBSystemEvent;
import com.veldanor.messenger.database.DBUserLog;

import java.nio.channels.SocketChannel;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Handles the manager's connection to the server. The handle_ methods take no arguments; they read
 * the inherited packet_handler field, while HandlePacket's parameter goes only to the superclass,
 * the switch and the debug log.
 */
public class gatekeeperHandler extends ManagerChannelHandler {

	/**
	 * The frame whose connect() is called after the server accepts the login in
	 * handle_MonitorOpenResponse.
	 */
	public SoftPhoneManagerFrame	parent;

	public gatekeeperHandler(SoftPhoneManagerFrame parent, SocketChannel socketChannel) {
		super(socketChannel);
		this.parent = parent;
	}

	/**
	 * Only delegates to the superclass; this class holds no resources of its own to release.
	 */
	public void close() {
		super.close();
	}

	/**
	 * The superclass runs before the switch. Any exception thrown by a handler is caught here and
	 * printed. Examples are a NumberFormatException from an alarm level or a ClassCastException
	 * from a table row. The exception goes no further than this method, but rows already appended
	 * by a list handler stay in the table without a refresh.
	 */
	public void HandlePacket(PacketHandler packet_handler) {
		try {
			super.HandlePacket(packet_handler);
			switch (packet_handler.getCommand()) {
			case NFProtocol.MessengerNounceRequest:
				handle_MessengerNounceRequest();
				break;
			case NFProtocol.MonitorOpenResponse:
				handle_MonitorOpenResponse();
				break;
			case NFProtocol.MonitorOpenError:
				handle_MonitorOpenError();
				break;
			// PingTimer needs no action in this class beyond what the superclass does.
			case NFProtocol.PingTimer:
				break;
			case NFProtocol.AlarmQueryResponse:
				handle_AlarmQueryResponse();
				break;
			case NFProtocol.AlarmIndication:
				handle_AlarmIndication();
				break;
			case NFProtocol.PropertiesQueryResponse:
				handle_PropertiesQueryResponse();
				break;
			case NFProtocol.UserLogQueryResponse:
				handle_UserLogQueryResponse();
				break;
			case NFProtocol.ManagerQueryResponse:
				handle_ManagerQueryResponse();
				break;
			case NFProtocol.ManagerDeleteResponse:
				handle_ManagerDeleteResponse();
				break;
			case NFProtocol.ManagerDeleteError:
				handle_ManagerDeleteError();
				break;
			case NFProtocol.ManagerInsertResponse:
				handle_ManagerInsertResponse();
				break;
			case NFProtocol.ManagerInsertError:
				handle_ManagerInsertError();
				break;
			case NFProtocol.ConferenceLogQueryResponse:
				handle_ConferenceLogQueryResponse();
				break;
			case NFProtocol.ConferenceUserLogQueryResponse:
				handle_ConferenceUserLogQueryResponse();
				break;
			case NFProtocol.ManagerUpdateResponse:
				handle_ManagerUpdateResponse();
				break;
			case NFProtocol.ManagerUpdateError:
				handle_ManagerUpdateError();
				break;
			case NFProtocol.EventQueryResponse:
				handle_EventQueryResponse();
				break;
			case NFProtocol.EventQueryError:
				handle_EventQueryError();
				break;
			case NFProtocol.EventInsertResponse:
				handle_EventInsertResponse();
				break;
			case NFProtocol.EventInsertError:
				handle_EventInsertError();
				break;
			case NFProtocol.EventUpdateResponse:
				handle_EventUpdateResponse();
				break;
			case NFProtocol.EventUpdateError:
				handle_EventUpdateError();
				break;
			case NFProtocol.EventDeleteResponse:
				handle_EventDeleteResponse();
				break;
			case NFProtocol.EventDeleteError:
				handle_EventDeleteError();
				break;
			case NFProtocol.ManagerStatusResponse:
				handle_ManagerStatusResponse();
				break;
			case NFProtocol.ButtonListResponse:
				handle_ButtonListResponse();
				break;
			// An unknown command is only logged at debug level with the packet's text, then
			// dropped.
			default:
				LogManager.println(LogManager.logDebug, "[Packet Header Parse Error]"+packet_handler.returnString());
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Answers the login challenge. The reply carries the user name and the MD5 hash of
	 * "user:password:nonce". For user "admin", password "pw" and nonce "x1", the string hashed is
	 * "admin:pw:x1", so the password itself is never written to the packet.
	 */
	public void handle_MessengerNounceRequest() {
		String nounce = packet_handler.getString();
		// The nonce must be read before this line, because the field is replaced by a new outgoing
		// packet. After this handler, packet_handler holds the reply, not the request.
		packet_handler = new PacketHandler();
		packet_handler.setCommand(NFProtocol.MessengerNounceResponse);
		packet_handler.putString(SoftPhoneManagerFrame.loginInfo.user);
		packet_handler.putString(MD5Hash.hash(SoftPhoneManagerFrame.loginInfo.user + ":" + SoftPhoneManagerFrame.loginInfo.password + ":" + nounce));
		sendPacket(packet_handler);
	}

	/**
	 * Login accepted. The user name and level come from the server and overwrite loginInfo. The
	 * properties panel is given this handler before parent.connect() runs.
	 */
	public void handle_MonitorOpenResponse() {
		SoftPhoneManagerFrame.loginInfo.user = packet_handler.getString();
		SoftPhoneManagerFrame.loginInfo.level = packet_handler.getString();
		SoftPhoneManagerFrame.gatekeeperPropertiesPanel.managerHandler = this;
		parent.connect();
	}

	/**
	 * Login rejected. The server's error text is shown in a modal dialog; connect() is not called
	 * and loginInfo is unchanged.
	 */
	public void handle_MonitorOpenError() {
		String error = packet_handler.getString();
		JOptionPane.showMessageDialog(SoftPhoneManagerFrame.frame, error, "Login Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Each record is a key followed by eight strings; a null key ends the list. Unlike the event
	 * and button responses, this method does not clear the table first, so rows are added after
	 * any rows already present.
	 */
	public void handle_ConferenceLogQueryResponse() {
		while (true) {
			String conferenceKey = packet_handler.getString();
			if (conferenceKey == null)
				break;
			DBConferenceLog conferenceLog = new DBConferenceLog();
			conferenceLog.key = conferenceKey;
			conferenceLog.type = packet_handler.getString();
			conferenceLog.name = packet_handler.getString();
			conferenceLog.creator_name = packet_handler.getString();
			conferenceLog.create_time = packet_handler.getString();
			conferenceLog.start_time = packet_handler.getString();
			conferenceLog.end_time = packet_handler.getString();
			conferenceLog.duration = packet_handler.getString();
			conferenceLog.charge_mode = packet_handler.getString();
			// Rows go straight into the table's data vector; the display is updated by the single
			// refresh after the loop.
			SoftPhoneManagerFrame.conferenceLogPanel.conferenceLogTable.getDataVector().addElement(conferenceLog);
		}

		SoftPhoneManagerFrame.conferenceLogPanel.conferenceLogTable.refresh();
	}

	/**
	 * Per-user rows for a conference: the user id plus seven strings, appended without clearing
	 * the table.
	 */
	public void handle_ConferenceUserLogQueryResponse() {
		while (true) {
			String user_id = packet_handler.getString();
			if (user_id == null)
				break;
			DBUserLog userLog = new DBUserLog();
			userLog.user = user_id;
			userLog.room_user_type = packet_handler.getString();
			userLog.start_time = packet_handler.getString();
			userLog.end_time = packet_handler.getString();
			userLog.duration = packet_handler.getString();
			userLog.cfr_code = packet_handler.getString();
			userLog.cfr_detail = packet_handler.getString();
			userLog.user_ip = packet_handler.getString();
			SoftPhoneManagerFrame.conferenceLogPanel.conferenceUserLogTable.getDataVector().addElement(userLog);
		}

		SoftPhoneManagerFrame.conferenceLogPanel.conferenceUserLogTable.refresh();
	}

	/**
	 * Each record has 15 fields, starting with the user id. The reads must match the server's
	 * field order exactly, because one missing or extra read would shift every later field and
	 * record.
	 */
	public void handle_UserLogQueryResponse() {
		while (true) {
			String user_id = packet_handler.getString();
			if (user_id == null)
				break;
			DBUserLog userLog = new DBUserLog();
			userLog.user = user_id;
			userLog.cdr_type = packet_handler.getString();
			userLog.call_type = packet_handler.getString();
			userLog.service_type = packet_handler.getString();
			userLog.calling_number = packet_handler.getString();
			userLog.called_number = packet_handler.getString();
			userLog.start_time = packet_handler.getString();
			userLog.end_time = packet_handler.getString();
			userLog.duration = packet_handler.getString();
			userLog.cfr_code = packet_handler.getString();
			userLog.cfr_detail = packet_handler.getString();
			userLog.room_number = packet_handler.getString();
			userLog.room_user_type = packet_handler.getString();
			userLog.peer_name = packet_handler.getString();
			userLog.user_ip = packet_handler.getString();
			SoftPhoneManagerFrame.userLogPanel.table.addElement(userLog);
		}

		SoftPhoneManagerFrame.userLogPanel.table.refresh();
	}

	/**
	 * A single live alarm with six fields. The level is parsed as an int, so a non-numeric level
	 * throws before putAlarm. HandlePacket then catches the exception, and the alarm is not shown.
	 */
	public void handle_AlarmIndication() {
		Alarm alarm = Alarm.getInstance();
		alarm.time = packet_handler.getString();
		alarm.level = Integer.parseInt(packet_handler.getString());
		alarm.source = packet_handler.getString();
		alarm.source_ip = packet_handler.getString();
		alarm.msg = packet_handler.getString();
		alarm.description = packet_handler.getString();
		SoftPhoneManagerFrame.alarmPanel.putAlarm(alarm);
	}

	/**
	 * Alarm history. The time field comes first and also marks the end of the list when it is
	 * null; the other five fields are read as in handle_AlarmIndication.
	 */
	public void handle_AlarmQueryResponse() {
		while (true) {
			String time = packet_handler.getString();
			if (time == null)
				break;

			Alarm alarm = Alarm.getInstance();
			alarm.time = time;
			alarm.level = Integer.parseInt(packet_handler.getString());
			alarm.source = packet_handler.getString();
			alarm.source_ip = packet_handler.getString();
			alarm.msg = packet_handler.getString();
			alarm.description = packet_handler.getString();
			SoftPhoneManagerFrame.alarmLogPanel.alarmTable.addElement(alarm);
		}

		SoftPhoneManagerFrame.alarmLogPanel.alarmTable.refresh();
	}

	/**
	 * One string carries all the properties text, and it replaces the text area's whole contents.
	 */
	public void handle_PropertiesQueryResponse() {
		String properties = packet_handler.getString();
		SoftPhoneManagerFrame.gatekeeperPropertiesPanel.jTextArea_description.setText(properties);
	}

	/**
	 * Manager records with seven fields each, the password among them. They are appended to the
	 * table, which is not cleared first.
	 */
	public void handle_ManagerQueryResponse() {
		while (true) {
			String user = packet_handler.getString();
			if (user == null)
				break;

			DBManagerInfo manager = new DBManagerInfo();
			manager.user = user;
			manager.password = packet_handler.getString();
			manager.name = packet_handler.getString();
			manager.level = packet_handler.getString();
			manager.tel = packet_handler.getString();
			manager.mail = packet_handler.getString();
			manager.alarm = packet_handler.getString();
			SoftPhoneManagerFrame.managerPanel.table.addElement(manager);
		}

		SoftPhoneManagerFrame.managerPanel.table.refresh();
	}

	/**
	 * The server echoes the inserted manager in the same seven-field order as a query row. The
	 * manager is appended as a new row.
	 */
	public void handle_ManagerInsertResponse() {
		DBManagerInfo manager = new DBManagerInfo();
		manager.user = packet_handler.getString();
		manager.password = packet_handler.getString();
		manager.name = packet_handler.getString();
		manager.level = packet_handler.getString();
		manager.tel = packet_handler.getString();
		manager.mail = packet_handler.getString();
		manager.alarm = packet_handler.getString();
		SoftPhoneManagerFrame.managerPanel.table.addElement(manager);
		SoftPhoneManagerFrame.managerPanel.table.refresh();
	}

	/**
	 * The dialog shows the user and the server's message on two lines.
	 */
	public void handle_ManagerInsertError() {
		String user = packet_handler.getString();
		String msg = packet_handler.getString();
		JOptionPane.showMessageDialog(SoftPhoneManagerFrame.frame, "Manager Insert Error : " + user + "\r\n" + msg, "Manager Dialog", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Removes the first row whose user equals the returned name, then stops. Later rows with the
	 * same user stay, and if no row matches, the table is unchanged.
	 */
	public void handle_ManagerDeleteResponse() {
		String user = packet_handler.getString();
		for (int i = 0; i < SoftPhoneManagerFrame.managerPanel.table.getRowCount(); i++) {
			DBManagerInfo manager = (DBManagerInfo) SoftPhoneManagerFrame.managerPanel.table.getDataVector().elementAt(i);
			if (manager.user.equals(user)) {
				SoftPhoneManagerFrame.managerPanel.table.getDataVector().removeElement(manager);
				SoftPhoneManagerFrame.managerPanel.table.refresh();
				break;
			}
		}
	}

	/**
	 * Reads the same two fields as the insert error and shows them in the same way.
	 */
	public void handle_ManagerDeleteError() {
		String user = packet_handler.getString();
		String msg = packet_handler.getString();
		JOptionPane.showMessageDialog(SoftPhoneManagerFrame.frame, "Manager Delete Error : " + user + "\r\n" + msg, "Manager Dialog", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Replaces the matching row at the same index, so its position in the table is kept. If no row
	 * has this user, the update is dropped rather than appended.
	 */
	public void handle_ManagerUpdateResponse() {
		DBManagerInfo newmanager = new DBManagerInfo();
		newmanager.user = packet_handler.getString();
		newmanager.password = packet_handler.getString();
		newmanager.name = packet_handler.getString();
		newmanager.level = packet_handler.getString();
		newmanager.tel = packet_handler.getString();
		newmanager.mail = packet_handler.getString();
		newmanager.alarm = packet_handler.getString();
		for (int i = 0; i < SoftPhoneManagerFrame.managerPanel.table.getRowCount(); i++) {
			DBManagerInfo manager = (DBManagerInfo) SoftPhoneManagerFrame.managerPanel.table.getDataVector().elementAt(i);
			if (manager.user.equals(newmanager.user)) {
				SoftPhoneManagerFrame.managerPanel.table.getDataVector().setElementAt(newmanager, i);
				SoftPhoneManagerFrame.managerPanel.table.refresh();
				break;
			}
		}
	}

	/**
	 * Reads and displays its fields just like the insert and delete errors.
	 */
	public void handle_ManagerUpdateError() {
		String user = packet_handler.getString();
		String msg = packet_handler.getString();
		JOptionPane.showMessageDialog(SoftPhoneManagerFrame.frame, "Manager Update Error : " + user + "\r\n" + msg, "Manager Dialog", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * The annotation covers the raw Vector used for status rows.
	 */
	@SuppressWarnings("unchecked")
	public void handle_ManagerStatusResponse() {
		// If the status dialog is not open, the whole packet is ignored without reading any
		// fields.
		if (SoftPhoneManagerFrame.managerStatusDialog == null)
			return;

		while (true) {
			String user = packet_handler.getString();
			if (user == null)
				break;

			String level = packet_handler.getString();
			String loginTime = packet_handler.getString();
			String loginIP = packet_handler.getString();
			// Each row is a four-element Vector (user, level, login time, login IP), whose element
			// order gives the column order.
			Vector v = new Vector();
			v.addElement(user);
			v.addElement(level);
			v.addElement(loginTime);
			v.addElement(loginIP);

			SoftPhoneManagerFrame.managerStatusDialog.table.getDataVector().addElement(v);
		}

		SoftPhoneManagerFrame.managerStatusDialog.table.refresh();
	}

	/**
	 * The table is cleared first, so the result replaces the old list. Each record has a key,
	 * title, sender and message.
	 */
	public void handle_EventQueryResponse() {
		SoftPhoneManagerFrame.eventPanel.table.clear();
		while (true) {
			String key = packet_handler.getString();
			if (key == null)
				break;

			DBSystemEvent event = new DBSystemEvent();
			event.key = key;
			event.title = packet_handler.getString();
			event.sender = packet_handler.getString();
			event.message = packet_handler.getString();
			SoftPhoneManagerFrame.eventPanel.table.addElement(event);
		}

		SoftPhoneManagerFrame.eventPanel.table.refresh();
	}

	/**
	 * A single error string is shown; nothing is read or changed besides that.
	 */
	public void handle_EventQueryError() {
		String error = packet_handler.getString();
		JOptionPane.showMessageDialog(SoftPhoneManagerFrame.frame, "Event Query Error : " + error, "Event Dialog", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * The inserted event is echoed in the same four-field order as a query row and appended.
	 */
	public void handle_EventInsertResponse() {
		DBSystemEvent event = new DBSystemEvent();
		event.key = packet_handler.getString();
		event.title = packet_handler.getString();
		event.sender = packet_handler.getString();
		event.message = packet_handler.getString();
		SoftPhoneManagerFrame.eventPanel.table.addElement(event);
		SoftPhoneManagerFrame.eventPanel.table.refresh();
	}

	/**
	 * The error packet carries title, sender, message and error in that order. The two unused
	 * reads are still needed to reach the error field.
	 */
	public void handle_EventInsertError() {
		String title = packet_handler.getString();
		// sender and message are not shown
		packet_handler.getString();
		packet_handler.getString();
		String error = packet_handler.getString();
		JOptionPane.showMessageDialog(SoftPhoneManagerFrame.frame, "Event Insert Error : " + title + "\r\n" + error, "Event Dialog", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * The layout is key, title, sender, message, error; three of these are read only to move past
	 * them.
	 */
	public void handle_EventUpdateError() {
		// key is not shown
		packet_handler.getString();
		String title = packet_handler.getString();
		// sender and message are not shown
		packet_handler.getString();
		packet_handler.getString();
		String error = packet_handler.getString();
		JOptionPane.showMessageDialog(SoftPhoneManagerFrame.frame, "Event Update Error : " + title + "\r\n" + error, "Event Dialog", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Replaces the row with the same key at its current index. If no row has that key, nothing
	 * changes.
	 */
	public void handle_EventUpdateResponse() {
		DBSystemEvent event = new DBSystemEvent();
		event.key = packet_handler.getString();
		event.title = packet_handler.getString();
		event.sender = packet_handler.getString();
		event.message = packet_handler.getString();
		for (int i = 0; i < SoftPhoneManagerFrame.eventPanel.table.getRowCount(); i++) {
			DBSystemEvent table_event = (DBSystemEvent) SoftPhoneManagerFrame.eventPanel.table.getDataVector().elementAt(i);
			if (table_event.key.equals(event.key)) {
				SoftPhoneManagerFrame.eventPanel.table.getDataVector().setElementAt(event, i);
				SoftPhoneManagerFrame.eventPanel.table.refresh();
				break;
			}
		}
	}

	/**
	 * Removes the first row whose key matches the returned key, then stops; a key with no matching
	 * row leaves the table as it is.
	 */
	public void handle_EventDeleteResponse() {
		String key = packet_handler.getString();
		for (int i = 0; i < SoftPhoneManagerFrame.eventPanel.table.getRowCount(); i++) {
			DBSystemEvent table_event = (DBSystemEvent) SoftPhoneManagerFrame.eventPanel.table.getDataVector().elementAt(i);
			if (table_event.key.equals(key)) {
				SoftPhoneManagerFrame.eventPanel.table.getDataVector().removeElement(table_event);
				SoftPhoneManagerFrame.eventPanel.table.refresh();
				break;
			}
		}
	}

	/**
	 * Shows the key and the error text on two lines.
	 */
	public void handle_EventDeleteError() {
		String key = packet_handler.getString();
		String error = packet_handler.getString();
		JOptionPane.showMessageDialog(SoftPhoneManagerFrame.frame, "Event Delete Error : " + key + "\r\n" + error, "Event Dialog", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * The table is cleared first, so the list replaces the old one. Each button has six strings
	 * followed by a byte array, which is passed to setImage.
	 */
	public void handle_ButtonListResponse() {
		SoftPhoneManagerFrame.buttonPanel.table.clear();
		while (true) {
			String name = packet_handler.getString();
			if (name == null)
				break;

			DBButton button = new DBButton();
			button.name = name;
			button.type = packet_handler.getString();
			button.position = packet_handler.getString();
			button.url = packet_handler.getString();
			button.sql = packet_handler.getString();
			button.intervals = packet_handler.getString();
			button.setImage(packet_handler.getBytes(), true);
			SoftPhoneManagerFrame.buttonPanel.table.addElement(button);
		}

		SoftPhoneManagerFrame.buttonPanel.table.refresh();
	}
}
