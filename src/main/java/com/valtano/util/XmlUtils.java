/*
 * Collects static helpers for parsing XML into DOM or through SAX, normalizing XML text, escaping
 * text, converting between SAX InputSource and JAXP StreamSource or StreamResult, opening readers
 * and streams, and decapitalizing class names. Parser factories are created by class name through
 * a context class loader, and every SAX reader from createXmlReader gets the shared
 * LoggingErrorHandler unless a caller passes another. normalizeXml runs up to two parse passes
 * through XmlWriterHandler, where the first pass's output text becomes the second pass's input.
 * The public constants and stringTable are built once at class load by the XOR routine at the end
 * of the class.
 */
package com.valtano.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URISyntaxException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Misc XML utilities.
 */
public class XmlUtils
{
    // define logger
    // ====================================
    private static final Log log = LogUtils.makeLogger();

    /**
     * parses rawXml and returns its last top-level element
     */
    public static Node parseElement(InputSource rawXml)
        throws IOException, DOMException, SAXException
    {
        // Every top-level child is scanned and the result overwritten each time, so the last
        // element child wins; comments and processing instructions are skipped, and null comes
        // back only when no child is an element.
        Node resultElement = null;
        NodeList childNodes = parseDocument(rawXml).getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++)
        {
            Node child = childNodes.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE)
            {
                resultElement = child;
            }
        }
        return resultElement;
    }

    /**
     * Loads the class through the current thread's context class loader and calls its no-argument
     * constructor; each failure goes to Util.impossible, and null is returned if that call comes
     * back normally.
     */
    private static Object newInstanceOf(String className)
    {
        Object result = null;
        try
        {
            result =
                Thread.currentThread().getContextClassLoader().loadClass(
                        className).newInstance();
        }
        catch (InstantiationException e)
        {
            Util.impossible(e);
        }
        catch (IllegalAccessException e)
        {
            Util.impossible(e);
        }
        catch (ClassNotFoundException e)
        {
            Util.impossible(e);
        }
        return result;
    }

    public static Document parseDocument(InputSource rawXml)
        throws IOException, DOMException, SAXException
    {
        try
        {
            // The factory implementation is fixed by the class name in stringTable[1]; namespace
            // awareness is set before newDocumentBuilder because the builder takes the factory's
            // settings when it is created.
            DocumentBuilderFactory factory = (DocumentBuilderFactory)newInstanceOf(stringTable[1]);
            factory.setNamespaceAware(true);
            DocumentBuilder parser = factory.newDocumentBuilder();
            return parser.parse(rawXml);
        }
        catch (ParserConfigurationException e)
        {
            Util.impossible(e);
            return null;
        }
    }

    protected static final String domSerializerProperty = decipherToString(toCipherChars(""));

    protected static final String domSerializerPropertyValue = decipherToString(toCipherChars(""));

    public static DOMImplementationLS getDomSerializer()
    {
        // The property is written only when absent, so a value already set for the JVM is kept,
        // and the write happens before the registry lookup below.
        if (System.getProperty(domSerializerProperty) == null)
        {
            System.setProperty(domSerializerProperty,
                    domSerializerPropertyValue);
        }
        try
        {
            // The feature string passed to the lookup comes from stringTable[14]; the result is
            // cast to DOMImplementationLS, a wrong type or any registry failure reaches
            // Util.impossible, and null is returned if that returns.
            return (DOMImplementationLS)DOMImplementationRegistry
                    .newInstance().getDOMImplementation(stringTable[14]);
        }
        catch (ClassCastException e)
        {
            Util.impossible(e);
        }
        catch (ClassNotFoundException e)
        {
            Util.impossible(e);
        }
        catch (InstantiationException e)
        {
            Util.impossible(e);
        }
        catch (IllegalAccessException e)
        {
            Util.impossible(e);
        }
        return null;
    }

    /**
     * @return the text content of a simple Element
     */
    public static String getElementText(Element element)
    {
        // normalize merges adjacent text nodes first, so text split across several nodes comes
        // back as one value; the element must have a child, otherwise getFirstChild yields null
        // and the next call throws NullPointerException.
        element.normalize();
        return element.getFirstChild().getNodeValue();
    }

    public static XMLReader getXmlReader() throws SAXException
    {
        // Passing null makes createXmlReader install the shared default handler.
        return createXmlReader(null);
    }

    /**
     * Set by the first createXmlReader call and reused afterwards; only its class loader is used.
     */
    static Class cachedLoaderClass;

    public static XMLReader createXmlReader(ErrorHandler errorHandler)
        throws SAXException
    {
        final Thread currentThread = Thread.currentThread();
        // The caller's context loader is saved so the finally block can restore it even when an
        // exception leaves this method.
        ClassLoader oldClassLoader = currentThread.getContextClassLoader();
        try
        {
            // the parser factory is loaded through this class's loader
            if (cachedLoaderClass == null)
            {
                try
                {
                    cachedLoaderClass = Class.forName(stringTable[17]);
                }
                catch (ClassNotFoundException e)
                {
                    // A missing class becomes NoClassDefFoundError, an unchecked Error, so callers
                    // see no checked exception for it.
                    throw new NoClassDefFoundError(e.getMessage());
                }
            }
            // The swap must come before newInstanceOf, which loads the factory class through the
            // context class loader.
            currentThread.setContextClassLoader(cachedLoaderClass.getClassLoader());
            SAXParserFactory factory = (SAXParserFactory)newInstanceOf(stringTable[16]);
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            XMLReader ret = parser.getXMLReader();
            // A reader always leaves here with an error handler, so warnings and errors are logged
            // and rethrown unless the caller's handler does otherwise.
            ret.setErrorHandler(errorHandler != null ? errorHandler
                    : defaultErrorHandler);
            return ret;
        }
        catch (ParserConfigurationException e)
        {
            // Configuration failure is reported with the message in stringTable[15]; null is
            // returned only if Util.impossible returns.
            Util.impossible(stringTable[15], e);
            return null;
        }
        finally
        {
            currentThread.setContextClassLoader(oldClassLoader);
        }
    }

    /**
     * Built at class load, in declaration order, before stringTable exists; these initializers
     * call only the static XOR helpers, not stringTable.
     */
    public static final String firstConstant = decipherToString(toCipherChars(""));

    public static final String secondConstant = decipherToString(toCipherChars(""));

    public static final String thirdConstant = decipherToString(toCipherChars(""));

    public static final String fourthConstant = decipherToString(toCipherChars(""));

    public static final String fifthConstant = decipherToString(toCipherChars(""));

    public static final String sixthConstant = decipherToString(toCipherChars(""));

    public static final String seventhConstant = decipherToString(toCipherChars(""));

    public static String concatNullable(String s1, String s2)
    {
        // Only s1 is null-checked: a null s1 returns s2 as is, even when s2 is also null, while a
        // null s2 after a non-null s1 goes through string concatenation, which renders it as the
        // text null.
        return s1 == null ? s2 : s1 + "" + s2;
    }

    public static String getPrefix(String qName)
    {
        // Splits at the first colon: "a:b:c" gives prefix "a" here and local name "b:c" in
        // getLocalName; with no colon the prefix is null and the local name is the whole string.
        int delimIndex = qName.indexOf(':');
        return delimIndex < 0 ? null : qName.substring(0, delimIndex);
    }

    public static String getLocalName(String qName)
    {
        int delimIndex = qName.indexOf(':');
        return delimIndex < 0 ? qName : qName.substring(delimIndex + 1);
    }

    public static final boolean ignoreWhitespaceFlag = true;

    public static final boolean preserveSpaceFlag = true;

    /**
     * normalizeXml switches off the features these two constants name on both of its readers.
     */
    public static final String firstDisabledFeature = decipherToString(toCipherChars(""));

    public static final String secondDisabledFeature = decipherToString(toCipherChars(""));

    /**
     * One AttributesImpl instance is shared by every user of this field, so adding attributes to
     * it would change what all of them see.
     */
    public static final Attributes emptyAttributes = new AttributesImpl();

    /**
     * Each replacement runs only if its indexOf check finds the char, so a string needing no
     * change is returned as passed; the order matters because each later pass works on the output
     * of the earlier ones.
     */
    public static String escapeXmlText(String xml)
    {
        if (xml.indexOf('&') >= 0)
        {
            xml = Strings.replace(xml, "", stringTable[6]);
        }
        if (xml.indexOf('>') >= 0)
        {
            xml = Strings.replace(xml, "", stringTable[2]);
        }
        if (xml.indexOf('<') >= 0)
        {
            xml = Strings.replace(xml, "", stringTable[4]);
        }
        if (xml.indexOf('\'') >= 0)
        {
            xml = Strings.replace(xml, "", stringTable[3]);
        }
        if (xml.indexOf('\n') >= 0)
        {
            // Newline and carriage return use the literal chars as search text, with replacements
            // from entries 5 and 7.
            xml = Strings.replace(xml, "\n", stringTable[5]);
        }
        if (xml.indexOf('\r') >= 0)
        {
            xml = Strings.replace(xml, "\r", stringTable[7]);
        }
        return xml;
    }

    public static String unescapeXmlText(String escapedXml)
    {
        // Handles four of the entries escapeXmlText writes (2, 4, 3, 6), each guarded by an
        // indexOf check; entry 6, which escapeXmlText applies first, is handled last here.
        if (escapedXml.indexOf(stringTable[2]) >= 0)
        {
            escapedXml = Strings.replace(escapedXml, stringTable[2], "");
        }
        if (escapedXml.indexOf(stringTable[4]) >= 0)
        {
            escapedXml = Strings.replace(escapedXml, stringTable[4], "");
        }
        if (escapedXml.indexOf(stringTable[3]) >= 0)
        {
            escapedXml = Strings.replace(escapedXml, stringTable[3], "");
        }
        if (escapedXml.indexOf(stringTable[6]) >= 0)
        {
            escapedXml = Strings.replace(escapedXml, stringTable[6], "");
        }
        return escapedXml;
    }

    public static boolean startsWithMarker(String element)
    {
        // Tests for a fixed leading string held in stringTable[18].
        return element.startsWith(stringTable[18]);
    }

    public static String readFileAsString(File f)
        throws org.xml.sax.SAXException, IOException
    {
        // The stream is closed in the finally block whether normalization returns or throws.
        InputStream stream = new BufferedInputStream(new FileInputStream(f));
        try
        {
            InputSource fileInput = new InputSource(stream);
            return normalizeXmlSource(fileInput);
        }
        finally
        {
            stream.close();
        }
    }

    public static String normalizeXmlString(String xml,
            boolean ignoreWhitespace) throws SAXException, IOException
    {
        InputSource input = new InputSource(new StringReader(xml));
        return normalizeXml(input, ignoreWhitespace);
    }

    public static String normalizeXmlSource(InputSource xml)
        throws SAXException, IOException
    {
        // Whitespace is always ignored on this path.
        return normalizeXml(xml, true);
    }

    public static String normalizeXml(InputSource xml, boolean ignoreWhitespace)
        throws SAXException, IOException
    {
        StringWriter outputWriter;
        ContentHandler serializer;

        if (ignoreWhitespace)
        {
            // First pass: parse with XmlWriterHandler's whitespace ignoring enabled, then replace
            // xml with a reader over the written text, so the original InputSource is read only
            // once.
            outputWriter = new StringWriter();
            XmlWriterHandler xmlInputHandler = new XmlWriterHandler(outputWriter);
            xmlInputHandler.setIgnoreWhitespace(true);
            XMLReader r = XmlUtils.getXmlReader();
            // setFeature throws SAXNotRecognizedException or SAXNotSupportedException if the
            // reader does not accept a feature, which ends normalization before any parsing.
            r.setFeature(XmlUtils.firstDisabledFeature, false);
            r.setFeature(XmlUtils.secondDisabledFeature, false);
            r.setContentHandler(xmlInputHandler);
            r.parse(xml);
            xml = new InputSource(new StringReader(outputWriter.toString()));
        }

        // Second pass: a fresh StringWriter and reader serialize the input again with namespace
        // output suppressed; only the first pass's text carries over.
        outputWriter = new StringWriter();
        serializer = new XmlWriterHandler(outputWriter);
        ((XmlWriterHandler)serializer).setSuppressNamespaces(true);
        XMLReader r = XmlUtils.getXmlReader();
        r.setFeature(XmlUtils.firstDisabledFeature, false);
        r.setFeature(XmlUtils.secondDisabledFeature, false);
        r.setContentHandler(serializer);
        r.parse(xml);

        return outputWriter.toString();
    }

    /**
     * Shared by every reader that createXmlReader configures without an explicit handler.
     */
    static ErrorHandler defaultErrorHandler = new LoggingErrorHandler();

    public static String attributesToString(Attributes attributes)
    {
        StringBuffer result = new StringBuffer();

        result.append("");
        // With zero attributes the loop is skipped and only the fixed text before and after it is
        // appended.
        int count = attributes.getLength();
        for (int attrIdx = 0; attrIdx < count; attrIdx++)
        {
            if (attrIdx > 0)
            {
                // stringTable[10] goes between entries but never before the first.
                result.append(stringTable[10]);
            }
            // Only local names are written; qualified names and namespace URIs are ignored.
            result.append(attributes.getLocalName(attrIdx));
            result.append("");
            result.append(attributes.getValue(attrIdx));
        }
        result.append("");

        return result.toString();
    }

    public static InputSource toInputSource(StreamSource source,
            String encoding) throws IOException, FileNotFoundException,
        CodedIOException
    {
        // A null source gives null instead of an exception.
        if (source == null)
        {
            return null;
        }

        // Sources are tried in a fixed order: a Reader first, then an InputStream, then a system
        // ID; the encoding is applied only to the two byte-based cases, since a Reader already
        // yields chars.
        Reader rdr = source.getReader();
        if (rdr != null)
        {
            return new InputSource(rdr);
        }
        InputStream is = source.getInputStream();
        if (is != null)
        {
            InputSource inSrc = new InputSource(is);
            if (encoding != null)
            {
                inSrc.setEncoding(encoding);
            }
            return inSrc;
        }
        if (source.getSystemId() != null)
        {
            InputSource inSrc = new InputSource(source.getSystemId());
            if (encoding != null)
            {
                inSrc.setEncoding(encoding);
            }
            return inSrc;
        }
        // A StreamSource with none of the three set is rejected.
        throw new IllegalArgumentException(stringTable[13]);
    }

    public static Writer getWriterForResult(StreamResult result)
        throws IOException, URISyntaxException
    {
        // Precedence: an existing Writer, then the OutputStream wrapped with the platform default
        // charset, then a buffered FileWriter on the file named by the system ID URI.
        if (result.getWriter() != null)
            return result.getWriter();
        if (result.getOutputStream() != null)
            return new OutputStreamWriter(result.getOutputStream());
        if (result.getSystemId() != null)
            return new BufferedWriter(
                    new FileWriter(Util.fileFromURIString(result.getSystemId())));
        throw new IllegalArgumentException(stringTable[0]);
    }

    public static OutputStream getOutputStreamForResult(StreamResult result)
        throws IOException, URISyntaxException
    {
        // Only byte outputs count; a result holding just a Writer falls through to the system ID
        // and otherwise to the exception.
        if (result.getOutputStream() != null)
            return result.getOutputStream();
        if (result.getSystemId() != null)
            return new BufferedOutputStream(new FileOutputStream(Util.fileFromURIString(result.getSystemId())));
        throw new IllegalArgumentException(stringTable[8]);
    }

    public static BufferedReader openReader(InputSource source,
            boolean byteStream) throws SAXException, IOException
    {
        // Delegates to openBufferedReader with the encoding taken from the InputSource;
        // openStreamSourceReader passes the caller's encoding instead, since StreamSource has no
        // encoding field.
        return openBufferedReader(source.getCharacterStream(),
                source.getByteStream(), source.getSystemId(),
                source.getEncoding(), byteStream);
    }

    public static BufferedReader openStreamSourceReader(StreamSource source,
            String encoding, boolean byteStream) throws SAXException,
        IOException
    {
        return openBufferedReader(source.getReader(), source.getInputStream(),
                source.getSystemId(), encoding, byteStream);
    }

    public static BufferedReader openBufferedReader(final Reader characterStream,
            final InputStream byteStreamSource, String location,
            String encoding, boolean useByteStream) throws SAXException,
        IOException
    {
        // A character stream takes priority, and the encoding and useByteStream flag are then
        // ignored.
        if (characterStream != null)
        {
            return new BufferedReader(characterStream);
        }

        InputStream byteStream = byteStreamSource;
        if (byteStream == null && location != null)
        {
            // Without a byte stream the location is opened as a URL; a malformed location makes
            // the URL constructor throw MalformedURLException, which is an IOException.
            byteStream = new URL(location).openStream();
        }

        if (byteStream != null)
        {
            // useByteStream overrides any encoding by reading through ByteStreamReader; otherwise
            // a null encoding means the platform default charset, and an unsupported name makes
            // InputStreamReader throw UnsupportedEncodingException.
            if (useByteStream)
            {
                return new BufferedReader(new ByteStreamReader(byteStream));
            }
            else if (encoding == null)
            {
                return new BufferedReader(new InputStreamReader(byteStream));
            }
            else
            {
                return new BufferedReader(new InputStreamReader(byteStream,
                        encoding));
            }
        }

        throw new IllegalArgumentException(stringTable[9]);
    }

    public static InputStream openInputStream(InputSource source)
        throws SAXException, IOException
    {
        InputStream result = null;

        // A character stream cannot be turned back into bytes here, so it is rejected even when a
        // byte stream is also set.
        if (source.getCharacterStream() != null)
        {
            throw new SAXException(stringTable[11]);
        }

        if (source.getByteStream() != null)
        {
            // A supplied byte stream is returned as is, unbuffered, while a system ID is opened as
            // a URL and wrapped in a BufferedInputStream.
            return source.getByteStream();
        }
        else if (source.getSystemId() != null)
        {
            URL url = new URL(source.getSystemId());
            result = new BufferedInputStream(url.openStream());
        }
        else
        {
            throw new SAXException(stringTable[12]);
        }

        return result;
    }

    public static StreamSource toStreamSource(InputSource source)
        throws SAXException, IOException
    {
        if (source == null)
        {
            return null;
        }
        // Copies byte stream, reader, public ID and system ID; the InputSource encoding has no
        // StreamSource field and is dropped.
        StreamSource result = new StreamSource();
        result.setInputStream(source.getByteStream());
        result.setReader(source.getCharacterStream());
        result.setPublicId(source.getPublicId());
        result.setSystemId(source.getSystemId());
        return result;
    }

    public static void closeResult(StreamResult result) throws IOException
    {
        // When both an output stream and a writer are set, both are closed, the stream first.
        if (result.getOutputStream() != null)
        {
            result.getOutputStream().close();
        }
        if (result.getWriter() != null)
        {
            result.getWriter().close();
        }
    }

    public static String getDecapitalizedSimpleName(Class clazz)
    {
        // Class.getName gives the binary name, so a nested class keeps its outer name:
        // pkg.Outer$Inner becomes Outer$Inner and then outer$Inner.
        String className = clazz.getName();
        int lastDotPos = className.lastIndexOf('.');
        if (lastDotPos >= 0)
        {
            className = className.substring(lastDotPos + 1);
        }
        return decapitalize(className);
    }

    public static String decapitalize(String name)
    {
        // null and empty names come back as given, and a single char is lowercased.
        if (name == null)
        {
            return null;
        }

        if (name.length() == 0)
        {
            return name;
        }

        if (name.length() == 1)
        {
            return name.toLowerCase();
        }

        // Names starting with two capitals, such as "URLParser", are returned unchanged.
        if (Character.isUpperCase(name.charAt(0))
                && Character.isUpperCase(name.charAt(1)))
        {
            return name;
        }

        StringBuffer decapitalizedName = new StringBuffer(name);
        // Otherwise only the first char is lowered, so "FooBar" becomes "fooBar".
        decapitalizedName.setCharAt(0,
                Character.toLowerCase(decapitalizedName.charAt(0)));
        int state = 0; // 0:lower-case after leading upper-case, 1:in upper-case
                       // block after leading upper-case
        for (int i = 1; i < decapitalizedName.length(); i++)
        {
            char currentChar = decapitalizedName.charAt(i);
            if (Character.isUpperCase(currentChar))
            {
                if (state == 0)
                {
                    state = 1;
                }
            }
            else if (currentChar == '.')
            {
                state = 1;
            }
            else if (state == 1)
            {
                state = 0;
            }
        }
        return decapitalizedName.toString();
    }

    /**
     * Filled once at class load in declaration order; methods read entries by fixed index, so
     * reordering or removing entries shifts what every caller gets.
     */
    private static String[] stringTable = 
    {
        decipherToString(toCipherChars("")),
        decipherToString(toCipherChars("")),
        decipherToString(toCipherChars("")),
        decipherToString(toCipherChars("")),
        decipherToString(toCipherChars("")),
        decipherToString(toCipherChars("")),
        decipherToString(toCipherChars("")),
        decipherToString(toCipherChars("")),
        decipherToString(toCipherChars("")),
        decipherToString(toCipherChars("")),
        decipherToString(toCipherChars("")),
        decipherToString(toCipherChars("")),
        decipherToString(toCipherChars("")),
        decipherToString(toCipherChars("")),
        decipherToString(toCipherChars("")),
        decipherToString(toCipherChars("")),
        decipherToString(toCipherChars("")),
        decipherToString(toCipherChars("")),
        decipherToString(toCipherChars(""))
    };

    /**
     * Lets LoggingErrorHandler log through this class's logger.
     */
    static Log getLog()
    {
        return log;
    }

    private static char[] toCipherChars(String plainStr)
    {
        char[] result = plainStr.toCharArray();
        if (result.length == 1)
        {
            // single characters get an extra mask
            result[0] ^= 39;
        }
        return result;
    }

    /**
     * XORs each char in place with a key chosen by index modulo 5, repeating every five chars, and
     * returns the interned string.
     */
    private static String decipherToString(char[] chiper)
    {
        for (int i = 0, l = chiper.length; i < l; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 125;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = '\u0010';
                    break;
                default:
                    key = '\'';
                    break;
            }
            chiper[i] ^= key;
        }
        return new String(chiper).intern();
    }

}
