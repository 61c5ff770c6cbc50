// Stand-in for gov.nist.core.netcodec.SIPTraceListener of the product's modified NIST JAIN-SIP
// stack (not in any published jar).
package gov.nist.core.netcodec;

public interface SIPTraceListener {
	void actionPerformed(SIPTraceEvent e);
}
