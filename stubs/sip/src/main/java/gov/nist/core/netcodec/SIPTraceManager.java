// Stand-in for gov.nist.core.netcodec.SIPTraceManager of the product's modified NIST JAIN-SIP
// stack (not in any published jar). The served stack (jain-sip-ri 1.2.1) feeds it through its
// message log: with the stack properties
//   gov.nist.javax.sip.LOG_FACTORY = gov.nist.core.netcodec.SIPTraceManager
//   gov.nist.javax.sip.TRACE_LEVEL = 16, gov.nist.javax.sip.LOG_MESSAGE_CONTENT = true
// the stack calls createLogRecord for every message it sends or receives. Each message is handed
// to the listeners, and printed when gov.nist.core.veldanor.LogManager.logMessage is on.
package gov.nist.core.netcodec;

import gov.nist.core.veldanor.LogManager;
import gov.nist.javax.sip.LogRecord;
import gov.nist.javax.sip.LogRecordFactory;
import gov.nist.javax.sip.parser.StringMsgParser;

import java.util.Vector;

public class SIPTraceManager implements LogRecordFactory {

	private static final Vector listeners = new Vector();

	/** Created by the stack from the LOG_FACTORY property. */
	public SIPTraceManager() {
	}

	public static void addListener(SIPTraceListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener))
				listeners.addElement(listener);
		}
	}

	public static void removeListener(SIPTraceListener listener) {
		listeners.removeElement(listener);
	}

	/** Hands the event to each listener; a failing listener does not stop the others. */
	public static void fireEvent(SIPTraceEvent event) {
		Object[] list = listeners.toArray();
		for (int i = 0; i < list.length; i++) {
			try {
				((SIPTraceListener) list[i]).actionPerformed(event);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	/** Called by the stack for each message; returns null so that the stack writes no log itself. */
	public LogRecord createLogRecord(String message, String source, String destination, long timeStamp,
			boolean isSender, String firstLine, String tid, String callId, long tsVal) {
		try {
			if (LogManager.logMessage && !LogManager.isSkipped(getMethod(message)))
				LogManager.println((isSender ? "[SEND] " + destination : "[READ] " + source) + "\r\n" + message);

			if (listeners.isEmpty())
				return null;

			SIPTraceEvent event = new SIPTraceEvent();
			event.ioFlag = isSender ? "S" : "R";
			event.time = LogManager.getMsDateString(timeStamp);
			event.address = isSender ? destination : source;
			event.msg = new StringMsgParser().parseSIPMessage(message);
			fireEvent(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/** The method of the CSeq header (so that a response counts as its request's method). */
	private static String getMethod(String message) {
		int i = message.indexOf("\nCSeq:");
		if (i < 0)
			return null;
		int end = message.indexOf('\n', i + 1);
		String[] parts = message.substring(i + 6, end < 0 ? message.length() : end).trim().split("\\s+");
		return parts.length > 1 ? parts[1] : null;
	}
}
