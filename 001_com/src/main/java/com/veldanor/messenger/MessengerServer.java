/*
 * Starts a messenger server that loads settings from two configuration files into static fields,
 * binds one listening socket, starts a pool of selector threads, checks user limits, schedules a
 * conference connection and an hourly file cleanup, and then accepts connections forever. Each
 * accepted connection gets its own SocketChannelServant thread, which reads a single packet and
 * branches on its command. Nounce and proxy requests are handed round-robin to a selector thread
 * through getCount. File, phone and monitor connections are served on the servant thread itself.
 * init must run before run, and loadParameter must run before any code reads the static fields.
 */
package com.veldanor.messenger;

import com.veldanor.messenger.common.AlarmManager;
import com.veldanor.messenger.common.ErrorMsg;
import com.veldanor.messenger.common.HashProperties;
import com.veldanor.messenger.common.LogManager;
import com.veldanor.messenger.common.MD5Hash;
import com.veldanor.messenger.common.MailManager;
import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.common.SecretManager;
import com.veldanor.messenger.common.SecureSocketChannel;
import com.veldanor.messenger.conference.ConferenceDefinition;
import com.veldanor.messenger.database.DBButton;
import com.veldanor.messenger.database.DBManager;
import com.veldanor.messenger.database.DBManagerInfo;
import com.veldanor.messenger.database.DBOrganization;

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
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class MessengerServer{
	
	ServerSocketChannel server_channel;
	public static String SERVER_IP;					//SERVER IP
	public static String SERVER_KEY;				//SERVER KEY
	public static int SERVER_PORT;         			//SERVER PORT
	public static String CONFERENCE_IP;				//Media Server IP
	public static int CONFERENCE_PORT;				//Media Server PORT
	public static String VNC_IP;					//VNC Server IP
	public static int VNC_PORT;						//VNC Server PORT
	/**
	 * Base and modulus for getSessionKey, 0x10000 = 65536, so session keys fall in 65536..131071.
	 */
	public final static int session_base = 0x10000;
	public static int session_key=0;				//Session Id
	public static String DB_DRIVER;					//DB Driver
	public static String DB_URL;					//DB URL
	public static String DB_PING;					//DB Ping flag
	public static String DB_PING_SQL;				//DB Ping SQL
	public static String PROXY_URI;					//Proxy SIP URI
	public static String DOWNLOAD_URL;				//Download URL
	public static String HOME_URL; 					//Home URL
	/**
	 * Sizes the selectors array and defaults to 1; it must be at least 1, since dispatch takes
	 * count % selectors.length and init reads selectors[0].
	 */
	public static int selector_count; 				//Selector Thread Count
	public static SelectorThread[] selectors;		//Selector Thread List
	public static Hashtable userTable;		  		//User List
	public static Timer pingTimer;					//Ping Timer
	public static Timer buttonTimer;				//Button Event Checking Timer
	public static ConferenceHandler conferenceHandler;	//Conference Server Handler
	/**
	 * Advanced only through the synchronized getCount, which spreads connections over the selector
	 * threads.
	 */
	public static int count=0;						//Session Counter
	public static String propertiesPath = "ini"+File.separator+"messenger.ini"; //Configuration File
	public static String filepropertiesPath = "ini"+File.separator+"file.ini"; //File Upload Configuration File
	public static String TURN_IP;					//TURN Server IP
	public static int TURN_PORT;					//TURN Server PORT
	public static Hashtable phoneTable;				//Phone User List(Java Phone User)
	public static String DB_FILE_ROOT;				//File Upload Root Folder
	public static int DB_FILE_LIMIT;				//File Upload Limit Size
	public static int DB_FILE_KEEP;					//File Uploaded Period(Day)
	/**
	 * 3600*1000 = 3,600,000 ms, so DBFileTask runs once an hour.
	 */
	public static int DB_FILE_TIMER = 3600*1000;	//File Consum Checking Timer
	public static DBManager db_manager;				//DB Manager
	public static boolean single_host;				//Single Host flag
	public static String messengerPassword;			//Messenger Password
	public static Hashtable proxyTable;   			//Proxy Server List
	
	
	//Constructor
	public MessengerServer() {
		// The tables and timers are static, so building another MessengerServer replaces the
		// shared ones in use by every other class.
		userTable = new Hashtable();
		phoneTable = new Hashtable();
		// Both timers are daemon threads and do not keep the JVM alive; the accept loop in run
		// does. pingTimer also runs ConferenceOpenTask and DBFileTask, one task at a time on its
		// single thread.
		pingTimer = new Timer("Messenger Ping Timer", true);
		buttonTimer = new Timer("Messenger Button Timer", true);
		proxyTable = new Hashtable();
	}
	
	//Main Method
	public static void main(String[] args){ 
		MessengerServer messengerServer = new MessengerServer();
		messengerServer.init();
		// run blocks forever, so nothing after it in main would execute.
		messengerServer.run();
	}
	
	
	//Initialize
	public void init(){                    
		try{
		  //Load Error Message
		  ErrorMsg.LoadErrorMsg();
		  
		  //Load Configuration File (Properties)
		  loadParameter();
		  
		  //Open Server Channel
		  try {
			  server_channel = ServerSocketChannel.open();
			  // Binds on all local interfaces; SERVER_IP is not used for the bind. If the port is
			  // taken, the process exits at once.
			  server_channel.socket().bind(new InetSocketAddress(SERVER_PORT));
		  }catch(Exception e) {
			  LogManager.println(LogManager.logDebug , "System exit : "+e.toString());
			  System.exit(0);
		  }
		  
		  //Selector Open
		  selectors = new SelectorThread[selector_count];
		  // Each selector thread gets its own Selector plus the DB connection settings, and its
		  // db_manager is later used for the sessions placed on that thread.
		  for(int i=0; i<selectors.length; i++) {
			  Selector selector = Selector.open();
			  selectors[i] = new SelectorThread(DB_DRIVER, DB_URL, DB_PING, DB_PING_SQL, selector);
			  selectors[i].start();
		  }
		  
		  //Check USER COUNTER 
		  int MAX_DATABASE_USER = HashProperties.getSystemKey(SERVER_PORT, 0);	//DB USER COUNT
		  int MAX_SERVER_USER = HashProperties.getSystemKey(SERVER_PORT, 1);	//SERVER USER COUNT
		  String FUNCTION_KEY = String.valueOf(HashProperties.getSystemKey(SERVER_PORT, 2));	//FUNCION KEY
		  
		  LogManager.println(LogManager.logDebug , "MAX DATABASE USER : "+MAX_DATABASE_USER);
		  LogManager.println(LogManager.logDebug , "MAX SERVER USER : "+MAX_SERVER_USER);
		  LogManager.println(LogManager.logDebug , "FUNCTION KEY : "+FUNCTION_KEY);
		  // A limit of -1 skips the check. Otherwise, for example, a limit of 100 with 120 users
		  // in the DB stops the process.
		  if(MAX_DATABASE_USER != -1){
			  // Uses the first selector thread's DB manager, because the shared db_manager is not
			  // opened until later in init.
			  int count = selectors[0].db_manager.getUserCount();
			  LogManager.println(LogManager.logDebug , "DB USER COUNT : "+count);
			  if(count > MAX_DATABASE_USER){
				  LogManager.println(LogManager.logDebug , "MAX DATABASE USER ERROR : "+MAX_DATABASE_USER);
				  System.exit(0);
			  }
		  }
		   
		  //Conference Server Connect Task Schedule
		  openConferenceHandler();
		  
		  // Shared DB manager used by the organization loader, mail and alarm managers, monitor
		  // login, DBFileTask and DBButtonTask.
		  db_manager = new DBManager(DB_DRIVER, DB_URL);
		  db_manager.open(DB_PING, DB_PING_SQL);
		 
		  //Load Organization
		  DBOrganization.loadXML(db_manager);
		  
		  //Mail Manager
		  MailManager.Init(db_manager);
		  
		  //Alarm Manager
		  AlarmManager.Init(db_manager);
		  
		  //File Upload Consum Checking Task
		  DBFileTask db_task = new DBFileTask();
		  // First cleanup runs right away, then every DB_FILE_TIMER ms.
		  pingTimer.schedule(db_task, 0, DB_FILE_TIMER);
		              
		 
		  
		}catch(Exception e){
			LogManager.printStackTrace(e);
			System.exit(0);
		}
	}
	
	
	//Client Connection Acceptor
	public void run(){
		try{
			while(true){
				// Blocks until a client connects. One failed accept ends the whole server, not
				// just that connection.
				SocketChannel socket_channel = server_channel.accept();
				socket_channel.socket().setKeepAlive(true);
				LogManager.println(LogManager.logDebug , "Messenger accept : "+socket_channel.socket().getRemoteSocketAddress());
				SocketChannelServant servant = new SocketChannelServant(socket_channel);
				servant.start();
			}
		}catch(Exception e) {
			LogManager.printStackTrace(e);
			System.exit(0);
		}
	}
	
	//Property Load
	public static void loadParameter()throws FileNotFoundException,IOException{
		Properties p = new Properties();
		FileInputStream fis = new FileInputStream(propertiesPath);
		p.load(fis);
		fis.close();
		
		// Boolean.valueOf on a missing key yields false. The log flags are set before
		// LogManager.Open so that the debug lines below follow them.
		LogManager.logMessage = Boolean.valueOf(p.getProperty("log.message"));
		LogManager.logDebug = Boolean.valueOf(p.getProperty("log.debug"));
		LogManager.Open();
		
		// A missing messenger.ip falls back to this host's address, as conference.ip, vnc.ip,
		// proxy.ip and turn.ip do below.
		SERVER_IP = p.getProperty("messenger.ip", InetAddress.getLocalHost().getHostAddress());
		SERVER_PORT = Integer.parseInt(p.getProperty("messenger.port","8002"));
		selector_count = Integer.parseInt(p.getProperty("messenger.selector","1"));
		CONFERENCE_IP = p.getProperty("conference.ip", InetAddress.getLocalHost().getHostAddress());
		// conference.port has no default, so a missing key makes parseInt throw, and init exits.
		CONFERENCE_PORT = Integer.parseInt(p.getProperty("conference.port"));
		ConferenceDefinition.openListFlag = Boolean.valueOf(p.getProperty("conference.open")).booleanValue();
		VNC_IP = p.getProperty("vnc.ip", InetAddress.getLocalHost().getHostAddress());
		VNC_PORT = Integer.parseInt(p.getProperty("vnc.port","5900"));
		DB_DRIVER = p.getProperty("db.driver");
		DB_URL = p.getProperty("db.url");
		String SERVER_VERSION = p.getProperty("server.version");
		String PROXY_IP = p.getProperty("proxy.ip", InetAddress.getLocalHost().getHostAddress());
		String PROXY_PORT = p.getProperty("proxy.port","5060");
		PROXY_URI = "sip:"+PROXY_IP;
		if(!PROXY_PORT.equals("5060")){
			PROXY_URI += ":"+PROXY_PORT;
		}
		DOWNLOAD_URL = p.getProperty("url.download");
		HOME_URL = p.getProperty("url.home");
		DB_PING = p.getProperty("db.ping");
		DB_PING_SQL = p.getProperty("db.ping.sql");
		
		//Turn Server
		try {
			TURN_IP = p.getProperty("turn.ip", InetAddress.getLocalHost().getHostAddress());
			TURN_PORT = Integer.parseInt(p.getProperty("turn.port"));
		}catch(Exception ex) {
			LogManager.printStackTrace(ex);
		}
		
		//File
		fis = new FileInputStream(filepropertiesPath);
		// Reuses the same Properties object, so the XML entries from file.ini are added on top of
		// the messenger.ini entries. host.single, messenger.password and security.mode below may
		// come from either file.
		p.loadFromXML(fis);
		fis.close();
		
		DB_FILE_ROOT = p.getProperty("db.file.root", "File Upload");
		// A relative root resolves against the process working directory, for example "File
		// Upload" under the start folder.
		DB_FILE_ROOT = new File(DB_FILE_ROOT).getAbsolutePath();
		DB_FILE_LIMIT = Integer.parseInt(p.getProperty("db.file.limit","20"));
		DB_FILE_KEEP = Integer.parseInt(p.getProperty("db.file.keep","7"));
		
		//Single Host
		single_host = Boolean.valueOf(p.getProperty("host.single")).booleanValue();
		
		//Messenger Password
		messengerPassword = p.getProperty("messenger.password");

        LogManager.println(LogManager.logDebug , "SERVER_PORT : "+SERVER_PORT);
        LogManager.println(LogManager.logDebug , "SELECTOR COUNT : "+selector_count);
        LogManager.println(LogManager.logDebug , "CONFERENCE IP : "+CONFERENCE_IP);
        LogManager.println(LogManager.logDebug , "CONFERENCE PORT : "+CONFERENCE_PORT);
        LogManager.println(LogManager.logDebug , "CONFERENCE LIST OPEN : "+ConferenceDefinition.openListFlag);
        LogManager.println(LogManager.logDebug , "TURN IP : "+TURN_IP);
        LogManager.println(LogManager.logDebug , "TURN PORT : "+TURN_PORT);
        LogManager.println(LogManager.logDebug , "VNC_IP : "+VNC_IP);
        LogManager.println(LogManager.logDebug , "VNC_PORT : "+VNC_PORT);
        LogManager.println(LogManager.logDebug , "DB DRIVER : "+DB_DRIVER);
        LogManager.println(LogManager.logDebug , "DB URL : "+DB_URL);
        LogManager.println(LogManager.logDebug , "DB PING : "+DB_PING);
        LogManager.println(LogManager.logDebug , "DB PING SQL : "+DB_PING_SQL);
        LogManager.println(LogManager.logDebug , "PROXY URI : "+PROXY_URI);
        LogManager.println(LogManager.logDebug , "SERVER VERSION : "+SERVER_VERSION);
        LogManager.println(LogManager.logDebug , "DOWNLOAD URL : "+DOWNLOAD_URL);
        LogManager.println(LogManager.logDebug , "HOME URL : "+HOME_URL);
        LogManager.println(LogManager.logDebug , "DB FILE ROOT : "+DB_FILE_ROOT);
        LogManager.println(LogManager.logDebug , "DB FILE LIMIT : "+DB_FILE_LIMIT);
        LogManager.println(LogManager.logDebug , "DB FILE KEEP : "+DB_FILE_KEEP);
        LogManager.println(LogManager.logDebug, "host.single : " + single_host);
        // The password value itself is never logged, only a mask when one is set.
        if (messengerPassword != null) {
      	  LogManager.println(LogManager.logDebug, "messenger password : " + "[" + "****" + "]");
        }
        // The host key is derived from the listening port alone.
        SERVER_KEY = HashProperties.getHostKey(SERVER_PORT);
        

		//Security Mode
		SecretManager.mode = Integer.parseInt(p.getProperty("security.mode", String.valueOf(0)));		
		LogManager.println(LogManager.logDebug, "Security Mode : " + SecretManager.mode);		
	}
	
	
	//Property File Read
	public static String readParameterFile()throws FileNotFoundException,IOException{
		// Returns the raw text of messenger.ini, decoded with the platform default charset, sized
		// by available().
		FileInputStream fis = new FileInputStream(propertiesPath);
		byte[] buf = new byte[fis.available()];
		fis.read(buf);
		fis.close();
		return new String(buf);
	}
	
	
	//Property Write
	public static void writeParameterFile(String properties)throws FileNotFoundException,IOException{
		// Replaces the whole file. Running servers pick up the change only where the file is read
		// again, as in getVersion, not through the static fields.
		FileOutputStream fos = new FileOutputStream(propertiesPath);
		byte[] buf = properties.getBytes();
		fos.write(buf);
		fos.close();
	}
	
	/**
	 * Reads the file again on every call, so a server.version written through writeParameterFile
	 * takes effect without a restart. If the key is missing or the read fails, the client's own
	 * version is echoed back.
	 */
	public static String getVersion(String clientVersion){
		try {
			Properties p = new Properties();
			FileInputStream fis = new FileInputStream(propertiesPath);
			p.load(fis);
			fis.close();
			return p.getProperty("server.version", clientVersion);
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return clientVersion;
	}
	
	public static void openConferenceHandler(){
		ConferenceOpenTask conferenceOpenTask = new ConferenceOpenTask();
		// Delay 0 runs the first connection attempt right away on the timer thread, so init does
		// not wait for the conference server.
		pingTimer.schedule(conferenceOpenTask,0);			
	}
	
	/**
	 * Returns the value before the increment. With two selectors, calls return 0, 1, 2…, choosing
	 * thread 0, 1, 0…. synchronized keeps concurrent servants from getting the same number.
	 */
	public static synchronized int getCount(){
		return count++;
	}
	
	public static synchronized int getSessionKey()
	{
		// session_key 0 gives 65536, 65535 gives 131071, and 65536 wraps back to 65536.
		return session_base + (session_key++ % session_base);
	}
	
	
	/**
	 * One thread per accepted socket. Only the first packet decides what the connection is; after
	 * that, either the handler keeps running here or it passes the channel to a selector thread.
	 */
	class SocketChannelServant extends Thread{
		
		public SocketChannel socket_channel = null;
		SecureSocketChannel secureChannel = null;
		PacketHandler p_handler = null;
		
		
		public SocketChannelServant(SocketChannel socket_channel){
			this.socket_channel = socket_channel;
			setName("SocketChannelServant-"+getId());
		}

		public void run(){
			try{
				secureChannel = new SecureSocketChannel(socket_channel);
				p_handler = secureChannel.readPacket();
				int command = p_handler.getCommand();
				switch(command){
				case NFProtocol.MessengerNounceRequest:			//Nounce Request
					handle_MessengerNounceRequest();
					break;
				case NFProtocol.FileUploadRequest:                 //File Upload
					handle_FileUploadRequest();
					break;
				case NFProtocol.FileDownloadRequest:               //File Download
					handle_FileDownloadRequest();
					break;
				case NFProtocol.ProxyJoinRequest:                  //Proxy
					handle_ProxyJoinRequest();
					break;
				case NFProtocol.ConferenceJoinAdditional:          //Java Phone, File Share Service
					handle_ConferenceJoinAdditional();
					break;
				case NFProtocol.MonitorOpenRequest:				//Messenger Monitor Service
					handle_MonitorOpenRequest();
					break;
				// An unknown first command closes the connection.
				default:
					LogManager.println(LogManager.logMessage , "[Packet Header Parse Error]"+p_handler.returnString());
					secureChannel.close();
				}
			}catch(Exception e) {
				secureChannel.close();
				LogManager.printStackTrace(e);
			}
		}
		
		public void handle_MessengerNounceRequest()  throws Exception{
			// The nounce is the current time in milliseconds as a decimal string. It is sent to
			// the client and kept on the SessionManager for the later login exchange.
			String nounce = String.valueOf(System.currentTimeMillis());
			p_handler.setCommand(NFProtocol.MessengerNounceResponse);
			p_handler.putString(nounce);
			secureChannel.sendPacket(p_handler);
			
			int count = getCount();
			SelectorThread thread = selectors[count % selectors.length];
			SessionManager sessionManager = new SessionManager(thread, secureChannel);
			sessionManager.nounce = nounce;
			// After putEvent the selector thread owns the channel, and this servant thread ends.
			SelectorEvent event = new SelectorEvent(SelectorEvent.SELECT_EVENT, sessionManager);
			thread.putEvent(event);
		}
		
		public void handle_MonitorOpenRequest()  throws Exception{
			// Here the server issues the challenge. The client must answer with
			// MessengerNounceResponse carrying the user name and MD5 of user:password:nounce.
			String nounce = String.valueOf(System.currentTimeMillis());
			p_handler = new PacketHandler();
			p_handler.setCommand(NFProtocol.MessengerNounceRequest);
			p_handler.putString(nounce);
			secureChannel.sendPacket(p_handler);
			p_handler = secureChannel.readPacket();
			int command = p_handler.getCommand();
			switch(command){
			case NFProtocol.MessengerNounceResponse:			
				String user = p_handler.getString();
				String password = p_handler.getString();
				DBManagerInfo managerInfo = db_manager.selectManager(user);
				// For example, user "admin" with stored password "pw" and nounce "123" must send
				// the MD5 hash of "admin:pw:123".
				if(managerInfo == null || !MD5Hash.hash(user+":"+managerInfo.password+":"+nounce).equals(password)){
					p_handler.setCommand(NFProtocol.MonitorOpenError);
					// The error text tells an unknown manager apart from a wrong password.
					p_handler.putString(managerInfo == null ? ErrorMsg.USER_FIND_ERROR : ErrorMsg.PASSWD_ERROR);
					secureChannel.sendPacket(p_handler);
					secureChannel.close();
					break;
				}
				p_handler.setCommand(NFProtocol.MonitorOpenResponse);
				p_handler.putString(nounce);
				secureChannel.sendPacket(p_handler);
			
				MessengerManager messengerManager = new MessengerManager(socket_channel);
				// Called with run(), not start(), so the monitor session runs on this servant
				// thread until it returns.
				messengerManager.run();
				
				break;
			}
		}
		
		public void handle_ConferenceJoinAdditional()  throws Exception {
			
			// The request carries four strings in this order; the third must parse as an integer
			// channel flag.
			String user_key = p_handler.getString();
			String conference_key = p_handler.getString();
			int channelFlag = Integer.parseInt(p_handler.getString());
			String file_key = p_handler.getString();
			
			// Flags 3 and 5 open a phone channel registered in phoneTable. Flag 4 joins an
			// existing flag-3 channel of the same conference. Other flags get no reply.
			if(channelFlag == 5 || channelFlag == 3) {
				PhoneChannel phoneChannel = new PhoneChannel(phoneTable, secureChannel, conference_key, user_key, channelFlag, file_key);
				phoneChannel.run();
			}else if(channelFlag == 4) {
				//Share the file folder of the matching channel of the same conference
				Enumeration e = phoneTable.elements();
				while(e.hasMoreElements()) {
					PhoneChannel phoneChannel = (PhoneChannel)e.nextElement();
					if(phoneChannel.conference_key.equals(conference_key) && phoneChannel.channelFlag == 3) {
						// Only the first matching flag-3 channel is served, because of the break.
						// If none matches, the method returns without answering.
						com.veldanor.messenger.conference.FileServant fileServant = new com.veldanor.messenger.conference.FileServant(phoneChannel.file_folder, secureChannel);
						fileServant.run();
						break;
					}
				}
			}
		}
		
		public void handle_FileUploadRequest() throws Exception{
			FileServant servant = new FileServant(secureChannel);
			// FileServant parses the request packet first, then run carries out the transfer on
			// this thread.
			servant.handle_FileUploadRequest(p_handler);
			servant.run();
		}
		
		public void handle_FileDownloadRequest()  throws Exception{
			FileServant servant = new FileServant(secureChannel);
			servant.handle_FileDownloadRequest(p_handler);
			servant.run();
		}
		
		public void handle_ProxyJoinRequest() throws Exception{
			String host = p_handler.getString();
			// The port arrives as a string and must parse as an integer, or the connection is
			// closed through the exception path.
			int port = Integer.parseInt(p_handler.getString());
			p_handler.setCommand(NFProtocol.ProxyJoinResponse);
			secureChannel.sendPacket(p_handler);
			
			int count = getCount();
			SelectorThread thread = selectors[count % selectors.length];
			ProxyAcceptor proxyChannel = new ProxyAcceptor(secureChannel, host, port);
			// The proxy uses the chosen selector thread's DB manager, so its queries go through
			// that thread's connection rather than the shared one.
			proxyChannel.db_manager = thread.db_manager;
			SelectorEvent event = new SelectorEvent(SelectorEvent.SELECT_EVENT, proxyChannel);
			thread.putEvent(event);
			
			count++;
		}
	}
	

	/*********************************************************************************
	 * Conference Task 
	 *********************************************************************************/
	static class ConferenceOpenTask extends TimerTask{
        
        public void run(){
        	// A handler already in place skips the attempt. When open() returns false, no retry is
        	// scheduled; only exceptions retry.
        	if(conferenceHandler != null) return; /* already started */
        	LogManager.println(LogManager.logDebug , "Conference Server Session Connect : "+CONFERENCE_IP+"/"+CONFERENCE_PORT);
        	try {
        		ConferenceHandler conferenceHandler = ConferenceHandler.getInstance(SERVER_IP, SERVER_PORT, CONFERENCE_IP, CONFERENCE_PORT);					
        		if(!conferenceHandler.open()) return;
        		Thread thread = new Thread(conferenceHandler);
        		thread.setName("ConferenceHandler-"+thread.getId());
				thread.start();
			}catch(Exception e) {
				LogManager.printStackTrace(e);
		        ConferenceOpenTask conferenceOpenTask = new ConferenceOpenTask();
		        // A fresh task is needed because a TimerTask cannot be scheduled twice; the retry
		        // comes after 10,000 ms, or 10 seconds.
		        pingTimer.schedule(conferenceOpenTask,10000);
			}
        }  
	}
	
	
	/*********************************************************************************
	 * FILE DB CONSUME
	 *********************************************************************************/
	class DBFileTask extends TimerTask{
		Calendar cal = Calendar.getInstance();
		long keepTime;
        public void run(){
        	try{
        		// Days to milliseconds: 7 days gives 604,800,000 ms. The long cast keeps larger
        		// values such as 25 days (2,160,000,000 ms) from overflowing an int.
        		keepTime = ((long)DB_FILE_KEEP) * 24 * 60 * 60 * 1000;
        		//DELETE DB
        		cal.setTimeInMillis(System.currentTimeMillis()-keepTime);
        		String baseTime = FileServant.dateFormat.format(cal.getTime());
        		
        		// Deletes the rows whose FILE_TIME is earlier than the cutoff, formatted with
        		// FileServant.dateFormat and compared as a quoted literal.
        		String sql = "DELETE FROM SP_FILE WHERE FILE_TIME < '"+baseTime+"'";
        		db_manager.executeUpdate(sql);
        		
        		//DELETE FOLDER 
        		File root = new File(DB_FILE_ROOT);
        		File[] subFiles = root.listFiles();
        		// listFiles returns null when the root does not exist or is not a directory, and
        		// then no files are removed.
        		if(subFiles == null) return;
        		
        		for(int i=0; i<subFiles.length; i++) {
            		// Only the root's children are walked, so the root folder itself is never
            		// deleted.
            		deleteFile(subFiles[i]);
        		}
        		
        	}catch(Exception ex) {
        		LogManager.printStackTrace(ex);
        	}
        }
        
        /**
         * Walks the tree depth-first. Plain files are removed once their last-modified time is
         * older than keepTime. Each directory is removed after its children, if nothing is left in
         * it.
         */
        private void deleteFile(File f) {
        	if(f.isDirectory()) {
        		File[] files = f.listFiles();
        		if(files == null) return;
        		
        		for(int i=0; i<files.length; i++) {
        			deleteFile(files[i]);
        		}
        		// Lists the directory again after the recursion, because children may have just
        		// been deleted.
        		if(f.listFiles().length == 0) f.delete();
        	}else {
        		if(System.currentTimeMillis() - f.lastModified()>keepTime) f.delete();
        	}
        }
	}
	
	/*********************************************************************************
	 * Event Notice 
	 *********************************************************************************/
	static class DBButtonTask extends TimerTask{
		DBButton button;
		SessionManager manager;
		
		public DBButtonTask(DBButton button, SessionManager manager) {
			this.button = button;
			this.manager = manager;
		}
        
        public void run(){
			try{
				// Compares by identity, so when the user's entry is gone or belongs to a newer
				// session, this task cancels itself instead of notifying a stale one.
				SessionManager manager = (SessionManager)userTable.get(this.manager.key);
				if(manager != this.manager){
					cancel();
		        	return;
				}

	        	int count = Integer.parseInt(MessengerServer.db_manager.getDBButtonEvent(button.sql, button.values));	        	
		        // Sends only on change. For example, a stored 3 and a query result of 5 stores 5
		        // and sends one indication; the next run with 5 sends nothing.
		        if(count != button.getEvent()) {
		        	button.setEvent(count);
		        	manager.send_ButtonEventIndication(button);
		        }
			}catch(Exception ex) {
				LogManager.printStackTrace(ex);
			}  
        }  
	}
	
	
}
