/*
 * Parses a conference definition XML, shaped like the sample above the class, into public fields
 * and a list of UserChannelInfo members. It keeps the parsed DOM and renders several XML views
 * with XMLBuilder. Instances must come from getInstance, because only it sets the DOM document and
 * media element that the start-time, media and video-option methods read. Status, times, server
 * address and timer tasks are public fields other code sets. MCU join URLs are read from the
 * properties file at ConferenceServer.propertiesPath on first use and cached per instance.
 */
package com.veldanor.messenger.conference;

import com.veldanor.messenger.common.LogManager;
import com.veldanor.messenger.common.XMLBuilder;

import java.io.FileInputStream;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/*
<conference type="conference" open="true">
	<name>abc group conference</name>
	<description>14시부터 진행됩니다.</description>
	<creator key="1234567890" name="" sip_uri=""/>
	<members>
		<member key="1234567890" name="" mode="1" seat="1"/>
		<member key="2345678901" name="" mode="1" seat="2"/>
	</members>
	<media>
		<audio codec="g.723" kbps="5.3"/>
		<video codec="h.323">
			<manager transport="udp" size="128x96" frame_rate="15" kbps="64"/>
			<member transport="udp" size="176x144" frame_rate="15" kbps="100"/>
		</video>
	</media>
</conference>
*/
public class ConferenceDefinition {
	
	public ChannelSelector channelSelector;
	public String conference_key;
	public String polling_key;
	public String conference_type;
	public String conference_name;
	public String description;
	/**
	 * charge_mode defaults to the member value "1"; getInstance never reads it from the XML.
	 */
	public String charge_mode = charge_member;
	public String creator_key;
	public String creator_name;
	public String creator_uri;
	public String create_time;
	/**
	 * status starts as scheduled, and start_time and end_time stay "0" when the XML lacks those
	 * elements.
	 */
	public String status = status_scheduled;
	public String start_time = "0";
	public String end_time = "0";
	
	public String server_ip;
	public String server_port;
	
	/**
	 * This holds the XML as given; setVideoOption changes only the parsed DOM, not this string.
	 */
	public String conference_definition_xml;
	
	private Document document;
	private Element mediaNode;
	
	public static String status_scheduled = "scheduled";		// 스케쥴된 상태
	public static String status_open = "open";			// 회의 참석가능상태
	public static String status_closed = "closed";		// 회의 종료됨
	public static String status_ready = "ready";
	
	public static String type_conference = "conference";
	public static String type_streaming = "streaming";
	public static String type_mcu = "mcu";
	public static String type_polling = "polling";
	
	public static String charge_manager = "0";
	public static String charge_member = "1";
	
	public UserChannelInfo manager;
	/**
	 * Holds UserChannelInfo objects in the order of the member elements.
	 */
	public Vector membersVector = new Vector();
	
	public ConferenceTimerTask readyTask;
	public ConferenceTimerTask closeTask;
	public ConferenceTimerTask alarmTask;
	public ConferenceTimerTask pollingTask;

	/**
	 * Root tag of the list and status responses.
	 */
	public static String listXML = "list";
	/**
	 * Cached after the first getMediaXML call for an MCU conference, with %key% already filled in;
	 * visitor_url is the visitor counterpart.
	 */
	private String url;
	private String visitor_url;
	
	public static boolean openListFlag = false;
	
	/**
	 * Boolean.valueOf is true only for "true" in any case, so a missing open attribute gives
	 * false.
	 */
	boolean openFlag;
	
	/**
	 * document and mediaNode stay null until getInstance fills them.
	 */
	protected ConferenceDefinition(String key, String xml) {
		this.conference_key = key;
		this.create_time = LogManager.getCurrentDateString();
		this.conference_definition_xml = xml;
		this.openFlag = false;
	}
	
	/**
	 * The name and creator elements are required; without them item(0) is null and a
	 * NullPointerException follows. A missing media element leaves mediaNode null for later calls.
	 */
	public static ConferenceDefinition getInstance(String key, String xml) throws Exception {
		ConferenceDefinition def = new ConferenceDefinition(key, xml);
		def.document = XMLBuilder.parseXML(xml);
		Element conference_node = def.document.getDocumentElement();
		def.openFlag = Boolean.valueOf(conference_node.getAttribute("open"));
		
		def.conference_type = conference_node.getAttribute("type");
		// For polling, the given key moves to polling_key and conference_key becomes the literal
		// "polling", so every polling definition carries that same key.
		if (def.conference_type.equals(type_polling)) {
			def.polling_key = def.conference_key;
			def.conference_key = type_polling;
		}
		
		// getElementsByTagName searches all descendants, so the first element of that tag anywhere
		// in the tree is taken.
		NodeList node_list = conference_node.getElementsByTagName("name");
		def.conference_name = node_list.item(0).getTextContent();
		
		node_list = conference_node.getElementsByTagName("description");
		if (node_list.getLength() > 0)
			def.description = node_list.item(0).getTextContent();
		
		node_list = conference_node.getElementsByTagName("start_time");
		if (node_list.getLength() > 0)
			def.start_time = node_list.item(0).getTextContent();
		
		node_list = conference_node.getElementsByTagName("end_time");
		if (node_list.getLength() > 0)
			def.end_time = node_list.item(0).getTextContent();
		
		node_list = conference_node.getElementsByTagName("creator");
		Element creator_node = (Element)node_list.item(0);
		def.creator_key = creator_node.getAttribute("key");
		def.creator_name = creator_node.getAttribute("name");
		def.creator_uri = creator_node.getAttribute("sip_uri");
		
		// With no members element the list stays empty. A members element without member children
		// instead makes the creator the sole member in manager mode.
		node_list = conference_node.getElementsByTagName("members");
		if (node_list.getLength() > 0) {
			Element member_node = (Element)node_list.item(0);
			node_list = member_node.getElementsByTagName("member");
			if (node_list.getLength() != 0) {
				for (int i=0; i<node_list.getLength(); i++) {
					member_node = (Element)node_list.item(i);
					// The seat attribute of the XML is not read here.
					UserChannelInfo member = new UserChannelInfo(member_node.getAttribute("key"), member_node.getAttribute("mode"));
					member.user_name = member_node.getAttribute("name");
					def.membersVector.addElement(member);
				}
			}
			else {
				// no member entries: the creator becomes the manager
				UserChannelInfo member = new UserChannelInfo(def.creator_key, UserChannelInfo.managerMode);
				member.user_name = def.creator_name;
				def.membersVector.addElement(member);
			}
		}
		
		node_list = conference_node.getElementsByTagName("media");
		def.mediaNode = (Element)node_list.item(0);
		
		return def;
	}
	
	/**
	 * Returns the start_time text when present. Otherwise it returns "0" when there is no members
	 * element or user_key is a listed member, and the current time in milliseconds otherwise.
	 */
	public String getStartTime(String user_key) {
		
		// The live DOM is read and start_time text is returned unchanged. For example, with no
		// start_time and member keys A and B, key A gets "0" while key C gets the current
		// milliseconds.
		NodeList node_list = document.getElementsByTagName("start_time");
		if (node_list.getLength() > 0) {
			Element start_node = (Element)node_list.item(0);
			return start_node.getTextContent();
		}
		else {
			
			node_list = document.getElementsByTagName("members");
			if (node_list.getLength() == 0)
				return "0";
			
			Element member_node = (Element)node_list.item(0);
			node_list = member_node.getElementsByTagName("member");
			for (int i=0; i<node_list.getLength(); i++) {
				Element node = (Element)node_list.item(i);
				if (node.getAttribute("key").equals(user_key))
					return "0";
			}
				return String.valueOf(System.currentTimeMillis());
			
		}
	}
	
	/**
	 * parseLong throws NumberFormatException on non-numeric text; a missing element gives 0.
	 */
	public long getStartTime() {
		NodeList node_list = document.getElementsByTagName("start_time");
		if (node_list.getLength() > 0) {
			Element start_node = (Element)node_list.item(0);
			return Long.parseLong(start_node.getTextContent());
		}
		else
			return 0;
	}
	
	/**
	 * Linear search that returns the first member with an equal key, or null if none match.
	 */
	public UserChannelInfo getMember(String key) {
		for (int i=0; i<membersVector.size(); i++) {
			UserChannelInfo user = (UserChannelInfo)membersVector.elementAt(i);
			if (user.user_key.equals(key))
				return (UserChannelInfo)membersVector.elementAt(i);
		}
		return null;
	}
	
	public boolean hasMember(String key) {
		return getMember(key) != null;
	}
	
	/**
	 * Wraps this one conference entry in a list root element.
	 */
	public String getListXML() {
		XMLBuilder xb = new XMLBuilder();
		xb.startElement(listXML).closeElement();
		appendListXML(xb);	
		xb.endElement(listXML);
		return xb.toString();
	}
	
	/**
	 * Writes current field values, so status, times and server reflect runtime changes rather than
	 * the original XML.
	 */
	public void appendListXML(XMLBuilder xb) {
		xb.startElement("conference").
				putAttribute("key", conference_key).
				putAttribute("type", conference_type).
				putAttribute("open", String.valueOf(openFlag)).
				closeElement();
		xb.startElement("name").putText(conference_name).endElement("name");
		xb.startElement("creator").
				putAttribute("key", creator_key).
				putAttribute("name", creator_name).
				endElement(null);
		xb.startElement("status").putText(status).endElement("status");
		xb.startElement("start_time").putText(start_time).endElement("start_time");
		xb.startElement("end_time").putText(end_time).endElement("end_time");
		
		xb.startElement("server").
				putAttribute("ip", server_ip).
				putAttribute("port", server_port).
				endElement(null);
		
		xb.endElement("conference");
	}
	
	/**
	 * Takes the first element of that tag under media; a missing element throws, and a missing
	 * attribute gives an empty string.
	 */
	public String getMediaTransport(String media) {
		
		NodeList node_list = mediaNode.getElementsByTagName(media);
		Element node = (Element)node_list.item(0);
		return node.getAttribute("transport");
	}
	
	/**
	 * Reports only the key and status, wrapped in the list root.
	 */
	public String getStatusXML() {
		XMLBuilder xb = new XMLBuilder();
		xb.startElement(listXML).closeElement();
		xb.startElement("conference").putAttribute("key", conference_key).closeElement();
		xb.startElement("status").putText(status).endElement("status");
		xb.endElement("conference");
		xb.endElement(listXML);
		return xb.toString();
	}
	
	/**
	 * Needs a media element; its audio and video elements and the video manager and member
	 * children are optional.
	 */
	public String getMediaXML(UserChannelInfo user) {
		
		NodeList node_list = null;
		node_list = mediaNode.getElementsByTagName("audio");
		Element audio_node = (Element)node_list.item(0);
		node_list = mediaNode.getElementsByTagName("video");
		Element video_node = (Element)node_list.item(0);
		// The manager and member tags are searched anywhere under media, not only inside video.
		node_list = mediaNode.getElementsByTagName("manager");
		Element manager_video_node = (Element)node_list.item(0);
		node_list = mediaNode.getElementsByTagName("member");
		Element member_video_node = (Element)node_list.item(0);
		
		XMLBuilder xb = new XMLBuilder();
		xb.startElement("conference").putAttribute("type", conference_type);
		// The url attribute is added only for MCU conferences with a user given. Visitors use
		// mcu.visitor.url and every other mode uses mcu.url.
		if (conference_type.equals(type_mcu) && user != null) {
			if (!user.user_mode.equals(UserChannelInfo.visitorMode)) {
				if (url == null)
					url = getURL("mcu.url").replaceFirst("%key%", conference_key.substring(0, conference_key.indexOf('@')));
				xb.putAttribute("url", url.replaceFirst("%username%", user.user_name));
			}
			else {
				if (visitor_url == null)
					visitor_url = getURL("mcu.visitor.url").replaceFirst("%key%", conference_key.substring(0, conference_key.indexOf('@')));
				xb.putAttribute("url", visitor_url.replaceFirst("%username%", user.user_name));
			}
		}
		xb.closeElement();
		
		xb.startElement("media").closeElement();
		if (audio_node != null)
			xb.startElement("audio").
				putAttribute("codec", audio_node.getAttribute("codec")).
				putAttribute("kbps", audio_node.getAttribute("kbps")).
				endElement(null);
		// The video element wraps manager and member only when it exists; otherwise they are
		// written directly under media.
		if (video_node != null)
			xb.startElement("video").
				putAttribute("codec", video_node.getAttribute("codec")).
				closeElement();
		if (manager_video_node != null)
			xb.startElement("manager").
				putAttribute("size", manager_video_node.getAttribute("size")).
				putAttribute("frame_rate", manager_video_node.getAttribute("frame_rate")).
				putAttribute("kbps", manager_video_node.getAttribute("kbps")).
				endElement(null);
		if (member_video_node != null)
			xb.startElement("member").
				putAttribute("size", member_video_node.getAttribute("size")).
				putAttribute("frame_rate", member_video_node.getAttribute("frame_rate")).
				putAttribute("kbps", member_video_node.getAttribute("kbps")).
				endElement(null);
		if (video_node != null)
			xb.endElement("video");
		xb.endElement("media");
		
		xb.endElement("conference");
		return xb.toString();
	}
	
	/**
	 * A null user lists every member; otherwise only the given user is listed.
	 */
	public String getMemberXML(UserChannelInfo user) {
		
		if (user == null) {
			XMLBuilder xb = new XMLBuilder();
			xb.startElement("conference").putAttribute("type", conference_type).closeElement();
			xb.startElement("members").closeElement();
			for (int i=0; i<membersVector.size(); i++) {
				UserChannelInfo member = (UserChannelInfo)membersVector.elementAt(i);
				getMemberXML(member, xb);
			}
			xb.endElement("members");
			xb.endElement("conference");
			return xb.toString();		
		}
		else {
			XMLBuilder xb = new XMLBuilder();
			xb.startElement("conference").putAttribute("type", conference_type).closeElement();
			xb.startElement("members").closeElement();
			getMemberXML(user, xb);
			xb.endElement("members");
			xb.endElement("conference");
			return xb.toString();
		}
	}
	
	private void getMemberXML(UserChannelInfo user, XMLBuilder xb) {
		xb.startElement("member");
		xb.putAttribute("key", user.user_key);
		xb.putAttribute("name", user.user_name);
		xb.putAttribute("mode", user.user_mode);
		// The seat is left out for polling conferences.
		if (!conference_type.equals(type_polling))
			xb.putAttribute("seat", user.seat_number);
		xb.closeElement();
		
		// The ssrc child is written only when the user's channel is non-null.
		if (user.channel != null) {
			xb.startElement("ssrc");
			xb.putAttribute("audio", String.valueOf(user.audio_ssrc));
			xb.putAttribute("audioflag", String.valueOf(user.audioFlag));
			xb.putAttribute("video", String.valueOf(user.video_ssrc));
			xb.putAttribute("videoflag", String.valueOf(user.videoFlag));
			xb.endElement(null);
		}
		
		xb.endElement("member");
	}
	
	/**
	 * Edits the member element under the first video element, which must exist. An empty string
	 * leaves that attribute unchanged, and later getMediaXML output shows the new values.
	 */
	public void setVideoOption(String frame_rate, String kbps) {
		NodeList node_list = mediaNode.getElementsByTagName("video");
		Element video_node = (Element)node_list.item(0);
		node_list = video_node.getElementsByTagName("member");
		Element member_node = (Element)node_list.item(0);
		
	    if(frame_rate.length() > 0) {
	    	member_node.setAttribute("frame_rate", frame_rate);
	    }
	    if (kbps.length() > 0) {
	    	member_node.setAttribute("kbps", kbps);
	    }
	}

	/**
	 * Returns the first member in list order whose mode equals managerMode, or null.
	 */
	public UserChannelInfo getManager() {
		for (int i=0; i<membersVector.size(); i++) {
			UserChannelInfo user = (UserChannelInfo)membersVector.elementAt(i);
			if (user.user_mode.equals(UserChannelInfo.managerMode))
				return user;
		}
		return null;
	}
	
	/**
	 * The properties file is reloaded on every call. A missing key gives null, and any exception
	 * is printed and also gives null.
	 */
	public static String getURL(String key) {
		
		try {
			Properties p = new Properties();
			FileInputStream fis = new FileInputStream(ConferenceServer.propertiesPath);
			p.load(fis);
	    	fis.close();
	    	return p.getProperty(key);
		}catch(Exception e) {
			e.printStackTrace();
			return null;
		}
		
	}
}
