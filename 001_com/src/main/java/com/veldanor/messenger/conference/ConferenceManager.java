/*
 * Serves one monitoring client over a socket channel: run() reads packets until the stream ends
 * and dispatches each command to a handler that answers on the same channel. Queries read
 * conference and member data from ConferenceServer, and property commands read or rewrite and
 * reload its parameter file. Monitor commands schedule ConferenceMonitorTask instances on
 * ConferenceServer.conferenceTimer, keyed by conference key in monitorTable. Each task
 * periodically pushes per-member and total kbps figures to the client. close() unregisters the
 * handler from AlarmManager and TraceManager and cancels every task it started.
 */
package com.veldanor.messenger.conference;

import com.veldanor.messenger.common.AlarmManager;
import com.veldanor.messenger.common.BaseSocketHandler;
import com.veldanor.messenger.common.LogManager;
import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.common.TraceManager;

import java.nio.channels.SocketChannel;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimerTask;

/**
 * <pre>
 * 메세지 처리 핸들러를 정의 한다.
 * 
 *  1. 회의 목록 조회
 *  2. 회의 사용자 조회
 *  
 *  3. 실시간 감시 시작
 *  4. 실시간 감시 종료
 *  5. 실시간 감시 간격 설정
 *  
 *  6. 화리 속성 조회
 *  7. 화리 속성 수정
 *  
 *  8. 트레이스 시작 
 *  9. 트레이스 종료
 * </pre>
 */
public class ConferenceManager extends BaseSocketHandler {
	
	// 회의 감시 태스크 목록 
	private Hashtable monitorTable;

	/**
	 * 상태 관리 핸들러 생성자
	 */
	public ConferenceManager(SocketChannel channel) {

		super(channel);
		
		LogManager.println ( LogManager.logDebug, "Conference Manager open : " + channel );
		
		// The handler stays registered for alarms until close() removes it.
		AlarmManager.addListener(this);
	}
	
	/**
	 * 처리 핸들러를 종료 한다. 각 서비스별로 사용된 정보를 clear 한다.
	 */
	public void close() {
		
		// Returns at once when the inherited channel is null, so no listener or task cleanup runs
		// in that case.
		if ( channel == null ) {
			return;
		}
		LogManager.println ( LogManager.logDebug, "Conference Manager close : " + channel );
		
		super.close();
		
		AlarmManager.removeListener(this);
		// Removing the trace listener is done even if tracing was never started, so a trace left
		// on at disconnect does not keep this handler registered.
		TraceManager.removeListener(this);
		
		if ( monitorTable != null ) {
			Enumeration e = monitorTable.elements();
			while ( e.hasMoreElements() ) {
				ConferenceMonitorTask task = (ConferenceMonitorTask) e.nextElement();
				// The override of cancel() in the task also clears the channel's monitor flag when
				// cancellation succeeds.
				task.cancel();
			}
			monitorTable.clear();
		}
	}
	
	/**
	 * 메세지를 수신하여 관련 서비스를 제공한다.
	 */
	public void run() {
	
		try {
			
			for ( ; ; ) {
				
				// A null packet ends the loop, and control falls through to close().
				packet_handler = readPacket();
				if ( packet_handler == null ) break;
				
				// Process Command
				int command = packet_handler.getCommand();
				// Each handler reads its arguments from packet_handler and, for requests, reuses
				// the same object for the reply. Indications get no reply.
				switch ( command ) {
				
				//------------------------------------------------------------------------
				//
				//	1. 회의 목록 조회 
				//
				//------------------------------------------------------------------------
				case NFProtocol.ConferenceQueryRequest :		handle_ConferenceQueryRequest();			break;
				case NFProtocol.ConferenceUserQueryRequest :		handle_ConferenceUserQueryRequest();		break;
	
				//------------------------------------------------------------------------
				//
				//	2. 트레이스 제어 
				//
				//------------------------------------------------------------------------
				case NFProtocol.TraceStartIndication :		handle_TraceStartIndication();				break;
				case NFProtocol.TraceStopIndication :		handle_TraceStopIndication();				break;
				
				//------------------------------------------------------------------------
				//
				//	3. 화리 속성 처리 
				//
				//------------------------------------------------------------------------
				case NFProtocol.PropertiesQueryRequest :		handle_PropertiesQueryRequest();			break;
				case NFProtocol.PropertiesUpdateIndication :		handle_PropertiesUpdateIndication();		break;
				
				//------------------------------------------------------------------------
				//
				//	4. 회의 정보 처리 
				//
				//------------------------------------------------------------------------
				case NFProtocol.ConferenceMonitorStartIndication :		handle_ConferenceMonitorStartIndication();	break;
				case NFProtocol.ConferenceMonitorStopIndication :		handle_ConferenceMonitorStopIndication();	break;
				case NFProtocol.SetMonitorIntervalIndication :		handle_SetMonitorIntervalIndication();		break;
				
				
				// Keep-alive packets are accepted and ignored.
				case NFProtocol.PingTimer :		break;
				default:
					LogManager.println ( LogManager.logMessage, "[Packet Header Parse Error]" + packet_handler.returnString() );
					break;
				}
			}
				
		} catch ( Exception e ) {
			
			// Any exception, such as a NumberFormatException from a bad interval, ends the loop
			// and closes the handler.
			LogManager.printStackTrace ( e );
		}
		
		close();
	}
	
	/**
	 * 회의 목록을 조회한다.
	 *
	 */
	public void handle_ConferenceQueryRequest() {
		
		packet_handler.setCommand(NFProtocol.ConferenceQueryResponse);

		// Every conference adds nine strings in a fixed order that the client must read back in
		// the same order. Conferences come in Hashtable enumeration order, which is unspecified.
		// With no conferences the reply holds only the command.
		Enumeration e = ConferenceServer.getConferenceTable().elements();
		while ( e.hasMoreElements() ) {
			
			ConferenceDefinition conferenceDefinition = (ConferenceDefinition) e.nextElement();
			
			packet_handler.putString ( conferenceDefinition.conference_key );
			packet_handler.putString ( conferenceDefinition.conference_type );
			packet_handler.putString ( conferenceDefinition.conference_name );
			packet_handler.putString ( conferenceDefinition.creator_key );
			packet_handler.putString ( conferenceDefinition.charge_mode );
			packet_handler.putString ( conferenceDefinition.create_time );
			packet_handler.putString ( conferenceDefinition.start_time );
			packet_handler.putString ( conferenceDefinition.end_time );
			packet_handler.putString ( conferenceDefinition.getMediaXML(null) );			
		}
		sendPacket(packet_handler);
	}
	
	/**
	 * 회의 사용자를 조회한다.
	 */
	public void handle_ConferenceUserQueryRequest() {
		
		String conferenceKey = packet_handler.getString();
		
		packet_handler.setCommand(NFProtocol.ConferenceUserQueryResponse);
		
		// An unknown key still gets a reply, but with no member fields. Each member adds four
		// strings.
		ConferenceDefinition conferenceDefinition = ConferenceServer.getConference(conferenceKey);
		
		if ( conferenceDefinition != null ) {
			
			// 채널에 등록된 사용자를 받는다.
			for ( int i = 0; i < conferenceDefinition.membersVector.size(); i++ ) {
				
				UserChannelInfo member = (UserChannelInfo) conferenceDefinition.membersVector.elementAt(i);
				packet_handler.putString ( member.user_key );
				packet_handler.putString ( member.user_mode );
				packet_handler.putString ( member.start_time );
				packet_handler.putString ( member.user_ip );
			}	
		}
		sendPacket(packet_handler);
	}
	
	//------------------------------------------------------------------
	//
	//	2. 트레이스 제어 
	//
	//------------------------------------------------------------------
	/**
	 * 트레이스 시작
	 */
	public void handle_TraceStartIndication() {
		
		// 트레이스 시작 
		TraceManager.addListener(this);
	}
	
	/**
	 * 트레이스 종료 
	 */
	public void handle_TraceStopIndication() {
		
		// 트레이스 종료 
		TraceManager.removeListener(this);
	}
	
	//------------------------------------------------------------------
	//
	//	3. 화리 속성 처리 
	//
	//------------------------------------------------------------------
	/**
	 * 화리 속성 조회 처리 핸들러 
	 */
	public void handle_PropertiesQueryRequest() {
		
		try {
			packet_handler.setCommand(NFProtocol.PropertiesQueryResponse);
			// On failure the command is switched to the error code, and the exception text goes in
			// place of the file contents. So the client always gets exactly one reply.
			String properties = ConferenceServer.readParameterFile();
			packet_handler.putString(properties);
		} catch ( Exception e ) {
			packet_handler.setCommand(NFProtocol.PropertiesQueryError);
			packet_handler.putString(e.toString());
		}
		sendPacket(packet_handler);
	}
	
	/**
	 * 화리 속성 수정 처리 핸들러
	 */
	public void handle_PropertiesUpdateIndication() {
		
		try {
			String properties = packet_handler.getString();
			
			// The file is written before the reload so that loadParameter runs after the new
			// contents are in place. Failures are only logged, and the client receives no reply
			// either way.
			ConferenceServer.writeParameterFile(properties);
			ConferenceServer.loadParameter();
			
		} catch ( Exception e ) {
			LogManager.printStackTrace ( e );
		}
	}
	
	// =====================================================================================
	//
	//	4. 회의현황 처리 
	//
	// =====================================================================================
	/**
	 * 회의현황 시작 요구사항 처리 
	 */
	public void handle_ConferenceMonitorStartIndication() {
		
		String conferenceKey 	= packet_handler.getString();
		// The client sends seconds as a string, for example "5" gives 5000 ms. A non-numeric value
		// throws out of run() and closes the handler.
		int    interval 		= Integer.parseInt(packet_handler.getString()) * 1000; // 단위는 MS
		
		// 회의 실시간 상태 수신 태스크 
		if ( monitorTable == null ) {
			monitorTable = new Hashtable();
		}
		// 등록되어 있는 태스크 적용 해지 
		ConferenceMonitorTask task = (ConferenceMonitorTask) monitorTable.remove(conferenceKey);
		if ( task != null ) {
			task.cancel();
		}
		// 회의 정보 조회  
		ConferenceDefinition conferenceDefinition = ConferenceServer.getConference(conferenceKey);
		// If the conference is unknown or has no channel selector, no task is scheduled. Any
		// earlier task has still been removed.
		if ( conferenceDefinition != null ) {
			if ( conferenceDefinition.channelSelector != null ) {
				
				ChannelSelector channel = conferenceDefinition.channelSelector;
				
				// 신규 실시간 모니터 태스크 개설 
				ConferenceMonitorTask monitorTask = new ConferenceMonitorTask(channel);
				// The first run comes after 1000 ms, then one every interval ms. Timer.schedule
				// rejects a period of zero or less with IllegalArgumentException, so "0" ends the
				// client session.
				ConferenceServer.conferenceTimer.schedule(monitorTask, 1000, interval);
				monitorTable.put(conferenceKey, monitorTask);
			}
		}
	}
	
	/**
	 * 회의 실시간 감시 중지 처리 
	 */
	public void handle_ConferenceMonitorStopIndication() {
		
		String conferenceKey = packet_handler.getString();
		
		// 감시가 시작된 적이 없는 경우 
		if ( monitorTable == null ) return;
		
		// 등록되어 있는 태스크 적용 해지 
		ConferenceMonitorTask task = (ConferenceMonitorTask) monitorTable.remove(conferenceKey);
		// Stopping a key that is not monitored is a silent no-op.
		if ( task != null ) {
			task.cancel();
		}
	}
	
	/**
	 * 회의 정보 수집 간격 설정 
	 */
	public void handle_SetMonitorIntervalIndication() {
		
		String conferenceKey 	= packet_handler.getString();
		int    interval 		= Integer.parseInt(packet_handler.getString()) * 1000; // 단위는 MS
		
		// 감시가 시작된 적이 없는 경우 
		if ( monitorTable == null ) return;
		
		// 등록되어 있는 태스크 적용 해지 
		ConferenceMonitorTask monitorTask = (ConferenceMonitorTask) monitorTable.remove(conferenceKey);
		// Only an already monitored conference can be retimed. Otherwise the request is ignored.
		if ( monitorTask == null ) return;

		monitorTask.cancel();
		
		// 신규 실시간 모니터 태스크 개설
		ChannelSelector channel = monitorTask.channel;
		if ( channel != null ) {
			// The old task's cancel has already cleared the monitor flag. The new task's
			// constructor sets it again and zeroes the counters, so the next report starts from a
			// fresh baseline.
			monitorTask = new ConferenceMonitorTask(channel);
			ConferenceServer.conferenceTimer.schedule(monitorTask, 1000, interval);
			monitorTable.put(conferenceKey, monitorTask);
		}
	}
	
	/**
	 * 회의 실시간 모니터 태스크
	 */
	private class ConferenceMonitorTask extends TimerTask {
		
		// 회의 채널 
		ChannelSelector channel;
		
		// 기준시간 
		long baseTime;
		
		/**
		 * Formats with at most one decimal place and no trailing zero, for example 12.34 gives
		 * "12.3" and 40.0 gives "40".
		 */
		private DecimalFormat decimalFormat = new DecimalFormat("#.#");
		
		/**
		 * 생성자 
		 * 
		 * @param channel 회의 채널
		 */
		public ConferenceMonitorTask(ChannelSelector channel) {
			
			this.channel = channel;
			baseTime = System.currentTimeMillis();
			
			//---------------------------------------------------------------------
			//
			// 	 시작해는 시간에 대해 변수를 정리 한다. 
			//
			//---------------------------------------------------------------------
			Enumeration e = channel.memberList.elements();
			while ( e.hasMoreElements() ) {
				UserChannelInfo member = (UserChannelInfo) e.nextElement();
				
				// Counters are zeroed under the member's lock, so the first report covers only
				// bytes counted after the task was created.
				synchronized (member) {
					member.audio_read_bytes = 0;
					member.audio_send_bytes = 0;
					member.video_read_bytes = 0;
					member.video_send_bytes = 0;
				}
			}
			this.channel.setMonitor(true);
		}
		
		/**
		 * 수신해는 데이터 크기를 Monitoring Client에 전송  한다. 
		 */
		public void run() {
			
			// 회의 적용이 종료된 경우 
			if ( channel.selector == null ) {
				PacketHandler p_handler = new PacketHandler();
				p_handler.setCommand(NFProtocol.ConferenceMonitorStopIndication);
				p_handler.putString ( channel.conference.conference_key );
				
				sendPacket(p_handler);
				cancel();
				return;
			}
			
			//---------------------------------------------------------------------
			//
			// 	 1. 수신해는 데이터 크기를 송신 한다. 
			//
			//---------------------------------------------------------------------
			int elapsedTime = (int) (System.currentTimeMillis() - baseTime);
			// The new baseTime is also sent to the client as the report timestamp.
			baseTime = System.currentTimeMillis();
			
			PacketHandler p_handler = new PacketHandler();
			p_handler.setCommand(NFProtocol.ConferenceMonitorIndication);
			p_handler.putString ( channel.conference.conference_key );
			p_handler.putString ( String.valueOf(baseTime) );
			
			Enumeration e = channel.memberList.elements();
			float sum_audio_read_bytes = 0;  
			float sum_audio_send_bytes = 0; 
			float sum_video_read_bytes = 0;
			float sum_video_send_bytes = 0;
			
			while ( e.hasMoreElements() ) {
				UserChannelInfo member = (UserChannelInfo) e.nextElement();
				
				p_handler.putString ( member.user_key );
				
				// 수신데이터 크기를 kbps로 계산한다.
				float audio_read_bytes = member.audio_read_bytes * 8.0f / elapsedTime;
				float audio_send_bytes = member.audio_send_bytes * 8.0f / elapsedTime;
				float video_read_bytes = member.video_read_bytes * 8.0f / elapsedTime;
				float video_send_bytes = member.video_send_bytes * 8.0f / elapsedTime;
				
				sum_audio_read_bytes += audio_read_bytes;
				sum_audio_send_bytes += audio_send_bytes;
				sum_video_read_bytes += video_read_bytes;
				sum_video_send_bytes += video_send_bytes;
				
				p_handler.putString ( decimalFormat.format(audio_read_bytes) );
				p_handler.putString ( decimalFormat.format(audio_send_bytes) );
				p_handler.putString ( decimalFormat.format(video_read_bytes) );
				p_handler.putString ( decimalFormat.format(video_send_bytes) );
				
				// Each member's counters are reset right after its rates are taken, so the next
				// run measures only new traffic.
				synchronized (member) {
					member.audio_read_bytes = 0;
					member.audio_send_bytes = 0;
					member.video_read_bytes = 0;
					member.video_send_bytes = 0;
				}
			}
			
			// The totals row follows all member rows under the fixed key "Total", with the four
			// summed rates in the same order as each member's.
			p_handler.putString ( "Total" );
			p_handler.putString ( decimalFormat.format(sum_audio_read_bytes) );
			p_handler.putString ( decimalFormat.format(sum_audio_send_bytes) );
			p_handler.putString ( decimalFormat.format(sum_video_read_bytes) );
			p_handler.putString ( decimalFormat.format(sum_video_send_bytes) );
			
			sendPacket(p_handler);
		}

		public boolean cancel() {
			
			boolean cancelled = super.cancel();
			// TimerTask.cancel returns true only when it stopped future runs. The monitor flag is
			// therefore cleared once, and a repeated cancel leaves it alone.
			if ( cancelled ) channel.setMonitor(false);
			return cancelled;
		}
	}
}
