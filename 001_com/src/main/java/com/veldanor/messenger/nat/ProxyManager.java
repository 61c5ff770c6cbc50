/*
 * Serves one monitoring connection to the SIP proxy. run reads packets until the stream ends and
 * dispatches each one on its command code. The query handlers turn the packet just read into a
 * response listing registrations, dialogs, client or server transactions, or NAT media mappings as
 * fixed-size string records. Properties commands read or rewrite the parameter file. A trace start
 * registers this object as a SIP trace listener; actionPerformed then filters each traced message
 * and sends matches as new packets until a trace stop or close removes the listener.
 */
package com.veldanor.messenger.nat;

import com.veldanor.messenger.common.AlarmManager;
import com.veldanor.messenger.common.BaseSocketHandler;
import com.veldanor.messenger.common.LogManager;
import com.veldanor.messenger.common.NFProtocol;
import com.veldanor.messenger.common.PacketHandler;

import gov.nist.core.netcodec.SIPTraceEvent;
import gov.nist.core.netcodec.SIPTraceListener;
import gov.nist.core.netcodec.SIPTraceManager;
import gov.nist.javax.sip.message.SIPMessage;
import gov.nist.javax.sip.stack.SIPClientTransaction;
import gov.nist.javax.sip.stack.SIPDialog;
import gov.nist.javax.sip.stack.SIPServerTransaction;
import gov.nist.javax.sip.stack.SIPTransactionStack;
import gov.nist.sip.proxy.Proxy;
import gov.nist.sip.proxy.ProxyUtilities;
import gov.nist.sip.proxy.registrar.Registration;

import java.nio.channels.SocketChannel;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ListIterator;

import javax.sip.address.SipURI;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;

public class ProxyManager extends BaseSocketHandler implements SIPTraceListener {

	Proxy proxy;
	SIPTransactionStack sipStack;
	/**
	 * Trace filters read by actionPerformed for every traced message; null turns that filter off.
	 * handle_TraceStartIndication sets them and handle_TraceStopIndication clears them.
	 */
	public String trace_phone;
	public String trace_ip;

	/**
	 * Registers with AlarmManager as soon as it is built; close is where that registration is
	 * removed.
	 */
	public ProxyManager(Proxy proxy, SocketChannel channel) throws Exception {
		super(channel);
		LogManager.println(LogManager.logDebug, "Proxy Manager open : "
				+ channel);
		this.proxy = proxy;
		this.sipStack = (SIPTransactionStack) Proxy.getSipStack();
		AlarmManager.addListener(this);
	}

	/**
	 * A null channel means nothing to release, so the method returns before logging or
	 * deregistering. Otherwise the socket is closed first, then this object leaves both listener
	 * lists; removing the trace listener also covers a trace still running when the connection
	 * ends.
	 */
	public void close() {

		if (channel == null)
			return;
		LogManager.println(LogManager.logDebug, "Proxy Manager close : "
				+ channel);
		super.close();
		AlarmManager.removeListener(this);
		SIPTraceManager.removeListener(this);
	}

	/**
	 * Loops until readPacket returns null or something throws. An unknown command is only logged
	 * and the loop continues. close runs after the loop both when it ends normally and after a
	 * caught exception.
	 */
	public void run() {

		try {

			while (true) {
				packet_handler = this.readPacket();

				if (packet_handler == null)
					break;

				int command = packet_handler.getCommand();
				switch (command) {
				case NFProtocol.PropertiesQueryRequest:
					handle_PropertiesQueryRequest();
					break;
				case NFProtocol.PropertiesUpdateIndication:
					handle_PropertiesUpdateIndication();
					break;
				case NFProtocol.ProxyRegistrationQueryRequest:
					handle_ProxyRegistrationQueryRequest();
					break;
				case NFProtocol.ProxyDialogQueryRequest:
					handle_ProxyDialogQueryRequest();
					break;
				case NFProtocol.ProxyClientTransactionQueryRequest:
					handle_ProxyClientTransactionQueryRequest();
					break;
				case NFProtocol.ProxyServerTransactionQueryRequest:
					handle_ProxyServerTransactionQueryRequest();
					break;
				case NFProtocol.ProxyNatMappingQueryRequest:
					handle_ProxyNatMappingQueryRequest();
					break;
				case NFProtocol.TraceStartIndication:
					handle_TraceStartIndication();
					break;
				case NFProtocol.TraceStopIndication:
					handle_TraceStopIndication();
					break;
				case NFProtocol.PingTimer:
					break;
				default:
					LogManager.println(LogManager.logMessage,
							"[Packet Header Parse Error]"
									+ packet_handler.returnString());
					break;
				}
			}
		} catch (Exception e) {
			LogManager.printStackTrace(e);
		}

		this.close();
	}

	/**
	 * Each registration adds two strings, its key and then its contact header, so the reader
	 * splits the reply into pairs.
	 */
	public void handle_ProxyRegistrationQueryRequest() {

		this.packet_handler
				.setCommand(NFProtocol.ProxyRegistrationQueryResponse);
		Hashtable regTable = proxy.registrar.getRegistrationsTable()
				.getRegistrations();
		Enumeration e = regTable.elements();

		while (e.hasMoreElements()) {
			Registration reg = (Registration) e.nextElement();
			this.packet_handler.putString(reg.key);
			this.packet_handler.putString(reg.getContactHeader().toString());
		}

		this.sendPacket(packet_handler);
	}

	/**
	 * Each dialog adds six strings in this order: creation time, then method, From, To and request
	 * URI of its first transaction's request, then the dialog state.
	 */
	public void handle_ProxyDialogQueryRequest() {

		this.packet_handler
				.setCommand(NFProtocol.ProxyDialogQueryResponse);
		Hashtable dialogTable = ProxyUtilities.getDialogTable(sipStack);
		Enumeration e = dialogTable.elements();

		while (e.hasMoreElements()) {
			SIPDialog dialog = (SIPDialog) e.nextElement();
			this.packet_handler.putString(String.valueOf(ProxyUtilities.getCreateTime(dialog)));
			this.packet_handler.putString(dialog.getFirstTransaction()
					.getRequest().getMethod());
			this.packet_handler.putString(dialog.getFirstTransaction()
					.getRequest().getHeader("From").toString());
			this.packet_handler.putString(dialog.getFirstTransaction()
					.getRequest().getHeader("To").toString());
			this.packet_handler.putString(dialog.getFirstTransaction()
					.getRequest().getRequestURI().toString());
			this.packet_handler.putString(dialog.getState().toString());
		}

		this.sendPacket(packet_handler);
	}

	/**
	 * Uses the same six-string layout as the dialog query, with the transaction's own state last.
	 * Transactions with no request yet are skipped, so there can be fewer records than table
	 * entries.
	 */
	public void handle_ProxyClientTransactionQueryRequest() {

		this.packet_handler
				.setCommand(NFProtocol.ProxyClientTransactionQueryResponse);
		Hashtable clientTransactionTable = ProxyUtilities.getClientTransactionTable(sipStack);
		Enumeration e = clientTransactionTable.elements();

		while (e.hasMoreElements()) {
			SIPClientTransaction transaction = (SIPClientTransaction) e
					.nextElement();

			Request request = transaction.getRequest();

			if (request == null)
				continue;

			this.packet_handler.putString(String.valueOf(ProxyUtilities.getCreateTime(transaction)));
			this.packet_handler.putString(request.getMethod());
			this.packet_handler.putString(request.getHeader("From").toString());
			this.packet_handler.putString(request.getHeader("To").toString());
			this.packet_handler.putString(request.getRequestURI().toString());

			this.packet_handler.putString(transaction.getState().toString());
		}

		this.sendPacket(packet_handler);
	}

	/**
	 * Same layout and skipping rule as the client transaction query, read from the server
	 * transaction table.
	 */
	public void handle_ProxyServerTransactionQueryRequest() {

		this.packet_handler
				.setCommand(NFProtocol.ProxyServerTransactionQueryResponse);
		Hashtable serverTransactionTable = ProxyUtilities.getServerTransactionTable(sipStack);
		Enumeration e = serverTransactionTable.elements();

		while (e.hasMoreElements()) {
			SIPServerTransaction transaction = (SIPServerTransaction) e
					.nextElement();

			Request request = transaction.getRequest();

			if (request == null)
				continue;

			this.packet_handler.putString(String.valueOf(ProxyUtilities.getCreateTime(transaction)));
			this.packet_handler.putString(request.getMethod());
			this.packet_handler.putString(request.getHeader("From").toString());
			this.packet_handler.putString(request.getHeader("To").toString());
			this.packet_handler.putString(request.getRequestURI().toString());

			this.packet_handler.putString(transaction.getState().toString());
		}

		this.sendPacket(packet_handler);
	}

	/**
	 * Each mapping adds four strings: dialog key, creation time, audio port and video port. A
	 * missing leg is written as a null string rather than left out, which keeps every record at
	 * four; for example, an audio-only call on port 40000 gives key, time, "40000", null.
	 */
	public void handle_ProxyNatMappingQueryRequest() {

		this.packet_handler
				.setCommand(NFProtocol.ProxyNatMappingQueryResponse);
		
		Enumeration e = NatManager.dialogMappingTable.elements();

		while (e.hasMoreElements()) {
			DialogMapping dialogMapping = (DialogMapping) e.nextElement();
			this.packet_handler.putString(dialogMapping.dialogKey);
			this.packet_handler.putString(dialogMapping.createTime);
			if (dialogMapping.audioMapping != null) this.packet_handler.putString(String.valueOf(dialogMapping.audioMapping.mediaPort));
			else this.packet_handler.putString(null);
			if (dialogMapping.videoMapping != null) this.packet_handler.putString(String.valueOf(dialogMapping.videoMapping.mediaPort));
			else this.packet_handler.putString(null);
		}

		this.sendPacket(packet_handler);
	}
	
	/**
	 * The listener is added before the filters are read. A null or empty phone or IP leaves that
	 * filter as it was, so a second start with an empty phone still filters on the earlier phone
	 * value.
	 */
	public void handle_TraceStartIndication() {

		SIPTraceManager.addListener(this);
		String phone = packet_handler.getString();
		String ip = packet_handler.getString();
		if (phone != null && phone.length() > 0)
			trace_phone = phone;
		if (ip != null && ip.length() > 0)
			trace_ip = ip;
	}
	
	public void handle_TraceStopIndication() {

		SIPTraceManager.removeListener(this);
		trace_phone = null;
		trace_ip = null;
	}

	/**
	 * Replies with the whole parameter file as one string. If reading it throws, the reply becomes
	 * PropertiesQueryError carrying the exception text; one reply is sent either way.
	 */
	public void handle_PropertiesQueryRequest() {

		try {
			this.packet_handler
					.setCommand(NFProtocol.PropertiesQueryResponse);
			this.packet_handler.putString(Proxy.readParameterFile());

		} catch (Exception e) {
			this.packet_handler
					.setCommand(NFProtocol.PropertiesQueryError);
			this.packet_handler.putString(e.toString());
		}
		this.sendPacket(this.packet_handler);
	}

	/**
	 * Sends no reply. The file is written first, then the proxy and then the NAT manager reload
	 * from it. An exception at any step is only logged and the later steps are skipped.
	 */
	public void handle_PropertiesUpdateIndication() {
		try {
			String properties = this.packet_handler.getString();
			Proxy.writeParameterFile(properties);
			Proxy.loadParameter();
			NatManager.loadParameter();
		} catch (Exception e) {
			LogManager.printStackTrace(e);
		}
	}

	/**
	 * With a phone filter, the message passes only if that text occurs in the user part of the
	 * From or To URI; filter "123" matches user "5551234". With an IP filter, some Via must
	 * contain the text in its host or received value, and a message without Via headers is
	 * dropped. When both filters are set, both must match.
	 */
	public void actionPerformed(SIPTraceEvent event) {

		Message msg = (Message) event.msg;
		
		if (trace_phone != null) {
	
			FromHeader fromHeader = (FromHeader) msg.getHeader("From");
			ToHeader toHeader = (ToHeader) msg.getHeader("To");
	
			String userFrom = ((SipURI) fromHeader.getAddress().getURI()).getUser();
			String userTo = ((SipURI) toHeader.getAddress().getURI()).getUser();
	
			if (userFrom.indexOf(trace_phone) == -1
					&& userTo.indexOf(trace_phone) == -1)
				return;
		}
		
		if (trace_ip != null) {
			
			ListIterator viaList = msg.getHeaders("Via");
			
			if (viaList == null || !viaList.hasNext()) return;
			
			boolean find_ip = false;
			
			while (viaList.hasNext()) {
				ViaHeader via = (ViaHeader) viaList.next();
				String via_ip = via.getHost();
				String recvd = via.getReceived();
				if (via_ip.indexOf(this.trace_ip) >= 0) {
					find_ip = true;
					break;
				} 
				if (recvd != null && recvd.indexOf(this.trace_ip) >= 0) {
					find_ip = true;
					break;
				}
			}
			
			if (!find_ip)
				return;
		}

		// A fresh PacketHandler is used rather than packet_handler, which run refills with each
		// incoming packet.
		SIPMessage sipMessage = (SIPMessage) msg;
		byte messageBytes[] = sipMessage.encodeAsBytes();

		try {

			PacketHandler p_handler = new PacketHandler();
			p_handler.setCommand(NFProtocol.TraceSIPMessageIndication);
			p_handler.putString(event.ioFlag);
			p_handler.putString(event.time);
			p_handler.putString(event.address);
			p_handler.putString(new String(messageBytes, "UTF-8"));
			this.sendPacket(p_handler);

		} catch (Exception e) {
			LogManager.printStackTrace(e);
		}
	}
}
