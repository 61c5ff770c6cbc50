package gov.nist.sip.proxy;

import static gov.nist.sip.proxy.SipTestSupport.group;
import static gov.nist.sip.proxy.SipTestSupport.sdp;
import static org.junit.Assert.assertEquals;

import gov.nist.sip.proxy.SipTestSupport.UA;
import gov.nist.sip.proxy.registrar.Registrar;

import java.io.File;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;

/**
 * The real ting agent, a process in target/ting on 127.0.0.1:25270 with the shipped range 800-900,
 * registering at the real proxy (no auth) on 25260 in this JVM (JAIN-SIP gives one stack per IP
 * address in a JVM).
 */
public class ProxyTingAgentTest
{
	static final int TING = 25270, SIP = 25260;

	@Test
	public void registersEveryNumberAtTheProxyAndBridgesThePair() throws Exception
	{
		// The proxy runs in this JVM with authentication off, so the agent's REGISTERs need no
		// credentials.
		SipTestSupport.start(SIP, 25264, 25310, "proxy.enableAuthentication=false\n");
		File dir = new File("target/ting");
		new File(dir, "ini").mkdirs();
		// The agent listens on TING over UDP and registers at the proxy's SIP port.
		Files.write(new File(dir, "ini/ting.ini").toPath(), ("log.message=false\nlog.debug=false\nstack.name=ting\n"
			+ "stack.IPAddress=127.0.0.1\nstack.listeningPoints=" + TING + "/udp\nting.number=800, 900\n"
			+ "registrar.sip=sip:127.0.0.1:" + SIP + "\nssw.sip=sip:127.0.0.1:25291\n").getBytes());
		Files.copy(new File("ini/error.def").toPath(), new File(dir, "ini/error.def").toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Starts a child JVM with this test's class path, working in target/ting, with its output
		// in ting.log.
		Process agent = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
			System.getProperty("java.class.path"), ProxyTingAgent.class.getName()).directory(dir)
			.redirectErrorStream(true).redirectOutput(new File(dir, "ting.log")).start();
		try
		{
			// The third argument is the destination port, so these UAs call the agent directly.
			UA a = new UA("1", 25271, TING), b = new UA("2", 25272, TING), c = new UA("3", 25273, TING);
			List<String> missing = new ArrayList<String>();
			long end = System.currentTimeMillis() + 10000;
			// Polls every 300 ms for up to 10 s until each number from 800 to 899 has a binding.
			do
			{
				Thread.sleep(300);
				missing.clear();
				for (int n = 800; n < 900; n++)
					if (Registrar.getContactHeader(String.valueOf(n)) == null) missing.add(String.valueOf(n));
			}
			while (!missing.isEmpty() && System.currentTimeMillis() < end);
			assertEquals("not registered", "[]", missing.toString());
			assertEquals("sip:800@127.0.0.1:" + TING, Registrar.getContactURI("800").toString());

			a.send(a.request("INVITE", "sip:800@127.0.0.1", "800", "ting1", 1, "ting1", "", sdp(25281)));
			a.expect("SIP/2.0 180");
			b.send(b.request("INVITE", "sip:801@127.0.0.1", "801", "ting2", 1, "ting2", "", sdp(25282)));
			b.expect("SIP/2.0 180");
			// 801's caller is answered with the SDP port of 800's caller, 25281, and 800's caller
			// gets 25282 in return.
			assertEquals("25281", group(b.expect("SIP/2.0 200"), "m=audio (\\d+)"));
			assertEquals("25282", group(a.expect("SIP/2.0 200"), "m=audio (\\d+)"));

			c.send(c.request("INVITE", "sip:800@127.0.0.1", "800", "ting3", 1, "ting3", "", sdp(25283)));
			// 800 already belongs to a bridged call, so a third caller gets 486.
			c.expect("SIP/2.0 486");
		}
		finally
		{
			agent.destroy();
		}
	}

	/**
	 * An agent in this JVM on 127.0.0.2 whose timer only records what is scheduled: a REGISTER that
	 * the registrar refuses (503) is tried again a minute later, as a lost one is; 100 schedules
	 * nothing.
	 */
	@Test
	public void refusedRegisterIsRetriedAfterAMinute() throws Exception
	{
		File ini = new File("target/ting-retry.ini");
		// The registrar address points at the UA on 25275, so the test controls the answers.
		Files.write(ini.toPath(), ("stack.name=tingretry\nstack.IPAddress=127.0.0.2\nstack.listeningPoints=" + TING + "/udp\n"
			+ "registrar.sip=sip:127.0.0.1:25275\nssw.sip=sip:127.0.0.1:25291\n").getBytes());
		ProxyTingAgent.propertiesPath = ini.getPath();
		ProxyTingAgent agent = new ProxyTingAgent();
		agent.open();
		final List<Long> delays = new ArrayList<Long>();
		final List<TimerTask> tasks = new ArrayList<TimerTask>();
		// The override only records delays and tasks; nothing runs until the test calls run
		// itself.
		agent.tingTimer = new Timer(true)
		{
			public void schedule(TimerTask task, long delay)
			{
				delays.add(delay);
				tasks.add(task);
			}
		};
		ProxyTingAgent.TingAgent ting = agent.new TingAgent("700");
		// Entered in the table under 700 so the agent can match the registrar's answers to this
		// TingAgent.
		ProxyTingAgent.tingTable.put("700", ting);
		UA registrar = new UA("reg", 25275, TING);
		agent.new RegisterTask(ting).run();
		String register = registrar.expect("REGISTER");
		for (String status : new String[] { "100 Trying", "503 Service Unavailable" })
		{
			byte[] b = registrar.answer(register, status, null).getBytes("UTF-8");
			registrar.socket.send(new DatagramPacket(b, b.length, new InetSocketAddress("127.0.0.2", TING)));
		}
		for (int i = 0; i < 50 && delays.isEmpty(); i++)
			Thread.sleep(100);
		// Only the 503 scheduled a retry, with a delay of 60000 ms; the 100 scheduled nothing.
		assertEquals("[60000]", delays.toString());
		// Running the recorded task sends the REGISTER again, now with CSeq 2.
		tasks.get(0).run();
		SipTestSupport.assertHeader(registrar.expect("REGISTER"), "CSeq: 2 REGISTER");
		registrar.close();
	}
}
