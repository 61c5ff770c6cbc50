/*
 * Handles the manager's conference channel: each incoming packet first goes through the base
 * handler and is then sent by its command code to a handler that reads the packet's strings in a
 * fixed order. The handlers answer the nonce challenge, give the properties and trace panels a
 * reference to this handler, rebuild the conference and member tables, and pass trace and alarm
 * messages to their panels. Monitor indications are routed to open ConferenceMonitorDialog
 * instances, which are registered in monitorTable by conference key. Closing the channel also
 * turns off tracing on the trace panel.
 */
package com.veldanor.messenger.manager;

import com.veldanor.messenger.common.Alarm;
import com.veldanor.messenger.common.LogManager;
import com.veldanor.messenger.common.MD5Hash;
import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.PacketHandler;

import java.nio.channels.SocketChannel;
import java.util.Hashtable;
import java.util.Vector;

public class ConferenceHandler extends ManagerChannelHandler {
	/**
	 * Maps a conference key to its open monitor dialog; as a Hashtable it accepts neither null
	 * keys nor null values.
	 */
	private Hashtable monitorTable = new Hashtable();
	
	public ConferenceHandler(SocketChannel socketChannel) {
		super(socketChannel);
	}
	
	public void close() {
		super.close();
		SoftPhoneManagerFrame.conferenceTracePanel.setTrace(false);
	}
	
	/**
	 * PingTimer is accepted without any action, and unknown commands are logged. Any exception
	 * from a handler, such as a non-numeric alarm level, is caught here and the rest of that
	 * packet is dropped.
	 */
	public void HandlePacket(PacketHandler packet_handler) {
		try {
			super.HandlePacket(packet_handler);
			int command = packet_handler.getCommand();
			switch(command) {
			case NFProtocol.MessengerNounceRequest:
				handle_MessengerNounceRequest();
				break;
			case NFProtocol.PingTimer:
				break;
			case NFProtocol.MonitorOpenResponse:
				handle_MonitorOpenResponse();
				break;
			case NFProtocol.PropertiesQueryResponse:
				handle_PropertiesQueryResponse();
				break;
			case NFProtocol.ConferenceQueryResponse:
				handle_ConferenceQueryResponse();
				break;
			case NFProtocol.ConferenceUserQueryResponse:
				handle_ConferenceUserQueryResponse();
				break;
			case NFProtocol.ConferenceMonitorStopIndication:
				handle_ConferenceMonitorStopIndication();
				break;
			case NFProtocol.ConferenceMonitorIndication:
				handle_ConferenceMonitorIndication();
				break;
			case NFProtocol.TraceMessageIndication:
				handle_TraceMessageIndication();
				break;
			case NFProtocol.AlarmIndication:
				handle_AlarmIndication();
				break;
			default:
				LogManager.println(LogManager.logMessage, "[Packet Header Parse Error]" + packet_handler.returnString());
				break;
			}
		} catch(Exception e) {
		}
	}
	
	/**
	 * Reads the nonce, then replaces the packet_handler field with a new outgoing packet that
	 * holds the user and the MD5 of "user:password:nonce"; for user "u1", password "p" and nonce
	 * "n", the hashed text is "u1:p:n".
	 */
	public void handle_MessengerNounceRequest() {
		String nounce = packet_handler.getString();
		packet_handler = new PacketHandler();
		packet_handler.setCommand(NFProtocol.MessengerNounceResponse);
		packet_handler.putString(SoftPhoneManagerFrame.loginInfo.user);
		packet_handler.putString(MD5Hash.hash(SoftPhoneManagerFrame.loginInfo.user + ":" + SoftPhoneManagerFrame.loginInfo.password + ":" + nounce));
		sendPacket(packet_handler);
	}
	/* Handle MonitorOpenResponse */
	public void handle_MonitorOpenResponse() {
		// After this, both panels hold a reference to this handler.
		SoftPhoneManagerFrame.conferencePropertiesPanel.managerHandler = this;
		SoftPhoneManagerFrame.conferenceTracePanel.managerHandler = this;
	}
	/* Handle the ConferenceQueryResponse */
	public void handle_ConferenceQueryResponse() {
		// Rows arrive as groups of nine strings, and a null at the key position ends the loop.
		// Only the key is checked, so the other eight are added exactly as read, and the table is
		// refreshed once at the end.
		SoftPhoneManagerFrame.conferenceListPanel.conferenceListTable.clear();
		while(true) {
			String conferenceKey= packet_handler.getString();
			if(conferenceKey == null) break;
			Vector v = new Vector();
			v.addElement(conferenceKey);
			v.addElement(packet_handler.getString());
			v.addElement(packet_handler.getString());
			v.addElement(packet_handler.getString());
			v.addElement(packet_handler.getString());
			v.addElement(packet_handler.getString());
			v.addElement(packet_handler.getString());
			v.addElement(packet_handler.getString());
			v.addElement(packet_handler.getString());
			SoftPhoneManagerFrame.conferenceListPanel.conferenceListTable.addElement(v);
		}
		SoftPhoneManagerFrame.conferenceListPanel.conferenceListTable.refresh();
	}
	/* Handle the ConferenceUserQueryResponse */
	public void handle_ConferenceUserQueryResponse() {
		// Each member row holds four strings, and a null user id ends the list.
		SoftPhoneManagerFrame.conferenceListPanel.conferenceUserTable.clear();
		while(true) {
			String user_id = packet_handler.getString();
			if(user_id == null) break;
			Vector v = new Vector();
			v.addElement(user_id);
			v.addElement(packet_handler.getString());
			v.addElement(packet_handler.getString());
			v.addElement(packet_handler.getString());
			SoftPhoneManagerFrame.conferenceListPanel.conferenceUserTable.addElement(v);
		}
		SoftPhoneManagerFrame.conferenceListPanel.conferenceUserTable.refresh();
	}

	public void handle_TraceMessageIndication() {
		String traceMsg = packet_handler.getString();
		SoftPhoneManagerFrame.conferenceTracePanel.putTrace(traceMsg);
	}

	public void handle_AlarmIndication() {
		Alarm alarm = Alarm.getInstance();
		alarm.time = packet_handler.getString();
		// The level must be a decimal integer; otherwise parseInt throws and HandlePacket discards
		// the alarm.
		alarm.level = Integer.parseInt(packet_handler.getString());
		alarm.source = packet_handler.getString();
		alarm.source_ip = packet_handler.getString();
		alarm.msg = packet_handler.getString();
		alarm.description = packet_handler.getString();
		SoftPhoneManagerFrame.alarmPanel.putAlarm(alarm);
	}
	public void handle_PropertiesQueryResponse() {
		/* properties */
		String properties = packet_handler.getString();
		SoftPhoneManagerFrame.conferencePropertiesPanel.jTextArea_description.setText(properties);
	}
	public ConferenceMonitorDialog putMonitor(ConferenceMonitorDialog monitorDlg) {
		// Registers the dialog under its own conferenceKey and returns any dialog that had been
		// registered under that key before, or null.
		return (ConferenceMonitorDialog)monitorTable.put(monitorDlg.conferenceKey,monitorDlg);
	}

	public ConferenceMonitorDialog removeMonitor(ConferenceMonitorDialog monitorDlg) {
		// Removes by key, so whatever dialog is registered for that key goes, even if it is a
		// different object from the one passed in.
		return (ConferenceMonitorDialog)monitorTable.remove(monitorDlg.conferenceKey);
	}
	public ConferenceMonitorDialog getMonitor(String conferenceKey) {
		return (ConferenceMonitorDialog)monitorTable.get(conferenceKey);
	}
	public void handle_ConferenceMonitorIndication() {
		// The key is read first, so the dialog receives the packet positioned just after it;
		// indications for keys with no open dialog are ignored.
		String conferenceKey = packet_handler.getString();
		ConferenceMonitorDialog dlg = getMonitor(conferenceKey);
		if(dlg == null) return;
		dlg.handle_ConferenceMonitorIndication(packet_handler);
	}
	public void handle_ConferenceMonitorStopIndication() {
		String conferenceKey = packet_handler.getString();
		ConferenceMonitorDialog dlg = getMonitor(conferenceKey);
		if(dlg == null) return;
		dlg.handle_ConferenceMonitorStopIndication(packet_handler);
	}
}
