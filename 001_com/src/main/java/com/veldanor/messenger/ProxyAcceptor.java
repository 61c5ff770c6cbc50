/*
 * Serves one link from a relay that carries many messenger clients, and answers each relayed
 * request from the database, the shared session tables and the conference handler. The constructor
 * takes over an already encrypted SecureSocketChannel and answers two packets read straight from
 * it, the organization tree and then the conference list. Only after that does it register the
 * handler in MessengerServer.proxyTable. HandlePacket then routes each packet by command to a
 * handle_ method, which reads the packet's strings in a fixed order from the packet_handler field
 * and usually rewrites that same object as its reply. Sessions created at login point back here
 * through proxyChannel, several handlers fan messages out to sessions with no proxy channel and to
 * every other registered relay, and close() tears those sessions down with the link.
 */
package com.veldanor.messenger;

import com.veldanor.messenger.common.ErrorMsg;
import com.veldanor.messenger.common.HashProperties;
import com.veldanor.messenger.common.LogManager;
import com.veldanor.messenger.common.MD5Hash;
import com.veldanor.messenger.common.MailManager;
import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.common.SecureSocketChannel;
import com.veldanor.messenger.common.SocketChannelHandler;
import com.veldanor.messenger.common.TraceManager;
import com.veldanor.messenger.common.XMLBuilder;
import com.veldanor.messenger.conference.ConferenceDefinition;
import com.veldanor.messenger.database.DBButton;
import com.veldanor.messenger.database.DBManager;
import com.veldanor.messenger.database.DBNote;
import com.veldanor.messenger.database.DBOrganization;
import com.veldanor.messenger.database.DBPresence;
import com.veldanor.messenger.database.DBUser;
import com.veldanor.messenger.database.DBUserLog;

import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Gets the channel, ciphers, key, packet_handler field and sendPacket from SocketChannelHandler,
 * and every handler below works through those.
 */
public class ProxyAcceptor extends SocketChannelHandler {

	/**
	 * Database access for every handler that reads or writes users, presence rows, call records,
	 * notes or buttons.
	 */
	DBManager db_manager;
	
/**
 * Forwarding address of the relay as given to the constructor; it also forms the handler name
 * passed to the superclass, in the form proxy:<ip>:<port>.
 */
String host;
int port;

	/**
	 * Runs the relay handshake before the handler takes part in normal dispatch. The first packet
	 * read from the secure channel is answered with the organization tree and the second with the
	 * conference list, whatever command each one carries. An IOException from either read or send
	 * propagates, and in that case the handler is never added to proxyTable.
	 */
	public ProxyAcceptor(SecureSocketChannel safeChannel,String forwardIP,int forwardPort) throws IOException {
		super(safeChannel.channel,"proxy:"+forwardIP+":"+forwardPort);
		host = forwardIP;
		port = forwardPort;
		// The ciphers are copied so packets read and sent through this handler use the same
		// ciphers as the secure channel.
		readCipher = safeChannel.readCipher;
		writeCipher = safeChannel.writeCipher;
		
		// The reply is written into packet_handler itself, so each handshake method must run right
		// after the read that filled the field.
		packet_handler = safeChannel.readPacket();
		handle_OrganizationTreeRequest(safeChannel);
		
		packet_handler = safeChannel.readPacket();
		handle_ConferenceListRequest(safeChannel);
		
		// Registration comes last, so broadcasts that walk proxyTable cannot reach this relay
		// before both handshake replies have been sent.
		MessengerServer.proxyTable.put(key,this);
	}

	/**
	 * Closes the link and every session that was logged in through it.
	 */
	public void close() {
		// The null check and super.close() run under the handler's lock, so concurrent callers do
		// the check and the close one at a time. The cleanup after the block runs outside the
		// lock.
		synchronized (this) {
			if (channel == null)
				return;
			super.close();
		}
		LogManager.println(LogManager.logDebug,key+" closed");
		// Once the entry is removed, broadcasts that start after this point no longer pick this
		// relay.
		MessengerServer.proxyTable.remove(key);
		// A session whose proxyChannel is this handler came in through this relay, so it is closed
		// together with the link.
		Enumeration e = MessengerServer.userTable.elements();
		while (e.hasMoreElements()) {
			SessionManager manager = (SessionManager) e.nextElement();
			if (manager != null && manager.proxyChannel == this)
				manager.close();
		}
	}
	
	/**
	 * Dispatches one packet by its command code after the superclass call. The handlers read their
	 * fields from the packet_handler field, not from this parameter. Any exception from a handler
	 * is logged here and is not passed to the caller.
	 */
	public void HandlePacket(PacketHandler packet_handler) {
		try {
			super.HandlePacket(packet_handler);
			int command = packet_handler.getCommand();
			switch (command) {
				case NFProtocol.MessengerNounceRequest:
					handle_MessengerNounceRequest();
					break;
				case NFProtocol.MessengerLoginRequest:
					handle_MessengerLoginRequest();
					break;
				case NFProtocol.MessengerLogoutIndication:
					handle_MessengerLogoutIndication();
					break;
				case NFProtocol.SetPingTimer:
					handle_SetPingTimer();
					break;
				case NFProtocol.DownloadURLRequest:
					handle_DownloadURLRequest();
					break;
				case NFProtocol.SUBSCRIBE:
					handle_SUBSCRIBE();
					break;
				case NFProtocol.PUBLISH:
					handle_PUBLISH();
					break;
				case NFProtocol.BuddyFindRequest:
					handle_BuddyFindRequest();
					break;
				case NFProtocol.GroupInsertIndication:
					handle_GroupInsertIndication();
					break;
				case NFProtocol.GroupUpdateIndication:
					handle_GroupUpdateIndication();
					break;
				case NFProtocol.GroupDeleteIndication:
					handle_GroupDeleteIndication();
					break;
				case NFProtocol.BuddyInsertIndication:
					handle_BuddyInsertIndication();
					break;
				case NFProtocol.BuddyDeleteIndication:
					handle_BuddyDeleteIndication();
					break;
				case NFProtocol.BuddyUpdateIndication:
					handle_BuddyUpdateIndication();
					break;
				case NFProtocol.BuddyAcceptIndication:
					handle_BuddyAcceptIndication();
					break;
				case NFProtocol.BuddyRejectIndication:
					handle_BuddyRejectIndication();
					break;
				case NFProtocol.PhoneBookInsertIndication:
					handle_PhoneBookInsertIndication();
					break;
				case NFProtocol.PhoneBookDeleteIndication:
					handle_PhoneBookDeleteIndication();
					break;
				case NFProtocol.PhoneBookUpdateIndication:
					handle_PhoneBookUpdateIndication();
					break;
				case NFProtocol.PhoneStartIndication:
					handle_PhoneStartIndication();
					break;
				case NFProtocol.PhoneStopIndication:
					handle_PhoneStopIndication();
					break;
				case NFProtocol.PhoneLogIndication:
					handle_PhoneLogIndication();
					break;
				case NFProtocol.LogListRequest:
					handle_LogListRequest();
					break;
				case NFProtocol.LogDeleteIndication:
					handle_LogDeleteIndication();
					break;
				case NFProtocol.NotesListRequest:
					handle_NotesListRequest();
					break;
				case NFProtocol.NoteSendIndication:
					handle_NoteSendIndication();
					break;
				case NFProtocol.NoteRecvIndication:
					handle_NoteRecvIndication();
					break;
				case NFProtocol.NoteReadIndication:
					handle_NoteReadIndication();
					break;
				case NFProtocol.NoteReadConfirmIndication:
					handle_NoteReadConfirmIndication();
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
				case NFProtocol.ConferenceServerRequest:
					handle_ConferenceServerRequest();
					break;
				case NFProtocol.ResourceGroupUpdateIndication: 
					handle_ResourceGroupUpdateIndication();
					break;
				case NFProtocol.ResourceDeleteIndication: 
					handle_ResourceDeleteIndication();
					break;
				case NFProtocol.UserMessageIndication: 
					handle_UserMessageIndication();
					break;
				case NFProtocol.ConferenceUserQueryRequest: 
					handle_ConferenceUserQueryRequest();
					break;
				case NFProtocol.UserUpdateIndication:
					handle_UserUpdateIndication();
					break;
				case NFProtocol.TurnServerRequest: 
					handle_TurnServerRequest();
					break;
			case NFProtocol.ButtonListRequest: 
				handle_ButtonListRequest();
				break;
			case NFProtocol.ButtonImageRequest: 
				handle_ButtonImageRequest();
				break;
			case NFProtocol.PhoneBookQueryRequest: 
				handle_PhoneBookQueryRequest();
				break;
				// These commands are accepted and dropped without a reply, which also keeps them
				// out of the parse-error log below.
				case NFProtocol.PingTimer:
				case NFProtocol.SMSListRequest:
				case NFProtocol.SMSSendIndication:
				case NFProtocol.SMSDeleteIndication:
				case NFProtocol.TextMessageIndication:
					break;
				default:
					// An unknown command code is only logged, and the relay gets no reply.
					LogManager.println(LogManager.logMessage,"[Packet Header Parse Error]" + packet_handler.returnString());
					break;
			}
			
		} catch (Exception e) {
			LogManager.printStackTrace(e);
		}
	}
		
	
	/**
	 * Accepted, but no reply is sent.
	 */
	private void handle_MessengerNounceRequest() {
	}

	/**
	 * Authenticates a client relayed through this link and, on success, creates its session bound
	 * to this handler. The client proves a password by sending MD5 of key:password:nounce as
	 * request_cipher, and the server recomputes that digest and compares the strings. All four
	 * fields are read before any reply is written, because the error and success replies reuse the
	 * same packet object and echo nounce and key back.
	 */
	private void handle_MessengerLoginRequest() {
		
		String nounce = packet_handler.getString();
		String key = packet_handler.getString();
		String request_cipher = packet_handler.getString();
		String client_version = packet_handler.getString();

		// Slot 1 of the system key for this port is the user limit, and -1 turns the check off.
		// With a limit of 100 and 100 entries in userTable, 100 <= 100 rejects the next login. The
		// count covers every session in the table, whatever link it came through.
		int MAX_SERVER_USER = HashProperties.getSystemKey(MessengerServer.SERVER_PORT,1);
		if (MAX_SERVER_USER != -1 && MAX_SERVER_USER <= MessengerServer.userTable.size()) {
			packet_handler.setCommand(NFProtocol.MessengerLoginError);
			packet_handler.putString(nounce);
			packet_handler.putString(key);
			packet_handler.putString(ErrorMsg.MAX_USER_ERROR+" : "+MAX_SERVER_USER+", "+MessengerServer.userTable.size());
			sendPacket(packet_handler);
			return;
		}
		
		// A known account counts only while del_date is null or empty. For such an account the
		// account password is tried first and the server-wide messengerPassword second, so either
		// one opens it.
		DBUser db_user = db_manager.getActiveDBUser(key);
		if (db_user != null && (db_user.del_date==null || db_user.del_date.length()<=0)) {
			// For key u1, password pw and nounce n1, the expected value is the MD5 hash of
			// u1:pw:n1.
			String cipher = MD5Hash.hash(key+":"+db_user.password+":"+nounce);
			if (!request_cipher.equals(cipher)) {
				cipher = MD5Hash.hash(key+":"+MessengerServer.messengerPassword+":"+nounce);
				if (!request_cipher.equals(cipher)) {
					packet_handler.setCommand(NFProtocol.MessengerLoginError);
					packet_handler.putString(nounce);
					packet_handler.putString(key);
					packet_handler.putString(ErrorMsg.PASSWD_ERROR);
					sendPacket(packet_handler);
					return;
				}
			}
		}else {
			// An unknown or deleted account can log in only with the server-wide password. When
			// none is configured, the login fails with a user-not-found error instead of a
			// password error.
			if (MessengerServer.messengerPassword == null) {
				packet_handler.setCommand(NFProtocol.MessengerLoginError);
				packet_handler.putString(nounce);
				packet_handler.putString(key);
				packet_handler.putString(ErrorMsg.USER_FIND_ERROR);
				sendPacket(packet_handler);
				return;
			}
			String cipher = MD5Hash.hash(key+":"+MessengerServer.messengerPassword+":"+nounce);
			if (!request_cipher.equals(cipher)) {
				packet_handler.setCommand(NFProtocol.MessengerLoginError);
				packet_handler.putString(nounce);
				packet_handler.putString(key);
				packet_handler.putString(ErrorMsg.PASSWD_ERROR);
				sendPacket(packet_handler);
				return;
			}
			// This account exists only in memory for the session. Name and sip_tel fall back to
			// the login key, and the other contact fields keep the DBUser defaults.
			db_user = new DBUser();
			db_user.user = key;
			db_user.name = key;
			db_user.sip_tel = key;
		}
		
		// A second login with the same key does not fail: the old session is sent a logout
		// indication, and the put below replaces its table entry with the new session.
		SessionManager duplicateManager = (SessionManager)MessengerServer.userTable.get(key);
		if (duplicateManager != null) {
			duplicateManager.send_MessengerLogoutIndication();
		}
		
		// Passing this links the session to the relay; close() closes every session whose
		// proxyChannel is this handler.
		SessionManager manager = new SessionManager(key,this);
		manager.db_user = db_user;
		
		MessengerServer.userTable.put(key, manager);
		
		// The success reply carries, in order, nounce, key, display name, the version chosen for
		// the client's version, server key, proxy URI, SIP number, the link's peer address and
		// port, four contact fields, the file size limit and system key slot 2. The fields carry
		// no names, so only their order identifies them.
		packet_handler.setCommand(NFProtocol.MessengerLoginResponse);
		packet_handler.putString(nounce);
		packet_handler.putString(key);
		packet_handler.putString(db_user.name);
		packet_handler.putString(MessengerServer.getVersion(client_version));
		packet_handler.putString(MessengerServer.SERVER_KEY);
		packet_handler.putString(MessengerServer.PROXY_URI);
		packet_handler.putString(db_user.sip_tel);
		// These are the remote address and port of the relay connection, not of the end client,
		// because the socket belongs to this link.
		packet_handler.putString(channel.socket().getInetAddress().getHostAddress());
		packet_handler.putString(String.valueOf(channel.socket().getPort()));
		
		packet_handler.putString(db_user.home);
		packet_handler.putString(db_user.office);
		packet_handler.putString(db_user.handphone);
		packet_handler.putString(db_user.mail);
		packet_handler.putString(String.valueOf(MessengerServer.DB_FILE_LIMIT));
		packet_handler.putString(String.valueOf(HashProperties.getSystemKey(MessengerServer.SERVER_PORT,2)));
		sendPacket(packet_handler);
		
		String log = manager.toString()+" Login Messenger Server";
		LogManager.println(LogManager.logDebug,log);
		TraceManager.putEvent(log);
	}
	
	/**
	 * Closes the named session if it exists; an unknown key is ignored without a reply.
	 */
	private void handle_MessengerLogoutIndication() {
		
		String key = packet_handler.getString();
		SessionManager manager = (SessionManager)MessengerServer.userTable.get(key);
		if (manager == null)
			return;
		manager.close();
	}
	
	private void handle_SetPingTimer() {
	}
	
	/**
	 * Replies with the configured download and home URLs, with the requester's key echoed first.
	 */
	private void handle_DownloadURLRequest() {
		String key = packet_handler.getString();
		
		packet_handler.setCommand(NFProtocol.DownloadURLResponse);
		packet_handler.putString(key);
		packet_handler.putString(MessengerServer.DOWNLOAD_URL);
		packet_handler.putString(MessengerServer.HOME_URL);
		sendPacket(packet_handler);
	}
	
	/**
	 * Answers a subscription from a relayed client. The presence event resets the watcher's
	 * top_group, which handle_PUBLISH uses to choose who sees status changes, and returns the
	 * watcher's stored presence XML. The conference event sends one NOTIFY for each conference the
	 * watcher may see. Any other event gets no reply.
	 */
	private void handle_SUBSCRIBE() {
		String event = packet_handler.getString();
		String watcher = packet_handler.getString();
		String resource = packet_handler.getString();
		
		SessionManager subscriber = (SessionManager)MessengerServer.userTable.get(watcher);
		
		if (event.equals("presence")) {
			// In single-host mode every watcher shares the top group looked up with a null
			// argument; otherwise the group is looked up for the watcher's own key.
			if (MessengerServer.single_host)
				subscriber.top_group = DBOrganization.getTopGroup(null);
			else
				subscriber.top_group = DBOrganization.getTopGroup(watcher);
			
			// The same packet object is reused for the NOTIFY, which echoes event, watcher and
			// resource ahead of the XML.
			XMLBuilder xmlBuilder = new XMLBuilder(false);
			DBPresence presence = db_manager.getPresence(watcher);
			presence.getXML(xmlBuilder);
			packet_handler.setCommand(NFProtocol.NOTIFY);
			packet_handler.putString(event);
			packet_handler.putString(watcher);
			packet_handler.putString(resource);
			packet_handler.putString(xmlBuilder.toString());
			sendPacket(packet_handler);
		} else if (event.equals("conference")) {
			Enumeration e = ConferenceHandler.getConferenceTable().elements();
			while (e.hasMoreElements()) {
				ConferenceDefinition conferenceDefinition = (ConferenceDefinition)e.nextElement();
				// A conference is listed when the global open-list flag is set, when it is a
				// streaming conference, or when the watcher is a member or its creator. An empty
				// table or no matching conference means no packet is sent.
				if (ConferenceDefinition.openListFlag || conferenceDefinition.conference_type.equals(ConferenceDefinition.type_streaming) || conferenceDefinition.hasMember(watcher) || conferenceDefinition.creator_key.equals(watcher)) {
					XMLBuilder xmlBuilder = new XMLBuilder();
					xmlBuilder.startElement(ConferenceDefinition.listXML).closeElement();
					conferenceDefinition.appendListXML(xmlBuilder);
					xmlBuilder.endElement(ConferenceDefinition.listXML);
					packet_handler.setCommand(NFProtocol.NOTIFY);
					packet_handler.putString(event);
					packet_handler.putString(watcher);
					packet_handler.putString(resource);
					packet_handler.putString(xmlBuilder.toString());
					// The last field tells the client whether it is a member, since being listed
					// does not imply membership.
					packet_handler.putString(String.valueOf(conferenceDefinition.hasMember(watcher)));
					sendPacket(packet_handler);
				}
			}
		}
	
	}
	
	/**
	 * Applies a status change reported for one user and fans it out as presence NOTIFY packets.
	 */
	private void handle_PUBLISH() {
		String resource = packet_handler.getString();
		String publish_xml = packet_handler.getString();
		
		SessionManager publisher = (SessionManager)MessengerServer.userTable.get(resource);
		
		org.w3c.dom.Document document = XMLBuilder.parseXML(publish_xml);
		NodeList nodes = document.getElementsByTagName("resource");
		// Only the first resource element's status attribute is applied, and the full XML is
		// forwarded unchanged.
		Element element = (Element)nodes.item(0);
		publisher.setStatus(element.getAttribute("status"));
		
		// Without a top group, which a presence SUBSCRIBE sets, the status is stored but nobody is
		// notified.
		if (publisher.top_group == null)
			return;
		
		Enumeration e = MessengerServer.userTable.elements();
		// Packet logging is switched off for the fan-out, which can send one packet per session,
		// and switched back on at the end.
		packet_handler.logPacket = false;
		while (e.hasMoreElements()) {
			SessionManager manager = (SessionManager)e.nextElement();
			// Local recipients are sessions in the same top group that have no proxy channel.
			// Sessions behind relays are not sent anything here; instead, the loop below sends one
			// NOTIFY to each other relay.
			if (publisher.top_group.equals(manager.top_group) && manager.proxyChannel == null) {
				packet_handler.setCommand(NFProtocol.NOTIFY);
				packet_handler.putString("presence");
				packet_handler.putString(manager.key);
				packet_handler.putString(publisher.key);
				packet_handler.putString(publish_xml);
				manager.sendPacket(packet_handler);
			}
		}
		
		e = MessengerServer.proxyTable.elements();
		while (e.hasMoreElements()) {
			ProxyAcceptor handler = (ProxyAcceptor)e.nextElement();
			if (handler == this)
				continue;
			packet_handler.setCommand(NFProtocol.NOTIFY);
			packet_handler.putString("presence");
			// Each relay gets the packet addressed to its own handler key as watcher. This relay
			// is skipped because the update came from it.
			packet_handler.putString(handler.key);
			packet_handler.putString(publisher.key);
			packet_handler.putString(publish_xml);
			handler.sendPacket(packet_handler);
		}
		packet_handler.logPacket = true;
	}
	
	/**
	 * Searches active users by key, telephone number or name. The reply is one resource, display
	 * name and state triple per match, or an error that echoes the search. The three branches
	 * differ only in the query they run; two matches give the key followed by six strings.
	 */
	private void handle_BuddyFindRequest() {
		String key = packet_handler.getString();
		String type = packet_handler.getString();
		String value = packet_handler.getString();
		
		if (type.equals("key")) {
			DBPresence[] users = db_manager.selectActiveUsersByID(value);
			if (users.length != 0) {
				packet_handler.setCommand(NFProtocol.BuddyFindResponse);
				packet_handler.putString(key);
				for (int i=0 ; i<users.length ; i++) {
					packet_handler.putString(users[i].resource);
					packet_handler.putString(users[i].resource_name);
					packet_handler.putString(users[i].state);
				}
			}else {
				packet_handler.setCommand(NFProtocol.BuddyFindErrorIndication);
				packet_handler.putString(key);
				packet_handler.putString(type);
				packet_handler.putString(value);
				packet_handler.putString(ErrorMsg.BUDDY_FIND_ERROR);
			}
		}else if (type.equals("tel")) {
			DBPresence[] users = db_manager.selectActiveUsersByTel(value);
			if (users.length != 0) {
				packet_handler.setCommand(NFProtocol.BuddyFindResponse);
				packet_handler.putString(key);
				for (int i=0 ; i<users.length ; i++) {
					packet_handler.putString(users[i].resource);
					packet_handler.putString(users[i].resource_name);
					packet_handler.putString(users[i].state);
				}
			}else {
				packet_handler.setCommand(NFProtocol.BuddyFindErrorIndication);
				packet_handler.putString(key);
				packet_handler.putString(type);
				packet_handler.putString(value);
				packet_handler.putString(ErrorMsg.BUDDY_FIND_ERROR);
			}
		}else if (type.equals("name")) {
			DBPresence[] users = db_manager.selectActiveUsersByName(value);
			if (users.length != 0) {
				packet_handler.setCommand(NFProtocol.BuddyFindResponse);
				packet_handler.putString(key);
				for (int i=0 ; i<users.length ; i++) {
					packet_handler.putString(users[i].resource);
					packet_handler.putString(users[i].resource_name);
					packet_handler.putString(users[i].state);
				}
			}else {
				packet_handler.setCommand(NFProtocol.BuddyFindErrorIndication);
				packet_handler.putString(key);
				packet_handler.putString(type);
				packet_handler.putString(value);
				packet_handler.putString(ErrorMsg.BUDDY_FIND_ERROR);
			}
		}
		sendPacket(packet_handler);
	}
	
	/**
	 * Group changes from the client are stored per key. Names that DBPresence treats as default
	 * groups are ignored, so those groups are never created, renamed or deleted here.
	 */
	private void handle_GroupInsertIndication() {
		String key = packet_handler.getString();
		String group = packet_handler.getString();
		
		if (DBPresence.isDefaultGroup(group))
			return;
		
		db_manager.insertGroup(key,group);
	}
	
	private void handle_GroupUpdateIndication() {
		String key = packet_handler.getString();
		String old_group = packet_handler.getString();
		String new_group = packet_handler.getString();
		
		// A rename is dropped when either the old or the new name is a default group.
		if (DBPresence.isDefaultGroup(old_group))
			return;
		
		if (DBPresence.isDefaultGroup(new_group))
			return;
		
		db_manager.updateGroup(key,old_group,new_group);
	}
	
	private void handle_GroupDeleteIndication() {
		String key = packet_handler.getString();
		String group = packet_handler.getString();
		
		if (DBPresence.isDefaultGroup(group))
			return;
		
		db_manager.deleteGroup(key,group);
	}

	/**
	 * Adds an active user to the watcher's buddy list and replies with a NOTIFY that names only
	 * the new resource's key. An unknown or inactive user is ignored without a reply.
	 */
	private void handle_BuddyInsertIndication() {
		String key = packet_handler.getString();
		String user = packet_handler.getString();
		String group = packet_handler.getString();
		
		DBUser db_user = db_manager.getActiveDBUser(user);
		
		if (db_user == null)
			return;
		DBPresence newPresence = new DBPresence();
		newPresence.watcher = key;
		newPresence.resource = user;
		newPresence.resource_name = db_user.name;
		newPresence.group = group;
		// Buddies are stored as already accepted, with contact fields copied from the user row at
		// insert time.
		newPresence.state = "accepted";
		newPresence.sip_tel = db_user.sip_tel;
		newPresence.mail = db_user.mail;
		newPresence.home = db_user.home;
		newPresence.office = db_user.office;
		newPresence.handphone = db_user.handphone;
		
		db_manager.insertDBPresence(newPresence);
		
		XMLBuilder xmlBuilder = new XMLBuilder();
		xmlBuilder.startElement("presence").closeElement();
		xmlBuilder.startElement("resource");
		xmlBuilder.putAttribute("key",newPresence.resource);
		xmlBuilder.endElement(null);
		xmlBuilder.endElement("presence");
		
		packet_handler.setCommand(NFProtocol.NOTIFY);
		packet_handler.putString("presence");
		packet_handler.putString(key);
		packet_handler.putString(user);
		packet_handler.putString(xmlBuilder.toString());
		sendPacket(packet_handler);
	}

	private void handle_BuddyDeleteIndication() {
		String key = packet_handler.getString();
		String buddy = packet_handler.getString();
		
		db_manager.deleteDBPresence(key,buddy);
	}

	/**
	 * Updates the watcher's entry for user from each resource element in the XML. Only attributes
	 * present on an element are set on the update object, and absent ones are left unset. Every
	 * element targets the same watcher and user pair taken from the packet.
	 */
	private void handle_BuddyUpdateIndication() {
		String key = packet_handler.getString();
		String user = packet_handler.getString();
		String buddy_xml = packet_handler.getString();
		
		org.w3c.dom.Document document = XMLBuilder.parseXML(buddy_xml);
		NodeList nodes = document.getElementsByTagName("resource");
		for (int i=0 ; i<nodes.getLength() ; i++) {
			Element element = (Element)nodes.item(i);
			DBPresence updatePresence = new DBPresence();
			updatePresence.watcher = key;
			updatePresence.resource = user;
			if (element.hasAttribute("group"))
				updatePresence.group = element.getAttribute("group");
			if (element.hasAttribute(DBUser.MAIL))
				updatePresence.mail = element.getAttribute(DBUser.MAIL);
			if (element.hasAttribute(DBUser.HOME))
				updatePresence.home = element.getAttribute(DBUser.HOME);
			if (element.hasAttribute(DBUser.OFFICE))
				updatePresence.office = element.getAttribute(DBUser.OFFICE);
			if (element.hasAttribute(DBUser.HANDPHONE))
				updatePresence.handphone = element.getAttribute(DBUser.HANDPHONE);
			if (element.hasAttribute("mapping"))
				updatePresence.mapping = element.getAttribute("mapping");
			
			db_manager.updateDBPresence(updatePresence);
		}
	}

	private void handle_BuddyAcceptIndication() {
	}

	private void handle_BuddyRejectIndication() {
	}
	
	/**
	 * Creates a phone-book entry in the same presence table with state phonebook, which sets it
	 * apart from buddies stored as accepted.
	 */
	private void handle_PhoneBookInsertIndication() {
		String key = packet_handler.getString();
		String phonebook_xml = packet_handler.getString();
		
		DBPresence phonebook = new DBPresence();
		phonebook.watcher = key;
		// The entry key is the current time in milliseconds as a decimal string. It is echoed in
		// the NOTIFY so the client learns the key that later update and delete packets must carry.
		phonebook.resource = String.valueOf(System.currentTimeMillis());
		
		org.w3c.dom.Document document = XMLBuilder.parseXML(phonebook_xml);
		NodeList nodes = document.getElementsByTagName("phonebook");
		// Only the first phonebook element is read. DOM getAttribute returns an empty string for a
		// missing attribute, so absent fields are stored as empty strings.
		Element element = (Element)nodes.item(0);
		phonebook.resource_name = element.getAttribute("name");
		phonebook.state = "phonebook";
		phonebook.group = element.getAttribute("group");
		phonebook.mail = element.getAttribute(DBUser.MAIL);
		phonebook.home = element.getAttribute(DBUser.HOME);
		phonebook.office = element.getAttribute(DBUser.OFFICE);
		phonebook.handphone = element.getAttribute(DBUser.HANDPHONE);
		phonebook.mapping = element.getAttribute("mapping");
		
		db_manager.insertDBPresence(phonebook);
		
		XMLBuilder xmlBuilder = new XMLBuilder();
		xmlBuilder.startElement("presence").closeElement();
		xmlBuilder.startElement("phonebook");
		xmlBuilder.putAttribute("key",phonebook.resource);
		xmlBuilder.putAttribute("name",phonebook.resource_name);
		xmlBuilder.putAttribute("group",phonebook.group);
		xmlBuilder.putAttribute(DBUser.MAIL,phonebook.mail);
		xmlBuilder.putAttribute(DBUser.HOME,phonebook.home);
		xmlBuilder.putAttribute(DBUser.OFFICE,phonebook.office);
		xmlBuilder.putAttribute(DBUser.HANDPHONE,phonebook.handphone);
		xmlBuilder.putAttribute("mapping",phonebook.mapping);
		xmlBuilder.endElement(null);
		xmlBuilder.endElement("presence");
		
		packet_handler.setCommand(NFProtocol.NOTIFY);
		packet_handler.putString("presence");
		packet_handler.putString(key);
		packet_handler.putString(phonebook.resource);
		packet_handler.putString(xmlBuilder.toString());
		sendPacket(packet_handler);
	}

	/**
	 * Phone-book entries are removed by the same call as buddies, keyed by watcher and entry key.
	 */
	private void handle_PhoneBookDeleteIndication() {
		String key = packet_handler.getString();
		String phonebook_key = packet_handler.getString();
		
		db_manager.deleteDBPresence(key,phonebook_key);
	}

	/**
	 * Overwrites an existing phone-book entry; an unknown key is ignored without a reply.
	 */
	private void handle_PhoneBookUpdateIndication() {
		String key = packet_handler.getString();
		String phonebook_key = packet_handler.getString();
		String phonebook_xml = packet_handler.getString();
		
		DBPresence phonebook_presence = db_manager.getDBPresence(key,phonebook_key);
		if (phonebook_presence == null)
			return;
		
		org.w3c.dom.Document document = XMLBuilder.parseXML(phonebook_xml);
		NodeList nodes = document.getElementsByTagName("phonebook");
		Element element = (Element)nodes.item(0);
		// Unlike handle_BuddyUpdateIndication, this replaces every field, and a missing attribute
		// becomes an empty string.
		phonebook_presence.resource_name = element.getAttribute("name");
		phonebook_presence.group = element.getAttribute("group");
		phonebook_presence.mail = element.getAttribute(DBUser.MAIL);
		phonebook_presence.home = element.getAttribute(DBUser.HOME);
		phonebook_presence.office = element.getAttribute(DBUser.OFFICE);
		phonebook_presence.handphone = element.getAttribute(DBUser.HANDPHONE);
		phonebook_presence.mapping = element.getAttribute("mapping");
		
		db_manager.updateDBPresence(phonebook_presence);
	}
	
	/**
	 * Opens a call record for user, stamped with the current time and the session's user_ip, and
	 * keeps it on the session until a stop arrives. The session for user must exist.
	 */
	private void handle_PhoneStartIndication() {
		String user = packet_handler.getString();
		
		DBUserLog newLog = new DBUserLog();
		newLog.user = user;
		newLog.cdr_type = packet_handler.getString();
		newLog.call_type = packet_handler.getString();
		newLog.service_type = packet_handler.getString();
		newLog.calling_number = packet_handler.getString();
		newLog.called_number = packet_handler.getString();
		newLog.peer_name = packet_handler.getString();
		
		SessionManager manager = (SessionManager)MessengerServer.userTable.get(user);
		newLog.start_time = LogManager.getLogDateString();
		newLog.user_ip = manager.user_ip;
		
		DBUserLog user_log = manager.user_log;
		// If a record is still open for different numbers, it is closed as finished by error
		// because a new call was accepted, then stored and reported. An open record with the same
		// calling and called numbers is simply replaced, and no row is written for it.
		if (user_log != null && 
			(!user_log.calling_number.equals(newLog.calling_number)
				|| !user_log.called_number.equals(newLog.called_number))) {
			
			user_log.cfr_code = DBUserLog.FINISHED_BY_ERROR;
			user_log.cfr_detail = DBUserLog.NEW_CALL_ACCEPTED;
			user_log.end_time = LogManager.getLogDateString();
			user_log.duration = LogManager.getLogDuration(user_log.start_time,user_log.end_time);
			db_manager.recordDBUserLog(user_log);
			
			
			packet_handler.setCommand(NFProtocol.LogListIndication);
			packet_handler.putString(user_log.user);
			packet_handler.putString(user_log.cdr_type);
			packet_handler.putString(user_log.call_type);
			packet_handler.putString(user_log.service_type);
			packet_handler.putString(user_log.calling_number);
			packet_handler.putString(user_log.called_number);
			packet_handler.putString(user_log.start_time);
			packet_handler.putString(user_log.end_time);
			packet_handler.putString(user_log.duration);
			packet_handler.putString(user_log.cfr_code);
			packet_handler.putString(user_log.cfr_detail);
			packet_handler.putString(user_log.peer_name);
			sendPacket(packet_handler);
		}
		
		// The new record replaces any open one, and the stop handler completes it later.
		manager.user_log = newLog;
	}

	
	/**
	 * Completes the session's open call record with the cause code and detail from the packet,
	 * stores it and reports it with a LogListIndication. If no record is open, nothing is sent.
	 * Its own try block logs failures such as a non-numeric time string.
	 */
	private void handle_PhoneStopIndication() {
		try{
			String user = packet_handler.getString();
		
			SessionManager manager = (SessionManager)MessengerServer.userTable.get(user);
		
			if (manager.user_log == null)
				return;
		
			DBUserLog user_log = manager.user_log;
			user_log.cfr_code = packet_handler.getString();
			user_log.cfr_detail = packet_handler.getString();
			user_log.end_time = LogManager.getLogDateString();
			// The times are compared as longs. When the end stamp is earlier than the start, start
			// is set to end, so the duration is computed over a zero-length span.
			if (Long.parseLong(user_log.end_time) < Long.parseLong(user_log.start_time))
				user_log.start_time = user_log.end_time;
			user_log.duration = LogManager.getLogDuration(user_log.start_time,user_log.end_time);
			db_manager.recordDBUserLog(user_log);
			// The record is cleared before the reply, so a repeated stop finds nothing and returns
			// early.
			manager.user_log = null;
		
			packet_handler.setCommand(NFProtocol.LogListIndication);
			packet_handler.putString(user_log.user);
			packet_handler.putString(user_log.cdr_type);
			packet_handler.putString(user_log.call_type);
			packet_handler.putString(user_log.service_type);
			packet_handler.putString(user_log.calling_number);
			packet_handler.putString(user_log.called_number);
			packet_handler.putString(user_log.start_time);
			packet_handler.putString(user_log.end_time);
			packet_handler.putString(user_log.duration);
			packet_handler.putString(user_log.cfr_code);
			packet_handler.putString(user_log.cfr_detail);
			packet_handler.putString(user_log.peer_name);
			sendPacket(packet_handler);
		}catch (Exception e) {
		LogManager.printStackTrace(e);
		}
	}
	
	/**
	 * Records a call in one step, without separate start and stop packets. Start and end are both
	 * the current time and the duration is 0.
	 */
	private void handle_PhoneLogIndication() {
		String user = packet_handler.getString();
		
		SessionManager manager = (SessionManager)MessengerServer.userTable.get(user);
		
		String current_time = LogManager.getLogDateString();
		DBUserLog user_log = new DBUserLog();
		user_log.user = user;
		user_log.cdr_type = packet_handler.getString();
		user_log.call_type = packet_handler.getString();
		user_log.service_type = packet_handler.getString();
		user_log.calling_number = packet_handler.getString();
		user_log.called_number = packet_handler.getString();
		user_log.peer_name = packet_handler.getString();
		user_log.cfr_code = packet_handler.getString();
		user_log.cfr_detail = packet_handler.getString();
		user_log.start_time = current_time;
		user_log.end_time = current_time;
		user_log.duration = "0";
		user_log.user_ip = manager.user_ip;
		db_manager.recordDBUserLog(user_log);
		
		// The indication carries twelve fields with the user first, in the same order the start
		// and stop handlers use.
		packet_handler.setCommand(NFProtocol.LogListIndication);
		packet_handler.putString(user_log.user);
		packet_handler.putString(user_log.cdr_type);
		packet_handler.putString(user_log.call_type);
		packet_handler.putString(user_log.service_type);
		packet_handler.putString(user_log.calling_number);
		packet_handler.putString(user_log.called_number);
		packet_handler.putString(user_log.start_time);
		packet_handler.putString(user_log.end_time);
		packet_handler.putString(user_log.duration);
		packet_handler.putString(user_log.cfr_code);
		packet_handler.putString(user_log.cfr_detail);
		packet_handler.putString(user_log.peer_name);
		sendPacket(packet_handler);
	}
	
	/**
	 * Lists the user's call records as eleven strings each after the key; unlike
	 * LogListIndication, the user is not repeated per record. With no records, the reply carries
	 * only the key.
	 */
	private void handle_LogListRequest() {
		String key = packet_handler.getString();
		
		packet_handler.setCommand(NFProtocol.LogListResponse);
		packet_handler.putString(key);
		
		DBUserLog[] user_logs = db_manager.selectDBUserLogByUser(key);
		for (int i=0 ; i<user_logs.length ; i++) {
			packet_handler.putString(user_logs[i].cdr_type);
			packet_handler.putString(user_logs[i].call_type);
			packet_handler.putString(user_logs[i].service_type);
			packet_handler.putString(user_logs[i].calling_number);
			packet_handler.putString(user_logs[i].called_number);
			packet_handler.putString(user_logs[i].start_time);
			packet_handler.putString(user_logs[i].end_time);
			packet_handler.putString(user_logs[i].duration);
			packet_handler.putString(user_logs[i].cfr_code);
			packet_handler.putString(user_logs[i].cfr_detail);
			packet_handler.putString(user_logs[i].peer_name);
		}
		sendPacket(packet_handler);
	}
	
	/**
	 * Deletes records given as start and end pairs until the packet runs out of strings, so a
	 * packet with only the key deletes nothing.
	 */
	private void handle_LogDeleteIndication() {
		String key = packet_handler.getString();
		while (true) {
			String start = packet_handler.getString();
			if (start == null)
				break;
			String end = packet_handler.getString();
			db_manager.deleteDBUserLog(key,start,end);
		}
	}
	
	/**
	 * Sends two packets. The first holds the notes that getDBNotesList returns for key, seven
	 * strings each. The second is a ProxyNoteReadIndication with reader and read-time details,
	 * sent only when getSenderDBNotesList returns entries.
	 */
	private void handle_NotesListRequest() {
		String key = packet_handler.getString();
		
		packet_handler.setCommand(NFProtocol.NotesListResponse);
		packet_handler.putString(key);
		
		DBNote[] notes_list = db_manager.getDBNotesList(key);
		for (int i=0 ; i<notes_list.length ; i++) {
			packet_handler.putString(notes_list[i].sender);
			packet_handler.putString(notes_list[i].send_time);
			packet_handler.putString(notes_list[i].reader_list);
			packet_handler.putString(notes_list[i].read_flag);
			packet_handler.putString(notes_list[i].title);
			packet_handler.putString(notes_list[i].msg);
			packet_handler.putString(notes_list[i].files);
		}
		sendPacket(packet_handler);
		
		notes_list = db_manager.getSenderDBNotesList(key);
		// When there are no sender-side notes, the second packet is not sent.
		if (notes_list.length == 0)
			return;
		
		packet_handler.setCommand(NFProtocol.ProxyNoteReadIndication);
		packet_handler.putString(key);
		for (int i=0 ; i<notes_list.length ; i++) {
			packet_handler.putString(notes_list[i].sender);
			packet_handler.putString(notes_list[i].reader);
			packet_handler.putString(notes_list[i].send_time);
			packet_handler.putString(notes_list[i].read_time);
		}
		sendPacket(packet_handler);
	}
	
	/**
	 * Stores one note row per reader, mails a notification for each and passes the original packet
	 * on. reader_list is split on commas and trimmed, so "a, b" yields readers a and b, and
	 * StringTokenizer skips the empty token in "a,,b". Every row keeps the full reader_list.
	 */
	private void handle_NoteSendIndication() {
		String sender = packet_handler.getString();
		String send_time = packet_handler.getString();
		String reader_list = packet_handler.getString();
		String read_flag = packet_handler.getString();
		String title = packet_handler.getString();
		String msg = packet_handler.getString();
		String file_list = packet_handler.getString();
		
		StringTokenizer tokenizer = new StringTokenizer(reader_list, ",");
		while (tokenizer.hasMoreElements()) {
			String reader = tokenizer.nextToken().trim();
			DBNote note = new DBNote();
			note.sender = sender;
			note.reader = reader;
			note.reader_list = reader_list;
			note.send_time = send_time;
			note.read_flag = read_flag;
			note.title = title;
			note.msg = msg;
			note.files = file_list;
			
			db_manager.insertDBNote(note);
			MailManager.notifyNote(note);
			
			SessionManager readerManager = (SessionManager)MessengerServer.userTable.get(reader);
			// Readers with no proxy channel get the original packet directly; readers behind
			// relays are left to the relay loop below.
			if ( readerManager != null && readerManager.proxyChannel == null)
				readerManager.sendPacket(packet_handler);
		}
		
		// Every other relay receives the packet once, however many of the readers it carries.
		Enumeration e = MessengerServer.proxyTable.elements();
		while (e.hasMoreElements()) {
			ProxyAcceptor proxyChannel = (ProxyAcceptor)e.nextElement();
			if (proxyChannel != null && proxyChannel != this)
				proxyChannel.sendPacket(packet_handler);
		}
		
	}
	
	/**
	 * Processes sender, send_time and read_flag triples until the packet ends. A flag of Y marks
	 * the note received at the current time in milliseconds, and any other flag deletes it.
	 */
	private void handle_NoteRecvIndication() {
		String reader = packet_handler.getString();
		while (true) {
			String sender = packet_handler.getString();
			if (sender == null)
				break;
			String send_time = packet_handler.getString();
			String read_flag = packet_handler.getString();
		
			if (read_flag.equals("Y"))
				db_manager.recvDBNote(sender,reader,send_time,String.valueOf(System.currentTimeMillis()));
			else
				db_manager.deleteDBNote(sender,reader,send_time);
		}
		
	}

	/**
	 * Passes the read receipt on to the sender's session, unless that session belongs to this same
	 * relay, where the receipt came from. It then records the read time.
	 */
	private void handle_NoteReadIndication() {
		String sender = packet_handler.getString();
		String reader = packet_handler.getString();
		String send_time = packet_handler.getString();
		String read_time = packet_handler.getString();
		
		SessionManager senderManager = (SessionManager)MessengerServer.userTable.get(sender);
		if (senderManager != null && senderManager.proxyChannel != this)
			senderManager.sendPacket(packet_handler);
		
		db_manager.readDBNote(sender,reader,send_time,read_time);
	}

	/**
	 * After the sender confirms the receipt, the note row is deleted.
	 */
	private void handle_NoteReadConfirmIndication() {
		String sender = packet_handler.getString();
		String reader = packet_handler.getString();
		String send_time = packet_handler.getString();
		
		db_manager.deleteDBNote(sender,reader,send_time);
	}

	/**
	 * Create, delete and update requests are forwarded unchanged to the conference handler. When
	 * none is connected, the relay gets an error that echoes the key and the subject.
	 */
	private void handle_ConferenceCreateRequest() {
		String key = packet_handler.getString();
		String subject = packet_handler.getString();
		
		ConferenceHandler conferenceHandler = MessengerServer.conferenceHandler;
		if (conferenceHandler == null) {
			packet_handler.setCommand(NFProtocol.ConferenceCreateError);
			packet_handler.putString(key);
			packet_handler.putString(subject);
			packet_handler.putString(ErrorMsg.CONFERENCE_SESSION_ERROR);
			sendPacket(packet_handler);
			return;
		}
		conferenceHandler.sendPacket(packet_handler);
	}
	
	/**
	 * Same pattern as create, with the conference key echoed in the error.
	 */
	private void handle_ConferenceDeleteRequest() {
		String key = packet_handler.getString();
		String conference_key = packet_handler.getString();
		
		ConferenceHandler conferenceHandler = MessengerServer.conferenceHandler;
		if (conferenceHandler == null) {
			packet_handler.setCommand(NFProtocol.ConferenceDeleteError);
			packet_handler.putString(key);
			packet_handler.putString(conference_key);
			packet_handler.putString(ErrorMsg.CONFERENCE_SESSION_ERROR);
			sendPacket(packet_handler);
			return;
		}
		conferenceHandler.sendPacket(packet_handler);
	}
	
	/**
	 * Same pattern as delete, answered with an update error when there is no conference handler.
	 */
	private void handle_ConferenceUpdateRequest() {
		String key = packet_handler.getString();
		String conference_key = packet_handler.getString();
		
		ConferenceHandler conferenceHandler = MessengerServer.conferenceHandler;
		if (conferenceHandler == null) {
			packet_handler.setCommand(NFProtocol.ConferenceUpdateError);
			packet_handler.putString(key);
			packet_handler.putString(conference_key);
			packet_handler.putString(ErrorMsg.CONFERENCE_SESSION_ERROR);
			sendPacket(packet_handler);
			return;
		}
		conferenceHandler.sendPacket(packet_handler);
	}
	
	/**
	 * Tells a client where to connect for a conference by replying with a known conference's
	 * stored name, server IP and port.
	 */
	private void handle_ConferenceServerRequest() {
		String key = packet_handler.getString();
		String conference_key = packet_handler.getString();
		
		ConferenceDefinition conferenceDefinition = ConferenceHandler.getConference(conference_key);
		if (conferenceDefinition == null) {
			// A key equal to type_polling needs no stored conference. The reply uses the global
			// conference address and puts type_polling where the name would go.
			if (conference_key.equals(ConferenceDefinition.type_polling)) {
				packet_handler.setCommand(NFProtocol.ConferenceServerResponse);
				packet_handler.putString(key);
				packet_handler.putString(conference_key);
				packet_handler.putString(ConferenceDefinition.type_polling);
				packet_handler.putString(MessengerServer.CONFERENCE_IP);
				packet_handler.putString(String.valueOf(MessengerServer.CONFERENCE_PORT));
				sendPacket(packet_handler);
			} else {
				packet_handler.setCommand(NFProtocol.ConferenceServerError);
				packet_handler.putString(key);
				packet_handler.putString(conference_key);
				packet_handler.putString(ErrorMsg.ROOM_FIND_ERROR);
				sendPacket(packet_handler);
			}
			return;
		}
		
		packet_handler.setCommand(NFProtocol.ConferenceServerResponse);
		packet_handler.putString(key);
		packet_handler.putString(conference_key);
		packet_handler.putString(conferenceDefinition.conference_name);
		packet_handler.putString(conferenceDefinition.server_ip);
		packet_handler.putString(conferenceDefinition.server_port);
		sendPacket(packet_handler);
	}
	
	// Doubles single quotes so a value cannot break out of its SQL string literal
	private static String sqlQuote(String value) {
		// For example O'Neil becomes O''Neil, and null stays null.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Moves resources to another group for one watcher with a single UPDATE. Resource keys are
	 * read until the packet ends and each one is quoted, so a and b build the list 'a','b'.
	 */
	private void handle_ResourceGroupUpdateIndication() {
		try {
			String key = packet_handler.getString();
			String group = packet_handler.getString();
			
			StringBuilder stringBuilder = new StringBuilder();
			while (true) {
				String resource = packet_handler.getString();
				if (resource == null)
					break;
				stringBuilder.append("'").append(sqlQuote(resource)).append("'").append(",");
			}
			
			// With no resources the method returns before building any SQL, because an empty IN ()
			// list is not valid SQL.
			if (stringBuilder.length() == 0)
				return;
			
			String inList = stringBuilder.toString();
			// Drops the trailing comma left by the loop.
			inList = inList.substring(0,inList.length()-1);
			
			String sql = "UPDATE SP_PRESENCE" +
			" SET"+
			" PRESENCE_GROUP = '" + sqlQuote(group) + "'"
			+ " WHERE WATCHER = '"+sqlQuote(key)+"'" +
			" AND RESOURCE_USER IN (" + inList + ")";
			
			db_manager.executeUpdate(sql);
			
			
		} catch (Exception e) {
			LogManager.printStackTrace(e);
		}
	}
	
	/**
	 * Deletes the listed resources from the watcher's presence rows in one statement. Entries
	 * arrive as type and key pairs, and every key is deleted whatever its type.
	 */
	private void handle_ResourceDeleteIndication() {
		try {
			String key = packet_handler.getString();
			String resource;
			Vector resourceVector = new Vector();
			StringBuilder stringBuilder = new StringBuilder();
			while (true) {
				String resource_type = packet_handler.getString();
				if (resource_type == null)
					break;
				resource = packet_handler.getString();
				stringBuilder.append("'").append(sqlQuote(resource)).append("'").append(",");
			
				if (resource_type.equals("buddy"))
					resourceVector.addElement(resource);
			}
			// With no pairs, no statement is run.
			if (stringBuilder.length() == 0)
				return;
			
			String inList = stringBuilder.toString();
			inList = inList.substring(0,inList.length()-1);
		
			String sql = "DELETE FROM SP_PRESENCE"
			+ " WHERE WATCHER = '"+sqlQuote(key)+"'" +
			" AND RESOURCE_USER IN (" + inList + ")";
			
			db_manager.executeUpdate(sql);
			
		} catch (Exception e) {
			LogManager.printStackTrace(e);
		}
	}
	
	/**
	 * Answers with an error when the conference key is unknown; otherwise the query goes unchanged
	 * to the conference handler.
	 */
	private void handle_ConferenceUserQueryRequest() {
		
		String key = packet_handler.getString();
		String conference_key = packet_handler.getString();
		
		ConferenceDefinition conferenceDefinition = ConferenceHandler.getConference(conference_key);
		if (conferenceDefinition == null) {
			
			packet_handler.setCommand(NFProtocol.ConferenceUserQueryError);
			packet_handler.putString(key);
			packet_handler.putString(conference_key);
			packet_handler.putString(ErrorMsg.ROOM_FIND_ERROR);
			sendPacket(packet_handler);
			return;
		}
		
		MessengerServer.conferenceHandler.sendPacket(packet_handler);
	}
	
	/**
	 * Saves a user's new profile and password, then notifies every session with no proxy channel
	 * and every other relay.
	 */
	private void handle_UserUpdateIndication() {
		String key = packet_handler.getString();
		String name = packet_handler.getString();
		String password = packet_handler.getString();
		String home = packet_handler.getString();
		String office = packet_handler.getString();
		String handphone = packet_handler.getString();
		String mail = packet_handler.getString();
		
		DBUser newUser = new DBUser();
		newUser.user = key;
		newUser.name = name;
		newUser.password = password;
		newUser.home = home;
		newUser.office = office;
		newUser.handphone = handphone;
		newUser.mail = mail;
		
		try {
			db_manager.updateDBUser(newUser);
			XMLBuilder xmlBuilder = new XMLBuilder();
			xmlBuilder.startElement("presence").closeElement();
			
			xmlBuilder.startElement("resource");
			xmlBuilder.putAttribute("key",key);
			xmlBuilder.putAttribute("name",name);
			xmlBuilder.putAttribute(DBUser.MAIL,mail);
			xmlBuilder.putAttribute(DBUser.HOME,home);
			xmlBuilder.putAttribute(DBUser.OFFICE,office);
			xmlBuilder.putAttribute(DBUser.HANDPHONE,handphone);
			xmlBuilder.endElement(null);
						
			xmlBuilder.endElement("presence");
		
			String notify_xml = xmlBuilder.toString();
			Enumeration e = MessengerServer.userTable.elements();
			while (e.hasMoreElements()) {
				SessionManager watcherManager = (SessionManager)e.nextElement();
				if (watcherManager != null && watcherManager.proxyChannel == null) {	
					// This local packet shadows the field, so each session gets its own NOTIFY
					// addressed to its own key while the field still holds the incoming packet.
					PacketHandler packet_handler = new PacketHandler();
					packet_handler.setCommand(NFProtocol.NOTIFY);
					packet_handler.putString("presence");
					packet_handler.putString(watcherManager.key);
					packet_handler.putString(key);
					packet_handler.putString(notify_xml);
					watcherManager.sendPacket(packet_handler);
				}
				
			}
			// the other relays get the profile as one resource element, as their 1209 handler reads it
			xmlBuilder = new XMLBuilder(false);
			xmlBuilder.startElement("resource");
			xmlBuilder.putAttribute("key",key);
			xmlBuilder.putAttribute("name",name);
			xmlBuilder.putAttribute(DBUser.HOME,home);
			xmlBuilder.putAttribute(DBUser.OFFICE,office);
			xmlBuilder.putAttribute(DBUser.HANDPHONE,handphone);
			xmlBuilder.putAttribute(DBUser.MAIL,mail);
			xmlBuilder.endElement(null);
			// Here packet_handler refers to the field again, rewritten for the forward to the
			// relays.
			packet_handler.setCommand(NFProtocol.UserUpdateIndication);
			packet_handler.putString(xmlBuilder.toString());
			e = MessengerServer.proxyTable.elements();
			while (e.hasMoreElements()) {
				ProxyAcceptor proxyChannel = (ProxyAcceptor)e.nextElement();
				if (proxyChannel != this)
					proxyChannel.sendPacket(packet_handler);
			}
		} catch (Exception e) {
			LogManager.printStackTrace(e);
		}
	}
	
	/**
	 * Delivers a user message to each recipient in the comma-separated to list, then forwards the
	 * original packet to every other relay.
	 */
	private void handle_UserMessageIndication() {
		String from = packet_handler.getString();
		String to = packet_handler.getString();
		String top_protocol = packet_handler.getString();
		String protocol = packet_handler.getString();
		
		StringTokenizer st = new StringTokenizer(to, ",");
		
		PacketHandler p_handler = null;
		Vector stringVector = null;
		while (st.hasMoreTokens()) {
			String user = st.nextToken();
			SessionManager toManager = (SessionManager)MessengerServer.userTable.get(user);
			if (toManager != null ) {
				
				// For the 3400 protocol, each recipient with a session gets a new packet: the four
				// header fields, the remaining strings, the VNC address and port, and
				// MessengerServer.getSessionKey().
				if ("3400".equals(protocol)) {
					 p_handler = new PacketHandler();
					p_handler.setCommand(NFProtocol.UserMessageIndication);
					p_handler.putString(from);	
					p_handler.putString(to);					
					p_handler.putString(top_protocol);
					p_handler.putString(protocol);
					// The rest of the packet is read on first need and cached in stringVector,
					// because reading moves through the packet. Later recipients reuse the cached
					// strings.
					if (stringVector == null) stringVector = getStringVector(packet_handler);
					putStringVector(p_handler,stringVector);
					p_handler.putString(MessengerServer.VNC_IP);
					p_handler.putString(String.valueOf(MessengerServer.VNC_PORT));
					p_handler.putString(String.valueOf(MessengerServer.getSessionKey()));
					toManager.sendPacket(p_handler);
					continue;
				}
				
				// Other protocols reach the recipient as the original packet, but only when the
				// recipient has no proxy channel; relayed recipients get it through the relay loop
				// below.
				if (toManager.proxyChannel == null)
					toManager.sendPacket(packet_handler);
					
				
			}else {
				// An unknown recipient produces an error back to this relay that names that single
				// user, not the whole list.
				p_handler = new PacketHandler();
				p_handler.setCommand(NFProtocol.UserMessageErrorIndication);
				p_handler.putString(from);
				p_handler.putString(user);
				p_handler.putString(top_protocol);
				p_handler.putString(protocol);
				if (stringVector == null) stringVector = getStringVector(packet_handler);
				putStringVector(p_handler,stringVector);
				sendPacket(p_handler);
			}
		}
		
		Enumeration e = MessengerServer.proxyTable.elements();
		while (e.hasMoreElements()) {
			ProxyAcceptor proxyChannel = (ProxyAcceptor)e.nextElement();
			if (proxyChannel != this)
				proxyChannel.sendPacket(packet_handler);
		}
	}
	
	/**
	 * Collects the strings left in the packet_handler field until getString returns null.
	 */
	private Vector getStringVector(PacketHandler p_handler) {
		Vector v = new Vector();
		
		while (true) {
			String value = packet_handler.getString();
			if (value == null)
				break;
			v.addElement(value);
		}
		return v;
	}
	
	/**
	 * Appends the cached strings in their original order.
	 */
	private void putStringVector(PacketHandler p_handler,Vector v) {
		for (int i=0 ; i<v.size() ; i++)
			p_handler.putString((String)v.elementAt(i));
	}

	/**
	 * Replies with the configured TURN server address and port.
	 */
	private void handle_TurnServerRequest() {
		String key = packet_handler.getString();
		
		packet_handler.setCommand(NFProtocol.TurnServerResponse);
		packet_handler.putString(key);
		packet_handler.putString(MessengerServer.TURN_IP);
		packet_handler.putString(String.valueOf(MessengerServer.TURN_PORT));
		sendPacket(packet_handler);
	}
	
	/**
	 * Lists the configured buttons with the user's id and password filled into their URLs, and
	 * schedules a polling task for each event button that has an interval. The session for key
	 * must exist, since its db_user supplies the password.
	 */
	private void handle_ButtonListRequest() {
		String key = packet_handler.getString();
		
		SessionManager manager = (SessionManager)MessengerServer.userTable.get(key);
		String password = manager.db_user.password == null ? "" : manager.db_user.password;
		
		packet_handler.setCommand(NFProtocol.ButtonListResponse);
		packet_handler.putString(key);
		
		DBButton[] buttons = db_manager.getDBButtonList(false);
		for (int i=0 ; i<buttons.length ; i++) {
			// Only the first <%userid%> and the first <%pass%> are replaced. quoteReplacement
			// makes $ and backslash literal, so a password such as a$1 is inserted as typed
			// instead of being read as a group reference.
			buttons[i].url = buttons[i].url.replaceFirst("<%userid%>", java.util.regex.Matcher.quoteReplacement(key));
			buttons[i].url = buttons[i].url.replaceFirst("<%pass%>", java.util.regex.Matcher.quoteReplacement(password));
			
			packet_handler.putString(buttons[i].name);
			packet_handler.putString(buttons[i].type);
			packet_handler.putString(buttons[i].position);
			packet_handler.putString(buttons[i].url);
			packet_handler.putString(buttons[i].image_key);
			// An event button with a null interval is still listed, and only the scheduling is
			// skipped. Otherwise it gets a task bound to this session, with its SQL filled in for
			// the user.
			if (buttons[i].type.equals(DBButton.type_event)) {
				if (buttons[i].intervals == null)
					continue;
				
				DBButton button = new DBButton();
				button.name = buttons[i].name;
				button.setSQL(buttons[i].sql, key, password);
				MessengerServer.DBButtonTask buttonTask = new MessengerServer.DBButtonTask(button,manager);
				int intervals = Integer.parseInt(buttons[i].intervals);
				// The first run comes after 3000 ms and then one every intervals seconds, so an
				// interval of 30 gives a period of 30000 ms. A non-numeric interval throws, which
				// ends the loop and leaves the list unsent.
				MessengerServer.buttonTimer.schedule(buttonTask, 3000l, 1000*intervals);
			}
		}
		sendPacket(packet_handler);
	}

	/**
	 * Sends a button image by name, or an error that carries the exception text.
	 */
	private void handle_ButtonImageRequest() {
		String key = packet_handler.getString();
		String name = packet_handler.getString();
		try{
			byte[] image = db_manager.getDBButtonImage(name);
			// A missing image is turned into an exception, so it and any database failure share
			// the error reply below.
			if (image == null)
				throw new Exception(ErrorMsg.FILE_FIND_ERROR);
			
			packet_handler.setCommand(NFProtocol.ButtonImageResponse);
			packet_handler.putString(key);
			packet_handler.putString(name);
			packet_handler.putString(String.valueOf(image.length));
			// the image travels inside the packet over the relay link; the relay sends it on as raw bytes
			packet_handler.putBytes(image);
			sendPacket(packet_handler);
		}catch (Exception e) {
			packet_handler.setCommand(NFProtocol.ButtonImageError);
			packet_handler.putString(key);
			packet_handler.putString(name);
			packet_handler.putString(e.toString());
			sendPacket(packet_handler);
		}
			
	}

	/**
	 * Answers with only the key and adds no phone-book entries.
	 */
	private void handle_PhoneBookQueryRequest() {
		String key = packet_handler.getString();
		packet_handler.setCommand(NFProtocol.PhoneBookQueryResponse);	
		packet_handler.putString(key);
		sendPacket(packet_handler);
	}
	
	/**
	 * Part of the handshake: lists every conference as key, definition XML, server IP and port. It
	 * sends through safeChannel because the handler is not registered yet.
	 */
	private void handle_ConferenceListRequest(SecureSocketChannel safeChannel) throws IOException {
		packet_handler.setCommand(NFProtocol.ConferenceListResponse);			
		Enumeration e = ConferenceHandler.getConferenceTable().elements();
		while (e.hasMoreElements()) {
			ConferenceDefinition conferenceDefinition = (ConferenceDefinition)e.nextElement();
			packet_handler.putString(conferenceDefinition.conference_key);
			packet_handler.putString(conferenceDefinition.conference_definition_xml);
			packet_handler.putString(conferenceDefinition.server_ip);
			packet_handler.putString(conferenceDefinition.server_port);
		}
		safeChannel.sendPacket(packet_handler);
	}
	
	/**
	 * Part of the handshake: sends the single_host flag and then the whole organization tree,
	 * built from a null root, as one XML string.
	 */
	private void handle_OrganizationTreeRequest(SecureSocketChannel safeChannel) throws IOException {
		packet_handler.setCommand(NFProtocol.OrganizationTreeResponse);
		XMLBuilder builder = new XMLBuilder();
		DBOrganization.getXML(null,builder);
		
		packet_handler.putString(String.valueOf(MessengerServer.single_host));
		packet_handler.putString(builder.toString());
		safeChannel.sendPacket(packet_handler);	
	}
	

}
