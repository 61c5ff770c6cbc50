/*
 * Keeps the organization tree from ini/organization.xml as a shared static DOM document, with
 * elementTable mapping each resource key to its element. loadXML builds both, creating a default
 * file when none exists and filling resources from the active users. updateXML and deleteXML then
 * change every element sharing a key through the anchor chain, and getXML writes a subtree through
 * an XMLBuilder. loadXML must run before any lookup, since the other methods read document and
 * elementTable. A second part turns a comma-separated file into a group tree and writes it as XML
 * from main.
 */
package com.veldanor.messenger.database;

import com.veldanor.messenger.SessionManager;
import com.veldanor.messenger.common.XMLBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DBOrganization
{
    /**
     * Both fields are replaced on each loadXML call, so earlier Element references point into the
     * old tree.
     */
    private static Document document;
    private static Hashtable elementTable;
    /**
     * User data key under which a resource element holds the element registered before it with the
     * same key.
     */
    private static final String anchor = "anchor";
    /**
     * Relative path, so it is resolved against the working directory.
     */
    private static final String xmlPath = "ini" + File.separator + "organization.xml";
    
    /**
     * Builds the document from the file, then keeps only resources whose key is an active user,
     * filling their contact attributes from that user.
     */
    public static synchronized void loadXML(DBManager dbm)
    {
        try
        {
            String sep = System.getProperty("line.separator");
            
            File file = new File(xmlPath);
            if (!file.exists())
            {
                // A missing file is created holding an empty organization element named "top
                // group", so the parse below always has a root.
                file.createNewFile();
                
                OutputStreamWriter os = new OutputStreamWriter(
                    new FileOutputStream(file), "UTF-8");
                
                os.write("<?xml version=\"1.0\"?>\n" 
                        + sep
                        + "<organization name=\"top group\">" 
                        + sep
                        + "</organization>");
                
                os.close();
            }
            
            // The text is read back through getXML, so a new file and an existing one take the
            // same path.
            String xmlText = getXML();
            document = XMLBuilder.parseXML(xmlText);
            
            // The table is looked up by resource key and its values are cast to DBUser in
            // hashElement.
            Hashtable t = dbm.getActiveDBUsers();
            elementTable = new Hashtable();
            
            hashElement(document.getDocumentElement(), t);
        } catch (Exception e)
        {
            // On failure the trace is printed and the method returns; fields keep whatever was
            // assigned before the failure.
            e.printStackTrace();
        }
    }
    
    /**
     * Parses text supplied by the caller and indexes it without a user table, so no resource is
     * removed and no attribute is overwritten.
     */
    public static synchronized void loadXML(String content)
    {
        try
        {
            document = XMLBuilder.parseXML(content);
            
            elementTable = new Hashtable();
            hashElement(document.getDocumentElement(), null);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Walks the tree depth first; elements other than resource are only descended into, and each
     * resource is registered in elementTable under its key.
     */
    private static void hashElement(Element element, Hashtable table)
    {
        String tag = element.getNodeName();
        if (!tag.equals("resource"))
        {
            NodeList childList = element.getChildNodes();
            for (int i = 0; i < childList.getLength(); i++)
            {
                Node node = childList.item(i);
                if (node instanceof Element)
                {
                    hashElement((Element)node, table);
                    // a removed resource shifts the live list: read this index again
                    if (node.getParentNode() == null)
                        i--;
                }
            }
            
            return;
        }
        
        // resource
        String key = element.getAttribute("key");
        
        // With a user table, a resource whose key is not an active user is removed from the
        // document instead of being registered.
        if ( table != null )
        {
            DBUser user = (DBUser)table.get(key);
            if ( user == null )
            {
                System.out.println("Organization User Not Found : " + key);
                element.getParentNode().removeChild(element);
                return;
            }
    
            // Every kept resource starts offline; status changes later come through
            // updateXML(String, String).
            element.setAttribute("status", SessionManager.OffLine);
    
            element.setAttribute("sip_uri", user.sip_tel);
            element.setAttribute(DBUser.HOME, user.home);
            element.setAttribute(DBUser.OFFICE, user.office);
            element.setAttribute(DBUser.HANDPHONE, user.handphone);
            element.setAttribute(DBUser.MAIL, user.mail);
        }
        
        // elements sharing the same key are chained through the anchor user data
        Element e = (Element)elementTable.put(key, element);
        // Each new element points at the one it replaced, so the table holds the newest and the
        // chain runs back to the oldest. With key k in three places, the table gives the third,
        // whose anchor is the second, whose anchor is the first.
        if (e != null)
            element.setUserData(anchor, e, null);
    }
    
    /**
     * Returns the newest element for the key, or null if the key was never indexed.
     */
    public static Element getElement(String userKey)
    {
        return (Element)elementTable.get(userKey);
    }
    
    /**
     * Overwrites the file with the given text as UTF-8; the in-memory document is left unchanged
     * until loadXML runs again.
     */
    public static void saveXML(String xmlText)
    {   
        try
        {
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(xmlPath), "UTF-8"));
            
            bw.write(xmlText);
            bw.close();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public static synchronized void updateXML(String userResource, String status)
    {   
        // An unknown key is ignored; otherwise every element in the anchor chain gets the same
        // status.
        Element element = (Element)elementTable.get(userResource);
        if (element == null)
            return;
        
        do
        {
            element.setAttribute("status", status);
    
            element = (Element)element.getUserData(anchor);
        } while (element != null);
    }
    
    public static synchronized void updateXML(DBUser user)
    {   
        Element element = (Element)elementTable.get(user.user);
        if (element == null)
            return;
        
        // An empty or blank sip_tel falls back to the user key, and the change is written into the
        // caller's DBUser object.
        if ( user.sip_tel == null || user.sip_tel.trim().length() == 0 )
            user.sip_tel = user.user;
        
        do
        {
            // Only null fields are skipped, so the empty-string defaults of DBUser overwrite
            // attributes with "".
            if (user.name != null)
                element.setAttribute("name", user.name);
            
            if (user.sip_tel != null)
                element.setAttribute("sip_uri", user.sip_tel);
            
            if (user.home != null)
                element.setAttribute(DBUser.HOME, user.home);
            
            if (user.office != null)
                element.setAttribute(DBUser.OFFICE, user.office);
            
            if (user.handphone != null)
                element.setAttribute(DBUser.HANDPHONE, user.handphone);
            
            if (user.mail != null)
                element.setAttribute(DBUser.MAIL, user.mail);
            
            element = (Element)element.getUserData(anchor);
        } while (element != null);
    }
    
    public static synchronized void deleteXML(String userResource)
    {   
        Element element = (Element)elementTable.get(userResource);
        if ( element == null )
            return;
        
        // Each element in the chain is detached from its parent; user data stays on detached
        // nodes, so the anchor can still be read after removal.
        do
        {
            Node node = element.getParentNode();
            node.removeChild(element);
    
            element = (Element)element.getUserData(anchor);
        } while (element != null);
    }
    
    public static String getXML()
    {
        try
        {
            FileInputStream fi = new FileInputStream(xmlPath);
            // The buffer is sized from available() and filled by repeated reads, then decoded as
            // UTF-8.
            byte[] buf = new byte[fi.available()];
            int len = 0;
            while (len < buf.length)
                len += fi.read(buf);
            
            fi.close();
            
            String s = new String(buf, "UTF-8");
            // Text before the XML declaration is cut off; if the declaration is missing or already
            // first, the text is kept whole.
            int i = s.indexOf("<?xml version=\"1.0\"?>\n");
            if (i > 0)
                s = s.substring(i);
            
            return s;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        
        // On any read error the trace is printed and null is returned.
        return null;
    }
    
    /**
     * Writes the top-level group holding the given resource as an organization element named after
     * that group, with all its children, and returns that name; a null or unmatched key gives the
     * whole document.
     */
    public synchronized static String getXML(String userResource,
        XMLBuilder xb)
    {   
        Element root = findRootElement(userResource);
        String top_group = root.getAttribute("name");
        
        xb.startElement("organization");
        xb.putAttribute("name", top_group).closeElement();
        
        NodeList childList = root.getChildNodes();
        for (int i = 0; i < childList.getLength(); i++)
        {
            if ( childList.item(i) instanceof Element )
            {
                Element child = (Element)childList.item(i);
                getXML(child, xb);
            }
        }
        
        xb.endElement("organization");
        
        return top_group;
    }

    public synchronized static String getTopGroup(String userResource)
    {   
        Element root = findRootElement(userResource);
        String top_group = root.getAttribute("name");
        
        return top_group;
    }

    /**
     * Groups are written with their name only and descended into; a resource is written with its
     * key, org_name, status, sip_uri and the four contact attributes, then closed with
     * endElement(null).
     */
    private static void getXML(Element element, XMLBuilder xb)
    {
        String tag = element.getNodeName();
        if (!tag.equals("resource"))
        {
            xb.startElement(tag);
            xb.putAttribute("name", element.getAttribute("name"))
                .closeElement();

            NodeList childList = element.getChildNodes();
            for (int i = 0; i < childList.getLength(); i++)
            {
                if ( childList.item(i) instanceof Element )
                {
                    Element node = (Element)childList.item(i);
                    getXML(node, xb);
                }
            }
    
            xb.endElement(tag);
            
            return;
        }
        
        xb.startElement(tag);
        xb.putAttribute("key", element.getAttribute("key"));
        xb.putAttribute(DBUser.ORG_NAME, element.getAttribute(DBUser.ORG_NAME));
        xb.putAttribute("status", element.getAttribute("status"));
        xb.putAttribute("sip_uri", element.getAttribute("sip_uri"));
        xb.putAttribute(DBUser.HOME, element.getAttribute(DBUser.HOME));
        xb.putAttribute(DBUser.OFFICE, element.getAttribute(DBUser.OFFICE));
        xb.putAttribute(DBUser.HANDPHONE, element.getAttribute(DBUser.HANDPHONE));
        xb.putAttribute(DBUser.MAIL, element.getAttribute(DBUser.MAIL));
        xb.endElement(null);
    }

    /**
     * Finds the first resource with the given key and climbs to its ancestor just below the
     * document element. With organization > A > B > resource k, the result is group A.
     */
    private static Element findRootElement(String userResource)
    {
        if ( userResource == null )
            return document.getDocumentElement();
        
        NodeList nodeList = document.getElementsByTagName("resource");
        
        Node root = document.getDocumentElement();
        
        for ( int i = 0; i < nodeList.getLength(); i ++ )
        {
            Element node = (Element)nodeList.item(i);
            String resource = node.getAttribute("key");
            if ( resource.equals(userResource) )
            {
                // climb to the group directly below the document element
                Node parent = node.getParentNode();
                // The second test stops the climb when the resource sits directly under the
                // document element; the document element is then returned.
                while ( parent.getParentNode() != document.getDocumentElement() 
                    && parent != document.getDocumentElement() )
                    parent = parent.getParentNode();
                root = parent;
                break;
            }
        }
        
        return (Element)root;
    }
    
    /**
     * In-memory group tree used only by the comma-separated conversion; users are written before
     * subgroups.
     */
    static class Group
    {
        String name;
        Vector groups = new Vector();
        Vector users = new Vector();
        
        /**
         * Find-or-create by name, so lines naming the same group share one Group and keep the
         * first-seen order.
         */
        public Group lookup(String g)
        {   
            for(int i=0; i < groups.size(); i++)
            {
                Group group = (Group)groups.elementAt(i);
                if ( group.name.equals(g) )
                    return group;
            }
            
            Group group = new Group();
            group.name = g;
            groups.addElement(group);
            
            return group;
        }
        
        public String toString()
        {
            // Each line ends with CRLF, and the closing tag follows all users and subgroups.
            String s = new XMLBuilder(false).startElement("group").putAttribute("name", name).closeElement() + "\r\n";
            for(int i=0; i < users.size(); i++)
            {
                User u = (User)users.elementAt(i);
                s += u.toString();
            }
            for(int i=0; i < groups.size(); i++)
            {
                Group g = (Group)groups.elementAt(i);
                s += g.toString();
            }
            
            s += "</group>\r\n";
            
            return s;
        }
    }
    
    static class User
    {
        String key;
        String org_name;
        
        public String toString()
        {
            String s = new XMLBuilder(false).startElement("resource").putAttribute("key", key).putAttribute("org_name", org_name).endElement(null) + "\r\n";
            return s;
        }
    }
    
    Group topGroup;
    /**
     * Cursor into the current line, shared by every parseline call.
     */
    static int pos = 0;

    /**
     * Each line gives six fields: three group levels, the organization name, the resource key and
     * one ignored field. For example, "A,B,,Lee,u1,x" puts user u1 with org_name Lee into group A
     * > B under the top group.
     */
    public static Group parse(String f, String top) throws IOException
    {
        BufferedReader r = new BufferedReader(new FileReader(f));
        
        Group topGroup = new Group();
        topGroup.name = top;
        
        while(true)
        {
            String l = r.readLine();
            if ( l == null )
                break;
            
            String g1 = parseline(l);
            String g2 = parseline(l);
            String g3 = parseline(l);
            String org_name = parseline(l);
            String key = parseline(l);
            // The sixth call reads to the end of the line when no comma follows, which sets pos
            // back to 0 for the next line.
            parseline(l);
            
            Group g = topGroup.lookup(g1);
            // An empty second or third level leaves the user in the higher group.
            if ( g2.length() > 0 )
                g = g.lookup(g2);
            if ( g3.length() > 0 )
                g = g.lookup(g3);
            
            User u = new User();
            u.key = key;
            u.org_name = org_name;
            g.users.addElement(u);
        }
        
        return topGroup;
    }

    // returns the next comma separated field of the line, starting at pos
    public static String parseline(String l)
    {
        // Assigning pos here has no effect, since indexOf replaces it at once.
        int posTok = pos;
        posTok = l.indexOf(',', pos);
        
        String tok;
        // When no comma follows, indexOf gives -1, so the rest of the line is returned and pos
        // becomes 0. For "A,B,,Lee,u1,x", the calls give A, B, "", Lee, u1 and x, and pos ends at
        // 0.
        if ( posTok > 0 )
            tok = l.substring(pos, posTok);
        else
            tok = l.substring(pos);
        
        pos = posTok + 1;
        
        return tok;
    }

    /**
     * Converts orgdata.csv into organization.xml in the working directory, with a fixed top-group
     * name; the root written is a group element, not organization.
     */
    public static void main(String[] args)
    {
        try
        {
            Group topGroup = parse("orgdata.csv", "ExampleCo");
    
            OutputStreamWriter out = new OutputStreamWriter(
                new FileOutputStream("organization.xml"), "UTF-8");
            
            out.write("<?xml version=\"1.0\"?>\n");
            out.write(topGroup.toString());
            out.flush();
            out.close();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
