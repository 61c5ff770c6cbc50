package gov.nist.sip.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veldanor.messenger.common.ErrorMsg;

import gov.nist.sip.proxy.SipTestSupport.UA;

import java.sql.ResultSet;

import org.junit.Test;

/**
 * The real proxy (127.0.0.1:25700, no auth, stateful forwarding) with a callee whose contact never
 * answers: JAIN-SIP 1.2.1 has no setting for T1 (ticks of a constant 500 ms, Timer B = 64 ticks),
 * so the client transaction times out after 32 s.
 */
public class ProxyTimeoutTest
{
	static final int SIP = 25700;

	@Test
	public void inviteToSilentContactTimesOutWith408AndAlarm() throws Exception
	{
		SipTestSupport.start(SIP, 25704, 25710, "proxy.enableAuthentication=false\n");
		UA caller = new UA("3001", 25701, SIP), callee = new UA("3002", 25702, SIP);
		callee.register();

		long start = System.currentTimeMillis();
		caller.send(caller.request("INVITE", "sip:3002@127.0.0.1", "3002", "to1", 1, "to1", "", null));
		callee.expect("INVITE");		// and never answers
		caller.socket.setSoTimeout(40000);
		String timeout = caller.expect("SIP/2.0 408");
		long seconds = (System.currentTimeMillis() - start) / 1000;
		assertTrue(seconds + " s", seconds >= 30);
		SipTestSupport.assertHeader(timeout, "CSeq: 1 INVITE");

		ResultSet r = Proxy.db_manager.stmt.executeQuery("SELECT CLASS, SOURCE, MSG, DESCRIPTION FROM SP_ALARM");
		assertTrue(r.next());
		assertEquals("4", r.getString(1));
		assertEquals("Proxy", r.getString(2));
		assertEquals(ErrorMsg.SERVER_PROCESS_ALARM, r.getString(3));
		assertTrue(r.getString(4), r.getString(4).startsWith("ClientTransaction Timeout\r\n\r\nINVITE sip:3002@127.0.0.1:25702"));
		caller.close();
		callee.close();
	}
}
