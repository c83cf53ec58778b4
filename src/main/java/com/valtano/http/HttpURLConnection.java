/*
 * Keeps one request's settings, headers and response fields, and implements the
 * java.net.HttpURLConnection API on top of them. The reading methods call ensureExecuted, which
 * runs the subclass's execute once, under a TimeoutWatcher when a timeout is set. Connections come
 * from the shared HttpConnectionManager through connect and go back through releaseConnection.
 * That method either keeps the connection for reuse, remembering it in idleConnection for
 * closeIfIdle, or closes it. The body is buffered by default and sent with the request; in a
 * streaming mode it is written straight to the connection after performRequest sends the headers.
 */
package com.valtano.http;

import com.valtano.http.cookie.CookieSpec;
import com.valtano.util.InputBuffer;
import com.valtano.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

/**
 * The state of an HTTP request and its response, and the java.net API over
 * them. HttpRequestConnection runs the exchange; the connection manager
 * supplies the connection to the host.
 */
public abstract class HttpURLConnection extends java.net.HttpURLConnection
{
    public static final int DEFAULT_MAX_CONNECTIONS = 5;

    // Header names written in requests
    static final byte[] REQUEST_ID_NAME = "X-Request-Id".getBytes();
    static final byte[] ACCEPT_NAME = "Accept".getBytes();
    static final byte[] HOST_NAME = "Host".getBytes();
    static final byte[] PROXY_CONNECTION_NAME = "Proxy-Connection".getBytes();
    static final byte[] CONNECTION_NAME = "Connection".getBytes();
    static final byte[] COOKIE_NAME = "Cookie".getBytes();
    static final byte[] CONTENT_LENGTH_NAME = "Content-Length".getBytes();
    static final byte[] TRANSFER_ENCODING_NAME = "Transfer-Encoding".getBytes();
    static final byte[] EXPECT_NAME = "Expect".getBytes();

    // Lower-case header names matched in responses
    static final byte[] CONTENT_LENGTH_HDR = "content-length".getBytes();
    static final byte[] CONTENT_TYPE_HDR = "content-type".getBytes();
    static final byte[] CONTENT_ENCODING_HDR = "content-encoding".getBytes();
    static final byte[] CONNECTION_HDR = "connection".getBytes();
    static final byte[] LOCATION_HDR = "location".getBytes();
    static final byte[] PROXY_CONNECTION_HDR = "proxy-connection".getBytes();
    static final byte[] SET_COOKIE_HDR = "set-cookie".getBytes();
    static final byte[] SET_COOKIE2_HDR = "set-cookie2".getBytes();
    static final byte[] TRANSFER_ENCODING_HDR = "transfer-encoding".getBytes();

    static final byte[] CLOSE_VALUE = "close".getBytes();
    static final byte[] KEEP_ALIVE_VALUE = "keep-alive".getBytes();
    static final byte[] CHUNKED_VALUE = "chunked".getBytes();
    /**
     * These are per-request values, unlike the shared constants above, so one request can change
     * its Accept or Expect value without affecting others.
     */
    byte[] acceptValue = "*/*".getBytes();
    byte[] expectValue = "100-continue".getBytes();

    /**
     * Created on first use by getConnectionManager and shared by every request.
     */
    private static HttpConnectionManager defaultManager;

    // The connection to the host, while the request has one
    HttpConnection connection;
    // The connection that went back to its pool, for the idle reaper
    private HttpConnection idleConnection;
    HttpConnectionManager manager;
    HttpConnectionParams params;
    AbstractSocketFactory socketFactory;

    // The authentication scheme in use for the host (0) and the proxy (1)
    int[] authTypes = new int[2];

    HttpHeaders extraHeaders;
    HttpHeaders outgoingHeaders = new HttpHeaders();
    HttpHeaders headerParser = new HttpHeaders();
    CookieContainer cookieStore;
    CookieSpec cookieSpec;
    Callback responseHandler;

    private String proxyHost;
    /**
     * -1 together with a null proxyHost means the manager takes the proxy host and port from the
     * params.
     */
    private int proxyPort = -1;
    private String proxyUser;
    private String proxyPassword;
    private HttpUserAgent userAgent;
    private HostnameVerifier hostnameVerifier;
    private SSLSocketFactory sslSocketFactory;
    private int timeout;

    // Request state
    int requestContentLength = -1;
    boolean lengthHeaderWritten;
    String authDummyMethod;
    String bodyString;
    /**
     * The URL in use, changed by replaceUrl when the request moves.
     */
    String currentUrl;
    // 0 buffered body, 1 chunked streaming, 2 fixed length streaming,
    // 3 body only, 4 headers only
    int requestType;
    int methodFlags;
    int defaultMethodFlags;
    int flags;
    int attempts;
    /**
     * Starts at the shared retry limit. A timeout sets it to the number of attempts already made,
     * so no further attempt runs.
     */
    int attemptLimit = HttpConnectionParams.maxRetries;
    int requestCount;
    int expectedProxyId;
    boolean failed;
    boolean finished;
    boolean executedFlag;
    boolean inProgress;
    boolean requestSent;
    boolean headersRead;
    boolean noBody;
    // True when the connection closes after this response
    boolean closeAfterResponse;
    boolean http11 = true;
    boolean expectContinue;
    boolean authEnabled = true;
    boolean interruptOnRelease;
    boolean timeoutOccurred;
    /**
     * Set when the exchange fails. getResponseCode throws it when no status arrived, and
     * createStream always throws it.
     */
    IOException pendingException;
    AutomaticHttpRetryException retryException;

    // For the host pools
    int connectionFlags;
    int connectionRequestLimit;
    int pipeliningMaxDepth;

    // Response state
    int statusCode;
    int responseContentLength;
    /**
     * Response header values are kept as byte arrays with their used lengths; for example,
     * contentTypeValue holds contentTypeLen bytes.
     */
    byte[] contentLengthValue;
    int contentLengthLen;
    byte[] contentTypeValue;
    int contentTypeLen;
    byte[] contentEncodingValue;
    int contentEncodingLen;
    byte[] connectionValue;
    int connectionLen;
    byte[] proxyConnectionValue;
    int proxyConnectionLen;
    byte[] transferEncodingValue;
    int transferEncodingLen;
    byte[] wwwAuthenticateValue;
    int wwwAuthenticateLen;
    byte[] proxyAuthenticateValue;
    int proxyAuthenticateLen;
    byte[] locationValue;
    int locationLen;
    InputStream responseStream;
    InputBuffer inputBuffer;
    /**
     * getResponseMessage returns the first lineLength bytes of this buffer as text.
     */
    byte[] lineBuffer = new byte[120];
    int lineLength;
    OutputStream requestOut;
    OutputStream outputBuffer;
    private OutputStream bodyStream;

    protected HttpURLConnection()
    {
        this(null);
    }

    protected HttpURLConnection(URL url)
    {
        super(url);
        // Every request shares the default manager and takes its socket factory, hostname verifier
        // and callback from that manager's params. The verifier can later be replaced for one
        // request.
        manager = getConnectionManager();
        params = manager.params;
        socketFactory = params.socketFactory;
        hostnameVerifier = params.hostnameVerifier;
        responseHandler = params.callback;
        // method is the inherited field, which is GET unless set, so a new request starts with the
        // flags of GET.
        configure(method);
        if (url != null)
            replaceUrl(url.toExternalForm());
    }

    /**
     * Builds a request for the URL directly, without going through the java.net handlers.
     */
    public static HttpURLConnection openConnection(URL url)
    {
        return new HttpRequestConnection(url);
    }

    public static synchronized HttpConnectionManager getConnectionManager()
    {
        // Synchronized, so concurrent first calls still create only one manager.
        if (defaultManager == null)
            defaultManager = new HttpConnectionManager(new HttpConnectionParams());
        return defaultManager;
    }

    /**
     * False: connections to one address share the credentials of the address.
     */
    public static boolean getMultiCredentialsPerAddress()
    {
        return false;
    }

    public static boolean getDefaultThrowFileNotFoundOn404()
    {
        return true;
    }

    /**
     * The encoding NTLM messages ask for: 1 Unicode.
     */
    public static int getNtlmPreferredEncoding()
    {
        return 1;
    }

    /**
     * Names an authentication index: 0 the host, 1 the proxy.
     */
    public static String authTypeName(int index)
    {
        return index == 0 ? "host" : "proxy";
    }

    /**
     * Returns the flags that tell how a request of the method is sent: 1 it
     * may be tried again, 8 it sends a Content-Length, 0x10 its response has
     * no body, 0x20 it names a path, 0x80 it names the authority, 0x100 the
     * written output is its body, 0x400 the connection stays open after 200.
     */
    static int getMethodFlags(String method)
    {
        // POST gives 0x128, PUT 0x129, HEAD 0x31, CONNECT 0x490, and every other method 0x21.
        // Among the methods that name a path, only POST lacks the retry bit 1.
        if (method.equals("POST"))
            return 0x20 | 0x8 | 0x100;
        if (method.equals("PUT"))
            return 0x20 | 0x8 | 0x100 | 0x1;
        if (method.equals("HEAD"))
            return 0x20 | 0x10 | 0x1;
        if (method.equals("CONNECT"))
            return 0x80 | 0x10 | 0x400;
        return 0x20 | 0x1;
    }

    /**
     * Sets the method, which may be one that java.net refuses.
     */
    void configure(String method)
    {
        this.method = method;
        // Both the current and the default flags are reset, so changing the method drops any flags
        // set earlier.
        defaultMethodFlags = methodFlags = getMethodFlags(method);
    }

    public void setRequestMethod(String method) throws ProtocolException
    {
        // The superclass checks the name and refuses a change once the request is connected;
        // configure then resets the flags.
        super.setRequestMethod(method);
        configure(method);
    }

    /**
     * Points the request at another URL.
     */
    void replaceUrl(String url)
    {
        currentUrl = url;
        try {
            setUrl(url);
        } catch (MalformedURLException e) {
            // A malformed URL here is treated as impossible rather than reported.
            Util.impossible(e);
        }
    }

    protected abstract void setUrl(String url) throws MalformedURLException;

    protected abstract void execute() throws IOException;

    protected abstract void performRequest() throws IOException;

    abstract void finishRequestBody(boolean exception) throws IOException;

    public String getUrlString()
    {
        return currentUrl;
    }

    public String describe()
    {
        return method + " " + currentUrl;
    }

    /**
     * Describes the request as seen by the host (0) or the proxy (1).
     */
    public String describe(int index)
    {
        return authTypeName(index) + " " + describe() + (connection == null ? "" : " " + connection);
    }

    public String toString()
    {
        return describe();
    }

    public HttpConnection getConnection()
    {
        return connection;
    }

    /**
     * Gets a connection to the host from the connection manager.
     */
    public void connect() throws IOException
    {
        // Does nothing while a connection is held, so calling it again opens nothing new.
        if (connection == null)
            manager.getConnection(this);
    }

    /**
     * Uses the connection that the caller opened.
     */
    void setConnection(HttpConnection connection, boolean primaryUse) throws IOException
    {
        onConnected(connection, primaryUse);
    }

    void onConnected(HttpConnection connection, boolean primaryUse) throws IOException
    {
        this.connection = connection;
        // The streams are taken once here and used for every later read and write of this request.
        requestOut = connection.getOutputStream();
        inputBuffer = connection.getInputStream();
        connected = true;
    }

    /**
     * Gives the connection back to the manager: 1 to keep it for other
     * requests, 0 to close it.
     */
    void releaseConnection(int mode)
    {
        HttpConnection released = connection;
        if (released == null)
            return;
        // Clearing the field first makes a second call stop at the null check.
        connection = null;
        connected = false;
        // A failed request never offers its connection for reuse, even when called with mode 1.
        if (mode == 1 && !failed)
            idleConnection = released;
        manager.releaseConnection(released, this, mode == 1 && !failed);
    }

    public void disconnect()
    {
        releaseConnection(0);
    }

    public boolean usingProxy()
    {
        return connection != null && connection.isProxied();
    }

    boolean isPipelining()
    {
        return pipeliningMaxDepth > 0;
    }

    // Runs the request unless it has run; a 404 leaves its status to read
    private void ensureExecuted() throws IOException
    {
        if (executedFlag)
            return;
        // The watcher runs only for a positive timeout, and it is stopped in finally whether
        // execute succeeds or throws.
        TimeoutWatcher watcher = timeout > 0 ? new TimeoutWatcher(this) : null;
        if (watcher != null)
            watcher.start();
        try {
            execute();
        } finally {
            if (watcher != null)
                watcher.stop();
        }
    }

    public int getResponseCode() throws IOException
    {
        try {
            ensureExecuted();
        } catch (FileNotFoundException e) {
            // the status is known
        }
        // The stored failure is thrown only when no status arrived; otherwise even a failed
        // exchange reports its status.
        if (statusCode == 0 && pendingException != null)
            throw pendingException;
        return statusCode;
    }

    public String getResponseMessage() throws IOException
    {
        getResponseCode();
        return Util.bytesToString(lineBuffer, lineLength);
    }

    public String getHeaderField(String name)
    {
        try {
            ensureExecuted();
        } catch (IOException e) {
            // Header lookups never throw: a failed exchange reads as a missing header.
            return null;
        }
        return headerParser.get(name);
    }

    public String getHeaderField(int n)
    {
        // Goes through the header's name, so when a name occurs more than once, the lookup by name
        // decides which value is returned.
        return getHeaderField(getHeaderFieldKey(n));
    }

    public String getHeaderFieldKey(int n)
    {
        try {
            ensureExecuted();
        } catch (IOException e) {
            return null;
        }
        return headerParser.getName(n);
    }

    public Map<String, List<String>> getHeaderFields()
    {
        try {
            ensureExecuted();
        } catch (IOException e) {
            // no headers
        }
        // The parser's map is returned even after a failure, holding whatever headers the parser
        // has.
        return headerParser.getMap();
    }

    /**
     * Returns the stream of the response body; an empty one if it has none.
     */
    InputStream createStream() throws IOException
    {
        // A stored failure is thrown before any body is returned.
        if (pendingException != null)
            throw pendingException;
        return responseStream != null ? responseStream : new ByteArrayInputStream(new byte[0]);
    }

    public InputStream getInputStream() throws IOException
    {
        ensureExecuted();
        return createStream();
    }

    public InputStream getErrorStream()
    {
        // Does not run the request; before a response arrives it returns null, because statusCode
        // is still 0.
        return statusCode >= 400 ? responseStream : null;
    }

    /**
     * Returns the stream for the request body: a buffer sent with the request,
     * or, in a streaming mode, the connection after the request headers.
     */
    public OutputStream getOutputStream() throws IOException
    {
        if (!doOutput)
            throw new ProtocolException(describe());
        // Mode 0 hands out one ByteArrayOutputStream on every call, so bytes from several writers
        // collect into the single body sent later.
        if (requestType == 0) {
            if (outputBuffer == null)
                outputBuffer = new ByteArrayOutputStream();
            return outputBuffer;
        }
        if (bodyStream == null) {
            // In a streaming mode the first call sends the request headers, and later calls get
            // the same stream.
            performRequest();
            // Bit 1 of flags tells the body stream whether the request may still be retried.
            boolean retry = (flags & 1) != 0;
            OutputStream out = connection.getOutputStream();
            if (requestType == 1)
                bodyStream = new ChunkedOutputStream(out, this, retry);
            else if (requestType == 2)
                bodyStream = new ContentLengthOutputStream(out, this, retry, requestContentLength);
            else
                bodyStream = new NoBodyOutputStream(out, this, retry);
        }
        return bodyStream;
    }

    public void setChunkedStreamingMode(int chunkLength)
    {
        // Selects mode 1, so getOutputStream sends the headers at once and writes the body
        // chunked.
        requestType = 1;
    }

    /**
     * The body stream has ended: well if ok, else after a failure.
     */
    void streamFinished(boolean ok) throws IOException
    {
        finishRequestBody(ok);
    }

    /**
     * Stops the request and drops its connection; timedOut when its timeout
     * has passed.
     */
    void abortRequest(boolean timedOut)
    {
        // failed keeps the connection from being reused by any later releaseConnection.
        failed = true;
        if (!timedOut) {
            releaseConnection(0);
            return;
        }
        // The request is not tried again after its timeout
        timeoutOccurred = true;
        attemptLimit = attempts;
        HttpConnection current = connection;
        Socket socket = current == null ? null : current.getSocket();
        try {
            // Closing the socket makes a thread blocked on it fail at once, while the connection
            // itself stays assigned to the request.
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            // closed already
        }
    }

    /**
     * True when nothing of the response is left to read.
     */
    boolean isFinished()
    {
        // attemptFinish, by draining or dropping the response, is what makes this true.
        return responseStream == null;
    }

    /**
     * Reads the rest of the response and gives the connection back.
     */
    boolean attemptFinish() throws InterruptedIOException
    {
        try {
            // Drains the unread body so the connection can carry another response, then keeps the
            // connection with mode 1.
            if (responseStream != null)
                Util.flushStream(responseStream);
            responseStream = null;
            releaseConnection(1);
        } catch (InterruptedIOException e) {
            throw e;
        } catch (IOException e) {
            responseStream = null;
            releaseConnection(0);
        }
        // Returns true on every path, whether the connection was kept or closed.
        return true;
    }

    /**
     * Closes the connection this request gave back once it has been idle for
     * the manager's timeout; false while it has to wait longer.
     */
    boolean closeIfIdle() throws InterruptedException, InterruptedIOException
    {
        long wait;
        synchronized (manager) {
            HttpConnection idle = idleConnection;
            // There is nothing to do when no connection was kept, or when its pool no longer
            // contains it.
            if (idle == null || !idle.pool.contains(idle)) {
                idleConnection = null;
                return true;
            }
            // For example, last use at 10000, a timeout of 5000 and now at 12000 leave a wait of
            // 3000 ms. The thread sleeps that long and returns false, so the caller checks again.
            wait = idle.lastUsedTime + manager.params.timeout - System.currentTimeMillis();
            if (wait <= 0) {
                idle.pool.discard(idle);
                idle.close();
                idleConnection = null;
                return true;
            }
        }
        // Sleeping outside the lock lets other requests use the manager in the meantime.
        Thread.sleep(wait);
        return false;
    }

    public CookieContainer getCookieContainer()
    {
        return cookieStore;
    }

    /**
     * Keeps the cookies of the responses in the container and sends them;
     * a null spec takes the default rules.
     */
    public void setCookieSupport(CookieContainer cookies, CookieSpec spec)
    {
        cookieStore = cookies;
        cookieSpec = spec != null ? spec : new CookieSpec();
    }

    public void setRequestProperty(String key, String value)
    {
        outgoingHeaders.set(key, value);
    }

    public void addRequestProperty(String key, String value)
    {
        outgoingHeaders.add(key, value);
    }

    /**
     * The authentication scheme to use for the host: 1 Basic, 2 Digest, 3 NTLM.
     */
    public void setAuthenticationType(int type)
    {
        // Sets only index 0; the proxy's scheme in authTypes[1] is left as it is.
        authTypes[0] = type;
    }

    /**
     * The body sent in place of the real one while NTLM authenticates.
     */
    public void setAuthenticationDummyContent(String content)
    {
        bodyString = content;
    }

    public void setAuthenticationDummyMethod(String method)
    {
        authDummyMethod = method;
    }

    /**
     * The time the whole request may take, in milliseconds; 0 for no limit.
     */
    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    public int getTimeout()
    {
        return timeout;
    }

    public String getConnectionProxyHost()
    {
        return proxyHost;
    }

    public void setConnectionProxyHost(String proxyHost)
    {
        this.proxyHost = proxyHost;
    }

    public int getConnectionProxyPort()
    {
        return proxyPort;
    }

    public void setConnectionProxyPort(int proxyPort)
    {
        this.proxyPort = proxyPort;
    }

    public String getConnectionProxyUser()
    {
        return proxyUser;
    }

    public void setConnectionProxyUser(String proxyUser)
    {
        this.proxyUser = proxyUser;
    }

    public String getConnectionProxyPassword()
    {
        return proxyPassword;
    }

    public void setConnectionProxyPassword(String proxyPassword)
    {
        this.proxyPassword = proxyPassword;
    }

    public HttpUserAgent getUserAgent()
    {
        return userAgent;
    }

    public void setUserAgent(HttpUserAgent userAgent)
    {
        this.userAgent = userAgent;
    }

    public HostnameVerifier getHostnameVerifier()
    {
        return hostnameVerifier;
    }

    public void setHostnameVerifier(HostnameVerifier hostnameVerifier)
    {
        this.hostnameVerifier = hostnameVerifier;
    }

    public int getConnectionTimeout()
    {
        // These are aliases of the java.net connect timeout.
        return getConnectTimeout();
    }

    public void setConnectionTimeout(int timeout)
    {
        setConnectTimeout(timeout);
    }

    public SSLSocketFactory getSSLSocketFactory()
    {
        return sslSocketFactory;
    }

    public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory)
    {
        this.sslSocketFactory = sslSocketFactory;
    }
}
