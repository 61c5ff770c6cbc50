/*
 * Holds up to four TCP channels for one connection (control, audio, video and file) and queues
 * outgoing data into their send buffers. When an audio or video TCP channel exists, the data is
 * written into its buffer with a 4-byte length prefix. Without one, it is handed to RTPServer.send
 * if the matching UDP address is set. The two fixed-buffer send paths flush once and then drop
 * data that still does not fit, while the PacketHandler path grows the buffer instead. The
 * no-argument send() flushes every channel that has queued bytes.
 */
package com.veldanor.messenger.conference;

import com.veldanor.messenger.common.LogManager;
import com.veldanor.messenger.common.PacketHandler;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public class ChannelInfo {
	
	public static final int MESSAGE_READ_BUFFER = 4*1024;
	public static final int MESSAGE_SEND_BUFFER = 4*1024;
	
	public static final int AUDIO_READ_BUFFER = 4*1024;
	public static final int AUDIO_SEND_BUFFER = 4*1024;
	
	public static final int VIDEO_READ_BUFFER = 8*1024;
	public static final int VIDEO_SEND_BUFFER = 8*1024;
	
	public static final int FILE_READ_BUFFER = 4*1024;
	public static final int FILE_SEND_BUFFER = 4*1024;
	
	/**
	 * Supplies the writeCipher used when a PacketHandler packet has to be built, so it must be set
	 * before that send path runs.
	 */
	ChannelSelector channel = null;
	/**
	 * With no audio TCP channel, audio goes out over RTP only when this address is non-null;
	 * videoAddress plays the same role for video.
	 */
	InetSocketAddress audioAddress;
	InetSocketAddress videoAddress;
	
	private TCPChannel controlChannel;
    private TCPChannel audioChannel;
    private TCPChannel videoChannel;
    private TCPChannel fileChannel;
    
    public int audio_read_bytes;
    public int audio_send_bytes;
    public int video_read_bytes;
    public int video_send_bytes;
    
    // channel flags: 0 = control, 1 = audio, 2 = video, 3 = file
    public void setChannel(int channelFlag, TCPChannel chnl) {
    	// An unrecognized flag is ignored and no channel changes.
    	switch(channelFlag) {
    	
    		case ChannelSelector.ControlChannel:
    			this.controlChannel = chnl;
    			break;
    		case ChannelSelector.AudioChannel:
    			this.audioChannel = chnl;
    			break;
    		case ChannelSelector.VideoChannel:
    			this.videoChannel = chnl;
    			break;
    		case ChannelSelector.FileControlChannel:
    			this.fileChannel = chnl;
    			break;
    	}
    }
    
    public TCPChannel getChannel(int channelFlag) {
    	
    	TCPChannel chnl = null;
    	
    	// An unrecognized flag returns null.
    	switch(channelFlag) {
    	
    		case ChannelSelector.ControlChannel:
    			chnl = controlChannel;
    			break;
    		case ChannelSelector.AudioChannel:
    			chnl = audioChannel;
    			break;
    		case ChannelSelector.VideoChannel:
    			chnl = videoChannel;
    			break;
    		case ChannelSelector.FileControlChannel:
    			chnl = this.fileChannel;
    			break;
    	}
    	
    	return chnl;
    }
    
    /**
     * Each channel is closed and its field set to null, so a second close does nothing and later
     * sends take the no-channel branch.
     */
    public void close() {
    	if (controlChannel != null) {
    		controlChannel.close();
    		controlChannel = null;
    	}
    	if (audioChannel != null) {
    		audioChannel.close();
    		audioChannel = null;
    	}
    	if (videoChannel != null) {
    		videoChannel.close();
    		videoChannel = null;
    	}
    	if (fileChannel != null) {
    		fileChannel.close();
    		fileChannel = null;
    	}
    }
    
    /**
     * Only buffers whose position is above 0, meaning they hold queued bytes, are flushed.
     */
    void send() {
    	if (controlChannel != null)
			if (controlChannel.sendBuffer.position() > 0) {
				controlChannel.send(false);
			}
		if (audioChannel != null)
			if (audioChannel.sendBuffer.position() > 0) {
				audioChannel.send(false);
			}
		if (videoChannel != null)
			if (videoChannel.sendBuffer.position() > 0) {
				videoChannel.send(false);
			}
		if (fileChannel != null)
			if (fileChannel.sendBuffer.position() > 0) {
				fileChannel.send(false);
			}
    }
    
    protected int send(int channelFlag, DatagramPacket rtpPacket) {
		
    	// Any flag other than VideoChannel selects the audio channel.
    	int sent_bytes = rtpPacket.getLength();
    	TCPChannel chnl = audioChannel;
		if (channelFlag == ChannelSelector.VideoChannel)
			chnl = videoChannel;
		
		if (chnl != null) {
			// Each frame needs the payload plus a 4-byte int length. For example, a 200-byte
			// packet needs 204 bytes; with 100 remaining, the buffer is flushed once, and if still
			// under 204 then 204 is added to drop_bytes and 0 is returned.
			if (sent_bytes+4 > chnl.sendBuffer.remaining()) {
				// send
				chnl.send(false);
				if (sent_bytes+4 > chnl.sendBuffer.remaining()) {
					chnl.drop_bytes += 4+sent_bytes;
					return 0;
				}
			}
			chnl.sendBuffer.putInt(sent_bytes);
			chnl.sendBuffer.put(rtpPacket.getData(), 0, sent_bytes);
		}
		else {
			// Audio or video with no known address returns 0; otherwise the packet goes to
			// RTPServer.send.
			if (channelFlag == ChannelSelector.AudioChannel && audioAddress == null)
				return 0;
			else if (channelFlag == ChannelSelector.VideoChannel && videoAddress == null)
				return 0;
			else
				RTPServer.send(channelFlag, this, rtpPacket);
		}
		// The result is the payload length without the 4 prefix bytes, whichever route was taken.
		return sent_bytes;
	}
	
	
	/**
	 * Queues an already framed packet; without a TCP channel, audio/video go out over RTP
	 * with the 4-byte length prefix stripped.
	 */
	protected int send(int channelFlag, byte[] data, int packet_start_point, int packet_end_point) {
		
		// The range is [start, end) and already contains the 4-byte length prefix.
		int sent_bytes = packet_end_point - packet_start_point;
		// Any flag not matched below falls back to the control channel.
		TCPChannel chnl = controlChannel;
		if (channelFlag == ChannelSelector.AudioChannel)
			chnl = audioChannel;
		else if (channelFlag == ChannelSelector.VideoChannel)
			chnl = videoChannel;
		else if (channelFlag == ChannelSelector.FileControlChannel)
			chnl = fileChannel;
		
		if (chnl != null) {
			if (sent_bytes > chnl.sendBuffer.remaining()) {
				// send
				chnl.send(false);
				if (sent_bytes > chnl.sendBuffer.remaining()) {
					chnl.drop_bytes += sent_bytes;
					return 0;
				}
			}
			chnl.sendBuffer.put(data, packet_start_point, sent_bytes);
		}
		else {
			if ((channelFlag == ChannelSelector.AudioChannel && audioAddress != null) 
					|| (channelFlag == ChannelSelector.VideoChannel && videoAddress != null)) {
				// The RTP payload skips the prefix. For example, start 10 and end 110 give offset
				// 14 and length 96.
				DatagramPacket rtpPacket = new DatagramPacket(data, packet_start_point+4, sent_bytes-4);
				RTPServer.send(channelFlag, this, rtpPacket);
			}
			else
				return 0;
		}
		// Unlike the DatagramPacket variant, this returns the full framed length including the
		// prefix.
		return sent_bytes;
	}
	
	/**
	 * Queues a length-prefixed packet, growing the send buffer when it does not fit.
	 */
	protected int send(int channelFlag, PacketHandler packet_handler, boolean b_log) {
		
		// Every flag except FileControlChannel selects the control channel.
		TCPChannel chnl = controlChannel;
		if (channelFlag == ChannelSelector.FileControlChannel)
			chnl = fileChannel;
		
		// A packet already made on the handler is reused; otherwise it is built with the channel's
		// write cipher and stored on the handler.
		byte[] send_bytes = packet_handler.fetchPacket();
		
        if (send_bytes == null) {
        	send_bytes = packet_handler.makePacket(this.channel.writeCipher);
        	
        	packet_handler.storePacket(send_bytes);
        }
        
        if (send_bytes.length+4 > chnl.sendBuffer.remaining()) {
    		// The flip sets limit to the queued byte count, so the put below copies only queued
    		// bytes.
    		chnl.sendBuffer.flip();
    		int capacity = chnl.sendBuffer.capacity();
    		// Capacity grows in steps of the old capacity. For example, with capacity 4096, 4000
    		// bytes queued and a 200-byte packet, 4204 bytes are needed, so one step gives 8192
    		// and the new buffer starts with position 4000.
    		do {
        		capacity += chnl.sendBuffer.capacity();
    		}while (capacity < chnl.sendBuffer.limit()+send_bytes.length+4);
    		ByteBuffer newBuffer = ByteBuffer.allocate(capacity);
    		newBuffer.put(chnl.sendBuffer);
    		chnl.sendBuffer = newBuffer;
    		LogManager.println(LogManager.logDebug, "Send Buffer Extend : "+toString()+chnl.toString()+" : "+chnl.sendBuffer);
		}
        if (b_log) {
        	LogManager.logPacket("send", packet_handler);
        }
        chnl.sendBuffer.putInt(send_bytes.length);
		chnl.sendBuffer.put(send_bytes, 0, send_bytes.length);
		// The packet length plus the 4 prefix bytes is returned.
		return send_bytes.length+4;
	}
	
}
