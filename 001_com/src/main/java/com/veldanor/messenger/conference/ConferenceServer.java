/*
 * Runs the conference server process. init reads conference.ini, binds the listening socket,
 * creates the document folder, opens the database and reloads the stored conferences that have not
 * yet ended. run then starts an RTPServer and hands each accepted connection to its own
 * SocketChannelServant thread, which reads one first packet and takes on the matching role. All
 * threads share the static conference table, database manager, timer and the current
 * socketHandler. The constructor must run before init, because putConference schedules on the
 * timer it creates, and init must run before run, because run accepts on the channel that init
 * binds.
 */
package com.veldanor.messenger.conference;

import com.veldanor.messenger.common.AlarmManager;
import com.veldanor.messenger.common.ErrorMsg;
import com.veldanor.messenger.common.LogManager;
import com.veldanor.messenger.common.MD5Hash;
import com.veldanor.messenger.common.MailManager;
import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.common.SecretManager;
import com.veldanor.messenger.common.SecureSocketChannel;
import com.veldanor.messenger.database.DBManager;
import com.veldanor.messenger.database.DBManagerInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Timer;

import javax.crypto.Cipher;

public class ConferenceServer {

	/**
	 * Bound in init and accepted on in run; calling run without a successful init would use a null
	 * channel.
	 */
	ServerSocketChannel server_channel;

	public static String SERVER_IP;
	public static String SERVER_KEY;
	public static int SERVER_PORT;
	public static String VNC_IP;
	public static int VNC_PORT;
	/**
	 * -1 means no limit; joinConference compares this against the user total from getUserCount.
	 */
	public static int MAX_USER = -1;
	
	public static String DB_DRIVER;
	public static String DB_URL;
	public static String DB_PING;
	public static String DB_PING_SQL;
	
	/**
	 * Last conference id handed out, in milliseconds; getConferenceKey keeps it strictly
	 * increasing.
	 */
	public static long conference_key = 0l;
	/**
	 * Maps each conference_key string to its ConferenceDefinition; every add, remove and lookup in
	 * this class goes through this table.
	 */
	private static Hashtable conferenceTable = new Hashtable();
	
	public static DBManager db_manager;
	/**
	 * Set by the most recent ServerConnectRequest connection and replaced by the next one; it
	 * stays null until then, so every use checks for null first.
	 */
	public static SocketHandler socketHandler;
	public static Timer conferenceTimer;
	
	public static String propertiesPath = "ini" + File.separator + "conference.ini";
	public static String pollingPath = "ini" + File.separator + "polling.xml";
	
	/**
	 * Session keys stay in 32768..65535: session_key 0 gives 32768, 32767 gives 65535, and 32768
	 * wraps back to 32768.
	 */
	public final static int session_base = 32768;
	public static int session_key = 0;

	public ConferenceServer() {
		// A daemon timer, so pending ready and close tasks do not keep the JVM alive on their own.
		conferenceTimer = new Timer("Conference Timer", true);
	}

	public static void main(String[] args) {
		ConferenceServer conferenceServer = new ConferenceServer();
		// init then run, in this order; see the overview.
		conferenceServer.init();
		conferenceServer.run();
	}

	public void init() {
		try {
			ErrorMsg.LoadErrorMsg();
			// Parameters are loaded before the bind because SERVER_PORT comes from the file.
			loadParameter();

			try {
				server_channel = ServerSocketChannel.open();
				server_channel.socket().bind(new InetSocketAddress(SERVER_PORT));
			} catch (IOException e) {
				LogManager.println(LogManager.logDebug, "System exit : " + e.toString());
				// If the port cannot be bound, the process exits.
				System.exit(0);
			}

			// Relative to the working directory; other code builds file paths under this root.
			FileFolder.FILE_ROOT = "document"+File.separator;
			File root_dir = new File(FileFolder.FILE_ROOT);
			if (!root_dir.exists()) {
				root_dir.mkdirs();
			}
			
			db_manager = new DBManager(DB_DRIVER, DB_URL);
			db_manager.open(DB_PING, DB_PING_SQL);
			
			// Both managers are given db_manager, so they are set up only after the database is
			// opened.
			MailManager.Init(db_manager);
			AlarmManager.Init(db_manager);
			
			// Only conferences stored for this server's IP and port are reloaded.
			ConferenceDefinition[] list = db_manager.selectDBConference(SERVER_IP, String.valueOf(SERVER_PORT));
			for(int i=0; i< list.length; i++) {
				// A conference is kept if end_time is "0" (no end) or still in the future; for
				// example, an end 1000 ms ahead gives now - end = -1000 < 0 and is kept. Expired
				// rows are deleted from the database.
				if(list[i].end_time.equals("0") || (System.currentTimeMillis() - Long.parseLong(list[i].end_time) < 0)) {
					putConference(list[i]);
					LogManager.println(LogManager.logDebug, "Conference Setup : " + list[i].conference_name);
				} else 
					db_manager.deleteDBConference(list[i].conference_key);
			}
		} catch (Exception e) {
			LogManager.printStackTrace(e);
		}
	}
	
	/**
	 * Reads the properties file into the static settings. The two log flags are set before
	 * LogManager.Open and before any logging; a missing flag parses as false. Defaults are port
	 * 8003, VNC port 5900, polling 30 and 4, security mode 0, and the local host address for both
	 * IPs.
	 */
	public static void loadParameter() throws FileNotFoundException, IOException {
		Properties p = new Properties();
		FileInputStream fis = new FileInputStream(propertiesPath);
		p.load(fis);
		fis.close();

		LogManager.logMessage = Boolean.valueOf(p.getProperty("log.message"));
		LogManager.logDebug = Boolean.valueOf(p.getProperty("log.debug"));
		
		LogManager.Open();
		
		SERVER_IP = p.getProperty("conference.ip", InetAddress.getLocalHost().getHostAddress());
		SERVER_PORT = Integer.parseInt(p.getProperty("conference.port", "8003"));
		SERVER_KEY = p.getProperty("conference.key");
		VNC_IP = p.getProperty("vnc.ip", InetAddress.getLocalHost().getHostAddress());
		VNC_PORT = Integer.parseInt(p.getProperty("vnc.port", "5900"));
		try {
		String value = p.getProperty("conference.max_user");
		if(value != null)
			MAX_USER = Integer.parseInt(value);
		} catch (Exception e) {
			LogManager.printStackTrace(e);
		}

		ChannelSelector.pollingTime = Integer.parseInt(p.getProperty("polling.time", "30"));
		ChannelSelector.pollingMax = Integer.parseInt(p.getProperty("polling.max", "4"));

		DB_DRIVER = p.getProperty("db.driver");
		DB_URL = p.getProperty("db.url"); 
		DB_PING = p.getProperty("db.ping");
		DB_PING_SQL = p.getProperty("db.ping.sql"); 
		
		LogManager.println(LogManager.logDebug, "SERVER_IP : " + SERVER_IP);
		LogManager.println(LogManager.logDebug, "SERVER_PORT : " + SERVER_PORT);
		LogManager.println(LogManager.logDebug, "VNC_IP : " + VNC_IP);
		LogManager.println(LogManager.logDebug, "VNC_PORT : " + VNC_PORT);

		// These buffer sizes are fixed text in the log, not values read from the file.
		LogManager.println(LogManager.logDebug, "MESSAGE READ BUFFER : 4096");
		LogManager.println(LogManager.logDebug, "MESSAGE SEND BUFFER : 4096");

		LogManager.println(LogManager.logDebug, "AUDIO READ BUFFER : 4096");
		LogManager.println(LogManager.logDebug, "AUDIO SEND BUFFER : 4096");

		LogManager.println(LogManager.logDebug, "VIDEO READ BUFFER : 8192");
		LogManager.println(LogManager.logDebug, "VIDEO SEND BUFFER : 8192");

		LogManager.println(LogManager.logDebug, "FILE READ BUFFER : 4096");
		LogManager.println(LogManager.logDebug, "FILE SEND BUFFER : 4096");
		
		LogManager.println(LogManager.logDebug, "DB DRIVER : " + DB_DRIVER);
		LogManager.println(LogManager.logDebug, "DB URL : " + DB_URL);
		LogManager.println(LogManager.logDebug, "DB PING : " + DB_PING);
		LogManager.println(LogManager.logDebug, "DB PING SQL : " + DB_PING_SQL); 
		
		SecretManager.mode = Integer.parseInt(p.getProperty("security.mode", String.valueOf(0)));
		LogManager.println(LogManager.logDebug, "Security Mode : " + SecretManager.mode); 
	}
	
	/**
	 * Returns the whole properties file as one string in the platform charset; writeParameterFile
	 * overwrites the same file with a given string.
	 */
	public static String readParameterFile() throws FileNotFoundException, IOException {
		FileInputStream fis = new FileInputStream(propertiesPath);
		byte[] buf = new byte[fis.available()];
		fis.read(buf);
		fis.close();
		return new String(buf);
	}
	
	public static void writeParameterFile(String properties) throws FileNotFoundException, IOException {
		FileOutputStream fos = new FileOutputStream(propertiesPath);
		byte[] buf = properties.getBytes();
		fos.write(buf);
		fos.close();
	}

	/**
	 * The RTP server gets the same host and port values as the control listener. Each accepted
	 * socket gets keep-alive and its own servant thread. The loop ends only on an IOException,
	 * which exits the process.
	 */
	public void run() {

		try {
			RTPServer rtpServer = new RTPServer();
			rtpServer.host = SERVER_IP;
			rtpServer.port = SERVER_PORT;
			rtpServer.start();

			while (true) {
				SocketChannel socket_channel = server_channel.accept();
				socket_channel.socket().setKeepAlive(true);
				SocketChannelServant servant = new SocketChannelServant(socket_channel);
				servant.start();
			}
		} catch(IOException e) {
			LogManager.printStackTrace(e);
			System.exit(0);
		}

	}

	/**
	 * Synchronized so that concurrent callers get distinct ids: if the last key was 1000 and the
	 * clock still reads 1000, the new key is 1001, returned as "1001@<ip>#<port>".
	 */
	synchronized static public String getConferenceKey() {
		long time_id = System.currentTimeMillis();
		if (time_id <= conference_key) {
			time_id = conference_key + 1;
		}
		conference_key = time_id;
		return conference_key + "@" +SERVER_IP+"#"+SERVER_PORT;
	}
	
	/**
	 * Synchronized so that the counter increment and the wrap are not interleaved between threads.
	 */
	synchronized static public int getSessionKey() {
		return session_base + ((session_key++)%session_base);
	}
	
	/**
	 * Sums member lists across all conferences; a conference without a ChannelSelector counts as
	 * zero.
	 */
	static public int getUserCount() {
		int count = 0;
		ConferenceDefinition conference;
		Enumeration e = conferenceTable.elements();
		while(e.hasMoreElements()) {
			conference = (ConferenceDefinition) e.nextElement();
			if(conference.channelSelector != null)
				count += conference.channelSelector.memberList.size();
		}
		return count;
	}
	
	/**
	 * Registers a conference and schedules its timers. Replacing an entry under the same key
	 * cancels the old ready and close tasks first, and the previous entry (or null) is returned. A
	 * start_time of "0" or one in the past fires ready at once; for example, a start 5000 ms ahead
	 * fires after 5000 ms. A close task is scheduled only when end_time is not "0".
	 */
	static public ConferenceDefinition putConference(ConferenceDefinition conferenceDefinition) {
		ConferenceDefinition oldConference = (ConferenceDefinition)conferenceTable.put(conferenceDefinition.conference_key, conferenceDefinition);
		if(oldConference != null) {
			if(oldConference.readyTask !=null)
				oldConference.readyTask.cancel();
			if(oldConference.closeTask !=null)
				oldConference.closeTask.cancel();
		}
		long delay = 0l;
		if(!conferenceDefinition.start_time.equals("0")) {
			delay = Long.parseLong(conferenceDefinition.start_time) - System.currentTimeMillis();
			if(delay < 0)
				delay = 0l;
		}
		// event 0: conference ready
		ConferenceTimerTask task = new ConferenceTimerTask(ChannelSelector.ReadyEvent, conferenceDefinition);
		conferenceDefinition.readyTask = task;
		conferenceTimer.schedule(task, delay);
		if(!conferenceDefinition.end_time.equals("0")) {
			delay = Long.parseLong(conferenceDefinition.end_time) - System.currentTimeMillis();
			if(delay < 0)
				delay = 0l;
			// event 1: conference closed
			task = new ConferenceTimerTask(ChannelSelector.CloseEvent, conferenceDefinition);
			conferenceDefinition.closeTask = task;
			conferenceTimer.schedule(task, delay);
		}
		return oldConference;
	}

	/**
	 * Marks the conference closed, notifies the socketHandler and cancels all three timer tasks.
	 * The database row is deleted only for conferences with a real start_time, not "0". Returns
	 * the removed entry, or null if the key was absent.
	 */
	static public ConferenceDefinition removeConference(String conference_key) {
		ConferenceDefinition conferenceDefinition = (ConferenceDefinition)conferenceTable.remove(conference_key);
		if(conferenceDefinition != null) {
			conferenceDefinition.status = ConferenceDefinition.status_closed;
			if(socketHandler != null)
				socketHandler.sendConferenceStatusIndication(conference_key, conferenceDefinition.status);
			if(!conferenceDefinition.start_time.equals("0") && db_manager != null)
				db_manager.deleteDBConference(conferenceDefinition.conference_key);
			if(conferenceDefinition.readyTask !=null)
				conferenceDefinition.readyTask.cancel();
			if(conferenceDefinition.alarmTask !=null)
				conferenceDefinition.alarmTask.cancel();
			if(conferenceDefinition.closeTask !=null)
				conferenceDefinition.closeTask.cancel();
		}
		return conferenceDefinition;
	}

	static public ConferenceDefinition getConference(String conference_key) {
		ConferenceDefinition conference = (ConferenceDefinition)conferenceTable.get(conference_key);
		// When type_polling is asked for and has no entry, a new conference is built from
		// polling.xml under a freshly generated key, registered with timers, and announced to the
		// socketHandler as a ConferenceCreateResponse; any failure returns null.
		if(conference == null && conference_key.equals(ConferenceDefinition.type_polling)) {
			try {
				FileInputStream fis = new FileInputStream(pollingPath);
				byte[] tmp = new byte[fis.available()];
				fis.read(tmp);
				fis.close();
				String xml = new String(tmp, "UTF-8");
				conference = ConferenceDefinition.getInstance(getConferenceKey(), xml);
				conference.server_ip = SERVER_IP;
				conference.server_port = String.valueOf(SERVER_PORT);
				ConferenceServer.putConference(conference);
				PacketHandler p_handler = new PacketHandler();
				p_handler.setCommand(NFProtocol.ConferenceCreateResponse);
				p_handler.putString(conference.creator_key);
				p_handler.putString(conference.conference_name);
				p_handler.putString(ConferenceDefinition.type_polling);
				p_handler.putString(conference.server_ip);
				p_handler.putString(conference.server_port);
				p_handler.putString(conference.getStartTime(conference.creator_key));
				p_handler.putString(xml);
				if(socketHandler != null)
					socketHandler.sendPacket(p_handler);
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		}
		return conference;
	}
	
	/**
	 * Reads six strings from the join packet in a fixed order. On refusal it rewrites p_handler
	 * into a ConferenceJoinError packet for the caller to send and returns null. The checks run in
	 * this order: capacity, lookup, start time, membership.
	 */
	static public UserChannelInfo joinConference(ConferenceDefinition conferenceDefinition, PacketHandler p_handler, Cipher readCipher, Cipher writeCipher) {
		String user_key = p_handler.getString();
		String user_name = p_handler.getString();
		String user_uri = p_handler.getString();
		String conference_key = p_handler.getString();
		String audioFlag = p_handler.getString();
		String videoFlag = p_handler.getString();
		try {
		
		// With MAX_USER 10 and 10 users already connected, the join is refused.
		if(MAX_USER != -1 && MAX_USER <= ConferenceServer.getUserCount()) {
			p_handler.setCommand(NFProtocol.ConferenceJoinError);
			p_handler.putString(user_key);
			p_handler.putString(conference_key);
			p_handler.putString(ErrorMsg.MAX_USER_ERROR);
			return null;
		}
		
		if(conferenceDefinition == null) {
			conferenceDefinition = ConferenceServer.getConference(conference_key);
			if(conferenceDefinition == null) {
				p_handler.setCommand(NFProtocol.ConferenceJoinError);
				p_handler.putString(user_key);
				p_handler.putString(conference_key);
				p_handler.putString(ErrorMsg.ROOM_FIND_ERROR);
				return null;
			} else if (conferenceDefinition.getStartTime() > (System.currentTimeMillis() + 10*60*1000)) {
				p_handler.setCommand(NFProtocol.ConferenceJoinError);
				p_handler.putString(user_key);
				p_handler.putString(conference_key);
				p_handler.putString(ErrorMsg.ROOM_SERVICE_TIME_ERROR);
				return null;
			}
		}
	
		UserChannelInfo member = conferenceDefinition.getMember(user_key);
		// Unknown users join streaming and open conferences as visitors and polling conferences as
		// members, all marked deleteOnExit; any other conference refuses them.
		if(member == null) {
			if(conferenceDefinition.conference_type.equals(ConferenceDefinition.type_streaming)) {
				member = new UserChannelInfo(user_key, UserChannelInfo.visitorMode);
				member.deleteOnExit = true;
				member.user_name = user_name;
				conferenceDefinition.membersVector.addElement(member);
			} else if(conferenceDefinition.conference_type.equals(ConferenceDefinition.type_polling)) {
				member = new UserChannelInfo(user_key, UserChannelInfo.memberMode);
				member.deleteOnExit = true;
				member.user_name = user_name;
				conferenceDefinition.membersVector.addElement(member);
			} else if(conferenceDefinition.openFlag == true) {
				member = new UserChannelInfo(user_key, UserChannelInfo.visitorMode);
				member.deleteOnExit = true;
				member.user_name = user_name;
				conferenceDefinition.membersVector.addElement(member);
			} else {
				p_handler.setCommand(NFProtocol.ConferenceJoinError);
				p_handler.putString(user_key);
				p_handler.putString(conference_key);
				p_handler.putString(ErrorMsg.ROOM_MEMBER_ERROR);
				return null;			
			}
		}
		ChannelSelector channelSelector = conferenceDefinition.channelSelector;
		// The first joiner's connection ciphers go to the new selector.
		if(channelSelector == null) {
			channelSelector = new ChannelSelector(conferenceDefinition, getSessionKey());
			channelSelector.readCipher = readCipher;
			channelSelector.writeCipher = writeCipher;
			channelSelector.start();
		}
		// These fields are refreshed on every join, including for users who were already members.
		member.user_uri = user_uri;
		member.user_name = user_name;
		member.audioFlag = audioFlag;
		member.videoFlag = videoFlag;
		member.channel = channelSelector;
		return member;
		} catch (Exception e) {
			e.printStackTrace();
			p_handler.setCommand(NFProtocol.ConferenceJoinError);
			p_handler.putString(user_key);
			p_handler.putString(conference_key);
			p_handler.putString(ErrorMsg.CONFERENCE_SESSION_ERROR);
		}
		return null;
	}

	/**
	 * Looks the member up through the given selector or, if null, through the conference's
	 * selector; returns null if the conference or its selector is missing.
	 */
	static public UserChannelInfo joinAdditional(ChannelSelector channelSelector, String user_key, String conference_key, int channelFlag) {
		if(channelSelector == null) {
			ConferenceDefinition conferenceDefinition = getConference(conference_key);
			if(conferenceDefinition == null || conferenceDefinition.channelSelector == null) {
				return null;
			} else {
				return conferenceDefinition.channelSelector.getMember(user_key);
			}
		} else {
			return channelSelector.getMember(user_key);
		}
	}
	
	/**
	 * Opens a connection to the proxy host and port and sends a SecureKeyRequest carrying
	 * "AES128", the conference key and a "channel:" tag with the local socket address.
	 * proxy.channel must already be set.
	 */
	static public SecureSocketChannel connect(ProxyChannelInfo proxy) throws IOException {
		SocketChannel channel = SocketChannel.open(new InetSocketAddress(proxy.host, proxy.port));
		SecureSocketChannel safeChannel = new SecureSocketChannel(channel);

		PacketHandler p_handler = new PacketHandler();
		p_handler.setCommand(NFProtocol.SecureKeyRequest);
		p_handler.putString("AES128");
		p_handler.putString(proxy.channel.conference_key);
		p_handler.putString("channel:" + channel.socket().getLocalSocketAddress());
		safeChannel.sendPacket(p_handler);
		
		return safeChannel;
	}
	
	/**
	 * Returns the live table itself, so callers see and share later changes.
	 */
	static public Hashtable getConferenceTable() {
		return conferenceTable;
	}
	
	/**
	 * One thread per accepted connection; the first packet decides whether the thread runs a
	 * handler loop itself or registers the socket with a ChannelSelector and finishes.
	 */
	class SocketChannelServant extends Thread {

		SocketChannel socket_channel = null;
		SecureSocketChannel secureChannel = null;
		PacketHandler p_handler = null;
		
		public SocketChannelServant(SocketChannel socket_channel) {
			super();
			this.socket_channel = socket_channel;
		}
		
		public void run() {
			try {
				secureChannel = new SecureSocketChannel(socket_channel);
				
				// Unknown commands are logged and the connection is closed; exceptions also close
				// it.
				p_handler = secureChannel.readPacket();

				int command = p_handler.getCommand();
				
				switch (command) {

				case NFProtocol.ServerConnectRequest:
					handle_ServerConnectRequest();
					break;
					
				case NFProtocol.HttpConnectRequest:
					handle_HttpConnectRequest();
					break;
					
				case NFProtocol.MonitorOpenRequest:
					handle_MonitorOpenRequest();
					break;
					
				case NFProtocol.ConferenceJoinRequest:
					handle_ConferenceJoinRequest(null);
					break;
					
				case NFProtocol.ConferenceJoinAdditional:
					handle_ConferenceJoinAdditional();
					break;
					
				case NFProtocol.ProxyJoinRequest:
					handle_ProxyJoinRequest();
					break;
					
				default:
					LogManager.println(LogManager.logMessage, "[Packet Header Parse Error]" + p_handler.returnString());
					secureChannel.close();
					break;
				}
			} catch (Exception e) {
				LogManager.printStackTrace(e);
				secureChannel.close();
			}
		}

		/**
		 * Skips two strings and echoes a response. This thread then runs the SocketHandler loop,
		 * and that handler replaces any earlier global socketHandler.
		 */
		public void handle_ServerConnectRequest() throws Exception {
			p_handler.getString();
			p_handler.getString();
			p_handler.setCommand(NFProtocol.ServerConnectResponse);
			secureChannel.sendPacket(p_handler);
			Thread.currentThread().setName("SocketHandler-"+Thread.currentThread().getId());
			SocketHandler socketHandler = new SocketHandler(socket_channel);
			ConferenceServer.socketHandler = socketHandler;
			socketHandler.run();	
		}
		
		/**
		 * Same handshake as the server connect, after which this thread runs the HttpServant.
		 */
		public void handle_HttpConnectRequest() throws Exception {
			p_handler.getString();
			p_handler.getString();
			p_handler.setCommand(NFProtocol.HttpConnectResponse);
			secureChannel.sendPacket(p_handler);
			Thread.currentThread().setName("HttpServant-"+Thread.currentThread().getId());
			HttpServant httpServant = new HttpServant(socket_channel);
			httpServant.run();
		}

		/**
		 * When member is null, p_handler already holds the error packet. A proxy is linked to the
		 * member's selector under proxy.toString(). The socket is then registered as the control
		 * channel.
		 */
		synchronized public void handle_ConferenceJoinRequest(ProxyChannelInfo proxy) throws Exception {
			
			UserChannelInfo member = joinConference(null, p_handler, secureChannel.readCipher, secureChannel.writeCipher);
			if(member == null) {
				secureChannel.sendPacket(p_handler);
				return;
			}

			if(proxy != null) {
				proxy.channel = member.channel;
				proxy.channel.proxyList.put(proxy.toString(), proxy);
				member.proxy = proxy;
			}

			member.channel.register_channel(member, ChannelSelector.ControlChannel, socket_channel);
			return;
		}
		
		/**
		 * Reads the user, the conference and the numeric channel flag; the connection is closed if
		 * the conference, its selector or the member is missing.
		 */
		public void handle_ConferenceJoinAdditional() throws Exception {
			String user_key = p_handler.getString();
			String conference_key = p_handler.getString();
			int channelFlag = Integer.parseInt(p_handler.getString());

			ConferenceDefinition conferenceDefinition = getConference(conference_key);
			if(conferenceDefinition == null || conferenceDefinition.channelSelector == null) {
				secureChannel.close();
				return;
			}
			
			UserChannelInfo member = conferenceDefinition.channelSelector.getMember(user_key);
			if(member == null) {
				secureChannel.close();
				return;
			}
			
			// channel flag 4 is the file channel
			if(channelFlag == ChannelSelector.FileShareChannel) {
				new FileServant(member, secureChannel, false).run();
			} else {
				conferenceDefinition.channelSelector.register_channel(member, channelFlag, socket_channel);
			}
		}
		
		/**
		 * The first packet carries the proxy host and port. After the response, a second packet
		 * must be a join or join-additional request; anything else closes the connection.
		 */
		synchronized public void handle_ProxyJoinRequest() throws Exception {
			String host = p_handler.getString();
			int port = Integer.parseInt(p_handler.getString());
			
			p_handler.setCommand(NFProtocol.ProxyJoinResponse);
			secureChannel.sendPacket(p_handler);
			
			p_handler = secureChannel.readPacket();
			if(p_handler.getCommand() == NFProtocol.ConferenceJoinRequest) {
				ProxyChannelInfo proxyInfo = new ProxyChannelInfo(host, port);
				handle_ConferenceJoinRequest(proxyInfo);
			} else if(p_handler.getCommand() == NFProtocol.ConferenceJoinAdditional) {
				handle_ConferenceJoinAdditional();
			} else {
				secureChannel.close();
			}
		}

		/**
		 * Challenge and response: the nonce is the current time in milliseconds, and the client
		 * must reply with the user and MD5("user:password:nonce"); for example, user "u", stored
		 * password "p" and nonce "123" give the hash of "u:p:123". On success the nonce is echoed
		 * and this thread runs the ConferenceManager.
		 */
		public void handle_MonitorOpenRequest() throws Exception {
			String nounce = String.valueOf(System.currentTimeMillis()); 
			p_handler = new PacketHandler();
			p_handler.setCommand(NFProtocol.MessengerNounceRequest);
			p_handler.putString(nounce);
			secureChannel.sendPacket(p_handler);
			
			p_handler = secureChannel.readPacket();
			int command = p_handler.getCommand();
			if(command != NFProtocol.MessengerNounceResponse) {
				return;
			}
			
			String user = p_handler.getString();
			String password = p_handler.getString();
			DBManagerInfo managerInfo = db_manager.selectManager(user);
			if(managerInfo == null || !MD5Hash.hash(user + ":" + managerInfo.password + ":" + nounce).equals(password)) {
				p_handler.setCommand(NFProtocol.MonitorOpenError);
				p_handler.putString(managerInfo == null ? ErrorMsg.USER_FIND_ERROR : ErrorMsg.PASSWD_ERROR);
				secureChannel.sendPacket(p_handler);
				secureChannel.close();
				return;
			}
			
			p_handler.setCommand(NFProtocol.MonitorOpenResponse);
			p_handler.putString(nounce);
			secureChannel.sendPacket(p_handler);
			
			ConferenceManager conferenceManager = new ConferenceManager(socket_channel);
			conferenceManager.run();
		}
	}
}
