/*
 * Converts between an organization XML document and a Swing tree of XMLNode subclasses. loadXML
 * parses a string and getXMLNode recursively maps each element to an OrganizationNode, a GroupNode
 * or a UserNode. The static writeXML walks the tree back out through each subclass's writeXML.
 * getGroupNode, isLeaf and hasChild support tree editing by finding the group that holds a
 * selection and by checking for duplicate users.
 */
package com.veldanor.messenger.manager.panel;

import com.veldanor.messenger.common.XMLBuilder;
import com.veldanor.messenger.manager.SoftPhoneManagerFrame;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLNode extends DefaultMutableTreeNode {
    public String name;

    public static Hashtable userTable = new Hashtable();

    /**
     * Recursive. A null element yields a childless OrganizationNode named from "static.top_group",
     * falling back to "Top Group". An element named "organization" maps to OrganizationNode,
     * "group" maps to GroupNode, and any other name maps to UserNode.
     */
    public static XMLNode getXMLNode(Element element) {
        if (element == null) {
            return new OrganizationNode();
        }

        XMLNode xmlNode = null;
        if (element.getNodeName().equals("organization")) {
            xmlNode = new OrganizationNode(element);
        }
        else if (element.getNodeName().equals("group")) {
            xmlNode = new GroupNode(element);
        }
        else {
            xmlNode = new UserNode(element);
        }

        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            // Skips non-element children, such as the whitespace text between tags, so only
            // elements become tree nodes.
            if (nodes.item(i) instanceof Element == false) {
                continue;
            }

            Element childElement = (Element) nodes.item(i);
            XMLNode childNode = XMLNode.getXMLNode(childElement);
            xmlNode.add(childNode);
        }
        return xmlNode;
    }

    /**
     * Returns null if parsing or tree building throws. The exception is printed.
     */
    public static XMLNode loadXML(String xml) {
        try {
            Element root = null;
            Document document = XMLBuilder.parseXML(xml);
            root = document.getDocumentElement();

            return XMLNode.getXMLNode(root);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null if writing throws. Otherwise it returns the XMLBuilder text produced by the
     * root's writeXML override.
     */
    public static String writeXML(XMLNode xmlNode) {
        try {
            XMLBuilder xmlBuilder = new XMLBuilder();
            xmlNode.writeXML(xmlBuilder);

            return xmlBuilder.toString();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * When a user is selected, the path is moved up one level so its parent is returned. A group
     * or organization is returned as is. A UserNode path must therefore have a parent.
     */
    public static XMLNode getGroupNode(TreePath treePath) {
        XMLNode groupNode = (XMLNode) treePath.getLastPathComponent();
        if (groupNode instanceof UserNode) {
            treePath = treePath.getParentPath();
            groupNode = (XMLNode) treePath.getLastPathComponent();
        }
        return groupNode;
    }

    /**
     * The base class writes nothing. Each subclass supplies its own element.
     */
    protected void writeXML(XMLBuilder xmlBuilder) {
    }

    /**
     * Only user nodes are leaves, so an empty group or organization still shows as an expandable
     * branch.
     */
    public boolean isLeaf() {
        if (this instanceof UserNode) {
            return true;
        }
        return false;
    }

    /**
     * Compares by key against direct children only. For example, a group holding a user with key
     * "a" returns true for UserNode("a"), but a user nested deeper is not found. The method
     * returns false when the node to insert is not a user or when this node is itself a user.
     */
    public boolean hasChild(XMLNode insertNode) {
        if (insertNode instanceof UserNode == false ||
            this instanceof UserNode) {
            return false;
        }

        Enumeration e = children();
        while (e.hasMoreElements()) {
            XMLNode childNode = (XMLNode) e.nextElement();
            if (childNode instanceof UserNode == false) {
                continue;
            }

            if (((UserNode)insertNode).key.equals(((UserNode)childNode).key) == true)
                return true;
        }

        return false;
    }

    static final class OrganizationNode extends XMLNode {
        public OrganizationNode() {
            name = SoftPhoneManagerFrame.getPropertyString("static.top_group",
                "Top Group");
        }

        public OrganizationNode(Element element) {
            this.name = element.getAttribute("name");
        }

        public String toString() {
            return name;
        }

        /**
         * Children are written between closeElement and endElement, so they nest inside the
         * organization element. GroupNode follows the same pattern.
         */
        public void writeXML(XMLBuilder xmlBuilder) {
            xmlBuilder.startElement("organization");
            xmlBuilder.putAttribute("name", name);
            xmlBuilder.closeElement();

            for (int i = 0; i < getChildCount(); i++) {
                XMLNode xmlNode = (XMLNode) getChildAt(i);
                xmlNode.writeXML(xmlBuilder);
            }
            xmlBuilder.endElement("organization");
        }
    }

    static final class GroupNode extends XMLNode {
        public GroupNode() {
            name = SoftPhoneManagerFrame.getPropertyString("static.new_group",
                "New Group");
        }

        public GroupNode(Element element) {
            this.name = element.getAttribute("name");
        }

        public String toString() {
            return name;
        }

        public void writeXML(XMLBuilder xmlBuilder) {
            xmlBuilder.startElement("group");
            xmlBuilder.putAttribute("name", name);
            xmlBuilder.closeElement();

            for (int i = 0; i < getChildCount(); i++) {
                XMLNode xmlNode = (XMLNode) getChildAt(i);
                xmlNode.writeXML(xmlBuilder);
            }
            xmlBuilder.endElement("group");
        }
    }

    /**
     * Written out as a "resource" element, which getXMLNode reads back as a UserNode because any
     * name other than organization or group becomes a user.
     */
    static final class UserNode extends XMLNode {
        public String key;
        public String org_name;

        /**
         * Leaves org_name null, so toString returns null until org_name is set.
         */
        public UserNode(String key) {
            this.key = key;
        }

        public UserNode(Element element) {
            this.key = element.getAttribute("key");
            this.org_name = element.getAttribute("org_name");
        }

        public String toString() {
            return org_name;
        }

        /**
         * Writes only key and org_name. Any children added to a UserNode are not written.
         */
        public void writeXML(XMLBuilder xmlBuilder) {
            xmlBuilder.startElement("resource");
            xmlBuilder.putAttribute("key", key);
            xmlBuilder.putAttribute("org_name", org_name);
            xmlBuilder.endElement(null);
        }
    }

}
