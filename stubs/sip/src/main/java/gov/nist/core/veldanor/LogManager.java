// Stand-in for gov.nist.core.veldanor.LogManager of the product's modified NIST JAIN-SIP stack
// (not in any published jar). The modified stack read these switches to log its SIP messages;
// here SIPTraceManager, fed by the served stack's message log, reads them.
package gov.nist.core.veldanor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

public class LogManager {

	public static boolean logMessage;
	public static boolean logDebug;
	/** SIP methods left out of the message log, separated by commas or blanks (e.g. "PING"). */
	public static String skipMethod;

	/** True if messages of this method are not to be logged. */
	public static boolean isSkipped(String method) {
		String skip = skipMethod;
		if (skip == null || method == null)
			return false;
		StringTokenizer st = new StringTokenizer(skip, ", \t");
		while (st.hasMoreTokens())
			if (st.nextToken().equalsIgnoreCase(method))
				return true;
		return false;
	}

	/** Same time format as com.veldanor.messenger.common.LogManager.getMsDateString. */
	public static String getMsDateString(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(new Date(time));
	}

	public static void println(String log) {
		System.out.println(getMsDateString(System.currentTimeMillis()) + " " + log);
	}
}
