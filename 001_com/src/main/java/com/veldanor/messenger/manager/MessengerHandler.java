/*
 * Handles packets on a manager connection to the messenger server, building on
 * ManagerChannelHandler. HandlePacket first lets the superclass handle the packet, then switches
 * on the command. Each handle_ method reads its values from the inherited packet_handler field in
 * protocol order and pushes them into panels held statically by SoftPhoneManagerFrame. The nonce
 * exchange answers a login challenge without sending the password. Any exception during handling
 * is swallowed.
 */
package com.veldanor.messenger.manager;

import com.veldanor.messenger.common.Alarm;
import com.veldanor.messenger.common.LogManager;
import com.veldanor.messenger.common.MD5Hash;
import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.database.DBUser;

import java.nio.channels.SocketChannel;
import java.util.Vector;

public class MessengerHandler extends ManagerChannelHandler {
	public MessengerHandler( SocketChannel socketChannel ) {  
		super( socketChannel );
	}

	/**
	 * Once the connection is closed, the trace panel is switched off.
	 */
	public void close() {
		super.close();
		SoftPhoneManagerFrame.messengerTracePanel.setTrace( false );
	}

	/**
	 * The handle_ methods take no arguments and read the inherited packet_handler field, so they
	 * rely on it holding the packet being handled.
	 */
	public void HandlePacket( PacketHandler packet_handler ) {
		try {
			super.HandlePacket( packet_handler );
			int command = packet_handler.getCommand();

			// Command
			switch (command) {
			case NFProtocol.MessengerNounceRequest:			handle_MessengerNounceRequest();			break;

			case NFProtocol.MonitorOpenResponse:			handle_MonitorOpenResponse();				break;
			case NFProtocol.MessengerUserQueryResponse:			handle_MessengerUserQueryResponse();		break;
			case NFProtocol.TraceMessageIndication:			handle_TraceMessageIndication();			break;
			case NFProtocol.AlarmIndication:			handle_AlarmIndication();					break;
			case NFProtocol.PropertiesQueryResponse:			handle_PropertiesQueryResponse();			break;
			case NFProtocol.FileFolderResponse:			handle_FileFolderResponse();           		break;
			case NFProtocol.DatabaseUserQueryResponse:			handle_DatabaseUserQueryResponse();			break;
			case NFProtocol.OrganizationUserResponse:			handle_OrganizationUserResponse();			break;
			case NFProtocol.OrganizationTreeResponse:			handle_OrganizationTreeResponse();			break;
				
			// These commands need no action. Listing them keeps them from being logged as parse
			// errors in the default branch.
			case NFProtocol.PingTimer:
			case NFProtocol.DatabaseUserInsertResponse:
			case NFProtocol.DatabaseUserInsertError:
			case NFProtocol.DatabaseUserUpdateResponse:
			case NFProtocol.DatabaseUserUpdateError:
			case NFProtocol.DatabaseUserDeleteResponse:
			case NFProtocol.DatabaseUserDeleteError:
				break;
				
			default: 
				LogManager.println( LogManager.logMessage, "[Packet Header Parse Error]" + packet_handler.returnString() ); 
				break;
			}
		}
		catch( Exception e ) {
			// Packet 처리 중 발생한 예외는 무시한다.
		}
	}

	/**
	 * The packet_handler field is replaced by the outgoing packet, so after this call it no longer
	 * holds the received packet. The reply carries the user ID and the MD5 of user:password:nonce.
	 * For example, user "a", password "b" and nonce "n" hash "a:b:n".
	 */
	public void handle_MessengerNounceRequest() {
		String nounce = packet_handler.getString();
		packet_handler = new PacketHandler();	
		packet_handler.setCommand( NFProtocol.MessengerNounceResponse );
		packet_handler.putString( SoftPhoneManagerFrame.loginInfo.user );
		packet_handler.putString( MD5Hash.hash( SoftPhoneManagerFrame.loginInfo.user + ":" + SoftPhoneManagerFrame.loginInfo.password + ":" + nounce ) );

		sendPacket( packet_handler );
	}


	/**
	 * Gives the properties and trace panels this handler as their managerHandler, so they can
	 * reach this connection.
	 */
	public void handle_MonitorOpenResponse(){
		SoftPhoneManagerFrame.messengerPropertiesPanel.managerHandler = this;
		SoftPhoneManagerFrame.messengerTracePanel.managerHandler = this;
	}

	/**
	 * Each user takes six strings read in a fixed order. A null user ID ends the list, and the
	 * table is then refreshed once for the whole batch.
	 */
	public void handle_MessengerUserQueryResponse() {
		while( true ){
		String user_id = packet_handler.getString();
		if( user_id == null ){
			SoftPhoneManagerFrame.messengerUserPanel.table.refresh();
			break;
		}

		String user_name = packet_handler.getString();
		String sip_ip = packet_handler.getString();
		String sip_port = packet_handler.getString();
		
		String register_time = packet_handler.getString();
		String sip_phone_id = packet_handler.getString();

		// The column order of the row is: ID, name, SIP IP, SIP port, register time, phone ID.
		Vector v = new Vector();
		v.addElement( user_id );
		v.addElement( user_name );
		v.addElement( sip_ip );
		v.addElement( sip_port );
		v.addElement( register_time );
		v.addElement( sip_phone_id );

		SoftPhoneManagerFrame.messengerUserPanel.table.addElement( v	);
		}
	}

	public void handle_TraceMessageIndication() {
		String trace_message = packet_handler.getString();
		SoftPhoneManagerFrame.messengerTracePanel.putTrace( trace_message );
	}

	/**
	 * The object from getInstance is overwritten on each call. If the level text is not a number,
	 * parseInt throws, and the catch in HandlePacket swallows it after time has been set but
	 * before putAlarm runs.
	 */
	public void handle_AlarmIndication() {
		Alarm alarm = Alarm.getInstance();
		alarm.time = packet_handler.getString();
		alarm.level = Integer.parseInt( packet_handler.getString() );
		alarm.source = packet_handler.getString();
		alarm.source_ip = packet_handler.getString();
		alarm.msg = packet_handler.getString();
		alarm.description = packet_handler.getString();
		SoftPhoneManagerFrame.alarmPanel.putAlarm( alarm );
	}

	public void handle_PropertiesQueryResponse() {
		String properties = packet_handler.getString();
		SoftPhoneManagerFrame.messengerPropertiesPanel.jTextArea_description.setText( properties );
	}

	public void handle_FileFolderResponse() {
		String file_folder = packet_handler.getString();
		String file_size = packet_handler.getString();
		String file_keep = packet_handler.getString();
		SoftPhoneManagerFrame.messengerPropertiesPanel.filePanel.setFileFolder( file_folder, file_size, file_keep );
	}

	/**
	 * Like the user query, this reads ten strings per user until a null ID. It builds one DBUser
	 * each and refreshes the table after the last one.
	 */
	public void handle_DatabaseUserQueryResponse() {
		while( true ){
			String user_id = packet_handler.getString();
			if( user_id == null ){
				SoftPhoneManagerFrame.databaseUserPanel.table.refresh();
				break;
			}

			DBUser db_user = new DBUser();
			db_user.user = user_id;
			db_user.password = packet_handler.getString();
			db_user.name = packet_handler.getString();
			db_user.sip_tel = packet_handler.getString();

			db_user.home = packet_handler.getString();
			db_user.office = packet_handler.getString();
			db_user.handphone = packet_handler.getString();
			db_user.mail = packet_handler.getString();
			db_user.reg_date = packet_handler.getString();
			db_user.del_date = packet_handler.getString();
			
			SoftPhoneManagerFrame.databaseUserPanel.table.addElement( db_user );
		}
	}
	
	/**
	 * The whole packet is passed on, and the organization panel reads the fields itself.
	 */
	public void handle_OrganizationUserResponse(){
		SoftPhoneManagerFrame.organizationPanel.handle_OrganizationUserResponse( packet_handler );
	}
	
	public void handle_OrganizationTreeResponse(){
		SoftPhoneManagerFrame.organizationPanel.handle_OrganizationTreeResponse( packet_handler );
	}
}
