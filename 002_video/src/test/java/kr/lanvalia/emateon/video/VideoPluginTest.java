/*
 * Drives the video plug-in as its host would. The class setup creates one Display, logs user 12345
 * in to the community, stores the base plug-in's login, and fills the organisation chart with two
 * people. It also registers an announcement service that copies recipients and texts into static
 * lists. Each test fires an IM-connected message, a toolbar action or a context menu. It then
 * checks the command line an external program wrote to the STUB_RECORD file, the dialog titles
 * gathered by closeDialogs, or the announcements. reset clears that file, the REG_APP_PATH_FILE
 * file and the lists before each test, so results do not carry over.
 */
package kr.lanvalia.emateon.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.messages.im.ImConnectedMessage;
import com.ibm.collaboration.realtime.notifications.AnnouncementService;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.servicehub.ServiceHub;
import com.ibm.rcp.realtime.livenames.LiveNameSelection;
import com.veldanor.video.HostExample;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kr.lanvalia.emateon.dispatcher.Broker;
import kr.lanvalia.emateon.dispatcher.OrgBuddies;
import kr.lanvalia.emateon.util.Util;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The plug-in's jobs on the stand-in host, with the base plug-in's login and organisation chart (stubs/emateon);
 * reg, UCGatePlus and xdg-open are the scripts in stubs/bin.
 */
public class VideoPluginTest {
	/**
	 * The full command line expected in the record file, built from the login id 12345 and
	 * password secret that host sets.
	 */
	static final String LAUNCH = "UCGatePlus /messenger /s:on /user:12345:\"12345\" /p:secret /msgrtitle:EXAMPLE /GUI:TRUE";
	/**
	 * Both environment variables must be set before the class loads, since Paths.get of a null
	 * string throws NullPointerException.
	 */
	static final Path RECORD = Paths.get(System.getenv("STUB_RECORD"));
	static final Path REG = Paths.get(System.getenv("REG_APP_PATH_FILE"));
	/**
	 * Anonymous instances compare by identity, so the announced list shows exactly which chart
	 * entry each name resolved to.
	 */
	static final Person KIM = new Person() {}, LEE = new Person() {};
	static final List<String> dialogs = new ArrayList<>();
	static final List<Person> announced = new ArrayList<>();
	static final List<String> texts = new ArrayList<>();
	static Display display;

	@BeforeClass
	public static void host() {
		display = new Display();
		CommunityUtil.login("localhost", "CN=12345/OU=Dev/O=Example");
		Util.setLogin("12345", "secret");
		// Keyed by id (field 1003); field 1001 holds the full Notes name that selected names are
		// matched against.
		Broker.getInstance().getOrgBuddies().put("67890", new OrgBuddies(KIM, Map.of(1001, "CN=67890/OU=Dev/O=Example", 1002, "Kim", 1003, "67890", 1017, "kim@example")));
		Broker.getInstance().getOrgBuddies().put("24680", new OrgBuddies(LEE, Map.of(1001, "CN=24680/OU=Dev/O=Example", 1002, "Lee", 1003, "24680", 1017, "lee@example")));
		ServiceHub.registerService(AnnouncementService.SERVICE_TYPE, (AnnouncementService) (text, to, response) -> {
			announced.addAll(Arrays.asList(to));
			texts.add(text);
		});
		// Started once here; each run schedules the next, so dialogs are polled every 200 ms for
		// the whole class.
		closeDialogs();
	}

	/** Records and closes every dialog a little after it opens. */
	static void closeDialogs() {
		// The callback runs on the display's thread, so it only fires while that thread dispatches
		// events.
		display.timerExec(200, () -> {
			for (Shell shell : display.getShells()) {
				dialogs.add(shell.getText());
				shell.close();
			}
			closeDialogs();
		});
	}

	@Before
	public void reset() throws Exception {
		Files.deleteIfExists(RECORD);
		Files.deleteIfExists(REG);
		dialogs.clear();
		announced.clear();
		texts.clear();
	}

	static String recorded() throws Exception {
		// Polls up to 50 times at 100 ms, about 5 s, because the program runs as a separate
		// process and writes later; returns "" if nothing arrives.
		for (int i = 0; i < 50 && !(Files.exists(RECORD) && Files.size(RECORD) > 0); i++)
			Thread.sleep(100);
		return Files.exists(RECORD) ? Files.readString(RECORD).trim() : "";
	}

	/** Presses the toolbar action that plugin.xml declares with this id, as the host does. */
	static void toolbar(String id) throws Exception {
		for (Element action : HostExample.declared("action"))
			if (action.getAttribute("id").equals(id)) HostExample.press(action, StructuredSelection.EMPTY);
	}

	static void contextMenu(AbstractObjectActionDelegate menu, String... names) {
		// setActivePart gets a null part; each name becomes a LiveNameSelection whose live name
		// returns that string.
		IAction proxy = new Action() {};
		menu.setActivePart(proxy, null);
		menu.selectionChanged(proxy, new StructuredSelection(Arrays.stream(names)
				.map(name -> (LiveNameSelection) () -> () -> name).toArray()));
		// The delegate must have enabled the proxy for this selection before run is called.
		assertTrue(proxy.isEnabled());
		menu.run(proxy);
	}

	@Test
	public void imLoginStartsClientWithIdAndPassword() throws Exception {
		new MessageHandlerAdapter().handleMessage(new ImConnectedMessage());
		assertEquals(LAUNCH, recorded());
		assertEquals(List.of(), dialogs);
	}

	@Test
	public void toolbarCallStartsClient() throws Exception {
		toolbar("kr.lanvalia.emateon.video.call");
		assertEquals(LAUNCH, recorded());
	}

	@Test
	public void toolbarOtherIdOpensPasswordPage() throws Exception {
		toolbar("kr.lanvalia.emateon.video.password");
		assertEquals("xdg-open http://msg.example:8081/names.nsf?Login&username=12345&password=secret"
				+ "&RedirectTo=/common/sysorg.nsf/Chgpassword?OpenForm", recorded());
	}

	@Test
	public void contextMenusAnnounceToEachSelectedPerson() {
		for (AbstractObjectActionDelegate menu : new AbstractObjectActionDelegate[] {
				new ContextMenuVideo(), new ContextMenuChat(), new ContextMenuBroadCast()}) {
			announced.clear();
			texts.clear();
			// One name is in CN=/OU=/O= form and one in abbreviated a/b/c form; both must resolve
			// to chart entries.
			contextMenu(menu, "CN=67890/OU=Dev/O=Example", "24680/Dev/Example");
			assertEquals(List.of(KIM, LEE), announced);
			// Only the first text is checked; room_num may be any number and popupurl any host.
			assertTrue(texts.get(0), texts.get(0).matches("&from=12345&to=참석자&kind=MAIL&msg=화상회의 참석요청"
					+ "&popupurl=http://[^&]+/ucgate/ucgate_conference\\.jsp&id=67890&name=Kim"
					+ "&room_num=\\d+&callfrom=popup&title=화상회의&icon=st_i_mail\\.gif"));
		}
	}

	@Test
	public void nameNotInOrganisationIsSkipped() {
		// 99999 has no chart entry, so only LEE is announced and no exception is expected.
		contextMenu(new ContextMenuVideo(), "CN=99999/OU=Dev/O=Example", "CN=24680/OU=Dev/O=Example");
		assertEquals(List.of(LEE), announced);
	}

	@Test
	public void launcherNotInstalledShowsDialog() throws Exception {
		// An empty registry answer must yield the asserted dialog and no started program.
		Files.writeString(REG, "");
		new MessageHandlerAdapter().handleMessage(new ImConnectedMessage());
		assertEquals(List.of("회상호출오류"), dialogs);
		assertFalse(Files.exists(RECORD));
	}

	@Test
	public void refusedStartShowsUacDialog() throws Exception {
		// The named file exists but cannot run, so the start fails and a different dialog title is
		// expected.
		Files.writeString(REG, REG.toString()); // registered "program" that is not executable
		toolbar("kr.lanvalia.emateon.video.call");
		assertEquals(List.of("화상호출 오류"), dialogs);
		assertFalse(Files.exists(RECORD));
	}

	/** The registry query answers only after half a second (REG is a pipe that is written late). */
	@Test
	public void slowRegistryQueryStillStartsClient() throws Exception {
		// A named pipe: reading REG blocks until the writer thread opens and writes it after 500
		// ms.
		new ProcessBuilder("mkfifo", REG.toString()).start().waitFor();
		Thread writer = new Thread(() -> {
			try {
				Thread.sleep(500);
				// Resolved against the working directory to an absolute path of the recording
				// script.
				Files.writeString(REG, Paths.get("../stubs/bin/UCGatePlus").toAbsolutePath().normalize().toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// Daemon, so a writer still blocked on the pipe cannot keep the JVM alive.
		writer.setDaemon(true);
		writer.start();
		new MessageHandlerAdapter().handleMessage(new ImConnectedMessage());
		assertEquals(LAUNCH, recorded());
		assertEquals(List.of(), dialogs);
	}
}
