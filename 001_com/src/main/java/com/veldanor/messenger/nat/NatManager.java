/*
 * Rewrites SIP messages so that media flows through this proxy: SDP bodies get the proxy's address
 * and relayed RTP ports, and Contact URIs are replaced by registered ones. The constructor reads
 * proxy.ini, binds a TCP listener, fills a pool of UDP media channels and starts an RTPSelector.
 * run then hands each accepted connection to its own SocketChannelServant thread. handleMapping
 * decides for each message whether relaying is needed, then finds or creates a DialogMapping in
 * the static table keyed by Call-ID and both party URIs. Mappings are closed on BYE or by their
 * timer task.
 */
package com.veldanor.messenger.nat;

import com.veldanor.messenger.common.LogManager;

import gov.nist.sip.proxy.Proxy;
import gov.nist.sip.proxy.registrar.Registrar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.Vector;

import javax.sdp.Media;
import javax.sdp.MediaDescription;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;
import javax.sip.Transaction;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;

public class NatManager extends Thread {

	/**
	 * TCP listener bound in init to SERVER_PORT, on which run accepts connections.
	 */
	ServerSocketChannel server_channel;
	/**
	 * Set by loadParameter from nat.port (default 8004), nat.max_mapping (no default) and
	 * nat.media_port (default 9000).
	 */
	public static int SERVER_PORT;
	public static int max_mapping;
	public static int media_port;

	public static Proxy proxy;
	public static SdpFactory sdpFactory;

	/**
	 * Shared with DialogMapping and NatDialogTimerTask. Keys come from getMessageKey and values
	 * are DialogMapping objects.
	 */
	public static Hashtable dialogMappingTable = new Hashtable();
	/**
	 * Pool of bound, non-blocking DatagramChannels, filled by load and handed out first-in
	 * first-out through getMediaChannel and putMediaChannel.
	 */
	public static LinkedList mediaPortsQueue = new LinkedList();

	public static Timer natTimer;
	public static RTPSelector rtpSelector;

	/**
	 * Set of trunk gateway addresses from ssw.trunk. It stays null when the property is absent,
	 * which turns external mapping off.
	 */
	private static Hashtable trunkTable;
	/**
	 * Relative path, resolved against the working directory.
	 */
	public static String propertiesPath = "ini" + File.separator + "proxy.ini";


	public static void main(String[] args) {
	}

	public NatManager(Proxy proxy)
	{
		setName("NatManager-" + getId());

		NatManager.proxy = proxy;
		// Daemon timer, so pending mapping timeouts do not keep the JVM alive. It must exist
		// before any DialogMapping is built, because that constructor schedules on it.
		natTimer = new Timer("Nat Manager Timer", true);

		try {
			// Order matters: init reads the parameters that load needs (media_port, max_mapping)
			// and binds the listener. Any exception here skips the remaining steps and is only
			// logged.
			init();

			load();

			rtpSelector = new RTPSelector();
			rtpSelector.start();

			// makeMapping and useMapping both need sdpFactory. It is set last, so a failure in an
			// earlier step leaves it null.
			sdpFactory = SdpFactory.getInstance();

			LogManager.println(LogManager.logDebug, "Nat Manager Start...");
		}
		catch (Exception e) {
			LogManager.printStackTrace(e);
		}
	}

	public void init() 
	{
		try {
			loadParameter();

			try {
				server_channel = ServerSocketChannel.open();
				// A bind failure, such as the port already being in use, ends the whole process.
				server_channel.socket().bind(new InetSocketAddress(SERVER_PORT));
			}
			catch (IOException e) {
				LogManager.println(LogManager.logDebug, "System exit : " + e.toString());
				System.exit(0);
			}
		}
		catch (Exception e) {
			LogManager.printStackTrace(e);
		}
	}

	public static void loadParameter() throws FileNotFoundException, IOException, ParseException
	{
		Properties p = new Properties();
		FileInputStream fis = new FileInputStream(propertiesPath);
		p.load(fis);
		fis.close();

		// nat.max_mapping has no default, so when it is missing parseInt throws
		// NumberFormatException and the lines below do not run.
		SERVER_PORT = Integer.parseInt(p.getProperty("nat.port", "8004"));
		max_mapping = Integer.parseInt(p.getProperty("nat.max_mapping"));
		media_port = Integer.parseInt(p.getProperty("nat.media_port", "9000"));

		String trunk = p.getProperty("ssw.trunk");
		if (trunk != null) {
			trunkTable = new Hashtable();
			// Gateways are separated by whitespace, so "G1 G2" gives two entries. Each entry is
			// its own value, so lookups only test for presence.
			StringTokenizer st = new StringTokenizer(trunk);
			while (st.hasMoreElements()) {
				String gateway = st.nextToken();
				trunkTable.put(gateway, gateway);
				LogManager.println(LogManager.logDebug, "trunk gateway : " + gateway);
			}
		}

		LogManager.println(LogManager.logDebug, "Nat SERVER_PORT : " + SERVER_PORT);
		LogManager.println(LogManager.logDebug, "Nat max mapping : " + max_mapping);
		LogManager.println(LogManager.logDebug, "Nat media start port : " + media_port);
	}

	public void load() throws Exception 
	{
		DatagramChannel channel = null;

		// only even ports are bound for media; ports that fail to bind are skipped, and the pool stays
		// smaller when the port range ends first
		for (int port=media_port;port<=65535;port++) {
			if (port % 2 != 0)
				continue;

			try {
				channel = DatagramChannel.open();
				// Bound to the SIP stack's IP address, the same address that makeMapping and
				// useMapping write into the rewritten SDP.
				channel.socket().bind(new InetSocketAddress(Proxy.getSipStack().getIPAddress(), port));
				channel.configureBlocking(false);
			}
			catch (Exception e) {
				continue;
			}

			mediaPortsQueue.addLast(channel);

			// Example: media_port 9000 and max_mapping 3, with every bind succeeding, give 9000,
			// 9002 and 9004 and log End Port 9004. A max_mapping of zero or less still keeps one
			// channel, because the check comes after the add.
			if (mediaPortsQueue.size() >= max_mapping) {
				LogManager.println(LogManager.logDebug,
						"Start Port : " + media_port + ", " +
						"End Port : " + port + ", " +
						"ports count : "  + mediaPortsQueue.size());
				break;
			}
		}
	}

	public void run() 
	{
		for(;;) {
			try {
				// Blocks until a client connects. Each connection gets its own servant thread, so
				// this loop never waits on a client.
				SocketChannel socket_channel = server_channel.accept();
				socket_channel.socket().setKeepAlive(true);

				SocketChannelServant servant = new SocketChannelServant(socket_channel);
				servant.start();
			}
			catch(IOException e) {
				// Any accept failure ends the process.
				LogManager.printStackTrace(e);
				System.exit(0);
				break;
			}
		}
	}

	/**
	 * Synchronized on the class, like putMediaChannel. removeFirst throws NoSuchElementException
	 * when the pool is empty.
	 */
	public synchronized static DatagramChannel getMediaChannel() 
	{
		return (DatagramChannel)mediaPortsQueue.removeFirst();
	} 

	public synchronized static void putMediaChannel(DatagramChannel channel) 
	{
		// A returned channel goes to the back, so the channel that has waited longest is handed
		// out next.
		mediaPortsQueue.addLast(channel);
	}

	/**
	 * Replaces the Contact URI with the one the registrar holds for the sender: From names the
	 * sender of a request and To names the sender of a response. The message is left unchanged
	 * when it has no Contact, has a wildcard Contact, has a REGISTER CSeq, or has no registered
	 * URI.
	 */
	public static void updateContactHeader(Message message, Transaction transaction) 
	{
		ContactHeader contactHeader = (ContactHeader)message.getHeader(ContactHeader.NAME);
		if (contactHeader == null || contactHeader.getAddress().isWildcard()) {
			return;
		}

		CSeqHeader seqHeader = (CSeqHeader)message.getHeader(CSeqHeader.NAME);
		if (seqHeader.getMethod().equals(Request.REGISTER))
			return;

		String key;
		if (message instanceof Request) {
			FromHeader fromHeader = (FromHeader)message.getHeader(FromHeader.NAME);
			key = Registrar.getKey(fromHeader.getAddress().getURI());
		}
		else {
			ToHeader toHeader = (ToHeader)message.getHeader(ToHeader.NAME);
			key = Registrar.getKey(toHeader.getAddress().getURI());
		}

		SipURI registeredURI = (SipURI)Registrar.getContactURI(key);
		if (registeredURI == null)
			return;

		contactHeader.getAddress().setURI(registeredURI);
	}

	/**
	 * A BYE closes its mapping whatever its body and returns before needsMapping is checked. For
	 * other messages whose SDP needs relaying, the first message creates the mapping and later
	 * ones, such as answers and re-offers, reuse its ports.
	 */
	public static void handleMapping(Message message)
	{
		if (message instanceof Request) {
			Request request = (Request)message;
			if (request.getMethod().equals(Request.BYE)) {
				DialogMapping dialogMapping = findMapping(message);
				if (dialogMapping != null) dialogMapping.close();
				return;
			}
		}

		if (needsMapping(message) == false)
			return;

		DialogMapping dialogMapping = findMapping(message);

		if (dialogMapping == null)
			dialogMapping = makeMapping(message);
		else
			useMapping(message, dialogMapping);
	}

	/**
	 * Relaying is needed only for SDP bodies where at least one party is registered and no
	 * registered party has turn_tcp. With both registered it is needed unless neither has a source
	 * parameter or both share the same one. With only one registered, it is needed only when that
	 * Contact has source. Example: sources A and B give true, A and A give false, and A with no
	 * source gives true.
	 */
	public static boolean needsMapping(Message message) 
	{
		ContentTypeHeader contentTypeHeader = (ContentTypeHeader)message.getHeader(ContentTypeHeader.NAME);
		if (contentTypeHeader == null) {
			return false;
		}

		if (contentTypeHeader.getContentSubType().equalsIgnoreCase("sdp") == false) {
			return false;
		}

		FromHeader fromHeader = (FromHeader)message.getHeader(FromHeader.NAME);
		ToHeader toHeader = (ToHeader)message.getHeader(ToHeader.NAME);

		String fromKey = Registrar.getKey(fromHeader.getAddress().getURI());
		String toKey = Registrar.getKey(toHeader.getAddress().getURI());

		// A null header means that party has no registration here.
		ContactHeader fromRegisteredHeader = Registrar.getContactHeader(fromKey);
		ContactHeader toRegisteredHeader = Registrar.getContactHeader(toKey);

		if (fromRegisteredHeader != null && fromRegisteredHeader.getParameter("turn_tcp") != null)
			return false;

		if (toRegisteredHeader != null && toRegisteredHeader.getParameter("turn_tcp") != null)
			return false;

		if (fromRegisteredHeader == null && toRegisteredHeader == null)
			return false;

		if (fromRegisteredHeader != null && toRegisteredHeader != null) {

			String fromSource = fromRegisteredHeader.getParameter("source");
			String toSource = toRegisteredHeader.getParameter("source");

			if (fromSource == null && toSource == null) {
				return false;
			}

			if (fromSource != null && toSource != null) {
				if (fromSource.equals(toSource))
					return false;
			}

			return true;
		}

		if (fromRegisteredHeader != null) {

			String fromSource = fromRegisteredHeader.getParameter("source");
			if (fromSource == null) {
				return false;
			}

			return true;
		}

		String toSource = toRegisteredHeader.getParameter("source");
		if (toSource == null) {
			return false;
		}

		return true;
	}

	/**
	 * Tries the key in From-To order, then To-From order, so messages travelling in either
	 * direction of a dialog, whose From and To are swapped, find the same entry.
	 */
	public static DialogMapping findMapping(Message message) 
	{
		DialogMapping dialogMapping = null;

		dialogMapping = (DialogMapping)dialogMappingTable.get(getMessageKey(message, true));
		if (dialogMapping != null)
			return dialogMapping;

		dialogMapping = (DialogMapping)dialogMappingTable.get(getMessageKey(message, false));
		if (dialogMapping != null)
			return dialogMapping;

		return null;
	}

	/**
	 * Rewrites the SDP in place so that it points at this proxy, and returns the new
	 * DialogMapping. After logging, it returns null when anything throws.
	 */
	public static DialogMapping makeMapping(Message message)
	{
		try {
			byte sdp_bytes[] = message.getRawContent();
			SessionDescription sdp = sdpFactory.createSessionDescription(new String(sdp_bytes, "UTF-8"));

			boolean externalMapping = false;
			String gateway = null;

			// When the session connection address is a listed trunk gateway, the gateway and each
			// stream's original port are passed to its RTPMapping before the SDP is overwritten.
			if (trunkTable != null) {
				if (trunkTable.get(sdp.getConnection().getAddress()) != null) {
					gateway = sdp.getConnection().getAddress(); 
					externalMapping = true;
				}
			}

			// Origin and connection now both name the proxy, so peers send their media here.
			sdp.getOrigin().setAddress(Proxy.getSipStack().getIPAddress());
			sdp.getConnection().setAddress(Proxy.getSipStack().getIPAddress());

			Vector v = sdp.getMediaDescriptions(false);

			// The key uses this message's From-To order. The constructor also registers the
			// mapping in the table and starts its timeout.
			DialogMapping dialogMapping = new DialogMapping(getMessageKey(message, true));

			for (int i=0;i<v.size();i++) {
				MediaDescription mediaDescription = (MediaDescription)v.elementAt(i);
				Media media = mediaDescription.getMedia();

				// Only RTP/AVP streams are relayed. Other streams keep their port.
				if (media.getProtocol().equals("RTP/AVP") == false)
					continue;

				String mediaType = media.getMediaType();
				// The original port is saved before setMediaPort overwrites it, because external
				// mapping needs it.
				int mediaPort = media.getMediaPort();

				RTPMapping rtpMapping = new RTPMapping(dialogMapping, mediaType);
				// The peer is told to use the relay port that the RTPMapping allocated.
				media.setMediaPort(rtpMapping.mediaPort);

				if (mediaType.equals("audio")) {
					dialogMapping.audioMapping = rtpMapping;
					if (externalMapping)
						rtpMapping.setExternalMapping(gateway, mediaPort);
				}

				if (mediaType.equals("video"))  {
					dialogMapping.videoMapping = rtpMapping;
					if (externalMapping) 
						rtpMapping.setExternalMapping(gateway, mediaPort);
				}
			}

			// Replaces the raw body with the rewritten SDP and keeps the existing Content-Type
			// header.
			message.setContent(sdp, (ContentTypeHeader)message.getHeader(ContentTypeHeader.NAME));

			return dialogMapping;
		}
		catch (Exception e) {
			LogManager.printStackTrace(e);
		}
		return null;
	}

	/**
	 * Does the same rewrite as makeMapping, but each stream reuses the dialog's existing
	 * RTPMapping for its type, so both sides and later offers see one port. A new mapping is made
	 * only when that type has none yet. On an exception the body stays as it was, since setContent
	 * runs last.
	 */
	public static void useMapping(Message message, DialogMapping dialogMapping)
	{
		try {
			byte sdp_bytes[] = message.getRawContent();
			SessionDescription sdp = sdpFactory.createSessionDescription(new String(sdp_bytes, "UTF-8"));

			boolean externalMapping = false;
			String gateway = null;

			if (trunkTable != null) {
				if (trunkTable.get(sdp.getConnection().getAddress()) != null) {
					gateway = sdp.getConnection().getAddress(); 
					externalMapping = true;
				}
			}

			sdp.getOrigin().setAddress(Proxy.getSipStack().getIPAddress());
			sdp.getConnection().setAddress(Proxy.getSipStack().getIPAddress());

			Vector v = sdp.getMediaDescriptions(false);

			for (int i=0;i<v.size();i++) {
				MediaDescription mediaDescription = (MediaDescription)v.elementAt(i);
				Media media = mediaDescription.getMedia();

				if (media.getProtocol().equals("RTP/AVP") == false)
					continue;

				String mediaType = media.getMediaType();
				int mediaPort = media.getMediaPort();

				if (mediaType.equals("audio")) {
					if (dialogMapping.audioMapping == null)
						dialogMapping.audioMapping = new RTPMapping(dialogMapping, mediaType);
					media.setMediaPort(dialogMapping.audioMapping.mediaPort);
					// External mapping is refreshed with this message's port each time.
					if (externalMapping) 
						dialogMapping.audioMapping.setExternalMapping(gateway, mediaPort);
				}
				if (mediaType.equals("video")) {
					if (dialogMapping.videoMapping == null)
						dialogMapping.videoMapping = new RTPMapping(dialogMapping, mediaType);
					media.setMediaPort(dialogMapping.videoMapping.mediaPort);
					if (externalMapping) 
						dialogMapping.videoMapping.setExternalMapping(gateway, mediaPort);
				}
			}

			message.setContent(sdp, (ContentTypeHeader)message.getHeader(ContentTypeHeader.NAME));
			LogManager.println(LogManager.logDebug, "Use " + dialogMapping.toString());
		}
		catch (Exception e) {
			LogManager.printStackTrace(e);
		}
	}

	/**
	 * Builds "callId:from:to", or "callId:to:from" when fromFlag is false, from each URI's
	 * toString. Example: Call-ID c1, From U1 and To U2 give c1:U1:U2 and c1:U2:U1.
	 */
	private static String getMessageKey(Message message, boolean fromFlag) 
	{
		CallIdHeader callIdHeader = (CallIdHeader)message.getHeader(CallIdHeader.NAME);
		FromHeader fromHeader = (FromHeader)message.getHeader(FromHeader.NAME);
		ToHeader toHeader = (ToHeader)message.getHeader(ToHeader.NAME);
		if (fromFlag)
			return callIdHeader.getCallId() + ":" + fromHeader.getAddress().getURI().toString() + ":" + toHeader.getAddress().getURI().toString();
		else
			return callIdHeader.getCallId() + ":" + toHeader.getAddress().getURI().toString() + ":" + fromHeader.getAddress().getURI().toString();
	}
}
