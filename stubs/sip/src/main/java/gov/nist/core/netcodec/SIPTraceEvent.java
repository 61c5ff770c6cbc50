// Stand-in for gov.nist.core.netcodec.SIPTraceEvent of the product's modified NIST JAIN-SIP stack
// (not in any published jar): one SIP message sent or received by the stack.
// com.veldanor.messenger.nat.SIPTraceMsg extends this class and has no fields of its own.
package gov.nist.core.netcodec;

public class SIPTraceEvent {
	/** "R" = read (received), "S" = sent. */
	public String ioFlag;
	/** When, "yyyy-MM-dd HH:mm:ss:SSS". */
	public String time;
	/** The peer, "ip:port". */
	public String address;
	/** The parsed message, a gov.nist.javax.sip.message.SIPMessage. */
	public Object msg;
}
