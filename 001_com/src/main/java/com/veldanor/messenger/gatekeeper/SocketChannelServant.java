/*
 * Thread that serves one accepted gatekeeper connection. It reads a single packet over a
 * SecureSocketChannel and dispatches on its command. An allocate request gets back the client's
 * key plus the configured messenger address. A monitor request goes through a nonce challenge
 * checked against the stored manager password, and then the socket is handed to a
 * gatekeeperManager. Any exception is logged, and the channel is closed when run ends.
 */
package com.veldanor.messenger.gatekeeper;

import com.veldanor.messenger.common.ErrorMsg;
import com.veldanor.messenger.common.LogManager;
import com.veldanor.messenger.common.MD5Hash;
import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.common.SecureSocketChannel;
import com.veldanor.messenger.database.DBManagerInfo;

import java.nio.channels.SocketChannel;

class SocketChannelServant extends Thread {

	SocketChannel socket_channel = null;
	SecureSocketChannel secureChannel = null;
	PacketHandler p_handler = null;

	public SocketChannelServant(SocketChannel socket_channel) {
		this.socket_channel = socket_channel;
		this.setName("SocketChannelServant-"+ this.getId());
	}

	public void run() {
		try {
			this.secureChannel = new SecureSocketChannel(socket_channel);

			this.p_handler = secureChannel.readPacket();

			int command = p_handler.getCommand();

			switch (command) {

			case NFProtocol.MessengerAllocateRequest :
				handle_MessengerAllocateRequest();
				secureChannel.close();
				break;

			case NFProtocol.MonitorOpenRequest :
				handle_MonitorOpenRequest();				
				// The channel is not closed here because the monitor session runs inside this
				// call; it is closed below once the session returns.
				break;

			default :				
				LogManager.println(LogManager.logMessage, "[Packet Header Parse Error]"+ p_handler.returnString());
				secureChannel.close();
				break;
			}		
		} catch (Exception ex) {
			LogManager.println(LogManager.logDebug, ex.toString());
		}
		// If building the SecureSocketChannel failed, only the raw channel exists, so that is
		// closed instead.
		if (secureChannel != null) {
			secureChannel.close();
		} else {
			try {
				socket_channel.close();
			} catch (Exception ex) {
			}
		}
	}

	public void handle_MessengerAllocateRequest() throws Exception {
		String user_key = p_handler.getString();

		p_handler.setCommand(NFProtocol.MessengerAllocateResponse);
		p_handler.putString(user_key);
		p_handler.putString(gatekeeper.messenger_ip);
		p_handler.putString(gatekeeper.messenger_port);

		secureChannel.sendPacket(p_handler);
	}

	public void handle_MonitorOpenRequest() throws Exception {
		// The nonce is the current time in milliseconds, as a decimal string.
		String nounce = String.valueOf(System.currentTimeMillis());
		p_handler.setCommand(NFProtocol.MessengerNounceRequest);
		p_handler.putString(nounce);
		secureChannel.sendPacket(p_handler);

		p_handler = secureChannel.readPacket();

		int command = p_handler.getCommand();
		// Any other reply ends the exchange without an answer.
		if (command != NFProtocol.MessengerNounceResponse) {
			return;
		}

		String user = p_handler.getString();
		String password = p_handler.getString();

		DBManagerInfo managerInfo = gatekeeper.db_manager.selectManager(user);
		if (managerInfo == null) {
			p_handler.setCommand(NFProtocol.MonitorOpenError);
			p_handler.putString(ErrorMsg.USER_FIND_ERROR);
			secureChannel.sendPacket(p_handler);
			return;
		}
		// The client must send MD5 of "user:storedPassword:nonce". For user "op" and nonce "1000",
		// the reply must equal hash("op:" + stored + ":1000").
		if (!MD5Hash.hash(user + ":" + managerInfo.password + ":" + nounce).equals(password)) {

			p_handler.setCommand(NFProtocol.MonitorOpenError);
			p_handler.putString(ErrorMsg.PASSWD_ERROR);
			secureChannel.sendPacket(p_handler);
			return;
		}

		p_handler.setCommand(NFProtocol.MonitorOpenResponse);
		p_handler.putString(managerInfo.user);
		p_handler.putString(managerInfo.level);
		secureChannel.sendPacket(p_handler);

		gatekeeperManager gkManager = new gatekeeperManager(managerInfo.user, managerInfo.level, socket_channel);
		// run is called directly, not started, so the session occupies this servant thread until
		// it ends.
		gkManager.run();

	}

}
