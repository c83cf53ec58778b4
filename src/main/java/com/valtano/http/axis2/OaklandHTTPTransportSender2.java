/*
 * Sends an outgoing Axis2 message either over HTTP through the library's own HttpURLConnection or
 * into an output stream that the message context already holds. A static initializer resolves a
 * helper class by reflection and finds four static methods, each taking a message context. invoke
 * calls them on every message to set the MTOM, SwA and REST flags and the character set. init
 * reads the protocol, chunking and timeout parameters into instance fields. invoke then picks the
 * endpoint and hands off to sendOverHttp or writeMessage. sendOverHttp adds headers,
 * authentication and proxy settings, writes the body, and passes the response to readResponse and
 * processResponseHeaders, which store the stream, headers, content type and session cookie on the
 * contexts.
 */
package com.valtano.http.axis2;

import com.valtano.http.Cookie;
import com.valtano.http.CookieContainer;
import com.valtano.http.HttpException;
import com.valtano.http.HttpURLConnection;
import com.valtano.http.NtlmCredential;
import com.valtano.http.UserCredential;
import com.valtano.http.NameValuePair;
import com.valtano.http.HeaderElement;
import com.valtano.http.HttpRequestConnection;
import com.valtano.util.Log;
import com.valtano.util.LogUtils;
import com.valtano.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.xml.namespace.QName;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.description.TransportOutDescription;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.handlers.AbstractHandler;
import org.apache.axis2.transport.MessageFormatter;
import org.apache.axis2.transport.OutTransportInfo;
import org.apache.axis2.transport.TransportSender;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.apache.axis2.transport.http.ServletBasedOutTransportInfo;
import org.apache.axis2.util.JavaUtils;
import org.apache.axis2.util.Utils;

/**
 * Instance state is shared by every message this sender handles. init writes the protocol,
 * chunking and timeout fields once, and sendOverHttp reads them per call. The transportOut field
 * is rewritten by hasProxyConfig on each send before configureProxy reads it.
 */
public class OaklandHTTPTransportSender2 extends AbstractHandler implements TransportSender
    {
    /**
     * Attribute local name that hasProxyConfig and configureProxy match case-insensitively against
     * the attributes of the proxy parameter element to find the proxy host.
     */
    protected static final String proxyHostAttribute = unscrambleString(toScrambledChars(""));

    /**
     * Compared with the proxy user name, password and domain in configureProxy to decide which
     * credential type to build.
     */
    protected static final String empty = unscrambleString(toScrambledChars(""));

    /**
     * Attribute local name whose value configureProxy parses with Integer.parseInt as the proxy
     * port. A non-numeric value throws NumberFormatException, which none of the catch clauses in
     * sendOverHttp handle.
     */
    protected static final String proxyPortAttribute = unscrambleString(toScrambledChars(""));

    private static final Log logger = LogUtils.makeLogger();

    /**
     * Set in init from the transport's protocol parameter, cut at the first '/', and stays null
     * when that parameter is absent. Within this class it is read only in init.
     */
    String protocol;

    /**
     * Read timeout in milliseconds, applied to every connection in sendOverHttp. init can replace
     * the 60000 default from a transport parameter.
     */
    int readTimeout = 60000; // One minute

    /**
     * Connect timeout in milliseconds, with the same default and the same override path through
     * init as readTimeout.
     */
    int connectTimeout = 60000; // One minute

    /**
     * Whether requests are sent using chunked transfer encoding
     */
    private boolean chunked = false;

    /**
     * Chunk size passed to setChunkedStreamingMode when a request is sent chunked. No code in this
     * class changes it from 1024.
     */
    int chunkSize = 1024;

    /**
     * Helper class resolved in the static initializer. Its methods are called with a null receiver
     * in invoke, so each one used must be static.
     */
    protected static Class optionsClass = null;

    /**
     * Returns a Boolean for a given message context. invoke unboxes it into setDoingMTOM, so a
     * null result or a missing method ends up in the catch that calls Util.impossible.
     */
    protected static Method doingMtomMethod = null;

    /**
     * Same contract as doingMtomMethod, feeding setDoingSwA.
     */
    protected static Method doingSwaMethod = null;

    /**
     * Same contract as doingMtomMethod, feeding setDoingREST.
     */
    protected static Method doingRestMethod = null;

    /**
     * Returns a String that invoke passes to the output format as its character set encoding.
     */
    protected static Method charSetEncodingMethod = null;

    /**
     * Transport description looked up by hasProxyConfig on every send and then handed to
     * configureProxy. It is not the description passed to init, because init's parameter of the
     * same name shadows this field.
     */
    protected TransportOutDescription transportOut = null;

    /**
     * Parameter type for each reflective getMethod lookup. It is loaded lazily the first time a
     * lookup needs it, then reused.
     */
    static Class messageContextClass;

    /**
     * Table of 70 constant strings used as property keys, header names, log text and error text.
     * Each index keeps one fixed meaning across all methods, so changing an entry changes every
     * place that uses it.
     */
    private static String[] strings;

    /**
     * Runs once when the class is initialized. It fills the string table and then binds the four
     * reflective methods that invoke depends on.
     */
    static
        {
        // Indices 0 through 69 are all referenced somewhere in this class; index 69 is the gzip
        // option read in writeMessage.
        String[] ss = new String[70];
        ss[0] = unscrambleString(toScrambledChars(""));
        ss[1] = unscrambleString(toScrambledChars(""));
        ss[2] = unscrambleString(toScrambledChars(""));
        ss[3] = unscrambleString(toScrambledChars(""));
        ss[4] = unscrambleString(toScrambledChars(""));
        ss[5] = unscrambleString(toScrambledChars(""));
        ss[6] = unscrambleString(toScrambledChars(""));
        ss[7] = unscrambleString(toScrambledChars(""));
        ss[8] = unscrambleString(toScrambledChars(""));
        ss[9] = unscrambleString(toScrambledChars(""));
        ss[10] = unscrambleString(toScrambledChars(""));
        ss[11] = unscrambleString(toScrambledChars(""));
        ss[12] = unscrambleString(toScrambledChars(""));
        ss[13] = unscrambleString(toScrambledChars(""));
        ss[14] = unscrambleString(toScrambledChars(""));
        ss[15] = unscrambleString(toScrambledChars(""));
        ss[16] = unscrambleString(toScrambledChars(""));
        ss[17] = unscrambleString(toScrambledChars(""));
        ss[18] = unscrambleString(toScrambledChars(""));
        ss[19] = unscrambleString(toScrambledChars(""));
        ss[20] = unscrambleString(toScrambledChars(""));
        ss[21] = unscrambleString(toScrambledChars(""));
        ss[22] = unscrambleString(toScrambledChars(""));
        ss[23] = unscrambleString(toScrambledChars(""));
        ss[24] = unscrambleString(toScrambledChars(""));
        ss[25] = unscrambleString(toScrambledChars(""));
        ss[26] = unscrambleString(toScrambledChars(""));
        ss[27] = unscrambleString(toScrambledChars(""));
        ss[28] = unscrambleString(toScrambledChars(""));
        ss[29] = unscrambleString(toScrambledChars(""));
        ss[30] = unscrambleString(toScrambledChars(""));
        ss[31] = unscrambleString(toScrambledChars(""));
        ss[32] = unscrambleString(toScrambledChars(""));
        ss[33] = unscrambleString(toScrambledChars(""));
        ss[34] = unscrambleString(toScrambledChars(""));
        ss[35] = unscrambleString(toScrambledChars(""));
        ss[36] = unscrambleString(toScrambledChars(""));
        ss[37] = unscrambleString(toScrambledChars(""));
        ss[38] = unscrambleString(toScrambledChars(""));
        ss[39] = unscrambleString(toScrambledChars(""));
        ss[40] = unscrambleString(toScrambledChars(""));
        ss[41] = unscrambleString(toScrambledChars(""));
        ss[42] = unscrambleString(toScrambledChars(""));
        ss[43] = unscrambleString(toScrambledChars(""));
        ss[44] = unscrambleString(toScrambledChars(""));
        ss[45] = unscrambleString(toScrambledChars(""));
        ss[46] = unscrambleString(toScrambledChars(""));
        ss[47] = unscrambleString(toScrambledChars(""));
        ss[48] = unscrambleString(toScrambledChars(""));
        ss[49] = unscrambleString(toScrambledChars(""));
        ss[50] = unscrambleString(toScrambledChars(""));
        ss[51] = unscrambleString(toScrambledChars(""));
        ss[52] = unscrambleString(toScrambledChars(""));
        ss[53] = unscrambleString(toScrambledChars(""));
        ss[54] = unscrambleString(toScrambledChars(""));
        ss[55] = unscrambleString(toScrambledChars(""));
        ss[56] = unscrambleString(toScrambledChars(""));
        ss[57] = unscrambleString(toScrambledChars(""));
        ss[58] = unscrambleString(toScrambledChars(""));
        ss[59] = unscrambleString(toScrambledChars(""));
        ss[60] = unscrambleString(toScrambledChars(""));
        ss[61] = unscrambleString(toScrambledChars(""));
        ss[62] = unscrambleString(toScrambledChars(""));
        ss[63] = unscrambleString(toScrambledChars(""));
        ss[64] = unscrambleString(toScrambledChars(""));
        ss[65] = unscrambleString(toScrambledChars(""));
        ss[66] = unscrambleString(toScrambledChars(""));
        ss[67] = unscrambleString(toScrambledChars(""));
        ss[68] = unscrambleString(toScrambledChars(""));
        ss[69] = unscrambleString(toScrambledChars(""));
        // The table is published only after all 70 slots are filled, so later readers never see a
        // partly built array.
        strings = ss;

        // Look up the helper methods by reflection; the first class
        // is tried and the second one is used if that fails
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // First attempt: load the preferred helper class and resolve one method on it. Any
        // Exception clears optionsClass so the fallback class is tried. The NoClassDefFoundError
        // below is an Error, not an Exception, so it escapes this catch and fails class
        // initialization.
        try
            {
            optionsClass = loader.loadClass(unscrambleString(toScrambledChars("")));

            String methodName = unscrambleString(toScrambledChars(""));
            if (messageContextClass == null)
                {
                try
                    {
                    messageContextClass = Class.forName(unscrambleString(toScrambledChars("")));
                    }
                catch (ClassNotFoundException e)
                    {
                    // Converts the checked ClassNotFoundException into an Error, so the static
                    // initializer can throw it without declaring it.
                    throw new NoClassDefFoundError(e.getMessage());
                    }
                }
            // This binding is provisional; the lookup in the second try block resolves the method
            // again against whichever class is finally chosen.
            doingMtomMethod = optionsClass.getMethod(methodName, new Class[] { messageContextClass });
            }
        catch (Exception ex)
            {
            // Clearing the field is what triggers the fallback branch just below; a class that
            // loads but lacks the method is treated the same as one that does not load.
            optionsClass = null;
            }

        // Fallback load of the second helper class. Its failure is swallowed here, which leaves
        // optionsClass null for the check that follows.
        if (optionsClass == null)
            {
            try
                {
                optionsClass = loader.loadClass(unscrambleString(toScrambledChars("")));
                }
            catch (Exception ex)
                {
                }
            }

        // Neither helper class could be loaded, so the failure is reported through Util.impossible
        // before the method lookups run.
        if (optionsClass == null)
            {
            Util.impossible(unscrambleString(toScrambledChars("")));
            }

        // Get all the methods
        try
            {
            // Resolves all four methods on the chosen class in turn. Each lookup keeps the lazy
            // guard on messageContextClass, so the lookups do not depend on which earlier path
            // loaded it.
            String methodName = unscrambleString(toScrambledChars(""));
            if (messageContextClass == null)
                {
                try
                    {
                    messageContextClass = Class.forName(unscrambleString(toScrambledChars("")));
                    }
                catch (ClassNotFoundException e)
                    {
                    throw new NoClassDefFoundError(e.getMessage());
                    }
                }
            // Rebinds doingMtomMethod against the final helper class, replacing the provisional
            // binding from the first attempt.
            doingMtomMethod = optionsClass.getMethod(methodName, new Class[] { messageContextClass });

            methodName = unscrambleString(toScrambledChars(""));
            if (messageContextClass == null)
                {
                try
                    {
                    messageContextClass = Class.forName(unscrambleString(toScrambledChars("")));
                    }
                catch (ClassNotFoundException e)
                    {
                    throw new NoClassDefFoundError(e.getMessage());
                    }
                }
            // Each method takes exactly one parameter of the message-context type; a different
            // signature makes getMethod throw NoSuchMethodException, which lands in the catch
            // below.
            doingSwaMethod = optionsClass.getMethod(methodName, new Class[] { messageContextClass });

            methodName = unscrambleString(toScrambledChars(""));
            if (messageContextClass == null)
                {
                try
                    {
                    messageContextClass = Class.forName(unscrambleString(toScrambledChars("")));
                    }
                catch (ClassNotFoundException e)
                    {
                    throw new NoClassDefFoundError(e.getMessage());
                    }
                }
            doingRestMethod = optionsClass.getMethod(methodName, new Class[] { messageContextClass });

            methodName = unscrambleString(toScrambledChars(""));
            if (messageContextClass == null)
                {
                try
                    {
                    messageContextClass = Class.forName(unscrambleString(toScrambledChars("")));
                    }
                catch (ClassNotFoundException e)
                    {
                    throw new NoClassDefFoundError(e.getMessage());
                    }
                }
            // The last of the four lookups. If any earlier lookup throws, this one and the ones
            // between are skipped and their fields stay null.
            charSetEncodingMethod = optionsClass.getMethod(methodName,
                new Class[] { messageContextClass });
            }
        catch (Exception ex)
            {
            // Reports the failed lookup with its cause. Any method fields not reached remain null,
            // so their reflective calls in invoke would fail into Util.impossible there.
            Util.impossible(unscrambleString(toScrambledChars("")), ex);
            }
        }

    /**
     * Takes the connection that sendOverHttp stored under strings[20] and closes its response
     * input stream. When the message was written to a provided stream instead, no connection is
     * stored and nothing happens.
     */
    public void cleanup(org.apache.axis2.context.MessageContext msgContext) throws AxisFault
        {
        HttpURLConnection con = (HttpURLConnection)msgContext.getProperty(strings[20]);

        try
            {
            if (con != null)
                {
                // Calling getInputStream here can itself raise IOException, for example on an
                // error status; that is handled by the same catch as a failing close.
                InputStream is = con.getInputStream();
                if (is != null)
                    {
                    is.close();
                    }
                }
            }
        catch (IOException ex)
            {
            logger.debug(ex);
            // The IOException is logged at debug level and rethrown as an AxisFault that keeps it
            // as the cause.
            throw new AxisFault(ex.getMessage(), ex);
            }
        }

    /**
     * initialize the transport
     */
    public void init(ConfigurationContext cfgCtx, TransportOutDescription transportOut)
        throws AxisFault
        {
        // Logged before any parameter is read, so it appears even when init then fails on an
        // unsupported protocol.
        logger.debug(strings[6]);

        // The protocol parameter is optional; without it the protocol check below is skipped and
        // the protocol field stays null.
        Parameter protocolParam = transportOut.getParameter(strings[15]);

        if (protocolParam != null)
            {
            protocol = ((String)protocolParam.getValue());

            // Keeps only the text before the first '/', so "HTTP/1.1" becomes "HTTP". Because the
            // test is > 0, a value that starts with '/' is left whole.
            if (protocol.indexOf('/') > 0)
                {
                protocol = protocol.substring(0, protocol.indexOf('/'));
                }

            // The value is lower-cased and must equal one of the two accepted names in strings[8]
            // or strings[12]; any other value makes init throw, and the transport does not start.
            if (!protocol.toLowerCase().equals(strings[8])
                && !protocol.toLowerCase().equals(strings[12]))
                {
                throw new AxisFault(strings[11] + protocol);
                }

            if (logger.isDebugEnabled())
                {
                logger.debug(strings[5] + protocol);
                }
            }

        // Chunking is turned on only when this parameter equals
        // HTTPConstants.HEADER_TRANSFER_ENCODING_CHUNKED exactly by equals. A message property can
        // still override it per send in sendOverHttp.
        Parameter transferParamForSender = transportOut
            .getParameter(HTTPConstants.HEADER_TRANSFER_ENCODING);
        if (transferParamForSender != null
            && HTTPConstants.HEADER_TRANSFER_ENCODING_CHUNKED.equals(transferParamForSender
                .getValue()))
            {
            chunked = true;
            if (logger.isDebugEnabled())
                {
                logger.debug(strings[9]);
                }
            }

        // Both timeouts share one try block. If the read timeout fails to parse, the connect
        // timeout is never read and keeps its default. A non-String parameter value raises
        // ClassCastException, which this catch does not handle.
        try
            {
            Parameter readTimeout = transportOut.getParameter(strings[7]);
            Parameter connTimeout = transportOut.getParameter(strings[4]);
            if (readTimeout != null)
                {
                this.readTimeout = Integer.parseInt((String)readTimeout.getValue());
                if (logger.isDebugEnabled())
                    {
                    logger.debug(strings[13] + this.readTimeout);
                    }
                }
            if (connTimeout != null)
                {
                connectTimeout = Integer.parseInt((String)connTimeout.getValue());
                if (logger.isDebugEnabled())
                    {
                    logger.debug(strings[14] + connectTimeout);
                    }
                }
            }
        catch (NumberFormatException e)
            {
            // A bad number is only logged, so init completes with the timeout values it had
            // reached.
            logger.error(strings[10], e);
            }
        }

    /**
     * Holds no resources to release, so stopping the sender does nothing.
     */
    public void stop()
        {
        }

    /**
     * invoke the transport
     */
    public InvocationResponse invoke(org.apache.axis2.context.MessageContext msgContext)
        throws AxisFault
        {
        // Handles one outgoing message: it builds the output format, chooses the destination,
        // sends or writes the message, and marks the operation context. Checked stream and XML
        // errors are turned into AxisFault.
        try
            {
            OMOutputFormat format = new OMOutputFormat();
            // The four reflective calls pass null as the receiver because the helper methods are
            // static. Each result is cast (Boolean, Boolean, Boolean, String); any failure,
            // including a null method field, goes to Util.impossible.
            try
                {
                msgContext.setDoingMTOM((Boolean)doingMtomMethod.invoke(null,
                    new Object[] { msgContext }));

                msgContext.setDoingSwA((Boolean)doingSwaMethod.invoke(null,
                    new Object[] { msgContext }));

                msgContext.setDoingREST((Boolean)doingRestMethod.invoke(null,
                    new Object[] { msgContext }));

                format.setCharSetEncoding((String)charSetEncodingMethod.invoke(null,
                    new Object[] { msgContext }));
                }
            catch (Exception ex)
                {
                Util.impossible(strings[47], ex);
                }

            // These lines must run after the reflective calls above, because isDoingMTOM and
            // isDoingSwA read the flags just set on the message context.
            format.setSOAP11(msgContext.isSOAP11());
            // this property need to be set in order to support MTOM
            format.setDoOptimize(msgContext.isDoingMTOM());
            format.setDoingSWA(msgContext.isDoingSwA());

            // An optional MIME boundary stored on the message context replaces the boundary the
            // format would otherwise use.
            Object mimeBoundaryProperty = msgContext.getProperty(strings[49]);
            if (mimeBoundaryProperty != null)
                {
                format.setMimeBoundary((String)mimeBoundaryProperty);
                }

            // Looks up the transport named strings[8] in the global configuration rather than
            // using the description passed to init. When its strings[50] parameter is explicitly
            // true and the message is not SOAP 1.1, the strings[3] flag is set to TRUE on the
            // message context.
            AxisConfiguration axisConf = msgContext.getConfigurationContext()
                .getAxisConfiguration();
            TransportOutDescription transportOut = axisConf.getTransportOut(strings[8]);
            if (transportOut != null)
                {
                Parameter param = transportOut.getParameter(strings[50]);
                Object value = null;

                if (param != null)
                    {
                    value = param.getValue();
                    }
                if (value != null && JavaUtils.isTrueExplicitly(value))
                    {
                    if (!msgContext.isSOAP11())
                        {
                        msgContext.setProperty(strings[3], Boolean.TRUE);
                        }
                    }
                }

            // If we're already given the URL to send to
            String url = (String)msgContext.getProperty(strings[46]);

            // Determine the EPR to send the request to
            EndpointReference epr = null;
            // Chooses the endpoint: the explicit URL first, otherwise the To address unless it is
            // anonymous. With neither, epr stays null and the message goes down the output-stream
            // path.
            if (url != null)
                {
                epr = new EndpointReference(url);
                }
            else if (msgContext.getTo() != null && !msgContext.getTo().hasAnonymousAddress())
                {
                epr = msgContext.getTo();
                }

            // Only an endpoint that exists and is not the none address is sent over HTTP.
            // Everything else must have an output stream under strings[48], or the call fails with
            // an AxisFault before anything is written.
            if ((epr != null) && !epr.hasNoneAddress())
                {
                sendOverHttp(msgContext, epr, format);
                }
            else
                {
                // Write the message to an output stream that has been provided
                if (msgContext.getProperty(strings[48]) == null)
                    {
                    throw new AxisFault(strings[44]);
                    }
                writeMessage(msgContext, format);
                }

            // After a successful send or write, the operation context gets strings[41] under
            // strings[45]; without an operation context this step is skipped.
            if (msgContext.getOperationContext() != null)
                {
                msgContext.getOperationContext().setProperty(strings[45], strings[41]);
                }
            }
        catch (XMLStreamException e)
            {
            logger.debug(e);
            throw new AxisFault(e.getMessage(), e);
            }
        catch (FactoryConfigurationError e)
            {
            logger.debug(e);
            throw new AxisFault(e.getMessage(), e);
            }
        catch (IOException e)
            {
            logger.debug(e);
            throw new AxisFault(e.getMessage(), e);
            }

        // Returns CONTINUE whenever no exception was thrown, whichever path was taken.
        return InvocationResponse.CONTINUE;
        }

    /**
     * @param msgContext
     * @param format
     * @throws AxisFault
     * @throws XMLStreamException
     */
    private void writeMessage(org.apache.axis2.context.MessageContext msgContext,
        OMOutputFormat format) throws AxisFault, XMLStreamException
        {

        // The stream comes from the same strings[48] property that invoke checked for null before
        // calling this method.
        OutputStream out = (OutputStream)msgContext.getProperty(strings[48]);

        OutTransportInfo transportInfo = (OutTransportInfo)msgContext.getProperty(strings[68]);

        ServletBasedOutTransportInfo servletBasedOutTransportInfo = null;
        // Custom headers are copied only when the transport info is servlet-based. Null entries in
        // the header list are skipped, and other transport info types get no custom headers.
        if (transportInfo != null && transportInfo instanceof ServletBasedOutTransportInfo)
            {
            servletBasedOutTransportInfo = (ServletBasedOutTransportInfo)transportInfo;
            java.util.List customHeaders = (java.util.List)msgContext.getProperty(strings[1]);
            if (customHeaders != null)
                {
                for (Iterator iter = customHeaders.iterator(); iter.hasNext();)
                    {
                    HeaderElement h = (HeaderElement)iter.next();

                    if (h != null)
                        {
                        servletBasedOutTransportInfo.addHeader(h.getName(), h.getValue());
                        }
                    }
                }
            }

        // Asks the serializer to close its writer when output ends; the stream under strings[48]
        // belongs to the caller, and this method does not close it.
        format.setAutoCloseWriter(true);
        MessageFormatter messageFormatter = org.apache.axis2.transport.TransportUtils
            .getMessageFormatter(msgContext);

        // The content type is computed with the resolved SOAP action, so resolveSoapAction runs
        // here even when the message is not sent over HTTP.
        if (transportInfo != null)
            {
            transportInfo.setContentType(messageFormatter.getContentType(msgContext, format,
                resolveSoapAction(msgContext)));
            }

        // The gzip option is read from the message options, not from a message-context property.
        // Compression also needs servlet-based transport info, because the header added on the
        // next line goes there.
        Object gzip = msgContext.getOptions().getProperty(strings[69]);
        if (gzip != null && JavaUtils.isTrueExplicitly(gzip) && servletBasedOutTransportInfo != null)
            {
            // The encoding header is added before any body bytes are written, so the header and
            // the compressed body stay consistent.
            servletBasedOutTransportInfo.addHeader(strings[22], strings[27]);

            try
                {
                GZIPOutputStream gzipOut = new GZIPOutputStream(out);
                // The whole message is first rendered to a byte array by getBytes and then
                // compressed in a single write.
                gzipOut.write(messageFormatter.getBytes(msgContext, format));

                // finish writes the gzip trailer without closing the caller's stream; flush then
                // pushes the compressed bytes through.
                gzipOut.finish();
                gzipOut.flush();
                }
            catch (IOException e)
                {
                // A failure while compressing becomes an AxisFault with the fixed text in
                // strings[67].
                throw new AxisFault(strings[67]);
                }
            }
        else
            {
            // Without compression the formatter streams straight into the provided stream; the
            // final false is the formatter's preserve argument.
            messageFormatter.writeTo(msgContext, format, out, false);
            }
        }

    /**
     * @param msgContext
     * @param epr
     * @param format
     * @throws AxisFault
     */
    private void sendOverHttp(org.apache.axis2.context.MessageContext msgContext,
        EndpointReference epr, OMOutputFormat format) throws AxisFault
        {
        // Sends one message over HTTP. The order of steps matters: headers, chunking,
        // authentication and proxy settings must all be applied before getOutputStream, and the
        // response is read only after the request body is closed.
        try
            {
            // If transferEncoding is set on the message, it overrides
            // whatever is set at the transport level
            boolean chunked = this.chunked;
            if (msgContext.getProperty(strings[31]) != null)
                {
                chunked = JavaUtils.isTrueExplicitly(msgContext.getProperty(strings[31]));
                }

            // The formatter derives the final target URL from the endpoint address. An address
            // that URL cannot parse raises MalformedURLException, which the catch below turns into
            // an AxisFault.
            MessageFormatter messageFormatter = org.apache.axis2.transport.TransportUtils
                .getMessageFormatter(msgContext);

            // Get the URL for the sending transport
            URL targetURL = messageFormatter.getTargetAddress(msgContext, format, new URL(epr
                .getAddress()));

            // A method named under strings[32] overrides the default request method held in
            // strings[28].
            String methodPropertyString = (String)msgContext.getProperty(strings[32]);

            // One new connection is opened per send; none is reused across messages.
            HttpURLConnection connection = HttpURLConnection
                .openConnection(targetURL);

            // Setup cookie support so our session stays around
            connection.setCookieSupport(new CookieContainer(), null);

            // Pick up and save the connection
            msgContext.setProperty(strings[20], connection);

            // Set the request method
            if (methodPropertyString != null)
                {
                connection.setRequestMethod(methodPropertyString);
                }
            else
                {
                connection.setRequestMethod(strings[28]);
                }

            // Determine the SOAPAction
            String soapActionString = resolveSoapAction(msgContext);

            // Format the SOAPAction in the MessageFormatter
            String soapActionFormattedString = messageFormatter.formatSOAPAction(msgContext,
                format, soapActionString);

            // If the soapActionFormattedString includes a valid SOAPAction, then set it or else
            // don't set anything
            if (soapActionFormattedString != null)
                {
                connection.setRequestProperty(strings[23], soapActionFormattedString);
                }

            HttpRequestConnection.setupAuthDummy(connection, msgContext.isSOAP11());

            // get correctly formatted content type.
            String contentType = messageFormatter.getContentType(msgContext, format,
                soapActionString);

            // For SOAP 1.2, a non-blank action that differs from the SOAP 1.1 default in
            // strings[2] is appended to the content type between strings[29] and strings[24], as
            // an action parameter rather than a separate header.
            if (!msgContext.isSOAP11() && soapActionString != null
                && !"".equals(soapActionString.trim())
                && !strings[2].equals(soapActionString.trim()))
                {
                contentType = contentType + strings[29] + soapActionString + strings[24];
                }

            // The header name in strings[25] is the same one read back from the response when
            // status 500 arrives and in processResponseHeaders.
            connection.setRequestProperty(strings[25], contentType);

            // Set the cookie as indicated by the caller
            Object oldCookie = msgContext.getProperty(strings[33]);
            if (oldCookie != null)
                {
                StringBuffer buffer = new StringBuffer();
                buffer.append(strings[30]);
                buffer.append("");
                buffer.append(oldCookie);

                connection.setRequestProperty(strings[33], buffer.toString());
                }

            // Transport-level defaults from init are applied first, so a per-message timeout set
            // just below can replace them.
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);

            // Get timeout value in integer
            long timeOutInMilliSeconds = msgContext.getOptions().getTimeOutInMilliSeconds();

            // Zero means no per-message timeout, which leaves the defaults in place. The cast to
            // int keeps only the low 32 bits, so values up to 2147483647 ms pass unchanged.
            if (timeOutInMilliSeconds != 0)
                {
                connection.setTimeout((int)timeOutInMilliSeconds);
                }
            // Setup custom HTTP headers
            addCustomHeaders(connection, msgContext);

            // Each flag adds a header with the value strings[27]. strings[22] is the header that
            // readResponse checks before wrapping the response in GZIPInputStream.
            if (Utils.isExplicitlyTrue(msgContext, strings[19]))
                {
                connection.addRequestProperty(strings[26], strings[27]);
                }

            // This is the same strings[18] flag that later wraps the request body in
            // GZIPOutputStream, so the header and the body compression are switched on together.
            if (Utils.isExplicitlyTrue(msgContext, strings[18]))
                {
                connection.addRequestProperty(strings[22], strings[27]);
                }
            // Chunked streaming mode has to be set before getOutputStream is called, or it cannot
            // apply to this request.
            if (chunked)
                {
                connection.setChunkedStreamingMode(this.chunkSize);
                }
            // Authentication is applied only when an authenticator property is present; its type
            // is checked inside applyAuthentication.
            if (hasAuthenticator(msgContext))
                {
                HttpCredentialProvider authenticator = new HttpCredentialProvider(this);
                applyAuthentication(connection, msgContext, authenticator);
                }

            // hasProxyConfig also refreshes the transportOut field that configureProxy reads, so
            // it must run first. A separate provider instance receives the proxy credentials.
            if (hasProxyConfig(msgContext))
                {
                HttpCredentialProvider authenticator = new HttpCredentialProvider(this);
                configureProxy(connection, transportOut, authenticator, msgContext);
                }

            // Output must be enabled before the connection hands out its output stream.
            connection.setDoOutput(true);

            OutputStream out = connection.getOutputStream();

            int selector = 1;

            switch (selector)
                {
                case 1:
                    // Write the message to the stream
                    Object gzip = msgContext.getProperty(strings[18]);

                    if (gzip != null && JavaUtils.isTrueExplicitly(gzip))
                        {
                        out = new GZIPOutputStream(out);
                        }

                    try
                        {
                        // A chunked request is streamed straight into the connection. Otherwise
                        // the body is rendered to a byte array first and written in one call.
                        if (chunked)
                            {
                            messageFormatter.writeTo(msgContext, format, out, true);
                            }
                        else
                            {
                            // Write the message to the outputstream
                            out.write(messageFormatter.getBytes(msgContext, format));
                            }
                        // finish writes the gzip trailer; without it the body would end before the
                        // trailer when the stream is closed below.
                        if (out instanceof GZIPOutputStream)
                            {
                            ((GZIPOutputStream)out).finish();
                            }
                        }
                    catch (FactoryConfigurationError e)
                        {
                        throw new AxisFault(e.getMessage(), e);
                        }
                    catch (IOException e)
                        {
                        throw new AxisFault(e.getMessage(), e);
                        }

                    break;

                case 2:
                    OMElement dataout = msgContext.getEnvelope();

                    if (chunked)
                        {
                        format.setDoOptimize(format.isDoingSWA());

                        dataout.serializeAndConsume(out, format);
                        }
                    else
                        {
                        // Serialize into a buffer first, then write it out
                        ByteArrayOutputStream serialized = new ByteArrayOutputStream();
                        if (!format.isOptimized())
                            {
                            OMOutputFormat plainFormat = new OMOutputFormat();
                            plainFormat.setCharSetEncoding(format.getCharSetEncoding());
                            dataout.serializeAndConsume(serialized, plainFormat);
                            }
                        else
                            {
                            format.setDoOptimize(true);
                            dataout.serializeAndConsume(serialized, format);
                            }
                        out.write(serialized.toByteArray());
                        }
                    break;

                default:
                    // This is impossible
                    Util.impossible(strings[17] + selector);
                    break;
                }

            // Flushing and closing the stream ends the request body; only after that does
            // getResponseCode wait for the server's reply.
            out.flush();
            out.close();

            // Status 200 reads the response, and 202 returns with no body. Status 500 is read only
            // when a content type header is present, so a SOAP fault body reaches the caller. Any
            // other status becomes an AxisFault built from the code and the response message.
            switch (connection.getResponseCode())
                {
                case HttpURLConnection.HTTP_OK:
                    readResponse(connection, msgContext);
                    break;

                case HttpURLConnection.HTTP_ACCEPTED:
                    break;

                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    if (connection.getHeaderField(strings[25]) != null)
                        {
                        readResponse(connection, msgContext);
                        }
                    break;

                default:
                    throw new AxisFault(org.apache.axis2.i18n.Messages.getMessage(
                        strings[21], String.valueOf(connection
                            .getResponseCode()), connection.getResponseMessage()));
                }
            }
        catch (MalformedURLException e)
            {
            // Failures from URL parsing, the HTTP layer, streams or XML serialization are logged
            // at debug level and rethrown as AxisFault with the original as cause.
            logger.debug(e);
            throw new AxisFault(e.getMessage(), e);
            }
        catch (HttpException e)
            {
            logger.debug(e);
            throw new AxisFault(e.getMessage(), e);
            }
        catch (IOException e)
            {
            logger.debug(e);
            throw new AxisFault(e.getMessage(), e);
            }
        catch (XMLStreamException e)
            {
            logger.debug(e);
            throw new AxisFault(e.getMessage(), e);
            }
        }

    /**
     * Takes the header list under strings[1] only if it is an ArrayList; other list types are
     * ignored. Each entry is added with addRequestProperty, so repeated names produce repeated
     * headers. If no entry is named strings[0], that header is set from getConfiguredHeader, so it
     * is present on every request.
     */
    public void addCustomHeaders(HttpURLConnection connection,
        org.apache.axis2.context.MessageContext msgContext)
        {
        boolean headerExists = false;
        Object httpHeaders = msgContext.getProperty(strings[1]);

        if (httpHeaders != null && httpHeaders instanceof ArrayList)
            {
            java.util.List headers = (java.util.List)httpHeaders;
            for (int i = 0; i < headers.size(); i++)
                {
                HeaderElement header = (HeaderElement)headers.get(i);
                // The name check is exact and case-sensitive, so an entry whose name differs only
                // by case does not count as the strings[0] header.
                if (strings[0].equals(header.getName()))
                    {
                    headerExists = true;
                    }
                connection.addRequestProperty(header.getName(), header.getValue());
                }
            }
        if (!headerExists)
            {
            String headerValue = getConfiguredHeader(msgContext);
            connection.setRequestProperty(strings[0], headerValue);

            }
        }

    /**
     * A value configured in axis2.xml is used when its attribute is set; otherwise a message
     * context property, if present, takes its place.
     */
    private String getConfiguredHeader(org.apache.axis2.context.MessageContext msgContext)
        {

        // Resolution order: start from the default in strings[43]. A strings[40] parameter
        // replaces it with its trimmed text, and its value becomes final when its strings[42]
        // attribute equals strings[41] ignoring case. Otherwise a message property under
        // strings[40], when set, wins.
        boolean isDefined = false;
        String header = strings[43];

        if (msgContext.getParameter(strings[40]) != null)
            {
            OMElement paramElement = msgContext.getParameter(strings[40]).getParameterElement();
            header = paramElement.getText().trim();
            OMAttribute defined = paramElement.getAttribute(new QName(strings[42]));
            // For example, a parameter whose attribute does not match strings[41] yields its
            // trimmed text only until a strings[40] message property is found; that property then
            // replaces it.
            if (defined != null
                && defined.getAttributeValue().equalsIgnoreCase(strings[41]))
                {
                isDefined = true;
                }
            }
        if (!isDefined && msgContext.getProperty(strings[40]) != null)
            {
            header = (String)msgContext.getProperty(strings[40]);
            }
        return header;

        }

    /**
     * Chooses the SOAP action in this order: the message's own action, then the WS-Addressing
     * action, then the operation's input action. All three are skipped when the strings[3] option
     * is explicitly true. The result is then tied to the body's namespace, and SOAP 1.1 falls back
     * to strings[2] when nothing was found.
     */
    private static String resolveSoapAction(org.apache.axis2.context.MessageContext msgCtxt)
        {
        String soapAction = null;
        // The flag is read from the message options, so only an explicit true there suppresses the
        // action lookup.
        if (!JavaUtils.isTrueExplicitly(msgCtxt.getOptions().getProperty(strings[3])))
            {
            soapAction = msgCtxt.getSoapAction();
            if (soapAction == null || soapAction.length() == 0)
                {
                soapAction = msgCtxt.getWSAAction();
                // An empty string counts as missing at each step; the operation's input action is
                // consulted only when an operation is attached.
                if (msgCtxt.getAxisOperation() != null
                    && (soapAction == null || soapAction.length() == 0))
                    {
                    soapAction = msgCtxt.getAxisOperation().getInputAction();
                    }
                }
            }

        if (soapAction != null)
            {
            // Reads the namespace of the first element in the body, so this step needs a body with
            // at least one element whenever an action was found.
            OMElement bodyFirstChild = msgCtxt.getEnvelope().getBody().getFirstElement();
            OMNamespace namespace = bodyFirstChild.getNamespace();
            String nsURIString = namespace.getNamespaceURI();
            // An action that already starts with the namespace URI is kept unchanged; for example,
            // an action "urn:x/op" with namespace "urn:x" stays as it is. Any other action gets
            // the namespace URI put in front.
            if (!soapAction.startsWith(nsURIString))
                {
                if (nsURIString.endsWith(""))
                    {
                    soapAction = nsURIString + soapAction;
                    }
                else
                    {
                    soapAction = nsURIString + "" + soapAction;
                    }

                }
            }
        // A SOAP 1.1 message with no action gets the default in strings[2]; SOAP 1.2 may return
        // null here, in which case no action is added to its content type.
        if (soapAction == null && msgCtxt.isSOAP11())
            {
            soapAction = strings[2];
            }

        return soapAction;
        }

    /**
     * Response headers are processed before the body stream is opened, so the content type,
     * charset and session cookie are saved even if reading the body then fails.
     */
    protected void readResponse(HttpURLConnection connection,
        org.apache.axis2.context.MessageContext msgContext) throws IOException
        {
        processResponseHeaders(connection, msgContext);

        InputStream in = connection.getInputStream();
        // A connection that returns a null stream for a successful status is reported as an
        // AxisFault built from the message in strings[34].
        if (in == null)
            {
            throw new AxisFault(
                org.apache.axis2.i18n.Messages.getMessage(strings[34], strings[38]));
            }

        // Only the encoding in strings[27] is accepted, compared ignoring case, and the stream is
        // wrapped in GZIPInputStream. Any other declared encoding fails the call, and a missing
        // header leaves the stream as it is.
        String contentEncoding = connection.getHeaderField(strings[22]);
        if (contentEncoding != null)
            {
            if (contentEncoding.equalsIgnoreCase(strings[27]))
                {
                in = new java.util.zip.GZIPInputStream(in);
                }
            else
                {
                throw new AxisFault(strings[36] + contentEncoding + strings[35]);
                }
            }

        // Place the input stream in the message context
        if (msgContext.getOperationContext() != null)
            {
            // The stream is handed to the operation context under strings[37] for the receiving
            // side to parse. Without an operation context it is not stored anywhere by this
            // method.
            msgContext.getOperationContext().setProperty(strings[37], in);
            }
        }

    /**
     * Copies response metadata onto the contexts: all header fields, the content type with its
     * charset, and a session cookie.
     */
    protected void processResponseHeaders(HttpURLConnection connection,
        org.apache.axis2.context.MessageContext msgContext) throws AxisFault
        {
        // The full header map is stored under strings[63] before any parsing, so it is present
        // even when no content type comes back.
        msgContext.setProperty(strings[63], connection.getHeaderFields());

        // Get the content type from the response

        String contentTypeString = connection.getHeaderField(strings[25]);
        if (contentTypeString != null)
            {

            // The content type header is split into elements; the loop below does not stop early,
            // so the charset comes from the last element that carries one. For "text/xml;
            // charset=UTF-8" there is one element, and the charset is "UTF-8".
            HeaderElement[] postMethodContentType = HeaderElement
                .parseElements(contentTypeString);

            MessageContext reponseMessageContext = null;
            if (msgContext.getOperationContext() != null)
                {
                reponseMessageContext = msgContext.getOperationContext()
                    .getMessageContext(strings[65]);
                }

            String charSetEncoding = null;

            for (int i = 0; i < postMethodContentType.length; i++)
                {
                NameValuePair nameValue = postMethodContentType[i]
                    .getParameterByName(HTTPConstants.CHAR_SET_ENCODING);

                if (nameValue != null)
                    {
                    charSetEncoding = nameValue.getValue();
                    }
                }

            // When the operation already has the response message context named by strings[65],
            // the content type and charset are set on it. Otherwise both go into a map stored on
            // the request context under strings[64].
            if (reponseMessageContext != null)
                {
                reponseMessageContext.setProperty(strings[61], contentTypeString);
                reponseMessageContext.setProperty(strings[66], charSetEncoding);
                }
            else
                {
                Map map = new HashMap();
                map.put(strings[61], contentTypeString);
                map.put(strings[66], charSetEncoding);
                msgContext.setProperty(strings[64], map);
                }
            }

        // Check for cookies and set them in the message context for the
        // next call
        CookieContainer cookieContainer = connection.getCookieContainer();
        String sessionCookieString = null;
        // Takes the first cookie whose name matches strings[62] or strings[30], ignoring case;
        // later matches are ignored.
        for (Iterator iter = cookieContainer.iterator(); iter.hasNext();)
            {
            Cookie cookie = (Cookie)iter.next();
            if (cookie.getName().equalsIgnoreCase(strings[62])
                || cookie.getName().equalsIgnoreCase(strings[30]))
                {
                sessionCookieString = cookie.getValue();
                break;
                }
            }

        // The value goes on the service context under strings[33], the key sendOverHttp reads when
        // it attaches a cookie to a request.
        if (sessionCookieString != null)
            {
            msgContext.getServiceContext().setProperty(strings[33], sessionCookieString);
            }
        }

    /**
     * Reports whether a proxy is configured, either by a host attribute on the strings[16]
     * parameter of the globally configured transport, or by ProxyProperties on the message with a
     * non-null host. It also updates the transportOut field as a side effect.
     */
    private boolean hasProxyConfig(org.apache.axis2.context.MessageContext msgCtx)
        throws AxisFault
        {
        boolean proxySetInAxisConfig = false;
        OMElement proxyParamElement = null;
        Parameter proxyParams = null;
        transportOut = msgCtx.getConfigurationContext().getAxisConfiguration().getTransportOut(
            strings[8]);
        if (transportOut != null)
            {

            proxyParams = transportOut.getParameter(strings[16]);
            }
        if (proxyParams != null)
            {

            proxyParamElement = proxyParams.getParameterElement();
            }
        if (proxyParamElement != null)
            {
            Iterator proxyConfigs = proxyParamElement.getAllAttributes();

            while (proxyConfigs.hasNext())
                {
                OMAttribute omAttribute = (OMAttribute)proxyConfigs.next();

                String localName = omAttribute.getLocalName();

                // Only the host attribute counts here; a port attribute alone does not make the
                // proxy configured.
                if (localName.equalsIgnoreCase(proxyHostAttribute))
                    {
                    proxySetInAxisConfig = true;
                    }
                }
            }

        // A strings[16] message property of any type other than ProxyProperties fails this cast
        // with ClassCastException.
        HttpTransportProperties.ProxyProperties proxyProperties = (HttpTransportProperties.ProxyProperties)msgCtx
            .getProperty(strings[16]);
        // if user has sent proxyproperties through msgcontext it will override the proxy setting
        // in axis2.xml
        if (proxyProperties != null && proxyProperties.getProxyHostName() != null)
            {
            proxySetInAxisConfig = true;
            }
        return proxySetInAxisConfig;
        }

    /**
     * Returns true if an authenticator has been set on the message context.
     */
    protected boolean hasAuthenticator(org.apache.axis2.context.MessageContext msgCtx)
        {

        // First, look for a configured Authenticator
        if (msgCtx.getProperty(strings[51]) != null)
            {
            return true;
            }

        return false;
        }

    /**
     * Looks for authentication credentials in the message context. Processes these credentials and
     * sets them up on the connection through the credential provider.
     *
     * @param connection connection to apply authentication credentials to
     * @param msgContext Message context to look for credentials
     * @param provider credential provider that receives the credentials
     * @throws AxisFault If problems occur determining the correct credentials to set
     */
    protected void applyAuthentication(HttpURLConnection connection,
        org.apache.axis2.context.MessageContext msgContext, HttpCredentialProvider provider)
        throws AxisFault
        {
        // Check for the username/password credentials, temporarily stored
        // in the transport properties dynamically, and set them up.
        Object authProp = msgContext.getProperty(strings[51]);
        if (authProp != null)
            {
            if (!(authProp instanceof HttpTransportProperties.Authenticator))
                {
                throw new AxisFault(strings[53]);
                }
            HttpTransportProperties.Authenticator authenticator = (HttpTransportProperties.Authenticator)authProp;
            String username = authenticator.getUsername();
            String password = authenticator.getPassword();
            String domain = authenticator.getDomain();
            String host = authenticator.getHost();

            // Any port above zero is refused, as is any non-null realm below; only user name,
            // password, host and domain are used.
            if (authenticator.getPort() > 0)
                {
                throw new AxisFault(strings[59]);
                }

            if (authenticator.getRealm() != null)
                {
                throw new AxisFault(strings[56]);
                }

            // The credential is built and the provider installed only when the connection has no
            // user agent yet, so an agent set earlier is kept.
            if (connection.getUserAgent() == null)
                {
                // Preference is given to NTLM or basic authentication
                //
                if (domain != null)
                    {
                    provider.m_credential = new NtlmCredential(username,
                        password, host, domain);
                    }
                else
                    {
                    provider.m_credential = new UserCredential(username, password);
                    }

                if (logger.isDebugEnabled())
                    {
                    logger.debug(strings[57] + provider.m_credential);
                    }

                connection.setUserAgent(provider);
                }

            // A null or empty scheme list leaves the authentication type unchanged. Exactly one
            // entry maps to type 1, 3 or 2 according to whether it equals strings[58], strings[60]
            // or strings[54].
            List authSchemes = authenticator.getAuthSchemes();
            if (authSchemes != null && authSchemes.size() > 0)
                {
                if (authSchemes.size() != 1)
                    {
                    throw new AxisFault(strings[52]);
                    }

                String scheme = (String)authSchemes.get(0);
                if (strings[58].equals(scheme))
                    {
                    connection.setAuthenticationType(1);
                    }
                else if (strings[60].equals(scheme))
                    {
                    connection.setAuthenticationType(3);
                    }
                else if (strings[54].equals(scheme))
                    {
                    connection.setAuthenticationType(2);
                    }
                else
                    {
                    // An unrecognized scheme name is reported together with the name itself.
                    throw new AxisFault(strings[55] + scheme);
                    }
                }
            }
        }

    /**
     * Looks for proxy configuration parameters in the message context and axis configuration.
     *
     * @param connection connection being processed; proxy settings are set on it
     * @param transportOut transport description holding the axis2.xml proxy parameter
     * @param provider credential provider that receives the proxy credentials
     * @param msgCtxt Message context containing parameters
     */
    protected void configureProxy(HttpURLConnection connection, TransportOutDescription transportOut,
        HttpCredentialProvider provider, org.apache.axis2.context.MessageContext msgCtxt)
        throws AxisFault
        {
        /*
         * Proxy settings from axis2.xml are applied first; properties set on the message
         * context override them.
         */

        Parameter proxyParams = transportOut.getParameter(strings[16]);
        UserCredential creds = null;
        String proxyHost = null;

        if (proxyParams != null)
            {
            String axisProxyNtlmData = (String)proxyParams.getValue();
            // The parameter value must split into at least three parts, read as user name, domain
            // and password in that order; fewer parts raise ArrayIndexOutOfBoundsException.
            String axisProxyParams[] = axisProxyNtlmData.split("");
            String uName = axisProxyParams[0];
            String domain = axisProxyParams[1];
            String pWord = axisProxyParams[2];

            Iterator proxyConfigs = proxyParams.getParameterElement().getAllAttributes();
            while (proxyConfigs.hasNext())
                {
                OMAttribute omAttribute = (OMAttribute)proxyConfigs.next();
                String localName = omAttribute.getLocalName();
                if (localName.equalsIgnoreCase(proxyHostAttribute))
                    {
                    connection.setConnectionProxyHost(omAttribute.getAttributeValue());
                    }

                if (localName.equalsIgnoreCase(proxyPortAttribute))
                    {
                    connection.setConnectionProxyPort(Integer.parseInt(omAttribute
                        .getAttributeValue()));
                    }
                }

            // Credential choice from the configuration: a domain selects NTLM; a blank user with a
            // blank password gives an empty user credential; anything else gives a user-name and
            // password credential.
            if (domain.length() != 0 && !domain.equals(empty))
                {
                // Domain is specified; authenticate with ntlm
                creds = new NtlmCredential(uName, pWord, proxyHost, domain);
                }
            else if (uName.equals(empty) && pWord.equals(empty))
                {
                // Proxy configured but no authentication is needed
                creds = new UserCredential("", "");
                }
            else
                {
                // Authenticate with basic
                creds = new UserCredential(uName, pWord);
                }
            }

        HttpTransportProperties.ProxyProperties proxyProperties = (HttpTransportProperties.ProxyProperties)msgCtxt
            .getProperty(strings[16]);

        // A port of -1 means none was given, so the configured port stays. An empty or null host
        // is rejected, because message-level proxy settings need a host.
        if (proxyProperties != null)
            {
            if (proxyProperties.getProxyPort() != -1)
                {
                connection.setConnectionProxyPort(proxyProperties.getProxyPort());

                }

            proxyHost = proxyProperties.getProxyHostName();
            if (proxyHost == null || proxyHost.length() == 0)
                {
                throw new AxisFault(strings[39]);

                }
            else
                {
                connection.setConnectionProxyHost(proxyHost);

                }

            // These checks run in sequence, and each later match overwrites the earlier one. The
            // final credential is NTLM when domain, user and password are all non-empty, plain
            // when only user and password are, and empty when either of those two is empty.
            if (proxyProperties.getUserName().equals(empty)
                || proxyProperties.getPassWord().equals(empty))
                {
                // Proxy configured but no authentication is needed
                creds = new UserCredential("", "");
                }

            if (!proxyProperties.getUserName().equals(empty)
                && !proxyProperties.getPassWord().equals(empty))
                {
                // Authenticate with basic
                creds = new UserCredential(
                    proxyProperties.getUserName().trim(), proxyProperties
                        .getPassWord().trim());
                }

            if (!proxyProperties.getDomain().equals(empty)
                && !proxyProperties.getUserName().equals(empty)
                && !proxyProperties.getPassWord().equals(empty)
                && !proxyProperties.getDomain().equals(empty))
                {
                // Domain is specified; authenticate with ntlm
                creds = new NtlmCredential(
                    proxyProperties.getUserName().trim(), proxyProperties
                        .getPassWord().trim(), proxyHost, proxyProperties
                        .getDomain().trim());
                }
            }

        // When neither source supplied proxy settings, creds stays null and the provider's
        // existing proxy credential is left as it was.
        if (creds != null)
            {
            provider.m_proxyCredential = creds;
            }
        }

    /**
     * Copies the string into a char array. When it has exactly one character, that character is
     * XORed with 0x7d; any other length is returned unchanged.
     */
    private static char[] toScrambledChars(String p)
        {
        char[] chars = p.toCharArray();
        if (chars.length == 1)
            {
            chars[0] ^= 0x7d;
            }
        return chars;
        }

    // Undo the per-position xor applied to the stored strings
    private static java.lang.String unscrambleString(char[] ba)
        {
        // XORs each character in place with a mask picked by its position modulo 5, cycling 105,
        // 24, 99, 22, 125. For example, index 7 gives 7 % 5 = 2 and mask 99, and index 10 gives
        // mask 105. The input array is modified.
        for (int i = 0; i < ba.length; i++)
            {
            int mask;
            switch (i % 5)
                {
                case 0:
                    mask = 105;
                    break;
                case 1:
                    mask = 24;
                    break;
                case 2:
                    mask = 99;
                    break;
                case 3:
                    mask = 22;
                    break;
                default:
                    mask = 125;
                    break;
                }
            ba[i] = (char)(ba[i] ^ mask);
            }
        // Interning makes equal results share one String instance.
        return new String(ba).intern();
        }
    }
