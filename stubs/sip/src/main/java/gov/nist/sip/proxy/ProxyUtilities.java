// Stand-in for gov.nist.sip.proxy.ProxyUtilities of the NIST JAIN-SIP example proxy as modified by
// the product (not in any published jar), written from its callers. It also gives the callers the
// stack members that the served jain-sip-ri 1.2.1 keeps private (the UDP socket, the transaction
// and dialog tables) and a creation time that the stack does not record.
package gov.nist.sip.proxy;

import gov.nist.javax.sip.stack.SIPTransactionStack;
import gov.nist.javax.sip.stack.UDPMessageProcessor;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;

public class ProxyUtilities {

	private static final Map createTimes = new WeakHashMap();

	/** True if both hosts are the same string or resolve to the same address. */
	public static boolean IsSameAddress(String host1, String host2) {
		if (host1 == null || host2 == null)
			return false;
		if (host1.equalsIgnoreCase(host2))
			return true;
		try {
			return InetAddress.getByName(host1).equals(InetAddress.getByName(host2));
		} catch (Exception e) {
			return false;
		}
	}

	/** The stack's own UDP socket of a listening point (protected field "sock" in 1.2.1). */
	public static DatagramSocket getSocket(UDPMessageProcessor processor) {
		return (DatagramSocket) getField(UDPMessageProcessor.class, processor, "sock");
	}

	/** Snapshot of the stack's dialog table (dialog id -> SIPDialog). */
	public static Hashtable getDialogTable(SIPTransactionStack stack) {
		return getTable(stack, "dialogTable");
	}

	/** Snapshot of the stack's client transaction table (key -> SIPClientTransaction). */
	public static Hashtable getClientTransactionTable(SIPTransactionStack stack) {
		return getTable(stack, "clientTransactionTable");
	}

	/** Snapshot of the stack's server transaction table (key -> SIPServerTransaction). */
	public static Hashtable getServerTransactionTable(SIPTransactionStack stack) {
		return getTable(stack, "serverTransactionTable");
	}

	/**
	 * When the dialog or transaction was first seen (ms). The served stack records no creation
	 * time, so it is the time of the first call of this method for the object: the forwarding code
	 * calls it when it creates or first meets one.
	 */
	public static long getCreateTime(Object o) {
		synchronized (createTimes) {
			Long time = (Long) createTimes.get(o);
			if (time == null) {
				time = Long.valueOf(System.currentTimeMillis());
				createTimes.put(o, time);
			}
			return time.longValue();
		}
	}

	/** A provider of the stack listening on this transport, else the given one. */
	public static SipProvider getProvider(SipProvider sipProvider, String transport) {
		if (transport == null || sipProvider.getListeningPoint(transport) != null)
			return sipProvider;
		Iterator it = sipProvider.getSipStack().getSipProviders();
		while (it.hasNext()) {
			SipProvider provider = (SipProvider) it.next();
			if (provider.getListeningPoint(transport) != null)
				return provider;
		}
		return sipProvider;
	}

	/** The transport the stack's default router will use toward this URI. */
	public static String getTransport(URI uri) {
		if (!(uri instanceof SipURI))
			return "udp";
		SipURI sipURI = (SipURI) uri;
		if (sipURI.getTransportParam() != null)
			return sipURI.getTransportParam().toLowerCase();
		return sipURI.isSecure() ? "tls" : "udp";
	}

	/**
	 * The part of the proxy's Via branch that is the same every time the same request reaches the
	 * proxy (RFC 3261 16.3 loop detection): a hash of the Request-URI, From tag, Call-ID and CSeq
	 * number.
	 */
	public static String getLoopHash(Request request) {
		FromHeader from = (FromHeader) request.getHeader(FromHeader.NAME);
		CallIdHeader callId = (CallIdHeader) request.getHeader(CallIdHeader.NAME);
		CSeqHeader cseq = (CSeqHeader) request.getHeader(CSeqHeader.NAME);
		return md5(request.getRequestURI() + "|" + (from == null ? null : from.getTag()) + "|"
				+ (callId == null ? null : callId.getCallId()) + "|"
				+ (cseq == null ? -1 : cseq.getSeqNumber())).substring(0, 10);
	}

	/**
	 * The branch of the Via the proxy puts on a forwarded request: loop hash + hash of the received
	 * top Via. A CANCEL and a non-2xx ACK get the same branch as their INVITE, so that stateless
	 * forwarding keeps them in the INVITE's transaction downstream.
	 */
	public static String getBranch(Request request) {
		ViaHeader via = (ViaHeader) request.getHeader(ViaHeader.NAME);
		String topVia = via == null ? "" : via.getHost() + ":" + via.getPort() + ";" + via.getBranch();
		return "z9hG4bK" + getLoopHash(request) + "." + md5(topVia).substring(0, 16);
	}

	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < digest.length; i++)
				sb.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Hashtable getTable(SIPTransactionStack stack, String name) {
		Map map = (Map) getField(SIPTransactionStack.class, stack, name);
		return map == null ? new Hashtable() : new Hashtable(map);
	}

	private static Object getField(Class c, Object o, String name) {
		try {
			Field field = c.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(o);
		} catch (Exception e) {
			throw new RuntimeException("no field " + name + " in " + c.getName(), e);
		}
	}
}
