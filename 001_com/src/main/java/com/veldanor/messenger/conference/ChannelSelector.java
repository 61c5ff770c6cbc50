/*
 * Runs one conference's message hub on its own thread, relaying control text, audio/video frames
 * and RTP datagrams between the conference's members and the proxies that carry members for
 * another server. Other threads hand work in through putEvent and register_channel, which queue a
 * ChannelEvent and wake the selector; run drains that queue, reads ready sockets, then flushes
 * each direct member and each proxy. HandleTextPacket and HandleAVPacket are the read-side
 * parsers; they route each frame to one member, to all, or to a sidebar partner through memberList
 * and proxyList. Join, leave and close keep those tables, the manager and conductor roles, the
 * polling seats and the database logs consistent; CloseChannel tears all of it down.
 */
package com.veldanor.messenger.conference;

import com.veldanor.messenger.common.LogManager;
import com.veldanor.messenger.common.MailManager;
import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.common.TraceManager;
import com.veldanor.messenger.database.DBConferenceLog;
import com.veldanor.messenger.database.DBUserLog;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;

import javax.crypto.Cipher;

/**
 * Extends Thread, so the constructor only prepares state and the relay loop starts when start()
 * reaches run; this thread owns the Selector and does every channel registration.
 */
public class ChannelSelector extends Thread {
	
	//channel flag
	public static int RTP_HEADER = 12;

	/**
	 * Channel flags identify which socket of a member a TCPChannel carries and are passed through
	 * to send so a relayed frame goes out on the same kind of channel it arrived on.
	 */
	public final static int ControlChannel = 0;		
	public final static int AudioChannel = 1;
	public final static int VideoChannel = 2;
	public final static int FileControlChannel = 3;
	public final static int FileShareChannel = 4;
	public final static int FileTransferChannel = 5;

	//event definition
	public final static int ReadyEvent = 0;
	/**
	 * Event types carried in ChannelEvent.type and dispatched by the switch in run; ReadyEvent has
	 * no case there.
	 */
	public final static int CloseEvent = 1;
	public final static int AlarmEvent = 2;
	public final static int JoinEvent = 3;
	public final static int DeleteEvent = 4;
	public final static int rtpEvent = 5;
	public final static int pollingEvent = 6;
	
	// alarm time
	public final static int AlarmTime = 5 * 60 * 1000;
	
	// polling option
	public static int pollingTime = 30;
	/**
	 * Number of video seats shown at once in a polling conference; members beyond it wait in
	 * pollingQueue until updatePolling rotates them in. pollingTime is in seconds and is
	 * multiplied by 1000 when scheduled.
	 */
	public static int pollingMax = 4;

	// conference info
	public String conference_key;
	/**
	 * Shared definition of the conference; OpenChannel points its channelSelector back at this
	 * object and CloseChannel clears that link.
	 */
	ConferenceDefinition conference = null;
	/**
	 * Set to null by CloseChannel, which is how run, CloseChannel itself and the loop's later
	 * checks recognise a closed hub.
	 */
	protected Selector selector = null;
	/**
	 * Taken when run starts and written as the conference start time by CloseChannel.
	 */
	private String START_TIME;

    // user info
	UserChannelInfo manager;
	/**
	 * Member whose key goes out in ConductorGiveIndication; a joining manager takes the role if it
	 * is empty, and LeaveChannel hands it on when its holder leaves.
	 */
	UserChannelInfo conductor;
	/**
	 * Connected members keyed by user_key; invited members that have not joined are only in
	 * conference.membersVector.
	 */
	Hashtable memberList;

    // FileShare info
	public FileFolder file_folder = null;

    // packet handler
	LinkedList eventsQueue;
	/**
	 * Single handler reused for building and parsing; each use starts with setCommand or
	 * parsePacket, so code that must keep a packet across another call builds its own
	 * PacketHandler.
	 */
	PacketHandler packet_handler = new PacketHandler();

	// security
	public Cipher readCipher; // cipher for read
	/**
	 * readCipher is handed to parsePacket when text frames are decoded.
	 */
	public Cipher writeCipher; // cipher for write

    // vnc
	private boolean vnc_started = false;
	/**
	 * Sent to each joining member in the join response next to the VNC address and port.
	 */
	private int    vnc_key;

	/**
	 * True while the monitors counter kept by setMonitor is above zero.
	 */
	boolean monitorFlag = false;
	// monitor tasks that are on; each turns monitorFlag on once and off once
	private int monitors = 0;

    // polling info
	private LinkedList pollingQueue;
	/**
	 * Index, 0 to pollingMax-1, of the visible seat the next rotation replaces.
	 */
	private int pollingSeat = 0;

    // proxy list
    Hashtable proxyList;	

	/**
	 * Used as the prefix of every log line this hub writes.
	 */
	public String toString() {
		return "channel[" + conference_key + "]";
	}
	
	/**
	 * Leaves selector, queues and tables unset; only OpenChannel creates them.
	 */
	public ChannelSelector() {
		
	}
	
	/**
	 * Opens the hub, arms the pre-end warning and numbers the seats; an exception from OpenChannel
	 * propagates and no thread is named.
	 */
	public ChannelSelector(ConferenceDefinition conference, int vnc_key) throws Exception {
		this.conference = conference;
		this.conference_key = conference.conference_key;
		this.vnc_key = vnc_key;
		
		OpenChannel();
		
		//start alarm task
		if (!(conference.end_time.equals("0"))) {
			// The warning fires AlarmTime (300000 ms) before end_time; with 20 minutes left it
			// fires after 900000 ms, and with under 5 minutes left the value is negative and no
			// warning is scheduled. An end_time of "0" means the conference has no end.
			long timerTime = Long.parseLong(conference.end_time) - System.currentTimeMillis() - AlarmTime;
			if (timerTime >= 0) {
				ConferenceTimerTask conferenceTimerTask = new ConferenceTimerTask(AlarmEvent, conference);
				conference.alarmTask = conferenceTimerTask;
				ConferenceServer.conferenceTimer.schedule(conferenceTimerTask, timerTime);
			}
		}
		
		//set seat number
		int seat_number = 0;
		// Managers get seat "0" and members get 1, 2, 3… in membersVector order; users in any
		// other mode keep their previous seat_number.
		for (int i = 0; i < conference.membersVector.size(); i++) {
			UserChannelInfo member = (UserChannelInfo)conference.membersVector.elementAt(i);
			if (member.user_mode.equals(UserChannelInfo.managerMode)) {
				member.seat_number = String.valueOf(0);
			}
			else if (member.user_mode.equals(UserChannelInfo.memberMode)) {
				seat_number ++;
				member.seat_number = String.valueOf(seat_number);
			}
		}
		
		// Names the thread after the conference so stack traces and thread dumps show which hub
		// they belong to.
		setName("ChannelSelector-" + conference_key);
	}
	
	/**
	 * Queues work for the selector thread and wakes select() so the loop drains it; any exception,
	 * including one thrown once the selector has been nulled by CloseChannel, is dropped.
	 */
	public void putEvent(ChannelEvent event) {
		try {
			synchronized (eventsQueue) {
				eventsQueue.addLast(event);
			}
			selector.wakeup();		
		}
		catch (Exception e) {}
	}

	/**
	 * Main loop: wait, handle queued events, handle ready keys, then flush pending output; it ends
	 * when the selector is closed or nulled, or an exception escapes, and then calls CloseChannel,
	 * which returns at once if the hub is already closed.
	 */
	public void run() {
		START_TIME = LogManager.getCurrentDateString();
		LogManager.println(LogManager.logDebug, toString() + " start");
		try {
			// select() returns the number of ready keys, never negative, so the loop leaves only
			// through the breaks below or an exception.
			while (selector.select() >= 0) {
				
				// Events are taken one at a time under the queue lock, so producers can keep
				// adding while earlier events are handled.
				while( eventsQueue.size() > 0 ) {
					ChannelEvent event = null;
					synchronized (eventsQueue) {
						event = (ChannelEvent) eventsQueue.removeFirst();
					}
					switch(event.type) {
					case CloseEvent:
						CloseChannel();
						break;
					case AlarmEvent:
						packet_handler.setCommand(NFProtocol.ConferenceStopIndication);
						packet_handler.putString(conference_key);
						packet_handler.putString(String.valueOf(AlarmTime));
						distributePacket(packet_handler);
						break;
					case JoinEvent:
						// Registration is done here because SelectableChannel.register blocks
						// while another thread is inside select() on the same selector.
						TCPChannel tcpChannel = (TCPChannel)event.source;
						// A channel must be non-blocking before it can be registered with a
						// Selector, otherwise register throws.
						tcpChannel.socketChannel.configureBlocking(false);
						// The TCPChannel is attached to the key so the read branch below can hand
						// readiness straight to it.
						tcpChannel.socketChannel.register(selector, SelectionKey.OP_READ, tcpChannel);
						if (tcpChannel.channelFlag == ControlChannel)
							JoinChannel(event.member);
						else
							JoinAdditional(event.member, tcpChannel);
						break;
					// Warns everyone with a remaining time of 0 and closes the hub one second
					// later; any earlier close task is cancelled so only one close stays pending.
					case DeleteEvent:
						packet_handler.setCommand(NFProtocol.ConferenceStopIndication);		
						packet_handler.putString(conference_key);
						packet_handler.putString(String.valueOf(0));	
						distributePacket(packet_handler);	
						if (conference.closeTask != null)
							conference.closeTask.cancel();
						conference.closeTask = new ConferenceTimerTask(CloseEvent, conference);
						ConferenceServer.conferenceTimer.schedule(conference.closeTask, 1000);	
						break;
					case rtpEvent:
						readRTP(event.channelFlag, event.member, (DatagramPacket)event.source);
						break;
					case pollingEvent:
						updatePolling(true);
						break;				
					}
				}
				// A CloseEvent handled above nulls the selector, and that is caught here before
				// the key set is touched.
				if( selector != null ) {
					// process selector read/write operations
					
					if( !selector.isOpen() )
						break;
					
					// read
			        Set selectedKeys = selector.selectedKeys();
			        // Ready keys are consumed from selectedKeys; a handler can close the selector
			        // mid-loop, which the later null check catches.
			        Iterator it = selectedKeys.iterator();
			        while (it.hasNext()) {
			            SelectionKey key = (SelectionKey) it.next();
			            // The selector never removes keys from the selected set itself, so without
			            // this a key would be handled again on the next round.
			            it.remove();
						// A key can have been cancelled during this pass, for example when an
						// earlier read led to a leave that closed that member's channel.
						if (!key.isValid())
							continue;
			              
			            // Read takes precedence; a key that is both readable and writable is only
			            // read in this round.
			            if (key.isReadable()) {
			                TCPChannel tcpChannel = (TCPChannel)key.attachment();
			                tcpChannel.read();
			            }
					    else if (key.isWritable()) {
					    	TCPChannel tcpChannel = (TCPChannel)key.attachment();
					    	tcpChannel.send(true);
				        }
			        }
			        
			        // write
			        Enumeration e = memberList.elements();
					// Flush phase: members behind a proxy are skipped because their traffic is
					// queued on, and sent by, the proxy.
					while (e.hasMoreElements()) {
						UserChannelInfo member = (UserChannelInfo) e.nextElement();
						if (member.proxy != null)
							continue;
						member.send();
					}
				
			        // Every proxy flushes once per round, after the direct members.
			        e = proxyList.elements();
			        while (e.hasMoreElements()) {
			            ProxyChannelInfo proxy = (ProxyChannelInfo)e.nextElement();
		                proxy.send();
			        }
			        
			        // Reads above can end in CloseChannel, which nulls the selector; stopping here
			        // avoids another select() on a null reference.
			        if (selector == null)
			        	break;
		        }
				else
					break;
			}
		}
		catch (Exception e) {
			LogManager.printStackTrace(e);
		}
		LogManager.println(LogManager.logDebug, toString() + " selecor stopped");
		
		// close
		CloseChannel();
	}


	/**
	 * Relays a datagram with the same rules HandleAVPacket uses for TCP frames: a member outside a
	 * sidebar reaches every direct member also outside one plus every proxy except its own, while
	 * a member in a sidebar reaches only its partner.
	 */
	private void readRTP(int channelFlag, UserChannelInfo sender, DatagramPacket rtpPacket) {
		try {
			if (sender.sidebar == null) {
				Enumeration e = memberList.elements();
				while (e.hasMoreElements()) {
					UserChannelInfo member = (UserChannelInfo) e.nextElement();
					if (member != sender && member.sidebar == null && member.proxy == null)
						member.send(channelFlag, rtpPacket);
				}
				e = proxyList.elements();
				while (e.hasMoreElements()) {
				    ProxyChannelInfo proxy = (ProxyChannelInfo)e.nextElement();
					if (sender.proxy != null && sender.proxy == proxy)
						continue;
                    proxy.send(channelFlag, rtpPacket);
				}
			}
			else
				sender.sidebar.send(channelFlag, rtpPacket);
		}
		catch (Exception e) {
			LogManager.printStackTrace(e);
		}
	}
	
	/**
	 * Creates the selector, event queue, member and proxy tables and the conference file folder,
	 * marks the conference open and announces that status; it must run before the thread is
	 * started or any event is queued.
	 */
	public void OpenChannel() throws Exception {
		selector = Selector.open();
		
		// Links the definition back to this hub; CloseChannel removes the link.
		conference.channelSelector = this;
		eventsQueue = new LinkedList();
		memberList = new Hashtable();
		proxyList = new Hashtable();
		// Shared files go under FILE_ROOT plus the conference key, one folder per conference, and
		// CloseChannel deletes it.
		file_folder = new FileFolder(FileFolder.FILE_ROOT + conference_key + File.separator);

		String log = toString() + " open";
		LogManager.println(LogManager.logDebug, log);
		TraceManager.putEvent(log);
		
		// set conference status
		conference.status = ConferenceDefinition.status_open;	
		
		// send conference status indication
		if (ConferenceServer.socketHandler != null)
			ConferenceServer.socketHandler.sendConferenceStatusIndication(conference_key, conference.status);
		
		// start polling task
		if (conference.conference_type.equals(ConferenceDefinition.type_polling)) {
			// Only polling conferences get a queue; the polling methods are reached only when the
			// conference type is polling.
			pollingQueue = new LinkedList();
			conference.pollingTask = new ConferenceTimerTask(ChannelSelector.pollingEvent, conference);
			// Posts a pollingEvent every pollingTime seconds, first after one period; with 30 that
			// is every 30000 ms.
			ConferenceServer.conferenceTimer.schedule(conference.pollingTask, 1000 * pollingTime, 1000 * pollingTime);
		}
	}
	
	/**
	 * Tears down the conference: stop the polling timer, close the selector, delete shared files,
	 * log the conference, remove every member, then unregister the conference from the server.
	 */
	public synchronized void CloseChannel() {		
		// The null check makes a second call a no-op, which matters because leaving members below
		// can itself call CloseChannel.
		if (selector == null)
			return;
		
		if (conference.conference_type.equals(ConferenceDefinition.type_polling))
			conference.pollingTask.cancel();
		
		try {
			// Closing the selector deregisters its keys, and the run loop stops at its next check.
			selector.close();
		}
		catch(Exception e) {
			LogManager.printStackTrace(e);
		}
		
		// Cleared before members are removed so the nested CloseChannel calls that LeaveChannel
		// can make return at once.
		selector = null;
		
		String log = toString() + " close";
		LogManager.println(LogManager.logDebug, log);
		TraceManager.putEvent(log);
		
		// file delete
		file_folder.delete(new File(file_folder.folder_name));		
		
		//conference log
		DBConferenceLog dbConferenceLog = new DBConferenceLog();
		// Polling conferences are logged under polling_key; all others under conference_key.
		dbConferenceLog.key = conference.conference_type.equals(ConferenceDefinition.type_polling) ? conference.polling_key : conference.conference_key;
		dbConferenceLog.type = DBUserLog.service_type_conference;
		dbConferenceLog.server_ip = conference.server_ip;
		dbConferenceLog.server_port = conference.server_port;
		dbConferenceLog.name = conference.conference_name;
		dbConferenceLog.creator_key = conference.creator_key;
		dbConferenceLog.creator_name = conference.creator_name;
		dbConferenceLog.create_time = conference.create_time;
		dbConferenceLog.start_time = START_TIME;
		dbConferenceLog.end_time = LogManager.getCurrentDateString();
		dbConferenceLog.duration = LogManager.getDateDuration(dbConferenceLog.start_time, dbConferenceLog.end_time);
		dbConferenceLog.charge_mode = conference.charge_mode;
		if (ConferenceServer.db_manager != null)
			ConferenceServer.db_manager.recordDBConferenceLog(dbConferenceLog);		
		
		//leave user channel
		Enumeration e = memberList.elements();
		// Leaves every member with the callee-finished code and garbageFlag false, so the others
		// still get leave indications and per-user log rows are written.
		while (e.hasMoreElements()) {
			UserChannelInfo ch_member = (UserChannelInfo) e.nextElement();	
			LeaveChannel(ch_member, DBUserLog.FINISHED_BY_CALLEE, DBUserLog.NO_SPECIAL_REASON, false);
		}
		
		// Unlinked before removeConference so the definition no longer refers to a closed hub.
		conference.channelSelector = null;
		
		//remove object
		ConferenceServer.removeConference(conference_key);
	}
	
	/**
	 * Completes a member's control-channel join on the selector thread: replace any stale session,
	 * record the member, settle roles, send the join response and conference state, notify the
	 * others, then update polling.
	 */
	private void JoinChannel(UserChannelInfo member) {
		try {
			//check reconnect
			UserChannelInfo garbage_member = getMember(member.user_key);
			// A member already listed under the same user_key is a reconnect; the old session is
			// removed as garbage, so no leave indication is sent and the hub is not closed even if
			// it was the only member.
			if (garbage_member != null) 
				LeaveChannel(garbage_member, DBUserLog.FINISHED_BY_ERROR, DBUserLog.NEW_CALL_ACCEPTED, true);
			
			String log = toString() + " join " + member.toString() + member.getChannel(ChannelSelector.ControlChannel).toString();
			LogManager.println(LogManager.logDebug, log);
			TraceManager.putEvent(log);	
			
			// put user_ip
			member.user_ip = member.getChannel(ChannelSelector.ControlChannel).socketChannel.socket().getInetAddress().getHostAddress();
			
			// set time		
			member.start_time = LogManager.getLogDateString();

			//put member list
			memberList.put(member.user_key, member);
			
			//put proxy list
			if (member.proxy != null)
				member.proxy.put(member);

			// reset manager, conductor
			PacketHandler conductorGiveIndication_handler = null;	
			// A joining manager always becomes manager, and also becomes conductor only when
			// nobody holds that role.
			if (member.user_mode.equals(UserChannelInfo.managerMode)) {
				manager = member;
				if (conductor == null) {
					conductor = member;
					// Kept in its own handler because packet_handler is rebuilt many times before
					// the indication is distributed at the end of the join.
					conductorGiveIndication_handler = new PacketHandler();
					conductorGiveIndication_handler.setCommand(NFProtocol.ConductorGiveIndication);
					conductorGiveIndication_handler.putString(conductor.user_key);
				}
			}
			
			// make rtp ssrc
			RTPServer.setSSRC(member);

			//send join packet to member
			packet_handler.setCommand(NFProtocol.ConferenceJoinResponse);		
			packet_handler.putString(member.user_key);
			packet_handler.putString(conference_key);
			if (conference.conference_type.equals(ConferenceDefinition.type_polling))
				packet_handler.putString(conference.creator_key);
			else
				packet_handler.putString(conference.getManager() == null ? conference.creator_key : conference.getManager().user_key);
			// A null is sent in the conductor slot when nobody holds the role yet.
			if (conductor != null)	
				packet_handler.putString(conductor.user_key);
			else
				packet_handler.putString(null);
			packet_handler.putString(String.valueOf(member.audio_ssrc));
			packet_handler.putString(String.valueOf(member.video_ssrc));
			packet_handler.putString(conference.getMediaXML(member)); 
			packet_handler.putString(ConferenceServer.VNC_IP);
			packet_handler.putString(String.valueOf(ConferenceServer.VNC_PORT));
			packet_handler.putString(String.valueOf(vnc_key));
			// Join response fields in order: user key, conference key, manager key, conductor key,
			// audio and video SSRC, media XML, VNC address, port and key.
			member.send(ControlChannel, packet_handler, true);	
			
			//send conferenc info packet to member(all members info)			
			packet_handler.setCommand(NFProtocol.ConferenceJoinIndication);		
			// getMemberXML(null) gives the new member the whole roster.
			packet_handler.putString(member.user_key);
			packet_handler.putString(conference_key);
			packet_handler.putString(conference.getMemberXML(null));
			member.send(ControlChannel, packet_handler, true);
			
			//send conference time
			if (!(conference.end_time.equals("0"))) {
				// Remaining time in milliseconds, end_time minus now, for a conference with a
				// fixed end.
				packet_handler.setCommand(NFProtocol.ConferenceStopIndication);		
				packet_handler.putString(conference_key);
				packet_handler.putString(String.valueOf(Long.parseLong(conference.end_time) - System.currentTimeMillis()));
				member.send(ControlChannel, packet_handler, true);
			}

			//send vnc started packet to member
			if (vnc_started) {
				// Members who join after VNC sharing started are told immediately, using the flag
				// kept by HandleTextPacket.
				packet_handler.setCommand(NFProtocol.VNCStartIndication);
				member.send(ControlChannel, packet_handler, true);
			}
			
			//flush members info
			member.getChannel(ChannelSelector.ControlChannel).send(false);

			//send text font(all member, not self)
			Enumeration e = memberList.elements();
			// Replays each other member's stored text font to the newcomer, flushing after each
			// one.
			while (e.hasMoreElements()) {
				UserChannelInfo ch_member = (UserChannelInfo) e.nextElement();
				// The newcomer is skipped because it is already in memberList at this point.
				if (ch_member.textFont != null && member != ch_member) {
					member.send(ControlChannel, ch_member.textFont, false);
					member.getChannel(ChannelSelector.ControlChannel).send(false);
				}
			}
			
			//send join ind(all members, not self)
			send_ConferenceJoinIndication(member);
			
			// update polling
			if (conference.conference_type.equals(ConferenceDefinition.type_polling))
				addPolling(member);
			
			//send conductor give indication
			if (conductorGiveIndication_handler != null)
				distributePacket(conductorGiveIndication_handler);
		}
		catch (Exception e) {
			// Any failure during setup removes the member again with a setup-error code, which
			// also notifies others and writes its log row.
			LogManager.printStackTrace(e);
			LeaveChannel(member, DBUserLog.FINISHED_BY_ERROR, DBUserLog.CALL_SETUP_ERROR, false);
		}
	}
	
	/**
	 * Only logs the additional channel; the channel is bound to the member before this is called,
	 * by register_channel or the ConferenceJoinAdditional handler.
	 */
	private void JoinAdditional(UserChannelInfo member, TCPChannel tcpChannel) {
		String log = null;
		switch(tcpChannel.channelFlag) {
		case AudioChannel:
		case VideoChannel:
		case FileControlChannel:
			log = toString() + " join " + member.toString() + tcpChannel.toString();
			LogManager.println(LogManager.logDebug, log);
			TraceManager.putEvent(log);
			break;
		default:
			log = toString() + " join unknown channel " + member.toString() + tcpChannel.toString();
			LogManager.println(LogManager.logDebug, log);
			TraceManager.putEvent(log);
			break;
		}
		
	}
	
	/**
	 * Removes a member, or for a proxy every member it carries, and settles logs, polling, roles
	 * and whether the conference closes; garbageFlag marks the silent removal of a replaced
	 * session.
	 */
	void LeaveChannel(ChannelInfo channelInfo, String cfr_code, String cfr_detail, boolean garbageFlag) {
		
		// A proxy's members are removed one by one as ordinary leaves before the proxy itself is
		// closed.
		if (!(channelInfo instanceof UserChannelInfo)) {
		    // proxy
		    ProxyChannelInfo proxy = (ProxyChannelInfo)channelInfo;
		    // A proxy with no member table is treated as carrying no members.
		    Enumeration e = proxy.getTable() == null ? new Hashtable().elements() : proxy.getTable().elements();
		    while (e.hasMoreElements()) {
				UserChannelInfo member = (UserChannelInfo) e.nextElement();
				LeaveChannel(member, cfr_code, cfr_detail, false);
			}
		    proxy.close();
			return;
		}
		
		// Order for a member: drop from memberList (a second leave stops here), release its SSRC,
		// drop it from membersVector if it was added only for this session, update polling, tell
		// the others unless garbage, log, close; when no member is left, the conference has no end
		// time and this is not garbage, the hub closes.
		UserChannelInfo member = (UserChannelInfo)channelInfo;
		
		//remove member
		if (memberList.remove(member.user_key) == null) {
			// Reached when the member was already removed, for example by an earlier leave or by a
			// replacing join.
			LogManager.println(LogManager.logDebug, "Leave Channel User Not Found Error : " + member.toString());
			return;
		}

		//remove rtp ssrc
		RTPServer.removeSSRC(member);		

		//remove deleteOnExit info
		if (member.deleteOnExit)
			conference.membersVector.remove(member);
		
		// update polling
		if (conference.conference_type.equals(ConferenceDefinition.type_polling))
			removePolling(member);
		
		//send leave ind(all members, not self)
		if (garbageFlag == false)
			send_ConferenceLeaveIndication(member);
		
		//record dblog
		recordDBUserLog(member, cfr_code, cfr_detail);

		//close member
		member.close();

		//check member num
		if (memberList.size() == 0 && conference.end_time.equals("0") && !garbageFlag)
			CloseChannel();
		
		//remove manager
		if (member == manager) {
			// Losing the manager of a streaming conference ends it, except for a replaced session,
			// and skips the conductor handover.
			manager = null;
			if (conference.conference_type.equals(ConferenceDefinition.type_streaming)) {
				if (!garbageFlag)
					CloseChannel();
				return;
			}
		}
		
		//remove conductor
		if (member == conductor) {
			conductor = null;
			// With a manager present the role goes to the manager; otherwise it goes to the first
			// other member in membersVector that has a channel.
			if (manager == null) {
				for (int i = 0; i < conference.membersVector.size(); i++) {
					UserChannelInfo ch_member = (UserChannelInfo)conference.membersVector.elementAt(i);
					// Members without a channel have been invited but are not connected, so they
					// cannot lead.
					if (ch_member == member || ch_member.channel == null)
						continue;
					conductor = ch_member;
					break;
				}
			}
			else
				conductor = manager;
			
			// If no candidate is found the role stays empty and nothing is announced.
			if (conductor != null) {
				PacketHandler conductorGiveIndication_handler = new PacketHandler();
				conductorGiveIndication_handler.setCommand(NFProtocol.ConductorGiveIndication);
				conductorGiveIndication_handler.putString(conductor.user_key);
				distributePacket(conductorGiveIndication_handler);
			}
		}
	}
	
	/**
	 * Writes one call-detail row for a member's session and forwards the same fields to the server
	 * socket handler as a LogListIndication.
	 */
	private void recordDBUserLog(UserChannelInfo member, String cfr_code, String cfr_detail) {
		//user log
		DBUserLog dbUserLog = new DBUserLog();
		dbUserLog.user = member.user_key;
		dbUserLog.cdr_type = DBUserLog.cdr_type_caller;
		dbUserLog.call_type = DBUserLog.call_type_messenger;
		dbUserLog.service_type = DBUserLog.service_type_conference;
		dbUserLog.calling_number = member.user_uri;
		// Both numbers are the member's own URI because a conference session has no separate
		// called party.
		dbUserLog.called_number = member.user_uri;
		dbUserLog.start_time = member.start_time;
		dbUserLog.end_time = LogManager.getLogDateString();
		dbUserLog.duration = LogManager.getLogDuration(dbUserLog.start_time, dbUserLog.end_time);
		dbUserLog.cfr_code = cfr_code;
		dbUserLog.cfr_detail = cfr_detail;
		dbUserLog.peer_name = conference.conference_name;
		dbUserLog.user_ip = member.user_ip;
		// Same rule as the conference log: polling conferences use polling_key as the room number.
		dbUserLog.room_number = conference.conference_type.equals(ConferenceDefinition.type_polling) ? conference.polling_key : conference.conference_key;
		dbUserLog.room_user_type = member.user_mode.equals(UserChannelInfo.managerMode) ? DBUserLog.manager : DBUserLog.member;		

		// put db
		if (ConferenceServer.db_manager != null)
			ConferenceServer.db_manager.recordDBUserLog(dbUserLog);
		
		//send
		packet_handler.setCommand(NFProtocol.LogListIndication);
		// The indication carries the row's fields up to peer_name; user IP and room fields go only
		// to the database.
		packet_handler.putString(dbUserLog.user);
		packet_handler.putString(dbUserLog.cdr_type);
		packet_handler.putString(dbUserLog.call_type);
		packet_handler.putString(dbUserLog.service_type);
		packet_handler.putString(dbUserLog.calling_number);
		packet_handler.putString(dbUserLog.called_number);
		packet_handler.putString(dbUserLog.start_time);
		packet_handler.putString(dbUserLog.end_time);
		packet_handler.putString(dbUserLog.duration);
		packet_handler.putString(dbUserLog.cfr_code);
		packet_handler.putString(dbUserLog.cfr_detail);
		packet_handler.putString(dbUserLog.peer_name);
		if (ConferenceServer.socketHandler != null)
			ConferenceServer.socketHandler.sendPacket(packet_handler);
	}
	
	/**
	 * Wraps an accepted socket in a TCPChannel and queues a JoinEvent, so registration and the
	 * join itself run on the selector thread.
	 */
	void register_channel(UserChannelInfo member, int channelFlag, SocketChannel socketChannel) {
		try {
			// Disables Nagle's algorithm on media channels so small frames are sent at once
			// instead of being held back for coalescing.
			if (channelFlag == AudioChannel || channelFlag == VideoChannel)
				socketChannel.socket().setTcpNoDelay(true);
			TCPChannel tcpChannel = null;
			// For a member behind a proxy the channel is owned by the proxy and is also bound to
			// the member under this flag.
			if (member.proxy == null) {
				tcpChannel = new TCPChannel(member, channelFlag, socketChannel);
			}
			else { // proxy
				tcpChannel = new TCPChannel(member.proxy, channelFlag, socketChannel);
				member.setChannel(channelFlag, tcpChannel);
			}
			// member rides on the event so run can pass it to JoinChannel or JoinAdditional.
			ChannelEvent event = new ChannelEvent(ChannelSelector.JoinEvent, tcpChannel);
			event.member = member;
			synchronized (eventsQueue) {
				eventsQueue.addLast(event);
			}
			// Wakes a blocked select() so the event is handled without waiting for socket
			// activity.
			selector.wakeup();
		}
		catch (Exception e) {
			LogManager.printStackTrace(e);
		}
	}
	
	/**
	 * Announces a newly joined member: each direct member gets a packet addressed with its own
	 * key, and each proxy gets one shared packet.
	 */
	private void send_ConferenceJoinIndication(UserChannelInfo member) {
		String xml = conference.getMemberXML(member);
		
		Enumeration e = memberList.elements();
		while (e.hasMoreElements()) {
			UserChannelInfo ch_member = (UserChannelInfo) e.nextElement();
			// The joiner and members behind a proxy are left out; proxied members get the copy
			// sent to their proxy.
			if (ch_member != member && ch_member.proxy == null) {
				packet_handler.setCommand(NFProtocol.ConferenceJoinIndication);		
				packet_handler.putString(ch_member.user_key);
				packet_handler.putString(conference_key);
				packet_handler.putString(xml);
				ch_member.send(ControlChannel, packet_handler, false);
			}
		}
		
		// The proxy copy puts the conference key where a user key normally goes, since it is not
		// addressed to one member.
		packet_handler.setCommand(NFProtocol.ConferenceJoinIndication);		
		packet_handler.putString(conference_key);
		packet_handler.putString(conference_key);
		packet_handler.putString(xml);
		LogManager.logPacket("send", packet_handler);
		// Every proxy gets it, including the one that carries the new member.
		e = proxyList.elements();
		while (e.hasMoreElements()) {
			ProxyChannelInfo proxy = (ProxyChannelInfo)e.nextElement();
			proxy.send(ControlChannel, packet_handler, false);
		}
	}
	
	/**
	 * Builds one leave packet and sends it to every direct member except the leaver and every
	 * proxy except the leaver's own.
	 */
	private void send_ConferenceLeaveIndication(UserChannelInfo member) {
		packet_handler.setCommand(NFProtocol.ConferenceLeaveIndication);		
		packet_handler.putString(member.user_key);
		
		Enumeration e = memberList.elements();
		// Members behind a proxy are reached through the proxy loop below.
		while (e.hasMoreElements()) {
			UserChannelInfo ch_member = (UserChannelInfo) e.nextElement();
			if (ch_member != member && ch_member.proxy == null) {
				ch_member.send(ControlChannel, packet_handler, false);
			}
		}
		
		e = proxyList.elements();
		while (e.hasMoreElements()) {
            ProxyChannelInfo proxy = (ProxyChannelInfo)e.nextElement();
			// The leaver's own proxy is skipped.
			if (member.proxy != null && member.proxy == proxy)
				continue;
            proxy.send(ControlChannel, packet_handler, false);
		}
	}

	/**
	 * Parses every complete text frame in the channel's read buffer, acts on its command, then
	 * moves any partial frame to the start of the buffer for the next read.
	 */
	void HandleTextPacket(TCPChannel tcpChannel) {
		int packet_start_point = 0; 
		int packet_end_point = 0;
		while (true) {
			// FindTextPacket returns the end offset of a complete frame starting at the given
			// offset, or -1 when the rest of the buffer holds no complete frame.
			packet_end_point = tcpChannel.FindTextPacket(packet_start_point);
			if (packet_end_point == -1)
				break;
			
			// packet, command
			byte[] packet = tcpChannel.readBuffer.array();
			// Each frame begins with a 4-byte prefix that is skipped; a frame from offset 0 to 120
			// is parsed from offset 4 with length 116.
			int packet_length = packet_end_point - packet_start_point - 4;
			packet_handler.parsePacket(packet, packet_start_point + 4, packet_length, readCipher);
			int command = packet_handler.getCommand();
			LogManager.logPacket("read", packet_handler);
			
			switch(command) {
			// Join that arrives through a proxy: the joining member is bound to the proxy's
			// channel and then joined like a direct member.
			case NFProtocol.ConferenceJoinRequest: {	// join via proxy
					UserChannelInfo from_member = ConferenceServer.joinConference(conference, packet_handler, null, null);
					System.out.println("from member : " + from_member);
					if (from_member == null) {
						// When joinConference gives no member, whatever packet_handler then holds
						// is sent back on the same channel.
						tcpChannel.channelInfo.send(tcpChannel.channelFlag, packet_handler, true);
						break;
					}
					// Marks the member as proxied, so direct sends skip it and the proxy carries
					// its traffic.
					from_member.proxy = (ProxyChannelInfo)tcpChannel.channelInfo;
					from_member.setChannel(ControlChannel, tcpChannel);
					JoinChannel(from_member);
				}
				break;	
			case NFProtocol.ConferenceLeaveIndication:	// leave member
				// A proxy names the leaving member in the payload; a direct channel's owner is
				// itself the one leaving.
				if (tcpChannel.channelInfo instanceof ProxyChannelInfo) {
					String from_key = packet_handler.getString();
					UserChannelInfo from_member = getMember(from_key);
					if (from_member != null) 
						LeaveChannel(from_member, DBUserLog.FINISHED_BY_CALLER, DBUserLog.NO_SPECIAL_REASON, false);
				}
				else {
					LeaveChannel(tcpChannel.channelInfo, DBUserLog.FINISHED_BY_CALLER, DBUserLog.NO_SPECIAL_REASON, false);
				}
				break;
			case NFProtocol.ConferenceJoinAdditional: {	// join additional
					// Payload: member key, a skipped field, then the channel flag as a decimal
					// string; unknown members are ignored.
					UserChannelInfo from_member = getMember(packet_handler.getString());
					if (from_member == null)
						break;
					packet_handler.getString();
					int channelFlag = Integer.parseInt(packet_handler.getString());
					from_member.setChannel(channelFlag, tcpChannel);			
					JoinAdditional(from_member, tcpChannel);
				}
				break;
			// Invitations are handled in inviteMember, which reads on from the current
			// packet_handler position.
			case NFProtocol.ConferenceInviteIndication:	// call invite
				inviteMember(packet_handler);
				break;
			case NFProtocol.ConferenceEjectUserIndication:	//modify member
				// Many cases forward the original frame bytes, prefix included, instead of
				// re-encoding; false keeps the sender among the recipients.
				distributePacket(tcpChannel, packet, packet_start_point, packet_end_point, false);
				break;
			case NFProtocol.ConferenceExtendIndication:	//conference time update
				// Ignored for open-ended conferences; otherwise the second field is added to
				// end_time.
				if (conference.end_time.equals("0"))
					break;
				packet_handler.getString();
				String extendTime = packet_handler.getString();
				// With end_time now+120000 and an extension of 600000, the new end is now+720000,
				// so the close task fires in 720000 ms and the alarm in 420000 ms.
				conference.end_time = String.valueOf(Long.parseLong(conference.end_time) + Integer.parseInt(extendTime));		
				if (conference.closeTask != null)
					conference.closeTask.cancel();
				// An extension that still leaves end_time in the past schedules no close task.
				long timerTime = Long.parseLong(conference.end_time) - System.currentTimeMillis();
				if (timerTime >= 0) {
					conference.closeTask = new ConferenceTimerTask(CloseEvent, conference);
					ConferenceServer.conferenceTimer.schedule(conference.closeTask, timerTime);
				}
				if (conference.alarmTask != null)
					conference.alarmTask.cancel();
				// The warning is only re-armed while at least AlarmTime remains before the new
				// end.
				timerTime = Long.parseLong(conference.end_time) - System.currentTimeMillis() - AlarmTime;
				if (timerTime >= 0) {
					conference.alarmTask = new ConferenceTimerTask(AlarmEvent, conference);
					ConferenceServer.conferenceTimer.schedule(conference.alarmTask, timerTime);
				}
				distributePacket(tcpChannel, packet, packet_start_point, packet_end_point, false);
				break;
			// Requests to change modes go only to the manager, and are dropped when there is none.
			case NFProtocol.UserModeChangeRequest:		// conference config
				if( manager != null )
					manager.send(tcpChannel.channelFlag, packet, packet_start_point, packet_end_point);
				break;
			// Records the new mode on the target, then forwards the frame to everyone, sender
			// included.
			case NFProtocol.UserModeChangeIndication: {	// assign seat
					String to_key = packet_handler.getString();
					String user_mode = packet_handler.getString();
					UserChannelInfo to_member = getMember(to_key);
					if (to_member != null)
						to_member.user_mode = user_mode;
					distributePacket(tcpChannel, packet, packet_start_point, packet_end_point, false);
				}
				break;
			// Payload: a skipped field, frame rate, then kbps; the conference keeps the new option
			// and everyone is told.
			case NFProtocol.VideoOptionIndication: { // set video option
					packet_handler.getString();
					String frame_rate = packet_handler.getString();
					String kbps = packet_handler.getString();
					conference.setVideoOption(frame_rate, kbps);
					distributePacket(tcpChannel, packet, packet_start_point, packet_end_point, false);
				}
				break;
			// Sent only to the named member.
			case NFProtocol.MicOffIndication: {
					String to_key = packet_handler.getString();	
					UserChannelInfo to_member = getMember(to_key);
					if (to_member != null)
						to_member.send(tcpChannel.channelFlag, packet, packet_start_point, packet_end_point);	
				}
				break;
			// A request for the conductor role goes to the manager, or to the current conductor
			// when there is no manager.
			case NFProtocol.ConductorGiveRequest:
				if (this.manager != null)
					this.manager.send(tcpChannel.channelFlag, packet, packet_start_point, packet_end_point);
				else if (conductor != null)
					conductor.send(tcpChannel.channelFlag, packet, packet_start_point, packet_end_point);
				break;
			// The conductor changes only if the key names a connected member, but the frame is
			// forwarded either way.
			case NFProtocol.ConductorGiveIndication: {	//conductor give
					UserChannelInfo ch_member = getMember(packet_handler.getString());
					if (ch_member != null) 
						conductor = ch_member;	
					distributePacket(tcpChannel, packet, packet_start_point, packet_end_point, false);
				}
				break;
			// The second field names the member being checked, and only that member gets the
			// frame.
			case NFProtocol.ConductorCheckRequest: {	//monitor start
					packet_handler.getString();
					UserChannelInfo ch_member = getMember(packet_handler.getString());
					if (ch_member != null) 
						ch_member.send(tcpChannel.channelFlag, packet, packet_start_point, packet_end_point);	
				}
				break;
			// Here the first field names the member that receives the reply.
			case NFProtocol.ConductorCheckResponse: {	//monitor stop
					UserChannelInfo from_member = getMember(packet_handler.getString());
					packet_handler.getString();
					if (from_member != null) 
						from_member.send(tcpChannel.channelFlag, packet, packet_start_point, packet_end_point);	
				}
				break;
			// The first field is read and not used; the frame goes to the conductor only.
			case NFProtocol.WindowModeRequest:	// conductor floor req
				packet_handler.getString();
				if (conductor != null)
					conductor.send(tcpChannel.channelFlag, packet, packet_start_point, packet_end_point);	
				break;
			case NFProtocol.WindowModeResponse: {
					UserChannelInfo ch_member = getMember(packet_handler.getString());
					if (ch_member != null) 
						ch_member.send(tcpChannel.channelFlag, packet, packet_start_point, packet_end_point);	
				}
				break;
			
			// Forwarded to everyone except the sender.
			case NFProtocol.WindowModeIndication:	// chat lock
				distributePacket(tcpChannel, packet, packet_start_point, packet_end_point, true);
				break;
			// The second field is the recipient; a missing or unknown recipient, including a null
			// key, turns the message into a broadcast to everyone but the sender.
			case NFProtocol.TextMessageIndication: {	// chat msg
					packet_handler.getString();
					UserChannelInfo to_member = getMember(packet_handler.getString());
					if (to_member != null)
						to_member.send(tcpChannel.channelFlag, packet, packet_start_point, packet_end_point);
					else
						distributePacket(tcpChannel, packet, packet_start_point, packet_end_point, true);
				}
				break;
			case NFProtocol.TextFontIndication: {	// text font
					// save text font	
					String user_name = packet_handler.getString();	
					// The font owner is found by user name, not key; the first match wins if names
					// repeat.
					UserChannelInfo member = getMemberByName(user_name);
					if (member == null) 
						break;
					
					// Stored in its own handler so JoinChannel can replay it later, since
					// packet_handler is overwritten by the next frame.
					member.textFont = new PacketHandler();
					member.textFont.parsePacket(packet, packet_start_point + 4, packet_length, readCipher);
					distributePacket(tcpChannel, packet, packet_start_point, packet_end_point, true);
				}
				break;
				
			case NFProtocol.DocShareIndication: // whiteboard
				distributePacket(tcpChannel, packet, packet_start_point, packet_end_point, true);
				break;
			case NFProtocol.CurrentPageRequest: // notification
				// Forwarded only when the conductor has a file-control channel.
				if (conductor != null && conductor.getChannel(FileControlChannel) != null)
					conductor.send(tcpChannel.channelFlag, packet, packet_start_point, packet_end_point);
				break;
					
			// The first field names the requester, who alone receives the reply.
			case NFProtocol.CurrentPageResponse:	// breakout accepted ind				
				UserChannelInfo requester = getMember(packet_handler.getString());
				if (requester != null) 
					requester.send(tcpChannel.channelFlag, packet, packet_start_point, packet_end_point);
				break;					
			// The second field names the invitee, who alone receives the request.
			case NFProtocol.SidebarRequest: // breakout req			
				packet_handler.getString();
				UserChannelInfo invitee = getMember(packet_handler.getString());
				if (invitee != null)
					invitee.send(tcpChannel.channelFlag, packet, packet_start_point, packet_end_point);
				break;				
			// The reply goes back to the member named in the first field.
			case NFProtocol.SidebarResponse: {
					String from_key = packet_handler.getString();
					packet_handler.getString();
					UserChannelInfo from_member = getMember(from_key);
					if (from_member != null)
						from_member.send(tcpChannel.channelFlag, packet, packet_start_point, packet_end_point);
				}
				break;
			
			// Pairs the two members so their media goes only to each other; if one key is unknown
			// the other member's sidebar is set to null.
			case NFProtocol.SidebarStartIndication: {	//side bar accepted ind
					String from_key = packet_handler.getString();
					String to_key = packet_handler.getString();					
					UserChannelInfo from_member = getMember(from_key);
					UserChannelInfo to_member = getMember(to_key);
					if (from_member != null) from_member.sidebar = to_member;
					if (to_member != null) to_member.sidebar = from_member;
					
					distributePacket(tcpChannel, packet, packet_start_point, packet_end_point, false);
				}
				break;
			// Unpairs both members so their media goes to the whole conference again.
			case NFProtocol.SidebarStopIndication: {	//side bar cancel ind
					String from_key = packet_handler.getString();
					String to_key = packet_handler.getString();					
					UserChannelInfo from_member = getMember(from_key);
					UserChannelInfo to_member = getMember(to_key);					
					if (from_member != null) from_member.sidebar = null;
					if (to_member != null) to_member.sidebar = null;
					
					distributePacket(tcpChannel, packet, packet_start_point, packet_end_point, false);
				}
				break;
			// After two skipped fields the payload holds name and page-count pairs until getString
			// returns null; each is added to the shared folder.
			case NFProtocol.FileUploadIndication: { //file transfer
					packet_handler.getString();
					packet_handler.getString();
					while (true) {
						String file_name = packet_handler.getString();
						if (file_name == null)
							break;
						int page_count = Integer.parseInt(packet_handler.getString());
						FileInfo fileInfo = new FileInfo(file_name, page_count);
						file_folder.putFile(fileInfo);
					}
					distributePacket(tcpChannel, packet, packet_start_point, packet_end_point, true);
				}
				break;
			case NFProtocol.FileListRequest: {	//file transfer req
					String from_key = packet_handler.getString();
					// This local conference_key hides the field, so the reply echoes the key sent
					// in the request.
					String conference_key = packet_handler.getString();
					// reply with the list of shared files
					packet_handler.setCommand(NFProtocol.FileListResponse);		
					packet_handler.putString(from_key);
					packet_handler.putString(conference_key);
					// Lists every file name known to the folder and sends the list back on the
					// requesting channel to its owner, member or proxy.
					Enumeration e = file_folder.file_list.elements();
					while (e.hasMoreElements()) {
						FileInfo fileInfo = (FileInfo) e.nextElement();
						packet_handler.putString(fileInfo.file_name);
					}
					tcpChannel.channelInfo.send(tcpChannel.channelFlag, packet_handler, true);
				}
				break;
			// File names follow two header fields until getString returns null.
			case NFProtocol.FileDeleteIndication: {	// delete files
					packet_handler.getString(); // from_key
					packet_handler.getString(); // conference_key
					
					while (true) {
						String file_name = packet_handler.getString();
						if (file_name == null)
							break;
						
						// Only names that resolve strictly inside the conference folder are
						// deleted; the frame is forwarded to the others either way.
						if (isInFolder(file_name))
							file_folder.deleteFile(file_name);
					}
					distributePacket(tcpChannel, packet, packet_start_point, packet_end_point, true);
				}
				break;				
			// VNC state is remembered so members who join later get VNCStartIndication in
			// JoinChannel.
			case NFProtocol.VNCStartIndication:		// VNC View Start ACK
				vnc_started = true;
				distributePacket(tcpChannel, packet, packet_start_point, packet_end_point, false);
				break;
			case NFProtocol.VNCStopIndication:
				vnc_started = false;
				distributePacket(tcpChannel, packet, packet_start_point, packet_end_point, false);
				break;
			}
			
			// The next search starts where this frame ended.
			packet_start_point = packet_end_point;
		}
		
		// left data process
		if (packet_start_point == 0)
			return;
		
		// Compacts the unread tail: with 200 bytes read and frames consumed up to 150, bytes
		// 150–199 move to 0–49 and position becomes 50 so the next read appends. Nothing is moved
		// when no frame was consumed.
		tcpChannel.readBuffer.limit(tcpChannel.readBuffer.position());
		tcpChannel.readBuffer.position(packet_start_point);
		tcpChannel.readBuffer.compact();			
	}
	
	/**
	 * Forwards raw frame bytes to every direct member and every proxy except the proxy the frame
	 * came from; senderExcludeFlag also leaves out a sending direct member.
	 */
	private void distributePacket(TCPChannel tcpChannel, byte[] packet,
			int start_point, int end_point, boolean senderExcludeFlag) {
		Enumeration e = memberList.elements();
		while (e.hasMoreElements()) {
			UserChannelInfo member = (UserChannelInfo) e.nextElement();
			// For a frame that came through a proxy the owner is the proxy, not a member, so this
			// test only affects direct senders.
			if ((tcpChannel.channelInfo == member) && senderExcludeFlag)
				continue;
			if (member.proxy != null)
				continue;
			member.send(tcpChannel.channelFlag, packet, start_point, end_point);
		}
		
		e = proxyList.elements();
		while (e.hasMoreElements()) {
            ProxyChannelInfo proxy = (ProxyChannelInfo)e.nextElement();
			// A frame is never echoed back to the proxy that delivered it, whatever the flag.
			if (tcpChannel.channelInfo == proxy)
				continue;
            proxy.send(tcpChannel.channelFlag, packet, start_point, end_point);					
		}
	}
	
	/**
	 * Sends a server-built control packet to every direct member and every proxy, with no one
	 * excluded.
	 */
	private void distributePacket(PacketHandler packet_handler) {
		LogManager.logPacket("send", packet_handler);
		packet_handler.storePacket(null);
		
		Enumeration e = memberList.elements();
		while (e.hasMoreElements()) {
			UserChannelInfo member = (UserChannelInfo) e.nextElement();
			if (member.proxy != null)
				continue;
			member.send(ChannelSelector.ControlChannel, packet_handler, false);
		}
		
		e = proxyList.elements();
		while (e.hasMoreElements()) {
            ProxyChannelInfo proxy = (ProxyChannelInfo)e.nextElement();
            proxy.send(ChannelSelector.ControlChannel, packet_handler, false);					
		}
	}

	/**
	 * Relays each complete audio or video frame in the read buffer, then compacts any partial
	 * frame as HandleTextPacket does.
	 */
	void HandleAVPacket(TCPChannel tcpChannel) {
		int packet_start_point = 0; 
		int packet_end_point = 0;

		while (true) {
			packet_end_point = tcpChannel.FindAVPacket(packet_start_point);
			if (packet_end_point == -1)
				break;
			
			// packet, from_index
			if (packet_end_point - packet_start_point - 4 <= RTP_HEADER) {
				// Frames whose payload after the 4-byte prefix is no longer than the 12-byte RTP
				// header are dropped; a frame from 0 to 16 carries exactly 12 bytes and is
				// skipped.
				packet_start_point = packet_end_point;
				continue;
			}
			
			// The sender is resolved from the frame at this offset; frames from an unknown sender
			// are dropped.
			UserChannelInfo sender = tcpChannel.getMember(packet_start_point);
			if (sender == null) {
				packet_start_point = packet_end_point;
				continue;
			}
			
			// Outside a sidebar, media reaches every direct member that is not the sender and is
			// not itself in a sidebar.
			if (sender.sidebar == null) {
				Enumeration e = memberList.elements();
				while (e.hasMoreElements()) {
					UserChannelInfo member = (UserChannelInfo) e.nextElement();
					if (member != sender && member.sidebar == null && member.proxy == null)
						member.send(tcpChannel.channelFlag, tcpChannel.readBuffer.array(), packet_start_point, packet_end_point);
				}
				// Each proxy gets the frame unless it carries the sender.
				e = proxyList.elements();
				while (e.hasMoreElements()) {
				    ProxyChannelInfo proxy = (ProxyChannelInfo)e.nextElement();
					if (sender.proxy != null && sender.proxy == proxy)
						continue;
                    proxy.send(tcpChannel.channelFlag, tcpChannel.readBuffer.array(), packet_start_point, packet_end_point);
				}
			}
			else {
				// Inside a sidebar only the partner receives it.
				sender.sidebar.send(tcpChannel.channelFlag, tcpChannel.readBuffer.array(), packet_start_point, packet_end_point);
			}
			
			packet_start_point = packet_end_point;
		}
		
		// left data process
		if (packet_start_point == 0)
			return;
		
		// Same compaction as in HandleTextPacket: keep the unconsumed tail and append to it on the
		// next read.
		tcpChannel.readBuffer.limit(tcpChannel.readBuffer.position());
		tcpChannel.readBuffer.position(packet_start_point);
		tcpChannel.readBuffer.compact();
	}
	
	/**
	 * Resolves both paths canonically, so "..", "." and symbolic links are followed before
	 * comparing.
	 */
	boolean isInFolder(String file_name) {
		try {
			File base = new File(file_folder.folder_name).getCanonicalFile();
			File target = new File(base, file_name).getCanonicalFile();
			// The trailing separator requires a strictly deeper path: with the folder at /data/k1,
			// "a.pdf" gives /data/k1/a.pdf and passes, while "../k2/a.pdf" gives /data/k2/a.pdf
			// and fails; the folder itself and a sibling such as /data/k10 also fail.
			return target.getPath().startsWith(base.getPath() + File.separator);
		}
		catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Looks up connected members only; a null key returns null instead of reaching Hashtable.get,
	 * which does not accept null keys.
	 */
	UserChannelInfo getMember(String user_key) {
		if (user_key == null)
			return null;
		return (UserChannelInfo) memberList.get(user_key);
	}
	
	/**
	 * Linear scan by display name over connected members; the first match in table order is
	 * returned.
	 */
	UserChannelInfo getMemberByName(String user_name) {
		if (user_name == null)
			return null;
		Enumeration e = memberList.elements();
		while (e.hasMoreElements()) {
			UserChannelInfo member = (UserChannelInfo) e.nextElement();
			if (user_name.equals(member.user_name))
				return member;
		}	
		return null;
	}
	
	/**
	 * Handles an invite frame: four header fields are skipped, then triples of user key, name and
	 * mode follow until getString returns null.
	 */
	private void inviteMember(PacketHandler packet_handler) {
		packet_handler.getString();
		packet_handler.getString();
		packet_handler.getString();
		packet_handler.getString();
		
		Vector mailVector = new Vector();
		
		// An invitee already known to the conference is neither re-added nor re-announced, but is
		// still mailed.
		while (true) {
			String invited_user = packet_handler.getString();
			if (invited_user == null)
				break;
			String invited_name = packet_handler.getString();
			String mode = packet_handler.getString();
			
			UserChannelInfo member = conference.getMember(invited_user);
			// A new invitee is added to membersVector only, not memberList, until it actually
			// joins.
			if (member == null) {
				member = new UserChannelInfo(invited_user, mode);
				member.user_name = invited_name;
				conference.membersVector.addElement(member);
				
				// inform new member
				String xml = conference.getMemberXML(member);
				Enumeration e = memberList.elements();
				while (e.hasMoreElements()) {
					UserChannelInfo ch_member = (UserChannelInfo) e.nextElement();
					// A fresh handler per recipient, because packet_handler is still being read
					// for the remaining invitees.
					PacketHandler p_handler = new PacketHandler();
					p_handler.setCommand(NFProtocol.ConferenceJoinIndication);		
					p_handler.putString(ch_member.user_key);
					p_handler.putString(conference_key);
					p_handler.putString(xml);
					ch_member.send(ControlChannel, p_handler, false);
				}
			}
			// Mails are sent after the whole list has been read.
			mailVector.addElement(member);
		}
		
		for(int i = 0; i < mailVector.size(); i++) {
			UserChannelInfo member = (UserChannelInfo) mailVector.elementAt(i);
			MailManager.notifyConference(MailManager.invite_conference, conference, member);
		}
		
		// The invite frame itself, as received, is also passed to the server socket handler.
		if (ConferenceServer.socketHandler != null)
			ConferenceServer.socketHandler.sendPacket(packet_handler);
	}
	
	/**
	 * Counts active monitor tasks: two starts give 2, one stop leaves 1 and the flag stays true,
	 * the second stop gives 0 and clears it.
	 */
	public synchronized void setMonitor(boolean monitorFlag) {
		monitors += monitorFlag ? 1 : -1;
		this.monitorFlag = monitors > 0;
	}

	// polling
	private void updatePolling(boolean rotateFlag) {
		// With rotateFlag false, seats are only re-announced after a join or leave touched them.
		if (!rotateFlag) { // no rotate
			notifyPolling(null);
			return;
		}
		
		// Rotation only happens when more members wait than there are seats.
		if (pollingQueue.size() <= pollingMax)
			return;
		
		// rotate
		Object object = pollingQueue.remove(pollingSeat);
		// Trace with pollingMax 4, queue [A,B,C,D,E,F] and seat 0: A moves to the tail giving
		// [B,C,D,E,F,A], then E at index 3 (the first waiting member) is put at index 0, giving
		// [E,B,C,D,F,A]; seat 0 now shows E.
		pollingQueue.addLast(object);
		
		object = pollingQueue.remove(pollingMax - 1);
		pollingQueue.add(pollingSeat, object);
		
		// Seats are replaced in turn 0, 1, 2, 3, 0…, so each visible member is rotated out in
		// order.
		pollingSeat++;
		if (pollingSeat == pollingMax)
			pollingSeat = 0;
		
		notifyPolling(null);
	}
	
	/**
	 * Adds a video-sending member at the end of the queue; only if it lands in a visible seat is
	 * everyone told, and a member without video just receives the current seats.
	 */
	private void addPolling(UserChannelInfo member) {
		// if not send video, do not put member in polling queue
		if (member.videoFlag.equals("TRUE")) {
			pollingQueue.addLast(member);
			int index = pollingQueue.indexOf(member);
			// A member that has to wait causes no notification.
			if (index < pollingMax)
				updatePolling(false);
		}
		else
			notifyPolling(member);
	}
	
	/**
	 * Removing a member from a visible seat shifts the next one into it, so everyone is told;
	 * removing a waiting member announces nothing.
	 */
	private void removePolling(UserChannelInfo member) {
		int index = pollingQueue.indexOf(member);
		if (index == -1)
			return;
		
		pollingQueue.remove(index);
		if (index < pollingMax)
			updatePolling(false);
	}
	
	/**
	 * Appends seat index and user key pairs for the visible seats; with two queued members that is
	 * "0", A, "1", B.
	 */
	private void getPolling(PacketHandler p_handler) {
		int count = Math.min(pollingQueue.size(), pollingMax);
		for(int i = 0; i < count; i++) {
			UserChannelInfo pollingMember = (UserChannelInfo)pollingQueue.get(i);
			p_handler.putString(String.valueOf(i));
			p_handler.putString(pollingMember.user_key);
		}
	}
	
	/**
	 * With null, each connected member gets its own copy addressed with its key; otherwise only
	 * the given member is told.
	 */
	private void notifyPolling(UserChannelInfo member) {
		if (member == null) {	//all user
			Enumeration e = memberList.elements();
			PacketHandler p_handler;
			while (e.hasMoreElements()) {
				member = (UserChannelInfo) e.nextElement();
				p_handler = new PacketHandler();
				p_handler.setCommand(NFProtocol.PollingIndication);
				p_handler.putString(member.user_key);
				p_handler.putString(conference_key);
				getPolling(p_handler);
				// True is passed only for the last recipient.
				member.send(ControlChannel, p_handler, !e.hasMoreElements());
			}
			return;
		}
		else {		// one user
			PacketHandler p_handler = new PacketHandler();
			p_handler.setCommand(NFProtocol.PollingIndication);
			p_handler.putString(member.user_key);
			p_handler.putString(conference_key);
			getPolling(p_handler);
			member.send(ControlChannel, p_handler, true);			
		}
	}
	
	/**
	 * Unit of work passed to the selector thread; type selects the case in run.
	 */
	static class ChannelEvent {
		public int type;
		/**
		 * source is the TCPChannel for JoinEvent and the DatagramPacket for rtpEvent; member and
		 * channelFlag carry the joining or sending member and the media channel.
		 */
		public Object source;
		public int channelFlag;
		public UserChannelInfo member;

		public ChannelEvent(int type, Object source) {
			this.type = type;
			this.source = source;
		}
	}		 
}
