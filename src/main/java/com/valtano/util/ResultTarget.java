package com.valtano.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.xml.transform.stream.StreamResult;

import org.xml.sax.ContentHandler;

/**
 * Interface for a single outgoing file or stream as a result of a
 * transformation
 */
public interface ResultTarget {

    public void setStreamResult(StreamResult streamResult);

    public void setOutputByteStream(OutputStream outputByteStream);

    public OutputStream getOutputByteStream();

    public void setOutputCharStream(Writer outputCharStream);

    public Writer getOutputCharStream();

    public ContentHandler getContentHandler()
            throws IOException;
}
