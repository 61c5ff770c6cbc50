/*
 * Represents a proxy endpoint, named by host and port, that relays media for a group of users
 * inside a channel. Members are added and removed by user key, and removing the last member closes
 * the proxy. On close, it unregisters from the channel's proxyList and clears its references
 * before the base close. Both send overloads delegate to the base class and, when the channel is
 * monitored, credit each sent packet's length to every member's audio or video byte counter.
 */
package com.veldanor.messenger.conference;

import com.veldanor.messenger.common.LogManager;
import com.veldanor.messenger.common.TraceManager;

import java.net.DatagramPacket;
import java.util.Enumeration;
import java.util.Hashtable;

public class ProxyChannelInfo extends ChannelInfo {
    /**
     * Keyed by user_key and created on the first put. It becomes null again after close, so a
     * later put starts a fresh table.
     */
    private Hashtable memberTable;
    String host;
    int port;

    public ProxyChannelInfo(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public String toString() {
        // Doubles as the key under which this proxy is held in channel.proxyList. For example,
        // host "relay" and port 5004 give "relay:5004:proxy".
        return host + ":" + port + ":" + "proxy";
    }

    /**
     * Returns the member previously stored under the same user key, or null. A duplicate key
     * replaces the old entry.
     */
    public UserChannelInfo put(UserChannelInfo user_channel_info) {
        if (memberTable == null) {
            memberTable = new Hashtable();
        }

        return (UserChannelInfo) memberTable.put(user_channel_info.user_key, user_channel_info);
    }

    /**
     * Returns null without closing if nothing was ever added. Removing an unknown key leaves a
     * non-empty table open.
     */
    public UserChannelInfo remove(String user_key) {
        if (memberTable == null) {
            return null;
        }

        UserChannelInfo user_channel_info = (UserChannelInfo) memberTable.remove(user_key);

        if (memberTable.size() == 0) {
            close();
        }

        return user_channel_info;
    }

    public Hashtable getTable() {
        return memberTable;
    }

    @Override
    public synchronized void close() {
        // Returns early once channel is null, so a second close does nothing.
        if (channel == null) {
            return;
        }

        String log = channel.toString() + " leave " + this.toString();
        LogManager.println(LogManager.logDebug, log);

        TraceManager.putEvent(log);

        if (memberTable != null) {
            memberTable.clear();
            memberTable = null;
        }

        // ProxySelector channels are skipped here, so only other channel types have this proxy
        // removed from proxyList.
        if (!(channel instanceof ProxySelector)) {
            channel.proxyList.remove(this.toString());
        }

        channel = null;
        audioAddress = null;
        videoAddress = null;

        super.close();
    }

    // mediaType 1 counts audio bytes, 2 counts video bytes
    @Override
    protected int send(int mediaType, DatagramPacket packet) {
        // A zero length from the base send skips all accounting.
        int length = super.send(mediaType, packet);
        if (length == 0) {
            return length;
        }

        // Every member is credited with the full packet length. One 172-byte audio packet through
        // a proxy with three members adds 172 to each of the three audio_send_bytes counters.
        if (channel != null && channel.monitorFlag && memberTable != null) {
            Enumeration enumeration = memberTable.elements();

            if (mediaType == ChannelSelector.AudioChannel) {
                while (enumeration.hasMoreElements()) {
                    UserChannelInfo user_channel_info = (UserChannelInfo)enumeration.nextElement();
                    synchronized (user_channel_info) {
                        user_channel_info.audio_send_bytes += length;
                    }
                }
            } else if (mediaType == ChannelSelector.VideoChannel) {
                while (enumeration.hasMoreElements()) {
                    UserChannelInfo user_channel_info = (UserChannelInfo)enumeration.nextElement();
                    synchronized (user_channel_info) {
                        user_channel_info.video_send_bytes += length;
                    }
                }
            }
        }

        return length;
    }

    @Override
    protected int send(int mediaType, byte[] rtp_packet, int packet_start_point,
            int packet_end_point) {
        // Same accounting as the DatagramPacket overload, but for a slice of an RTP buffer given
        // by start and end points.
        int length = super.send(mediaType, rtp_packet, packet_start_point, packet_end_point);
        if (length == 0) {
            return length;
        }

        if (channel != null && channel.monitorFlag && memberTable != null) {
            Enumeration enumeration = memberTable.elements();

            if (mediaType == ChannelSelector.AudioChannel) {
                while (enumeration.hasMoreElements()) {
                    UserChannelInfo user_channel_info = (UserChannelInfo)enumeration.nextElement();
                    synchronized (user_channel_info) {
                        user_channel_info.audio_send_bytes += length;
                    }
                }
            } else if (mediaType == ChannelSelector.VideoChannel) {
                while (enumeration.hasMoreElements()) {
                    UserChannelInfo user_channel_info = (UserChannelInfo)enumeration.nextElement();
                    synchronized (user_channel_info) {
                        user_channel_info.video_send_bytes += length;
                    }
                }
            }
        }

        return length;
    }
}
