package com.veldanor.video;

import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.messages.im.ImConnectedMessage;
import com.ibm.collaboration.realtime.notifications.AnnouncementService;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.servicehub.ServiceHub;
import com.ibm.rcp.realtime.livenames.LiveNameSelection;

import java.util.Arrays;
import java.util.Map;

import kr.lanvalia.emateon.dispatcher.Broker;
import kr.lanvalia.emateon.dispatcher.OrgBuddies;
import kr.lanvalia.emateon.util.Util;
import kr.lanvalia.emateon.video.AbstractObjectActionDelegate;
import kr.lanvalia.emateon.video.ActionIcon;
import kr.lanvalia.emateon.video.ContextMenuBroadCast;
import kr.lanvalia.emateon.video.ContextMenuChat;
import kr.lanvalia.emateon.video.ContextMenuVideo;
import kr.lanvalia.emateon.video.MessageHandlerAdapter;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;

/** Example start: does the Sametime host's part for the video plug-in, as no Sametime client runs here. */
public class HostExample {

	public static void main(String[] args) {
		Display display = new Display();
		// the user logs in; the organisation chart knows one colleague; the host announces by printing
		CommunityUtil.login("localhost", "CN=12345/OU=Dev/O=Example");
		Util.setLogin("12345", "secret");
		Person kim = new Person() {
			public String toString() {
				return "Kim";
			}
		};
		Broker.getInstance().getOrgBuddies().put("67890", new OrgBuddies(kim,
				Map.of(1001, "CN=67890/OU=Dev/O=Example", 1002, "Kim", 1003, "67890", 1017, "kim@example")));
		ServiceHub.registerService(AnnouncementService.SERVICE_TYPE, (AnnouncementService) (text, to, response) ->
				System.out.println("announcement to " + Arrays.toString(to) + ": " + text));

		new MessageHandlerAdapter().handleMessage(new ImConnectedMessage());

		IAction toolbar = new Action() {};
		toolbar.setId("kr.lanvalia.emateon.video.call");
		new ActionIcon().run(toolbar);

		StructuredSelection names = new StructuredSelection((LiveNameSelection) () -> () -> "CN=67890/OU=Dev/O=Example");
		for (AbstractObjectActionDelegate menu : new AbstractObjectActionDelegate[] {
				new ContextMenuVideo(), new ContextMenuChat(), new ContextMenuBroadCast()}) {
			IAction item = new Action() {};
			menu.selectionChanged(item, names);
			menu.run(item);
		}
		display.dispose();
	}
}
