package com.veldanor.messenger;

import static org.junit.Assert.*;

import com.veldanor.messenger.common.TestClient;

import org.junit.Test;

/** A relay whose master is not there: logins are refused at the relay. */
public class RelayUplinkDownTest
{
	@Test
	public void loginWithoutUplinkIsRefused() throws Exception
	{
		RelayTestServer.start(22161, 22160, false);
		TestClient client = new TestClient(22161);
		client.send(998);
		client.expect(999);
		client.send(1000, "u1", "cipher", "1.0");
		assertEquals("[u1][Server process down]", client.expect(1002).returnString());
		assertNull(ProxyServer.proxyChannel);
		client.close();
	}
}
