/*
 * Runs one HTTP exchange over a pooled connection. It writes the request line, headers and body,
 * then parses the status line and headers and picks a stream for the response body. It repeats the
 * exchange for retries, redirects and authentication challenges. Entry goes through executeTask or
 * runRequest into execute, then performRequest, executeRequest, connectAndSend, sendRequest and
 * handleResponse, with readResponse parsing each reply. resetResponseState clears the per-response
 * fields before each send, while authIndex, authPhases, attempts and requestSent carry state
 * between passes of the loops. handleRetryableFailure and decideRetry turn I/O failures into
 * further attempts, rescheduling or a reported exception.
 */
package com.valtano.http;

import com.valtano.http.cookie.MalformedCookieException;
import com.valtano.util.InputBuffer;
import com.valtano.util.Log;
import com.valtano.util.LogUtils;
import com.valtano.util.StringCompare;
import com.valtano.util.UrlUtils;
import com.valtano.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

/**
 * Many fields used here come from the superclass, such as connection, outgoingHeaders,
 * methodFlags, flags, requestType, statusCode and manager. The test (flags & 1) != 0 recurs
 * throughout and changes retry, release and use-counting behaviour, so any change to that bit
 * affects most methods below.
 */
public class HttpRequestConnection extends HttpURLConnection
{
    
    /**
     * Log and exception texts, each built when the class loads by passing a literal through
     * stringToChars and then decode. Code refers to entries only by index, so inserting or
     * removing an entry shifts every later index used in this class.
     */
    private static String[] messages = { decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ), decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ), decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ), decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ), decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ), decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ), decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ), decode( stringToChars( "" ) ), decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ), decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ), decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ), decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ), decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ), decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ), decode( stringToChars( "" ) ), decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ), decode( stringToChars( "" ) ), decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ), decode( stringToChars( "" ) ), decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ), decode( stringToChars( "" ) ), decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ), decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ), decode( stringToChars( "" ) ), decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ), decode( stringToChars( "" ) ), decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ), decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ), decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ), decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ), decode( stringToChars( "" ) ), decode( stringToChars( "" ) ), decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ), decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ), decode( stringToChars( "" ) ), decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ), decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ), decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ), decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ), decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ), decode( stringToChars( "" ) ), decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ), decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ), decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ),
            decode( stringToChars( "" ) ) };
    
    /**
     * Static initializers run in textual order, so messages is filled before these loggers are
     * created and before any constructor logs with it.
     */
    private static final Log connectionLog = LogUtils.makeLogger();
    /**
     * A second logger, named by a decoded text, that receives stream-level debug and warning
     * output, while connectionLog receives connection-level output.
     */
    private static final Log streamLog = LogUtils.makeLogger( decode( stringToChars( "" ) ) );
    /** Scheme part of the URL */
    private String scheme;
    /** Path and query part of the URL */
    private String pathQuery;
    /**
     * Set by sendRequest from the result of sendRequestBody, and read by handleContinue so that a
     * 100 Continue response triggers the body write at most once per send.
     */
    private boolean bodySent;
    
    // Body of request
    private InputStream requestStream;
    /**
     * The byte-array body takes precedence over requestStream in sendRequestBody. When a stream
     * body is sent, this field is replaced by a fresh array of requestContentLength bytes that is
     * passed to copyStreams, so any later call to sendRequestBody takes the byte-array branch.
     */
    private byte[] requestBody;
    
    // Character read after the status line
    protected int extraChar;
    /**
     * Set only in state 6 of readStatusLine when the byte after the line ending belongs to the
     * next line, and handed to headerParser.parse by readHeaders so the header parser does not
     * lose that byte. resetResponseState clears it.
     */
    protected boolean hasExtraChar;
    
    // Authentication
    // -1 when no authentication is in progress, else 0 for the host
    // and 1 for the proxy
    protected int authIndex = -1;
    /**
     * Set when writeRequestHeaders adds a close value. While set, the same method skips the
     * keep-alive header, and shouldCloseConnection returns true. resetResponseState clears it
     * before each send.
     */
    protected boolean closeHeaderSent;
    // Indexed by 0 - host, 1 - proxy
    UserCredential[] credentials = new UserCredential[2];
    /**
     * Scheme codes per slot, as stored by setCredential. A value of 3 in either slot makes
     * onConnected mark the connection with usesNtlm, and authenticate stores -1 when it takes a
     * cached credential.
     */
    int[] authSchemes = new int[2];
    /**
     * The phase constants are compared with >= and < in isAuthInProgress, shouldRetryRequest,
     * connectAndSend and shouldCloseConnection, so their numeric order (pending before challenge
     * before retry before done) is part of the logic.
     */
    static final int AUTH_STATE_UNUSED = 0;
    static final int AUTH_STATE_PENDING = 1;
    static final int AUTH_STATE_CHALLENGE = 2;
    static final int AUTH_STATE_RETRY = 3;
    static final int AUTH_STATE_DONE = 4;
    /**
     * Current phase per slot. setAuthState changes it and logs the transition.
     */
    int[] authPhases = new int[2];
    
    /** Set while the task is executing. */
    protected boolean executing;
    
    /** Set when the body was written along with an authentication request. */
    protected boolean bodyWritten;
    
    /** Thread running the request. */
    protected Thread requestThread;
    
    /** Counter for incrementing request identifier. */
    protected static int requestCounter;
    
    /** Whether to include an incrementing number in each request. */
    public static boolean requestIdEnabled;
    
    /**
     * When true, shouldCloseConnection leaves pool.maxFailures unchanged after a server-requested
     * close.
     */
    public static boolean noRetryOnAuth;
    
    /** State of the object. */
    protected static final int STATE_CLOSED = 0;
    
    protected static final int STATE_OPENING = 1;
    
    protected static final int STATE_OPEN = 2;
    
    protected static final int STATE_READING = 3;
    
    protected static final int STATE_WRITING = 4;
    
    protected static final int STATE_DONE = 5;
    
    protected static final int STATE_ERROR = 6;
    
    protected static final int STATE_ABORTED = 7;
    /**
     * Matched byte by byte in states 0 and 1 of readStatusLine. The character right after the full
     * prefix selects http11.
     */
    protected static final byte[] HTTP_PREFIX_BYTES = new byte[] {};
    /**
     * Checked in connectAndSend before the test that restarts a pending authentication when
     * connect switched connections.
     */
    static final boolean ENABLE_KEEP_ALIVE = true;
    static final boolean ENABLE_RETRY = true;
    /**
     * Lazily cached Class looked up by name in executeTask. The comparison there uses exact class
     * equality, so subclasses of that class do not match.
     */
    static Class interruptedIoClass;
    
    public HttpRequestConnection( URL url )
    {
       // requestThread records the constructing thread so that runRequest and executeTask can ask
       // the manager to interrupt it when interruptOnRelease is set.
       super( url );
       requestThread = Thread.currentThread();
       // Logs the scheme type configured for each slot. authSchemeName reports codes outside -1 to
       // 3 through Util.impossible.
       if( connectionLog.isDebugEnabled() )
       {
           connectionLog.debug( describe( 0 ) + messages[120] + authSchemeName( authTypes[0] ) );
           connectionLog.debug( describe( 1 ) + messages[120] + authSchemeName( authTypes[1] ) );
       }
    }
    
    public HttpRequestConnection()
    {
       // This constructor leaves requestThread null, so manager.interrupt receives null if
       // interruptOnRelease is set later.
       super();
    }
    
    /**
     * Proxy host, port, user, password and user agent are copied only when the source has them
     * set, meaning non-null or, for the port, not -1, so existing values survive unset ones. The
     * hostname verifier, timeout and SSL socket factory are copied unconditionally, so a null in
     * the source replaces the current value.
     */
    void copySettingsFrom( HttpURLConnection theHttpConnection )
    {
       if( theHttpConnection.getConnectionProxyHost() != null )
       {
           setConnectionProxyHost( theHttpConnection.getConnectionProxyHost() );
       }
       
       if( theHttpConnection.getConnectionProxyPort() != -1 )
       {
           setConnectionProxyPort( theHttpConnection.getConnectionProxyPort() );
       }
       
       if( theHttpConnection.getConnectionProxyUser() != null )
       {
           setConnectionProxyUser( theHttpConnection.getConnectionProxyUser() );
       }
       
       if( theHttpConnection.getConnectionProxyPassword() != null )
       {
           setConnectionProxyPassword( theHttpConnection.getConnectionProxyPassword() );
       }
       
       if( theHttpConnection.getUserAgent() != null )
       {
           setUserAgent( theHttpConnection.getUserAgent() );
       }
       setHostnameVerifier( theHttpConnection.getHostnameVerifier() );
       
       setConnectionTimeout( theHttpConnection.getConnectionTimeout() );
       setSSLSocketFactory( theHttpConnection.getSSLSocketFactory() );
    }
    
    /**
     * Turns an AUTH_STATE_ constant into its label for debug logging. Any other value is reported
     * through Util.impossible, and null is returned if that call returns.
     */
    static String authStateName( int state )
    {
        switch( state )
        {
        case AUTH_STATE_UNUSED:
            return messages[89];
        case AUTH_STATE_PENDING:
            return messages[91];
        case AUTH_STATE_CHALLENGE:
            return messages[93];
        case AUTH_STATE_RETRY:
            return messages[90];
        case AUTH_STATE_DONE:
            return messages[92];
        default:
            Util.impossible( messages[94] + state );
            return null;
        }
    }
    
    /**
     * Turns a scheme code from -1 to 3 into a label for logging. Code -1 is the one setCredential
     * receives for a cached credential.
     */
    static String authSchemeName( int scheme )
    {
        switch( scheme )
        {
        case -1:
            return messages[71];
        case 0:
            return messages[68];
        case 1:
            return messages[67];
        case 2:
            return messages[70];
        case 3:
            return messages[69];
        default:
            Util.impossible( messages[66] + scheme );
            return null;
        }
    }
    
    /**
     * True only while the active slot uses scheme type 3 in authTypes and its phase is PENDING or
     * CHALLENGE. While true, writeRequestLine sends authDummyMethod, writeRequestHeaders drops the
     * real Content-Length, sendRequest writes bodyString, and sendRequestBody holds back the real
     * body.
     */
    protected boolean isAuthInProgress()
    {
        if( authIndex >= 0 && 
            authTypes[authIndex] == 3 &&
            authPhases[authIndex] >= AUTH_STATE_PENDING &&
            authPhases[authIndex] < AUTH_STATE_RETRY )
            return true;
        return false;
    }
    
    /**
     * Returns the stored credential for slot i (0 host, 1 proxy), or null if none is set.
     * authenticate uses null to decide whether to load one from the cache.
     */
    Credential getCredential( int i )
    {
       return credentials[i];
    }
    
    /**
     * The parameter authIndex shadows the field of the same name. The debug line shows the new
     * state before the old one, so the log reads as the transition about to be stored.
     */
    void setAuthState( int state, int authIndex )
    {
       if( connectionLog.isDebugEnabled() )
       {
           connectionLog.debug( messages[121] + describe( authIndex ) + messages[120]
               + authSchemeName( authSchemes[authIndex] ) + messages[118] + authStateName( state ) + messages[119]
               + authStateName( authPhases[authIndex] ) + "" );
       }
       authPhases[authIndex] = state;
    }
    
    /**
     * Stores the phase first, then the credential and scheme for the slot. The connection is told
     * only for scheme codes above 0, so cached entries (code -1) and code 0 stay local to this
     * object until a real scheme is chosen.
     */
    void setCredential( int authScheme,
       int authIndex,
       UserCredential credential,
       int authState )
    {
       if( connectionLog.isDebugEnabled() )
           connectionLog.debug( messages[76] + credential );
       
       setAuthState( authState, authIndex );
       
       credentials[authIndex] = credential;
       authSchemes[authIndex] = authScheme;
       if( connection != null && authScheme > 0 )
       {
           connection.setCredential( authScheme, authIndex, credential );
       }
    }
    
    public final void setRequestBody( byte[] requestBody )
    {
       this.requestBody = requestBody;
    }
    
    public final void setRequestBody( String theRequestBody )
    {
       // String.getBytes() without arguments uses the platform default charset, so non-ASCII text
       // can encode differently between machines.
       setRequestBody( theRequestBody.getBytes() );
    }
    
    public final void setRequestBody( InputStream theRequestStream )
    {
       // Kept separate from requestBody. sendRequestBody reads this stream only when no byte-array
       // body is set, and it closes the stream after copying.
       requestStream = theRequestStream;
    }
    
    public final void setPathQuery( String thePathQuery )
    {
       if( connectionLog.isDebugEnabled() )
           connectionLog.debug( messages[156] );
       
       // Both null and the empty string are stored as the empty string, so getPathQuery does not
       // return null after this call.
       if( thePathQuery == null || thePathQuery.equals( "" ) )
       {
           this.pathQuery = "";
       }
       else
       {
           this.pathQuery = thePathQuery;
       }
    }
    
    public final String getPathQuery()
    {
       return pathQuery;
    }
    
    /**
     * Cookie matching in writeRequestHeaders and processSetCookie uses this path, so after
     * handleRedirect rewrites pathQuery, cookies follow the new location.
     */
    public final String getPath()
    {
       int pos = pathQuery.indexOf( "" );
       if( pos == -1 )
           return pathQuery;
       else
           return pathQuery.substring( 0, pos );
    }
    
    protected final void setUrl( String theUrl )
       throws MalformedURLException
    {
       // scheme is assigned before pathQuery is parsed, so if UrlUtils throws on the second call,
       // scheme is already updated while pathQuery keeps its old value.
       scheme = UrlUtils.getScheme( theUrl );
       pathQuery = UrlUtils.getPathWithQuery( theUrl );
       if( connectionLog.isDebugEnabled() )
           connectionLog.debug( messages[147] + theUrl + messages[146] + pathQuery );
    }
    
    public final void addRequestHeader( String name, String value )
    {
       // Created lazily on the first extra header. Repeated calls with the same name add further
       // entries rather than replacing the earlier one, and both parts are encoded with the
       // platform default charset.
       if( extraHeaders == null )
       {
           extraHeaders = new HttpHeaders();
       }
       extraHeaders.add( name.getBytes(), value.getBytes() );
    }
    
    /**
     * Write out request headers.
     * 
     * @exception IOException
     */
    protected final void writeRequestHeaders()
        throws IOException
    {
        
       // Removing before adding keeps a single request-id header across resends. sendRequest calls
       // writeRequestLine before this method, and that method increments requestCounter, so the
       // header carries the same number as the request line.
       if( requestIdEnabled )
       {
           synchronized( getClass() )
           {
               outgoingHeaders.remove( REQUEST_ID_NAME );
               outgoingHeaders.add( REQUEST_ID_NAME, Util.toBytesAsciiInt( requestCounter ) );
           }
       }
       
       // The Accept default is added only when the caller has not set one, so caller values win.
       if( !outgoingHeaders.containsName( ACCEPT_NAME ) )
           outgoingHeaders.add( ACCEPT_NAME, acceptValue );
       
       // handleRedirect removes the Host header, so on the next send it is rebuilt here from
       // connection.hostHeader for the new target.
       if( !outgoingHeaders.containsName( HOST_NAME ) )
       {
           connectionLog.debug( messages[114] );
           outgoingHeaders.add( HOST_NAME, connection.hostHeader.getBytes() );
       }
       
       // A close header is requested only when expectedProxyId is non-zero and equals the
       // connection's proxyId. Proxied connections get the proxy variant, and closeHeaderSent then
       // suppresses the keep-alive header added at the end of this method.
       if( expectedProxyId != 0 && connection.proxyId == expectedProxyId )
       {
           if( connection.isProxied() )
           {
               outgoingHeaders.add( PROXY_CONNECTION_NAME, CLOSE_VALUE );
           }
           else
           {
               outgoingHeaders.add( CONNECTION_NAME, CLOSE_VALUE );
           }
           closeHeaderSent = true;
       }
       
       if( cookieStore != null && !cookieStore.isEmpty() )
       {
           // Stored cookies are filtered by host, port, current path and whether the connection is
           // secure. All matches are formatted into one Cookie header, and none is added when
           // nothing matches.
           Cookie[] cookies = cookieSpec.matchCookies( connection.host, connection
               .getPort(), getPath(), connection.isSecure(), cookieStore.getCookies() );
           if( cookies != null && cookies.length > 0 )
           {
               String cookieValue = cookieSpec.formatCookies( cookies );
               outgoingHeaders.add( COOKIE_NAME, cookieValue.getBytes() );
           }
       }
       
       // A content length of -2 is rejected before any header is written, and the message includes
       // the Content-Length header currently set.
       if( requestContentLength == -2 )
       {
           throw new HttpException( messages[113] +
               outgoingHeaders.get( CONTENT_LENGTH_NAME ) );
       }
       
       if( isAuthInProgress() )
       {
           // Clearing lengthHeaderWritten ensures the real Content-Length is computed again on the
           // next send, once the authentication exchange is over.
           outgoingHeaders.remove( CONTENT_LENGTH_NAME );
           lengthHeaderWritten = false;
           
           // When the dummy method is not the one named by messages[116] and dummy content exists,
           // the dummy content's character count becomes Content-Length, and bodyWritten marks
           // that a body accompanied the handshake.
           if( !StringCompare.equalsIgnoreCase( authDummyMethod, messages[116] ) &&
               bodyString != null )
           {
               // The dummy content is sent as the body
               outgoingHeaders.add( CONTENT_LENGTH_NAME,
                   Util.toBytesAsciiInt( bodyString.length() ) );
               bodyWritten = true;
           }
       }
       else
       {
           // A length header written for an earlier dummy exchange is dropped here when it was not
           // written by the branch below.
           if( bodyString != null && !lengthHeaderWritten )
           {
               outgoingHeaders.remove( CONTENT_LENGTH_NAME );
           }
           
           // Request type 1 uses chunked transfer encoding unless the caller already chose a
           // Transfer-Encoding.
           if( requestType == 1 )
           {
               if( !outgoingHeaders.containsName( TRANSFER_ENCODING_NAME ) )
               {
                   outgoingHeaders.add( TRANSFER_ENCODING_NAME, CHUNKED_VALUE );
               }
           }
           
           else if( !lengthHeaderWritten
               && ( methodFlags & 8 ) != 0 )
           {
               int lengthValue = 0;
               if( requestBody != null )
               {
                   lengthValue = requestBody.length;
               }
               else if( requestContentLength >= 0 )
               {
                   lengthValue = requestContentLength;
               }
               
               outgoingHeaders.add( CONTENT_LENGTH_NAME, Util.toBytesAsciiInt( lengthValue ) );
               lengthHeaderWritten = true;
           }
       }
       
       // Methods with flag 0x200 get the Expect header unless one is present. sendRequestBody then
       // holds the body until a 100 status arrives.
       if( ( methodFlags & 0x200 ) != 0
           && !outgoingHeaders.containsName( EXPECT_NAME ) )
       {
           outgoingHeaders.set( EXPECT_NAME, expectValue );
       }
       
       // Keep-alive is requested only when params allow it and no close header went out in this
       // request. Proxied connections use the proxy variant, and existing caller headers are left
       // alone.
       if( params.keepAlive && !closeHeaderSent )
       {
           if( connection.isProxied() )
           {
               if( !outgoingHeaders.containsName( PROXY_CONNECTION_NAME ) )
               {
                   connectionLog.debug( messages[117] );
                   outgoingHeaders.add( PROXY_CONNECTION_NAME, KEEP_ALIVE_VALUE );
               }
           }
           else if( !outgoingHeaders.containsName( CONNECTION_NAME ) )
           {
               connectionLog.debug( messages[115] );
               outgoingHeaders.add( CONNECTION_NAME, KEEP_ALIVE_VALUE );
           }
       }
    }
    
    /**
     * Resets the state of the object that is related to reading response headers.
     */
    protected final void resetResponseState()
    {
       // Called at the start of sendRequest and between interim 1xx responses in handleResponse.
       // Without it, header values from an earlier response would feed determineNoBody,
       // createResponseStream and shouldCloseConnection for the next one.
       contentEncodingValue = null;
       contentLengthValue = null;
       contentTypeValue = null;
       responseContentLength = 0;
       connectionValue = null;
       proxyConnectionValue = null;
       transferEncodingValue = null;
       wwwAuthenticateValue = null;
       proxyAuthenticateValue = null;
       locationValue = null;
       statusCode = 0;
       noBody = false;
       headersRead = false;
       responseStream = null;
       extraChar = 0;
       hasExtraChar = false;
       closeAfterResponse = false;
       closeHeaderSent = false;
    }
    
    /**
     * Reads the status line and headers of a response, creates the response stream and caches the body of an error response.
     * 
     * @exception IOException
     */
    protected final void readResponse()
        throws IOException
    {
        
       // The connection is captured in a local so that the same object is released in the finally
       // block even if the connection field changes while reading.
       HttpConnection acquired = connection;
       acquired.acquire();
       try
       {
       
           // May throw an exception
           readStatusLine();
           readHeaders();
           // The order matters. determineNoBody needs the status and headers,
           // shouldCloseConnection needs http11 from the status line and the connection headers,
           // and createResponseStream needs closeAfterResponse already computed.
           determineNoBody();
           connection.markLastUsed();
           closeAfterResponse = shouldCloseConnection();
       
           if( !noBody )
           {
               // Create response stream as appropriate
               createResponseStream();
           
               // Cache error response
               if( statusCode >= HttpURLConnection.HTTP_BAD_REQUEST )
               {
                   ByteArrayOutputStream errorStream = new ByteArrayOutputStream();
                   try
                   {
                       int streamCount = Util.copyStreams( responseStream, errorStream );
                       if( streamLog.isDebugEnabled() )
                       {
                           streamLog.debug( messages[64] + streamCount
                               + messages[62] + messages[63] );
                       }
                   }
                   catch( IOException io )
                   {
                       streamLog.debug( messages[65], io );
                   }
                   responseStream = new ByteArrayInputStream(
                       errorStream.toByteArray() );
               }
           }
       }
       finally
       {
           acquired.release();
       }
    }
    
    /**
     * Always throws a SocketException whose message includes the current attempts count.
     * readStatusLine uses it both for end of stream and for socket errors.
     */
    private final void throwConnectionClosed()
        throws SocketException
    {
       throw new SocketException( messages[58] + attempts
           + messages[54]
           + messages[56] + messages[55]
           + messages[57] );
    }
    
    /**
     * Read the status line into the input buffer.
     * 
     * @exception IOException
     */
    protected final void readStatusLine()
        throws IOException
    {
       // States: 0 before the line, 1 HTTP version, 2 after the version,
       // 3 status number, 4 before the status text, 5 status text,
       // 6 after the line, 7 done
       int state = 0;
       int parsePos = 0;
       // The multiplier drops 100, 10, 1 and then 0 under integer division, so the first three
       // digits give hundreds, tens and units and any later digit adds nothing.
       int statusMult = 100;
       
       statusCode = 0;
       lineLength = 0;
       
       InputBuffer in = inputBuffer;
       byte[] buffer = inputBuffer.data;
       
       try
       {
           while( state != 7 )
           {
               // Read in a new buffer if necessary
               if( in.pos >= in.limit )
               {
                   in.fill();
                   if( in.limit == -1 )
                   {
                       throwConnectionClosed();
                   }
               }
               char ch = ( char )buffer[in.pos++];
               
               switch( state )
               {
               // Not yet reached status line
               case 0:
                   // Bytes before the first prefix byte are skipped. On a match, the code falls
                   // into case 1 with parsePos 0, so the same byte is checked again against the
                   // first prefix byte and parsePos moves to 1.
                   if( ch != HTTP_PREFIX_BYTES[0] )
                       break;
                   parsePos = 0;
                   state = 1;
                   // The first character is part of the version
               
               // Parsing the HTTP version
               case 1:
                   // A mismatch returns to state 0 and scanning restarts at the next byte. A digit
                   // other than '1' or '0' after the full prefix throws.
                   if( parsePos == HTTP_PREFIX_BYTES.length )
                   {
                       if( ch == '1' )
                           http11 = true;
                       else if( ch == '0' )
                           http11 = false;
                       else
                           throw new HttpException( messages[136] );
                       state = 2;
                   }
                   else if( ch != HTTP_PREFIX_BYTES[parsePos++] )
                       state = 0;
                   break;
               
               // After HTTP version
               case 2:
                   // Spaces and tabs after the version are skipped. The first other character
                   // falls through into case 3 as the first status character.
                   if( ch == ' ' || ch == '\t' )
                       break;
                   
                   state = 3;
                   
               // Parsing the status number
               case 3:
                   // If we get a non number, end the status code
                   if( statusCode <= 0
                       || ( ch >= '0' && ch <= '9' ) )
                   {
                       statusCode += ( ( ch - '0' ) * statusMult );
                       statusMult /= 10;
                       break;
                   }
                   
                   // The non-digit that ends the code is consumed here. For "HTTP/1.1 200\r\n",
                   // '\r' leads to state 4, '\n' to state 6, and the first byte of the next header
                   // line is then saved as extraChar.
                   state = 4;
                   break;
               
               // Before the status text
               case 4:
                   // A line ending right after the code means there is no status text. State 6
                   // then handles the rest of the ending.
                   if( ch == '\r' || ch == '\n' )
                   {
                       state = 6;
                       break;
                   }
                   if( ch == ' ' || ch == '\t' )
                       break;
                   
                   state = 5;
               
               // Parsing the status text
               case 5:
                   if( ch == '\r' || ch == '\n' )
                   {
                       state = 6;
                       break;
                   }
                   // At most 120 bytes of status text go into lineBuffer and later bytes are read
                   // and dropped. checkRetryable builds its exception message from lineBuffer and
                   // lineLength.
                   if( lineLength < 120 )
                   {
                       lineBuffer[lineLength++] = ( byte )ch;
                   }
                   break;
               
               // After the status text
               case 6:
                   // After '\r' a following '\n' is consumed. Any other byte is the start of the
                   // next line and is kept for readHeaders instead of being lost.
                   if( ch != '\n' && ch != '\r' )
                   {
                       extraChar = ch;
                       hasExtraChar = true;
                   }
                   
                   state = 7;
                   break;
               
               default:
                   break;
               }
           }
       }
       catch( SocketException ie )
       {
           // A socket failure while reading the status line is reported the same way as a closed
           // connection.
           throwConnectionClosed();
       }
       // Codes outside 100 to 999 are rejected. A first character that is not a digit can yield a
       // value out of range here.
       if( statusCode < 100 || statusCode > 999 )
           throw new HttpException( messages[137] + statusCode );
    }
    
    // Process a single header from the headerParser
    final void processHeader( byte[] name, int nameLength, byte[] value, int valueLength )
    {
       
       // Dispatch is on the first byte of the name against lower-case letters, so a name starting
       // with an upper-case byte falls to default and is ignored. The value array and its length
       // are stored by reference for later use in determineNoBody, createResponseStream,
       // shouldCloseConnection, handleRedirect and the authentication methods.
       switch( ( char )name[0] )
       {
       case 'c':
           if( Util.bytesEqual( CONTENT_LENGTH_HDR, name, nameLength ) )
           {
               contentLengthValue = value;
               contentLengthLen = valueLength;
           }
           else if( Util.bytesEqual( CONTENT_TYPE_HDR, name, nameLength ) )
           {
               contentTypeValue = value;
               contentTypeLen = valueLength;
           }
           else if( Util.bytesEqual( CONTENT_ENCODING_HDR, name, nameLength ) )
           {
               contentEncodingValue = value;
               contentEncodingLen = valueLength;
           }
           else if( Util.bytesEqual( CONNECTION_HDR, name, nameLength ) )
           {
               connectionValue = value;
               connectionLen = valueLength;
           }
           break;
       
       case 'l':
           if( Util.bytesEqual( LOCATION_HDR, name, nameLength ) )
           {
               locationValue = value;
               locationLen = valueLength;
           }
           break;
       
       case 'p':
           if( Util.bytesEqual( Authenticator.challengeHeaderNames[1], name,
               nameLength ) )
           {
               proxyAuthenticateValue = value;
               proxyAuthenticateLen = valueLength;
           }
           else if( Util.bytesEqual( PROXY_CONNECTION_HDR, name, nameLength ) )
           {
               proxyConnectionValue = value;
               proxyConnectionLen = valueLength;
           }
           break;
       
       case 's':
           // Set-Cookie headers are processed only when a cookie store exists. Each header is
           // handled as it arrives instead of being stored like the other headers.
           if( cookieStore != null
               && ( Util.bytesEqual( SET_COOKIE_HDR, name, nameLength ) || Util
                   .bytesEqual( SET_COOKIE2_HDR, name, nameLength ) ) )
           {
               processSetCookie( value, valueLength );
           }
           break;
       
       case 't':
           if( Util.bytesEqual( TRANSFER_ENCODING_HDR, name, nameLength ) )
           {
               transferEncodingValue = value;
               transferEncodingLen = valueLength;
           }
           break;
       
       case 'w':
           if( Util.bytesEqual( Authenticator.challengeHeaderNames[0], name, nameLength ) )
           {
               wwwAuthenticateValue = value;
               wwwAuthenticateLen = valueLength;
           }
           break;
       
       default:
           break;
       }
    }
    
    /**
     * A header that fails to parse is logged and produces no cookies. Each parsed cookie is then
     * validated against the request's host, port, path and secure flag, and an invalid cookie is
     * skipped with a warning while the others are still stored.
     */
    protected void processSetCookie( byte[] value, int valueLength )
    {
       String host = connection.host;
       
       int port = connection.getPort();
       boolean secure = connection.isSecure();
       Cookie[] cookies = null;
       try
       {
           cookies = cookieSpec.parseSetCookie( host, port, getPath(),
               secure, Util.bytesToString( value, valueLength ) );
       }
       catch( MalformedCookieException e )
       {
           if( connectionLog.isWarnEnabled() )
               connectionLog.warn( messages[135] +
                   Util.bytesToString( value, valueLength ) + messages[133] +
                   e.getMessage() );
       }
       
       if( cookies == null )
           return;
       
       for( int i = 0; i < cookies.length; i++ )
       {
           Cookie cookie = cookies[i];
           try
           {
               cookieSpec.validateCookie( host, port, getPath(), secure, cookie );
               cookieStore.addCookie( cookie );
               if( connectionLog.isDebugEnabled() )
                   connectionLog.debug( messages[134] + cookieSpec.formatCookie( cookie )
                       + "" );
           }
           catch( MalformedCookieException e )
           {
               if( connectionLog.isWarnEnabled() )
                   connectionLog.warn( messages[132] + cookieSpec.formatCookie( cookie )
                       + messages[133] + e.getMessage() );
           }
       }
    }
    
    /**
     * Read all the response headers into the response header buffers.
     */
    protected final void readHeaders()
        throws IOException
    {
       // extraChar is passed so the parser begins with the byte readStatusLine already consumed,
       // and headersRead then tells executeRequest that a full response head exists.
       headerParser.parse( inputBuffer, this, hasExtraChar, extraChar );
       headersRead = true;
    }
    
    /**
     * Determines whether an HTTP response has a response body. This is determined by the request type, response status, and response headers.
     * 
     * @exception HttpException
     * @exception IOException
     */
    protected final void determineNoBody()
        throws IOException
    {
       
       // The method flags force a response body
       if( ( methodFlags & 0x800 ) != 0 )
       {
           noBody = false;
           return;
       }
       
       // The method flags rule out a response body
       if( ( methodFlags & 0x10 ) != 0 )
       {
           noBody = true;
           return;
       }
       
       if( contentLengthValue != null )
       {
           try
           {
               // A Content-Length that does not parse as a number is logged and raised as an
               // HttpException, which connectAndSend treats as non-retryable.
               responseContentLength = Util.fromBytesAsciiInt( contentLengthValue,
                   contentLengthLen );
               if( responseContentLength == 0 )
               {
                   noBody = true;
               }
               else if( statusCode == HttpURLConnection.HTTP_NO_CONTENT
                   || statusCode == HttpURLConnection.HTTP_NOT_MODIFIED )
               {
                   streamLog.warn( messages[98] );
                   noBody = true;
               }
           }
           catch( NumberFormatException ignoreBad )
           {
               streamLog.warn( messages[97]
                   + contentLengthValue );
               throw new HttpException( messages[99] + contentLengthValue );
           }
       }
       else if( statusCode >= 100 && statusCode <= 199
           || statusCode == HttpURLConnection.HTTP_NO_CONTENT
           || statusCode == HttpURLConnection.HTTP_NOT_MODIFIED )
       {
           noBody = true;
       }
    }
    
    /**
     * Create a response stream, if appropriate.
     * 
     * @exception IOException
     */
    protected final void createResponseStream()
        throws IOException
    {
       // Chunked encoding gets a chunked stream. Any other transfer encoding leaves responseStream
       // null. A Content-Length gets a length-bounded stream. With neither, a ReleasingInputStream
       // is given closeAfterResponse directly and is not wrapped in ConnectionClosingInputStream.
       responseStream = null;
       InputStream is = null;
       
       if( transferEncodingValue != null )
       {
           if( Util.bytesEqual( CHUNKED_VALUE, transferEncodingValue, transferEncodingLen ) )
           {
               is = new ChunkedInputStream( inputBuffer, this, ( flags & 1 ) != 0 );
           }
           else
               return;
       }
       else if( contentLengthValue != null )
       {
           is = new ContentLengthInputStream( inputBuffer, this, responseContentLength,
               ( flags & 1 ) != 0 );
       }
       else
       {
           responseStream = new ReleasingInputStream( inputBuffer, this, closeAfterResponse );
           return;
       }
       
       if( is == null )
       {
           return;
       }
       // Only chunked and length-bounded streams are wrapped, so reaching their end closes the
       // connection when the response asked for that.
       if( closeAfterResponse )
       {
           is = new ConnectionClosingInputStream( is, this );
       }
       responseStream = is;
    }
    
    /**
     * Send the request line and headers and, unless the request type says otherwise, the request body.
     * 
     * @exception IOException
     */
    protected final void sendRequest()
        throws IOException
    {
        
       // Response fields are cleared before writing, so a reply is never read against values left
       // from the previous exchange.
       resetResponseState();
       
       connectionLog.trace( messages[59] );
       
       // Request type 3 does not write the request line and headers
       if( requestType != 3 )
       {
           // Write the request line
           writeRequestLine();
           
           // Write the headers
           sendHeaders();
           
           // Empty line signifies the end of headers
           requestOut.write( Util.CRLF_BYTES );
       }
       
       // During the authentication handshake, the dummy content is written in place of the real
       // body and flushed so the server sees the complete request and can answer with a challenge.
       if( isAuthInProgress() )
       {
           if( bodyString != null )
           {
               streamLog.debug( messages[61] + bodyString );
               requestOut.write( bodyString.getBytes() );
               bodyWritten = true;
           }
           
           requestOut.flush();
       }
       
       // The body is not sent for these request types
       if( requestType > 0 )
       {
           connectionLog.debug( messages[60] );
           requestSent = true;
           if( requestType > 3 )
           {
               requestOut.flush();
           }
           return;
       }
       
       // sendRequestBody returns false when the body is held back for Expect: Continue or
       // authentication, and handleContinue later relies on that value.
       bodySent = sendRequestBody();
    }
    
    /**
     * Creates the HTTP request line, and writes it.
     */
    protected final void writeRequestLine()
        throws IOException
    {
       int outPos = 0;
       
       // The buffer is sized from the path, twice the host header and a margin of 50 for the
       // method, separators, optional request id and version suffix.
       byte[] b = new byte[pathQuery.length() + ( connection.hostHeader.length() * 2 ) + 50];
       
       bodyWritten = false;
       
       if( isAuthInProgress() && authDummyMethod != null )
       {
           streamLog.debug( messages[77] + authDummyMethod );
           
           // The method flags follow the overriding method
           methodFlags = getMethodFlags( authDummyMethod );
           
           bodyWritten = true;
           
           outPos += authDummyMethod.length();
           // The deprecated String.getBytes(srcBegin, srcEnd, dst, dstBegin) copies only the low
           // eight bits of each char, so the method name is expected to be ASCII.
           authDummyMethod.getBytes( 0, outPos, b, 0 );
       }
       else
       {
           methodFlags = defaultMethodFlags;
           outPos += method.length();
           method.getBytes( 0, outPos, b, 0 );
       }
       b[outPos++] = ' ';
       
       // Flag 0x20 writes a path target. Through a proxy, the scheme, a separator and the host are
       // added first, unless the proxy is transparent and the scheme starts with messages[82], in
       // which case only the path is sent.
       if( ( methodFlags & 0x20 ) != 0 )
       {
           // Add the scheme and host if we're addressing through a proxy.
           if( connection.isProxied()
               && !( connection.isTransparent() && this.scheme.toLowerCase()
                   .startsWith( messages[82] ) ) )
           {
               int len = this.scheme.length();
               this.scheme.getBytes( 0, len, b, outPos );
               outPos += len;
               
               len = messages[81].length();
               messages[81].getBytes( 0, len, b, outPos );
               outPos += len;
               
               len = connection.hostHeader.length();
               connection.hostHeader.getBytes( 0, len, b, outPos );
               outPos += len;
           }
           
           int len = pathQuery.length();
           pathQuery.getBytes( 0, len, b, outPos );
           outPos += len;
           
           // Add the request serial number.
           if( requestIdEnabled )
           {
               // Util.toByteAscii returns the new write position. The counter is incremented under
               // the class lock because requestCounter is static and shared by all instances.
               synchronized( getClass() )
               {
                   outPos = Util.toByteAscii( messages[78]
                       + ( ++requestCounter ), b, outPos );
               }
           }
       }
       
       else if( ( methodFlags & 0x40 ) != 0 )
       {
           // Flag 0x40 sends the asterisk target, and flag 0x80 sends the connection's host
           // authority. Without any of the three flags, no target is written.
           b[outPos++] = '*';
       }
       
       else if( ( methodFlags & 0x80 ) != 0 )
       {
           int len = connection.hostAuthority.length();
           connection.hostAuthority.getBytes( 0, len, b, outPos );
           outPos += len;
       }
       
       // The version suffix follows http11, which readStatusLine last set from a response on this
       // object. So a resend after an HTTP/1.0 reply uses the 1.0 form.
       String suffix = http11 ? messages[80]
           : messages[79];
       int len = suffix.length();
       suffix.getBytes( 0, len, b, outPos );
       requestOut.write( b, 0, outPos + len );
    }
    
    // Writes request headers.
    protected final void sendHeaders()
        throws IOException
    {
       // Write the request headers
       writeRequestHeaders();
       // The header set is completed before writing, so the request id, Host, cookie, length and
       // connection headers are all present when the headers go out.
       outgoingHeaders.writeTo( requestOut );
    }
    
    /**
     * Write the request body, if any.
     * 
     * @return False if the body was not sent.
     * @exception IOException
     */
    protected final boolean sendRequestBody()
        throws IOException
    {
        
       // No body is sent while authentication is in progress.
       if( isAuthInProgress() )
       {
           return false;
       }
       
       // A zero content length ends the request immediately with no body bytes.
       if( requestContentLength == 0 )
       {
           connection.finishResponse( this );
           return true;
       }
       
       // If we wrote Expect: Continue, the body is written when the 100
       // response arrives (see handleContinue).
       if( expectContinue && statusCode != 100 )
       {
           return false;
       }
       
       if( requestBody != null )
       {
           // A body shorter than the declared length throws. For example, a 10-byte body with
           // length 12 throws, while length 8 writes only the first 8 bytes, as min(8, 10).
           if( requestContentLength > requestBody.length )
           {
               throw new HttpException( messages[86]
                   + requestBody.length + messages[84]
                   + messages[88] + requestContentLength + "" );
           }
           int actualLen = Math.min( requestContentLength, requestBody.length );
           requestOut.write( requestBody, 0, actualLen );
           if( connectionLog.isDebugEnabled() )
           {
               connectionLog.debug( messages[85] + actualLen );
           }
       }
       else if( requestStream != null )
       {
           if( connectionLog.isDebugEnabled() )
               connectionLog.debug( messages[83] + requestContentLength );
           // The stream body is captured into requestBody while it is written. The stream is
           // closed before the count check, so a short stream is closed even though the request
           // then fails.
           requestBody = new byte[requestContentLength];
           int streamCount = Util.copyStreams( requestStream, requestOut,
               requestBody, requestContentLength );
           if( connectionLog.isDebugEnabled() )
               connectionLog.debug( messages[87] + streamCount );
           requestStream.close();
           if( streamCount != requestContentLength )
           {
               throw new HttpException( messages[86]
                   + streamCount + messages[84]
                   + messages[88] + requestContentLength + "" );
           }
       }
       
       // Reached after either body branch, or with no body at all, and tells the connection the
       // request side is complete.
       connection.finishResponse( this );
       return true;
    }
    
    // Send rest of request after an Expect: Continue response.
    private final void handleContinue()
        throws IOException
    {
        
       // Only a 100 status triggers the deferred body write. A second 100 finds bodySent already
       // true and only logs.
       if( 100 == statusCode )
       {
           connectionLog.debug( messages[35] );
           if( !bodySent )
               bodySent = sendRequestBody();
           else
               connectionLog.debug( messages[34] );
       }
       
    }
    
    /**
     * Reads responses until a final one arrives and processes its status.
     * 
     * @exception IOException
     */
    protected void handleResponse()
        throws IOException
    {
       // Reads responses until one has status 200 or above. Each 1xx reply runs handleContinue and
       // clears the response state before the next read.
       do
       {
           // The read response reads the status line and response
           // headers.
           readResponse();
           if( statusCode >= HttpURLConnection.HTTP_OK )
           {
               // A success reply to the dummy exchange means the real request was never sent.
               // Setting the slot to DONE and resetting attempts before throwing lets the retry
               // path send the real request from scratch.
               if( statusCode < HttpURLConnection.HTTP_MULT_CHOICE
                   && bodyWritten )
               {
                   String warnMessage = messages[162];
                   streamLog.debug( warnMessage );
                   setAuthState( AUTH_STATE_DONE, authIndex );
                   
                   attempts = 0;
                   
                   throw new IOException( warnMessage );
               }
               
               if( statusCode >= HttpURLConnection.HTTP_MULT_CHOICE && shouldRetryRequest() )
               {
                   // While executeTask is running, a 3xx, 401 or 407 reply becomes an
                   // HttpException with authChallenge set. decideRetry does not return such an
                   // exception as-is, so it can reschedule the request. 401 selects slot 0 and 407
                   // slot 1, and other statuses clear authIndex.
                   if( executing
                       && ( statusCode < HttpURLConnection.HTTP_BAD_REQUEST
                           || statusCode == HttpURLConnection.HTTP_UNAUTHORIZED
                           || statusCode == HttpURLConnection.HTTP_PROXY_AUTH ) )
                   {
                       String message = messages[163] + statusCode
                           + messages[161] + this;
                       streamLog.debug( message );
                       
                       if( statusCode == HttpURLConnection.HTTP_UNAUTHORIZED )
                       {
                           authIndex = 0;
                           setAuthState( AUTH_STATE_PENDING, 0 );
                       }
                       else if( statusCode == HttpURLConnection.HTTP_PROXY_AUTH )
                       {
                           authIndex = 1;
                           setAuthState( AUTH_STATE_PENDING, 1 );
                       }
                       else
                       {
                           authIndex = -1;
                           setAuthState( AUTH_STATE_UNUSED, 0 );
                       }
                       
                       // Attempts restart from zero so the rescheduled request gets the full
                       // attemptLimit.
                       attempts = 0;
                       
                       HttpException ex = new HttpException( message );
                       ex.authChallenge = true;
                       throw ex;
                   }
                   // Other redirect or error replies leave the loop here, and executeRequest
                   // decides what to do with them.
                   break;
               }
           }
           
           // Also reached for final statuses. handleContinue does nothing unless the status is
           // 100.
           handleContinue();
           
           if( statusCode < HttpURLConnection.HTTP_OK )
           {
               resetResponseState();
           }
           
       }
       while( statusCode < HttpURLConnection.HTTP_OK );
       
       // Only 2xx replies count as successes for the manager and the connection's successCount,
       // which shouldCloseConnection later reads. Any reply below 400 ends an active
       // authentication exchange as DONE.
       if( statusCode >= HttpURLConnection.HTTP_OK )
       {
           if( statusCode < HttpURLConnection.HTTP_MULT_CHOICE )
           {
               manager.recordEvent( 1 );
               if( connection != null )
               {
                   connection.successCount++;
               }
           }
           if( statusCode < HttpURLConnection.HTTP_BAD_REQUEST && authIndex >= 0 )
           {
               setAuthState( AUTH_STATE_DONE, authIndex );
           }
       }
    }
    
    /**
     * Scheme codes 0 and 1 never force pre-authentication. Code 2 does, but throws when flag bit 1
     * is set. Code 3 does only when the connection's attempt count for the slot is -1. Any other
     * code goes to Util.impossible.
     */
    private boolean needsAuthentication( int scheme, int attemptCount )
    {
       switch( scheme )
       {
       case 0:
       case 1:
           return false;
       case 2:
           // A streamed response can't be sent again
           if( ( flags & 1 ) != 0 )
           {
               throw new IllegalStateException( messages[75] );
           }
           return true;
       case 3:
           if( attemptCount == -1 )
               return true;
           return false;
       default:
           Util.impossible( messages[74] + scheme );
           return false;
       }
    }
    
    protected void preAuthenticate( int authid )
        throws HttpException, InterruptedIOException
    {
       // Runs on the first request of the loop, or when the slot is in RETRY, but not once it is
       // DONE. authenticate is called without a challenge so that known credentials can be sent up
       // front.
       if( ( requestCount == 1 || authPhases[authid] == AUTH_STATE_RETRY )
           && authPhases[authid] != AUTH_STATE_DONE )
       {
           if( connectionLog.isDebugEnabled() )
           {
               connectionLog.debug( messages[170] + describe( authid ) + messages[169] );
           }
           boolean authentication = authenticate( null, null, authid );
           
           // needsAuthentication may force the slot to PENDING even when authenticate returned
           // false, which makes the next send a dummy handshake.
           if( needsAuthentication( authTypes[authid], connection.attemptCounts[authid] ) )
           {
               setAuthState( AUTH_STATE_PENDING, authid );
               authentication = true;
           }
           
           // This must be set after authenticate
           if( authentication )
           {
               authIndex = authid;
           }
       }
    }
    
    /**
     * Execute the request and read the response.
     * 
     * @exception IOException
     * @exception HttpException
     */
    private final void connectAndSend()
        throws IOException
    {
       
       // Each pass that still has to send increments attempts. A pass that fails with a plain
       // IOException goes through handleRetryableFailure, which either throws or lets the loop run
       // again.
       for( ;; )
       {
           try
           {
               if( !requestSent )
               {
                   attempts++;
                   
                   if( connectionLog.isDebugEnabled() )
                   {
                       connectionLog.debug( messages[21] + attempts +
                           messages[19] + requestCount + messages[14] );
                   }
                   
                   if( attempts > 1 )
                   {
                       // Before a resend, the header parser is reset and the loop sleeps for
                       // retryInterval. An interrupt during the sleep restores the thread's
                       // interrupt flag and continues with the send.
                       headerParser.reset();
                       if( params.retryInterval != 0 ) // Don't do a sleep if the sleep is 0 millisecs
                       {
                           try
                           {
                               if( streamLog.isDebugEnabled() )
                               {
                                   streamLog.debug( messages[20] +
                                       params.retryInterval );
                               }
                               Thread.sleep( params.retryInterval );
                           }
                           catch( InterruptedException ie )
                           {
                               Thread.currentThread().interrupt();
                           }
                       }
                   }
                   
                   HttpConnection origConnection = connection;
                   
                   // connect may switch connection to a different connection object, and that is
                   // why the previous one was saved just before.
                   connect();
                   
                   // Requests without flag 1 are tried only once
                   if( ( methodFlags & 1 ) == 0 )
                   {
                       connection.probeConnection();
                       attemptLimit = 1;
                   }
                   
                   // The host slot is pre-authenticated every time, and the proxy slot only when
                   // the connection goes through a proxy.
                   preAuthenticate( 0 );
                   if( connection.isProxied() )
                   {
                       preAuthenticate( 1 );
                   }
                   
                   // A new connection lost the authentication that was in
                   // progress, so the request has to be tried again.
                   boolean tempSwitched = origConnection != connection;
                   // When connect returned a different connection in the middle of an
                   // authentication exchange and the new connection is already in use or has
                   // attempt counts, the exchange restarts as PENDING and the IOException sends
                   // this pass into the retry path.
                   if( ENABLE_KEEP_ALIVE
                       && tempSwitched
                       && ( flags & 1 ) != 0
                       && authIndex >= 0
                       && authPhases[authIndex] >= AUTH_STATE_PENDING
                       && authPhases[authIndex] < AUTH_STATE_RETRY
                       && ( connection.attemptCounts[0] > 0
                       || connection.attemptCounts[1] > 0 || connection
                       .getActiveCount() > 1 ) )
                   {
                       setAuthState( AUTH_STATE_PENDING, authIndex );
                       String warnMessage = messages[16];
                       streamLog.debug( warnMessage );
                       throw new IOException( warnMessage );
                   }
                   
                   // Send the request, exceptions here are handled below
                   try
                   {
                       
                       // With flag bit 1, the connection's use count covers the whole send and is
                       // released in the finally block even if sending throws.
                       if( ( flags & 1 ) != 0 )
                       {
                           connection.enterUse();
                       }
                       
                       sendRequest();
                   }
                   finally
                   {
                       if( ( flags & 1 ) != 0 )
                       {
                           connection.exitUse();
                       }
                   }
                   
                   // When a retry is still possible, the method returns without reading the
                   // response. executeRequest then finds headersRead false and returns, since
                   // sendRequest cleared it.
                   if( shouldRetryRequest() )
                   {
                       connectionLog.debug( messages[18] );
                       return;
                   }
               }
               
               handleResponse();
               return;
           }
           catch( SocketTimeoutException ste )
           {
               // A socket timeout is converted to HttpTimeoutException with the original as cause
               // and is never retried here.
               HttpTimeoutException hte = new HttpTimeoutException();
               hte.initCause( ste );
               
               if( connectionLog.isDebugEnabled() )
                   connectionLog.debug( messages[13] +
                       ste + messages[17], hte );
               
               throw hte;
           }
           catch( InterruptedIOException iioe )
           {
               throw iioe;
           }
           catch( HttpException he )
           {
               // HttpException is treated as final. The request is marked failed and the exception
               // propagates without another attempt.
               streamLog.debug( messages[15], he );
               failed = true;
               throw he;
           }
           catch( IOException ie )
           {
               handleRetryableFailure( ie );
           }
       }
    }
    
    /**
     * Handles an I/O failure while sending, rethrowing it when no further attempt is made.
     * 
     * @exception IOException
     */
    private void handleRetryableFailure( IOException ie )
        throws IOException
    {
       // Once attempts reaches attemptLimit, the failure is recorded and thrown, wrapped by
       // wrapRetryFailure. With a limit of 3, the first two failures can lead to another pass and
       // the third throws.
       if( streamLog.isDebugEnabled() )
       {
           streamLog.debug( messages[107], ie );
       }
       if( attempts >= attemptLimit )
       {
           manager.recordEvent( 7 );
           throw wrapRetryFailure( ie );
       }
       
       // The connection is released before another attempt, so connect can obtain a new one on the
       // next pass.
       releaseConnection( 0 );
       
       // With flag bit 1 and nothing sent yet, the loop just retries. Otherwise, if
       // shouldRetryRequest allows a later retry, the exception is rethrown so the caller
       // reschedules instead of looping here.
       if( ( flags & 1 ) != 0 && !requestSent )
       {
           streamLog.debug( messages[108] );
       }
       else if( shouldRetryRequest() )
       {
           if( streamLog.isWarnEnabled() )
               streamLog.warn( messages[106] +
                   this );
           throw ie;
       }
       // Clearing requestSent makes the next pass of connectAndSend send again.
       requestSent = false;
       manager.recordAttemptEvent( HttpConnectionManager.RETRY_EVENT, attempts );
    }
    
    /**
     * Do automatic redirection, if enabled.
     * 
     * @return boolean True if a redirect should be performed
     */
    private boolean handleRedirect()
    {
       connectionLog.debug( messages[31] );
       
       // Returns false, so executeRequest returns the 3xx reply to the caller, when redirects are
       // disabled, when there is no Location header, or when the location cannot be resolved.
       if( !getInstanceFollowRedirects() )
       {
           connectionLog.debug( messages[26] );
           return false;
       }
       
       if( locationValue == null )
       {
           streamLog.error( messages[25]
               + statusCode + messages[28] );
           return false;
       }
       
       if( streamLog.isDebugEnabled() )
       {
           streamLog.debug( messages[24] + locationValue + "" );
       }
       
       URL redirectTo = null;
       
       try
       {
           // An absolute location parses directly. Any failure leaves redirectTo null and tries
           // resolving the location relative to currentUrl, which handles relative paths.
           redirectTo = new URL( Util.bytesToString( locationValue, locationLen ) );
       }
       catch( Exception ue )
       {
       }
       
       // A relative location is resolved against the current URL
       if( redirectTo == null )
       {
           try
           {
               URL origUrl = new URL( currentUrl );
               redirectTo = new URL( origUrl, Util.bytesToString( locationValue, locationLen ) );
           }
           catch( Exception ue )
           {
               streamLog.error( messages[22]
                   + locationValue + messages[29] );
               return false;
           }
       }
       
       // The Host header is set again for the new location
       outgoingHeaders.remove( HOST_NAME );
       
       // currentUrl and pathQuery move to the new target, and getPath follows pathQuery, so
       // cookies and the request line on the next send use the new location.
       currentUrl = redirectTo.toExternalForm();
       
       String pathWithQuery = UrlUtils.getPathWithQuery( redirectTo.toExternalForm() );
       
       if( streamLog.isDebugEnabled() )
       {
           streamLog.debug( messages[23] + pathQuery +
               messages[30] + pathWithQuery
               + messages[27] + statusCode + messages[32] );
       }
       
       pathQuery = pathWithQuery;
       
       return true;
    }
    
    private boolean authenticate( String challengeHeader,
       Map challenges,
       int authid )
       throws HttpException, InterruptedIOException
    {
        
       // When credentials are shared per address, an empty slot is filled from the manager's cache
       // under scheme code -1, keeping the slot's current phase.
       if( !HttpURLConnection.getMultiCredentialsPerAddress()
           && getConnection() != null )
       {
           
           if( getCredential( authid ) == null )
           {
               // Try one from the cache
               UserCredential cachedCred = ( UserCredential )HttpURLConnection.getConnectionManager().getCachedCredential(
                   getConnection().pool, authid );
               setCredential( -1, authid, cachedCred,
                   authPhases[authid] );
           }
       }
       
       boolean auth;
       boolean hasChallenges;
       
       // Computed before performAuth, so releaseCredentials can decide from it whether to release
       // the connection if authentication fails.
       hasChallenges = Authenticator.hasAuthHeader( challenges );
       
       try
       {
           auth = Authenticator.performAuth( this, challenges != null ? headerParser : null,
               challengeHeader, challenges, authid );
           
           if( !auth )
           {
               return auth;
           }
           
           // A successful result is stored in the manager's cache so other connections to the same
           // pool can reuse the credential.
           if( !HttpURLConnection.getMultiCredentialsPerAddress() )
           {
               // Store it in the cache for other connections to use
               
               HttpURLConnection
                   .getConnectionManager()
                   .storeCredential( getConnection().pool,
                       authid, getCredential( authid ) );
           }
       }
       catch( HttpException he )
       {
           // On failure, the cached credential for the slot is dropped and the connection is
           // released if challenges were present, before the exception propagates.
           releaseCredentials( hasChallenges, authid, he );
           throw he;
       }
       
       return auth;
    }
    
    /**
     * The first parameter decides whether the connection is released with releaseConnection(0). In
     * shared-credential mode, the pool's cached credential for the slot is removed either way.
     */
    void releaseCredentials( boolean released, int authid, Exception exc )
       throws InterruptedIOException
    {
       connectionLog.debug( messages[72], exc );
       if( released )
       {
           connectionLog.debug( messages[73] );
           releaseConnection( 0 );
       }
       
       if( !HttpURLConnection.getMultiCredentialsPerAddress() )
       {
           HttpURLConnection.getConnectionManager().removeCredential( getConnection().pool, authid );
       }
       
    }
    
    private boolean retryWithAuthentication()
       throws HttpException, InterruptedIOException
    {
        
       connectionLog.debug( messages[109] );
       
       // 401 selects the host slot and 407 the proxy slot, each only if the matching challenge
       // header arrived; without it, false makes executeRequest return the reply. Any other status
       // keeps the current authIndex.
       switch( statusCode )
       {
       case HttpURLConnection.HTTP_UNAUTHORIZED:
           if( wwwAuthenticateValue == null )
               return false;
           authIndex = 0;
           break;
       
       case HttpURLConnection.HTTP_PROXY_AUTH:
           if( proxyAuthenticateValue == null )
               return false;
           authIndex = 1;
           break;
       
       default:
           break;
       }
       
       // The previous authorization header for the slot is removed so the header produced by the
       // new credential replaces it on the next send.
       outgoingHeaders.remove( Authenticator.requestHeaderNames[authIndex] );
       Map challenges;
       boolean auth;
       
       try
       {
           String challengeHeader;
           challengeHeader = Authenticator.challengeHeaders[authIndex];
           
           challenges = Authenticator.parseChallenge( headerParser, challengeHeader, this );
           auth = authenticate( challengeHeader, challenges, authIndex );
       }
       catch( HttpException httpException )
       {
           // A challenge that cannot be parsed or answered is logged, and false makes
           // executeRequest return the reply unchanged.
           streamLog.warn( messages[110], httpException );
           return false;
       }
       
       // No way of authorizing this response.. give up
       if( !auth )
       {
           streamLog.debug( messages[112] );
       }
       else
       {
           connectionLog.debug( messages[111] );
       }
       
       return auth;
    }
    
    private void checkRetryable()
        throws IOException
    {
       // Statuses above 300 on requests other than type 3 are raised as HttpRetryException with
       // the stored status text and Location value. For example, 302 qualifies while 300 does not.
       if( statusCode > HttpURLConnection.HTTP_MULT_CHOICE && requestType != 3 )
       {
           HttpRetryException e = new HttpRetryException( Util.bytesToString( lineBuffer, lineLength ),
               statusCode );
           e.location = Util.bytesToString( locationValue, locationLen );
           if( streamLog.isDebugEnabled() )
           {
               streamLog.debug( messages[144], e );
           }
           throw e;
       }
       connectionLog.debug( messages[145] );
    }
    
    /**
     * Execute an HTTP request, including redirections and authentication.
     * 
     * @exception IOException
     * @exception InterruptedIOException
     */
    protected final void executeRequest()
        throws IOException, InterruptedIOException
    {
        
       // requestCount counts every pass, including redirects and authentication retries. With
       // maxRequests 5, at most five passes run before the HttpException at the end.
       int maxRequests = manager.params.maxRequests;
       
       while( requestCount++ < maxRequests )
       {
           boolean redirected = false;
           
           connectAndSend();
           
           if( doOutput && shouldRetryRequest() )
           {
               checkRetryable();
           }
           
           // headersRead is false when connectAndSend sent without reading a response, so there is
           // nothing to evaluate yet.
           if( !headersRead )
           {
               return;
           }
           
           if( statusCode >= HttpURLConnection.HTTP_BAD_REQUEST )
           {
               manager.recordEvent( 8 );
           }
           
           switch( statusCode )
           {
           case HttpURLConnection.HTTP_OK: // 200
               // A 200 on the first request of an in-progress request, or one with flag bit 1,
               // breaks out of the switch instead of returning, so the loop runs another pass.
               if( requestCount == 1 && ( isInProgress() || ( flags & 1 ) != 0 ) )
               {
                   streamLog.warn( messages[139] );
                   break;
               }
               return;
           
           case HttpURLConnection.HTTP_MOVED_PERM: // 301
           case HttpURLConnection.HTTP_MOVED_TEMP: // 302
           case 307:
               
               if( !handleRedirect() )
               {
                   return;
               }
               
               // Clearing requestSent and attempts makes the next connectAndSend send a new
               // request with a fresh attempt budget.
               requestSent = false;
               attempts = 0;
               redirected = true;
               
               break;
           
           case HttpURLConnection.HTTP_UNAUTHORIZED: // 401
           case HttpURLConnection.HTTP_PROXY_AUTH: // 407
               
               // With authentication disabled, or when no credential can answer the challenge, the
               // 401 or 407 reply goes back to the caller.
               if( authEnabled )
               {
                   if( !retryWithAuthentication() )
                   {
                       return;
                   }
                   requestSent = false;
                   attempts = 0;
                   break;
               }
               else
               {
                   connectionLog.debug( messages[142] );
                   return;
               }
           
           default:
               return;
           }
           
           // When the reply asked to close, the connection is released and the next pass connects
           // again. After a redirect on a connection that stays open, it is released with argument
           // 1 instead.
           if( closeAfterResponse )
           {
               releaseConnection( 0 );
               continue;
           }
           
           if( redirected )
           {
               releaseConnection( 1 );
           }
       }
       
       streamLog.debug( messages[141] +
           maxRequests + messages[140] );
       throw new HttpException( messages[138] +
           maxRequests + messages[143] + this );
    }
    
    /**
     * Writes the request to the destination address source, and reads the response
     * 
     * @see #execute
     * 
     * @exception IOException
     */
    protected final void performRequest()
        throws IOException, InterruptedIOException
    {
        
       // A request that already executed returns at once, so repeated calls do not send again.
       if( executedFlag )
       {
           // Already executed
           return;
       }
       
       // Methods with flag 0x10000 have their URL replaced with messages[47] before sending.
       if( ( methodFlags & 0x10000 ) != 0 )
       {
           connectionLog.debug( messages[52] );
           replaceUrl( messages[47] );
       }
       
       if( connectionLog.isDebugEnabled() )
           connectionLog.debug( messages[49] + method );
       
       try
       {
           inProgress = true;
           executeRequest();
           // FileNotFoundException is itself an IOException, so it is caught by the IOException
           // handler below, which releases the connection and records the failure before it
           // propagates.
           if( statusCode == HttpURLConnection.HTTP_NOT_FOUND && getDefaultThrowFileNotFoundOn404() )
           {
               throw new FileNotFoundException( currentUrl );
           }
       }
       catch( SocketTimeoutException ste )
       {
           Util.impossible( messages[51], ste );
       }
       catch( InterruptedIOException iioe )
       {
           // Every handler releases the connection with argument 0 and marks the request failed
           // before rethrowing. Only the IOException path also stores the exception as
           // pendingException through setFailure.
           streamLog.debug( messages[46], iioe );
           releaseConnection( 0 );
           failed = true;
           throw iioe;
       }
       catch( HttpTimeoutException hte )
       {
           streamLog.debug( messages[50], hte );
           releaseConnection( 0 );
           failed = true;
           throw hte;
       }
       catch( IOException ioe )
       {
           releaseConnection( 0 );
           setFailure( ioe );
           throw ioe;
       }
       catch( RuntimeException rte )
       {
           streamLog.debug( messages[53], rte );
           releaseConnection( 0 );
           failed = true;
           throw rte;
       }
       catch( Error e )
       {
           streamLog.debug( messages[48], e );
           releaseConnection( 0 );
           failed = true;
           throw e;
       }
    }
    
    /**
     * Executes this request.
     */
    
    protected final void execute()
        throws IOException
    {
        
       connectionLog.debug( messages[152] );
       // A request already marked failed returns without any exception, and its failure is left to
       // whatever stored it.
       if( failed )
       {
           if( streamLog.isDebugEnabled() )
           {
               streamLog.debug( messages[151] );
           }
           return;
       }
       
       // Request type 4 is allowed only for methods whose flag 0x800 says a response body is
       // expected.
       if( this.requestType == 4 && ( methodFlags & 0x800 ) == 0 )
       {
           throw new IllegalStateException( messages[154] );
       }
       
       methodFlags = defaultMethodFlags;
       
       // Use the content of the output buffer as the request body.
       if( !( requestType > 0 )
           && outputBuffer != null && ( methodFlags & 0x100 ) != 0 )
       {
           byte[] outBytes = (( ByteArrayOutputStream)outputBuffer).toByteArray();
           setRequestBody( outBytes );
           if( requestContentLength == -1 )
           {
               requestContentLength = outBytes.length;
           }
       }
       
       try
       {
           // An unfinished request that is in progress, or that has flag bit 1, is failed through
           // finishRequestBody(false), which releases the connection, before the
           // IllegalStateException is thrown.
           if( !finished )
           {
               if( isInProgress() )
               {
                   finishRequestBody( false );
                   IllegalStateException ex = new IllegalStateException( messages[150] );
                   connectionLog.debug( messages[155], ex );
                   throw ex;
               }
               if( ( flags & 1 ) != 0 )
               {
                   finishRequestBody( false );
                   IllegalStateException ex = new IllegalStateException( messages[153] );
                   connectionLog.debug( messages[155], ex );
                   throw ex;
               }
           }
           
           performRequest();
       }
       finally
       {
           connectionLog.debug( messages[149] );
           inProgress = false;
           // executedFlag is set even when execution throws, so performRequest will not send this
           // request again unless decideRetry clears it.
           executedFlag = true;
           
           // For types up to 3, the connection is released at once when there is no body to read
           // or the status is 400 or above, since an error body has already been read into memory.
           if( requestType <= 3 && ( noBody || statusCode >= HttpURLConnection.HTTP_BAD_REQUEST ) )
           {
               releaseConnection( 1 );
           }
       }
    }
    
    /**
     * Task to execute a single request using synchronous IO.
     * 
     * @return True if this thread should continue, false to exit.
     * @exception InterruptedException
     * @exception InterruptedIOException
     */
    protected boolean runRequest()
        throws InterruptedException, InterruptedIOException
    {
        
       if( connectionLog.isDebugEnabled() )
           connectionLog.debug( messages[165] + this );
       Exception exception = null;
       
       try
       {
           // With output enabled, the response handler writes the request through getOutputStream
           // while the connection's use count is held. Otherwise the request runs directly and is
           // then marked finished.
           if( doOutput )
           {
               
               OutputStream output = getOutputStream();
               
               HttpConnection tempConnection = connection;
               
               try
               {
                   tempConnection.enterUse();
                   responseHandler.writeRequest( this, output );
                   manager.recordEvent( 2 );
               }
               finally
               {
                   tempConnection.exitUse();
               }
           }
           
           else
           {
               performRequest();
               requestSent = true;
               finishRequestBody( true );
           }
       }
       catch( IOException ioe )
       {
           pendingException = ioe;
       }
       catch( Exception e )
       {
           exception = e;
       }
       
       // pendingException may already hold a failure stored during performRequest, and it takes
       // precedence over the locally caught exception.
       if( pendingException != null )
       {
           exception = pendingException;
       }
       
       if( exception != null )
       {
           if( streamLog.isDebugEnabled() )
               streamLog.debug( messages[168], exception );
           try
           {
               // On any failure, this request is released from the manager and the connection's
               // active count drops by one, whatever happens next.
               manager.release( this );
           }
           catch( IOException ioe )
           {
               if( streamLog.isDebugEnabled() )
                   streamLog.debug( messages[166], ioe );
           }
           if( connection != null )
               connection.adjustActiveCount( -1 );
           
           if( pendingException != null )
           {
               if( streamLog.isDebugEnabled() )
               {
                   streamLog.debug( messages[167], pendingException );
               }
               // decideRetry returns null when it has rescheduled the request, and the thread then
               // stops with false instead of reporting an error.
               exception = decideRetry( pendingException );
               if( exception == null )
               {
                   return false;
               }
           }
           
           failed = true;
           reportError( null, exception );
           
           if( streamLog.isDebugEnabled() )
               streamLog.debug( messages[164] + this );
           
           if( interruptOnRelease )
           {
               manager.interrupt( requestThread );
           }
           
           // Interruption types are rethrown after reporting so that the calling thread sees them.
           // Other failures are reported and the method returns true.
           if( exception instanceof InterruptedIOException )
           {
               throw ( InterruptedIOException )exception;
           }
           if( exception instanceof InterruptedException )
           {
               throw ( InterruptedException )exception;
           }
       }
       
       return true;
    }
    
    /**
     * Task to execute a single request and read its response.
     * 
     * @return True if this thread should continue, false to exit.
     * @exception InterruptedException
     * @exception InterruptedIOException
     */
    protected boolean executeTask()
        throws InterruptedException, InterruptedIOException
    {
        
       Exception exception = null;
       InputStream responseStream = null;
       HttpConnection taskConnection = connection;
       boolean finishResponse = false;
       // The whole task runs under this object's lock. The local responseStream shadows the field
       // of the same name.
       synchronized( this )
       {
           try
           {
               
               if( connectionLog.isDebugEnabled() )
                   connectionLog.debug( messages[0] + this );
               
               try
               {
                   // executing enables the challenge handling in handleResponse. The connection is
                   // acquired and its use count raised until the finally blocks below.
                   executing = true;
                   taskConnection.acquire();
                   
                   taskConnection.enterUse();
                   
                   if( !executedFlag )
                   {
                       execute();
                   }
                   
                   // The request is sent again for the authentication
                   if( authIndex >= 0 && authPhases[authIndex] == AUTH_STATE_RETRY )
                   {
                       requestSent = true;
                       if( streamLog.isDebugEnabled() )
                           streamLog.debug( messages[10] );
                       return true;
                   }
                   
                   responseStream = createStream();
               }
               catch( IOException ioe )
               {
                   Class interruptedIoClassLocal = HttpRequestConnection.interruptedIoClass;
                   if( interruptedIoClassLocal == null )
                   {
                       try
                       {
                           interruptedIoClassLocal = Class.forName( messages[1] );
                       }
                       catch( ClassNotFoundException e )
                       {
                           throw new NoClassDefFoundError( e.getMessage() );
                       }
                       HttpRequestConnection.interruptedIoClass = interruptedIoClassLocal;
                   }
                   // Only an exact match with the cached class is rethrown unchanged. Any other
                   // IOException goes through decideRetry, and null from it means the request was
                   // rescheduled.
                   if( ioe.getClass() == interruptedIoClassLocal )
                   {
                       throw ( InterruptedIOException )ioe;
                   }
                   
                   executing = false;
                   exception = decideRetry( ioe );
                   if( exception == null )
                       return false;
               }
               catch( Exception e )
               {
                   exception = e;
               }
               finally
               {
                   taskConnection.release();
                   executing = false;
               }
               
               if( connectionLog.isDebugEnabled() )
               {
                   connectionLog.debug( messages[6] + this
                       + messages[9] + responseStream );
                   if( exception != null )
                       streamLog.debug( messages[11], exception );
               }
               
               // pendingException is temporarily replaced while the response is delivered and
               // restored in the finally block, so this task's failure does not remain stored on
               // the request.
               IOException savedException = pendingException;
               
               try
               {
                   
                   if( exception != null && exception instanceof IOException )
                   {
                       pendingException = ( IOException )exception;
                   }
                   
                   executedFlag = true;
                   
                   // Failures and statuses of 300 or above go to the error handler, and the rest
                   // to the response handler.
                   if( exception != null || statusCode >= HttpURLConnection.HTTP_MULT_CHOICE )
                   {
                       reportError( responseStream, exception );
                   }
                   else
                   {
                       responseHandler.readResponse( this, responseStream );
                       manager.recordEvent( 3 );
                   }
                   
                   // A handler that stored an AutomaticHttpRetryException asks for the request to
                   // run again. decideRetry either reschedules it, returning false, or hands back
                   // the exception to keep.
                   if( pendingException instanceof AutomaticHttpRetryException )
                   {
                       if( streamLog.isDebugEnabled() )
                       {
                           streamLog.debug( messages[5], pendingException );
                       }
                       Exception e = decideRetry( pendingException );
                       if( e == null )
                       {
                           return false;
                       }
                       if( e instanceof IOException )
                       {
                           pendingException = ( IOException )e;
                       }
                   }
               }
               catch( Throwable t )
               {
                   // Any throwable from delivering the response is logged instead of propagated,
                   // so the cleanup below still runs and the method returns true.
                   streamLog.error( messages[7] + this +
                       messages[2] + connection, t );
               }
               finally
               {
                   pendingException = savedException;
               }
               finishResponse = true;
               return true;
           }
           finally
           {
               // The stream is closed here even after an error. A close failure is only logged.
               taskConnection.exitUse();
               try
               {
                   if( responseStream != null )
                       responseStream.close();
               }
               catch( IOException ioe )
               {
                   if( streamLog.isDebugEnabled() )
                   {
                       streamLog.debug( messages[3] + this +
                           messages[2] + connection, ioe );
                   }
               }
               
               // If execute switched to a different connection, the one this task started with
               // loses its active count here.
               if( taskConnection != connection )
                   taskConnection.adjustActiveCount( -1 );
               if( finishResponse )
               {
                   // Only tasks that delivered a response drop the current connection's active
                   // count, and they may interrupt the requesting thread.
                   connectionLog.debug( messages[4] );
                   connection.adjustActiveCount( -1 );
                   if( connectionLog.isDebugEnabled() )
                   {
                       connectionLog.debug( messages[12] + this +
                           messages[8] +
                           connection.proxyId );
                   }
                   if( interruptOnRelease )
                   {
                       manager.interrupt( requestThread );
                   }
               }
           }
       }
    }
    
    /**
     * Called after reading the response, and possibly retries.
     * 
     * @param responseStream
     * @param exception
     */
    protected void reportError( InputStream responseStream,
       Exception exception )
    {
        
       // Passes the response stream, which may be null, and the exception, which may be null for
       // error statuses, to the handler, and records event 4 with the manager.
       if( streamLog.isDebugEnabled() )
       {
           streamLog.debug( messages[33] + this, exception );
       }
       responseHandler.error( this, responseStream, exception );
       manager.recordEvent( 4 );
    }
    
    /**
     * Check if a request should be retried.
     * 
     * @param ioException Exception thrown during request.
     * @return Exception to report, or null if the request was rescheduled.
     * @throws InterruptedException
     * @throws InterruptedIOException
     */
    protected Exception decideRetry( IOException ioException )
        throws InterruptedException, InterruptedIOException
    {
        
       // A request whose manager is not the one in params is not retried and gets a new
       // HttpException.
       if( manager != params.connectionManager )
       {
           return new HttpException(
               messages[43] );
       }
       
       if( streamLog.isDebugEnabled() )
       {
           streamLog.debug( messages[42] +
               this + messages[41] +
               attempts + messages[45] + attemptLimit, ioException );
       }
       
       // An HttpException without authChallenge is final and returned unchanged. Challenge
       // exceptions from handleResponse fall through to the retry check.
       if( ioException instanceof HttpException &&
           !( ( HttpException )ioException ).authChallenge )
       {
           return ioException;
       }
       // Below the limit, the request is reset to an unsent, unexecuted, unfailed state and
       // rescheduled. For example, attempts 1 with attemptLimit 3 reschedules and returns null.
       if( attempts < attemptLimit )
       {
           if( streamLog.isDebugEnabled() )
           {
               streamLog.debug( messages[44] + this );
           }
           releaseConnection( 0 );
           failed = false;
           requestSent = false;
           executedFlag = false;
           pendingException = null;
           manager.recordAttemptEvent( HttpConnectionManager.RESCHEDULE_EVENT, attempts );
           manager.reschedule( this );
           return null;
       }
       else
       {
           return wrapRetryFailure( ioException );
       }
    }
    
    /**
     * Wrap the exception of a failed retry.
     * 
     * @param ioException
     */
    protected IOException wrapRetryFailure( IOException ioException )
    {
        
       // The original exception is wrapped in a warning HttpException with it as cause only when
       // attempts is not 1 and flag bit 1 is set. Otherwise it is returned unchanged.
       if( attempts != 1 && ( flags & 1 ) != 0 )
       {
           String warningMessage = messages[158]
               + this
               + messages[159]
               + attempts + messages[157];
           if( ( flags & 1 ) != 0 )
           {
               warningMessage += messages[160];
           }
           streamLog.warn( warningMessage );
           HttpException httpWarning = new HttpException( warningMessage );
           httpWarning.initCause( ioException );
           return httpWarning;
       }
       
       return ioException;
    }
    
    /**
     * Store a failure in the request.
     * 
     * @param ioException
     */
    void setFailure( IOException ioException )
    {
       // Stores the exception for runRequest and marks the request failed so that execute will not
       // run it.
       pendingException = ioException;
       failed = true;
    }
    
    /**
     * Report a socket closure failure in the request.
     * 
     * @throws SocketException
     */
    void failSocketClosed()
        throws IOException
    {
       // Records the socket failure before throwing it, so callers that catch it still see it
       // through pendingException.
       SocketException socketException = new SocketException( messages[105]
           + this + messages[104]
           + messages[103] );
       setFailure( socketException );
       throw socketException;
    }
    
    /**
     * Called when writing the request ends; marks the request as finished, or as failed if the argument is false.
     * 
     * @exception IOException
     * @exception InterruptedIOException
     */
    void finishRequestBody( boolean exception )
        throws IOException, InterruptedIOException
    {
        
       // True ends the request normally: the connection is told when output was used, and with
       // flag bit 1 the request releases its manager slot (a release failure only records event
       // 13) and acquires a new one. An interrupt while waiting fails the request with an
       // InterruptedIOException carrying the cause.
       if( exception )
       {
           connectionLog.debug( messages[102] );
           if( doOutput )
           {
               connection.finishResponse( this );
           }
           finished = true;
           
           if( ( flags & 1 ) != 0 )
           {
               try
               {
                   manager.release( this );
               }
               catch( IOException ioe )
               {
                   manager.recordEvent( 13 );
               }
               
               try
               {
                   manager.acquireSlot( this );
               }
               catch( InterruptedException ie )
               {
                   streamLog.debug( messages[100] );
                   failed = true;
                   InterruptedIOException iie = new InterruptedIOException();
                   iie.initCause( ie );
                   throw iie;
               }
           }
       }
       else
       {
           // False releases the connection and marks the request failed.
           streamLog.debug( messages[101] );
           releaseConnection( 0 );
           failed = true;
       }
    }
    
    /**
     * False if the request is neither of request type 1 to 3 nor in read-all mode, or if its authentication has started and is not retrying yet.
     */
    protected boolean shouldRetryRequest()
    {
       
       // False when the request is neither of types 1 to 3 nor has flag bit 1, or while an
       // authentication slot is past UNUSED but not yet at RETRY. For example, type 2 with
       // authIndex -1 gives true, and a slot in CHALLENGE gives false.
       if( ( !isInProgress() && ( flags & 1 ) == 0 ) ||
           ( authIndex != -1 && authPhases[authIndex] != AUTH_STATE_UNUSED &&
           authPhases[authIndex] < AUTH_STATE_RETRY ) )
           return false;
       
       return true;
    }
    
    /**
     * True for request types 1 to 3.
     */
    protected boolean isInProgress()
    {
       
       // Only request types 1, 2 and 3 count. Type 4 and non-positive types do not.
       if( requestType > 0 && requestType <= 3 )
           return true;
       
       return false;
    }
    
    /**
     * Connection is established. Marks the connection when an authentication scheme of type 3 is used.
     * 
     * @exception IOException
     */
    void onConnected( HttpConnection connection, boolean primaryUse )
        throws IOException
    {
       
       // The superclass sets up the connection first. Then the connection is marked with usesNtlm
       // when either slot uses scheme code 3, and shouldCloseConnection later uses that mark to
       // keep such connections open.
       super.onConnected( connection, primaryUse );
       if( this.connection != null )
       {
           if( authSchemes[0] == 3
               || authSchemes[1] == 3 )
           {
               this.connection.usesNtlm = true;
           }
           if( connectionLog.isDebugEnabled() )
               connectionLog.debug( messages[148] +
                   this.connection.usesNtlm );
       }
    }
    
    /**
     * Determine whether the connection should be closed after this response.
     */
    protected final boolean shouldCloseConnection()
    {
       
       boolean result;
       
       if( connection != null && connectionLog.isDebugEnabled() )
           connectionLog.debug( messages[123]
               + connection.usesNtlm );
       
       // The request or the server asked to close the connection.
       if( closeHeaderSent
           || ( connectionValue != null &&
           Util.bytesEqual( CLOSE_VALUE, connectionValue,
               connectionLen ) )
           || ( proxyConnectionValue != null &&
           Util.bytesEqual( CLOSE_VALUE, proxyConnectionValue,
               proxyConnectionLen ) ) )
       {
           
           streamLog.debug( messages[125] );
           
           // On a server-requested close after more than one success, with authentication finished
           // or unused, pool.maxFailures becomes successCount + 1. For example, successCount 3
           // with maxFailures 0 sets it to 4.
           if( connection != null
               && ( authIndex < 0 || authPhases[authIndex] >= AUTH_STATE_DONE )
               && connection.successCount > 1
               && !HttpRequestConnection.noRetryOnAuth
               && ( connection.successCount <= connection.pool.maxFailures
               || connection.pool.maxFailures == 0 ) )
           {
               connection.pool.maxFailures = connection.successCount + 1;
               if( streamLog.isDebugEnabled() )
                   streamLog.debug( messages[129] +
                       connection.pool.maxFailures +
                       messages[128]
                       + connection );
           }
           result = true;
       }
       
       else if( !http11 )
       {
           if( connectionValue != null
               && Util.bytesEqual( KEEP_ALIVE_VALUE, connectionValue, connectionLen ) )
           {
               connectionLog.debug( messages[124] );
               result = false;
           }
           else if( proxyConnectionValue != null
               && connection != null
               && connection.isProxied()
               && Util.bytesEqual( KEEP_ALIVE_VALUE, proxyConnectionValue, proxyConnectionLen ) )
           {
               connectionLog.debug( messages[130] );
               result = false;
           }
           else if( ( methodFlags & 0x400 ) != 0 &&
               statusCode == HttpURLConnection.HTTP_OK )
           {
               connectionLog.debug( messages[126] );
               result = false;
           }
           else if( connection != null && connection.usesNtlm )
           {
               connectionLog.debug( messages[127] );
               result = false;
           }
           else
           {
               streamLog.debug( messages[122] );
               result = true;
           }
       }
       
       else
       {
           // An HTTP/1.1 reply without a close header keeps the connection open.
           result = false;
       }
       
       if( connectionLog.isDebugEnabled() )
       {
           connectionLog.debug( messages[131] + result );
       }
       
       return result;
    }
    
    /**
     * Read the remainder of the response content.
     * 
     * @exception IOException
     */
    protected final void drainStream( InputStream responseStream )
        throws IOException
    {
       // Reads and discards the rest of the body so the connection can be reused. A read failure
       // releases the connection and leaves the logged count at 0.
       if( responseStream == null )
       {
           return;
       }
       
       int streamCount = 0;
       try
       {
           streamCount = Util.flushStream( responseStream );
       }
       catch( IOException ioe )
       {
           releaseConnection( 0 );
       }
       
       streamLog.debug( messages[95] + streamCount
           + messages[96] );
    }
    
    // Sets the dummy content and method used for authentication.
    public static void setupAuthDummy( HttpURLConnection connection,
       boolean forAuth )
    {
        
       // The dummy content is put together from message parts, with one part chosen by forAuth.
       // The dummy method is the connection's current request method, so the handshake uses the
       // same verb as the real request.
       String msg1 = messages[37];
       
       if( forAuth )
       {
           msg1 = messages[38];
       }
       
       connection.setAuthenticationDummyContent( messages[36]
           + msg1 + messages[39] + messages[40] );
       
       connection.setAuthenticationDummyMethod( connection.getRequestMethod() );
       
    }
    
    /**
     * Only a single-character string is changed, by XOR with 20. Longer strings pass through
     * unchanged, and the result is then given to decode.
     */
    private static char[] stringToChars( String string )
    {
        char[] chars = string.toCharArray();
        
        if( chars.length == 1 )
        {
            chars[0] = ( char )(chars[0] ^ 20 );
       }
       
       return chars;
    }
    
    /**
     * Each char is XORed with one of five constants chosen by its position modulo 5. The array is
     * changed in place, and the resulting String is interned.
     */
    private static String decode( char[] bytes )
    {
       
       for( int i = 0, bytesLength = bytes.length; i < bytesLength; i++ )
       {
           
           switch( i % 5 )
           {
           
           case 0:
               bytes[i] = ( char )(bytes[i] ^ 22 );
               break;
           
           case 1:
               bytes[i] = ( char )(bytes[i] ^ 117 );
               break;
           
           case 2:
               bytes[i] = ( char )(bytes[i] ^ 87 );
               break;
           
           case 3:
               bytes[i] = ( char )(bytes[i] ^ 7 );
               break;
           
           default:
               bytes[i] = ( char )(bytes[i] ^ 20 );
               break;
           }
       }
       
       return ( new String( bytes ) ).intern();
    }
}
