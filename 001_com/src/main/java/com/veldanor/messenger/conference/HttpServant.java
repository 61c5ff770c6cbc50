/*
 * Handles a conference-management connection: it reads request packets one by one and answers each
 * one with a response or an error packet. The requests cover listing, creating, deleting,
 * updating, describing and querying the members of conferences. Every handler reads its request
 * fields in order from the inherited packet_handler. It then resets the command and appends reply
 * strings to that same object before sending it. State is shared through ConferenceServer's
 * conference table and static settings. Create and update also forward their response to
 * ConferenceServer.socketHandler when one is set, then store the definition, record it in the
 * database and send mail.
 */
package com.veldanor.messenger.conference;

import com.veldanor.messenger.common.BaseSocketHandler;
import com.veldanor.messenger.common.ErrorMsg;
import com.veldanor.messenger.common.LogManager;
import com.veldanor.messenger.common.MailManager;
import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.PacketHandler;

import java.nio.channels.SocketChannel;
import java.util.Enumeration;

import org.xml.sax.SAXParseException;

public class HttpServant extends BaseSocketHandler {
	public HttpServant(SocketChannel socketChannel) {
		super(socketChannel);
	}

	/**
	 * Runs until readPacket returns null, which ends the loop and the thread's work. Each packet
	 * is fully handled and answered before the next one is read, so replies on one connection come
	 * back in request order.
	 */
	public void run() {
		while (true) {
			PacketHandler packet_handler = readPacket();

			if (packet_handler == null) {
				break;
			}

			this.HandlePacket(packet_handler);
		}
	}

	/**
	 * An unknown command is only logged. No reply is sent and the loop keeps reading.
	 */
	public void HandlePacket(PacketHandler packet_handler) {
		switch (packet_handler.getCommand()) {
			case NFProtocol.ConferenceListRequest:
				handle_ConferenceListRequest();
				break;
			case NFProtocol.ConferenceCreateRequest:
				handle_ConferenceCreateRequest();
				break;
			case NFProtocol.ConferenceDeleteRequest:
				handle_ConferenceDeleteRequest();
				break;
			case NFProtocol.ConferenceUpdateRequest:
				handle_ConferenceUpdateRequest();
				break;
			case NFProtocol.ConferenceInfoRequest:
				handle_ConferenceInfoRequest();
				break;
			case NFProtocol.ConferenceUserQueryRequest:
				handle_ConferenceUserQueryRequest();

				break;
		
			default:
				LogManager.println(LogManager.logMessage, "[Packet Header Parse Error]" + packet_handler.returnString());
		}
	}

	/**
	 * Appends four strings per stored conference: key, definition XML, server IP and port. The
	 * last two are the same for every entry. An empty table yields a response that carries only
	 * the command.
	 */
	public void handle_ConferenceListRequest() {
		packet_handler.setCommand(NFProtocol.ConferenceListResponse);

		Enumeration e = ConferenceServer.getConferenceTable().elements();
		while (e.hasMoreElements()) {
			ConferenceDefinition conference = (ConferenceDefinition) e.nextElement();
			packet_handler.putString(conference.conference_key);
			packet_handler.putString(conference.conference_definition_xml);
			packet_handler.putString(ConferenceServer.SERVER_IP);
			packet_handler.putString(String.valueOf(ConferenceServer.SERVER_PORT));
		}

		sendPacket(packet_handler);
	}

	/**
	 * The request carries user key, conference name and definition XML in that order. The
	 * getString calls must stay in that order.
	 */
	public void handle_ConferenceCreateRequest() {
		String user_key = packet_handler.getString();
		String conference_name = packet_handler.getString();
		String definition_xml = packet_handler.getString();

		try {
			// A new key comes from the server, and the XML is parsed into the definition. A parse
			// failure throws before anything is sent or stored.
			ConferenceDefinition conference = ConferenceDefinition
					.getInstance(ConferenceServer.getConferenceKey(), definition_xml);
			conference.server_ip = ConferenceServer.SERVER_IP;
			conference.server_port = String.valueOf(ConferenceServer.SERVER_PORT);

			packet_handler.setCommand(NFProtocol.ConferenceCreateResponse);
			packet_handler.putString(user_key);
			packet_handler.putString(conference_name);
			packet_handler.putString(conference.conference_key);
			packet_handler.putString(conference.server_ip);
			packet_handler.putString(conference.server_port);
			packet_handler.putString(conference.getStartTime(user_key));
			packet_handler.putString(definition_xml);

			// The reply goes to this client first, then the same packet goes to socketHandler when
			// one is set. Only after that is the conference registered in the table.
			sendPacket(packet_handler);
			if (ConferenceServer.socketHandler != null)
				ConferenceServer.socketHandler.sendPacket(packet_handler);

			ConferenceServer.putConference(conference);

			// The database record is skipped when start_time is the string "0" or when there is no
			// db_manager. The mail notice below is sent in either case.
			if (!conference.start_time.equals("0")) {
				if (ConferenceServer.db_manager != null)
					ConferenceServer.db_manager.recordDBConference(conference);
			}

			MailManager.notifyConference(MailManager.create_conference, conference, null);
		} catch (SAXParseException ex) {
			LogManager.printStackTrace(ex);

			packet_handler.setCommand(NFProtocol.ConferenceCreateError);
			packet_handler.putString(user_key);
			packet_handler.putString(conference_name);
			packet_handler.putString(ex.toString());

			sendPacket(packet_handler);
		} catch (Exception ex) {
			LogManager.printStackTrace(ex);

			packet_handler.setCommand(NFProtocol.ConferenceCreateError);
			packet_handler.putString(user_key);
			packet_handler.putString(conference_name);
			packet_handler.putString(ex.toString());
			sendPacket(packet_handler);
		}
	}

	/**
	 * Checks run in a fixed order: existence first (ROOM_FIND_ERROR), then creator match
	 * (PRIVILEGE_ERROR). Only after both does deletion happen.
	 */
	public void handle_ConferenceDeleteRequest() {
		String user_key = packet_handler.getString();
		String conference_key = packet_handler.getString();

		ConferenceDefinition conference = ConferenceServer.getConference(conference_key);

		if (conference == null) {
			packet_handler.setCommand(NFProtocol.ConferenceDeleteError);
			packet_handler.putString(user_key);
			packet_handler.putString(conference_key);
			packet_handler.putString(ErrorMsg.ROOM_FIND_ERROR);

			this.sendPacket(packet_handler);
		} else {
			// Only the user whose key equals creator_key exactly may delete.
			if (!conference.creator_key.equals(user_key)) {
				packet_handler.setCommand(NFProtocol.ConferenceDeleteError);
				packet_handler.putString(user_key);
				packet_handler.putString(conference_key);
				packet_handler.putString(ErrorMsg.PRIVILEGE_ERROR);

				this.sendPacket(packet_handler);
			} else {
				// With a selector attached, deletion is handed to it as a DeleteEvent, and neither
				// removeConference nor the mail notice runs here. The success response below is
				// sent in both branches.
				if (conference.channelSelector != null) {
					// Conference has a selector: let it stop the conference
					conference.channelSelector.putEvent(
							new ChannelSelector.ChannelEvent(ChannelSelector.DeleteEvent, null));
				} else {
					// No selector: remove the conference directly
					ConferenceServer.removeConference(conference_key);
					MailManager.notifyConference(MailManager.delete_conference, conference, null);
				}

				packet_handler.setCommand(NFProtocol.ConferenceDeleteResponse);
				packet_handler.putString(user_key);
				packet_handler.putString(conference_key);
				this.sendPacket(packet_handler);
			}
		}
	}

	/**
	 * No creator check is made here. Any user key gets the definition XML of an existing
	 * conference.
	 */
	public void handle_ConferenceInfoRequest() {
		String user_key = packet_handler.getString();
		String conference_key = packet_handler.getString();

		ConferenceDefinition conference = ConferenceServer.getConference(conference_key);

		if (conference == null) {
			packet_handler.setCommand(NFProtocol.ConferenceInfoError);
			packet_handler.putString(user_key);
			packet_handler.putString(conference_key);
			packet_handler.putString(ErrorMsg.ROOM_FIND_ERROR);

			this.sendPacket(packet_handler);
		} else {
			packet_handler.setCommand(NFProtocol.ConferenceInfoResponse);
			packet_handler.putString(user_key);
			packet_handler.putString(conference_key);
			packet_handler.putString(conference.conference_definition_xml);

			this.sendPacket(packet_handler);
		}
	}

	/**
	 * Follows the same existence and creator checks as delete, then refuses conferences that have
	 * a selector.
	 */
	public void handle_ConferenceUpdateRequest() {
		String user_key = packet_handler.getString();
		String conference_key = packet_handler.getString();
		String definition_xml = packet_handler.getString();

		ConferenceDefinition conference = ConferenceServer.getConference(conference_key);

		if (conference == null) {
			packet_handler.setCommand(NFProtocol.ConferenceUpdateError);
			packet_handler.putString(user_key);
			packet_handler.putString(conference_key);
			packet_handler.putString(ErrorMsg.ROOM_FIND_ERROR);

			this.sendPacket(packet_handler);
		} else {
			if (!conference.creator_key.equals(user_key)) {
				packet_handler.setCommand(NFProtocol.ConferenceUpdateError);
				packet_handler.putString(user_key);
				packet_handler.putString(conference_key);
				packet_handler.putString(ErrorMsg.PRIVILEGE_ERROR);

				this.sendPacket(packet_handler);
			} else {
				// A conference with a selector attached is refused with ROOM_USE_ERROR. Only
				// conferences without one can be redefined.
				if (conference.channelSelector != null) {
					packet_handler.setCommand(NFProtocol.ConferenceUpdateError);
					packet_handler.putString(user_key);
					packet_handler.putString(conference_key);
					packet_handler.putString(ErrorMsg.ROOM_USE_ERROR);

					this.sendPacket(packet_handler);
				} else {
					try {
						// A fresh definition is parsed under the same key, and putConference below
						// stores it in place of the old entry under that key. Any exception falls
						// into the catch and leaves the stored definition as it was, unless the
						// exception comes after putConference.
						conference = ConferenceDefinition
								.getInstance(conference_key, definition_xml);

						conference.server_ip = ConferenceServer.SERVER_IP;
						conference.server_port = String.valueOf(ConferenceServer.SERVER_PORT);

						packet_handler.setCommand(NFProtocol.ConferenceUpdateResponse);
						packet_handler.putString(user_key);
						packet_handler.putString(conference_key);
						packet_handler.putString(definition_xml);
						packet_handler.putString(conference.server_ip);
						packet_handler.putString(conference.server_port);

						this.sendPacket(packet_handler);
						if (ConferenceServer.socketHandler != null)
							ConferenceServer.socketHandler.sendPacket(packet_handler);

						ConferenceServer.putConference(conference);

						// The database update depends on the new instance's start_time. When
						// start_time is "0", no row is updated.
						if (!conference.start_time.equals("0")) {
							if (ConferenceServer.db_manager != null)
								ConferenceServer.db_manager.updateDBConference(conference_key,
										conference.conference_definition_xml);
						}

						MailManager.notifyConference(MailManager.update_conference, conference, null);
					} catch (Exception ex) {
						// Unlike create, this path does not log a stack trace. The client gets
						// only the exception text.
						packet_handler.setCommand(NFProtocol.ConferenceUpdateError);
						packet_handler.putString(user_key);
						packet_handler.putString(conference_key);
						packet_handler.putString(ex.toString());

						sendPacket(packet_handler);
					}
				}
			}
		}
	}

	/**
	 * Replies with the command, user key and conference key, then four strings per member. For
	 * example, two members give 2 + 8 = 10 strings after the command.
	 */
	public void handle_ConferenceUserQueryRequest() {
		String user_key = packet_handler.getString();
		String conference_key = packet_handler.getString();

		ConferenceDefinition conference = ConferenceServer.getConference(conference_key);

		if (conference != null) {
			packet_handler.setCommand(NFProtocol.ConferenceUserQueryResponse);
			packet_handler.putString(user_key);
			packet_handler.putString(conference_key);
			for (int i = 0; i < conference.membersVector.size(); i++) {
				UserChannelInfo userChannelInfo = (UserChannelInfo) conference.membersVector
						.elementAt(i);
				packet_handler.putString(userChannelInfo.user_key);
				packet_handler.putString(userChannelInfo.user_name);
				packet_handler.putString(userChannelInfo.user_mode);
				// "TRUE" means the member currently has a channel set, and "FALSE" means it does
				// not.
				if (userChannelInfo.channel != null) {
					packet_handler.putString("TRUE");
				} else {
					packet_handler.putString("FALSE");
				}
			}
		} else {
			packet_handler.setCommand(NFProtocol.ConferenceUserQueryError);
			packet_handler.putString(user_key);
			packet_handler.putString(conference_key);
			packet_handler.putString(ErrorMsg.ROOM_FIND_ERROR);
		}
		// A single send serves both the success branch and the error branch.
		this.sendPacket(packet_handler);
	}
}
