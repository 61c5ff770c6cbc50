/*
 * Relays a messenger proxy's traffic with the master server over one encrypted channel. At
 * construction it fetches the organization tree and conference list, then registers itself as
 * ProxyServer.proxyChannel. After that, HandlePacket sorts each incoming packet by command: some
 * are forwarded to the local client named by their first string, some are rebuilt first, and
 * conference and presence events update the shared conference table or the organization data and
 * then notify the local users held in ProxyServer.userTable. Closing the connector clears the
 * registration and asks ProxyServer to open a new one.
 */
package com.veldanor.messenger;

import com.veldanor.messenger.common.LogManager;
import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.common.SecureSocketChannel;
import com.veldanor.messenger.common.SocketChannelHandler;
import com.veldanor.messenger.common.TraceManager;
import com.veldanor.messenger.common.XMLBuilder;
import com.veldanor.messenger.conference.ConferenceDefinition;
import com.veldanor.messenger.conference.UserChannelInfo;
import com.veldanor.messenger.database.DBOrganization;
import com.veldanor.messenger.database.DBUser;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ProxyConnector extends SocketChannelHandler {
	/**
	 * Conference definitions keyed by conference_key, shared by every ProxyConnector because it is
	 * static, so a reconnect keeps old entries until the next ConferenceListResponse clears them.
	 */
	private static Hashtable conferenceTable = new Hashtable();

	public ProxyConnector(SecureSocketChannel safeChannel, String key)
			throws IOException {
		super(safeChannel.channel, key);
		packet_handler.setCommand(NFProtocol.OrganizationTreeRequest);
		safeChannel.sendPacket(packet_handler);
		packet_handler = safeChannel.readPacket();
		handle_OrganizationTreeResponse();
		packet_handler.setCommand(NFProtocol.ConferenceListRequest);
		safeChannel.sendPacket(packet_handler);
		packet_handler = safeChannel.readPacket();
		handle_ConferenceListResponse();
		ProxyServer.proxyChannel = this;
		this.readCipher = safeChannel.readCipher;
		this.writeCipher = safeChannel.writeCipher;
	}

	public void close() {
		// The null check under the lock lets only the first of several concurrent close calls go
		// on to unregister and reconnect.
		synchronized (this) {
			if (channel == null)
				return;
			super.close();
		}
		LogManager.println(LogManager.logDebug, key + " closed");
		ProxyServer.proxyChannel = null;
		// Called outside the lock, so opening the replacement connection does not hold this
		// object's monitor.
		ProxyServer.openProxyConnector();
	}

	private ConferenceDefinition putConference(
			ConferenceDefinition conferenceDefinition) {
		ConferenceDefinition oldConference = (ConferenceDefinition) conferenceTable
				.put(conferenceDefinition.conference_key, conferenceDefinition);
		String list_xml = conferenceDefinition.getListXML();
		notifyToMembers(conferenceDefinition, list_xml);
		return oldConference;
	}

	private ConferenceDefinition removeConference(String conference_key) {
		// An unknown key returns null and sends nothing; a found conference is marked closed
		// before its status XML goes out, so receivers see it as closed.
		ConferenceDefinition conferenceDefinition = (ConferenceDefinition) conferenceTable
				.remove(conference_key);
		if (conferenceDefinition != null) {
			conferenceDefinition.status = ConferenceDefinition.status_closed;
			String status_xml = conferenceDefinition.getStatusXML();
			notifyToMembers(conferenceDefinition, status_xml);
		}
		return conferenceDefinition;
	}

	static ConferenceDefinition getConference(String conference_key) {
		return (ConferenceDefinition) conferenceTable.get(conference_key);
	}

	static Hashtable getConferenceTable() {
		return conferenceTable;
	}

	private void notifyToMembers(ConferenceDefinition conferenceDefinition,
			String xml) {
		PacketHandler p_handler = new PacketHandler();
		if (ConferenceDefinition.openListFlag
				|| conferenceDefinition.conference_type
						.equals(ConferenceDefinition.type_streaming)) {
			Enumeration e = ProxyServer.userTable.elements();
			while (e.hasMoreElements()) {
				ProxyManager manager = (ProxyManager) e.nextElement();
				if (manager == null)
					continue;
				p_handler.setCommand(NFProtocol.NOTIFY);
				p_handler.putString("conference");
				p_handler.putString(manager.key);
				p_handler.putString(manager.key);
				p_handler.putString(xml);
				p_handler.putString(String.valueOf(conferenceDefinition
						.hasMember(manager.key)));
				manager.sendPacket(p_handler);
				p_handler.logPacket = false;
			}
		} else {
			for (int i = 0; i < conferenceDefinition.membersVector.size(); i++) {
				String member_key = ((UserChannelInfo) conferenceDefinition.membersVector
						.elementAt(i)).user_key;
				ProxyManager manager = (ProxyManager) ProxyServer.userTable
						.get(member_key);
				if (manager != null) {
					p_handler.setCommand(NFProtocol.NOTIFY);
					p_handler.putString("conference");
					p_handler.putString(member_key);
					p_handler.putString(member_key);
					p_handler.putString(xml);
					p_handler.putString(String.valueOf(true));
					manager.sendPacket(p_handler);
					p_handler.logPacket = false;
				}
			}
			if (!conferenceDefinition.hasMember(conferenceDefinition.creator_key)) {
				ProxyManager manager = (ProxyManager) ProxyServer.userTable
						.get(conferenceDefinition.creator_key);
				if (manager == null)
					return;
				p_handler.setCommand(NFProtocol.NOTIFY);
				p_handler.putString("conference");
				p_handler.putString(conferenceDefinition.creator_key);
				p_handler.putString(conferenceDefinition.creator_key);
				p_handler.putString(xml);
				p_handler.putString(String.valueOf(false));
				manager.sendPacket(p_handler);
			}
		}
	}

	public void HandlePacket(PacketHandler packet_handler) {
		// The base class handles the packet first. Unknown commands are logged and still forwarded
		// by their first string, and any exception is logged here instead of propagating.
		try {
			super.HandlePacket(packet_handler);
			int command = packet_handler.getCommand();
			switch (command) {
			case NFProtocol.MessengerLoginResponse:
				handle_MessengerLoginResponse();
				break;
			case NFProtocol.MessengerLoginError:
				handle_MessengerLoginError();
				break;
			case NFProtocol.MessengerLogoutIndication:
				handle_MessengerLogoutIndication();
				break;
			case NFProtocol.DownloadURLResponse:
			case NFProtocol.BuddyFindErrorIndication:
			case NFProtocol.BuddyFindResponse:
			case NFProtocol.PhoneBookQueryResponse:
				forward_proxy_packet();
				break;
			case NFProtocol.NOTIFY:
				handle_NOTIFY();
				break;
			case NFProtocol.UserMessageIndication:
				handle_UserMessageIndication();
				break;
			case NFProtocol.ButtonListResponse:
			case NFProtocol.ButtonEventIndication:
			case NFProtocol.ButtonImageError:
			case NFProtocol.LogListResponse:
			case NFProtocol.LogListIndication:
			case NFProtocol.NotesListResponse:
			case NFProtocol.NoteReadIndication:
			case NFProtocol.ConferenceServerResponse:
			case NFProtocol.TurnServerResponse:
				forward_packet();
				break;
			case NFProtocol.SystemEventIndication:
				handle_SystemEventIndication();
				break;
			case NFProtocol.ButtonImageResponse:
				handle_ButtonImageResponse();
				break;
			case NFProtocol.UserUpdateIndication:
				handle_UserUpdateIndication();
				break;
			case NFProtocol.NoteSendIndication:
				handle_NoteSendIndication();
				break;
			case NFProtocol.ProxyNoteReadIndication:
				handle_ProxyNoteReadIndication();
				break;
			case NFProtocol.ConferenceCreateResponse:
				handle_ConferenceCreateResponse();
				break;
			case NFProtocol.ConferenceCreateError:
				forward_packet();
				break;
			case NFProtocol.ConferenceDeleteResponse:
				handle_ConferenceDeleteResponse();
				break;
			case NFProtocol.ConferenceDeleteError:
				forward_packet();
				break;
			case NFProtocol.ConferenceUpdateResponse:
				handle_ConferenceUpdateResponse();
				break;
			case NFProtocol.ConferenceUpdateError:
				forward_packet();
				break;
			case NFProtocol.ConferenceInviteIndication:
				handle_ConferenceInviteIndication();
				break;
			case NFProtocol.ConferenceStatusIndication:
				handle_ConferenceStatusIndication();
				break;
			case NFProtocol.ConferenceListResponse:
				handle_ConferenceListResponse();
				break;
			case NFProtocol.OrganizationTreeResponse:
				handle_OrganizationTreeResponse();
				break;
			case NFProtocol.ConferenceUserQueryResponse:
			case NFProtocol.ConferenceUserQueryError:
				forward_packet();
				break;
			default:
				LogManager.println(LogManager.logMessage,
						"[Packet Header Forward Warning]" + packet_handler.returnString());
				forward_packet();
				break;
			}
		} catch (Exception e) {
			LogManager.printStackTrace(e);
		}
	}

	private Vector getStringVector(PacketHandler p_handler) {
		// Collects the remaining strings of the current packet_handler until getString returns
		// null, which marks the end of the packet.
		Vector v = new Vector();
		while (true) {
			String value = packet_handler.getString();
			if (value == null)
				break;
			v.addElement(value);
		}
		return v;
	}

	private void putStringVector(PacketHandler p_handler, Vector v) {
		for (int i = 0; i < v.size(); i++) {
			p_handler.putString((String) v.elementAt(i));
		}
	}

	public void handle_MessengerLoginResponse() {
		// The nonce ties the master's reply to the client waiting for it; removing it from
		// waitingUsers means a repeated reply finds nothing and is dropped.
		String nounce = packet_handler.getString();
		ProxyManager manager = (ProxyManager) ProxyServer.waitingUsers
				.remove(nounce);
		if (manager == null)
			return;
		// Fields are read by position, and the strings read without being kept are replaced in the
		// reply by this proxy's server key and the client's own address and port.
		manager.key = packet_handler.getString();
		manager.db_user = new DBUser();
		manager.db_user.name = packet_handler.getString();
		String version = packet_handler.getString();
		packet_handler.getString();
		String proxy_uri = packet_handler.getString();
		manager.db_user.sip_tel = packet_handler.getString();
		packet_handler.getString();
		packet_handler.getString();
		manager.db_user.home = packet_handler.getString();
		manager.db_user.office = packet_handler.getString();
		manager.db_user.handphone = packet_handler.getString();
		manager.db_user.mail = packet_handler.getString();
		String file_limit = packet_handler.getString();
		String system_key = packet_handler.getString();
		packet_handler.setCommand(NFProtocol.MessengerLoginResponse);
		packet_handler.putString(manager.key);
		packet_handler.putString(manager.db_user.name);
		packet_handler.putString(version);
		packet_handler.putString(ProxyServer.SERVER_KEY);
		packet_handler
				.putString(ProxyServer.PROXY_URI == null ? proxy_uri : ProxyServer.PROXY_URI);
		packet_handler.putString(manager.db_user.sip_tel);
		packet_handler.putString(manager.channel.socket().getInetAddress()
				.getHostAddress());
		packet_handler.putString(String.valueOf(manager.channel.socket()
				.getPort()));
		packet_handler.putString(manager.db_user.home);
		packet_handler.putString(manager.db_user.office);
		packet_handler.putString(manager.db_user.handphone);
		packet_handler.putString(manager.db_user.mail);
		packet_handler.putString(file_limit);
		packet_handler.putString(system_key);
		manager.sendPacket(packet_handler);
		// The user enters userTable only after the login reply is sent, so broadcasts that walk
		// userTable cannot reach the client before it has its login response.
		ProxyServer.userTable.put(manager.key, manager);
		String log = manager.toString() + " Login Proxy Server";
		LogManager.println(LogManager.logDebug, log);
		TraceManager.putEvent(log);
	}

	public void handle_MessengerLoginError() {
		String nounce = packet_handler.getString();
		ProxyManager manager = (ProxyManager) ProxyServer.waitingUsers
				.remove(nounce);
		if (manager == null)
			return;
		// Passes on only the error strings after the nonce, under the same command.
		Vector stringVector = getStringVector(packet_handler);
		packet_handler.setCommand(NFProtocol.MessengerLoginError);
		putStringVector(packet_handler, stringVector);
		manager.sendPacket(packet_handler);
	}

	public void handle_MessengerLogoutIndication() {
		String user_key = packet_handler.getString();
		ProxyManager manager = (ProxyManager) ProxyServer.userTable
				.get(user_key);
		if (manager == null)
			return;
		manager.send_MessengerLogoutIndication();
	}

	public void handle_NOTIFY() {
		String event = packet_handler.getString();
		String watcher = packet_handler.getString();
		String resource = packet_handler.getString();
		String xml = packet_handler.getString();
		// A watcher equal to this connector's key means the event is about a resource seen by the
		// proxy itself. The organization status is updated from the first resource element and the
		// event goes to every user whose top_group matches the resource's top group (the null top
		// group on a single host).
		if (watcher.equals(key)) {
			String top_group = DBOrganization.getTopGroup(ProxyServer.single_host ? null : resource);
			Document document = XMLBuilder.parseXML(xml);
			NodeList nodes = document.getElementsByTagName("resource");
			Element element = (Element) nodes.item(0);
			DBOrganization.updateXML(resource, element.getAttribute("status"));
			Enumeration e = ProxyServer.userTable.elements();
			while (e.hasMoreElements()) {
				ProxyManager manager = (ProxyManager) e.nextElement();
				if (manager == null || manager.top_group == null)
					continue;
				if (manager.top_group.equals(top_group)) {
					packet_handler.setCommand(NFProtocol.NOTIFY);
					packet_handler.putString(event);
					packet_handler.putString(manager.key);
					packet_handler.putString(resource);
					packet_handler.putString(xml);
					manager.sendPacket(packet_handler);
				}
			}
		} else {
			// Otherwise the event belongs to one local watcher and is dropped if that user is
			// offline.
			ProxyManager manager = (ProxyManager) ProxyServer.userTable
					.get(watcher);
			if (manager == null)
				return;
			// Only the SUBSCRIBE reply comes without an XML header and is wrapped with the
			// organization copy. Other notices (new buddy, phone book, other events) go on unchanged.
			if (event.equals("presence") && xml.startsWith("<?xml")) {
			} else if (event.equals("presence")) {
				XMLBuilder builder = new XMLBuilder();
				builder.startElement("messenger").closeElement();
				if (ProxyServer.single_host)
					manager.top_group = DBOrganization.getXML(null, builder);
				else
					manager.top_group = DBOrganization.getXML(watcher, builder);
				builder.builder.append(xml);
				builder.endElement("messenger");
				packet_handler.setCommand(NFProtocol.NOTIFY);
				packet_handler.putString(event);
				packet_handler.putString(watcher);
				packet_handler.putString(resource);
				packet_handler.putString(builder.toString());
			}
			manager.sendPacket(packet_handler);
		}
	}

	/**
	 * A system event from the master comes once per relay and goes to every local user.
	 */
	private void handle_SystemEventIndication() {
		Enumeration e = ProxyServer.userTable.elements();
		while (e.hasMoreElements()) {
			ProxyManager manager = (ProxyManager) e.nextElement();
			manager.sendPacket(packet_handler);
		}
	}

	/**
	 * The master sends the button image inside the packet; the client gets the packet and then
	 * the image as raw bytes.
	 */
	private void handle_ButtonImageResponse() {
		// The strings must be read before getBytes, in the order the master wrote them.
		String user_key = packet_handler.getString();
		String name = packet_handler.getString();
		String length = packet_handler.getString();
		byte[] image = packet_handler.getBytes();
		ProxyManager manager = (ProxyManager) ProxyServer.userTable
				.get(user_key);
		if (manager == null)
			return;
		packet_handler.setCommand(NFProtocol.ButtonImageResponse);
		packet_handler.putString(user_key);
		packet_handler.putString(name);
		packet_handler.putString(length);
		manager.sendPacketWithBytes(packet_handler, image);
	}

	public void handle_ProxyNoteReadIndication() {
		// Removes the leading user key and sends the rest to that user as a plain
		// NoteReadIndication.
		String user_key = packet_handler.getString();
		ProxyManager manager = (ProxyManager) ProxyServer.userTable
				.get(user_key);
		if (manager == null)
			return;
		Vector stringVector = getStringVector(packet_handler);
		packet_handler.setCommand(NFProtocol.NoteReadIndication);
		putStringVector(packet_handler, stringVector);
		manager.sendPacket(packet_handler);
	}

	public void handle_NoteSendIndication() {
		// Only the third string, the comma-separated reader list, is used; the others are read to
		// follow the packet's layout, and the packet goes to each reader unchanged.
		packet_handler.getString();
		packet_handler.getString();
		String reader_list = packet_handler.getString();
		packet_handler.getString();
		packet_handler.getString();
		packet_handler.getString();
		packet_handler.getString();
		StringTokenizer tokenizer = new StringTokenizer(reader_list, ",");
		while (tokenizer.hasMoreElements()) {
			// Tokens are trimmed, so "a, b" reaches users "a" and "b".
			String reader = tokenizer.nextToken().trim();
			ProxyManager manager = (ProxyManager) ProxyServer.userTable
					.get(reader);
			if (manager != null)
				manager.sendPacket(packet_handler);
		}
	}

	private void forward_packet() {
		// The first string names the target user; if that user is not logged in here the packet is
		// dropped.
		String user_key = packet_handler.getString();
		ProxyManager manager = (ProxyManager) ProxyServer.userTable
				.get(user_key);
		if (manager != null)
			manager.sendPacket(packet_handler);
	}

	/**
	 * Used when the caller has already read the user key from the packet.
	 */
	private void forward_packet(String user_key) {
		ProxyManager manager = (ProxyManager) ProxyServer.userTable
				.get(user_key);
		if (manager != null)
			manager.sendPacket(packet_handler);
	}

	private void forward_proxy_packet() {
		// Unlike forward_packet, the packet is rebuilt from the strings after the user key, so the
		// client receives them without it, under the same command.
		String user_key = packet_handler.getString();
		ProxyManager manager = (ProxyManager) ProxyServer.userTable
				.get(user_key);
		if (manager == null)
			return;
		Vector stringVector = getStringVector(packet_handler);
		packet_handler.setCommand(packet_handler.getCommand());
		putStringVector(packet_handler, stringVector);
		manager.sendPacket(packet_handler);
	}

	public void handle_UserMessageIndication() {
		// The second string is a comma-separated recipient list such as "u1,u2". Tokens are not
		// trimmed, so "u1, u2" would look up " u2".
		packet_handler.getString();
		String to = packet_handler.getString();
		packet_handler.getString();
		packet_handler.getString();
		StringTokenizer st = new StringTokenizer(to, ",");
		while (st.hasMoreTokens()) {
			String user = st.nextToken();
			ProxyManager toManager = (ProxyManager) ProxyServer.userTable
					.get(user);
			if (toManager != null)
				toManager.sendPacket(packet_handler);
		}
	}

	private void handle_ConferenceListResponse() {
		// The list replaces the whole table. Each entry is four strings read until a null key, and
		// a definition that fails to parse is logged and skipped without stopping the loop.
		conferenceTable.clear();
		while (true) {
			String conference_key = packet_handler.getString();
			if (conference_key == null)
				break;
			String definition_xml = packet_handler.getString();
			String server_ip = packet_handler.getString();
			String server_port = packet_handler.getString();
			try {
				ConferenceDefinition conferenceDefinition = ConferenceDefinition
						.getInstance(conference_key, definition_xml);
				// CONFERENCE_PORT of -1 means no override; both IP and port must be set for the
				// proxy's own conference server to replace the master's.
				if (ProxyServer.CONFERENCE_IP != null
						&& ProxyServer.CONFERENCE_PORT != -1) {
					server_ip = ProxyServer.CONFERENCE_IP;
					server_port = String
							.valueOf(ProxyServer.CONFERENCE_PORT);
				}
				conferenceDefinition.server_ip = server_ip;
				conferenceDefinition.server_port = server_port;
				putConference(conferenceDefinition);
			} catch (Exception e) {
				LogManager.printStackTrace(e);
			}
		}
	}

	public void handle_ConferenceCreateResponse() {
		String user_key = packet_handler.getString();
		String conference_name = packet_handler.getString();
		String conference_key = packet_handler.getString();
		String server_ip = packet_handler.getString();
		String server_port = packet_handler.getString();
		String start_time = packet_handler.getString();
		String definition_xml = packet_handler.getString();
		// With an override, the reply is rebuilt so the creator gets the overriding address rather
		// than the master's.
		if (ProxyServer.CONFERENCE_IP != null
				&& ProxyServer.CONFERENCE_PORT != -1) {
			server_ip = ProxyServer.CONFERENCE_IP;
			server_port = String.valueOf(ProxyServer.CONFERENCE_PORT);
			packet_handler.setCommand(NFProtocol.ConferenceCreateResponse);
			packet_handler.putString(user_key);
			packet_handler.putString(conference_name);
			packet_handler.putString(conference_key);
			packet_handler.putString(server_ip);
			packet_handler.putString(server_port);
			packet_handler.putString(start_time);
			packet_handler.putString(definition_xml);
		}
		try {
			ConferenceDefinition conferenceDefinition = ConferenceDefinition
					.getInstance(conference_key, definition_xml);
			conferenceDefinition.server_ip = server_ip;
			conferenceDefinition.server_port = server_port;
			// The creator of a polling conference is not sent the create reply, but the conference
			// is still stored and announced.
			if (!conferenceDefinition.conference_type
					.equals(ConferenceDefinition.type_polling))
				forward_packet(user_key);
			putConference(conferenceDefinition);
		} catch (Exception e) {
			LogManager.printStackTrace(e);
		}
	}

	private void handle_ConferenceDeleteResponse() {
		String user_key = packet_handler.getString();
		String conference_key = packet_handler.getString();
		// The requester is answered first; then members get the closed status.
		forward_packet(user_key);
		removeConference(conference_key);
	}

	private void handle_ConferenceUpdateResponse() {
		String user_key = packet_handler.getString();
		String conference_key = packet_handler.getString();
		String definition_xml = packet_handler.getString();
		String server_ip = packet_handler.getString();
		String server_port = packet_handler.getString();
		try {
			ConferenceDefinition conferenceDefinition = ConferenceDefinition
					.getInstance(conference_key, definition_xml);
			if (ProxyServer.CONFERENCE_IP != null
					&& ProxyServer.CONFERENCE_PORT != -1) {
				server_ip = ProxyServer.CONFERENCE_IP;
				server_port = String.valueOf(ProxyServer.CONFERENCE_PORT);
			}
			conferenceDefinition.server_ip = server_ip;
			conferenceDefinition.server_port = server_port;
			// Removing before putting makes members receive a closed status followed by the new
			// list XML.
			removeConference(conference_key);
			putConference(conferenceDefinition);
			forward_packet(user_key);
		} catch (Exception e) {
			LogManager.printStackTrace(e);
		}
	}

	private void handle_ConferenceStatusIndication() {
		String conference_key = packet_handler.getString();
		String status = packet_handler.getString();
		// A closed status removes the conference. Any other status is applied only to known
		// non-streaming conferences, and an unchanged status returns early so members get no
		// repeat notice.
		if (status.equals(ConferenceDefinition.status_closed)) {
			removeConference(conference_key);
		} else {
			ConferenceDefinition conferenceDefinition = getConference(conference_key);
			if (conferenceDefinition != null
					&& !conferenceDefinition.conference_type
							.equals(ConferenceDefinition.type_streaming)) {
				if (conferenceDefinition.status.equals(status))
					return;
				conferenceDefinition.status = status;
				String status_xml = conferenceDefinition.getStatusXML();
				notifyToMembers(conferenceDefinition, status_xml);
			}
		}
	}

	public void handle_ConferenceInviteIndication() {
		String manager_key = packet_handler.getString();
		String manager_name = packet_handler.getString();
		String conference_key = packet_handler.getString();
		String conference_name = packet_handler.getString();
		ConferenceDefinition conferenceDefinition = getConference(conference_key);
		// The list XML is built before this packet's invitees are added, so invitees see the
		// membership as it was before the invite.
		String list_xml = conferenceDefinition.getListXML();
		while (true) {
			// Invitees come as (key, name, mode) triples until a null key. Offline invitees are
			// skipped entirely and are not added as members.
			String invited_user = packet_handler.getString();
			if (invited_user == null)
				break;
			String invited_name = packet_handler.getString();
			String mode = packet_handler.getString();
			ProxyManager manager = (ProxyManager) ProxyServer.userTable
					.get(invited_user);
			if (manager == null)
				continue;
			PacketHandler p_handler = new PacketHandler();
			p_handler.setCommand(NFProtocol.ConferenceInviteIndication);
			p_handler.putString(manager_key);
			p_handler.putString(manager_name);
			p_handler.putString(conference_key);
			p_handler.putString(conference_name);
			p_handler.putString(invited_user);
			p_handler.putString(invited_name);
			p_handler.putString(mode);
			manager.sendPacket(p_handler);

			// The same handler is reused to send the invitee a NOTIFY with the list and "true"
			// right after the invite.
			p_handler.setCommand(NFProtocol.NOTIFY);
			p_handler.putString("conference");
			p_handler.putString(invited_user);
			p_handler.putString(invited_user);
			p_handler.putString(list_xml);
			p_handler.putString(String.valueOf(true));
			manager.sendPacket(p_handler);
			if (!conferenceDefinition.hasMember(invited_user)) {
				UserChannelInfo member = new UserChannelInfo(invited_user, mode);
				member.user_name = invited_name;
				conferenceDefinition.membersVector.addElement(member);
			}
		}
	}

	private void handle_OrganizationTreeResponse() {
		String single_host = packet_handler.getString();
		// Boolean.valueOf gives true only for "true" ignoring case; any other value, including
		// null, gives false.
		ProxyServer.single_host = Boolean.valueOf(single_host);
		String xml = packet_handler.getString();
		DBOrganization.loadXML(xml);
	}

	private void handle_UserUpdateIndication() {
		// Copies the first resource element's attributes into a new DBUser and merges it into the
		// organization data.
		String xml = packet_handler.getString();
		Document document = XMLBuilder.parseXML(xml);
		NodeList nodes = document.getElementsByTagName("resource");
		Element element = (Element) nodes.item(0);
		DBUser db_user = new DBUser();
		db_user.user = element.getAttribute("key");
		db_user.name = element.getAttribute("name");
		db_user.sip_tel = element.getAttribute("sip_uri");
		db_user.home = element.getAttribute(DBUser.HOME);
		db_user.office = element.getAttribute(DBUser.OFFICE);
		db_user.handphone = element.getAttribute(DBUser.HANDPHONE);
		db_user.mail = element.getAttribute(DBUser.MAIL);
		DBOrganization.updateXML(db_user);
	}
}
