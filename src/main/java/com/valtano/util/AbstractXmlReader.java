/*
 * Base class for SAX XMLReader implementations that keeps feature flags, properties and the four
 * SAX handlers in fields and leaves the actual parsing to a subclass's parseSource. Both parse
 * overloads lead to parse(InputSource), which records the input's encoding, converts the input
 * with XmlUtils.toStreamSource and then calls parseSource. During that call the subclass reads the
 * entityResolver, dtdHandler, contentHandler, errorHandler and encoding fields. Features and
 * properties are plain map entries: any URI is stored and none is checked or rejected here. The
 * locator field is never assigned in this class.
 */
package com.valtano.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Source;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * Abstract base class for a SAX reader implementations.
 */
public abstract class AbstractXmlReader
    implements XMLReader
{

    /** Map from feature URI's to enabled states */
    protected Map features = new HashMap();

    /** Map from property URI's to property values */
    protected Map properties = new HashMap();

    /** The object to set as EntityResolver */
    protected EntityResolver entityResolver;

    /** The object to set as DTDHandler */
    protected DTDHandler dtdHandler;

    /** The object to set as ContentHandler */
    protected ContentHandler contentHandler;

    /** The object to set as ErrorHandler */
    protected ErrorHandler errorHandler;

    /** The object to send locator notes to */
    protected Locator locator;

    /** The encoding of the input source, if any */
    protected String encoding;

    public AbstractXmlReader()
    {
    }

    public boolean isLocatorAccurateAtStartElem()
    {
        // Returns false unconditionally; a subclass has to override this to report otherwise.
        return false;
    }

    public abstract void parseSource(Source source)
        throws IOException,
        SAXException;

    public void parse(InputSource input)
        throws IOException,
        SAXException
    {
        // A null input leaves encoding at whatever an earlier parse stored, and the null is still
        // passed to toStreamSource.
        if (input != null)
        {
            this.encoding = input.getEncoding();
        }
        parseSource(XmlUtils.toStreamSource(input));
    }

    public boolean getFeature(String url)
        throws SAXNotRecognizedException,
        SAXNotSupportedException
    {
        Boolean enabled = (Boolean)features.get(url);
        // A URI that was never set reads as false instead of raising SAXNotRecognizedException.
        return enabled == null ? false : enabled.booleanValue();
    }

    public void setFeature(String url, boolean flag)
        throws SAXNotRecognizedException,
        SAXNotSupportedException
    {
        // Any URI is accepted, and a later call for the same URI replaces the earlier flag.
        features.put(url, new Boolean(flag));
    }

    public Object getProperty(String url)
        throws SAXNotRecognizedException,
        SAXNotSupportedException
    {
        // Returns null for a URI that was never set.
        return properties.get(url);
    }

    public void setProperty(String url, Object object)
        throws SAXNotRecognizedException,
        SAXNotSupportedException
    {
        properties.put(url, object);
    }

    public void setEntityResolver(EntityResolver entityResolver)
    {
        this.entityResolver = entityResolver;
    }

    public EntityResolver getEntityResolver()
    {
        return entityResolver;
    }

    public void setDTDHandler(DTDHandler dtdHandler)
    {
        this.dtdHandler = dtdHandler;
    }

    public DTDHandler getDTDHandler()
    {
        return dtdHandler;
    }

    public void setContentHandler(ContentHandler contentHandler)
    {
        this.contentHandler = contentHandler;
    }

    public ContentHandler getContentHandler()
    {
        return contentHandler;
    }

    public void setErrorHandler(ErrorHandler errorHandler)
    {
        this.errorHandler = errorHandler;
    }

    public ErrorHandler getErrorHandler()
    {
        return errorHandler;
    }

    public void parse(String url)
        throws IOException,
        SAXException
    {
        // The string becomes the InputSource's system ID with no encoding, so parse(InputSource)
        // stores null in encoding.
        InputSource inputSource = new InputSource(url);
        parse(inputSource);
    }
}
