/*
 * Bridges one client socket to a new connection to the master server for a single conference
 * channel. The constructor connects to MASTER_IP:MASTER_PORT, sends ConferenceJoinAdditional, and
 * starts ProxyThread to copy master bytes to the client. run copies client bytes to the master.
 * Whichever copy loop ends first reaches close, which shuts both channels.
 */
package com.veldanor.messenger;

import com.veldanor.messenger.common.LogManager;
import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.common.SecureSocketChannel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class ProxyPhoneChannel
{
	SecureSocketChannel clientChannel;//portal server channel
	SecureSocketChannel proxyChannel;//master
	String conference_key;
	String user_key;
	String file_key;
	int channelFlag;
	String phone_key;
	
	public ProxyPhoneChannel(SecureSocketChannel clientChannel, String conference_key, String user_key, int channelFlag, String file_key) throws Exception
	{
		this.clientChannel = clientChannel;
		this.conference_key = conference_key;
		this.user_key = user_key;
		this.channelFlag = channelFlag;
		this.file_key = file_key;
		
		// Used only in log lines. For example, conference "c1", flag 2 and file "f" give "c1:2:f",
		// and with no file key it is "c1:2".
		this.phone_key = conference_key + ":" + channelFlag + (file_key == null ? "":(":" + file_key));
		
		LogManager.println(LogManager.logDebug,"Phone Channel Open : " +phone_key+":"+user_key);

		SocketChannel channel = SocketChannel.open(new InetSocketAddress(ProxyServer.MASTER_IP, ProxyServer.MASTER_PORT));
		proxyChannel = new SecureSocketChannel(channel);

		PacketHandler p_handler = new PacketHandler();
		p_handler.setCommand(NFProtocol.ConferenceJoinAdditional);
		p_handler.putString(user_key);
		p_handler.putString(conference_key);
		p_handler.putString(String.valueOf(channelFlag));
		
		// The file key is appended only when present, so the join packet has three or four fields.
		if(file_key != null)
			p_handler.putString(file_key);
		
		proxyChannel.sendPacket(p_handler);

		ProxyThread thread = new ProxyThread();
		thread.start();
		
		LogManager.println(LogManager.logDebug,"Proxy Phone Channel Open : " +phone_key+":"+user_key);
	}

	public void run()
	{
		try
		{
			ByteBuffer buffer = ByteBuffer.allocate(4096);
			int bytes_read = 0;
			while(true)
			{
				buffer.clear();
				bytes_read = clientChannel.channel.read(buffer);
				if(bytes_read == -1)
	            	break;
				// Position 0 and limit bytes_read make the write send exactly the bytes just read.
				buffer.position(0);
				buffer.limit(bytes_read);
				proxyChannel.channel.write(buffer);
			}
		}
	    catch(IOException e)
	    {
	    }
	    catch(Exception ex)
	    {
	    	LogManager.printStackTrace(ex);
	    }
	    close();
	}
	
	/**
	 * Both copy loops end here, so this can be reached twice.
	 */
	private void close() 
	{
		if(clientChannel.channel == null)//already called
			return;
		
		clientChannel.close();
		LogManager.println(LogManager.logDebug,"Phone Channel Close : " +phone_key+":"+user_key);
		
		proxyChannel.close();
		LogManager.println(LogManager.logDebug,"Proxy Phone Channel Close : " +phone_key+":"+user_key);
	}
	
	class ProxyThread extends Thread
	{
		public void run()
		{
			try
			{
				ByteBuffer buffer = ByteBuffer.allocate(4096);
				int bytes_read = 0;
				while(true)
				{
					buffer.clear();
					// Mirror of run, copying from the master to the client; its exit also closes
					// both sides.
					bytes_read = proxyChannel.channel.read(buffer);
					if(bytes_read == -1)
		            	break;
					buffer.position(0);
					buffer.limit(bytes_read);
					clientChannel.channel.write(buffer);
				}
			}
		    catch(IOException e)
		    {
		    }
		    catch(Exception ex)
		    {
		    	LogManager.printStackTrace(ex);
		    }
		  
		    ProxyPhoneChannel.this.close();
		}
	}
}
