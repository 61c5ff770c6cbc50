/*
 * Client side of a packet connection to a conference server, used to create and delete
 * conferences. open must succeed first: it connects, sends a connect request carrying the source
 * address and port, and accepts the session only on a connect response. Each request method reuses
 * the inherited packet_handler, replaces it with the reply, and turns an error reply or unexpected
 * command into an Exception.
 */
package com.veldanor.messenger.conference;

import com.veldanor.messenger.common.BaseSocketHandler;
import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.PacketHandler;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public class HttpClient extends BaseSocketHandler
{
	/**
	 * Source address and port go into the connect handshake; the destination values are kept for
	 * log lines.
	 */
	public String src_ip;
	public String dst_ip;
	public int src_port;
	public int dst_port;
	
	/**
	 * No channel is attached until open calls setChannel.
	 */
	public HttpClient(String src_ip, int src_port) {
		super(null);
		this.src_ip = src_ip;
		this.src_port = src_port;
	}
	
	public void close()
	{
		System.out.println("Http Client Session Closed : " + this.dst_ip + "/" + this.dst_port );	
		super.close();		
	}
	
	public boolean open(String dst_ip, int dst_port) throws Exception
	{
		this.dst_ip = dst_ip;
		this.dst_port = dst_port;
		SocketChannel socketChannel = SocketChannel.open(new InetSocketAddress(this.dst_ip, this.dst_port));
		super.setChannel(socketChannel);

		this.packet_handler.setCommand(NFProtocol.HttpConnectRequest);
		this.packet_handler.putString(this.src_ip);
		this.packet_handler.putString(String.valueOf(this.src_port));					
		this.sendPacket(this.packet_handler);

		
		PacketHandler packet_handler = readPacket();
		// A missing or wrong reply closes the socket and reports failure instead of throwing.
		if(packet_handler == null || packet_handler.getCommand() != NFProtocol.HttpConnectResponse)
		{		
			close();
			return false;
		}
		System.out.println("Http Client Session Opened : " + this.dst_ip + "/" + this.dst_port );	
		return true;
	}
	

	public String putConference(String creator_key, String conference_name, String xml) throws Exception
	{
		this.packet_handler.setCommand(NFProtocol.ConferenceCreateRequest);
		this.packet_handler.putString(creator_key);
		this.packet_handler.putString(conference_name);
		this.packet_handler.putString(xml);
		this.sendPacket(packet_handler);			
		
		this.packet_handler = readPacket();		
		if(packet_handler.getCommand() == NFProtocol.ConferenceCreateResponse)		
		{
			// The first two strings echo the request and are skipped; the third is returned to the
			// caller.
			creator_key = packet_handler.getString();
			conference_name = packet_handler.getString();
			return packet_handler.getString();
		}
		else if(packet_handler.getCommand() == NFProtocol.ConferenceCreateError)
		{
			creator_key = packet_handler.getString();
			conference_name = packet_handler.getString();
			// The error reply's third string becomes the exception message.
			String err_msg = packet_handler.getString();
			throw new Exception(err_msg);		
		}
		// Any other command is reported by its header name.
		throw new Exception("Server Internal Error : Protocol Header : " + NFProtocol.getHeader(packet_handler.getCommand()));		
	}

	public void removeConference(String user_key, String conference_key) throws Exception
	{
		this.packet_handler.setCommand(NFProtocol.ConferenceDeleteRequest);
		this.packet_handler.putString(user_key);
		this.packet_handler.putString(conference_key);		
		this.sendPacket(packet_handler);			
		
		this.packet_handler = readPacket();		
		if(packet_handler.getCommand() == NFProtocol.ConferenceDeleteResponse)		
		{
			return;
		}
		else if(packet_handler.getCommand() == NFProtocol.ConferenceDeleteError)
		{
			// Same layout as the create error: two echoed keys, then the message.
			user_key = packet_handler.getString();
			conference_key = packet_handler.getString();
			String err_msg = packet_handler.getString();
			throw new Exception(err_msg);		
		}
		throw new Exception("Server Internal Error : Protocol Header : " + NFProtocol.getHeader(packet_handler.getCommand()));			
	}	
	
}
