/*
 * Holds one participant's state in a conference: identity and mode, the UDP audio and video
 * addresses learned from the first RTP packets, and byte counters updated while the channel's
 * monitorFlag is on. read learns these addresses, counts bytes and queues each RTP packet as an
 * event on the conference channel. The send overrides count bytes after ChannelInfo has sent them,
 * and close detaches the member. Counters change under this object's lock, which
 * TCPChannel.FindAVPacket also takes.
 */
package com.veldanor.messenger.conference;

import com.veldanor.messenger.common.LogManager;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.common.TraceManager;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;

public class UserChannelInfo extends ChannelInfo {
    /**
     * Values for user_mode.
     */
    public static String managerMode = "manager";
    public static String conductorMode = "conductor"; //主持
    public static String memberMode = "member"; //成员
    public static String visitorMode = "visitor";
    public String user_key;
    public String user_uri;
    public String user_name;
    public String user_mode;
    public String user_ip;
    public String audioFlag;
    public String videoFlag;

    public long audio_ssrc;
    public long video_ssrc;

    public PacketHandler textFont;
    public String start_time;
    public long last_ping_time;

    public UserChannelInfo sidebar;

    public String seat_number;
    public boolean deleteOnExit = false;

    /**
     * When set, toString shows its host and port, addresses learned here are copied to it if it
     * has none, and close removes this user from it instead of closing through ChannelInfo.
     */
    ProxyChannelInfo proxy;

    public PacketHandler join_packet;

    public UserChannelInfo(String user_key, String user_mode) {
        this.user_key = user_key;
        this.user_mode = user_mode;
    }

    public String toString() {
        return user_key + (proxy != null ? ("@" + proxy.host + ":" + String.valueOf(proxy.port)) : "") + ":" + user_mode;
    }

    /**
     * A null channel means the member is already closed, so repeated calls return at once. The
     * leave message is written to the log and trace before the state is cleared.
     */
    public synchronized void close() {
        if (channel == null) {
            return;
        }

        String log = channel.toString() + " leave " + toString();
        LogManager.println(LogManager.logDebug, log);
        TraceManager.putEvent(log);

        channel = null;

        audioAddress = null;
        videoAddress = null;

        textFont = null;
        user_ip = null;
        start_time = null;

        sidebar = null;

        if (proxy != null) {
            proxy.remove(user_key);
        } else
            super.close();
    }

    /**
     * The first packet of each media type fixes that type's address. A packet no longer than
     * RTP_HEADER stops after that step, so it registers the address but is neither counted nor
     * forwarded. Any exception is logged and the packet dropped without reaching the caller.
     */
    void read(int channelFlag, DatagramPacket rtpPacket) {
    	try {
	        int length = rtpPacket.getLength();
	
	        if (channelFlag == ChannelSelector.AudioChannel) {
	            if (audioAddress == null) {
	                audioAddress = (InetSocketAddress) rtpPacket.getSocketAddress();
	                LogManager.println(LogManager.logDebug, toString() + " audio address : " + audioAddress);
	
	                if (proxy != null && proxy.audioAddress == null)
	                    proxy.audioAddress = audioAddress;
	            }
	
	            if (length <= ChannelSelector.RTP_HEADER)
	                return;
	
	            if (channel.monitorFlag) {
	                synchronized (this) {
	                    audio_read_bytes += length;
	                }
	            }
	        } else if (channelFlag == ChannelSelector.VideoChannel) {
	            if (videoAddress == null) {
	                videoAddress = (InetSocketAddress) rtpPacket.getSocketAddress();
	                LogManager.println(LogManager.logDebug, toString() + " video address : " + videoAddress);
	
	                if (proxy != null && proxy.videoAddress == null)
	                    proxy.videoAddress = videoAddress;
	            }
	
	            if (length <= ChannelSelector.RTP_HEADER)
	                return;
	
	            if (channel.monitorFlag) {
	                synchronized (this) {
	                    video_read_bytes += length;
	                }
	            }
	        }
	
	        // The event carries the packet, its media type and this member, so the conference
	        // channel can handle it later with the sender known.
	        ChannelSelector.ChannelEvent event = new ChannelSelector.ChannelEvent(ChannelSelector.rtpEvent, rtpPacket);
	        event.channelFlag = channelFlag;
	        event.member = this;
	    	
	        channel.putEvent(event);
    	} catch (Exception e) {
    		LogManager.printStackTrace(e);
    	}
    }

    /**
     * A zero return from ChannelInfo.send counts as nothing sent and skips counting. Otherwise the
     * length is added to the audio or video send counter while monitoring is on.
     */
    protected int send(int channelFlag, DatagramPacket rtpPacket) {
        int length = super.send(channelFlag, rtpPacket);
        if (length == 0)
            return length;

        if (channel.monitorFlag) {
            synchronized (this) {
                if (channelFlag == ChannelSelector.AudioChannel)
                    audio_send_bytes += length;
                else if (channelFlag == ChannelSelector.VideoChannel)
                    video_send_bytes += length;
            }
        }

        return length;
    }

    /**
     * Counts bytes the same way as the DatagramPacket overload, for the slice of data from
     * packet_start_point to packet_end_point.
     */
    protected int send(int channelFlag, byte[] data, int packet_start_point, int packet_end_point) {
        int length = super.send(channelFlag, data, packet_start_point, packet_end_point);
        if (length == 0)
            return length;

        if (channel.monitorFlag) {
            synchronized (this) {
                if (channelFlag == ChannelSelector.AudioChannel)
                    audio_send_bytes += length;
                else if (channelFlag == ChannelSelector.VideoChannel)
                    video_send_bytes += length;
            }
        }

        return length;
    }
}
