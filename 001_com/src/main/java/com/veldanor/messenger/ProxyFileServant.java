/*
 * Relays file uploads and downloads between a client and the master server. Each servant has its
 * own channel to the master. A request is rebuilt and sent to the master, and the master's reply
 * is passed to the client unchanged. A reply other than the expected response closes the servant;
 * otherwise the inherited uploadFile or downloadFile moves the file bytes.
 */
package com.veldanor.messenger;

import com.veldanor.messenger.common.LogManager;
import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.common.SecureSocketChannel;
import com.veldanor.messenger.conference.FileServant;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public class ProxyFileServant extends FileServant {

	/**
	 * Each servant opens its own channel to the master server and announces itself with a SecureKeyRequest,
	 * naming the cipher and both proxy addresses.
	 */
	public ProxyFileServant(SecureSocketChannel secureChannel) throws Exception {
		super(secureChannel);
		// This is a new connection per servant, separate from the ProxyConnector channel.
		SocketChannel channel = SocketChannel.open(new InetSocketAddress(ProxyServer.MASTER_IP, ProxyServer.MASTER_PORT));
		proxyChannel = new SecureSocketChannel(channel);
		PacketHandler p_handler = new PacketHandler();
		p_handler.setCommand(NFProtocol.SecureKeyRequest);
		p_handler.putString("AES128");
		p_handler.putString("proxy:" + ProxyServer.SERVER_IP + ":" + ProxyServer.SERVER_PORT);
		p_handler.putString("proxy:"+ProxyServer.MASTER_IP+":"+ProxyServer.MASTER_PORT);
		proxyChannel.sendPacket(p_handler);
	}

	public void handle_FileUploadRequest(PacketHandler packet_handler) {
		String user_key = packet_handler.getString();
		String file_path = packet_handler.getString();
		// The length is parsed before the try block, so a non-numeric value is not caught here.
		int file_length = Integer.parseInt(packet_handler.getString());
		try {
			packet_handler.setCommand(NFProtocol.FileUploadRequest);
			packet_handler.putString(user_key);
			packet_handler.putString(file_path);
			packet_handler.putString(String.valueOf(file_length));
			proxyChannel.sendPacket(packet_handler);
			packet_handler = proxyChannel.readPacket();
			secureChannel.sendPacket(packet_handler);
			// The client has already received the master's reply at this point, so a refusal
			// reaches the client before the servant closes.
			if(packet_handler.getCommand()!=NFProtocol.FileUploadResponse){
				this.close();
				return;
			}
			user_key = packet_handler.getString();
			file_path = packet_handler.getString();
			packet_handler.getString();
			String seed = packet_handler.getString();
			// an encrypted upload is padded up to the next 16-byte block
			if(seed.length()>0)file_length+=16-file_length%16;
			uploadFile(null, file_length, file_path);
		} catch (Exception e) {
			LogManager.printStackTrace(e);
		}
	}

	public void handle_FileDownloadRequest(PacketHandler packet_handler) {
		String user_key = packet_handler.getString();
		String file_key = packet_handler.getString();
		String file_path = packet_handler.getString();
		try {
			packet_handler.setCommand(NFProtocol.FileDownloadRequest);
			packet_handler.putString(user_key);
			packet_handler.putString(file_key);
			packet_handler.putString(file_path);
			proxyChannel.sendPacket(packet_handler);
			packet_handler = proxyChannel.readPacket();
			secureChannel.sendPacket(packet_handler);
			if(packet_handler.getCommand()!=NFProtocol.FileDownloadResponse){
				this.close();
				return;
			}
			user_key = packet_handler.getString();
			file_key = packet_handler.getString();
			file_path = packet_handler.getString();
			// The length comes from the master's reply, not from the client's request.
			int file_length =  Integer.parseInt(packet_handler.getString());
			downloadFile(null, file_length, file_path);
		} catch (Exception e) {
			LogManager.printStackTrace(e);
		}
	}
}
