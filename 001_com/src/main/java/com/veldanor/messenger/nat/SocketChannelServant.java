/*
 * Handles one accepted connection on its own thread. It wraps the socket in a SecureSocketChannel,
 * reads one packet and branches on its command. A port allocation request creates a TurnTCPMapping
 * and replies with the media address and port. A monitor open request runs a nonce login and, on
 * success, hands the socket to a ProxyManager whose read loop runs on this same thread. Unknown
 * commands and failures close the connection.
 */
package com.veldanor.messenger.nat;

import com.veldanor.messenger.common.ErrorMsg;
import com.veldanor.messenger.common.LogManager;
import com.veldanor.messenger.common.MD5Hash;
import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.common.SecureSocketChannel;
import com.veldanor.messenger.database.DBManagerInfo;

import gov.nist.sip.proxy.Proxy;

import java.io.IOException;
import java.nio.channels.SocketChannel;

class SocketChannelServant extends Thread {

	public SocketChannel socket_channel = null;
	SecureSocketChannel secureChannel = null;
	PacketHandler p_handler = null;

	public SocketChannelServant(SocketChannel socket_channel) {

		this.socket_channel = socket_channel;
		setName("SocketChannelServant" + "-" + this.getId());
	}

	public void run() {

		try {
			this.secureChannel = new SecureSocketChannel(socket_channel);
			this.p_handler = this.secureChannel.readPacket();
			int command = this.p_handler.getCommand();
			switch (command) {
			case NFProtocol.MonitorOpenRequest:
				this.handle_MonitorOpenRequest();
				break;
			case NFProtocol.PortAllocateRequest:
				this.handle_PortAllocateRequest();
				break;
			default:
				LogManager.println(LogManager.logMessage,
						"[Packet Header Parse Error]"
								+ this.p_handler.returnString());
				this.secureChannel.close();
				break;
			}
		} catch (Exception e) {
			// If the SecureSocketChannel constructor threw, there is no wrapper to close, so the
			// raw socket is closed instead.
			if (this.secureChannel != null) {
				this.secureChannel.close();
			} else {
				try {
					this.socket_channel.close();
				} catch (IOException ex) {
				}
			}
			LogManager.printStackTrace(e);
		}
	}
	
	/**
	 * The reply carries user_key, media type, the media channel's local IP and its port. register
	 * runs only after that reply is sent. On failure, the mapping's RTP side is closed if the
	 * TurnTCPMapping was built, and an error with user_key is sent before the connection closes.
	 */
	public void handle_PortAllocateRequest() throws IOException {

		String user_key = this.p_handler.getString();
		String mediaType = this.p_handler.getString();
		TurnTCPMapping rtpTcpMapping = null;
		
		try {
			rtpTcpMapping = new TurnTCPMapping(user_key, mediaType, this.socket_channel);
			this.p_handler.setCommand(NFProtocol.PortAllocateResponse);
			this.p_handler.putString(user_key);
			this.p_handler.putString(mediaType);
			this.p_handler.putString(rtpTcpMapping.rtpMapping.mediaChannel.socket().getLocalAddress().getHostAddress());
			this.p_handler.putString(String.valueOf(rtpTcpMapping.rtpMapping.mediaPort));
			this.secureChannel.sendPacket(this.p_handler);
			rtpTcpMapping.register();
		} catch (Exception ex) {
			if (rtpTcpMapping != null) {
				rtpTcpMapping.rtpMapping.close();
			}
			this.p_handler.setCommand(NFProtocol.PortAllocateError);
			this.p_handler.putString(user_key);
			this.p_handler.putString(ErrorMsg.NO_RTP_MAPPING_ERROR);
			this.secureChannel.sendPacket(this.p_handler);
			this.secureChannel.close();
		}
	}

	/**
	 * The nonce is the current time in milliseconds as text. The client must answer with
	 * MessengerNounceResponse carrying the user and the MD5 of "user:password:nonce". For user
	 * "op", stored password "pw" and nonce "12345", that is the MD5 of "op:pw:12345". Any other
	 * reply command ends the method without a response.
	 */
	public void handle_MonitorOpenRequest() throws Exception {

		String nounce = String.valueOf(System.currentTimeMillis());
		this.p_handler = new PacketHandler();
		this.p_handler.setCommand(NFProtocol.MessengerNounceRequest);
		this.p_handler.putString(nounce);
		this.secureChannel.sendPacket(this.p_handler);
		this.p_handler = this.secureChannel.readPacket();
		int command = this.p_handler.getCommand();

		switch (command) {
		case NFProtocol.MessengerNounceResponse:
			break;
		default:
			return;
		}

		String user = this.p_handler.getString();
		String password = this.p_handler.getString();
		DBManagerInfo managerInfo = Proxy.db_manager.selectManager(user);
		if (managerInfo == null || !MD5Hash.hash(user + ":" + managerInfo.password + ":" + nounce).equals(password)) {
			this.p_handler.setCommand(NFProtocol.MonitorOpenError);
			// A missing user and a wrong hash are reported with different error codes.
			this.p_handler.putString(managerInfo == null ? ErrorMsg.USER_FIND_ERROR : ErrorMsg.PASSWD_ERROR);
			this.secureChannel.sendPacket(this.p_handler);
			this.secureChannel.close();
			return;
		}

		this.p_handler.setCommand(NFProtocol.MonitorOpenResponse);
		this.p_handler.putString(nounce);
		this.secureChannel.sendPacket(this.p_handler);
		// ProxyManager gets the raw socket_channel, and run is called directly, so this thread
		// serves the monitor until that loop ends.
		ProxyManager proxyManager = new ProxyManager(NatManager.proxy, this.socket_channel);
		proxyManager.run();
	}
}
