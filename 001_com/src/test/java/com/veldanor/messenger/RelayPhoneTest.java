/*
 * Runs a master and a relay and opens channels through them. A media channel at the relay whose
 * peer is at the master must carry raw bytes to that peer. Two media channels at the relay for the
 * same call must be joined at the relay. A document channel opened at the relay must still be
 * answered by the master.
 */
package com.veldanor.messenger;

import static org.junit.Assert.*;

import com.veldanor.messenger.common.TestClient;

import org.junit.BeforeClass;
import org.junit.Test;

/** Relayed phone/doc channels (3005): to the master when the peer is elsewhere, paired at the relay when both are local. */
public class RelayPhoneTest
{
	static final int MASTER = 22120, RELAY = 22121;

	@BeforeClass
	public static void start() throws Exception
	{
		MessengerTestServer.start(MASTER, 22123);
		RelayTestServer.start(RELAY, MASTER, true);
	}

	/**
	 * Opens a channel with flag 5, waits for 7000 and answers with 1005 before returning, so raw
	 * bytes can follow on the socket.
	 */
	static TestClient media(int port, String user, String call) throws Exception
	{
		TestClient channel = new TestClient(port);
		channel.send(3005, user, call, "5");
		channel.expect(7000);
		channel.send(1005);
		return channel;
	}

	/**
	 * Writes three raw bytes on one channel and reads exactly those three on the other.
	 */
	static void assertRelays(TestClient from, TestClient to) throws Exception
	{
		from.socket.getOutputStream().write(new byte[] {7, 8, 9});
		assertArrayEquals(new byte[] {7, 8, 9}, to.readBytes(3));
	}

	@Test
	public void calledPartyAtTheRelayMeetsItsCallerAtTheMaster() throws Exception
	{
		TestClient callee = RelayTestServer.login("u1");
		TestClient relayed = media(RELAY, "u1", "call1");
		TestClient caller = media(MASTER, "d1", "call1");
		assertRelays(relayed, caller);
		assertRelays(caller, relayed);
		for (TestClient client : new TestClient[] {callee, relayed, caller}) client.close();
	}

	@Test
	public void callBetweenTwoRelayUsersIsPairedAtTheRelay() throws Exception
	{
		TestClient u3 = RelayTestServer.login("u3"), u4 = RelayTestServer.login("u4");
		u3.send(1013, "u3", "u4", "1", "3201", "call2");
		u4.expect(1013);
		TestClient first = media(RELAY, "u4", "call2");
		// The first side waits in the relay's own phoneTable under call:flag, which shows the two
		// sides are paired at the relay.
		assertTrue(ProxyServer.phoneTable.containsKey("call2:5"));
		TestClient second = media(RELAY, "u3", "call2");
		assertRelays(second, first);
		for (TestClient client : new TestClient[] {u3, u4, first, second}) client.close();
	}

	@Test
	public void docChannelGoesToTheMaster() throws Exception
	{
		TestClient doc = new TestClient(RELAY);
		doc.send(3005, "u5", "conf3", "3");
		doc.send(4300, "u5", "conf3");
		assertEquals("[u5][conf3]", doc.expect(4301).returnString());
		doc.close();
	}
}
