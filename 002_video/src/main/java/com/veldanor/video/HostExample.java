package com.veldanor.video;

import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.messages.MessageHandler;
import com.ibm.collaboration.realtime.messages.im.ImConnectedMessage;
import com.ibm.collaboration.realtime.notifications.AnnouncementService;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.servicehub.ServiceHub;
import com.ibm.rcp.realtime.livenames.LiveNameSelection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import kr.lanvalia.emateon.dispatcher.Broker;
import kr.lanvalia.emateon.dispatcher.OrgBuddies;
import kr.lanvalia.emateon.util.Util;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IActionDelegate;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Example start: does the Sametime host's part for the video plug-in, as no Sametime client runs here, and the
 * part of the maker's base plug-in beside it (stubs/emateon); it runs what the plug-in's plugin.xml declares.
 */
public class HostExample {

	public static void main(String[] args) throws Exception {
		Display display = new Display();
		// Sametime: the user logs in to the community; the host announces by printing
		CommunityUtil.login("localhost", "CN=12345/OU=Dev/O=Example");
		ServiceHub.registerService(AnnouncementService.SERVICE_TYPE, (AnnouncementService) (text, to, response) ->
				System.out.println("announcement to " + Arrays.toString(to) + ": " + text));
		// the base plug-in: its login, and its organisation chart that knows one colleague
		Util.setLogin("12345", "secret");
		Person kim = new Person() {
			public String toString() {
				return "Kim";
			}
		};
		Broker.getInstance().getOrgBuddies().put("67890", new OrgBuddies(kim,
				Map.of(1001, "CN=67890/OU=Dev/O=Example", 1002, "Kim", 1003, "67890", 1017, "kim@example")));

		for (Element handler : declared("messageHandler"))
			((MessageHandler) create(handler)).handleMessage(new ImConnectedMessage());
		// each toolbar button and context-menu item, with the colleague selected
		StructuredSelection names = new StructuredSelection((LiveNameSelection) () -> () -> "CN=67890/OU=Dev/O=Example");
		for (Element action : declared("action"))
			press(action, names);
		display.dispose();
	}

	/** The elements of plugin.xml with this tag. */
	public static List<Element> declared(String tag) throws Exception {
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(HostExample.class.getResourceAsStream("/plugin.xml")).getElementsByTagName(tag);
		List<Element> elements = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++)
			elements.add((Element) nodes.item(i));
		return elements;
	}

	/** Runs a declared action as the host does: its class with a proxy action of its id and label. */
	public static void press(Element action, ISelection selection) throws Exception {
		IAction proxy = new Action(action.getAttribute("label")) {};
		proxy.setId(action.getAttribute("id"));
		IActionDelegate delegate = (IActionDelegate) create(action);
		delegate.selectionChanged(proxy, selection);
		delegate.run(proxy);
	}

	static Object create(Element element) throws Exception {
		return Class.forName(element.getAttribute("class")).getDeclaredConstructor().newInstance();
	}
}
