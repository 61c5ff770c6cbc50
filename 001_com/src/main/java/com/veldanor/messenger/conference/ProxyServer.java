/*
 * Relays conference clients to conference servers. init reads the ini file, sets logging,
 * addresses and security mode, and binds the TCP port. run then starts the UDP media server on the
 * same host and port, and gives each accepted connection its own servant thread. A servant reads
 * one packet and dispatches on its command: a join uses a conference already in the shared table
 * or first connects upstream to the server named in the conference key; an additional join adds a
 * channel for a known member; a monitor request is checked against a manager account. init must
 * run before run, because run accepts on the channel that init opens.
 */
package com.veldanor.messenger.conference;

import com.veldanor.messenger.common.ErrorMsg;
import com.veldanor.messenger.common.LogManager;
import com.veldanor.messenger.common.MD5Hash;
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
import java.util.Hashtable;
import java.util.Properties;

public class ProxyServer
{
	ServerSocketChannel server_channel;
	
	public static String SERVER_IP;
	public static String SERVER_KEY;
	public static int SERVER_PORT;
	public static String MASTER_IP;
	public static int MASTER_PORT;
	public static String VNC_IP;
	public static int VNC_PORT;

	/**
	 * Stays -1 unless conference.max_user is present and parses as an int; a value that does not
	 * parse is logged and leaves -1 in place.
	 */
	public static int MAX_USER = -1;
	
	public static long conference_key;
	/**
	 * Maps conference key to ProxySelector. Each Hashtable call is synchronized, but a join looks
	 * up and then creates, so it relies on the class lock the servant takes around that step.
	 */
	private static Hashtable conferenceTable = new Hashtable();

	/**
	 * Relative to the working directory; the loader, both file helpers and DBManager.selectManager
	 * all read this path.
	 */
	public static String propertiesPath = "ini"+File.separator+"conference.ini";
	public static Hashtable ssrcTable = new Hashtable();
	
	
	public static void main(String[] args)
	{
		ProxyServer proxyServer = new ProxyServer();
		//----------------------------------------
		// Init
		//----------------------------------------
		proxyServer.init();
		//----------------------------------------
		// Run
		//----------------------------------------
		proxyServer.run();
	}

	/**
	 * A failure while loading messages or parameters is only logged, and init returns without
	 * opening the port; a bind failure ends the process instead.
	 */
	public void init()
	{
		try
		{
			//----------------------------------------
			// Error Message Load
			//----------------------------------------
			ErrorMsg.LoadErrorMsg();

			//----------------------------------------
			// Load Parameter
			//----------------------------------------
			loadParameter();

			//----------------------------------------
			// User Port Open
			//----------------------------------------
			try
			{
				// InetSocketAddress with only a port binds the wildcard address, so the listener
				// accepts on every local interface, not just SERVER_IP.
				server_channel = ServerSocketChannel.open();
				server_channel.socket().bind(new InetSocketAddress(SERVER_PORT));
			} 
			catch (IOException e)
			{
				LogManager.println(LogManager.logDebug, "System exit : " + e.toString());
				System.exit(0);
			}

			//----------------------------------------
			// Root Directory
			//----------------------------------------
			
			FileFolder.FILE_ROOT =	"." + File.separator + "document" + File.separator;
			
			//----------------------------------------
			// Create Document ROOT
			//----------------------------------------
			File root_dir = new File(FileFolder.FILE_ROOT);
			// mkdirs also creates missing parents, so the document folder exists on the first
			// start.
			if ( !root_dir.exists() )
			{
				root_dir.mkdirs();		
			}
			
		} catch (Exception e)
		{
			LogManager.printStackTrace(e);
		}		
	}
	
	/**
	 * LogManager.Open is called after both log flags are set and before the first println.
	 * Defaults: port 8003, VNC port 5900, security mode 0, and the local host address for both
	 * IPs. Without conference.key, SERVER_KEY is null.
	 */
	public static void loadParameter() throws FileNotFoundException, IOException
	{
		//----------------------------------------
		// Load Parameter
		//----------------------------------------
		Properties p = new Properties();

		FileInputStream fis = new FileInputStream(propertiesPath);
		p.load(fis);
		fis.close();

		//----------------------------------------
		// Debug Parameter
		//----------------------------------------
 
		LogManager.logMessage = Boolean.valueOf(p.getProperty("log.message"));
		// Boolean.valueOf returns false for an absent key, so logging is off unless a flag reads
		// "true" in any case.
		LogManager.logDebug = Boolean.valueOf(p.getProperty("log.debug"));
		LogManager.Open();
		
		// The default argument is evaluated even when the key is set. A local host lookup failure
		// therefore throws UnknownHostException, an IOException, out to init.
		SERVER_IP = p.getProperty("conference.ip", InetAddress.getLocalHost().getHostAddress());
		// A non-numeric port throws NumberFormatException. It is not caught here, so init logs it
		// and no port is opened.
		SERVER_PORT = Integer.parseInt(p.getProperty("conference.port", "8003"));
		SERVER_KEY = p.getProperty("conference.key");
		VNC_IP = p.getProperty("vnc.ip", InetAddress.getLocalHost().getHostAddress());
		VNC_PORT = Integer.parseInt(p.getProperty("vnc.port", "5900"));
		 
		try
		{
			String value = p.getProperty("conference.max_user");
			if(value != null)
				MAX_USER = Integer.parseInt(value);
		}
		catch(Exception e)
		{
			LogManager.printStackTrace(e);
		}
		
		//----------------------------------------
		// Server Property Display
		//----------------------------------------
		LogManager.println(LogManager.logDebug, "SERVER_IP : " + SERVER_IP);
		LogManager.println(LogManager.logDebug, "SERVER_PORT : " + SERVER_PORT);
		LogManager.println(LogManager.logDebug, "VNC_IP : " + VNC_IP);
		LogManager.println(LogManager.logDebug, "VNC_PORT : " + VNC_PORT);
		
		LogManager.println(LogManager.logDebug, "MESSAGE READ BUFFER : 4096");
		LogManager.println(LogManager.logDebug, "MESSAGE SEND BUFFER : 4096");
		LogManager.println(LogManager.logDebug, "AUDIO READ BUFFER : 4096");
		LogManager.println(LogManager.logDebug, "AUDIO SEND BUFFER : 4096");
		LogManager.println(LogManager.logDebug, "VIDEO READ BUFFER : 8192");
		LogManager.println(LogManager.logDebug, "VIDEO SEND BUFFER : 8192");
		LogManager.println(LogManager.logDebug, "FILE READ BUFFER : 4096");
		LogManager.println(LogManager.logDebug, "FILE SEND BUFFER : 4096");
		SecretManager.mode = Integer.parseInt(p.getProperty("security.mode",String.valueOf(0)));
		LogManager.println(LogManager.logDebug, "Security Mode : " + SecretManager.mode);
	}
	
	/**
	 * Returns the whole ini as one string, sized by available() and decoded with the platform
	 * default charset.
	 */
	public static String readParameterFile() throws FileNotFoundException, IOException
	{
		FileInputStream fis = new FileInputStream(propertiesPath);
		byte[] buf = new byte[fis.available()];
		fis.read(buf);
		fis.close();
		return new String(buf);
	}
	
	/**
	 * Replaces the ini with the given text in the platform charset. The new values are applied
	 * only when loadParameter runs again.
	 */
	public static void writeParameterFile(String properties) throws FileNotFoundException, IOException
	{
		FileOutputStream fos = new FileOutputStream(propertiesPath);
		byte[] buf = properties.getBytes();
		fos.write(buf);
		fos.close();
	}
	
	/**
	 * The UDP media thread starts before the first accept. Each accepted socket gets keep-alive
	 * and its own servant thread. An IOException from accept ends the whole process.
	 */
	public void run()
	{
		try
		{
			RTPServer rtpServer = new RTPServer();
			rtpServer.host = SERVER_IP;
			rtpServer.port = SERVER_PORT;
			rtpServer.start();

			while (true)
			{
				SocketChannel socket_channel = server_channel.accept();
				socket_channel.socket().setKeepAlive(true);
				SocketChannelServant servant = new SocketChannelServant(socket_channel);
				servant.start();
			}
		} 
		catch (IOException e)
		{
			LogManager.printStackTrace(e);
			System.exit(0);	
		}

	}

	/**
	 * Handles one client connection. The handlers keep reading from the p_handler that run filled,
	 * so each packet's fields must be read in the order the sender wrote them.
	 */
	class SocketChannelServant extends Thread
	{
		public SocketChannel socket_channel = null;
		SecureSocketChannel secureChannel = null;
		PacketHandler p_handler = null;

		public SocketChannelServant(SocketChannel socket_channel)
		{
			this.socket_channel = socket_channel;
		}

		public void run()
		{
			try
			{
				secureChannel = new SecureSocketChannel(socket_channel);

				// Packet Read
				p_handler = secureChannel.readPacket();
				int command = p_handler.getCommand();

				switch (command)
				{
				case NFProtocol.ConferenceJoinRequest: // conference join request
					// one lock for all servants: two first joins of a conference must not both create it
					synchronized (ProxyServer.class)
					{
						handle_ConferenceJoinRequest();
					}
					break;
 
				case NFProtocol.ConferenceJoinAdditional: // additional channel for a joined member
					handle_ConferenceJoinAdditional();
					break;

				case NFProtocol.MonitorOpenRequest: // monitor open request
					handle_MonitorOpenRequest();
					break;
					
				// An unknown first command gets no reply: it is logged and the connection is
				// closed.
				default:
					LogManager.println(LogManager.logMessage, "[Packet Header Parse Error]" + p_handler.returnString());
					secureChannel.close();
				}

			} catch (Exception e)
			{
				secureChannel.close();
				LogManager.printStackTrace(e);
			}
		}
 
		
		/**
		 * Reads user key, name, URI, conference key, and audio and video flags. For a new
		 * conference, the client's packet is forwarded upstream and the reply is relayed back
		 * unchanged; only a ConferenceJoinResponse goes on. The upstream socket becomes control
		 * channel 0 of the ProxyChannelInfo, its ciphers are copied to the selector, and the
		 * creator is put in waitingUsers before its socket is registered and the selector thread
		 * starts. For an existing conference, the member carries the original join packet into
		 * register_channel.
		 */
		public void handle_ConferenceJoinRequest() throws Exception
		{
			// Packet Parse
			String user_key = p_handler.getString();
			String user_name= p_handler.getString();
			String user_uri = p_handler.getString();
			String conference_key = p_handler.getString();
			String audioFlag = p_handler.getString();
			String videoFlag = p_handler.getString();			
			
			// user information setting
			UserChannelInfo member = new UserChannelInfo(user_key, null);
			member.user_uri = user_uri; 
			member.user_name = user_name;
			member.audioFlag = audioFlag;
			member.videoFlag = videoFlag;			
			
			// 회의 존재여부 확인
			ProxySelector proxySelector = ProxyServer.getConference(conference_key);

			// 회의 미존재
			if(proxySelector == null)
			{
				// 회의서버 접속
				SecureSocketChannel controlChannel = ProxyServer.connect(conference_key);
				// 클라이언트 패킷 전송
				controlChannel.sendPacket(p_handler);
				// 응답패킷 수신
				p_handler = controlChannel.readPacket(); 
				// 응답패킷 전송
				 
				secureChannel.sendPacket(p_handler);
				// 응답패킷 에러 (3001: join ok)
				if(p_handler.getCommand() != NFProtocol.ConferenceJoinResponse)
				{
					secureChannel.close();
					return;
				}	
						
				// The first three strings of the reply are skipped to reach the conductor key,
				// which is the fourth.
				p_handler.getString(); // user key
				p_handler.getString(); // conference key
				p_handler.getString(); // manager key
				String conductor_key = p_handler.getString();
				
				// proxyChannelInfo NULL 처리 필요?
				HostPort address = ProxyServer.getAddress(conference_key);
				ProxyChannelInfo proxy = new ProxyChannelInfo(address.host, address.port);
				// 제어채널 접속 (channel 0)
				proxy.setChannel(ChannelSelector.ControlChannel,
						new TCPChannel(proxy, ChannelSelector.ControlChannel, controlChannel.channel));	
				// 회의 생성
				proxySelector = new ProxySelector(conference_key, proxy);
				// 생성자 가입예정
				proxySelector.waitingUsers.put(member.user_key, member);
				// 프로토콜 설정
				proxySelector.readCipher = controlChannel.readCipher;
				proxySelector.writeCipher = controlChannel.writeCipher;
				// 회의 주관자
				proxySelector.conductor_key = conductor_key;
				// <시작> 회의 가입
				member.channel = proxySelector;
				proxySelector.register_channel( member, ChannelSelector.ControlChannel, socket_channel);
				// thread 생성
				proxySelector.start();
			}
			else
			{
				// 회의 가입
				member.channel = proxySelector;
				member.join_packet = p_handler;
				// <시작> 회의 가입
				proxySelector.register_channel( member, ChannelSelector.ControlChannel, socket_channel);
			}
		}
		

		
		/**
		 * Reads user key, conference key and a decimal channel flag. A flag that is not a number
		 * throws, and run then closes the connection. An unknown conference or member closes the
		 * connection without a reply.
		 */
		public void handle_ConferenceJoinAdditional() throws Exception
		{			
			// Packet Parse
			String user_key = p_handler.getString();
			String conference_key = p_handler.getString();
			int channelFlag = Integer.parseInt( p_handler.getString() );			

			// 회의 존재여부 확인
			ProxySelector proxySelector = ProxyServer.getConference(conference_key);
			
			// 회의 없음
			if(proxySelector == null)
			{
				secureChannel.close();
				return;
			}
			
			UserChannelInfo member =  proxySelector.getMember(user_key);
			// 회의참가자 없음
			if(member == null)
			{
				secureChannel.close();
				return;
			}
			
			//파일 전송
			if(channelFlag == ChannelSelector.FileShareChannel)
			{
				FileServant fileServant = new FileServant(member, secureChannel, true);
				// run, not start: the file transfer takes over this servant's thread until it
				// finishes.
				fileServant.run();
			}
			else// point core과 연결
			{
				// Packet Rebind ?
				member.join_packet = p_handler;
				
				// Every flag other than file sharing is given to the selector as a socket for that
				// channel number.
				proxySelector.register_channel( member,  channelFlag, socket_channel);
			}
		}
		
		
		/**
		 * Challenge and response. The current millisecond time is sent as a nonce, and the reply
		 * must hold a user name and MD5 of "user:storedPassword:nonce". For example, user "adm",
		 * stored "pw" and nonce "1000" are hashed as "adm:pw:1000". If the reply has the wrong
		 * command, the method returns without sending an error. On success, ConferenceManager runs
		 * on this thread.
		 */
		public void handle_MonitorOpenRequest() throws Exception
		{
			String nounce = 
				String.valueOf(System.currentTimeMillis());
			
			// 현재시간 전달
			p_handler = new PacketHandler();
			p_handler.setCommand(NFProtocol.MessengerNounceRequest);
			p_handler.putString(nounce);
			secureChannel.sendPacket(p_handler);
			
			// 계산값 수신
			p_handler = secureChannel.readPacket();
			int command = p_handler.getCommand();

			// 패킷 에러
			if(command != NFProtocol.MessengerNounceResponse)
			{
				return;
			}
			
			// the relay's own ini names the database of the manager accounts
			String user = p_handler.getString();
			String password = p_handler.getString();
			DBManagerInfo managerInfo = DBManager.selectManager(propertiesPath, user);
			// A missing account is tested first, so managerInfo.password is read only when an
			// account was found.
			if(managerInfo == null || !MD5Hash.hash(user + ":" + managerInfo.password + ":" + nounce).equals(password))
			{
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
	
	/**
	 * Host and port decoded from a conference key.
	 */
	static class HostPort
	{
		String host;
		int port;
		
		HostPort(String host, int port)
		{
			this.host = host;
			this.port = port;			
		}
	}
	
	/**
	 * Returns the conference that was stored under the same key before, or null.
	 */
	public static ProxySelector putConference(ProxySelector proxySelector)
	{
		return (ProxySelector) conferenceTable.put(proxySelector.conference_key, proxySelector);
	}

	public static ProxySelector removeConference(String conference_key)
	{
		return (ProxySelector) conferenceTable.remove(conference_key);
	}

	public static ProxySelector getConference(String conference_key)
	{
		return (ProxySelector) conferenceTable.get(conference_key);
	}
	
	/**
	 * Returns the shared table itself, so callers see and change the live set of conferences.
	 */
	public static Hashtable getConferenceTable()
	{
		return conferenceTable;		
	}
	
	/**
	 * The address is the text after the first '@', split at the first '#'. For example, "k@h#9000"
	 * gives host "h" and port 9000. With no '@', the whole key is parsed. With no '#',
	 * substring(0, -1) throws StringIndexOutOfBoundsException.
	 */
	static HostPort getAddress(String conference_key)
	{
		//----------------------------------------
		// 로컬 회의 검색
		//----------------------------------------
		// 회의 IP, 포트 파싱 작업
		// 회의키 : mc-1388907631661-admin-admin-1388907631660@203.0.113.10#10000
		String hostport = conference_key.substring( conference_key.indexOf('@')+1 );
		int index = hostport.indexOf('#');
		String host = hostport.substring(0,index);
		int port =  Integer.parseInt(hostport.substring(index+1));
		return new HostPort(host, port);
	}

	/**
	 * Opens TCP to the host and port in the key. It sends a SecureKeyRequest naming AES128, the
	 * key and "proxy:host:port", then a ProxyJoinRequest with this relay's IP and port. It returns
	 * null, after closing, when the reply is anything other than ProxyJoinResponse.
	 */
	static SecureSocketChannel connect(String conference_key) throws IOException
	{
		HostPort address = getAddress( conference_key );
		SocketChannel channel = SocketChannel.open( new InetSocketAddress(address.host, address.port) );
		SecureSocketChannel safeChannel = new SecureSocketChannel(channel);
		
		// 회의서버 프로토콜 설정
		PacketHandler p_handler = new PacketHandler();
		p_handler.setCommand(NFProtocol.SecureKeyRequest);
		p_handler.putString("AES128");
		p_handler.putString(conference_key);
		p_handler.putString("proxy:"+address.host+":"+address.port);
		safeChannel.sendPacket(p_handler);
		
		//----------------------------------------
		// 회의서버 접속 (회의서버에서 중계기 대응)
		//----------------------------------------
		p_handler.setCommand(NFProtocol.ProxyJoinRequest);
		p_handler.putString(SERVER_IP);
		p_handler.putString(String.valueOf(SERVER_PORT));
		safeChannel.sendPacket(p_handler);
		
		// 인증 ok 시 응답 수신
		//----------------------------------------
		// Packet Read
		//----------------------------------------
		p_handler = safeChannel.readPacket();
		if(p_handler.getCommand() != NFProtocol.ProxyJoinResponse)
		{	
			safeChannel.close();
			return null;				
		}
		return safeChannel;
	}
}
