/*
 * Reuses ManagerGuiTest's servers and console frame, then replaces its bare listener on PX with
 * the real SIP proxy started through SipTestSupport. It copies the console's manager accounts into
 * the proxy's database and leaves a call from 2101 to 2102 ringing. The tests then open the proxy
 * panels in the shared frame: properties, the registration, dialog, transaction and NAT tables,
 * and the message trace. search shows a panel, clicks its search button and reads one column of
 * the resulting table.
 */
package com.veldanor.messenger.manager;

import static com.veldanor.messenger.manager.Gui.*;
import static com.veldanor.messenger.manager.ManagerGuiTest.PX;
import static com.veldanor.messenger.manager.ManagerGuiTest.connected;
import static gov.nist.sip.proxy.SipTestSupport.sdp;
import static org.junit.Assert.assertTrue;

import com.veldanor.messenger.manager.panel.SIPMessageTracePanel;

import gov.nist.sip.proxy.Proxy;
import gov.nist.sip.proxy.SipTestSupport;
import gov.nist.sip.proxy.SipTestSupport.UA;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JPanel;
import javax.swing.JTable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The manager GUI's SIP screens against the real proxy: ManagerGuiTest's servers and
 * frame, with the real proxy monitor on the proxy port instead of the bare listener, a call from
 * 2101 to 2102 (behind a NAT) left ringing.
 */
public class ManagerGuiSipTest
{
	static final int SIP = 26160;
	static UA caller, callee;

	@Rule
	public Timeout timeout = Timeout.seconds(60);

	@BeforeClass
	public static void start() throws Exception
	{
		ManagerGuiTest.start();
		// The bare listener must release PX before the proxy can bind that port.
		ManagerGuiTest.proxyStandIn.close();
		SipTestSupport.start(SIP, PX, 26200, "proxy.enableAuthentication=false\n");
		ManagerGuiTest.managers(Proxy.DB_URL);
		caller = new UA("2101", 26161, SIP);
		callee = new UA("2102", 26162, SIP);
		// The callee advertises a contact port other than its socket's 26162.
		callee.contactPort = 5994;
		caller.register();
		callee.register();
		// The INVITE uses call id gui1 and is only answered with 180, so its dialog, transactions
		// and NAT mapping stay open for the tables.
		caller.send(caller.request("INVITE", "sip:2102@127.0.0.1", "2102", "gui1", 1, "gui1", "", sdp(26170)));
		callee.send(callee.answer(callee.expect("INVITE"), "180 Ringing", null));
		caller.expect("SIP/2.0 180");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// Nulled so ManagerGuiTest.stop skips the listener that was already closed above.
		ManagerGuiTest.proxyStandIn = null;
		ManagerGuiTest.stop();
	}

	/**
	 * Returns one value per line, each ending in '\n', so callers can match "2101\n" exactly
	 * rather than as a prefix of a longer key.
	 */
	static String search(JPanel panel, JTable table, int column)
	{
		connected();
		show(panel);
		click(panel, "search");
		waitFor("rows in " + panel, () -> table.getRowCount() > 0);
		final StringBuilder b = new StringBuilder();
		edt(() -> {
			for (int i = 0; i < table.getRowCount(); i++)
				b.append(table.getValueAt(i, column)).append('\n');
		});
		return b.toString();
	}

	@Test
	public void j31_proxyPropertiesReadAndWritten() throws Exception
	{
		connected();
		ManagerGuiTest.PropertiesPanelDriver p = new ManagerGuiTest.PropertiesPanelDriver(SoftPhoneManagerFrame.proxyPropertiesPanel);
		p.search();
		waitFor("proxy ini", () -> p.text().contains("nat.port=" + PX));
		p.record(p.text() + "# edited\n");
		waitFor("ini written", () -> {
			try
			{
				return new String(Files.readAllBytes(Paths.get(Proxy.propertiesPath))).endsWith("# edited\n");
			}
			catch (Exception e)
			{
				return false;
			}
		});
	}

	@Test
	public void j32_to_j35_registrationsDialogsTransactionsMappings() throws Exception
	{
		String keys = search(SoftPhoneManagerFrame.proxyRegistrationPanel, SoftPhoneManagerFrame.proxyRegistrationPanel.table, 0);
		assertTrue(keys, keys.contains("2101\n") && keys.contains("2102\n"));
		assertTrue(search(SoftPhoneManagerFrame.proxyDialogPanel, SoftPhoneManagerFrame.proxyDialogPanel.table, 1).contains("INVITE"));
		assertTrue(search(SoftPhoneManagerFrame.proxyClientTransactionPanel, SoftPhoneManagerFrame.proxyClientTransactionPanel.table, 1).contains("INVITE"));
		assertTrue(search(SoftPhoneManagerFrame.proxyServerTransactionPanel, SoftPhoneManagerFrame.proxyServerTransactionPanel.table, 1).contains("INVITE"));
		String mappings = search(SoftPhoneManagerFrame.proxyNatMappingPanel, SoftPhoneManagerFrame.proxyNatMappingPanel.table, 0);
		// The NAT mapping key starts with the call id gui1 followed by ':'.
		assertTrue(mappings, mappings.startsWith("gui1:"));
	}

	@Test
	public void j36_sipMessageTraceGroupedByCallId() throws Exception
	{
		connected();
		SIPMessageTracePanel trace = SoftPhoneManagerFrame.proxyTracePanel;
		show(trace);
		edt(() -> trace.setTrace(true, null, null));		// as the trace option dialog leaves it with no filter
		// Gives the trace a moment to take effect before the PING is sent.
		Thread.sleep(300);
		caller.send(caller.request("PING", "sip:127.0.0.1:" + SIP, "2101", "gui2", 1, "gui2", "", null));
		caller.expect("SIP/2.0 200");
		// Passes once a row with call id gui2 holds two messages, the PING and its 200, and the
		// row's method is PING.
		waitFor("the PING and its 200 in one row", () -> {
			for (Object row : trace.sipMessageTable.getDataVector())
				if (((SIPMessageVector) row).CallId.contains("gui2") && ((SIPMessageVector) row).list.size() == 2)
					return "PING".equals(((SIPMessageVector) row).Method);
			return false;
		});
		click(trace, "stop");
		// The trace has stopped once the button reads "start" again.
		waitFor("stopped", () -> find(trace, javax.swing.AbstractButton.class, b -> "start".equals(b.getText())) != null);
	}
}
