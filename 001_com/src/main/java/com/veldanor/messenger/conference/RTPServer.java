/*
 * Receives UDP media on one socket and routes each datagram by its SSRC to the member that owns
 * it. setSSRC gives each member an audio and a video SSRC from one shared counter and records both
 * in a static table. read looks the sender up in that table and passes the packet on, and send
 * writes outgoing packets to a member's audio or video address. The socket and the table are
 * created only when run starts.
 */
package com.veldanor.messenger.conference;

import com.veldanor.messenger.common.LogManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Hashtable;

public class RTPServer extends Thread
{
	public String host;
	public int port;
	 // data pk 버퍼 크기
	private int packet_length = 4096;
	 // udp socket
	public static DatagramSocket rtpSocket;

	// ssrcTable
	private static int ssrc_index = 0;
	private static Hashtable ssrcTable;

	/**
	 * The requested buffer sizes are logged as the socket reports them, because the OS may change
	 * them. The loop ends only through an exception, which closes the socket.
	 */
	public void run()
	{
		ssrcTable = new Hashtable();
		Thread.currentThread().setName("RTPServer-"+Thread.currentThread().getId());
		// udp socket 생성
		try
		{
			rtpSocket = new DatagramSocket(new InetSocketAddress(host, port));
			
			rtpSocket.setReceiveBufferSize(1024*1024-16);
			rtpSocket.setSendBufferSize(1024*1024-16);

			LogManager.println(LogManager.logDebug, "rtp socket recv buffer size : " + rtpSocket.getReceiveBufferSize());
			LogManager.println(LogManager.logDebug, "rtp socket send buffer size : " + rtpSocket.getSendBufferSize());			

			// 데이타 송수신
			while (true)
			{
				// 데이타 읽어오기
				read();
			}
		} catch (Exception ex)
		{
			LogManager.printStackTrace(ex);
			LogManager.println(LogManager.logDebug, "Error : RTPServer stop...");
			if(rtpSocket != null)
				rtpSocket.close();
		}
	}

	 
	private void read() throws SocketException, IOException
	{
		// A new buffer for each datagram. A datagram longer than 4096 bytes is cut to this length.
		byte[] data = new byte[packet_length];
		DatagramPacket rtpPacket = new DatagramPacket(data, data.length);

		// 데이타 읽기
		rtpSocket.receive(rtpPacket);
		
		if(rtpPacket.getSocketAddress() == null)
			return;

		// SSRC 추출
		long ssrc = getSSRC(rtpPacket);
		// ReadChannelInfo..
		UserChannelInfo member = getSSRCObject(ssrc);
		// Datagrams with an unknown SSRC, or from a member without a channel, are dropped without
		// notice.
		if(member == null || member.channel == null) return;

		// 1: audio, 2: video
		int channelFlag = ChannelSelector.AudioChannel;
		// Any SSRC that is not the member's video SSRC is handled as audio.
		if(ssrc == member.video_ssrc)
			channelFlag = ChannelSelector.VideoChannel;
		member.read(channelFlag, rtpPacket);
	}

	  
	/**
	 * An IOException clears that member's address of the given kind. Flags other than audio and
	 * video send nothing.
	 */
	static void send(int channelFlag, ChannelInfo member, DatagramPacket rtpPacket)
	{
		if(channelFlag == ChannelSelector.AudioChannel)
		{
			rtpPacket.setSocketAddress(member.audioAddress);
			try
			{
				rtpSocket.send(rtpPacket);
			} catch (IOException ex)
			{
				LogManager.println(LogManager.logDebug,ex.toString()+", "+member.toString()+" audio address : "+member.audioAddress);
				member.audioAddress = null;
			}
		}
		else if(channelFlag == ChannelSelector.VideoChannel)
		{
			rtpPacket.setSocketAddress(member.videoAddress);
			try
			{
				rtpSocket.send(rtpPacket);
			} catch (IOException ex)
			{
				LogManager.println(LogManager.logDebug,ex.toString()+", "+member.toString()+" video address : "+member.videoAddress);
				member.videoAddress = null;
			}
		}
	}
	

	 
	/**
	 * Reads bytes 8 to 11 as an unsigned big-endian value, where an RTP header carries the SSRC.
	 * Each negative byte gets 256 added, so -1 becomes 255. For example, bytes 0,0,1,2 give 258.
	 */
	private static long getSSRC(DatagramPacket rtpPacket)
	{
		long data_0, data_1, data_2, data_3;

		if (rtpPacket.getData()[8] < 0)
		{
			data_0 = rtpPacket.getData()[8] + 256;
		} else
		{
			data_0 = rtpPacket.getData()[8];
		}

		if (rtpPacket.getData()[9] < 0)
		{
			data_1 = rtpPacket.getData()[9] + 256;
		} else
		{
			data_1 = rtpPacket.getData()[9];
		}

		if (rtpPacket.getData()[10] < 0)
		{
			data_2 = rtpPacket.getData()[10] + 256;
		} else
		{
			data_2 = rtpPacket.getData()[10];
		}

		if (rtpPacket.getData()[11] < 0)
		{
			data_3 = rtpPacket.getData()[11] + 256;
		} else
		{
			data_3 = rtpPacket.getData()[11];
		}

		long ssrc = (data_0 << 24) + (data_1 << 16) + (data_2 << 8)+ (data_3 << 0);

		return ssrc;
	}

	 
	/**
	 * Gives two consecutive values from the shared counter; with the counter at 4, audio gets 5
	 * and video gets 6. Keys are decimal strings, so a long lookup finds the same text as the
	 * stored id.
	 */
	static synchronized void setSSRC(UserChannelInfo member)
	{
		ssrc_index++;
		
		if(ssrc_index > Integer.MAX_VALUE)
			ssrc_index = 1;
		
		
		member.audio_ssrc = ssrc_index;
		ssrcTable.put(String.valueOf(member.audio_ssrc), member);
		
		ssrc_index++;
		
		if(ssrc_index > Integer.MAX_VALUE)
			ssrc_index = 1;
		
		member.video_ssrc = ssrc_index;
		ssrcTable.put(String.valueOf(member.video_ssrc), member);
	}
	
	 
	/**
	 * Registers a member's existing ids again without taking new values from the counter.
	 */
	static synchronized void putSSRC(UserChannelInfo member)
	{
		ssrcTable.put(String.valueOf(member.audio_ssrc), member);
		ssrcTable.put(String.valueOf(member.video_ssrc), member);
	}
	
	 
	static UserChannelInfo getSSRCObject(long ssrc)
	{
		return (UserChannelInfo) ssrcTable.get(String.valueOf(ssrc));
	}

	 
	/**
	 * Removes both of the member's entries, so later datagrams from either SSRC are dropped.
	 */
	static void removeSSRC(UserChannelInfo member)
	{
		ssrcTable.remove(String.valueOf(member.audio_ssrc));
		ssrcTable.remove(String.valueOf(member.video_ssrc));
	}
}
