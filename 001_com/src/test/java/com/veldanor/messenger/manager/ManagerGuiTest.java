package com.veldanor.messenger.manager;

import static com.veldanor.messenger.manager.Gui.*;
import static org.junit.Assert.*;

import com.veldanor.messenger.MessengerServer;
import com.veldanor.messenger.MessengerTestServer;
import com.veldanor.messenger.TestLogin;
import com.veldanor.messenger.common.TestClient;
import com.veldanor.messenger.conference.Conf;
import com.veldanor.messenger.conference.ConferenceServer;
import com.veldanor.messenger.gatekeeper.gatekeeper;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTree;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

/**
 * The manager console against the gatekeeper, messenger (begun behind its licence check) and
 * conference server on 127.0.0.1, ports 26101-26104. One frame for all tests (its panels are
 * static), so they run in name order: login first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ManagerGuiTest
{
	/**
	 * GK is the gatekeeper port, MS the messenger, CF the conference server and PX the port the
	 * console connects to for the proxy.
	 */
	static final int GK = 26101, MS = 26102, CF = 26103, PX = 26104;
	/**
	 * The gatekeeper's database; tests also open it directly to check what the console stored.
	 */
	static final String DB = "jdbc:h2:mem:gui" + GK + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";
	static File dir = new File("target/gui-test");
	static ServerSocket proxyStandIn;
	/**
	 * Accepted sockets are kept in this list and never closed by the test, so the console's proxy
	 * connections stay open.
	 */
	static List<Socket> proxyClients = new ArrayList<>();
	static SoftPhoneManagerFrame frame;
	static final File ORG = new File("ini/organization.xml");
	/**
	 * Filled only if organization.xml exists; stop writes it back.
	 */
	static byte[] orgBackup;
	/**
	 * One u1 messenger session, made on first use by client() and shared by j25 and j29.
	 */
	static TestClient client;

	@Rule
	public Timeout timeout = Timeout.seconds(60);

	@BeforeClass
	public static void start() throws Exception
	{
		// Without a display the class is skipped rather than failed.
		Assume.assumeFalse("needs a display (Xvfb)", GraphicsEnvironment.isHeadless());
		dir.mkdirs();
		String server = "log.message=false\nlog.debug=false\ndb.driver=org.h2.Driver\ndb.url=" + DB + "\n";
		gatekeeper.propertiesPath = write("gatekeeper.ini", server + "gatekeeper.port=" + GK + "\nmessenger.ip=127.0.0.1\nmessenger.port=" + MS + "\n");
		// Seeded before gk.init through a separate connection; DB_CLOSE_DELAY keeps the rows after
		// this connection closes.
		try (Connection c = DriverManager.getConnection(DB))
		{
			sql(c, "INSERT INTO SP_MANAGER VALUES (?,?,?,?,?,?,?)", "admin", "secret", "Admin", "MANAGER", "100", "a@x", "NO ALARM");
			sql(c, "INSERT INTO SP_MANAGER VALUES (?,?,?,?,?,?,?)", "watch", "eye", "Watcher", "MONITOR", "101", "w@x", "MAIL");
			sql(c, "INSERT INTO SP_CONFERENCE_LOG VALUES (?,?,?,?,?,?,?,?,?,?,?,?)", "c1", "conference", "127.0.0.1", "" + CF, "Weekly", "u1", "User One", "20261201090000", "20261201090000", "20261201100000", "3600", "1");
			sql(c, "INSERT INTO SP_CONFERENCE_LOG VALUES (?,?,?,?,?,?,?,?,?,?,?,?)", "c2", "conference", "127.0.0.1", "" + CF, "Daily", "u2", "User Two", "20261202090000", "20261202090000", "20261202091000", "600", "0");
			// Three user-log rows: u1 with type "0" in conference c1, u2 with type "1" in c1, and
			// u2 with type "1" and no conference, which also turns the fourth value into "0". The
			// fourth field of each entry gets a "0" appended, so "3600" is stored as "36000".
			for (String[] r : new String[][] {{"u1", "0", "c1", "3600"}, {"u2", "1", "c1", "1200"}, {"u2", "1", "", "90"}})
				sql(c, "INSERT INTO SP_USER_LOG VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", r[0], r[1], "M", r[2].isEmpty() ? "0" : "C", "1001", "1002",
					"202612010900000", "202612011000000", r[3] + "0", "1", "003", r[2], "00", "peer", "127.0.0.1", "Y", "N");
			sql(c, "INSERT INTO SP_EVENT VALUES (?,?,?,?)", "e1", "Maintenance", "admin", "down at noon");
			sql(c, "INSERT INTO SP_ALARM VALUES (?,?,?,?,?,?)", "20261201080000000", "1", "Gatekeeper", "127.0.0.1", "disk full", "partition /");
			sql(c, "INSERT INTO SP_ALARM VALUES (?,?,?,?,?,?)", "20261201081000000", "3", "Messenger", "127.0.0.1", "slow", "queue long");
			// A blank 16x16 BMP stored as each button's image; j27 checks that an icon can be
			// built from it.
			java.io.ByteArrayOutputStream bmp = new java.io.ByteArrayOutputStream();
			javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB), "bmp", bmp);
			for (int i = 0; i < 2; i++)
				sql(c, "INSERT INTO SP_BUTTON VALUES (?,?,?,?,?,?,?,?,?)", "b" + i, "0", "0", "http://127.0.0.1/" + i, "SELECT " + i, "" + (10 + i), "" + i, "0", bmp.toByteArray());
		}
		gatekeeper gk = new gatekeeper();
		gk.init();
		daemon(gk::run);
		// The conference server starts first, because the messenger is given CF.
		Conf.start(CF, "");
		MessengerTestServer.start(MS, CF);
		try (Connection c = DriverManager.getConnection(MessengerServer.DB_URL))
		{
			// Users u1 to u3 go into the messenger's own database; j17 finds u2 by the fifth
			// value, 7002, as VOIP_TEL.
			for (String[] u : new String[][] {{"u1", "User One", "7001"}, {"u2", "User Two", "7002"}, {"u3", "User Three", "7003"}})
				sql(c, "INSERT INTO SP_USER VALUES (?,?,?,?,?,?,?,?,?,?,?)", u[0], "pw", u[1], "", u[2], "", "", "", u[0] + "@x", "20261201", "");
		}
		// The same two accounts go into each server's own SP_MANAGER, so a console login can pass
		// on every channel.
		managers(ConferenceServer.DB_URL);
		managers(MessengerServer.DB_URL);
		if (ORG.exists()) orgBackup = Files.readAllBytes(ORG.toPath());
		// Set after the messenger has started; the messenger properties panel reads and writes
		// this file.
		MessengerServer.propertiesPath = write("messenger.ini", "log.message=false\nlog.debug=false\nmessenger.ip=127.0.0.1\nmessenger.port=" + MS + "\nconference.port=" + CF + "\n");
		// no SIP proxy monitor in this build: a listener that only accepts, so connect() goes on
		proxyStandIn = new ServerSocket();
		proxyStandIn.bind(new InetSocketAddress("127.0.0.1", PX));
		// The loop ends when the listener is closed, because accept then throws and the catch ends
		// the thread.
		daemon(() -> { try { while (true) proxyClients.add(proxyStandIn.accept()); } catch (Exception e) { } });
		waitPort(GK);
		waitPort(CF);

		// The console's ini is copied with its four server addresses moved onto GK, MS, PX and CF.
		String ini = new String(Files.readAllBytes(new File("ini/manager.ini").toPath()), StandardCharsets.UTF_8)
			.replace("127.0.0.1 8001", "127.0.0.1 " + GK).replace("127.0.0.1 8002", "127.0.0.1 " + MS)
			.replace("127.0.0.1 8004", "127.0.0.1 " + PX).replace("127.0.0.1 8003", "127.0.0.1 " + CF);
		SoftPhoneManager.main(new String[] {write("manager.ini", ini)});
		// main returns before the frame is visible, so the test waits for it to show.
		waitFor("the frame", () -> SoftPhoneManagerFrame.frame != null && SoftPhoneManagerFrame.frame.isShowing());
		frame = (SoftPhoneManagerFrame) SoftPhoneManagerFrame.frame;
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// Open dialogs are disposed first, so no modal dialog is left behind when the frame is
		// disposed.
		closeAll();
		if (proxyStandIn != null) proxyStandIn.close();
		if (client != null) client.close();
		if (frame != null) edt(frame::dispose);
		if (orgBackup != null) Files.write(ORG.toPath(), orgBackup);
	}

	static String write(String name, String text) throws Exception
	{
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	/**
	 * Binds the values by position with setObject, which also takes the byte[] for button images.
	 */
	static void sql(Connection c, String sql, Object... values) throws Exception
	{
		try (PreparedStatement ps = c.prepareStatement(sql))
		{
			for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
			ps.executeUpdate();
		}
	}

	/** The console's accounts in a server's own database: each server checks the login against its SP_MANAGER. */
	static void managers(String url) throws Exception
	{
		try (Connection c = DriverManager.getConnection(url))
		{
			sql(c, "INSERT INTO SP_MANAGER VALUES (?,?,?,?,?,?,?)", "admin", "secret", "Admin", "MANAGER", "100", "a@x", "NO ALARM");
			sql(c, "INSERT INTO SP_MANAGER VALUES (?,?,?,?,?,?,?)", "watch", "eye", "Watcher", "MONITOR", "101", "w@x", "MAIL");
		}
	}

	static void daemon(Runnable r)
	{
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	static void waitPort(int port)
	{
		waitFor("port " + port, () -> {
			try (Socket s = new Socket("127.0.0.1", port)) { return true; } catch (Exception e) { return false; }
		});
	}

	/** File > Connect with this user; the login dialog is modal, so it is opened later. */
	static void login(String user, String password)
	{
		// Queued with later because the login dialog is modal and would block the test thread; the
		// dialog is then found by its title.
		later(() -> frame.jMenuFileConnect_actionPerformed(null));
		JDialog d = dialog("Login Dialog");
		edt(() -> {
			((LoginDialog) d).jTextField_id.setText(user);
			((LoginDialog) d).jPasswordField.setText(password);
		});
		click(d, "connect");
	}

	static void connected()
	{
		// The server tree is enabled only while the console is connected, which j00, j01 and j02
		// all check.
		if (SoftPhoneManagerFrame.jTree_server.isEnabled()) return;
		login("admin", "secret");
		waitFor("the tree enabled", SoftPhoneManagerFrame.jTree_server::isEnabled);
	}

	static Object cell(JTable table, int row, int col)
	{
		// The cell is read on the event thread and carried out through a one-element array.
		final Object[] v = new Object[1];
		edt(() -> v[0] = table.getValueAt(row, col));
		return v[0];
	}

	@Test
	public void j00_startShowsTheServerTree()
	{
		assertEquals("Soft Phone Manager", frame.getTitle());
		JTree tree = SoftPhoneManagerFrame.jTree_server;
		assertFalse(tree.isEnabled());
		Object root = tree.getModel().getRoot();
		// The tree root has five children: "Messenger" at index 1 and "Alarm" at index 4.
		assertEquals(5, tree.getModel().getChildCount(root));
		assertEquals("Messenger", tree.getModel().getChild(root, 1).toString());
		assertEquals("Alarm", tree.getModel().getChild(root, 4).toString());
	}

	@Test
	public void j01_loginFailsThenSucceeds()
	{
		login("admin", "wrong");
		assertNotNull(answer("Login Error", "OK"));
		// Waits until the refused channel is gone, so the login in connected() does not race with
		// it.
		waitFor("the refused channel closed", () -> SoftPhoneManagerFrame.gatekeeperHandler.socket_channel == null);
		assertFalse(SoftPhoneManagerFrame.jTree_server.isEnabled());
		connected();
		assertEquals("MANAGER", SoftPhoneManagerFrame.loginInfo.level);
		assertEquals("Server Connected...", frame.statusBar.getText());
	}

	/** Opens the panel's SearchDialog, adds one condition and searches. */
	static void search(Object panel, String title, String column, String operator, Object value)
	{
		show(panel);
		click((java.awt.Container) panel, "search");
		SearchDialog d = (SearchDialog) dialog(title);
		edt(() -> {
			// Picks the column whose TableColumn.column equals the name, then the operator.
			// Columns offering a value list take the value from that combo; the others take it
			// from the text field. Insert adds the condition before search runs.
			for (int i = 0; i < d.jComboBox_column.getItemCount(); i++)
				if (((TableColumn) d.jComboBox_column.getItemAt(i)).column.equals(column)) d.jComboBox_column.setSelectedIndex(i);
			d.jComboBox_equation.setSelectedItem(operator);
			if (d.jComboBox_value.isVisible())
			{
				for (int i = 0; i < d.jComboBox_value.getItemCount(); i++)
					if (((TableColumn) d.jComboBox_value.getItemAt(i)).column.equals(value)) d.jComboBox_value.setSelectedIndex(i);
			}
			else d.jTextField_value.setText((String) value);
			d.jButton_insert.doClick();
		});
		click(d, "search");
	}

	@Test
	public void j02_logoutAboutAndMonitorLevel()
	{
		connected();
		// Run through edt, so the assertions right after it already see the disconnected state.
		edt(() -> frame.jMenFileDisconnect_actionPerformed(null));
		assertFalse(SoftPhoneManagerFrame.jTree_server.isEnabled());
		assertEquals("Server Disconnected...", frame.statusBar.getText());
		later(() -> frame.jMenuHelpAbout_actionPerformed(null));
		JDialog about = dialog("About");
		click(about, "OK");
		waitFor("about closed", () -> !about.isShowing());
		login("watch", "eye");
		waitFor("monitor connected", SoftPhoneManagerFrame.jTree_server::isEnabled);
		// At MONITOR level the manager insert and gatekeeper record buttons are disabled; after
		// logging back in as admin, insert is enabled again.
		assertFalse(SoftPhoneManagerFrame.managerPanel.jButton_insert.isEnabled());
		assertFalse(SoftPhoneManagerFrame.gatekeeperPropertiesPanel.jButton_record.isEnabled());
		edt(() -> frame.jMenFileDisconnect_actionPerformed(null));
		connected();
		assertTrue(SoftPhoneManagerFrame.managerPanel.jButton_insert.isEnabled());
	}

	@Test
	public void j03_gatekeeperPropertiesViewAndEdit() throws Exception
	{
		connected();
		PropertiesPanelDriver p = new PropertiesPanelDriver(SoftPhoneManagerFrame.gatekeeperPropertiesPanel);
		p.search();
		waitFor("gatekeeper ini", () -> p.text().contains("gatekeeper.port=" + GK));
		p.record(p.text() + "# edited\n");
		// Record writes the edited text back to the very file the gatekeeper was started from.
		waitFor("ini written", () -> read(gatekeeper.propertiesPath).endsWith("# edited\n"));
	}

	@Test
	public void j05_managersListAddEditDelete()
	{
		connected();
		com.veldanor.messenger.manager.table.ManagerTable table = SoftPhoneManagerFrame.managerPanel.table;
		show(SoftPhoneManagerFrame.managerPanel);
		click(SoftPhoneManagerFrame.managerPanel, "search");
		waitFor("two managers", () -> table.getRowCount() == 2);
		click(SoftPhoneManagerFrame.managerPanel, "insert");
		ManagerDialog d = (ManagerDialog) dialog("Manager Dialog");
		edt(() -> {
			d.jTextField_id.setText("clerk");
			d.jPasswordField1.setText("pw");
			d.jPasswordField2.setText("pw");
			d.jTextField_name.setText("Clerk");
		});
		click(d, "record");
		waitFor("manager added", () -> table.getRowCount() == 3);
		// The dialog is disposed by the test once the third row has appeared.
		edt(d::dispose);
		// the same id again: the gatekeeper refuses it
		later(() -> SoftPhoneManagerFrame.managerPanel.insertManager(manager("clerk", "Clerk")));
		// The refusal comes back as an option pane titled "Manager Dialog" whose text names the
		// id.
		assertTrue(answer("Manager Dialog", "OK").contains("clerk"));
		int row = rowOf(table, 0, "clerk");
		edt(() -> table.setRowSelectionInterval(row, row));
		click(SoftPhoneManagerFrame.managerPanel, "edit");
		ManagerDialog e = (ManagerDialog) dialog("Manager Dialog");
		edt(() -> e.jTextField_name.setText("Head Clerk"));
		// The counter is in place before record, so the wait below only reads the cell after a
		// change has reached the table.
		int[] n = changes(table);
		click(e, "record");
		waitFor("manager renamed", () -> n[0] > 0 && "Head Clerk".equals(cell(table, rowOf(table, 0, "clerk"), 1)));
		edt(e::dispose);
		// The row is looked up again, because a refresh can move it and drops the selection.
		int again = rowOf(table, 0, "clerk");
		edt(() -> table.setRowSelectionInterval(again, again));
		click(SoftPhoneManagerFrame.managerPanel, "delete");
		answer("Manager Dialog", "Yes");
		waitFor("manager deleted", () -> table.getRowCount() == 2);
	}

	@Test
	public void j06_managerListCarriesNoPasswordAndAnEditKeepsIt() throws Exception
	{
		connected();
		com.veldanor.messenger.manager.table.ManagerTable table = SoftPhoneManagerFrame.managerPanel.table;
		show(SoftPhoneManagerFrame.managerPanel);
		click(SoftPhoneManagerFrame.managerPanel, "search");
		waitFor("two managers", () -> table.getRowCount() == 2);
		// convertRowIndexToModel maps the view row to its index in the data vector, which may
		// differ once rows are sorted.
		int row = table.convertRowIndexToModel(rowOf(table, 0, "watch"));
		// The listed account carries an empty password; the stored row below still holds "eye"
		// while the phone number changed to 102.
		assertEquals("", ((com.veldanor.messenger.database.DBManagerInfo) table.getDataVector().elementAt(row)).password);
		edt(() -> table.setRowSelectionInterval(rowOf(table, 0, "watch"), rowOf(table, 0, "watch")));
		click(SoftPhoneManagerFrame.managerPanel, "edit");
		ManagerDialog e = (ManagerDialog) dialog("Manager Dialog");
		edt(() -> e.jTextField_tel.setText("102"));
		int[] n = changes(table);
		click(e, "record");
		waitFor("manager edited", () -> n[0] > 0);
		edt(e::dispose);
		try (Connection c = DriverManager.getConnection(DB); java.sql.ResultSet r = c.createStatement().executeQuery("SELECT PASSWD, TEL FROM SP_MANAGER WHERE USER_ID = 'watch'"))
		{
			assertTrue(r.next());
			assertEquals("eye|102", r.getString(1) + "|" + r.getString(2));
		}
	}

	/**
	 * An account as the insert dialog would build it, for calling insertManager directly.
	 */
	static com.veldanor.messenger.database.DBManagerInfo manager(String user, String name)
	{
		com.veldanor.messenger.database.DBManagerInfo m = new com.veldanor.messenger.database.DBManagerInfo();
		m.user = user; m.password = "pw"; m.name = name; m.level = "MANAGER"; m.tel = ""; m.mail = ""; m.alarm = "NO ALARM";
		return m;
	}

	/**
	 * Counts data changes once they have reached the JTable, which drops its selection on each
	 * (a model notifies the listener added last first): select a row only after the change.
	 */
	static int[] changes(JTable table)
	{
		int[] n = new int[1];
		edt(() -> {
			table.getModel().removeTableModelListener(table);
			table.getModel().addTableModelListener(e -> n[0]++);
			table.getModel().addTableModelListener(table);
		});
		return n;
	}

	/**
	 * Returns -1 when no row matches; each cell is read on the event thread.
	 */
	static int rowOf(JTable table, int col, Object value)
	{
		for (int r = 0; r < table.getRowCount(); r++)
			if (value.equals(cell(table, r, col))) return r;
		return -1;
	}

	@Test
	public void j09_managerStatusShowsLogins()
	{
		connected();
		show(SoftPhoneManagerFrame.managerPanel);
		click(SoftPhoneManagerFrame.managerPanel, "status");
		JDialog d = dialog("Login Status Dialog");
		click(d, "search");
		// The login status table lists the admin session that connected() opened.
		waitFor("admin logged in", () -> rowOf(SoftPhoneManagerFrame.managerStatusDialog.table, 0, "admin") >= 0);
		click(d, "close");
		waitFor("status closed", () -> !d.isShowing());
	}

	@Test
	public void j10_exportWritesTheTableInViewOrder() throws Exception
	{
		connected();
		com.veldanor.messenger.manager.table.ManagerTable table = SoftPhoneManagerFrame.managerPanel.table;
		show(SoftPhoneManagerFrame.managerPanel);
		click(SoftPhoneManagerFrame.managerPanel, "search");
		waitFor("managers", () -> table.getRowCount() == 2);
		// header click sorts: descending with shift
		edt(() -> ((com.veldanor.messenger.manager.table.TableSorter) table.getModel()).sortByColumn(0, false));
		// writeXLS follows the view order: the header "ID", then watch before admin after the
		// descending sort.
		File xls = ((com.veldanor.messenger.manager.table.TableSorter) table.getModel()).writeXLS();
		jxl.Workbook book = jxl.Workbook.getWorkbook(xls);
		assertEquals("ID", book.getSheet(0).getCell(0, 0).getContents());
		assertEquals("watch", book.getSheet(0).getCell(0, 1).getContents());
		assertEquals("admin", book.getSheet(0).getCell(0, 2).getContents());
		book.close();
		xls.delete();
	}

	@Test
	public void j11_conferenceLogSearchAndParticipants()
	{
		connected();
		com.veldanor.messenger.manager.panel.ConferenceLogPanel p = SoftPhoneManagerFrame.conferenceLogPanel;
		// DURATION >= 1000 matches only c1 (3600), not c2 (600); selecting c1 lists its two
		// participant rows, u1 and u2.
		search(p, "Conference Log Search", "DURATION", ">=", "1000");
		waitFor("one long conference", () -> p.conferenceLogTable.getRowCount() == 1);
		assertEquals("c1", ((com.veldanor.messenger.database.DBConferenceLog) p.conferenceLogTable.getDataVector().elementAt(0)).key);
		edt(() -> p.conferenceLogTable.setRowSelectionInterval(0, 0));
		waitFor("two participants", () -> p.conferenceUserLogTable.getRowCount() == 2);
		// a blank value is NULL: an empty table, and the session stays for the next search
		search(p, "Conference Log Search", "DURATION", ">=", "");
		waitFor("an empty table", () -> p.conferenceLogTable.getRowCount() == 0);
		// CHARGE_MODE "0" matches only c2.
		search(p, "Conference Log Search", "CHARGE_MODE", "=", "0");
		waitFor("the conference charged to its manager", () -> p.conferenceLogTable.getRowCount() == 1
			&& "c2".equals(((com.veldanor.messenger.database.DBConferenceLog) p.conferenceLogTable.getDataVector().elementAt(0)).key));
	}

	@Test
	public void j12_conferenceLogDeselectEmptiesParticipants()
	{
		connected();
		com.veldanor.messenger.manager.panel.ConferenceLogPanel p = SoftPhoneManagerFrame.conferenceLogPanel;
		search(p, "Conference Log Search", "DURATION", ">=", "1000");
		waitFor("one long conference", () -> p.conferenceLogTable.getRowCount() == 1);
		edt(() -> p.conferenceLogTable.setRowSelectionInterval(0, 0));
		waitFor("two participants", () -> p.conferenceUserLogTable.getRowCount() == 2);
		// clearSelection runs through edt, so the participant table can be checked straight after
		// it.
		edt(p.conferenceLogTable::clearSelection);
		assertEquals(0, p.conferenceUserLogTable.getRowCount());
	}

	/** Without the resource map (as in the panels' own mains) the label columns keep English labels. */
	@Test
	public void j12_labelColumnsWithoutResourceMap()
	{
		com.veldanor.messenger.common.HashProperties rc = SoftPhoneManagerFrame.rc_map;
		com.veldanor.messenger.database.DBConferenceLog log = new com.veldanor.messenger.database.DBConferenceLog();
		log.duration = "60";
		log.charge_mode = "0";
		com.veldanor.messenger.database.DBUserLog user = new com.veldanor.messenger.database.DBUserLog();
		user.room_user_type = "00";
		user.cfr_code = "1";
		edt(() -> {
			// Cleared on the event thread and restored in finally, so a failing assertion cannot
			// leave later tests without the map.
			SoftPhoneManagerFrame.rc_map = null;
			try
			{
				com.veldanor.messenger.manager.table.ConferenceLogTable a = new com.veldanor.messenger.manager.table.ConferenceLogTable();
				a.getDataVector().addElement(log);
				// Each table is refreshed with rc_map null, and its label columns must then report
				// String as their class.
				a.refresh();
				assertEquals(String.class, a.getColumnClass(1));
				assertEquals(String.class, a.getColumnClass(8));
				com.veldanor.messenger.manager.table.ConferenceListTable b = new com.veldanor.messenger.manager.table.ConferenceListTable();
				b.addElement(new java.util.Vector<>(java.util.Arrays.asList("k", "conference", "n", "u1", "0", "0", "0", "0", "<m/>")));
				b.refresh();
				assertEquals(String.class, b.getColumnClass(4));
				com.veldanor.messenger.manager.table.ConferenceUserTable c = new com.veldanor.messenger.manager.table.ConferenceUserTable();
				c.addElement(new java.util.Vector<>(java.util.Arrays.asList("u1", "member", "0", "127.0.0.1")));
				c.refresh();
				assertEquals(String.class, c.getColumnClass(1));
				com.veldanor.messenger.manager.table.ConferenceUserLogTable d = new com.veldanor.messenger.manager.table.ConferenceUserLogTable();
				d.getDataVector().addElement(user);
				d.refresh();
				assertEquals(String.class, d.getColumnClass(1));
				assertEquals(String.class, d.getColumnClass(5));
				com.veldanor.messenger.manager.table.UserLogTable e = new com.veldanor.messenger.manager.table.UserLogTable();
				e.addElement(user);
				e.refresh();
				assertEquals(String.class, e.getColumnClass(11));
			}
			finally
			{
				SoftPhoneManagerFrame.rc_map = rc;
			}
		});
	}

	@Test
	public void j13_userLogSearchByCalleeCode()
	{
		connected();
		com.veldanor.messenger.manager.panel.UserLogPanel p = SoftPhoneManagerFrame.userLogPanel;
		// CDR_TYPE "1" matches both u2 rows and no u1 row.
		search(p, "User Log Search", "CDR_TYPE", "=", "1");
		waitFor("two callee records", () -> p.table.getRowCount() == 2);
		assertEquals("u2", cell(p.table, 0, 0));
	}

	@Test
	public void j14_messengerPropertiesAndFileSettings() throws Exception
	{
		connected();
		PropertiesPanelDriver p = new PropertiesPanelDriver(SoftPhoneManagerFrame.messengerPropertiesPanel);
		p.search();
		waitFor("messenger ini", () -> p.text().contains("messenger.port=" + MS));
		// File field 1 shows the current DB_FILE_LIMIT once the file settings have arrived.
		waitFor("file settings", () -> String.valueOf(MessengerServer.DB_FILE_LIMIT).equals(p.field(1).getText()));
		String folder = new File(dir, "upload").getAbsolutePath();
		new File(folder).mkdirs();
		// Pointed into the test directory before Update is clicked.
		MessengerServer.filepropertiesPath = new File(dir, "file.ini").getPath();
		// Field 0 is the upload root, field 1 the limit and field 2 the keep count, as the checks
		// after Update show.
		edt(() -> { p.field(0).setText(folder); p.field(1).setText("30"); p.field(2).setText("5"); });
		click(SoftPhoneManagerFrame.messengerPropertiesPanel.filePanel, "Update");
		waitFor("upload settings applied", () -> MessengerServer.DB_FILE_LIMIT == 30 && MessengerServer.DB_FILE_KEEP == 5);
		assertEquals(folder, MessengerServer.DB_FILE_ROOT);
		// its Record button is not driven: the messenger reloads its ini through the licence check
	}

	static String read(String path)
	{
		// Gives "" on any read error, so a waitFor on the file simply keeps polling.
		try { return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8); } catch (Exception e) { return ""; }
	}

	@Test
	public void j17_registeredUsersSearchEditDelete()
	{
		connected();
		com.veldanor.messenger.manager.panel.DatabaseUserPanel p = SoftPhoneManagerFrame.databaseUserPanel;
		// VOIP_TEL 7002 finds only u2; after the rename, a LIKE search on "Deux" finds it, and
		// once it is deleted two users remain.
		search(p, "Database User Search", "VOIP_TEL", "=", "7002");
		waitFor("user by SIP tel", () -> p.table.getRowCount() == 1 && "u2".equals(cell(p.table, 0, 0)));
		edt(() -> p.table.setRowSelectionInterval(0, 0));
		click(p, "edit");
		UserDialog d = (UserDialog) dialog("User Dialog");
		edt(() -> d.jTextField_name.setText("User Deux"));
		click(d, "record");
		// Recording clears the form fields, which shows the update was sent.
		waitFor("the form reset", () -> d.jTextField_name.getText().isEmpty());
		edt(d::dispose);
		search(p, "Database User Search", "USER_NAME", "LIKE", "Deux");
		waitFor("edited user", () -> p.table.getRowCount() == 1);
		edt(() -> p.table.setRowSelectionInterval(0, 0));
		click(p, "delete");
		answer("User Delete Dialog", "Yes");
		search(p, "Database User Search", "USER_ID", "LIKE", "u");
		waitFor("two users left", () -> p.table.getRowCount() == 2);
	}

	@Test
	public void j21_organizationTreeLoadEditDragAndSave() throws Exception
	{
		connected();
		com.veldanor.messenger.manager.panel.OrganizationPanel p = SoftPhoneManagerFrame.organizationPanel;
		// The first tree and the first user table found inside the panel.
		JTree tree = find(p, JTree.class, t -> true);
		JTable users = find(p, com.veldanor.messenger.manager.table.OrganizationUserTable.class, t -> true);
		show(p);
		// The panel has two "search" buttons; both are clicked, by their index in component order.
		buttonAt(p, "search", 0);
		buttonAt(p, "search", 1);
		waitFor("the organization tree", () -> tree.getModel().getRoot() != null);
		waitFor("the users", () -> users.getRowCount() >= 2);
		Object root = tree.getModel().getRoot();
		int before = tree.getModel().getChildCount(root);
		// add group under the root, leave the name as it is
		edt(() -> tree.setSelectionPath(new javax.swing.tree.TreePath(root)));
		click(p, "add group");
		waitFor("a new group", () -> tree.getModel().getChildCount(root) == before + 1);
		// Ends the name edit begun on the new group, so it keeps its default name "New Group",
		// which the saved XML is checked for.
		edt(tree::stopEditing);
		Object group = tree.getModel().getChild(root, before);
		// drop (here: paste) two users from the table onto the group; again adds nothing
		edt(() -> {
			users.setRowSelectionInterval(0, 1);
			tree.setSelectionPath(new javax.swing.tree.TreePath(new Object[] {root, group}));
			java.awt.datatransfer.Clipboard clip = new java.awt.datatransfer.Clipboard("test");
			// Copies the two selected user rows to a private clipboard, then imports them twice
			// onto the selected group; the group still ends up with two children.
			users.getTransferHandler().exportToClipboard(users, clip, javax.swing.TransferHandler.COPY);
			for (int i = 0; i < 2; i++)
				tree.getTransferHandler().importData(new javax.swing.TransferHandler.TransferSupport(tree, clip.getContents(null)));
		});
		assertEquals(2, tree.getModel().getChildCount(group));
		click(p, "record");
		waitFor("the tree saved on the messenger", () -> {
			String xml = com.veldanor.messenger.database.DBOrganization.getXML();
			// Read from DBOrganization in this JVM: the saved tree must contain the new group and
			// the first listed user's key.
			return xml != null && xml.contains("New Group") && xml.contains("key=\"" + cell(users, 0, 0) + "\"");
		});
	}

	static void buttonAt(java.awt.Container root, String text, int index)
	{
		List<javax.swing.AbstractButton> all = new ArrayList<>();
		// ArrayList.add always returns true, so the predicate is always false: find walks the
		// whole tree and collects every button with this text in order.
		find(root, javax.swing.AbstractButton.class, b -> text.equals(b.getText()) && !all.add(b));
		later(all.get(index)::doClick);
	}

	/** u1 logged in on the messenger as a login leaves it (the login itself needs the licence). */
	static TestClient client() throws Exception
	{
		// Made once and then reused; stop closes it.
		if (client == null) client = TestLogin.login(MS, "u1");
		return client;
	}

	@Test
	public void j25_loginUsersShowsTheLoggedInUser() throws Exception
	{
		connected();
		client();
		com.veldanor.messenger.manager.panel.MessengerUserPanel p = SoftPhoneManagerFrame.messengerUserPanel;
		show(p);
		click(p, "search");
		// Exactly one row, because u1 is the only user logged in on the messenger; column 4 shows
		// its address.
		waitFor("u1 listed", () -> p.table.getRowCount() == 1);
		assertEquals("u1", cell(p.table, 0, 0));
		assertEquals("User One", cell(p.table, 0, 1));
		assertEquals("127.0.0.1", cell(p.table, 0, 4));
	}

	@Test
	public void j26_messengerAndConferenceTrace()
	{
		connected();
		for (com.veldanor.messenger.manager.panel.TracePanel p : new com.veldanor.messenger.manager.panel.TracePanel[] {
			SoftPhoneManagerFrame.messengerTracePanel, SoftPhoneManagerFrame.conferenceTracePanel})
		{
			show(p);
			click(p, "start");
			waitFor("trace on", () -> find(p, javax.swing.AbstractButton.class, b -> "stop".equals(b.getText())) != null);
			// The event is put again on every poll, so a line appears once the trace has become
			// active.
			waitFor("a trace line", () -> {
				com.veldanor.messenger.common.TraceManager.putEvent("trace-" + p.name);
				return p.jTextArea_trace.getText().contains("trace-" + p.name);
			});
			click(p, "stop");
			click(p, "clear");
			waitFor("cleared", () -> p.jTextArea_trace.getText().isEmpty());
		}
	}

	@Test
	public void j27_buttonsFetchEditReorderAndUpdate() throws Exception
	{
		connected();
		com.veldanor.messenger.manager.panel.ButtonPanel p = SoftPhoneManagerFrame.buttonPanel;
		show(p);
		click(p, "search");
		waitFor("two buttons", () -> p.table.getRowCount() == 2);
		assertNotNull(((com.veldanor.messenger.database.DBButton) p.table.getDataVector().elementAt(0)).getIcon());
		edt(() -> p.table.setRowSelectionInterval(0, 0));
		click(p, "edit");
		ButtonDialog d = (ButtonDialog) dialog("Button Edit");
		edt(() -> d.jTextField_name.setText("home"));
		click(d, "record");
		waitFor("edit closed", () -> !d.isShowing());
		edt(() -> p.table.setRowSelectionInterval(0, 0));
		// Moves the selected first button, now named "home", down one place; after record,
		// ordering by SEQ gives b1 first and then home.
		click(p, "down");
		click(p, "record");
		waitFor("buttons stored in the new order", () -> {
			try (Connection c = DriverManager.getConnection(DB);
				java.sql.ResultSet r = c.createStatement().executeQuery("SELECT NAME FROM SP_BUTTON ORDER BY SEQ"))
			{
				return r.next() && "b1".equals(r.getString(1)) && r.next() && "home".equals(r.getString(1));
			}
			catch (Exception e) { return false; }
		});
	}

	@Test
	public void j29_systemEventsCrudAndBroadcast() throws Exception
	{
		connected();
		com.veldanor.messenger.manager.panel.SystemEventPanel p = SoftPhoneManagerFrame.eventPanel;
		show(p);
		click(p, "search");
		waitFor("one event", () -> p.table.getRowCount() == 1);
		assertEquals("Maintenance", cell(p.table, 0, 1));
		click(p, "insert");
		SystemEventDialog d = (SystemEventDialog) dialog("Event Dialog");
		edt(() -> { d.jTextField_title.setText("Party"); d.jTextField_sender.setText("hr"); d.jTextArea_message.setText("cake"); });
		click(d, "record");
		waitFor("event added", () -> p.table.getRowCount() == 2);
		int row = rowOf(p.table, 1, "Party");
		edt(() -> p.table.setRowSelectionInterval(row, row));
		click(p, "edit");
		SystemEventDialog e = (SystemEventDialog) dialog("Event Dialog");
		edt(() -> e.jTextField_title.setText("Big Party"));
		int[] n = changes(p.table);
		click(e, "record");
		// Column 0 is the sender and column 1 the title; the edit changed only the title, so the
		// sender stays "hr".
		waitFor("event edited, sender kept", () -> n[0] > 0 && rowOf(p.table, 1, "Big Party") >= 0 && "hr".equals(cell(p.table, rowOf(p.table, 1, "Big Party"), 0)));
		// broadcast to the logged-in client, then delete
		client();
		int edited = rowOf(p.table, 1, "Big Party");
		edt(() -> p.table.setRowSelectionInterval(edited, edited));
		click(p, "send");
		// Send broadcasts the selected event to u1's session as 1018, with sender, title and
		// message in that order.
		assertEquals(java.util.Arrays.asList("hr", "Big Party", "cake"), Conf.fields(client.expect(1018)));
		click(p, "delete");
		answer("Event Panel", "Yes");
		waitFor("event deleted", () -> p.table.getRowCount() == 1);
	}

	@Test
	public void j37_conferencePropertiesView()
	{
		connected();
		PropertiesPanelDriver p = new PropertiesPanelDriver(SoftPhoneManagerFrame.conferencePropertiesPanel);
		p.search();
		waitFor("conference ini", () -> p.text().contains("conference.port=" + CF));
		p.record(p.text() + "# edited\n");
		waitFor("ini written", () -> read(ConferenceServer.propertiesPath).endsWith("# edited\n"));
	}

	@Test
	public void j38_conferenceListMembersAndMonitor() throws Exception
	{
		connected();
		// The start time is one hour from now, in milliseconds.
		String xml = "<conference type=\"conference\"><name>Board</name><start_time>" + (System.currentTimeMillis() + 3600000L)
			+ "</start_time><creator key=\"u1\" name=\"User One\" sip_uri=\"sip:u1@127.0.0.1\"/><members><member key=\"u1\" mode=\"00\" name=\"User One\"/>"
			+ "<member key=\"u2\" mode=\"visitor\" name=\"User Two\"/></members><media><audio codec=\"PCMU\" kbps=\"64\"/><video codec=\"H263\"/></media></conference>";
		// Registered straight into the conference server under key k1, so the list shows it
		// without a client creating it.
		ConferenceServer.putConference(com.veldanor.messenger.conference.ConferenceDefinition.getInstance("k1", xml));
		com.veldanor.messenger.manager.panel.ConferenceListPanel p = SoftPhoneManagerFrame.conferenceListPanel;
		show(p);
		click(p, "search");
		waitFor("one conference", () -> p.conferenceListTable.getRowCount() == 1);
		assertEquals("Board", cell(p.conferenceListTable, 0, 2));
		edt(() -> p.conferenceListTable.setRowSelectionInterval(0, 0));
		waitFor("two members", () -> p.conferenceUserTable.getRowCount() == 2);
		assertEquals("visitor", cell(p.conferenceUserTable, rowOf(p.conferenceUserTable, 0, "u2"), 1));
		click(p, "monitor");
		// The monitor dialog is registered under the conference key, and disposing it removes that
		// entry, as the null check shows.
		waitFor("the monitor", () -> SoftPhoneManagerFrame.conferenceHandler.getMonitor("k1") != null
			&& SoftPhoneManagerFrame.conferenceHandler.getMonitor("k1").isShowing());
		ConferenceMonitorDialog m = SoftPhoneManagerFrame.conferenceHandler.getMonitor("k1");
		edt(m::dispose);
		assertNull(SoftPhoneManagerFrame.conferenceHandler.getMonitor("k1"));
	}

	@Test
	public void j39_conferenceMonitorShowsTheJoinedMember() throws Exception
	{
		connected();
		TestClient portal = Conf.link(CF, 8002);
		String key = Conf.create(portal, Conf.xml("conference", false, "", "u1:manager"));
		TestClient member = Conf.join(CF, "u1", key);
		try
		{
			com.veldanor.messenger.manager.panel.ConferenceListPanel p = SoftPhoneManagerFrame.conferenceListPanel;
			show(p);
			click(p, "search");
			waitFor("the conference", () -> rowOf(p.conferenceListTable, 0, key) >= 0);
			edt(() -> p.conferenceListTable.setRowSelectionInterval(rowOf(p.conferenceListTable, 0, key), rowOf(p.conferenceListTable, 0, key)));
			click(p, "monitor");
			waitFor("the monitor", () -> SoftPhoneManagerFrame.conferenceHandler.getMonitor(key) != null);
			ConferenceMonitorDialog m = SoftPhoneManagerFrame.conferenceHandler.getMonitor(key);
			// the first report comes a second after the start: the member and the total
			waitFor("a monitor report", () -> m.monitorTable.getRowCount() == 2);
			assertEquals("u1", cell(m.monitorTable, 0, 0));
			// The member row's second column reads "0", and the row after it is the "Total".
			assertEquals("0", cell(m.monitorTable, 0, 1));
			assertEquals("Total", cell(m.monitorTable, 1, 0));
			assertTrue(m.jLabel_updateTime.getText().startsWith("Update Time : 20"));
			edt(m::dispose);
		}
		finally
		{
			member.close();
			portal.close();
		}
	}

	@Test
	public void j41_liveAlarmsAndAlarmLog()
	{
		connected();
		com.veldanor.messenger.manager.panel.AlarmPanel live = SoftPhoneManagerFrame.alarmPanel;
		com.veldanor.messenger.common.AlarmManager.putEvent(com.veldanor.messenger.common.Alarm.getInstance(2, "Gatekeeper", "test alarm", "from the test"));
		// one per manager channel: gatekeeper, messenger, conference
		waitFor("three live alarms", () -> live.alarmTable.getRowCount() == 3);
		// Each live alarm also opens an "Alarm Notify" pane, so three are closed.
		for (int i = 0; i < 3; i++) answer("Alarm Notify", "OK");
		show(live);
		edt(() -> live.alarmTable.setRowSelectionInterval(0, 0));
		click(live, "delete");
		answer("Alarm Manager", "Yes");
		waitFor("live alarm removed", () -> live.alarmTable.getRowCount() == 2);

		com.veldanor.messenger.manager.panel.AlarmLogPanel log = SoftPhoneManagerFrame.alarmLogPanel;
		search(log, "Alarm Log Search", "SOURCE", "=", "Gatekeeper");
		waitFor("one gatekeeper alarm", () -> log.alarmTable.getRowCount() == 1);
		edt(() -> log.alarmTable.setRowSelectionInterval(0, 0));
		click(log, "delete");
		answer("Alarm Manager", "Yes");
		// After the delete, the class 3 row is still listed and a new SOURCE search finds no
		// Gatekeeper row.
		search(log, "Alarm Log Search", "CLASS", "=", "3");
		waitFor("the warning left", () -> log.alarmTable.getRowCount() == 1);
		search(log, "Alarm Log Search", "SOURCE", "=", "Gatekeeper");
		waitFor("deleted in the database", () -> log.alarmTable.getRowCount() == 0);
	}

	@Test
	public void j80_aClosedQueuedChannelLeavesTheOthersRead() throws Exception
	{
		connected();
		// A channel closed before it is handed to the selector thread; the manager search
		// afterwards must still be answered on the real channels.
		java.nio.channels.SocketChannel closed = java.nio.channels.SocketChannel.open();
		closed.close();
		frame.selectorThread.putHandler(new ManagerChannelHandler(closed));
		com.veldanor.messenger.manager.table.ManagerTable table = SoftPhoneManagerFrame.managerPanel.table;
		show(SoftPhoneManagerFrame.managerPanel);
		// The table is emptied first, so any rows counted come from this search.
		edt(() -> { table.clear(); table.refresh(); });
		click(SoftPhoneManagerFrame.managerPanel, "search");
		waitFor("managers listed", () -> table.getRowCount() > 0);
	}

	@Test
	public void j90_serverDownShowsConnectionError() throws Exception
	{
		connected();
		edt(() -> frame.jMenFileDisconnect_actionPerformed(null));
		// With the listener closed, the console's connection to PX is refused and the whole login
		// fails with "Server Connection Error".
		proxyStandIn.close();
		try
		{
			login("admin", "secret");
			assertTrue(answer("Server Connection Error", "OK").contains("Connection refused"));
			assertFalse(SoftPhoneManagerFrame.jTree_server.isEnabled());
			assertEquals("Server Connection Fail...", frame.statusBar.getText());
		}
		finally
		{
			// Rebinds PX in finally, so stop and later tests find a listener again.
			proxyStandIn = new ServerSocket();
			proxyStandIn.bind(new InetSocketAddress("127.0.0.1", PX));
			daemon(() -> { try { while (true) proxyClients.add(proxyStandIn.accept()); } catch (Exception e) { } });
		}
	}

	/** A properties panel: its text area, the record button and the file-upload fields. */
	static class PropertiesPanelDriver
	{
		final com.veldanor.messenger.manager.panel.PropertiesPanel p;

		PropertiesPanelDriver(com.veldanor.messenger.manager.panel.PropertiesPanel p)
		{
			this.p = p;
		}

		void search()
		{
			show(p);
			// Cleared before search, so the waits see only the freshly fetched ini text.
			edt(() -> p.jTextArea_description.setText(""));
			click(p, "search");
		}

		String text()
		{
			return p.jTextArea_description.getText();
		}

		void record(String text)
		{
			edt(() -> p.jTextArea_description.setText(text));
			click(p, "record");
		}

		javax.swing.JTextField field(int i)
		{
			List<javax.swing.JTextField> fields = new ArrayList<>();
			// Uses the same always-false predicate as buttonAt, collecting every text field of the
			// file panel in component order.
			find(p.filePanel, javax.swing.JTextField.class, f -> !fields.add(f));
			return fields.get(i);
		}
	}
}
