package gov.nist.sip.proxy;

import static gov.nist.sip.proxy.SipTestSupport.group;
import static gov.nist.sip.proxy.SipTestSupport.sdp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gov.nist.sip.proxy.SipTestSupport.UA;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The real ting agent on 127.0.0.1:25270 with numbers 800/801, a local socket as its registrar. */
public class ProxyTingAgentTest
{
	static final int TING = 25270;

	@Test
	public void registersItsNumbersAndBridgesThePair() throws Exception
	{
		File ini = new File("target/ting-test.ini");
		Files.write(ini.toPath(), ("log.message=false\nlog.debug=false\nstack.name=ting" + TING + "\nstack.IPAddress=127.0.0.1\n"
			+ "stack.listeningPoints=" + TING + "/udp\nting.number=800, 802\nregistrar.sip=sip:127.0.0.1:25290\n"
			+ "ssw.sip=sip:127.0.0.1:25291\n").getBytes());
		ProxyTingAgent.propertiesPath = ini.getPath();
		UA registrar = new UA("reg", 25290, TING), a = new UA("1", 25271, TING), b = new UA("2", 25272, TING), c = new UA("3", 25273, TING);
		ProxyTingAgent agent = new ProxyTingAgent();
		agent.open();
		agent.run();

		for (int i = 0; i < 2; i++)
		{
			String register = registrar.expect("REGISTER sip:127.0.0.1:25290 SIP/2.0");
			String number = group(register, "To: <sip:(80[01])@127.0.0.1:25290>");
			assertTrue(register, register.contains("Contact: <sip:" + number + "@127.0.0.1:" + TING + ">;expires=3600"));
			registrar.send(registrar.answer(register, "200 OK", null).replace("<sip:reg@127.0.0.1:25290>",
				"<sip:" + number + "@127.0.0.1:" + TING + ">;expires=3600"), TING);
		}

		a.send(a.request("INVITE", "sip:800@127.0.0.1", "800", "ting1", 1, "ting1", "", sdp(25281)));
		a.expect("SIP/2.0 180");
		b.send(b.request("INVITE", "sip:801@127.0.0.1", "801", "ting2", 1, "ting2", "", sdp(25282)));
		b.expect("SIP/2.0 180");
		assertEquals("25281", group(b.expect("SIP/2.0 200"), "m=audio (\\d+)"));
		assertEquals("25282", group(a.expect("SIP/2.0 200"), "m=audio (\\d+)"));

		c.send(c.request("INVITE", "sip:800@127.0.0.1", "800", "ting3", 1, "ting3", "", sdp(25283)));
		c.expect("SIP/2.0 486");
	}
}
