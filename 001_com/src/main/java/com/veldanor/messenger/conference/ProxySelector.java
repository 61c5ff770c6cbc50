/*
 * Runs one conference as a selector loop over TCP channels that belong to locally connected
 * members and to a single proxy connection, which has its own control and file control channels.
 * Other threads hand over work through putEvent and register_channel: both append to eventsQueue
 * and wake the selector. run drains that queue first, then services the ready keys, and then
 * flushes pending output for local members and the proxy. Text frames are parsed in
 * HandleTextPacket and routed by command to one member, to the manager or conductor, to the proxy,
 * or to every local member. Media frames are relayed by HandleAVPacket and readRTP, which respect
 * sidebar pairs. Members reached through the proxy (member.proxy != null) are skipped in local
 * fan-out, because the proxy receives its own single copy.
 */
package com.veldanor.messenger.conference;

import com.veldanor.messenger.common.LogManager;
import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.SecureSocketChannel;
import com.veldanor.messenger.common.TraceManager;
import com.veldanor.messenger.common.XMLBuilder;
import com.veldanor.messenger.database.DBUserLog;

import java.io.File;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ProxySelector extends ChannelSelector{
    /**
     * The one proxy connection for this conference; CloseChannel sets it to null, and
     * send_ConferenceLeaveIndication checks for that.
     */
    ProxyChannelInfo proxy;
    /**
     * Members whose control channel has joined but who have not yet been confirmed. They are keyed
     * by user_key and either moved into memberList by handle_ConferenceJoinIndication or removed
     * on ConferenceJoinError.
     */
    protected Hashtable waitingUsers;
    /**
     * Compared against each joining member's key in JoinChannel; the first match becomes the
     * conductor.
     */
    String conductor_key;
    
	public String toString(){
		return "channel["+conference_key+"]";
	}
     
    /**
     * The back link to the proxy must be set before OpenChannel, because OpenChannel reads the
     * proxy's control channel and stores addresses on it.
     */
    public ProxySelector(String conference_key, ProxyChannelInfo proxy) throws Exception{
		this.conference_key = conference_key;
        this.proxy=proxy;
        this.proxy.channel=this;
        OpenChannel();
        setName("ProxySelector-"+conference_key);
        return;
    }
    /**
     * Called from other threads. wakeup makes a blocked select() return so the queued event is
     * handled without waiting for network traffic; exceptions here are swallowed.
     */
    public void  putEvent(ChannelEvent event){
        try{
            synchronized(eventsQueue){
                eventsQueue.addLast(event);
            }
            selector.wakeup();
        }catch(Exception e){}
    }
    

    public void run(){
        LogManager.println(LogManager.logDebug, this.toString()+" start");
        

        ChannelEvent event;
        TCPChannel tcpChannel;
        UserChannelInfo member;
        
        try{
        // select() never returns a negative count, so this loop ends only through one of the
        // breaks below or through an exception.
        while (selector.select()>=0){
		    // The size is checked outside the lock, but only this loop removes entries, so a
		    // non-zero size guarantees that removeFirst finds an element.
		    while (eventsQueue.size()>0){
                synchronized (eventsQueue){
                    event =(ChannelEvent)(eventsQueue.removeFirst());
                }
                switch (event.type){
                    case JoinEvent:
                        tcpChannel=(TCPChannel)event.source;

                        // Registration is done here on the selector thread because register blocks
                        // while another thread is inside select(); that is why register_channel
                        // queues a JoinEvent instead of registering directly.
                        tcpChannel.socketChannel.configureBlocking(false);
                        tcpChannel.socketChannel.register(selector, SelectionKey.OP_READ,tcpChannel);
                        
                        member=event.member;
                          
                        if( member.join_packet != null )
                        {
                            // A stored join packet is forwarded to the proxy on the same channel
                            // type the member connected on.
                            proxy.send(tcpChannel.channelFlag, member.join_packet, true);
                        }
                        
                        // A control channel join waits in waitingUsers for the proxy's answer; any
                        // other channel type is only logged.
                        if(tcpChannel.channelFlag==ControlChannel){
                            waitingUsers.put(member.user_key, member);
                        } else{
                            JoinAdditional(member,tcpChannel);
                        }
                        break;
                    case rtpEvent:
                        //Read Media and Distribute it.
                        readRTP(event.channelFlag, event.member, (DatagramPacket)event.source);
                        break;
                }
            }
            if(selector!=null && selector.isOpen()){
                //Handle Event
                Set        selectedKeys = selector.selectedKeys();
                Iterator   itor         = selectedKeys.iterator();

                while ( itor.hasNext() ){
                    SelectionKey selKey=(SelectionKey)itor.next();
                    // The selector never clears selectedKeys itself, so without this removal the
                    // same key would be processed again on the next pass.
                    itor.remove();
                    if(!selKey.isValid()) continue;
                    if(selKey.isReadable()==true){
                        tcpChannel = (TCPChannel)selKey.attachment();
                        tcpChannel.read();
                    }else if(selKey.isWritable()==true){
                        TCPChannel channel=(TCPChannel)selKey.attachment();
                        channel.send(true);
                    }
                }
                // After reading, each local member's queued output is flushed. Members reached
                // through the proxy share its channels and are flushed by proxy.send() instead.
                for(Enumeration e = memberList.elements() ; e.hasMoreElements() ;) {
                    member=(UserChannelInfo)e.nextElement();
                    if(member.proxy!=null){
                        continue;
                    }
                    member.send();
                }

                if(proxy!=null){
                    proxy.send();
                }

                //채널이 닫혔으면 종료한다.
                if(selector==null){
                    break;
                }
                    
            }else{
                break;
            }
        }
        }catch(Exception e){
            LogManager.printStackTrace(e);
        }
        
        LogManager.println(LogManager.logDebug, this.toString()+" selecor stopped");
        

        // CloseChannel returns immediately if the selector is already null, so reaching it after
        // an earlier close is harmless.
        CloseChannel();
    }
    /**
     * Relays one RTP datagram. A sender in a sidebar reaches only its partner. Otherwise the
     * datagram goes to every other local member not in a sidebar, and to the proxy unless the
     * sender itself arrived through the proxy.
     */
    private void readRTP(int channelFlag, UserChannelInfo sender, DatagramPacket rtpPacket){
        try{
            //Send To other users
            if(sender.sidebar==null){
                for(Enumeration e = memberList.elements() ; e.hasMoreElements() ;) {
                    UserChannelInfo member=(UserChannelInfo)e.nextElement();
                    if(member==sender || member.sidebar!=null || member.proxy!=null) continue;
                    member.send(channelFlag,rtpPacket);
                }
                //Proxy에도 읽은 RTP를 송신한다.	
                if(sender.proxy==null){
                    proxy.send(channelFlag, rtpPacket);
                }
            }else{
                sender.sidebar.send(channelFlag,rtpPacket);
            }
        }catch(Exception e){
            LogManager.printStackTrace(e);
        }
    }

    /**
     * Sets up the selector, registers the proxy's existing control channel, and opens and
     * registers a new file control connection obtained from ProxyServer.connect. Both media
     * addresses of the proxy are set to the control socket's remote address. The conference is
     * published to ProxyServer last, after all collections exist, so other code finding it sees a
     * fully built object.
     */
    public void OpenChannel() throws Exception{
      this.selector = Selector.open();
      
      String log;
      TCPChannel tcpChannel;
      InetSocketAddress remote; 
      
      //Control Channel은 SocketChannel을 등록해서 열어야 한다. 
      tcpChannel = proxy.getChannel(ControlChannel);
      tcpChannel.socketChannel.configureBlocking(false);
      tcpChannel.socketChannel.register(selector, SelectionKey.OP_READ,tcpChannel);
      
      remote = (InetSocketAddress) tcpChannel.socketChannel.socket().getRemoteSocketAddress();
      proxy.audioAddress = remote;
      proxy.videoAddress = remote;
      
      // File Channel을 연다. 
      SecureSocketChannel socketChannel = ProxyServer.connect(conference_key);
      tcpChannel = new TCPChannel(proxy,FileControlChannel,socketChannel.channel);
      tcpChannel.socketChannel.configureBlocking(false);
      tcpChannel.socketChannel.register(selector, SelectionKey.OP_READ,tcpChannel);
      proxy.setChannel(FileControlChannel,tcpChannel);

      /////////////////////////////////////////////////////////////
      eventsQueue = new LinkedList();
      memberList = new Hashtable();        
      waitingUsers = new Hashtable();        
      file_folder = new FileFolder(FileFolder.FILE_ROOT+conference_key+File.separator);
      
      log=this.toString()+" open";
      LogManager.println(LogManager.logDebug, log);
      TraceManager.putEvent(log);
      
      ProxyServer.putConference(this);
      
      return;
    }
    
    /**
     * Synchronized, and the null-selector guard makes any second call a no-op. The proxy is closed
     * and cleared before members are removed, so the leave indications sent by LeaveChannel go
     * only to remaining local members and not to the proxy.
     */
    public synchronized void CloseChannel(){
      if (this.selector==null) return;
      
      proxy.close();
      proxy = null;
     
      //리스트에서 삭제
      ProxyServer.removeConference(conference_key);
      
 	  try{ this.selector.close(); }catch(Exception e){ LogManager.printStackTrace(e); }
	  this.selector = null;
      
      String log=this.toString()+" close";
      
      LogManager.println(LogManager.logDebug, log);
      TraceManager.putEvent(log);
      
	  file_folder.delete(new File(file_folder.folder_name));
	  
	  //Leave 시킨다. 
      for(Enumeration e = memberList.elements() ; e.hasMoreElements() ;) {
          UserChannelInfo member=(UserChannelInfo)e.nextElement();
          LeaveChannel(member,DBUserLog.FINISHED_BY_CALLEE,DBUserLog.NO_SPECIAL_REASON,false);
      }     	  
      
      ProxyServer.removeConference(conference_key);
      
      return;
    }
    /**
     * Adds a confirmed member. Any earlier member with the same key is removed first, with
     * garbageFlag true so no leave indication goes out for it. The manager is taken from the
     * member's mode; the conductor is set only while none exists. If an exception occurs before
     * the member is stored, the LeaveChannel below just logs that the user was not found.
     */
    private void JoinChannel(UserChannelInfo member){
      try{
  	  //이미 채널에 들어있던 같은 사용자는 내보낸다. 
        UserChannelInfo garbage_member = getMember(member.user_key);
  		if(garbage_member!=null){
  		    LeaveChannel(garbage_member,DBUserLog.FINISHED_BY_ERROR,DBUserLog.NEW_CALL_ACCEPTED,true);
  		}
  	  
  	    //리스트에 삽입
          String log=this.toString()+" join "+member.toString()+member.getChannel(ControlChannel).toString();
          
          LogManager.println(LogManager.logDebug, log);
          TraceManager.putEvent(log);
          
         member.user_ip = member.getChannel(ControlChannel).socketChannel.socket().getInetAddress().getHostAddress();

         member.start_time = LogManager.getLogDateString();
        
  	    memberList.put(member.user_key,member);
         if( member.user_mode.equals(UserChannelInfo.managerMode))
         {
           manager = member;
         }
         if( conductor == null && member.user_key.equals( conductor_key ) )
         {
           conductor = member;
         }
  	    
      } catch(Exception e ){
        LogManager.printStackTrace(e);
        LeaveChannel(member,DBUserLog.FINISHED_BY_ERROR,DBUserLog.CALL_SETUP_ERROR,false);
      }
    }
    /**
     * Only records which extra channel joined; the channel was already registered with the
     * selector by run.
     */
    private void JoinAdditional(UserChannelInfo member, TCPChannel tcpChannel){
        String log = null;
        switch( tcpChannel.channelFlag )
        {
        case AudioChannel:
        case VideoChannel:
        case FileControlChannel:
            log = this.toString()+" join "+member.toString()+tcpChannel.toString();
            
            LogManager.println(LogManager.logDebug, log);
            TraceManager.putEvent(log);
            break;
        default:
            log = this.toString()+" join unknown channel "+member.toString()+tcpChannel.toString();
            
            LogManager.println(LogManager.logDebug, log);
            TraceManager.putEvent(log);
        }
    }
    /**
     * A UserChannelInfo is removed from memberList, its SSRCs are dropped, other members are told
     * unless garbageFlag is set, and it is closed. A null result from remove makes repeated leaves
     * log and stop. Any other ChannelInfo is treated as the proxy, and its leave closes the whole
     * conference.
     */
    void LeaveChannel(ChannelInfo channelInfo, String cfr_code, String cfr_detail, boolean garbageFlag){
        //채널에서 나가도록 한다
        if( channelInfo instanceof UserChannelInfo )
        {
            UserChannelInfo member=(UserChannelInfo)channelInfo;
     	    //리스트에서 삭제
            UserChannelInfo removed = (UserChannelInfo)memberList.remove(member.user_key);
     	  if(removed==null){
     	      LogManager.println(LogManager.logDebug, "Leave Channel User Not Found Error : "+member.toString());
 	      return;
 	  }
      RTPServer.removeSSRC(member);
           
      if(garbageFlag==false){
          send_ConferenceLeaveIndication(member);
      }
      
      member.close();
      
      if( member.user_mode.equals(UserChannelInfo.managerMode))
          manager = null;
            
    }else{
        proxy.close();
        CloseChannel();
    }
    }
    void register_channel(UserChannelInfo member, int channelFlag, SocketChannel socketChannel){
      try{
        if(channelFlag==AudioChannel ||
           channelFlag==VideoChannel){
           // TCP_NODELAY turns off Nagle batching so small media frames are sent immediately.
           socketChannel.socket().setTcpNoDelay(true); 
        }
        // The channel object is built on the calling thread, but its selector registration is
        // deferred to run through the JoinEvent.
        TCPChannel additional_channel = new TCPChannel(member,channelFlag,socketChannel);
        ChannelEvent event = new ChannelEvent(JoinEvent,additional_channel);
        event.member=member;
        synchronized (eventsQueue){
            eventsQueue.addLast(event);
        }
        selector.wakeup();       
    }catch (Exception e){ LogManager.printStackTrace(e); }
    }
     /**
      * Builds the leave packet in the shared packet_handler and sends it to every local member
      * except the leaver. The proxy receives it only when the leaver was local and the proxy is
      * still open.
      */
     private void send_ConferenceLeaveIndication(UserChannelInfo member){
        UserChannelInfo ch_member;
        //Leave User to Other Members
        packet_handler.setCommand(NFProtocol.ConferenceLeaveIndication);
        packet_handler.putString(member.user_key);

        //CFR Packet을 만들어서 각각의 User에게 전송한다.
        for(Enumeration e = memberList.elements() ; e.hasMoreElements() ;) {
            ch_member=(UserChannelInfo)e.nextElement();
            if(ch_member==member || ch_member.proxy!=null) continue;
            ch_member.send(ControlChannel,packet_handler,false);
        }
        //Proxy Channel에도 보내준다.
        if(member.proxy==null){
            if(proxy!=null){
                proxy.send(ControlChannel,packet_handler,false);
            }
        }
        
    }
    /**
     * readBuffer holds frames back to back from index 0 up to its position. FindTextPacket returns
     * the end index of the frame starting at packet_start_point, or -1 if that frame is
     * incomplete. Each frame has a 4-byte header before its body: a frame spanning 0 to 20 is
     * parsed from offset 4 with length 16. Routing forwards the raw frame bytes from start to end,
     * not a rebuilt packet.
     */
    void HandleTextPacket(TCPChannel tcpChannel){
      int packet_start_point=0;
      int packet_end_point=0;
      
      UserChannelInfo to_member;
      UserChannelInfo from_member;
      
      while ( true ){

          packet_end_point = tcpChannel.FindTextPacket(packet_start_point);
          if(packet_end_point==-1){
              // Nothing was consumed, so the buffer is left untouched and the partial frame keeps
              // accumulating.
              if(packet_start_point==0) return;

              //compact
              tcpChannel.readBuffer.limit(tcpChannel.readBuffer.position());
              tcpChannel.readBuffer.position(packet_start_point);
              tcpChannel.readBuffer.compact();
              return;
          }
          
      byte [] packet = tcpChannel.readBuffer.array();
      int packet_length = packet_end_point-packet_start_point-4;
      
      packet_handler.parsePacket(packet, packet_start_point+4,packet_length, readCipher);

      int command = packet_handler.getCommand();

      LogManager.logPacket("read",packet_handler);
      
      switch ( command ){
          case NFProtocol.PingTimer:
              break;
          case NFProtocol.ConferenceJoinResponse:
          {
              //대기 중인 사용자에게 전달
              String user_key = packet_handler.getString();
              // The user stays in waitingUsers after a response; only the following
              // ConferenceJoinIndication moves them into memberList.
              to_member = (UserChannelInfo)waitingUsers.get(user_key);
              if(to_member!=null){
                  to_member.send(ControlChannel, packet, packet_start_point, packet_end_point);
              }
              break;
          }
          case NFProtocol.ConferenceJoinError:
          {
              //대기 중인 사용자에게 전달하고 연결을 닫는다.
              String user_key = packet_handler.getString();
              to_member = (UserChannelInfo)waitingUsers.remove(user_key);
              if(to_member!=null){
                  to_member.send(ControlChannel, packet, packet_start_point, packet_end_point);
                  to_member.send();
                  to_member.close();
              }
              // When a rejected join leaves nobody connected or waiting, the whole conference is
              // closed.
              if(memberList.size()==0 && waitingUsers.size()==0){
                  CloseChannel();
              }
              break;
          }
          case NFProtocol.ConferenceJoinIndication:
          {
                String conference_key = packet_handler.getString();
    
                packet_handler.getString(); //caller
                String xml = packet_handler.getString();
                
                
                //XML파싱해서 SSRC 테이블을 유지한다.
                UserChannelInfo member = handle_ConferenceJoinIndication(xml);
                // An indication for this conference goes to every local member except the one just
                // joined. Any other key is looked up in memberList as a user key, and the frame
                // goes to that one user and is flushed at once.
                if( conference_key.equals(this.conference_key)){
                    for( Enumeration e = memberList.elements() ; e.hasMoreElements() ;){
                        UserChannelInfo user = (UserChannelInfo)e.nextElement();
                        if(user==member || user.proxy!=null){
                            continue;
                        }
                        user.send(tcpChannel.channelFlag, packet, packet_start_point, packet_end_point);
                    }
                }else{
                    to_member=(UserChannelInfo)memberList.get(conference_key);
                    if(to_member!=null){
                        to_member.send(tcpChannel.channelFlag, packet, packet_start_point, packet_end_point);
                        to_member.send();
                    }
                }
                break;
          }
          case NFProtocol.ConferenceLeaveIndication:
          {
              // Coming from the proxy, the packet names the user who left; coming from a member's
              // own channel, that member is the one leaving.
              if( tcpChannel.channelInfo == proxy )  {
	              String user_key=packet_handler.getString();
	              UserChannelInfo user = getMember(user_key);
	              if(user!=null)
	                  LeaveChannel(user, DBUserLog.FINISHED_BY_CALLER, DBUserLog.NO_SPECIAL_REASON,false);
              }
              else
                  LeaveChannel(tcpChannel.channelInfo, DBUserLog.FINISHED_BY_CALLER, DBUserLog.NO_SPECIAL_REASON,false);
            break;
          }
          case NFProtocol.ConferenceInviteIndication:
              LogManager.logPacket("send",packet_handler);
              proxy.send(tcpChannel.channelFlag, packet, packet_start_point, packet_end_point);
              break;
          case NFProtocol.ConferenceEjectUserIndication:
              // For ConferenceEjectUserIndication and the other cases that pass false, the
              // originating member also receives its own frame.
              distributePacket(tcpChannel, packet, packet_start_point, packet_end_point, false);
              break;
          case NFProtocol.ConferenceExtendIndication:
              distributePacket(tcpChannel, packet, packet_start_point, packet_end_point, false);
              break;
          case NFProtocol.UserModeChangeRequest:
              //disposer로 보내준다.
              if(manager!=null){
                  manager.send(tcpChannel.channelFlag, packet, packet_start_point, packet_end_point);
              }
              break;
          case NFProtocol.UserModeChangeIndication:
              distributePacket(tcpChannel, packet, packet_start_point, packet_end_point, false);
              break;
          case NFProtocol.VideoOptionIndication:
              distributePacket(tcpChannel, packet, packet_start_point, packet_end_point, false);
              break;
          case NFProtocol.MicOffIndication:
          {
              String to_user_key = packet_handler.getString();
              to_member=getMember(to_user_key);
              if( to_member != null )
              {
                  to_member.send(tcpChannel.channelFlag, packet, packet_start_point, packet_end_point);
              }
              break;
          }
          case NFProtocol.ConductorGiveRequest:
              // The manager takes precedence; the conductor receives the request only when no
              // manager is present.
              if( manager != null ) {
                  manager.send( tcpChannel.channelFlag, packet, packet_start_point, packet_end_point );
              }
              else if( conductor != null ) {
                  conductor.send( tcpChannel.channelFlag, packet, packet_start_point, packet_end_point );
              }
              break;
          case NFProtocol.ConductorGiveIndication:
          {
             //disposer to user
             String user_key = packet_handler.getString();
             // The named user becomes conductor only if the user is a current member; the frame is
             // distributed either way.
             to_member=getMember(user_key);
             if( to_member != null )
              conductor = to_member;
             distributePacket(tcpChannel, packet, packet_start_point, packet_end_point, false);
             break;
          }
          case NFProtocol.ConductorCheckRequest:
          {
              packet_handler.getString();
              String user_key = packet_handler.getString();
              to_member = getMember(user_key);
              if(to_member!=null){
                  to_member.send(tcpChannel.channelFlag, packet, packet_start_point, packet_end_point);
              }
              break;
          }
          case NFProtocol.ConductorCheckResponse:
          {
              String from_user_key = packet_handler.getString();
              packet_handler.getString();
              from_member = getMember(from_user_key);
              if(from_member!=null){
                  from_member.send(tcpChannel.channelFlag, packet, packet_start_point, packet_end_point);
              }
              break;
          }
          case NFProtocol.WindowModeRequest:
              packet_handler.getString();
              if( conductor != null ) {
                  conductor.send(tcpChannel.channelFlag, packet, packet_start_point, packet_end_point);
              }
              break;
          case NFProtocol.WindowModeResponse:
          {
              String from_user_key = packet_handler.getString();
              from_member = getMember(from_user_key);
              if(from_member!=null){
                  from_member.send(tcpChannel.channelFlag, packet, packet_start_point, packet_end_point);
              }
              break;
          }
          case NFProtocol.WindowModeIndication:
              distributePacket(tcpChannel, packet, packet_start_point, packet_end_point, true);
              break;
          case NFProtocol.TextMessageIndication:
          {
              packet_handler.getString();
              String user_key = packet_handler.getString();
              to_member = getMember( user_key );
              if( to_member == null )
                  distributePacket(tcpChannel, packet, packet_start_point, packet_end_point, true);
              else
                  to_member.send(tcpChannel.channelFlag, packet, packet_start_point, packet_end_point);
              break;
          }
          case NFProtocol.TextFontIndication:
                distributePacket(tcpChannel, packet, packet_start_point, packet_end_point, true);
              break;
          case NFProtocol.DocShareIndication:
              distributePacket(tcpChannel, packet, packet_start_point, packet_end_point, true);
              break;
          case NFProtocol.CurrentPageRequest:
              // The request is dropped unless a conductor exists and has a file control channel.
              if( conductor == null || conductor.getChannel( FileControlChannel ) == null )
                  break;

              conductor.send(tcpChannel.channelFlag, packet, packet_start_point, packet_end_point);
              break;
          case NFProtocol.CurrentPageResponse:
          {
              String from_user_key = packet_handler.getString();
            from_member = getMember( from_user_key );
            if( from_member != null )
            {
                from_member.send(tcpChannel.channelFlag, packet, packet_start_point, packet_end_point);
            }
            break;
          }
          case NFProtocol.SidebarRequest:
          {
              packet_handler.getString();//send_user_key
              String user_key = packet_handler.getString();//to_user_key
              
              to_member = getMember(user_key);
              if(to_member!=null){
                  to_member.send(tcpChannel.channelFlag, packet, packet_start_point, packet_end_point);
              }
             break;
          }
          case NFProtocol.SidebarResponse:
          {
              String from_user_key = packet_handler.getString();
              packet_handler.getString();
              
              from_member = getMember(from_user_key);
              if(from_member!=null){
                  from_member.send(tcpChannel.channelFlag, packet, packet_start_point, packet_end_point);
              }
             break;
          }
          case NFProtocol.SidebarStartIndication:
          {
              //두 사용자를 sidebar로 연결한다.
              String from_user_key = packet_handler.getString();
              String to_user_key = packet_handler.getString();
              from_member = getMember(from_user_key);
              to_member = getMember(to_user_key);
              // Each side points at the other; a key that is not found leaves the other side
              // paired with null, which means no sidebar.
              if(from_member!=null) from_member.sidebar = to_member;
              if(to_member!=null) to_member.sidebar = from_member;
              distributePacket(tcpChannel, packet, packet_start_point, packet_end_point, false);
              break;
          }
          case NFProtocol.SidebarStopIndication:
          {
              //sidebar 연결을 해제한다.
              String from_user_key = packet_handler.getString();
              String to_user_key = packet_handler.getString();
              from_member = getMember(from_user_key);
              to_member = getMember(to_user_key);
              if(from_member!=null) from_member.sidebar = null;
              if(to_member!=null) to_member.sidebar = null;
              distributePacket(tcpChannel, packet, packet_start_point, packet_end_point, false);
              break;
          }
          case NFProtocol.FileUploadIndication:
          {
              packet_handler.getString(); //conference_key
              packet_handler.getString(); //send_user_key
              // Reads file name and page count pairs until getString returns null, recording each
              // file in file_folder before the frame is distributed.
              for(;;)
              {
                  String file_name=packet_handler.getString();
                  if(file_name==null) break; //file_name이 있으면 무사히 덧붙임.
                  int page_count = Integer.parseInt(packet_handler.getString());
                  FileInfo file_info = new FileInfo(file_name, page_count);
                  file_folder.putFile( file_info );
              }
            distributePacket(tcpChannel, packet, packet_start_point, packet_end_point, true);
              break;
          }
          case NFProtocol.FileListRequest:
              LogManager.logPacket("send",packet_handler);
              proxy.send(tcpChannel.channelFlag, packet, packet_start_point, packet_end_point);
              break;
          case NFProtocol.FileListResponse:
          {
              String dest_key = packet_handler.getString();
              UserChannelInfo user = getMember( dest_key );
              if( user != null )
              {
                  user.send(tcpChannel.channelFlag, packet, packet_start_point, packet_end_point);
              }
              break;
          }
          case NFProtocol.FileDeleteIndication:
          {
              packet_handler.getString(); //conference_key
              packet_handler.getString(); //send_user_key
              for(;;)
              {
                  String file_name=packet_handler.getString();
                  if(file_name==null) break;
                  if(isInFolder(file_name)) file_folder.deleteFile(file_name);
              }
            distributePacket(tcpChannel, packet, packet_start_point, packet_end_point, true);
            break;
          }
          case NFProtocol.VNCStartIndication:
              distributePacket(tcpChannel, packet, packet_start_point, packet_end_point, false);
              break;
          case NFProtocol.VNCStopIndication:
              distributePacket(tcpChannel, packet, packet_start_point, packet_end_point, false);
              break;
          default:
              distributePacket(tcpChannel, packet, packet_start_point, packet_end_point, true);
        }//switch

        // Moves to the next frame, which starts where this one ended.
        packet_start_point=packet_end_point;
        
      }//while
      
      
   }//HandleTextPacket
	/**
	 * For each member element that has an ssrc child, a waiting user is confirmed with the given
	 * mode. An unknown user is created as a proxy-side member that shares the proxy's four
	 * channels and addresses. An existing member is kept as is. The SSRCs are then parsed and
	 * registered with RTPServer. Returns the last member handled, or null if none had an ssrc. A
	 * parse failure is printed and returns the member reached so far.
	 */
	private UserChannelInfo handle_ConferenceJoinIndication( String xml ) {
	    UserChannelInfo member = null;
		try {
		    Document document = XMLBuilder.parseXML(xml);
		    Element conferenceNode = document.getDocumentElement();
		    NodeList memberNodes = conferenceNode.getElementsByTagName( "member" );
		    for( int i = 0; i < memberNodes.getLength(); i++ ) {
		        Element memberNode = (Element)memberNodes.item( i );
		        NodeList ssrcNodes = memberNode.getElementsByTagName( "ssrc" );
		        Element ssrcNode = (Element)ssrcNodes.item( 0 );
		        if( ssrcNode != null ) {		            
		            String user_key = memberNode.getAttribute( "key" );
		            String user_mode = memberNode.getAttribute( "mode" );
		            String user_name = memberNode.getAttribute( "name" );

		            member = (UserChannelInfo)waitingUsers.remove(user_key);
		        	if( member != null ) {
		        	    member.user_mode = user_mode;
		        	    JoinChannel( member );
		        	}
		        	else {
		        	    member = getMember(user_key);
		        	    if( member == null ) {
			                member = new UserChannelInfo( user_key, user_mode );
			                member.user_name = user_name;
			                member.channel = this;
			                member.proxy = proxy;
			                
			                member.setChannel( ControlChannel, proxy.getChannel( ControlChannel ));
			                member.setChannel( AudioChannel, proxy.getChannel( AudioChannel ));
			                member.setChannel( VideoChannel, proxy.getChannel( VideoChannel ));
			                member.setChannel( FileControlChannel, proxy.getChannel( FileControlChannel ));
			                
			                member.audioAddress = proxy.audioAddress;
			                member.videoAddress = proxy.videoAddress;
			                
			                JoinChannel( member );
		        	    }
		        	}
		        	
		            member.audio_ssrc = Long.parseLong( ssrcNode.getAttribute( "audio" ));
		            member.video_ssrc = Long.parseLong( ssrcNode.getAttribute( "video" ));

		            RTPServer.putSSRC(member);
		        }
		    }
		} catch( Exception e ) {
		    e.printStackTrace();
		}
		
		return member;
	}
    /**
     * senderExcludeFlag only skips the local member that sent the frame. The proxy always receives
     * a copy unless the frame came from the proxy itself.
     */
    private void distributePacket(TCPChannel tcpChannel, byte[] packet, int start_point, int end_point, boolean senderExcludeFlag) {
        for( Enumeration e = memberList.elements() ; e.hasMoreElements() ;){
            UserChannelInfo member = (UserChannelInfo)e.nextElement();
            if(tcpChannel.channelInfo==member && senderExcludeFlag){
                continue;
            }
            if(member.proxy!=null){
                continue;
            }
            member.send(tcpChannel.channelFlag, packet, start_point, end_point);
        }
        //Proxy Channel에도 보내준다.
        if(tcpChannel.channelInfo!=proxy){
            proxy.send(tcpChannel.channelFlag, packet, start_point, end_point);
        }
    }
    /**
     * Same framing as HandleTextPacket. A frame whose body is no longer than RTP_HEADER bytes, or
     * whose sender cannot be resolved, is skipped without forwarding. Routing follows the same
     * sidebar and proxy rules as readRTP.
     */
    void HandleAVPacket(TCPChannel tcpChannel){
      int packet_start_point=0;
      int packet_end_point=0;
        
    while ( true ){
    packet_end_point = tcpChannel.FindAVPacket(packet_start_point);
    if(packet_end_point==-1){
        break;
    }
    
    if( packet_end_point - packet_start_point - 4 <= ChannelSelector.RTP_HEADER )
    {
        packet_start_point = packet_end_point;
        continue;
    }
    
    UserChannelInfo sender = tcpChannel.getMember( packet_start_point );
    if( sender == null )
    {
        packet_start_point = packet_end_point;
        continue;
    }
	
	//Send To other users
	if(sender.sidebar==null){
 	    for(Enumeration e = memberList.elements() ; e.hasMoreElements() ;) {
 	        UserChannelInfo member=(UserChannelInfo)e.nextElement();
 	        if(member==sender || member.sidebar!=null || member.proxy!=null) continue;
            member.send(tcpChannel.channelFlag, tcpChannel.readBuffer.array(),packet_start_point, packet_end_point);
 	    }
	    //Proxy에도 읽은 RTP를 송신한다.	
 	    if(tcpChannel.channelInfo!=proxy){
            proxy.send(tcpChannel.channelFlag, tcpChannel.readBuffer.array(),packet_start_point, packet_end_point);
 	    }
	}else{
        sender.sidebar.send(tcpChannel.channelFlag, tcpChannel.readBuffer.array(),packet_start_point, packet_end_point);
	}

    packet_start_point=packet_end_point;
    }//while
    // No complete frame was consumed, so the buffer is left as it is. Otherwise the remainder is
    // compacted to index 0, as in HandleTextPacket.
    if(packet_start_point==0) return;

    //compact
    tcpChannel.readBuffer.limit(tcpChannel.readBuffer.position());
    tcpChannel.readBuffer.position(packet_start_point);
    tcpChannel.readBuffer.compact();
    }
      
    UserChannelInfo getMember(String user_key){
	// Hashtable.get throws NullPointerException on a null key, so a missing key from a parsed
	// packet is turned into a null result here.
	if(user_key==null) return null;
	return (UserChannelInfo)memberList.get(user_key);
    }
    
    public void setMonitor(boolean monitorFlag){
	this.monitorFlag=monitorFlag;
    }

}
