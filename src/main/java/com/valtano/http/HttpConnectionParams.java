/*
 * Holds the settings used when new connections are created: proxy host, port and SSL flag,
 * no-proxy host patterns, timeouts, retry and redirect limits, socket factories and a hostname
 * verifier. Changing the proxy host, port or SSL flag at once asks the attached connection manager
 * to reset its connections, so setConnectionManager must run before any of those setters. The
 * no-proxy string is compiled once into case-independent patterns that getProxyHostFor consults
 * through matchesNoProxy, and both sides lock on the instance. Message texts come from a static
 * table built by passing each literal through toKeyChars and then xorDecode.
 */
package com.valtano.http;

import com.valtano.http.auth.AuthCredentials;
import com.valtano.util.Log;
import com.valtano.util.LogUtils;
import com.valtano.util.Strings;

import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocketFactory;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

/**
 * Stores parameters controlling the way that new connections are generated.
 *
 */
public class HttpConnectionParams
{

    private static final Log log = LogUtils.makeLogger();

    private static final Log verboseLog = LogUtils.makeLogger(xorDecode(toKeyChars("")));

    /**
     * Static, so one value is shared by every instance, and changing it affects all of them.
     */
    public static int maxRetries = 2;

    public int maxConnectionsPerHost = HttpURLConnection.DEFAULT_MAX_CONNECTIONS;

    public HttpConnectionManager connectionManager;

    public String proxyHost;

    public int proxyPort = -1;

    String localAddress;

    String proxyUser;

    boolean proxySsl;

    /**
     * The string of no proxy host patterns.
     */
    String noProxy;

    /**
     * Compiled patterns of the no proxy string.
     */
    private ArrayList noProxyPatterns;

    /**
     * Default of keeping connections alive.
     */
    public static final boolean defaultKeepAlive = true;

    boolean keepAlive = defaultKeepAlive;

    // Milliseconds to wait before a request is tried again
    int retryInterval;

    // Requests one execution may send, redirects and authentication included
    int maxRequests = 20;

    int connectTimeoutMillis;

    int readTimeoutMillis;

    Callback callback;

    public static final int NO_PROXY_PORT = 0;
    int noProxyPort = 0;

    public static final int MAX_REDIRECTS = 0;
    int maxRedirects = 0;

    public static final int DEFAULT_TIMEOUT = 14000;

    public static final int DEFAULT_BUFFER_SIZE = 0;

    public static final int DEFAULT_PORT = 0;
    int timeout = DEFAULT_TIMEOUT;
    int bufferSize = DEFAULT_BUFFER_SIZE;
    int bytesSent = 0;

    protected static final boolean verbose = false;

    boolean trustAll = false;
    int maxRetryAttempts = 1;

    public static int minConnectionsPerHost = 3;
    /**
     * Copies the static value when the instance is created, so later changes to the static do not
     * reach existing instances.
     */
    int defaultMinConnectionsPerHost = minConnectionsPerHost;

    public static int maxConnectionsTotal = 100;
    /**
     * Same copy-at-construction rule as defaultMinConnectionsPerHost.
     */
    int defaultMaxConnectionsTotal = maxConnectionsTotal;

    private static int minIdle = 0;
    int defaultRetries = minIdle;

    private static int minIdleDefault = 0;

    int connectRetries;

    int readRetries;

    /**
     * Factory to use for SSL connections.
     */
    private SSLSocketFactory sslSocketFactory;

    /**
     * Interface to check hostnames for SSL connections.
     */
    HostnameVerifier hostnameVerifier;

    boolean useProxy;

    boolean followRedirects;

    CookieContainer cookies;

    AuthCredentials credentials;

    HttpUserAgent userAgent;

    AbstractSocketFactory socketFactory;

    int sendBufferSize = -1;

    int receiveBufferSize = -1;

    boolean closed;

    /**
     * Creates a new HttpConnectionParams object.
     */
    public HttpConnectionParams()
    {
        // The message comes from the static table, which is ready because static initialization
        // finishes before any constructor runs.
        if (log != null)
        {
            log.info(strings[10]);
        }

        // By default every SSL hostname check fails, and the SSL factory stays unset until
        // getSslSocketFactory loads the platform default.
        hostnameVerifier = new RejectAllHostnameVerifier(this);
        sslSocketFactory = null;

        socketFactory = new AbstractSocketFactory();
        useProxy = true;
    }

    void setConnectionManager(HttpConnectionManager connManager)
    {
        connectionManager = connManager;
    }

    public void setProxyHost(String host)
    {
        // The field changes before the reset. An interrupt is only logged, not rethrown, so the
        // new value stays. connectionManager must already be set, or the reset throws
        // NullPointerException.
        proxyHost = host;
        try
        {
            connectionManager.resetConnections(false);
        }
        catch (InterruptedException e)
        {
            log.warn(strings[11], e);
        }
    }

    public void setProxyPort(int port)
    {
        // Same update, reset and interrupt handling as setProxyHost.
        proxyPort = port;
        try
        {
            connectionManager.resetConnections(false);
        }
        catch (InterruptedException e)
        {
            log.warn(strings[1], e);
        }
    }

    public void setProxySsl(boolean proxySsl)
    {
        // Same update, reset and interrupt handling as setProxyHost.
        this.proxySsl = proxySsl;

        try
        {
            connectionManager.resetConnections(false);
        }
        catch (InterruptedException e)
        {
            log.warn(strings[0], e);
        }
    }

    /**
     * Sets the noProxy attribute.
     *
     * @param noProxy The new noProxy value
     */
    void setNoProxy(String noProxy)
    {

        // Locks the instance so matchesNoProxy never walks the list while it is being replaced.
        synchronized (this)
        {
            this.noProxy = noProxy;
            // A null string turns the exclusion off, and matchesNoProxy then returns false for
            // every host.
            if (this.noProxy == null)
            {
                this.noProxyPatterns = null;

                return;
            }

            this.noProxyPatterns = new ArrayList();

            StringTokenizer tokenizer = new StringTokenizer(this.noProxy, "", false);

            while (tokenizer.hasMoreTokens())
            {
                // Each token is lowercased and trimmed, then rewritten by two replacements before
                // it is compiled as a regular expression.
                String pattern = tokenizer.nextToken().toLowerCase().trim();

                pattern = Strings.replace(pattern, "", strings[4]);

                pattern = Strings.replace(pattern, "", strings[9]);

                RE hostPattern;

                try
                {
                    hostPattern = new RE(pattern);
                }
                catch (RESyntaxException e)
                {
                    // A bad pattern ends the call with an unchecked exception whose message
                    // carries the full string, the rewritten token and the parser's message.
                    throw new RuntimeException(strings[8] + noProxy + strings[6] + pattern + strings[7] +
                            e.getMessage());
                }

                // Matching ignores case whatever the case of the host passed to matchesNoProxy.
                hostPattern.setMatchFlags(RE.MATCH_CASEINDEPENDENT);

                if (verboseLog.isDebugEnabled())
                {
                    verboseLog.debug(strings[5] + pattern);
                }

                this.noProxyPatterns.add(hostPattern);
            }
        }
    }

    /**
     * Gets the noProxy attribute.
     *
     * @return The noProxy value
     */
    String getNoProxy()
    {
        synchronized (this)
        {
            return noProxy;
        }
    }

    /**
     * Gets the proxy host to use for the given host.
     *
     * @param toHost the host to connect to
     * @return the proxy host, or null if the host matches the no proxy patterns
     */
    String getProxyHostFor(String toHost)
    {
        // Returns null for excluded hosts. Otherwise it returns proxyHost, which can itself be
        // null when no proxy was set.
        if (matchesNoProxy(toHost))
        {
            return null;
        }

        return proxyHost;
    }

    /**
     * Gets the proxySsl attribute.
     *
     * @return The proxySsl value
     */
    boolean isProxySsl()
    {
        return proxySsl;
    }

    /**
     * Checks the host against the no proxy patterns.
     *
     * @param host the host to check
     * @return true if any no proxy pattern matches the host
     */
    boolean matchesNoProxy(String host)
    {
        synchronized (this)
        {
            if (noProxyPatterns != null)
            {
                // The first matching pattern decides, and later ones are not tried.
                for (int i = 0, n = noProxyPatterns.size(); i < n; i++)
                {
                    RE pattern = (RE) (noProxyPatterns.get(i));

                    if (pattern.match(host))
                    {
                        if (log.isDebugEnabled())
                        {
                            log.debug(strings[2] + host + strings[3] + pattern.toString());
                        }

                        return true;
                    }
                }
            }

            return false;
        }
    }

    SSLSocketFactory getSslSocketFactory()
    {
        // Loads the platform default once and caches it. After setSslSocketFactory(null), the next
        // call loads it again.
        if (sslSocketFactory != null)
        {
            return sslSocketFactory;
        }

        sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();

        return sslSocketFactory;
    }

    void setSslSocketFactory(SSLSocketFactory sslSocketFactory)
    {
        this.sslSocketFactory = sslSocketFactory;
    }

    /**
     * Each entry is its literal passed through toKeyChars and then xorDecode. The methods above
     * index into it by position.
     */
    private static String[] strings = new String[]
    {
        xorDecode(toKeyChars("")), xorDecode(toKeyChars("")),
        xorDecode(toKeyChars("")), xorDecode(toKeyChars("")),
        xorDecode(toKeyChars("")), xorDecode(toKeyChars("")),
        xorDecode(toKeyChars("")), xorDecode(toKeyChars("")),
        xorDecode(toKeyChars("")), xorDecode(toKeyChars("")),
        xorDecode(toKeyChars("")), xorDecode(toKeyChars(""))
    };
    private static char[] toKeyChars(String string)
    {
        char[] chars = string.toCharArray();
        // Only a one-character string gets this extra XOR with 0x38. A string of any other length
        // is returned as is.
        if (chars.length == 1)
        {
            chars[0] ^= 0x38;
        }
        return chars;
    }

    private static String xorDecode(char[] chars)
    {
        for (int i = 0, n = chars.length; i < n; i++)
        {
            int key;
            // The key cycles every five positions. Index 7 gives 7 % 5 = 2, so the key is 0x26,
            // and indexes 4 and 9 fall to the default 0x38.
            switch (i % 5)
            {
            case 0:
                key = 0x60;
                break;
            case 1:
                key = 0x10;
                break;
            case 2:
                key = 0x26;
                break;
            case 3:
                key = 0x4d;
                break;
            default:
                key = 0x38;
            }
            chars[i] ^= key;
        }
        // Interned, so equal results share one String instance.
        return new String(chars).intern();
    }
}
