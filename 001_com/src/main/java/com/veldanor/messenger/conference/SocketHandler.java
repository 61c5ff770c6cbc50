/*
 * Serves one client connection of the conference server. run reads packets until readPacket
 * returns null and passes each one to HandlePacket, which picks a handler by command code. Every
 * handler works on the conference table kept by ConferenceServer. Each reads its request fields
 * with getString from the inherited packet_handler in the order the client wrote them, then reuses
 * that same object for the reply by setting a new command and appending strings before sendPacket.
 * Create, update and delete also touch the optional database manager and mail notifications, and
 * delete and update behave differently while a conference has a channelSelector.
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

public class SocketHandler extends BaseSocketHandler {
	public SocketHandler(SocketChannel socketChannel) {
        super(socketChannel);
	}
    
    /**
     * A null packet ends the loop and returns from run; packets are otherwise handled one at a
     * time in arrival order, so a slow handler delays later requests from the same client.
     */
    public void run() {
        while (true) {
            PacketHandler packet_handler = readPacket();
            if (packet_handler == null) {
                return;
            } else {
                HandlePacket(packet_handler);
            }
        }
    }
    
    /**
     * Unlike the request handlers, builds a fresh PacketHandler rather than reusing
     * packet_handler; the packet carries the conference key, then the status string.
     */
    public void sendConferenceStatusIndication(String conference_key, String status) {
        PacketHandler packet_handler = new PacketHandler();
        packet_handler.setCommand(NFProtocol.ConferenceStatusIndication);
        packet_handler.putString(conference_key);
        packet_handler.putString(status);
        sendPacket(packet_handler);
    }

    /**
     * The handlers take no argument: they read from the inherited packet_handler field, not from
     * this parameter. An unrecognised command is logged with the packet text and gets no reply.
     */
    public void HandlePacket(PacketHandler packet_handler) {
        int command = packet_handler.getCommand();
        switch (command) {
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
        case NFProtocol.ConferenceListRequest:
            handle_ConferenceListRequest();
        	break;
        case NFProtocol.ConferenceUserQueryRequest:
            handle_ConferenceUserQueryRequest();
            break;
        default:
            LogManager.println(LogManager.logMessage,
                    "[Packet Header Parse Error]" + packet_handler.returnString());
       }
    }

    /**
     * Writes four strings per conference into a single response: key, definition XML, server IP
     * and port. The IP and port come from ConferenceServer for every entry, not from each
     * definition. Two conferences give eight strings, and an empty table sends the command alone.
     */
    public void handle_ConferenceListRequest() {
        packet_handler.setCommand(NFProtocol.ConferenceListResponse);
        Enumeration e = ConferenceServer.getConferenceTable().elements();
        while (e.hasMoreElements()) {
            ConferenceDefinition conferenceDefinition = (ConferenceDefinition) e.nextElement();
            packet_handler.putString(conferenceDefinition.conference_key);
            packet_handler.putString(conferenceDefinition.conference_definition_xml);
            packet_handler.putString(ConferenceServer.SERVER_IP);
            packet_handler.putString(String.valueOf(ConferenceServer.SERVER_PORT));
        }
        sendPacket(packet_handler);
    }

    /**
     * Request fields are user key, conference name and definition XML, read before the try so the
     * error reply can echo them. A new key comes from ConferenceServer.getConferenceKey and the
     * definition is built from the XML. The success reply (user key, name, new key, IP, port,
     * start time for this user, XML) is sent before the conference is registered.
     */
    public void handle_ConferenceCreateRequest() {
        String user_key = packet_handler.getString();
        String conference_name = packet_handler.getString();
        String definition_xml = packet_handler.getString();

        try {
            ConferenceDefinition conferenceDefinition = ConferenceDefinition.getInstance(ConferenceServer.getConferenceKey(), definition_xml);
            conferenceDefinition.server_ip = ConferenceServer.SERVER_IP;
            conferenceDefinition.server_port = String.valueOf(ConferenceServer.SERVER_PORT);
            packet_handler.setCommand(NFProtocol.ConferenceCreateResponse);
            packet_handler.putString(user_key);
            packet_handler.putString(conference_name);
            packet_handler.putString(conferenceDefinition.conference_key);
            packet_handler.putString(conferenceDefinition.server_ip);
            packet_handler.putString(conferenceDefinition.server_port);
            packet_handler.putString(conferenceDefinition.getStartTime(user_key));
            packet_handler.putString(definition_xml);
            sendPacket(packet_handler);

            // Registration, the database record and mail follow the reply. A start_time of "0"
            // skips the database record, as does a missing db_manager. Because the reply is
            // already sent, an exception from these steps reaches a catch and the client then also
            // receives a ConferenceCreateError.
            ConferenceServer.putConference(conferenceDefinition);
            if (!conferenceDefinition.start_time.equals("0") && ConferenceServer.db_manager != null) {
                ConferenceServer.db_manager.recordDBConference(conferenceDefinition);
            }
            MailManager.notifyConference(MailManager.create_conference, conferenceDefinition, null);
        } catch (SAXParseException e) {
            // A SAXParseException, an XML parsing error, gets the same reply as any other
            // exception: user key, name and the exception text.
            LogManager.printStackTrace(e);
            packet_handler.setCommand(NFProtocol.ConferenceCreateError);
            packet_handler.putString(user_key);
            packet_handler.putString(conference_name);
            packet_handler.putString(e.toString());
            sendPacket(packet_handler);
        } catch (Exception e) {
            LogManager.printStackTrace(e);
            packet_handler.setCommand(NFProtocol.ConferenceCreateError);
            packet_handler.putString(user_key);
            packet_handler.putString(conference_name);
            packet_handler.putString(e.toString());
            sendPacket(packet_handler);
        }
    }

    /**
     * Request fields are user key and conference key. An unknown conference gives ROOM_FIND_ERROR
     * and a caller other than creator_key gives PRIVILEGE_ERROR; each sends its error and ends the
     * handler.
     */
    public void handle_ConferenceDeleteRequest() {
        String user_key = packet_handler.getString();
        String conference_key = packet_handler.getString();

        ConferenceDefinition conferenceDefinition = ConferenceServer.getConference(conference_key);
        if (conferenceDefinition == null) {
            packet_handler.setCommand(NFProtocol.ConferenceDeleteError);
            packet_handler.putString(user_key);
            packet_handler.putString(conference_key);
            packet_handler.putString(ErrorMsg.ROOM_FIND_ERROR);
            sendPacket(packet_handler);
            return;
        }

        if (!conferenceDefinition.creator_key.equals(user_key)) {
            packet_handler.setCommand(NFProtocol.ConferenceDeleteError);
            packet_handler.putString(user_key);
            packet_handler.putString(conference_key);
            packet_handler.putString(ErrorMsg.PRIVILEGE_ERROR);
            sendPacket(packet_handler);
            return;
        }

        // A non-null channelSelector means the conference is in use, so deletion is posted to it
        // as a DeleteEvent instead of removing the entry here. Otherwise the entry is removed and
        // the delete mail is sent at once. In both cases the client gets ConferenceDeleteResponse.
        if (conferenceDefinition.channelSelector != null) {
            // stop channel selector thread
        	conferenceDefinition.channelSelector.putEvent(new ChannelSelector.ChannelEvent(ChannelSelector.DeleteEvent, null));
        } else {
            ConferenceServer.removeConference(conference_key);
            MailManager.notifyConference(MailManager.delete_conference, conferenceDefinition, null);
        }
        packet_handler.setCommand(NFProtocol.ConferenceDeleteResponse);
        packet_handler.putString(user_key);
        packet_handler.putString(conference_key);
        sendPacket(packet_handler);
    }

    /**
     * Returns the stored definition XML, or ROOM_FIND_ERROR for an unknown key. There is no
     * creator check, so any user key may read it.
     */
    public void handle_ConferenceInfoRequest() {
        String user_key = packet_handler.getString();
        String conference_key = packet_handler.getString();
        ConferenceDefinition conferenceDefinition = ConferenceServer.getConference(conference_key);
        if (conferenceDefinition == null) {
            packet_handler.setCommand(NFProtocol.ConferenceInfoError);
            packet_handler.putString(user_key);
            packet_handler.putString(conference_key);
            packet_handler.putString(ErrorMsg.ROOM_FIND_ERROR);
            sendPacket(packet_handler);
            return;
        }

        packet_handler.setCommand(NFProtocol.ConferenceInfoResponse);
        packet_handler.putString(user_key);
        packet_handler.putString(conference_key);
        packet_handler.putString(conferenceDefinition.conference_definition_xml);
        sendPacket(packet_handler);
    }

    /**
     * Uses the same lookup and creator check as delete. It also refuses with ROOM_USE_ERROR while
     * a channelSelector is attached, so a conference in use cannot be redefined.
     */
    public void handle_ConferenceUpdateRequest() {
        String user_key = packet_handler.getString();
        String conference_key = packet_handler.getString();
        String definition_xml = packet_handler.getString();

        ConferenceDefinition conferenceDefinition = ConferenceServer.getConference(conference_key);
        if (conferenceDefinition == null) {
            packet_handler.setCommand(NFProtocol.ConferenceUpdateError);
            packet_handler.putString(user_key);
            packet_handler.putString(conference_key);
            packet_handler.putString(ErrorMsg.ROOM_FIND_ERROR);
            sendPacket(packet_handler);
            return;
        }

        if (!conferenceDefinition.creator_key.equals(user_key)) {
            packet_handler.setCommand(NFProtocol.ConferenceUpdateError);
            packet_handler.putString(user_key);
            packet_handler.putString(conference_key);
            packet_handler.putString(ErrorMsg.PRIVILEGE_ERROR);
            sendPacket(packet_handler);
            return;
        }

        if (conferenceDefinition.channelSelector != null) {
            packet_handler.setCommand(NFProtocol.ConferenceUpdateError);
            packet_handler.putString(user_key);
            packet_handler.putString(conference_key);
            packet_handler.putString(ErrorMsg.ROOM_USE_ERROR);
            sendPacket(packet_handler);
            return;
        }

        // The definition is rebuilt from the new XML under the existing key and put back into the
        // table after the reply is sent. The database row is updated only when start_time is not
        // "0" and a db_manager exists. Any exception, including an XML parse error, becomes
        // ConferenceUpdateError with the exception text; unlike create, it is not logged.
        try {
            conferenceDefinition = ConferenceDefinition.getInstance(conference_key, definition_xml);
            conferenceDefinition.server_ip = ConferenceServer.SERVER_IP;
            conferenceDefinition.server_port = String.valueOf(ConferenceServer.SERVER_PORT);
            packet_handler.setCommand(NFProtocol.ConferenceUpdateResponse);
            packet_handler.putString(user_key);
            packet_handler.putString(conference_key);
            packet_handler.putString(definition_xml);
            packet_handler.putString(conferenceDefinition.server_ip);
            packet_handler.putString(conferenceDefinition.server_port);
            sendPacket(packet_handler);

            ConferenceServer.putConference(conferenceDefinition);
            if (!conferenceDefinition.start_time.equals("0") && ConferenceServer.db_manager != null) {
                ConferenceServer.db_manager.updateDBConference(conference_key, conferenceDefinition.conference_definition_xml);
            }
            MailManager.notifyConference(MailManager.update_conference, conferenceDefinition, null);
        } catch (Exception e) {
            packet_handler.setCommand(NFProtocol.ConferenceUpdateError);
            packet_handler.putString(user_key);
            packet_handler.putString(conference_key);
            packet_handler.putString(e.toString());
            sendPacket(packet_handler);
        }
    }

    /**
     * For a known conference, lists four strings per member of membersVector: user key, name,
     * mode, then "TRUE" when the member's channel is set and "FALSE" otherwise.
     * UserChannelInfo.close clears channel, so a closed member reads "FALSE". Example: two
     * members, one of them closed, give the two keys, then eight strings with one "FALSE". Both
     * paths share the single sendPacket at the end.
     */
    public void handle_ConferenceUserQueryRequest() {
        String user_key = packet_handler.getString();
        String conferenceKey = packet_handler.getString();

        ConferenceDefinition conferenceDefinition = ConferenceServer.getConference(conferenceKey);
        if (conferenceDefinition != null) {
            packet_handler.setCommand(NFProtocol.ConferenceUserQueryResponse);
            packet_handler.putString(user_key);
            packet_handler.putString(conferenceKey);
            for (int i = 0; i < conferenceDefinition.membersVector.size(); i++) {
                UserChannelInfo member = (UserChannelInfo) conferenceDefinition.membersVector.elementAt(i);
                packet_handler.putString(member.user_key);
                packet_handler.putString(member.user_name);
                packet_handler.putString(member.user_mode);
                if (member.channel != null) {
                    packet_handler.putString("TRUE");
                } else {
                    packet_handler.putString("FALSE");
                }
            }
        } else {
            packet_handler.setCommand(NFProtocol.ConferenceUserQueryError);
            packet_handler.putString(user_key);
            packet_handler.putString(conferenceKey);
            packet_handler.putString(ErrorMsg.ROOM_FIND_ERROR);
        }
        sendPacket(packet_handler);
    }
}
