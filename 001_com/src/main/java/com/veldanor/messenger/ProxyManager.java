/*
 * Serves one connected messenger client on the proxy. It answers some requests locally, forwards
 * others over the shared uplink ProxyServer.proxyChannel, and relays to other sessions it finds in
 * ProxyServer.userTable by user key. HandlePacket routes each command to a handler, which reads
 * the remaining fields from the inherited packet_handler and then reuses that same object to build
 * the reply or forwarded packet, so fields must be read before setCommand starts a new packet.
 * Presence and note traffic goes straight to sessions on this proxy, while the packet also goes
 * upstream for users on other proxies. close tears the session down, removes it from the shared
 * tables and, unless a duplicate login displaced it, reports the logout and broadcasts offline
 * presence.
 */
package com.veldanor.messenger;

import com.veldanor.messenger.common.ErrorMsg;
import com.veldanor.messenger.common.LogManager;
import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.common.SecureSocketChannel;
import com.veldanor.messenger.common.SocketChannelHandler;
import com.veldanor.messenger.common.TraceManager;
import com.veldanor.messenger.common.XMLBuilder;
import com.veldanor.messenger.conference.ConferenceDefinition;
import com.veldanor.messenger.database.DBOrganization;
import com.veldanor.messenger.database.DBUser;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class ProxyManager extends SocketChannelHandler
{
	public DBUser db_user;
	/**
	 * Sent upstream ahead of the login fields and used as this session's key in
	 * ProxyServer.waitingUsers, which close clears.
	 */
	public String nounce = null;
	/**
	 * Created by the first SetPingTimer request and cancelled in close.
	 */
	private PingTimerTask pingTask = null;
	/**
	 * Starts offline; setStatus changes it, and close compares it with OffLine to decide whether
	 * an offline broadcast is needed.
	 */
	public String user_status = SessionManager.OffLine;

	/**
	 * Set only by send_MessengerLogoutIndication, just before it calls close, so close skips the
	 * uplink logout and the presence broadcast.
	 */
	protected boolean duplicateFlag = false;

	public String user_ip;
	/**
	 * Captured once, when the session object is constructed.
	 */
	public String login_time = LogManager.getCurrentDateString();
	/**
	 * Compared in handle_PUBLISH so presence only reaches sessions with the same value; while
	 * null, PUBLISH updates the status but neither broadcasts nor forwards.
	 */
	String top_group;
	
	String phone_user;//the other party of a call (3201)
	
	public ProxyManager(SelectorThread selectorThread, SecureSocketChannel safeChannel)
	{
		// Registers with the selector thread's selector; the ciphers set up for the secure channel
		// are then copied so this handler reuses that channel's encryption state.
		super(selectorThread.selector, safeChannel.channel);

		this.readCipher = safeChannel.readCipher;
		this.writeCipher = safeChannel.writeCipher;
		// Remote address of the client socket, kept as text.
		this.user_ip = channel.socket().getInetAddress().getHostAddress();
	}

	public String toString() 
	{
		return "ProxyManager["+key+"]";
	}

	public void close()
	{
		// The check and the base close happen under the lock, so two concurrent close calls cannot
		// both run the base close.
		synchronized(this)
		{
			if(channel == null)
				return;

			super.close();
		}

		// Cleanup of the shared tables runs outside the lock; remove on the key-based table
		// returns null when the session never logged in, which skips all notification below.
		ProxyServer.waitingUsers.remove(nounce);

		if(pingTask != null)
		{
			pingTask.cancel();
		}

		ProxyManager thisObject = (ProxyManager) ProxyServer.userTable.remove(key);

		if(thisObject != null)
		{
			String log = this.toString()+" Logout Proxy Server";
			LogManager.println(LogManager.logDebug, log);
			TraceManager.putEvent(log);

			// The broadcast below runs after this session left userTable, so it never notifies
			// itself.
			if(!duplicateFlag)//logout indication already sent for duplicate login
			{
				packet_handler.setCommand(NFProtocol.MessengerLogoutIndication);
				packet_handler.putString(key);
				if(ProxyServer.proxyChannel != null)//the uplink may be down; local users are still told
					ProxyServer.proxyChannel.sendPacket(packet_handler);

				if(user_status.equals(SessionManager.OffLine) == false)
				{
					//Notify Offline Status
					setStatus(SessionManager.OffLine);

					XMLBuilder xmlBuilder = new XMLBuilder();
					xmlBuilder.startElement("presence").closeElement();
					xmlBuilder.startElement("resource");
					xmlBuilder.putAttribute("key", key);
					xmlBuilder.putAttribute("status", user_status);
					xmlBuilder.endElement(null);
					xmlBuilder.endElement("presence");
					String notify_xml = xmlBuilder.toString();

					Enumeration e = ProxyServer.userTable.elements();
					// Per-recipient logging is turned off for the loop and turned back on
					// afterwards.
					packet_handler.logPacket = false;
					while(e.hasMoreElements())
					{
						ProxyManager proxyManager = (ProxyManager)e.nextElement();
						if(proxyManager == null)
							continue;

						packet_handler.setCommand(NFProtocol.NOTIFY);
						packet_handler.putString("presence");
						packet_handler.putString(proxyManager.key); // to
						packet_handler.putString(key);
						packet_handler.putString(notify_xml);
						proxyManager.sendPacket(packet_handler);
					}
					packet_handler.logPacket = true;
				}
			}
		}
	}

	public void HandlePacket(PacketHandler packet_handler)
	{
		try
		{
			// Any exception from a handler, such as a parse failure, is caught below and logged,
			// so one bad packet does not leave this method.
			super.HandlePacket(packet_handler);

			int command = packet_handler.getCommand();

			switch(command)
			{
			case NFProtocol.MessengerLoginRequest	: handle_MessengerLoginRequest(); break;

			case NFProtocol.MessengerLogoutIndication	: close(); break;
			case NFProtocol.PingTimer	: break; //ignorable

			case NFProtocol.SetPingTimer	: handle_SetPingTimer(); break;

			case NFProtocol.UserMessageIndication:		handle_UserMessageIndication(); break;
			
			case NFProtocol.DownloadURLRequest:			
			case NFProtocol.GroupInsertIndication:		
			case NFProtocol.GroupDeleteIndication:	
			case NFProtocol.GroupUpdateIndication:	
			case NFProtocol.BuddyFindRequest:	forward_proxy_packet(); break;

			case NFProtocol.SUBSCRIBE:			handle_SUBSCRIBE(); break;

			case NFProtocol.PUBLISH:				handle_PUBLISH(); break;

			case NFProtocol.ButtonListRequest:		
			case NFProtocol.ButtonImageRequest:			
			case NFProtocol.BuddyInsertIndication:			
			case NFProtocol.BuddyDeleteIndication:		
			case NFProtocol.BuddyUpdateIndication:		
			case NFProtocol.BuddyAcceptIndication:		
			case NFProtocol.BuddyRejectIndication:			
			case NFProtocol.ResourceGroupUpdateIndication:			
			case NFProtocol.ResourceDeleteIndication:			
			case NFProtocol.PhoneBookInsertIndication:			
			case NFProtocol.PhoneBookDeleteIndication:			
			case NFProtocol.PhoneBookUpdateIndication:		
			case NFProtocol.PhoneBookQueryRequest:								
			case NFProtocol.PhoneStartIndication:
			case NFProtocol.PhoneStopIndication:
			case NFProtocol.PhoneLogIndication:
			case NFProtocol.LogListRequest:
			case NFProtocol.LogDeleteIndication:
			case NFProtocol.NotesListRequest:
			case NFProtocol.NoteRecvIndication:
			case NFProtocol.NoteReadConfirmIndication:
			case NFProtocol.ConferenceCreateRequest:
			case NFProtocol.ConferenceDeleteRequest:
			case NFProtocol.ConferenceUpdateRequest:
			case NFProtocol.ConferenceUserQueryRequest:		forward_packet(); break;

			case NFProtocol.UserUpdateIndication:			handle_UserUpdateIndication(); break;
						
			case NFProtocol.NoteSendIndication:	    handle_NoteSendIndication(); break;
			case NFProtocol.NoteReadIndication:		handle_NoteReadIndication(); break;

			case NFProtocol.TurnServerRequest:			handle_TurnServerRequest(); break;
			case NFProtocol.ConferenceInfoRequest:		handle_ConferenceInfoRequest(); break;
			case NFProtocol.ConferenceServerRequest:	handle_ConferenceServerRequest(); break;

			default:
				LogManager.println(LogManager.logMessage, "[Packet Header Parse Error]" + packet_handler.returnString());
				break;
			}
		}
		catch(Exception ex)
		{
			LogManager.printStackTrace(ex);
		}
	}

	/**
	 * Replies with MessengerLoginError and SERVER_PROCESS_ALARM when there is no uplink; otherwise
	 * it forwards the credentials with nounce prepended, so the upstream answer can be matched to
	 * this waiting session.
	 */
	public void handle_MessengerLoginRequest()
	{
        String user_key	= packet_handler.getString();
        String password_key	= packet_handler.getString();
        String client_version = packet_handler.getString();
        if(ProxyServer.proxyChannel == null)
        {
        	packet_handler.setCommand(NFProtocol.MessengerLoginError);
            packet_handler.putString(user_key);
            packet_handler.putString(ErrorMsg.SERVER_PROCESS_ALARM);
        	sendPacket(packet_handler);
        	return;
        }
        
        packet_handler.setCommand(NFProtocol.MessengerLoginRequest);
        packet_handler.putString(nounce);//To ProxyServer
        packet_handler.putString(user_key);
        packet_handler.putString(password_key);//To ProxyServer
        packet_handler.putString(client_version);//To ProxyServer
        ProxyServer.proxyChannel.sendPacket(packet_handler);
    }

	/**
	 * Sets duplicateFlag before close, so close skips its own logout indication and offline
	 * broadcast for a session that was only displaced.
	 */
	public void send_MessengerLogoutIndication()
	{
		packet_handler.setCommand(NFProtocol.MessengerLogoutIndication);
		packet_handler.putString(key);
		packet_handler.putString(ErrorMsg.DUPLICATE_USER_LOGIN_ERROR);
		this.sendPacket(packet_handler);

		duplicateFlag = true;

		close();
	}

	/**
	 * Only the first request takes effect. The interval is in seconds, so "30" schedules the task
	 * at 30000 ms and then every 30000 ms. A non-numeric value throws, and HandlePacket logs it.
	 */
	public void handle_SetPingTimer()
	{
		if(pingTask != null)
			return;

		long interval = Long.parseLong(packet_handler.getString());

		pingTask = new PingTimerTask();
		ProxyServer.pingTimer.schedule(pingTask, interval * 1000, interval * 1000);
	}
	
	/**
	 * Conference subscriptions are answered locally from ProxyConnector's table; any other event
	 * is sent upstream as received.
	 */
	public void handle_SUBSCRIBE()
	{
		String event = packet_handler.getString();
		String watcher = packet_handler.getString();
		String resource = packet_handler.getString();
		
		if(event.equals("conference"))
		{
			Enumeration e = ProxyConnector.getConferenceTable().elements();
			
			while(e.hasMoreElements())
			{
				ConferenceDefinition conferenceDefinition = (ConferenceDefinition)e.nextElement();
				
				// A conference is listed if open listing is on, if it is a streaming conference,
				// or if this user is a member or its creator. Each match gets its own NOTIFY,
				// whose last field is the membership flag as "true" or "false".
				if(ConferenceDefinition.openListFlag || conferenceDefinition.conference_type.equals(ConferenceDefinition.type_streaming)
						|| conferenceDefinition.hasMember(key) || conferenceDefinition.creator_key.equals(key))
				{
					XMLBuilder xmlBuilder = new XMLBuilder();

					xmlBuilder.startElement(ConferenceDefinition.listXML).closeElement();

					conferenceDefinition.appendListXML(xmlBuilder);

					xmlBuilder.endElement(ConferenceDefinition.listXML);
					
					packet_handler.setCommand(NFProtocol.NOTIFY);
                    packet_handler.putString(event);
                    packet_handler.putString(watcher);
                    packet_handler.putString(resource);
                    packet_handler.putString(xmlBuilder.toString());
                    packet_handler.putString(String.valueOf(conferenceDefinition.hasMember(key)));
                    sendPacket(packet_handler);
				}
			}
		}
		else
		{
			ProxyServer.proxyChannel.sendPacket(packet_handler);
		}
	}

	/**
	 * Takes the status attribute from the first resource element of the published XML and stores
	 * it via setStatus. It then sends that XML to other sessions in the same top_group, and
	 * finally forwards a rebuilt PUBLISH upstream.
	 */
	public void handle_PUBLISH()
	{
		String resource = packet_handler.getString();
		String publish_xml = packet_handler.getString();
		
		org.w3c.dom.Document document = XMLBuilder.parseXML(publish_xml);
		org.w3c.dom.NodeList nodes = document.getElementsByTagName("resource");
		org.w3c.dom.Element element = (org.w3c.dom.Element) nodes.item(0);
		
		setStatus(element.getAttribute("status"));

		if(top_group == null)//새로 접속 시 사용자 정보가 아직 안 온 경우
			return;

		Enumeration e = ProxyServer.userTable.elements();
		packet_handler.logPacket = false;
		while(e.hasMoreElements())
		{
			ProxyManager proxyManager = (ProxyManager)e.nextElement();
			if(proxyManager == this)
				continue;

			if(top_group.equals(proxyManager.top_group))//check top group name
			{
				packet_handler.setCommand(NFProtocol.NOTIFY);
				packet_handler.putString("presence");
				packet_handler.putString(proxyManager.key); // to
				packet_handler.putString(resource); // from
				packet_handler.putString(publish_xml);
				proxyManager.sendPacket(packet_handler);
			}
		}
		packet_handler.logPacket = true;
		
		// The broadcast loop reused packet_handler, so the PUBLISH has to be rebuilt from the
		// saved strings before it goes upstream.
		packet_handler.setCommand(NFProtocol.PUBLISH);
		packet_handler.putString(resource);
		packet_handler.putString(publish_xml);
		ProxyServer.proxyChannel.sendPacket(packet_handler);
	}

	/**
	 * Sends the packet upstream unchanged.
	 */
	private void forward_packet()
	{
		ProxyServer.proxyChannel.sendPacket(packet_handler);
	}

	/**
	 * Drains the remaining fields, then rebuilds the same command with this session's key inserted
	 * before them, so the upstream sees which user sent it.
	 */
	private void forward_proxy_packet()
	{
		Vector stringVector = getStringVector(packet_handler);
		packet_handler.setCommand(packet_handler.getCommand());
		packet_handler.putString(key);
		putStringVector(packet_handler, stringVector);
		
		ProxyServer.proxyChannel.sendPacket(packet_handler);
	}
	
	public void handle_NoteSendIndication() //수신자 list 에서 현재 proxy 가 담당하고 있는 사람 처리
	{
		// Sent upstream first, before the fields are consumed below; readers on other proxies are
		// reached that way.
		ProxyServer.proxyChannel.sendPacket(packet_handler);
		
		// Fields one, two and four to seven are skipped; only the third, a comma-separated reader
		// list, is used. For example, "a, b" yields the readers "a" and "b" after trim.
		packet_handler.getString();
		packet_handler.getString();
		String reader_list = packet_handler.getString();
		packet_handler.getString();
		packet_handler.getString();
		packet_handler.getString();
		packet_handler.getString();
		
		StringTokenizer tokenizer = new StringTokenizer(reader_list, ",");
		while(tokenizer.hasMoreElements())
		{
			String reader = tokenizer.nextToken().trim();
			ProxyManager readerManager = (ProxyManager) ProxyServer.userTable.get(reader);
			if(readerManager != null)
				readerManager.sendPacket(packet_handler);
		}
	}
	
	public void handle_NoteReadIndication()//이 proxy 에 접속한 sender 에게만 전달
	{
		// Sent upstream before the sender field is read. A local copy goes only when the sender is
		// connected to this proxy.
		ProxyServer.proxyChannel.sendPacket(packet_handler);
		
		String sender = packet_handler.getString();
		packet_handler.getString();
		packet_handler.getString();
		packet_handler.getString();
		
		ProxyManager toManager = (ProxyManager) ProxyServer.userTable.get(sender);
		if(toManager != null)
			toManager.sendPacket(packet_handler);
	}

	public void handle_UserUpdateIndication()
	{
		// The first field must equal this session's key, otherwise the packet is dropped silently.
		if(!packet_handler.getString().equals(key)) return;//a session updates only its own profile
		ProxyServer.proxyChannel.sendPacket(packet_handler);
		
		String user_key	= key;
		String user_name	= packet_handler.getString();
    	// One field between the name and home is skipped.
    	packet_handler.getString();
    	String home = packet_handler.getString();
    	String office = packet_handler.getString();
    	String handphone = packet_handler.getString();
    	String mail = packet_handler.getString();
    	
		// A local DBUser, not the db_user field, carries the new profile into
		// DBOrganization.updateXML.
		DBUser db_user = new DBUser();
		db_user.user = user_key;
		db_user.name = user_name;
		db_user.home = home;
		db_user.office = office;
		db_user.handphone = handphone;
		db_user.mail = mail;
		
		DBOrganization.updateXML(db_user);
		
		XMLBuilder xmlBuilder = new XMLBuilder();
		xmlBuilder.startElement("presence").closeElement();
		xmlBuilder.startElement("resource");
		xmlBuilder.putAttribute("key", user_key);
		xmlBuilder.putAttribute("name", user_name);
		xmlBuilder.putAttribute(DBUser.MAIL, mail);
		xmlBuilder.putAttribute(DBUser.HOME, home);
		xmlBuilder.putAttribute(DBUser.OFFICE, office);
		xmlBuilder.putAttribute(DBUser.HANDPHONE, handphone);
		xmlBuilder.endElement(null);
		xmlBuilder.endElement("presence");
		String notify_xml = xmlBuilder.toString();

		// Every session gets the profile, including this one. Each recipient gets a freshly built
		// PacketHandler rather than the shared one.
		Enumeration e = ProxyServer.userTable.elements();
		while(e.hasMoreElements())
		{
			ProxyManager pManager = (ProxyManager)e.nextElement();
			PacketHandler p_handler = new PacketHandler();
			p_handler.setCommand(NFProtocol.NOTIFY);
			p_handler.putString("presence");
			p_handler.putString(pManager.key); // to
			p_handler.putString(user_key); // from
			p_handler.putString(notify_xml);
			pManager.sendPacket(p_handler);
		}
	}
	
	/**
	 * Delivers to each key in the comma-separated to list that has a session here. Any key without
	 * a local session triggers one upstream send of the whole packet after the loop. For example,
	 * with "a,b,c" where only a is local, a gets it directly and b and c are reached upstream by a
	 * single send. Tokens are not trimmed.
	 */
	public void handle_UserMessageIndication()
	{
		String from	  = packet_handler.getString();
		String to	  = packet_handler.getString();
		String top_protocol		  = packet_handler.getString();
		String protocol		  = packet_handler.getString();
		if(!from.equals(key)) return;//a session sends only as its own user
		
		if(protocol.equals(String.valueOf(3201)))//전화연결시
		{
			phone_user = to;
			System.out.println(phone_user);
		}
		
		boolean forwardProxy = false;
		StringTokenizer st = new StringTokenizer(to, ",");
		Vector stringVector = null;
		
		while(st.hasMoreTokens())
		{
			String user = st.nextToken();
			ProxyManager toManager = (ProxyManager) ProxyServer.userTable.get(user);
			
			if(toManager != null)
			{
				// When both call parties are on this proxy, the recipient records the caller as
				// well, so each side holds the other's key.
				if(protocol.equals(String.valueOf(3201)))//both ends of a call on this proxy pair here
					toManager.phone_user = from;
				
				// For this protocol, each local recipient gets a new packet that repeats the four
				// header fields and the remaining strings, then appends the VNC address, port and
				// a session key from ProxyServer.
				if("3400".equals(protocol))
				{
					PacketHandler p_handler = new PacketHandler();
					
					p_handler.setCommand(NFProtocol.UserMessageIndication);
					p_handler.putString(from); // from
					p_handler.putString(to);
					p_handler.putString(top_protocol);
					p_handler.putString(protocol);
					
					// The remaining strings are read only once, since reading consumes them; later
					// recipients reuse the same vector.
					if(stringVector == null)
						stringVector = getStringVector(packet_handler);
					
					putStringVector(p_handler, stringVector);
					p_handler.putString(ProxyServer.VNC_IP);
					p_handler.putString(String.valueOf(ProxyServer.VNC_PORT));
					p_handler.putString(String.valueOf(ProxyServer.getSessionKey()));
					toManager.sendPacket(p_handler);
				}
				else
					toManager.sendPacket(packet_handler);
			}
			else
			{
				forwardProxy = true;
			}
		}
		
		if(forwardProxy) ProxyServer.proxyChannel.sendPacket(packet_handler);//for user who is not connected this proxy
	}
	
	/**
	 * Reads strings until getString returns null, so the result is empty when no fields remain.
	 */
	private Vector getStringVector(PacketHandler p_handler)
	{
		Vector v = new Vector();
		while(true)
		{
			String value = packet_handler.getString();
			if(value == null) break;
			v.addElement(value);
		}
		
		return v;
	}
	
	private void putStringVector(PacketHandler p_handler, Vector v)
	{
		for(int i=0; i< v.size(); i++)
		{
			p_handler.putString((String)v.elementAt(i));
		}
	}
	
	/**
	 * Echoes the requested user key with the configured TURN server address and port.
	 */
	public void handle_TurnServerRequest()
	{
		String user_key	= packet_handler.getString();
		
		packet_handler.setCommand(NFProtocol.TurnServerResponse);
		packet_handler.putString(user_key);
		packet_handler.putString(ProxyServer.TURN_IP);
		packet_handler.putString(String.valueOf(ProxyServer.TURN_PORT));
		
		this.sendPacket(packet_handler);
	}

	/**
	 * Answers from ProxyConnector's conference table: ConferenceInfoError with ROOM_FIND_ERROR for
	 * an unknown key, otherwise the stored definition XML.
	 */
	public void handle_ConferenceInfoRequest()
	{
		String user_key = packet_handler.getString();
        String conference_key = packet_handler.getString();

        ConferenceDefinition conferenceDefinition = ProxyConnector.getConference(conference_key);
		if(conferenceDefinition == null)
		{
			packet_handler.setCommand(NFProtocol.ConferenceInfoError);
			packet_handler.putString(user_key);
			packet_handler.putString(conference_key);
			packet_handler.putString(ErrorMsg.ROOM_FIND_ERROR);
			this.sendPacket(packet_handler);
			return;
		}

		packet_handler.setCommand(NFProtocol.ConferenceInfoResponse);
		packet_handler.putString(user_key);
		packet_handler.putString(conference_key);
		packet_handler.putString(conferenceDefinition.conference_definition_xml);
		this.sendPacket(packet_handler);
	}
	
	/**
	 * A known conference returns its name, IP and port. The polling key is answered directly only
	 * when a polling server is configured (IP non-null and port not -1), and forwarded upstream
	 * otherwise. Any other unknown key gets ConferenceServerError.
	 */
	public void handle_ConferenceServerRequest()
	{
        String user_key = packet_handler.getString();
        String conference_key = packet_handler.getString();
        
        ConferenceDefinition conferenceDefinition = ProxyConnector.getConference(conference_key);
        if(conferenceDefinition == null)
        {
    		if(conference_key.equals(ConferenceDefinition.type_polling))//connect to conference polling server
    		{
    			if(ProxyServer.CONFERENCE_IP != null && ProxyServer.CONFERENCE_PORT != -1)
    			{
    				packet_handler.setCommand(NFProtocol.ConferenceServerResponse);
		            packet_handler.putString(user_key);
		            packet_handler.putString(conference_key);
		            packet_handler.putString(ConferenceDefinition.type_polling);
		            packet_handler.putString(ProxyServer.CONFERENCE_IP);
		            packet_handler.putString(String.valueOf(ProxyServer.CONFERENCE_PORT));
		            this.sendPacket(packet_handler);
		            return;
    			}
    			else
    			{
    				forward_packet();
    				return;
    			}
    		}
        	
    		packet_handler.setCommand(NFProtocol.ConferenceServerError);
    		packet_handler.putString(user_key);
    		packet_handler.putString(conference_key);
    		packet_handler.putString(ErrorMsg.ROOM_FIND_ERROR);
    		this.sendPacket(packet_handler);
    		return;
        }
        
        packet_handler.setCommand(NFProtocol.ConferenceServerResponse);
        packet_handler.putString(user_key);
        packet_handler.putString(conference_key);
        packet_handler.putString(conferenceDefinition.conference_name);
        packet_handler.putString(conferenceDefinition.server_ip);
        packet_handler.putString(conferenceDefinition.server_port);
        this.sendPacket(packet_handler);
	}
	
	/**
	 * Updates both the in-memory status and the organization XML entry for this key.
	 */
	void setStatus(String status)
	{
		user_status = status;
		DBOrganization.updateXML(key, user_status);
	}
	
	public String getStatus()
	{
		return user_status;
	}
}
