/*
 * Keeps a client link from this messenger server to a conference server and mirrors that server's
 * conference list in a static table. open connects, sends ServerConnectRequest with this server's
 * own address, waits for ServerConnectResponse, then asks for the full list and registers itself
 * as MessengerServer.conferenceHandler. run then reads packets until the link drops and dispatches
 * each one by command. Responses are passed on to the requesting local user and to every proxy,
 * then applied to the table, and each table change is pushed as a NOTIFY packet to the affected
 * local sessions. close clears the registration and asks MessengerServer to open a new handler, so
 * a dropped link gets reopened.
 */
package com.veldanor.messenger;

import com.veldanor.messenger.common.BaseSocketHandler;
import com.veldanor.messenger.common.LogManager;
import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.conference.ConferenceDefinition;
import com.veldanor.messenger.conference.UserChannelInfo;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.Enumeration;
import java.util.Hashtable;

public class ConferenceHandler extends BaseSocketHandler implements Runnable{

	/**
	 * Set only by getInstance: the src pair is this server's own address, sent in the connect
	 * request, and the dst pair is the conference server that open dials.
	 */
	public String src_ip;
	public String dst_ip;
	public int src_port;
	public int dst_port;
	
	/**
	 * Maps conference key to ConferenceDefinition and is static, so it outlives reconnects. Each
	 * list response replaces its contents, and other classes read it through getConference and
	 * getConferenceTable.
	 */
	private static Hashtable conferenceTable = new Hashtable();
	
	protected ConferenceHandler(SocketChannel socketChannel)
	{
		super(socketChannel);
	}
	
	/**
	 * Builds a handler with no channel; the socket is made only in open, so open has to succeed
	 * before run is started.
	 */
	static ConferenceHandler getInstance(String src_ip, int src_port, String dst_ip, int dst_port)
			throws Exception
	{
		ConferenceHandler conferenceHandler = new ConferenceHandler(null);
		conferenceHandler.src_ip = src_ip;
		conferenceHandler.dst_ip = dst_ip;
		conferenceHandler.src_port = src_port;
		conferenceHandler.dst_port = dst_port;
		
		return conferenceHandler;
	}
	
	/**
	 * Runs both when the conference server rejects the handshake and when the link ends. It clears
	 * the static reference before asking for a fresh handler, so MessengerServer.conferenceHandler
	 * does not keep pointing at this closed one.
	 */
	public void close()
	{
		LogManager.println(LogManager.logDebug, "Conference Server Session Closed : "+ dst_ip+"/"+dst_port);
		super.close();
		
		MessengerServer.conferenceHandler = null;
		MessengerServer.openConferenceHandler();
	}
	
	/**
	 * Returns true only after the handshake succeeds. A false return means the link is already
	 * closed and a new handler has been requested through close.
	 */
	boolean open() throws Exception
	{
		// Blocking connect; an unreachable server throws out of open before the handler is
		// registered anywhere.
		SocketChannel socketChannel = SocketChannel.open(new InetSocketAddress(dst_ip, dst_port));
		setChannel(socketChannel);

		// The request is built in the inherited packet buffer, and the reply is read into a new
		// local variable of the same name.
		packet_handler.setCommand(NFProtocol.ServerConnectRequest);
		packet_handler.putString(src_ip);
		packet_handler.putString(String.valueOf(src_port));
		sendPacket(packet_handler);
		
		PacketHandler packet_handler = readPacket();
		if(packet_handler == null)	// readPacket closed the link, which schedules the retry
			return false;
		// Any reply other than ServerConnectResponse ends the session.
		if(packet_handler.getCommand() != NFProtocol.ServerConnectResponse)
		{
			close();
			return false;
		}
		
		// The full list is requested at once; its answer arrives later in run and rebuilds
		// conferenceTable.
		packet_handler.setCommand(NFProtocol.ConferenceListRequest);
		sendPacket(packet_handler);
		
		// Registered only after the handshake, so a link that failed it is never published.
		MessengerServer.conferenceHandler = this;
		
		LogManager.println(LogManager.logDebug, "Conference Server Session Opened : "+ dst_ip+"/"+dst_port);
		
		return true;
	}
	
	/**
	 * Stores the definition under its key, replacing any earlier one, then sends its list XML to
	 * the members. Returns the replaced definition, or null if there was none.
	 */
	private ConferenceDefinition putConference(ConferenceDefinition conferenceDefinition)
	{
		ConferenceDefinition old_conferenceDefinition = (ConferenceDefinition)conferenceTable.put(conferenceDefinition.conference_key, conferenceDefinition);

		String list_xml = conferenceDefinition.getListXML();
		notifyToMembers(conferenceDefinition, list_xml);
		
		return old_conferenceDefinition;
	}
	
	/**
	 * An unknown key does nothing and returns null. A found conference is marked closed before its
	 * status XML is built, so the members learn that it ended.
	 */
	private ConferenceDefinition removeConference(String conference_key) 
	{
		ConferenceDefinition conferenceDefinition = (ConferenceDefinition)conferenceTable.remove(conference_key);
		if(conferenceDefinition != null)
		{
			conferenceDefinition.status = ConferenceDefinition.status_closed;
			
			String list_xml = conferenceDefinition.getStatusXML();
			notifyToMembers(conferenceDefinition, list_xml);
		}
		
		return conferenceDefinition;
	}
	
	static ConferenceDefinition getConference(String conference_key)
	{
		return (ConferenceDefinition)conferenceTable.get(conference_key);
	}
	
	static Hashtable getConferenceTable()
	{
		return conferenceTable;
	}

	/**
	 * An exception from one packet is logged and the loop goes on. Only a null from readPacket,
	 * when the link ends, or an exception from readPacket itself stops the thread.
	 */
	public void run()
	{
		try{
			while(true)
			{
				PacketHandler packet_handler = readPacket();
				if(packet_handler == null)
					break;

				try{
					HandlePacket(packet_handler);
				}catch(Exception ex){
					LogManager.printStackTrace(ex);
				}
			}
		}catch(Exception ex){
			LogManager.printStackTrace(ex);
		}
	}
	
	/**
	 * Commands not listed here are ignored. Error replies and user-query and log packets are only
	 * relayed to a user; the other responses and indications also update conferenceTable.
	 */
	private void HandlePacket(PacketHandler packet_handler)
	{
		int command = packet_handler.getCommand();
		switch(command)
		{
		case NFProtocol.ConferenceCreateResponse:	handle_ConferenceCreateResponse(packet_handler);	break;
		case NFProtocol.ConferenceCreateError:	forward_response(packet_handler);				break;
		case NFProtocol.ConferenceDeleteResponse:	handle_ConferenceDeleteResponse(packet_handler);	break;
		case NFProtocol.ConferenceDeleteError:	forward_response(packet_handler);				break;
		case NFProtocol.ConferenceUpdateResponse:	handle_ConferenceUpdateResponse(packet_handler);	break;
		case NFProtocol.ConferenceUpdateError:	forward_response(packet_handler);				break;
		case NFProtocol.ConferenceInviteIndication:	handle_ConferenceInviteIndication(packet_handler);	break;
		case NFProtocol.ConferenceListResponse:	handle_ConferenceListResponse(packet_handler);	break;	
		case NFProtocol.ConferenceStatusIndication:	handle_ConferenceStatusIndication(packet_handler);	break;
		case NFProtocol.ConferenceUserQueryResponse:	
		case NFProtocol.ConferenceUserQueryError:	
		case NFProtocol.LogListIndication:	forward_response(packet_handler);				break;
		}
	}
	
	/**
	 * Clears the table first, so conferences missing from the list vanish without a closed notice.
	 * Entries then arrive as groups of key, XML, server address and port until the key is null. A
	 * bad entry is logged and skipped; since its four strings were already read, the next entry
	 * still lines up.
	 */
	private void handle_ConferenceListResponse(PacketHandler packet_handler)
	{
		conferenceTable.clear();
		
		while(true)
		{
			String conference_key = packet_handler.getString();
			if(conference_key == null)
				return;
			
			String conference_xml = packet_handler.getString();
			String server_ip = packet_handler.getString();
			String server_port = packet_handler.getString();
			
			try{
				ConferenceDefinition conferenceDefinition = ConferenceDefinition.getInstance(conference_key, conference_xml);
				conferenceDefinition.server_ip = server_ip;
				conferenceDefinition.server_port = server_port;
				
				putConference(conferenceDefinition);
			}catch(Exception ex){
				LogManager.printStackTrace(ex);
			}
		}
	}
	
	/**
	 * The packet carries the requester key, conference name, conference key, server address and
	 * port, creation time and XML. For polling conferences the requester gets no direct reply.
	 * Every conference is relayed to all proxies and then stored, which notifies its members. If
	 * the XML fails to parse, the packet is turned into ConferenceCreateError for the requester
	 * instead.
	 */
	private void handle_ConferenceCreateResponse(PacketHandler packet_handler)
	{
		String user_key = packet_handler.getString();
		String conference_name = packet_handler.getString();
		
		String conference_key = packet_handler.getString();
		String server_ip = packet_handler.getString();
		String server_port = packet_handler.getString();
		String creationTime = packet_handler.getString();
		String conference_xml = packet_handler.getString();
		try{
			ConferenceDefinition conferenceDefinition = ConferenceDefinition.getInstance(conference_key, conference_xml);
			conferenceDefinition.server_ip = server_ip;
			conferenceDefinition.server_port = server_port;

			if(!conferenceDefinition.conference_type.equals(ConferenceDefinition.type_polling))
				forward_response(user_key, packet_handler);

			forward_proxy(packet_handler);
			
			putConference(conferenceDefinition);

		}catch(Exception ex){
			LogManager.printStackTrace(ex);
			packet_handler.setCommand(NFProtocol.ConferenceCreateError);
			packet_handler.putString(user_key);
			packet_handler.putString(conference_name);
			packet_handler.putString(ex.toString());
			forward_response(user_key, packet_handler);
		}
	}
	
	/**
	 * Replies and relays before removeConference, so the requester and the proxies hear of the
	 * deletion before the members get the closed status.
	 */
	private void handle_ConferenceDeleteResponse(PacketHandler packet_handler)
	{
		String user_key = packet_handler.getString();
		String conference_key = packet_handler.getString();
		
		forward_response(user_key, packet_handler);

		forward_proxy(packet_handler);

		removeConference(conference_key);
	}
	
	/**
	 * Replacing by remove then put sends members two notices: first the closed status of the old
	 * definition, then the new list. If the new XML fails to parse, the old definition stays and
	 * the requester gets ConferenceUpdateError after the response was already forwarded.
	 */
	private void handle_ConferenceUpdateResponse(PacketHandler packet_handler)
	{
		String user_key = packet_handler.getString();
		String conference_key = packet_handler.getString();
		String conference_xml = packet_handler.getString();
		String server_ip = packet_handler.getString();
		String server_port = packet_handler.getString();
		
		forward_response(user_key, packet_handler);

		forward_proxy(packet_handler);

		try{
			ConferenceDefinition conferenceDefinition = ConferenceDefinition.getInstance(conference_key, conference_xml);
			conferenceDefinition.server_ip = server_ip;
			conferenceDefinition.server_port = server_port;
			
			removeConference(conference_key);

			putConference(conferenceDefinition);
		}catch(Exception ex){
			packet_handler.setCommand(NFProtocol.ConferenceUpdateError);
			packet_handler.putString(user_key);
			packet_handler.putString(conference_key);
			forward_response(user_key, packet_handler);
		}
	}
	
	/**
	 * Relayed to the proxies before any filtering. A closed status removes the conference.
	 * Otherwise an unknown or streaming conference, or a status equal to the stored one, changes
	 * nothing, so members are told only of real changes.
	 */
	private void handle_ConferenceStatusIndication(PacketHandler packet_handler)
	{
		forward_proxy(packet_handler);
		
		String conference_key = packet_handler.getString();
		String status = packet_handler.getString();

		if(status.equals(ConferenceDefinition.status_closed))
		{
			removeConference(conference_key);
			return;
		}
		
		ConferenceDefinition conferenceDefinition = getConference(conference_key);
		if(conferenceDefinition == null || conferenceDefinition.conference_type.equals(ConferenceDefinition.type_streaming))
			return;
		
		if(conferenceDefinition.status.equals(status)) 
			return;
		
		conferenceDefinition.status = status;
		
		String list_xml = conferenceDefinition.getStatusXML();
		notifyToMembers(conferenceDefinition, list_xml);
	}
	
	/**
	 * Relayed to all proxies first. Each invited user then comes as key, name and mode until the
	 * key is null, and is added as a member only once.
	 */
	private void handle_ConferenceInviteIndication(PacketHandler packet_handler)
	{
		forward_proxy(packet_handler);
		
		String manager_key = packet_handler.getString();
		String manager_name = packet_handler.getString();
		String conference_key = packet_handler.getString();
		String conference_name = packet_handler.getString();
		
		ConferenceDefinition conferenceDefinition = getConference(conference_key);
		// Built before the loop, so the list XML sent to the invitees does not include the users
		// added below.
		String list_xml = conferenceDefinition.getListXML();

		
		while(true)
		{
			String user_key = packet_handler.getString();
			if(user_key == null) 
				break;

			String user_name = packet_handler.getString();
			String mode = packet_handler.getString();
			
			if(!conferenceDefinition.hasMember(user_key))
			{
				UserChannelInfo member = new UserChannelInfo(user_key, mode);
				member.user_name = user_name;
				conferenceDefinition.membersVector.addElement(member);
			}

			// Only users connected directly, not through a proxy, get a personal invite naming
			// just them, followed by the conference list with the member flag set to true.
			SessionManager manager = (SessionManager)MessengerServer.userTable.get(user_key);
			if(manager != null && manager.proxyChannel == null)
			{
				PacketHandler p_handler = new PacketHandler();
				p_handler.setCommand(NFProtocol.ConferenceInviteIndication);
				p_handler.putString(manager_key);
				p_handler.putString(manager_name);
				p_handler.putString(conference_key);
				p_handler.putString(conference_name);
				p_handler.putString(user_key);
				p_handler.putString(user_name);
				p_handler.putString(mode);
				manager.sendPacket(p_handler);
				
				p_handler.setCommand(NFProtocol.NOTIFY);
				p_handler.putString("conference");
				p_handler.putString(user_key);
				p_handler.putString(user_key);
				p_handler.putString(list_xml);
				p_handler.putString(String.valueOf(true));
				manager.sendPacket(p_handler);
			}
		}
	}
	
	/**
	 * Reaches only direct sessions; users behind a proxy get the packet through forward_proxy
	 * instead.
	 */
	private void forward_response(String user_key, PacketHandler packet_handler)
	{
		SessionManager manager = (SessionManager)MessengerServer.userTable.get(user_key);
		if(manager != null && manager.proxyChannel == null)
			manager.sendPacket(packet_handler);
	}
	
	/**
	 * Sends the same packet object to every proxy in proxyTable.
	 */
	private void forward_proxy(PacketHandler packet_handler)
	{
		Enumeration e = MessengerServer.proxyTable.elements();
		while(e.hasMoreElements())
		{
			ProxyAcceptor proxyChannel = (ProxyAcceptor)e.nextElement();
			if(proxyChannel == null)
				continue;
			
			proxyChannel.sendPacket(packet_handler);
		}
	}

	/**
	 * Takes the target user key from the packet's next string. Unlike the two-argument form, it
	 * also delivers to sessions that have a proxyChannel.
	 */
	private void forward_response(PacketHandler packet_handler)
	{
		String user_key = packet_handler.getString();
		SessionManager manager = (SessionManager)MessengerServer.userTable.get(user_key);
		if(manager != null)
			manager.sendPacket(packet_handler);
	}
	
	
	/**
	 * The NOTIFY layout is "conference", the recipient key twice, the XML and a membership flag.
	 * With openListFlag set, or for a streaming conference, every direct session is told, flagged
	 * by membership. Otherwise only members are told, with true, plus the creator with false if
	 * the creator is not a member. One packet object is reused, and logPacket is cleared after the
	 * first send.
	 */
	private void notifyToMembers(ConferenceDefinition conferenceDefinition, String xml)
	{
		PacketHandler p_handler = new PacketHandler();
		if(ConferenceDefinition.openListFlag || conferenceDefinition.conference_type.equals(ConferenceDefinition.type_streaming))
		{
			Enumeration e = MessengerServer.userTable.elements();
			while(e.hasMoreElements())
			{
				SessionManager sessionManager = (SessionManager)e.nextElement();
				if(sessionManager == null || sessionManager.proxyChannel != null) continue;

				p_handler.setCommand(NFProtocol.NOTIFY);
				p_handler.putString("conference");
				p_handler.putString(sessionManager.key);
				p_handler.putString(sessionManager.key);
				p_handler.putString(xml);
				p_handler.putString(String.valueOf(conferenceDefinition.hasMember(sessionManager.key)));
				
				sessionManager.sendPacket(p_handler);
				p_handler.logPacket = false;
			}
		}
		else
		{
			for(int i = 0; i < conferenceDefinition.membersVector.size(); i++)
			{
				UserChannelInfo member = (UserChannelInfo)conferenceDefinition.membersVector.elementAt(i);
				String user_key = member.user_key;
				SessionManager sessionManager = (SessionManager)MessengerServer.userTable.get(user_key);
				if(sessionManager == null || sessionManager.proxyChannel != null) continue;

				p_handler.setCommand(NFProtocol.NOTIFY);
				p_handler.putString("conference");
				p_handler.putString(user_key);
				p_handler.putString(user_key);
				p_handler.putString(xml);
				p_handler.putString(String.valueOf(true));
				
				sessionManager.sendPacket(p_handler);
				p_handler.logPacket = false;
			}
			
			if(!conferenceDefinition.hasMember(conferenceDefinition.creator_key))
			{
				SessionManager sessionManager = (SessionManager)MessengerServer.userTable.get(conferenceDefinition.creator_key);
				if(sessionManager == null || sessionManager.proxyChannel != null) return;

				p_handler.setCommand(NFProtocol.NOTIFY);
				p_handler.putString("conference");
				p_handler.putString(conferenceDefinition.creator_key);
				p_handler.putString(conferenceDefinition.creator_key);
				p_handler.putString(xml);
				p_handler.putString(String.valueOf(false));
				
				sessionManager.sendPacket(p_handler);
			}
		}
	}
}
