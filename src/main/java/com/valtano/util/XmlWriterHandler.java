/*
 * Serializes a stream of SAX events back to XML text on a Writer. Namespace declarations arrive
 * through startPrefixMapping before their element and wait in pendingNamespaces until startElement
 * writes them as xmlns attributes. Text and attribute values are escaped as they pass. Every
 * element is written as a start tag and an end tag, never self-closed. Writer IOExceptions are
 * rethrown as SAXException, and endDocument flushes the writer without closing it.
 */
package com.valtano.util;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX ContentHandler that writes the events it receives back as XML text.
 */
public class XmlWriterHandler extends DefaultHandler
{
    private final Writer out;
    private boolean ignoreWhitespace;
    private boolean suppressNamespaces;
    // prefix, uri pairs declared for the next element
    private final List pendingNamespaces = new ArrayList();

    public XmlWriterHandler(Writer out)
    {
        this.out = out;
    }

    /**
     * Drops text that is only white space.
     */
    public void setIgnoreWhitespace(boolean ignoreWhitespace)
    {
        this.ignoreWhitespace = ignoreWhitespace;
    }

    /**
     * Leaves the namespace declarations out.
     */
    public void setSuppressNamespaces(boolean suppressNamespaces)
    {
        this.suppressNamespaces = suppressNamespaces;
    }

    public void startPrefixMapping(String prefix, String uri)
    {
        // Prefix and uri go in as consecutive entries, so the list always holds an even count and
        // is read in pairs.
        pendingNamespaces.add(prefix);
        pendingNamespaces.add(uri);
    }

    public void startElement(String uri, String localName, String qName, Attributes atts)
        throws SAXException
    {
        StringBuffer tag = new StringBuffer("<").append(qName);
        if (!suppressNamespaces) {
            for (int i = 0; i < pendingNamespaces.size(); i += 2) {
                String prefix = (String) pendingNamespaces.get(i);
                // An empty prefix declares the default namespace: prefix "" with uri u gives
                // xmlns="u", and prefix p gives xmlns:p="u".
                tag.append(prefix.length() == 0 ? " xmlns" : " xmlns:" + prefix);
                tag.append("=\"").append(escape((String) pendingNamespaces.get(i + 1), true)).append('"');
            }
        }
        // Cleared even when declarations are suppressed, so they never attach to a later element.
        pendingNamespaces.clear();
        for (int i = 0; i < atts.getLength(); i++) {
            tag.append(' ').append(atts.getQName(i)).append("=\"");
            tag.append(escape(atts.getValue(i), true)).append('"');
        }
        write(tag.append('>').toString());
    }

    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        write("</" + qName + ">");
    }

    public void characters(char[] ch, int start, int length) throws SAXException
    {
        String text = new String(ch, start, length);
        // The test applies to each chunk the parser delivers, not to the whole text between two
        // tags.
        if (ignoreWhitespace && text.trim().length() == 0)
            return;
        write(escape(text, false));
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
    {
        // Routed through characters so that the ignoreWhitespace setting covers it as well.
        characters(ch, start, length);
    }

    public void processingInstruction(String target, String data) throws SAXException
    {
        // Empty data gives <?target?> without a trailing blank.
        write("<?" + target + (data.length() > 0 ? " " + data : "") + "?>");
    }

    public void endDocument() throws SAXException
    {
        try {
            out.flush();
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    private void write(String text) throws SAXException
    {
        try {
            out.write(text);
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    /**
     * Quotes are escaped only in attribute values, which are always written in double quotes, and
     * apostrophes are left alone. For example a<b&"c" in an attribute becomes
     * a&lt;b&amp;&quot;c&quot;.
     */
    private static String escape(String text, boolean inAttribute)
    {
        StringBuffer result = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '&')
                result.append("&amp;");
            else if (c == '<')
                result.append("&lt;");
            else if (c == '>')
                result.append("&gt;");
            else if (c == '"' && inAttribute)
                result.append("&quot;");
            else
                result.append(c);
        }
        return result.toString();
    }
}
