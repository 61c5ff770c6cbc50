/*
 * Builds XML text by appending to a public StringBuilder, which can start with the protocol
 * header, and parses XML strings into DOM documents. The tagOpen flag marks a start tag whose
 * closing '>' has not been written yet, so attributes can still follow startElement. Any later
 * text, child element or end tag writes that '>' first. For example,
 * startElement("a").putAttribute("x","1").putText("t").endElement("a") yields <a x="1">t</a>.
 */
package com.veldanor.messenger.common;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Writes an XML document element by element; every call returns the builder so calls chain.
 * endElement(null) closes a start tag that is still open with "/>".
 */
public class XMLBuilder
{
	public StringBuilder builder = new StringBuilder();

	private boolean tagOpen = false;

	public XMLBuilder()
	{
		this(true);
	}

	public XMLBuilder(boolean header)
	{
		if (header) builder.append(NFProtocol.xml_header);
	}

	public XMLBuilder startElement(String name)
	{
		closeTag();
		builder.append('<').append(name);
		tagOpen = true;
		return this;
	}

	public XMLBuilder putAttribute(String name, String value)
	{
		// Writes into the open start tag without checking tagOpen, so it belongs right after
		// startElement or another putAttribute.
		builder.append(' ').append(name).append("=\"").append(escape(value)).append('"');
		return this;
	}

	public XMLBuilder closeElement()
	{
		closeTag();
		return this;
	}

	public XMLBuilder putText(String text)
	{
		closeTag();
		builder.append(escape(text));
		return this;
	}

	public XMLBuilder endElement(String name)
	{
		// Writes "/>" whether or not a tag is open; startElement("b").endElement(null) gives <b/>.
		if (name == null)
		{
			builder.append("/>");
			tagOpen = false;
		}
		else
		{
			closeTag();
			builder.append("</").append(name).append('>');
		}
		return this;
	}

	private void closeTag()
	{
		if (tagOpen) builder.append('>');
		tagOpen = false;
	}

	private static String escape(String value)
	{
		// A null value becomes empty text, so putAttribute("x", null) writes x="".
		if (value == null) return "";
		StringBuilder text = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
			case '<': text.append("&lt;"); break;
			case '>': text.append("&gt;"); break;
			case '&': text.append("&amp;"); break;
			case '"': text.append("&quot;"); break;
			default: text.append(c);
			}
		}
		return text.toString();
	}

	public String toString()
	{
		return builder.toString();
	}

	/** Parses a document; a malformed one throws an unchecked exception. */
	public static Document parseXML(String xml)
	{
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		}
		catch (RuntimeException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			// Checked parser failures such as a SAX error are wrapped unchecked; runtime
			// exceptions pass through unchanged above.
			throw new IllegalArgumentException(ex.getMessage(), ex);
		}
	}
}
