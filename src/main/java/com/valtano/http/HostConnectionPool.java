package com.valtano.http;

import com.valtano.util.Log;
import com.valtano.util.LogUtils;
import com.valtano.util.Util;

import edu.emory.mathcs.backport.java.util.concurrent.ArrayBlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.BlockingQueue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Pool of connections to one host, used by an {@link HttpConnectionManager}.
 */
class HostConnectionPool {
    static final int DEFAULT_LIMIT = 1;

    /** The initial capacity of the idle connection queue. */
    static final int INITIAL_CAPACITY = 10;

    /**
     * Construct a <tt>HostConnectionPool</tt> for the specified host and
     * protocol.
     * @param manager The controlling connection manager
     * @param hostName The host
     * @param protocol The protocol
     */
    HostConnectionPool(HttpConnectionManager manager, String hostName, String protocol) {
        this.host = hostName;
        this.protocol = protocol;
        idleConnections = new ArrayBlockingQueue(INITIAL_CAPACITY);
        activeConnections = new ArrayList();
        this.manager = manager;
        limits = this.manager.params;
    }

    /**
     * Adds a new active connection to this pool.
     * @param conn The new, active {@link HttpConnection}
     */
    void addConnection(HttpConnection conn) {
        activeConnections.add(conn);
        lastUsed = System.currentTimeMillis();
        conn.pool = this;
        conn.manager = this.manager;
        addCount++;
    }

    /**
     * Moves a connection from the active list to the idle queue, growing
     * the queue first if it is full.
     * @param conn The connection
     */
    void release(HttpConnection conn) {
        activeConnections.remove(conn);

        if (idleConnections.remainingCapacity() == 0) {
            log.debug(_encodedStrings[23]);

            BlockingQueue newlist = new ArrayBlockingQueue(idleConnections.size() * 2);
            newlist.addAll(idleConnections);
            idleConnections = newlist;
        }

        if (!idleConnections.offer(conn)) {
            Util.impossible(_encodedStrings[22] + idleConnections);
        }
        checkCounts();
    }

    private void checkCounts() {
        if (idleConnections.size() < 0 || activeConnections.size() < 0) {
            Util.impossible(_encodedStrings[24] + dump(0));
        }
    }

    /**
     * Remove a connection from the pool of idle connections.
     * @param conn The connection to remove from the pool
     */
    void discard(HttpConnection conn) {
        idleConnections.remove(conn);
        checkCounts();
    }

    boolean contains(HttpConnection conn) {
        return idleConnections.contains(conn);
    }

    /**
     * Remove a connection from the pool of active connections.
     * @param conn The connection to remove from the pool
     */
    void removeActive(HttpConnection conn) {
        activeConnections.remove(conn);
        checkCounts();
    }

    /**
     * Attempt to get a usable, connected idle connection from our pool.
     * Unconnected idle connections found on the way are dropped.  A
     * connection that is returned is moved to the active list.
     * <p>
     * @param request The HTTP request we need an idle connection for
     * @return HttpConnection an HTTP connection if found, null if not
     * @throws InterruptedException if a wait is interrupted
     */
    HttpConnection acquire(HttpURLConnection request) throws InterruptedException {

        HttpConnection match = null;


        // A request that wants a new connection gets none from the pool
        // while the host is below its connection limit
        if ((request.connectionFlags & 2) != 0 &&
          limits.maxConnectionsPerHost >= 0 &&
          size() < limits.maxConnectionsPerHost) {
            if (log.isDebugEnabled()) {
                log.debug(_encodedStrings[1] + limits.maxConnectionsPerHost);
            }
            return null;    // Must open a new connection
        }

        // Look at the connection at the head of the idle queue first
        match = (HttpConnection)idleConnections.peek();

        // Nothing in the queue, return null
        if (match == null) {
            return null;
        }

        boolean found = false;
        if (isUsable(match, request)) {
            if (match.isConnected()) {
                match = (HttpConnection)idleConnections.poll();
                if (idleConnections.size() < 0) {
                    Util.impossible(_encodedStrings[0] + dump(0));
                }
                found = true;
            }
            else if (pipelineLog.isDebugEnabled()) {
                pipelineLog.debug(_encodedStrings[3]);
            }
        }

        // If the one we looked at wasn't usable, then look into the collection
        if (!found) {
            match = null;
            for (Iterator iter = idleConnections.iterator(); iter.hasNext();) {
                HttpConnection conn = (HttpConnection)iter.next();

                // Check usable only once since it could have side-effects
                boolean isUsable = isUsable(conn, request);
                if (conn.isConnected()) {
                    if (isUsable) {
                        iter.remove();
                        if (idleConnections.size() < 0) {
                            Util.impossible(_encodedStrings[0] + dump(0));
                        }
                        match = conn;
                        break;
                    }
                }
                else {
                    // Unconnected, remove
                    if (pipelineLog.isDebugEnabled()) {
                        pipelineLog.debug(_encodedStrings[2] + conn);
                    }
                    iter.remove();
                    if (idleConnections.size() < 0) {
                        Util.impossible(_encodedStrings[0] + dump(0));
                    }
                    continue;
                }
            } // for
        }

        if (match != null) {
            activeConnections.add(match);
        }

        return match;

    } // acquire

    int getLimit(HttpURLConnection request) {
        int limit = 0;
        if (request.connectionRequestLimit == 0)
            limit = maxConnections;
        else
            if (maxConnections == 0)
                limit = request.connectionRequestLimit;
            else
                limit = Math.min(request.connectionRequestLimit,
                                        maxConnections);
        return limit;
    }

    boolean isCompatible(HttpConnection conn, HttpURLConnection request) {
        // If we have a specified depth and we match, we're good
        if (request.pipeliningMaxDepth > 0 &&
          conn.getActiveCount() == request.pipeliningMaxDepth)
            return true;

        return (getLimit(request) == conn.requestCount);
    }

    private int checkCredential(final HttpConnection conn, HttpURLConnection request,
      UserCredential nowCredential, int idx) {
        if (conn.credentials[idx] != null) {
            // The connection already has a credential

            // No credential for the request
            if (nowCredential == null)
                return -3;

            // The request uses a different user than the connection
            if (!(nowCredential.getUser().equals(conn.credentials[idx].getUser())))
                return -4;

        }
        return 1;
    }

    /**
     * Answers if the connection can be used for the URLConnection, based
     * on the request limit, the number of active requests and the
     * credentials of the connection.  A connection that has reached the
     * request limit with all its requests completed is closed.
     */
    private boolean isUsable(HttpConnection conn, HttpURLConnection request) throws InterruptedException {
        // Use the combined limit when pipelining, otherwise the
        // request's own limit
        int limit = 0;
        if (request.isPipelining())
            limit = getLimit(request);
        else
            limit = request.connectionRequestLimit;

        int usableint = 0;
        if (limit != 0 && conn.requestCount >= limit) {

            // Connection has reached the limit, we close it if
            // all of its requests are completed
            if (conn.requestCount == conn.responseCount) {
                conn.close();
                usableint = 2;
            }
            else
                usableint = -12;

        } else {
            // Generally activecount must be 0, except for the case of
            // pipelining, in that case it must be below the maximum
            // pipelining depth.
            int activeCount = conn.getActiveCount();
            if (request.isPipelining()) {
                if (request.pipeliningMaxDepth > 0 && activeCount >= request.pipeliningMaxDepth)
                    usableint = -10;
            }
            else {
                if (activeCount > 0)
                    usableint = -1;
            }

            if (usableint == 0) {

                if (HttpURLConnection.getMultiCredentialsPerAddress() == false)
                    usableint = 1;
                else if (conn.credentials[0] == null &&
                                conn.credentials[1] == null)
                    usableint = 1;
                else if (UserCredential.isTrackedScheme(conn.credentialSchemes[0]) == false &&
                                UserCredential.isTrackedScheme(conn.credentialSchemes[1]) == false)
                    // This is a scheme we cannot track
                    usableint = 1;
                else {

                    HttpUserAgent userAgent = request.getUserAgent();
                    if (userAgent == null) {
                        usableint = -2;
                    }
                    else {
                        if (conn.credentials[0] != null) {
                            UserCredential nowCredential =
                              (UserCredential)userAgent.getCredential(null,
                                request.getUrlString(), conn.credentialSchemes[0]);
                            usableint = checkCredential(conn, request, nowCredential, 0);
                        }

                        // Test the proxy credentials if we haven't
                        // already determined we can't use the connection
                        if (usableint >= 0 && conn.credentials[1] != null) {
                            UserCredential proxyCredential =
                              (UserCredential)userAgent.getProxyCredential(null,
                                request.getUrlString(), conn.credentialSchemes[1]);
                            usableint = checkCredential(conn, request, proxyCredential, 1);
                        }
                        if (usableint >= 0) {
                            usableint = 1;
                        }
                    }
                }

            } // usableint == 0


        }

        if (log.isDebugEnabled() || pipelineLog.isDebugEnabled()) {
            String dbgmsg = _encodedStrings[7] + usableint + _encodedStrings[9] + conn + _encodedStrings[11] + request;
            log.debug(dbgmsg);
            if (pipelineLog.isDebugEnabled() && usableint < 1) {
                pipelineLog.debug(_encodedStrings[12] + dbgmsg +
                  _encodedStrings[8] + request.isPipelining() +
                  _encodedStrings[10] + conn.describe(0));

            }
        }
        return usableint >= 1;
    }

    /**
     * Answers the sum of the idle and active connections.
     */
    int size() {
        return activeConnections.size() + idleConnections.size();
    }

    void flushAll() throws IOException {
        // Iterate through and finish the requests of the idle connections.
        for (Iterator iter = idleConnections.iterator() ; iter.hasNext(); ) {
            HttpConnection conn = (HttpConnection)iter.next();
            conn.finishRequest();
        }
    }

    void closeAll(boolean closeActive) throws InterruptedException {

        // Iterate through and close the connections.
        pipelineLog.debug(_encodedStrings[4] + closeActive);
        for (Iterator iter = idleConnections.iterator() ; iter.hasNext(); ) {
            HttpConnection conn = (HttpConnection)iter.next();
            conn.shutdown(closeActive);
            iter.remove();
        }

        pipelineLog.debug(_encodedStrings[5]);
        if (closeActive) {
            // Iterate through and close the connections.
            for (Iterator iter = activeConnections.iterator() ; iter.hasNext(); ) {
                HttpConnection conn = (HttpConnection)iter.next();
                conn.shutdown(closeActive);
                iter.remove();
            }
            pipelineLog.debug(_encodedStrings[6]);
        }

    }

    public String dump(int numspaces) {
        StringBuffer sb = new StringBuffer();
        sb.append(_encodedStrings[14] + host + _encodedStrings[13] + addCount
          + _encodedStrings[16]
          + idleConnections.size() + _encodedStrings[21] + activeConnections.size()
          + _encodedStrings[17]
          + maxConnections);
        sb.append("\n");
        sb.append(_encodedStrings[20]);
        for (Iterator it = activeConnections.iterator(); it.hasNext();) {
            HttpConnection conn = (HttpConnection)it.next();
            sb.append(_encodedStrings[19] + conn.toString());
            sb.append("\n");
            sb.append(conn.describe(6));
        }
        sb.append(_encodedStrings[18]);

        for (Iterator iter = idleConnections.iterator() ; iter.hasNext(); ) {
            HttpConnection conn = (HttpConnection)iter.next();
            if (conn == null) {
                sb.append(_encodedStrings[15]);
            }
            else {
                sb.append(_encodedStrings[19] + conn.toString());
                sb.append("\n");
                sb.append(conn.describe(6));
            }
        }

        return sb.toString();
    }

    // Strings are stored XOR-encoded and decoded when the class is loaded
    private static char[] toKeyChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x7a;
        }
        return chars;
    }

    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 23;
                    break;
                case 1:
                    key = 7;
                    break;
                case 2:
                    key = 37;
                    break;
                case 3:
                    key = 51;
                    break;
                default:
                    key = 122;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    String host;
    String protocol;
    int maxConnections;
    // Failures after which a connection is closed, 0 for no limit
    int maxFailures;

    int addCount;

    protected BlockingQueue idleConnections;
    protected List activeConnections;
    long lastUsed;
    protected HttpConnectionParams limits;
    protected HttpConnectionManager manager;

    private static final Log log = LogUtils.makeLogger();
    private static final Log pipelineLog = LogUtils.makeLogger(decodeString(toKeyChars("")));

    private static String _encodedStrings[] = {
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars("")),
        decodeString(toKeyChars(""))
    };

}
