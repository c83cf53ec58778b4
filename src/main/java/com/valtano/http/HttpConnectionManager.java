/*
 * Shares connections among requests. getConnection keys a HostConnectionPool by scheme, host, port
 * and proxy, then takes an idle connection from it or opens a new one; releaseConnection puts the
 * connection back or closes it. A slot counter bounds how many requests run at once, and threads
 * wait on the manager's monitor until release frees a slot. Pools, credentials and slots are
 * guarded by the manager's lock, while sockets are opened and closed outside it.
 */
package com.valtano.http;

import com.valtano.util.Log;
import com.valtano.util.LogUtils;

import edu.emory.mathcs.backport.java.util.concurrent.BlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.LinkedBlockingQueue;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Hands out the connections of the requests: one HostConnectionPool a host
 * keeps the connections that may be used again, a reaper closes those that
 * stay idle, and a worker a connection finishes the responses left on it.
 */
public class HttpConnectionManager
{
    private static final Log log = LogUtils.makeLogger();

    // Events counted in stats
    static final int RETRY_EVENT = 5;
    static final int RESCHEDULE_EVENT = 6;

    // Counts of the events; stats[9] is the peak of active requests on a connection
    int[] stats = new int[14];

    final HttpConnectionParams params;
    ConnectionIOListener streamListener;
    // Requests whose connection went back idle, for the reaper
    BlockingQueue connectionQueue = new LinkedBlockingQueue();
    private IdleConnectionReaperThread reaper;
    private final Map pools = new HashMap();
    /**
     * Cached credentials for each pool: two entries, index 0 for the host and 1 for the proxy.
     */
    private final Map credentials = new HashMap();
    /**
     * The number of requests holding a slot; it stays at or below getMaxConnections when that is
     * positive.
     */
    private int slots;

    public HttpConnectionManager(HttpConnectionParams params)
    {
        this.params = params;
        params.setConnectionManager(this);
    }

    synchronized void recordEvent(int event)
    {
        stats[event]++;
    }

    synchronized void recordAttemptEvent(int event, int attempt)
    {
        recordEvent(event);
        if (log.isDebugEnabled())
            log.debug(event + " " + attempt);
    }

    int getMaxConnections()
    {
        // Also the slot limit; 0 or less means no limit.
        return params.maxConnectionsPerHost;
    }

    /**
     * Gives the request a connection to its host, from the pool or newly opened.
     */
    void getConnection(HttpURLConnection request) throws IOException
    {
        URL url = request.getURL();
        boolean secure = url.getProtocol().equalsIgnoreCase("https");
        String host = url.getHost();
        boolean ipv6 = host.startsWith("[");
        if (ipv6)
            host = host.substring(1, host.length() - 1);
        String proxyHost = request.getConnectionProxyHost();
        int proxyPort = request.getConnectionProxyPort();
        // A proxy set on the request wins; otherwise the params choose a proxy for the host, with
        // the params' port.
        if (proxyHost == null) {
            proxyHost = params.getProxyHostFor(host);
            proxyPort = params.proxyPort;
        }
        String key = url.getProtocol() + "://" + host + ":" + url.getPort() + " " + proxyHost + ":" + proxyPort;

        HostConnectionPool pool;
        HttpConnection conn;
        synchronized (this) {
            pool = (HostConnectionPool) pools.get(key);
            if (pool == null) {
                pool = new HostConnectionPool(this, host, url.getProtocol());
                pools.put(key, pool);
            }
            try {
                conn = pool.acquire(request);
            } catch (InterruptedException e) {
                // An interrupt while the pool waits becomes an InterruptedIOException, so callers
                // only handle IOException.
                throw new InterruptedIOException();
            }
        }
        if (conn == null) {
            // The new connection joins its pool under the lock before it opens, while the slow
            // open itself runs outside the lock.
            conn = new HttpConnection(request, proxyHost, proxyPort, host, url.getPort(), secure, ipv6, key);
            synchronized (this) {
                pool.addConnection(conn);
            }
            conn.setConnectTimeout(request.getConnectTimeout());
            conn.setSoTimeout(request.getReadTimeout());
            conn.setHostnameVerifier(request.getHostnameVerifier());
            if (secure)
                conn.setSSLSocketFactory(request.getSSLSocketFactory() != null
                    ? request.getSSLSocketFactory() : params.getSslSocketFactory());
            try {
                conn.open(request);
            } catch (IOException e) {
                synchronized (this) {
                    // A connection that failed to open leaves the pool's active set before the
                    // error is passed on.
                    pool.removeActive(conn);
                }
                throw e;
            }
        }
        // The connection is counted as active only once it is open and about to be handed to the
        // request.
        conn.adjustActiveCount(1);
        request.onConnected(conn, true);
    }

    /**
     * Takes back a request's connection: into its pool when reuse is set,
     * else closed.
     */
    void releaseConnection(HttpConnection conn, HttpURLConnection request, boolean reuse)
    {
        conn.adjustActiveCount(-1);
        synchronized (this) {
            HostConnectionPool pool = conn.pool;
            // Only a connected connection that still belongs to a pool goes back for reuse. The
            // request is queued so that the reaper can close that connection if it stays idle.
            if (reuse && conn.isConnected() && pool != null) {
                conn.markLastUsed();
                pool.release(conn);
                connectionQueue.offer(request);
                // The reaper starts on the first reuse, and again after reaperExited clears it.
                if (reaper == null) {
                    reaper = new IdleConnectionReaperThread(this);
                    reaper.start();
                }
                return;
            }
            if (pool != null)
                pool.removeActive(conn);
        }
        try {
            // Closing runs outside the lock. An interrupt during close is kept by setting the
            // thread's interrupt flag again.
            conn.close();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    synchronized void reaperExited()
    {
        reaper = null;
    }

    synchronized void connectionFreed()
    {
        notifyAll();
    }

    synchronized void releasedChanged(HttpConnection conn)
    {
        notifyAll();
    }

    /**
     * Waits for one of the slots that bound the requests running at once.
     */
    synchronized void acquireSlot(HttpURLConnection request) throws InterruptedException
    {
        // With a limit of 5 and all 5 slots taken, a sixth caller waits until release lowers slots
        // and calls notifyAll.
        while (getMaxConnections() > 0 && slots >= getMaxConnections())
            wait();
        slots++;
    }

    /**
     * Frees the request's slot; a response left on its connection is finished
     * by the connection's worker.
     */
    void release(HttpURLConnection request) throws IOException
    {
        HttpConnection conn = request.getConnection();
        synchronized (this) {
            // slots never drops below zero, even when release runs without a matching acquireSlot.
            if (slots > 0)
                slots--;
            notifyAll();
            if (conn == null || request.isFinished())
                return;
            // A response not yet read to its end goes to the connection's worker, which is started
            // only when none is running.
            conn.pendingRequests.offer(request);
            if (conn.worker == null)
                new ConnectionReaperThread(conn, this).start();
        }
    }

    void releaseWorker(HttpConnection conn)
    {
        conn.worker = null;
    }

    /**
     * Runs the request again on a thread of its own.
     */
    void reschedule(final HttpRequestConnection request)
    {
        // The thread is a daemon, so a rescheduled request never keeps the JVM alive; its failure
        // is only logged at debug level.
        Thread thread = new Thread() {
            public void run()
            {
                try {
                    request.executeTask();
                } catch (Exception e) {
                    log.debug(request, e);
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    void interrupt(Thread thread)
    {
        thread.interrupt();
    }

    /**
     * Closes the idle connections, and the active ones too if closeActive.
     */
    public void resetConnections(boolean closeActive) throws InterruptedException
    {
        synchronized (this) {
            // closeAll runs under the manager's lock, so no connection is handed out while the
            // pools close.
            for (Iterator it = pools.values().iterator(); it.hasNext();)
                ((HostConnectionPool) it.next()).closeAll(closeActive);
        }
    }

    synchronized Credential getCachedCredential(HostConnectionPool pool, int index)
    {
        // Credentials are keyed by the pool object, so each combination of host, port and proxy
        // has its own pair.
        Credential[] cached = (Credential[]) credentials.get(pool);
        return cached == null ? null : cached[index];
    }

    synchronized void storeCredential(HostConnectionPool pool, int index, Credential credential)
    {
        Credential[] cached = (Credential[]) credentials.get(pool);
        if (cached == null)
            credentials.put(pool, cached = new Credential[2]);
        cached[index] = credential;
    }

    synchronized void removeCredential(HostConnectionPool pool, int index)
    {
        storeCredential(pool, index, null);
    }
}
