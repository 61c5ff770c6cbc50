/*
 * Checks that XMLBuilder output carries the protocol header, escapes markup characters in
 * attributes and text, and parses back through parseXML, which throws on malformed input.
 */
package com.veldanor.messenger.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLBuilderTest
{
	@Test
	public void builtDocumentParsesBack()
	{
		XMLBuilder builder = new XMLBuilder();
		builder.startElement("presence").closeElement();
		builder.startElement("resource").putAttribute("key", "a<\"&>").putAttribute("name", null).endElement(null);
		builder.startElement("name").putText("x & y").endElement("name");
		builder.endElement("presence");
		assertTrue(builder.toString().startsWith(NFProtocol.xml_header));

		Document document = XMLBuilder.parseXML(builder.toString());
		Element resource = (Element) document.getElementsByTagName("resource").item(0);
		assertEquals("a<\"&>", resource.getAttribute("key"));
		// getAttribute also gives an empty string for an absent attribute, so a null value only
		// has to leave the document well-formed.
		assertEquals("", resource.getAttribute("name"));
		assertEquals("x & y", document.getElementsByTagName("name").item(0).getTextContent());
		// Without the header, an element ended with null closes itself.
		assertEquals("<a/>", new XMLBuilder(false).startElement("a").endElement(null).toString());
	}

	@Test(expected = RuntimeException.class)
	public void malformedDocumentThrows()
	{
		XMLBuilder.parseXML("<a><b></a>");
	}
}
