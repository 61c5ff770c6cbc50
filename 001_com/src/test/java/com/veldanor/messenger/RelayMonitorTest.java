package com.veldanor.messenger;

import static org.junit.Assert.*;

import com.veldanor.messenger.common.Alarm;
import com.veldanor.messenger.common.AlarmManager;
import com.veldanor.messenger.common.PacketHandler;
import com.veldanor.messenger.common.TestClient;

import org.junit.BeforeClass;
import org.junit.Test;

/** The relay monitor (9000): trace lines and alarms. */
public class RelayMonitorTest
{
	static final int MASTER = 22140, RELAY = 22141;

	@BeforeClass
	public static void start() throws Exception
	{
		MessengerTestServer.start(MASTER, 22143);
		RelayTestServer.start(RELAY, MASTER, true);
	}

	@Test
	public void monitorGetsTraceAndAlarms() throws Exception
	{
		TestClient monitor = new TestClient(RELAY);
		monitor.send(9000);
		String nounce = monitor.expect(998).getString();
		monitor.send(999);
		assertEquals("[" + nounce + "]", monitor.expect(9001).returnString());
		monitor.send(9500);
		monitor.send(9003);
		assertTrue(monitor.expect(9004).getString().contains("master.port"));

		TestClient u1 = RelayTestServer.login("u1");
		assertTrue(monitor.expect(9502).getString().endsWith("ProxyManager[u1] Login Proxy Server"));
		AlarmManager.putEvent(Alarm.getInstance(Alarm.Major, Alarm.MESSENGER, "uplink", "down"));
		PacketHandler alarm = monitor.expect(9505);
		alarm.getString();
		assertEquals("[1][Messenger]", "[" + alarm.getString() + "][" + alarm.getString() + "]");
		u1.close();
		monitor.close();
	}
}
