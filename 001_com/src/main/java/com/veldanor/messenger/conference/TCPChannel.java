/*
 * Wraps one TCP socket of a conference participant. The constructor sizes a read buffer and a send
 * buffer by channel type and registers the object with its ChannelInfo. read fills readBuffer and
 * hands this object to the conference channel's text or audio/video handler, which cut 4-byte
 * length-prefixed packets out of the buffer with FindTextPacket or FindAVPacket. Outgoing bytes
 * collect in sendBuffer, and send drains them while the blocked flag switches the selector
 * registration between read-only and read-write. An I/O error or other exception in read or send
 * makes the participant leave the channel.
 */
package com.veldanor.messenger.conference;

import com.veldanor.messenger.common.LogManager;
import com.veldanor.messenger.database.DBUserLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

class TCPChannel {
    public ChannelInfo channelInfo;
    public int channelFlag;
    public SocketChannel socketChannel;
    public ByteBuffer readBuffer = null;
    public ByteBuffer sendBuffer = null;
    /**
     * True while unsent bytes remain and the socket is registered for OP_WRITE; while it is set,
     * only kernel sends write.
     */
    public boolean blocked = false;
    /**
     * Logged and reset to zero once a blocked send buffer fully drains.
     */
    public long drop_bytes = 0;

    public TCPChannel(ChannelInfo channelInfo, int channelFlag, SocketChannel socketChannel) {
        this.channelInfo = channelInfo;
        this.channelFlag = channelFlag;
        this.socketChannel = socketChannel;
        // A channelFlag outside these four types leaves both buffers null.
        switch (channelFlag) {
        case ChannelSelector.ControlChannel:
            readBuffer = ByteBuffer.allocate(ChannelInfo.MESSAGE_READ_BUFFER);
            sendBuffer = ByteBuffer.allocate(ChannelInfo.MESSAGE_SEND_BUFFER);
            break;
        case ChannelSelector.AudioChannel:
            readBuffer = ByteBuffer.allocate(ChannelInfo.AUDIO_READ_BUFFER);
            sendBuffer = ByteBuffer.allocate(ChannelInfo.AUDIO_SEND_BUFFER);
            break;
        case ChannelSelector.VideoChannel:
            readBuffer = ByteBuffer.allocate(ChannelInfo.VIDEO_READ_BUFFER);
            sendBuffer = ByteBuffer.allocate(ChannelInfo.VIDEO_SEND_BUFFER);
            break;
        case ChannelSelector.FileControlChannel:
            readBuffer = ByteBuffer.allocate(ChannelInfo.FILE_READ_BUFFER);
            sendBuffer = ByteBuffer.allocate(ChannelInfo.FILE_SEND_BUFFER);
            break;
        }

        channelInfo.setChannel(channelFlag, this);
    }

    /**
     * Errors from closing the socket are swallowed, then both references are dropped.
     */
    public void close() {
        try {
            socketChannel.close();
        } catch (Exception e) {
        }
        channelInfo = null;
        socketChannel = null;
    }

    /**
     * Returns the end index of a complete packet starting at packet_start_point, or -1 while the
     * 4-byte length or the body has not fully arrived. Example: start 0 and length 10 give 14 when
     * position is 20, and -1 when position is 12. A negative length, or one above capacity minus
     * 4, could never fit in the buffer, so it throws instead of waiting.
     */
    int FindTextPacket(int packet_start_point) {
        int packet_end_point = -1;
        if ((packet_start_point + 4) > readBuffer.position()) {
            return -1;
        }
        int packet_length = readBuffer.getInt(packet_start_point);
        if (packet_length < 0 || packet_length > readBuffer.capacity() - 4) {
            throw new IllegalStateException("packet length error : " + packet_length + ", packet start point : " + packet_start_point + ", " + readBuffer);
        }
        packet_end_point = packet_start_point + 4 + packet_length;
        if (packet_end_point > readBuffer.position()) {
            return -1;
        }

        return packet_end_point;
    }

    /**
     * Uses the same framing as FindTextPacket. When the channel's monitorFlag is on and the body
     * is longer than RTP_HEADER, the body length (without the 4-byte prefix) is also added to the
     * member's audio or video read counter. This happens under the member's lock, the same lock
     * UserChannelInfo uses for its counters.
     */
    int FindAVPacket(int packet_start_point) {
        int packet_end_point = -1;
        if ((packet_start_point + 4) > readBuffer.position()) {
            return -1;
        }

        int packet_length = readBuffer.getInt(packet_start_point);
        if (packet_length < 0 || packet_length > readBuffer.capacity() - 4) {
            throw new IllegalStateException("packet length error : " + packet_length + ", packet start point : " + packet_start_point + ", " + readBuffer);
        }
        packet_end_point = packet_start_point + 4 + packet_length;
        if (packet_end_point > readBuffer.position()) {
            return -1;
        }

        if (channelInfo.channel.monitorFlag && packet_length > ChannelSelector.RTP_HEADER) {
            UserChannelInfo member = getMember(packet_start_point);
            if (member != null) synchronized (member) {
                if (channelFlag == ChannelSelector.AudioChannel)
                    member.audio_read_bytes += packet_length;
                else if (channelFlag == ChannelSelector.VideoChannel)
                    member.video_read_bytes += packet_length;
            }

        }

        return packet_end_point;
    }

    /**
     * When kernel is false and the socket is blocked, returns 0 without writing, leaving the
     * queued bytes for a later kernel send. Otherwise it returns the bytes written, or -1 after an
     * error made the participant leave.
     */
    int send(boolean kernel) {
        try {
            if (!kernel && blocked) {
                return 0;
            }
            // flip readies the buffer for writing. After a write of one or more bytes, compact
            // moves any remainder to the front. After a zero-byte write, position and limit are
            // set back as they were before flip, so no data is lost.
            sendBuffer.flip();
            int send_bytes = socketChannel.write(sendBuffer);
            if (send_bytes > 0)
                sendBuffer.compact();
            else if (send_bytes == 0) {
                sendBuffer.position(sendBuffer.limit());
                sendBuffer.limit(sendBuffer.capacity());
            }

            // Example: 100 bytes are queued and 60 are written, so 40 stay at the front; the
            // channel becomes blocked and adds OP_WRITE. A later write of those 40 leaves position
            // 0 and re-registers for OP_READ only.
            if (sendBuffer.position() != 0 && !blocked) {
                blocked = true;
                socketChannel.register(channelInfo.channel.selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE, this);
            } else if (sendBuffer.position() == 0 && blocked) {
                blocked = false;
                socketChannel.register(channelInfo.channel.selector, SelectionKey.OP_READ, this);
                if (drop_bytes != 0) {
                    LogManager.println(LogManager.logDebug, channelInfo.toString() + this + ", drop bytes : " + drop_bytes);
                    drop_bytes = 0;
                }
            }
            return send_bytes;
        } catch (IOException e) {
            LogManager.println(LogManager.logDebug, e.toString());
            channelInfo.channel.LeaveChannel(channelInfo, DBUserLog.FINISHED_BY_CALLER, DBUserLog.NO_SPECIAL_REASON, false);
        } catch (Exception e) {
            LogManager.printStackTrace(e);
            channelInfo.channel.LeaveChannel(channelInfo, DBUserLog.FINISHED_BY_CALLER, DBUserLog.NO_SPECIAL_REASON, false);
        }
        return -1;
    }

    /**
     * A count of -1 is end of stream, meaning the client closed, so the participant leaves. Any
     * other count, including 0, passes this object to the text handler for control and
     * file-control channels, or to the AV handler for audio and video.
     */
    void read() {
        try {
            int bytes_read = socketChannel.read(readBuffer);
            if (bytes_read == -1) {
                //client close
                LogManager.println(LogManager.logDebug, channelInfo.toString() + this + " read bytes -1");
                channelInfo.channel.LeaveChannel(channelInfo, DBUserLog.FINISHED_BY_CALLER, DBUserLog.NO_SPECIAL_REASON, false);
            } else {
                if (channelFlag == ChannelSelector.ControlChannel || channelFlag == ChannelSelector.FileControlChannel) {
                    channelInfo.channel.HandleTextPacket(this);
                } else if (channelFlag == ChannelSelector.AudioChannel || channelFlag == ChannelSelector.VideoChannel) {
                    channelInfo.channel.HandleAVPacket(this);
                }
            }
        } catch (IOException e) {
            LogManager.println(LogManager.logDebug, e.toString());
            channelInfo.channel.LeaveChannel(channelInfo, DBUserLog.FINISHED_BY_CALLER, DBUserLog.NO_SPECIAL_REASON, false);
        } catch (Exception e) {
            LogManager.printStackTrace(e);
            channelInfo.channel.LeaveChannel(channelInfo, DBUserLog.FINISHED_BY_CALLER, DBUserLog.NO_SPECIAL_REASON, false);
        }
    }

    /**
     * For a channel owned by one user, that user is the member. For any other ChannelInfo the
     * member is looked up in RTPServer by the 32-bit SSRC stored in bytes 12 to 15 after the
     * packet start, read most significant byte first.
     */
    public UserChannelInfo getMember(int packet_start_point) {
        UserChannelInfo member = null;
        if (channelInfo instanceof UserChannelInfo) {
            member = (UserChannelInfo) channelInfo;
        } else {
            // 需要注意的是接收的字节转成int时候的注意事项
            //同样的需要注意字节转成long时候的注意事项
            byte[] packet = readBuffer.array();
            // Each signed byte is made unsigned before shifting, so -1 becomes 255; bytes 1, 2, 3,
            // 4 give 16909060.
            long data0 = packet[packet_start_point + 12] < 0 ? (packet[packet_start_point + 12] + 256) : packet[packet_start_point + 12];
            long data1 = packet[packet_start_point + 13] < 0 ? (packet[packet_start_point + 13] + 256) : packet[packet_start_point + 13];
            long data2 = packet[packet_start_point + 14] < 0 ? (packet[packet_start_point + 14] + 256) : packet[packet_start_point + 14];
            long data3 = packet[packet_start_point + 15] < 0 ? (packet[packet_start_point + 15] + 256) : packet[packet_start_point + 15];
            long ssrc = ((data0) << 24) + ((data1) << 16) + ((data2) << 8) + ((data3) << 0);
            member = RTPServer.getSSRCObject(ssrc);
        }
        return member;
    }

    public String toString() {
        return "(" + channelFlag + ") " + socketChannel.socket().getRemoteSocketAddress();
    }
}
