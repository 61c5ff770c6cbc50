/*
 * Command-line import of users from a CSV file, named by the first argument, into the user
 * database and the organization XML. Database settings come from the server properties. Each line
 * gives key, password and name, then any number of nested group names. After listing the parsed
 * users, it asks twice on standard input: once for the database insert and once for the XML
 * insert. The XML path rebuilds the whole tree and saves it through DBOrganization. Any exception
 * prints its stack trace and exits with status 0.
 */
package com.veldanor.messenger;

import com.veldanor.messenger.common.XMLBuilder;
import com.veldanor.messenger.database.DBManager;
import com.veldanor.messenger.database.DBOrganization;
import com.veldanor.messenger.database.DBUser;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ImportManager {

	public static void main(String[] args)
	{
		BufferedReader br = null;
		
		try{
			Properties p = new Properties();
			
			FileInputStream fis = new FileInputStream(MessengerServer.propertiesPath);
			p.load(fis);
			
			String db_driver = p.getProperty("db.driver");
			String db_url = p.getProperty("db.url");
			
			DBManager db_manager = new DBManager(db_driver, db_url);
			db_manager.open(null, null);
			
			// The organization tree is loaded before the CSV is read, so the new users are merged
			// into the existing groups.
			String xml = DBOrganization.getXML();
			Document document = XMLBuilder.parseXML(xml);
			
			String csv = args[0];
			br = new BufferedReader(new InputStreamReader(new FileInputStream(csv)));

			Vector users = new Vector();
			int loop = 0;

			while(true)
			{
				String line = br.readLine();
				if(line == null) break;

				// strip the UTF-8 byte order mark from the first line
				if(loop++ == 0)
				{
					byte[] data = line.getBytes();
					if(data.length >= 3 && data[0] == -17 && data[1] == -69 && data[2] == -65)
					{
						System.out.println("Microsoft UTF-8 Format");
						line = new String(data, 3, data.length - 3);
					}
				}
				
				// StringTokenizer skips empty fields, so a line like a,,b,c yields three tokens
				// and the fields after the gap shift left.
				StringTokenizer tokenizer = new StringTokenizer(line, ",");
				// a blank line or one without key, password and name holds no user
				if(tokenizer.countTokens() < 3) continue;
				// For u1,pw,name1,Sales,East the user gets key u1, password pw, name name1 and the
				// org path Sales then East.
				ImportUser user = new ImportUser();
				user.key = tokenizer.nextToken().trim();
				user.password = tokenizer.nextToken().trim();
				user.name = tokenizer.nextToken().trim();
				
				Vector groups = new Vector();
				while(tokenizer.hasMoreTokens())
				{
					groups.addElement(tokenizer.nextToken().trim());
				}
				
				user.org_path = new String[groups.size()];
				groups.copyInto(user.org_path);
				
				users.addElement(user);
				System.out.println(user.toString());
			}
			
			br.close();

			System.out.print("Do you want to insert users to DB ? [Y/N]:");
			br = new BufferedReader(new InputStreamReader(System.in));
					
			String input = br.readLine().trim();
			// Any answer other than Y or y skips this step.
			if(input.equalsIgnoreCase("Y"))
			{
				Enumeration e = users.elements();
				while(e.hasMoreElements())
				{
					ImportUser user = (ImportUser)e.nextElement();
					insertDB(db_manager, user);
				}
			}
		
			System.out.print("Do you want to insert users to xml ? [Y/N]:");
			br = new BufferedReader(new InputStreamReader(System.in));
			
			input = br.readLine().trim();
			br.close();
			
			if(input.equalsIgnoreCase("Y"))
			{
				Element topNode = document.getDocumentElement();
				
				Enumeration e = users.elements();
				while(e.hasMoreElements())
				{
					ImportUser user = (ImportUser)e.nextElement();
					insertXML(document, topNode, user, 0);
				}
				
				XMLBuilder xmlBuilder = new XMLBuilder();
				toString(topNode, xmlBuilder);
				
				xml = xmlBuilder.toString();
				DBOrganization.saveXML(xml);
				
				System.out.println("You need to restart the Messenger Server for the organization xml");
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
			System.exit(0);
		}
	}
	
	/**
	 * A failed insert is printed and skipped, so one bad row does not stop the rest.
	 */
	public static void insertDB(DBManager db_manager, ImportUser user)
	{
		try{
			DBUser db_user = new DBUser();
			db_user.user = user.key;
			db_user.password = user.password;
			db_user.name = user.name;
			
			db_manager.insertDBUser(db_user);
			
			System.out.println(user.toString() + " : ok");
		}catch(Exception ex){
			System.out.println(ex.toString() + " : " + user.toString());
		}
	} 
	
	/**
	 * Walks org_path one level per call, finding or creating each group, and adds the user
	 * resource at the last level. For the path Sales, East it recurses from the top element into
	 * Sales, then into East, then adds the resource at level 2.
	 */
	public static void insertXML(Document document, Element element, ImportUser user, int level)
	{
		if(level == user.org_path.length)
		{
			Element userNode = null;
			
			// getElementsByTagName searches all descendants, so a resource with this key anywhere
			// under the target group counts as existing and nothing is added.
			NodeList nodes = element.getElementsByTagName("resource");
			for(int i = 0; i < nodes.getLength(); i++)
			{
				Element child = (Element)nodes.item(i);
				if(child.getAttribute("key").equals(user.key))
				{
					userNode = child;
					System.out.println(user.toString() + " already exists");
					break;
				}
			}
			
			if(userNode != null) return;

			userNode = document.createElement("resource");
			userNode.setAttribute("key", user.key);
			userNode.setAttribute(DBUser.ORG_NAME, user.name);
			element.appendChild(userNode);
			
			System.out.println(user.toString() + " : ok");
			return;
		}

		// level is advanced here so that the recursive call handles the next path segment.
		String group = user.org_path[level++]; 
		Element groupNode = null;
		
		NodeList nodes = element.getChildNodes();
		
		for(int i = 0; i < nodes.getLength(); i++)
		{
			// only the groups directly under this one: a same-named group deeper down is another group
			if(!(nodes.item(i) instanceof Element) || !nodes.item(i).getNodeName().equals("group")) continue;
			Element child = (Element)nodes.item(i);
			if(child.getAttribute("name").equals(group))
			{
				groupNode = child;
				break;
			}
		}
		
		if(groupNode == null)
		{
			groupNode = document.createElement("group");
			groupNode.setAttribute("name", group);
			element.appendChild(groupNode);
		}
		
		insertXML(document, groupNode, user, level);
	}
	
	/**
	 * Rebuilds the XML text from the tree. Every non-resource element, the top one included, is
	 * written with only its name attribute and its element children. A resource is written with
	 * only its key and ORG_NAME attributes, and any other attributes and text are dropped.
	 */
	private static void toString(Element element, XMLBuilder xmlBuilder)
	{
		String name = element.getNodeName();
		if(!name.equals("resource"))
		{
			xmlBuilder.startElement(name);
			xmlBuilder.putAttribute("name", element.getAttribute("name")).closeElement();

			NodeList nodes = element.getChildNodes();
			for(int i = 0; i < nodes.getLength(); i++)
			{
				if(nodes.item(i) instanceof Element)
				{
					Element childElement = (Element)nodes.item(i);
					toString(childElement, xmlBuilder);
				}
			}
			
			xmlBuilder.endElement(name);
			return;
		}
		
		xmlBuilder.startElement(name);
		xmlBuilder.putAttribute("key", element.getAttribute("key"));
		xmlBuilder.putAttribute(DBUser.ORG_NAME, element.getAttribute(DBUser.ORG_NAME));
		xmlBuilder.endElement(null);
	}
	
	static class ImportUser
	{
		public String key;
		public String password;
		public String name;
		
		public String[] org_path;
		
		/**
		 * Prints as key, password, each group followed by a slash, then the name, for example u1,
		 * pw, Sales/East/name1; the password is included.
		 */
		public String toString()
		{
			StringBuilder path = new StringBuilder();
			
			path.append(key).append(", ");
			path.append(password).append(", ");
			for(int i = 0; i < org_path.length; i++)
				path.append(org_path[i]).append("/");
			
			path.append(name);
			
			return path.toString();
		}
	}
}
