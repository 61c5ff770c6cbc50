/*
 * Runs a relay server that reads an ini file into static settings, listens on the configured port
 * and gives each accepted connection its own thread. That thread reads one packet and dispatches
 * on its command. User sessions are handed to a pool of SelectorThread instances through
 * SelectorEvent objects, while file, monitor and conference side channels run on the accepting
 * thread. A timer task tries to join the master server, retries after failures, and passes the
 * resulting connector to the first selector. The static tables and settings are shared by all
 * these threads, so the constructor must run before init, and init before run.
 */
package com.veldanor.messenger;

import com.veldanor.messenger.common.AlarmManager;
import com.veldanor.messenger.common.ErrorMsg;
import com.veldanor.messenger.common.HashProperties;
import com.veldanor.messenger.common.LogManager;
import com.veldanor.messenger.common.MD5Hash;
import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.common.SecretManager;
import com.veldanor.messenger.common.SecureSocketChannel;
import com.veldanor.messenger.conference.ConferenceDefinition;
import com.veldanor.messenger.database.DBManager;
import com.veldanor.messenger.database.DBManagerInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class ProxyServer 
{
	ServerSocketChannel server_channel;
	public static String SERVER_IP;
	public static String SERVER_KEY;
	public static int    SERVER_PORT;
	public static String CONFERENCE_IP;
	/**
	 * Stays -1 when conference.port is absent from the ini, and CONFERENCE_IP is then left null.
	 */
	public static int    CONFERENCE_PORT = -1;
	public static String MASTER_IP;
	public static int    MASTER_PORT;
	public static String VNC_IP;
	public static int    VNC_PORT;
	/**
	 * getSessionKey adds this base to a counter taken modulo 65536, so counter 0 gives 65536 and
	 * counter 65537 gives 65537.
	 */
	public static final int session_base = 0x10000;
	public static int session_key = 0;
	public static String PROXY_URI;
	public static String DOWNLOAD_URL;
	public static String HOME_URL;
	public static int selector_count;
	public static SelectorThread[] selectors;
	/**
	 * Maps a user key to that user's ProxyManager; handle_ConferenceJoinAdditional looks up both a
	 * user and its phone_user peer here.
	 */
	public static Hashtable userTable;
	/**
	 * Daemon timer, so it never keeps the JVM alive by itself; it runs ProxyConnectTask and its
	 * retries.
	 */
	public static Timer pingTimer;
	public static int count = 0;
	
	public static String propertiesPath = "ini" + File.separator + "messenger.ini";
	public static String TURN_IP;
	public static int    TURN_PORT;
	public static boolean single_host;
	/**
	 * Holds PhoneChannel objects; flag-4 conference joins scan it for the matching flag-3 channel.
	 */
	public static Hashtable phoneTable;
	public static ProxyConnector proxyChannel;
	/**
	 * ProxyManager objects keyed by the nonce sent to their client, written by concurrent servant
	 * threads.
	 */
	public static Hashtable waitingUsers;
	
	/**
	 * Creates the shared static tables and the timer; init and openProxyConnector depend on them,
	 * so an instance must be built first.
	 */
	public ProxyServer() 
	{
		userTable = new Hashtable();
		phoneTable = new Hashtable();
		pingTimer = new Timer("Messenger Ping Timer", true);
		waitingUsers = new Hashtable();
	}

	public static void main(String args[]) 
	{
		ProxyServer proxyServer = new ProxyServer();
		proxyServer.init();
		proxyServer.run();
	}

	/**
	 * Settings are loaded before binding, and selectors are started before openProxyConnector
	 * because the connect task posts to selectors[0]. A bind failure exits the process; any other
	 * exception is only logged and leaves the later steps undone.
	 */
	public void init() 
	{
		try {
			ErrorMsg.LoadErrorMsg();
			loadParameter();
			try {
				server_channel = ServerSocketChannel.open();
				server_channel.socket().bind(new InetSocketAddress(SERVER_PORT));
			} catch (Exception e) {
				LogManager.println(LogManager.logDebug, "System exit : " + e.toString());
				System.exit(0);
			}
			// selector_count must be at least 1: the connect task indexes selectors[0], and nonce
			// handling takes a count modulo the array length.
			selectors = new SelectorThread[selector_count];
			for (int i=0; i<selectors.length; i++) {
				Selector selector   = Selector.open();
				selectors[i] = new SelectorThread(selector);
				selectors[i].start();
			}
			openProxyConnector();
			AlarmManager.Init(null);
			} catch (Exception e) {
				LogManager.printStackTrace(e);
			}
	}
	
	/**
	 * Reads the ini into the static settings; log flags are set and LogManager opened first so the
	 * values below can be logged.
	 */
	public static void loadParameter() throws FileNotFoundException, IOException
	{
		Properties p = new Properties();
		FileInputStream fis = new FileInputStream(propertiesPath);
		p.load(fis);
		fis.close();
		
		// Boolean.valueOf(String) is true only for "true" ignoring case, so a missing key turns
		// that log off.
		LogManager.logMessage = Boolean.valueOf(p.getProperty("log.message"));
		LogManager.logDebug = Boolean.valueOf(p.getProperty("log.debug"));
		LogManager.Open();
		
		// IP keys without a value default to this host's own address.
		SERVER_IP = p.getProperty("messenger.ip", InetAddress.getLocalHost().getHostAddress());
		SERVER_PORT = Integer.parseInt(p.getProperty("messenger.port", "8002"));
		selector_count = Integer.parseInt(p.getProperty("messenger.selector", "1"));
		
		String port = p.getProperty("conference.port");
		if (port != null) {
			CONFERENCE_IP = p.getProperty("conference.ip", InetAddress.getLocalHost().getHostAddress());
			CONFERENCE_PORT = Integer.parseInt(port);
		}
		ConferenceDefinition.openListFlag = Boolean.valueOf(p.getProperty("conference.open"));
		
		MASTER_IP = p.getProperty("master.ip");
		// master.port has no default: when it is absent, parseInt(null) throws
		// NumberFormatException out of this method.
		MASTER_PORT = Integer.parseInt(p.getProperty("master.port"));
		VNC_IP = p.getProperty("vnc.ip", InetAddress.getLocalHost().getHostAddress());
		VNC_PORT = Integer.parseInt(p.getProperty("vnc.port", "5900"));
		
		String SERVER_VERSION = p.getProperty("server.version");
		String PROXY_IP = p.getProperty("proxy.ip");
		String PROXY_PORT = p.getProperty("proxy.port", "5060");
		// The SIP URI is built only when proxy.ip is set, and the port is appended only when it
		// differs from 5060: proxy.port 5070 with host h gives sip:h:5070, while 5060 gives sip:h.
		if (PROXY_IP != null) {
			PROXY_URI = "sip:" + PROXY_IP;
			if (!PROXY_PORT.equals("5060")) {
				PROXY_URI += ":" + PROXY_PORT;
			}			
		}
		
		DOWNLOAD_URL = p.getProperty("url.download");
		HOME_URL = p.getProperty("url.home");
		
		// A missing or non-numeric turn.port is logged and ignored, leaving TURN_PORT at 0 while
		// TURN_IP is already set.
		try {
			TURN_IP = p.getProperty("turn.ip", InetAddress.getLocalHost().getHostAddress());
			TURN_PORT = Integer.parseInt(p.getProperty("turn.port"));
		} catch (Exception ex) {
			LogManager.printStackTrace(ex);
		}
		
		LogManager.println(LogManager.logDebug, "SERVER_PORT : " + SERVER_PORT);
		LogManager.println(LogManager.logDebug, "SELECTOR COUNT : " + selector_count);
		LogManager.println(LogManager.logDebug, "MASTER IP : " + MASTER_IP);
		LogManager.println(LogManager.logDebug, "MASTER PORT : " + MASTER_PORT);
		LogManager.println(LogManager.logDebug, "CONFERENCE IP : " + CONFERENCE_IP);
		LogManager.println(LogManager.logDebug, "CONFERENCE PORT : " + CONFERENCE_PORT);
		LogManager.println(LogManager.logDebug, "CONFERENCE LIST OPEN : " + ConferenceDefinition.openListFlag);
		LogManager.println(LogManager.logDebug, "TURN IP : " + TURN_IP);
		LogManager.println(LogManager.logDebug, "TURN PORT : " + TURN_PORT);
		LogManager.println(LogManager.logDebug, "VNC_IP : " + VNC_IP);
		LogManager.println(LogManager.logDebug, "VNC_PORT : " + VNC_PORT);
		LogManager.println(LogManager.logDebug, "PROXY URI : " + PROXY_URI);
		LogManager.println(LogManager.logDebug, "SERVER VERSION : " + SERVER_VERSION);
		LogManager.println(LogManager.logDebug, "DOWNLOAD URL : " + DOWNLOAD_URL);
		LogManager.println(LogManager.logDebug, "HOME URL : " + HOME_URL);
		SERVER_KEY = HashProperties.getHostKey(SERVER_PORT);
		
		// security.mode defaults to 0 and must parse as an integer.
		SecretManager.mode = Integer.parseInt(p.getProperty("security.mode", String.valueOf(0)));
		LogManager.println(LogManager.logDebug, "Security Mode : " + SecretManager.mode);
	}
	
	/**
	 * Returns the raw ini text decoded with the platform charset; the buffer is sized by
	 * available() and filled by a single read call.
	 */
	public static String readParameterFile() throws FileNotFoundException, IOException {
		FileInputStream fis = new FileInputStream(propertiesPath);
		byte[] buf = new byte[ fis.available() ];
		fis.read(buf);
		fis.close();
		
		return new String(buf);
	}
	
	/**
	 * Replaces the whole ini with the given text in the platform charset. The static fields change
	 * only on the next loadParameter, though getVersion reads the file directly.
	 */
	public static void writeParameterFile(String properties) throws FileNotFoundException, IOException {
		FileOutputStream fos = new FileOutputStream(propertiesPath);
		byte[] buf = properties.getBytes();
		fos.write(buf);
		fos.close();
	}
	
	/**
	 * Rereads the ini on each call, so a version written by writeParameterFile is seen at once.
	 * When the key is missing or the file can't be read, it returns the client's own version.
	 */
	public static String getVersion(String clientVersion) {
		try {
			Properties p = new Properties();
			FileInputStream fis = new FileInputStream(propertiesPath);
			p.load(fis);
			fis.close();
			
		    return p.getProperty("server.version", clientVersion);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return clientVersion;
	}
	
	/**
	 * Schedules the first connect attempt to run at once on the timer thread.
	 */
	public static void openProxyConnector()
	{
		ProxyConnectTask task = new ProxyConnectTask();
		pingTimer.schedule(task, 0);
	}

	/**
	 * Blocking accept loop: each connection gets keep-alive and its own SocketChannelServant
	 * thread. Any exception from accept or from starting the thread stops the whole process.
	 */
	public void run() 
	{
		try {
			while(true) 
			{
				SocketChannel socket_channel = server_channel.accept();
				socket_channel.socket().setKeepAlive(true);
				LogManager.println(LogManager.logDebug, "Messenger accept : " + socket_channel.socket().getRemoteSocketAddress());
				SocketChannelServant servant = new SocketChannelServant(socket_channel);
				servant.start();
			} // while

		} catch(Exception e) {
			LogManager.printStackTrace(e);
			System.exit(0);
		}
	}

	/**
	 * Returns the current value and then increments it; synchronized so concurrent callers get
	 * distinct values.
	 */
	public static synchronized int getCount()
	{
		return count++;
	}
	
	public static synchronized int getSessionKey()
	{
		return session_base + session_key++ % 65536;
	}
	
	/**
	 * Opens a secured channel to another server. It sends a SecureKeyRequest for AES128 naming
	 * both ends as proxy:ip:port, then a join request with this server's IP and port, and only
	 * after both are sent does it read a reply. A ProxyJoinResponse keeps the channel; any other
	 * reply closes it and returns null.
	 */
	public static SecureSocketChannel connect(String host, int port) throws IOException
	{
		SocketChannel channel = SocketChannel.open(new InetSocketAddress(host, port));
		SecureSocketChannel safeChannel = new SecureSocketChannel(channel);
		
		PacketHandler p_handler = new PacketHandler();
		p_handler.setCommand(NFProtocol.SecureKeyRequest);
		p_handler.putString("AES128");
		p_handler.putString("proxy:" + SERVER_IP + ":" + SERVER_PORT);
		p_handler.putString("proxy:" + host + ":" + port);
		safeChannel.sendPacket(p_handler);
		
		p_handler.setCommand(NFProtocol.ProxyJoinRequest);
		p_handler.putString(SERVER_IP);
		p_handler.putString(String.valueOf(SERVER_PORT));
		safeChannel.sendPacket(p_handler);
		
		p_handler = safeChannel.readPacket();
		if (p_handler.getCommand() != NFProtocol.ProxyJoinResponse) {
			safeChannel.close();
			return null;
		}
		
		return safeChannel;
	}

	/**
	 * Per-connection thread that reads the first packet and serves that request on this thread
	 * until its handler returns.
	 */
	class SocketChannelServant extends Thread 
	{
		public SocketChannel socket_channel = null;
		SecureSocketChannel secureChannel = null;

		PacketHandler p_handler = null;

		public SocketChannelServant(SocketChannel socket_channel) 
		{
			this.socket_channel = socket_channel;
			setName("SocketChannelServant-" + getId());
		}
		
		@Override
		public void run() 
		{
			try {
				secureChannel = new SecureSocketChannel(socket_channel);
				p_handler = secureChannel.readPacket();
				int command = p_handler.getCommand();
				
				switch( command ) {
				case NFProtocol.MessengerNounceRequest:
					handle_MessengerNounceRequest();
					break;
				case NFProtocol.ConferenceJoinAdditional:
					handle_ConferenceJoinAdditional();
					break;
				case NFProtocol.FileUploadRequest:
					handle_FileUploadRequest();
					break;
				case NFProtocol.FileDownloadRequest:
					handle_FileDownloadRequest();
					break;
				case NFProtocol.MonitorOpenRequest:
					handle_MonitorOpenRequest();
					break;
				// Unknown commands are logged and the connection is closed; an exception from any
				// handler also closes it.
				default:
					LogManager.println(LogManager.logMessage, "[Packet Header Parse Error]" + p_handler.returnString());
					secureChannel.close();
				}
	    	} catch (Exception e) { 
	    		secureChannel.close();
	    		LogManager.printStackTrace(e);
			} 
		}
		
		/**
		 * Answers with a time-based nonce and parks the session in waitingUsers under that nonce
		 * so a later step can find it. Two requests in the same millisecond get the same nonce,
		 * and the second replaces the first in the table.
		 */
		public void handle_MessengerNounceRequest() throws Exception
		{
			String nounce = String.valueOf(System.currentTimeMillis());
			
			p_handler.setCommand(NFProtocol.MessengerNounceResponse);
			p_handler.putString(nounce);
			secureChannel.sendPacket( p_handler );
			
			int count = MessengerServer.getCount();
			// Spreads sessions over selectors by count modulo the array length, so count 5 with 2
			// selectors picks selectors[1].
			SelectorThread thread = selectors[count % selectors.length];
			ProxyManager proxyManager = new ProxyManager(thread, secureChannel);
			proxyManager.nounce = nounce;
			waitingUsers.put( proxyManager.nounce, proxyManager );
			
			// Registration is posted as an event because the selector's own thread does the
			// channel registration.
			SelectorEvent event = new SelectorEvent(SelectorEvent.SELECT_EVENT, proxyManager);
			thread.putEvent( event );
			count++;
		}
		
		/**
		 * Challenge-response login for a monitor: the client must reply with the user name and the
		 * MD5 of user:password:nonce, using the password stored for that manager. Any reply other
		 * than MessengerNounceResponse ends the handler without an answer.
		 */
		public void handle_MonitorOpenRequest() throws Exception
		{
			String nounce = String.valueOf(System.currentTimeMillis());
    	
	    	p_handler = new PacketHandler();
	    	p_handler.setCommand(NFProtocol.MessengerNounceRequest);
	    	p_handler.putString(nounce);
	    	secureChannel.sendPacket( p_handler );

	    	p_handler = secureChannel.readPacket();
	    	
	    	int command = p_handler.getCommand();
	    	if (command != NFProtocol.MessengerNounceResponse) return;
	    	
	    	// the relay's own ini names the database of the manager accounts
	    	String user = p_handler.getString();
	    	String password = p_handler.getString();
	    	DBManagerInfo managerInfo = DBManager.selectManager(propertiesPath, user);
	    	// A missing manager and a wrong hash produce different error strings.
	    	if (managerInfo == null || !MD5Hash.hash(user + ":" + managerInfo.password + ":" + nounce).equals(password)) {
	    		p_handler.setCommand(NFProtocol.MonitorOpenError);
	    		p_handler.putString(managerInfo == null ? ErrorMsg.USER_FIND_ERROR : ErrorMsg.PASSWD_ERROR);
	    		secureChannel.sendPacket( p_handler );
	    		secureChannel.close();
	    		return;
	    	}
	    	
	    	p_handler.setCommand(NFProtocol.MonitorOpenResponse);
	    	p_handler.putString(nounce);
	    	secureChannel.sendPacket( p_handler );
	    	
	    	// On success the monitor session runs on this thread over the raw socket channel.
	    	MessengerManager messengerManager = new MessengerManager(socket_channel);
	    	messengerManager.run();
		}
		
		/**
		 * Reads user key, conference key, channel flag and file key in that order, and a
		 * non-numeric flag throws, which closes the channel. Flags 3 and 5 open a phone channel,
		 * flag 4 serves conference files, and other flags send nothing.
		 */
		public void handle_ConferenceJoinAdditional() throws Exception
		{
			String user_key = p_handler.getString();
			String conference_key = p_handler.getString();
			int channelFlag = Integer.parseInt(p_handler.getString());
			String file_key = p_handler.getString();
		
			ProxyManager selfManager = (ProxyManager) userTable.get(user_key);
			// a user not logged in here, or a called party whose caller is not on this relay, has no local peer
			ProxyManager peerManager = (selfManager == null || selfManager.phone_user == null) ? null : (ProxyManager) userTable.get(selfManager.phone_user);
			
			// A local PhoneChannel is used when the peer is on this relay; otherwise
			// ProxyPhoneChannel handles the channel.
			if (channelFlag == 5 || channelFlag == 3) {
				if (peerManager != null) {
					PhoneChannel phoneChannel = new PhoneChannel(phoneTable, secureChannel, conference_key, user_key, channelFlag, file_key);
					phoneChannel.run();
				} else {
					ProxyPhoneChannel phoneChannel = new ProxyPhoneChannel(secureChannel, conference_key, user_key, channelFlag, file_key);
					phoneChannel.run();
				}
			} else if (channelFlag == 4) {
				if (peerManager != null) {
					// serve the file folder of the matching conference channel with flag 3
					Enumeration e = phoneTable.elements();
					
					while( e.hasMoreElements() ) {
						PhoneChannel phoneChannel = (PhoneChannel) e.nextElement(); 
						// If no channel matches, the loop ends and the client gets no reply.
						if (!phoneChannel.conference_key.equals(conference_key) || phoneChannel.channelFlag != 3) continue;
			
						com.veldanor.messenger.conference.FileServant fileServant = new com.veldanor.messenger.conference.FileServant(phoneChannel.file_folder, secureChannel);
						fileServant.run();
						break;
					}
				} else {
					ProxyPhoneChannel phoneChannel = new ProxyPhoneChannel(secureChannel, conference_key, user_key, channelFlag, file_key);
					phoneChannel.run();
				}
			}
		}
		
		public void handle_FileUploadRequest() throws Exception
		{
			// Upload and download share ProxyFileServant: the first packet is handed over, then
			// run is called on this thread.
			ProxyFileServant servant = new ProxyFileServant(secureChannel);
			servant.handle_FileUploadRequest(p_handler);
			servant.run();
		}
		
		public void handle_FileDownloadRequest() throws Exception
		{
			ProxyFileServant servant = new ProxyFileServant(secureChannel);
			servant.handle_FileDownloadRequest(p_handler);
			servant.run();
		}
	}
	
	/**
	 * Connects to the master. On success the ProxyConnector is handed to selectors[0]; on any
	 * exception the channel is closed and a new task is scheduled 10 seconds later, which repeats
	 * until a connect succeeds.
	 */
	static class ProxyConnectTask extends TimerTask
	{
		public void run()
		{
			// Skips the attempt when the static proxyChannel is already set.
			if (proxyChannel != null) return;
			
			SecureSocketChannel safeChannel = null;
			try {
				LogManager.println(LogManager.logDebug, "Proxy Server Session Connect : " + MASTER_IP + "/" + MASTER_PORT);	
				safeChannel = connect(MASTER_IP, MASTER_PORT);
				
				SelectorThread thread = selectors[0];
				ProxyConnector proxyChannel = new ProxyConnector(safeChannel, "proxy:" + SERVER_IP + ":" + SERVER_PORT);
				SelectorEvent event = new SelectorEvent(SelectorEvent.SELECT_EVENT, proxyChannel);
				thread.putEvent( event );
			} catch (Exception e) {
				LogManager.println(LogManager.logDebug, e.toString());
				if (safeChannel != null) safeChannel.close();
				
				ProxyConnectTask task = new ProxyConnectTask();
				pingTimer.schedule(task, 10000);
			}
		}
	}
}
