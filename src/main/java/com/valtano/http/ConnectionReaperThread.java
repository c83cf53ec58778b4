/*
 * Runs as a daemon worker bound to one HttpConnection. The constructor registers the thread as
 * state.worker. run takes HttpURLConnections from state.pendingRequests and calls attemptFinish on
 * each until it returns true. When the timed wait comes back empty, the thread checks the queue
 * once more while holding the manager's monitor and ends only if it is still empty. However the
 * loop ends, the finally block calls manager.releaseWorker(state) under that same monitor.
 */
package com.valtano.http;

import edu.emory.mathcs.backport.java.util.concurrent.BlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

import com.valtano.util.Log;
import com.valtano.util.LogUtils;

import java.io.InterruptedIOException;

/**
 * A daemon thread that finishes the connections queued for a connection state
 * and releases itself from the manager once no more arrive.
 */
public class ConnectionReaperThread extends Thread {
    /** Log object for this class. */
    private static final Log log = LogUtils.makeLogger();
    /**
     * Separate logger for the thread's start, idle-exit and interrupt messages; progress on each
     * connection goes to log.
     */
    private static final Log threadLog = LogUtils
            .makeLogger(_decode(_getChars("")));

    HttpConnection state;
    HttpConnectionManager manager;

    // How long to wait for more work before the thread ends
    static final int timeoutMillis = 5000;

    /**
     * state.worker is set here, before the thread starts, so the state refers to this thread as
     * soon as it is constructed. Daemon status keeps an idle reaper from holding the JVM open.
     */
    public ConnectionReaperThread(HttpConnection state, HttpConnectionManager manager) {
        this.state = state;
        state.worker = this;
        this.manager = manager;
        setDaemon(true);
        setName(new StringBuffer(labels[0]).append(state).toString());
    }

    public void run() {
        BlockingQueue queue = state.pendingRequests;

        if (threadLog.isDebugEnabled()) {
            threadLog.debug(labels[5]);
        }

        try {
            while (true) {
                // Waits up to 5000 ms for the next connection; null means the wait timed out and
                // nothing was taken.
                Object res = queue.poll(timeoutMillis,
                        TimeUnit.MILLISECONDS);
                HttpURLConnection connection;
                if (res == null) {
                    // Make sure *nothing* came in - we must lock out the
                    // manager to make sure this thread is still running, if
                    // there is more work, we need to keep doing it
                    synchronized (manager) {
                        // A non-blocking poll done while holding the manager's monitor. A
                        // connection found here goes through the same finishing code below as one
                        // returned by the timed poll.
                        connection = (HttpURLConnection)queue.poll();
                        if (connection == null) {
                            if (threadLog.isDebugEnabled()) {
                                threadLog.debug(new StringBuffer().append(this)
                                        .append(labels[8]).append(labels[7])
                                        .append(timeoutMillis)
                                        .append(labels[3]).toString());
                            }
                            break;
                        }
                    }

                } else {
                    connection = (HttpURLConnection)res;
                }

                if (log.isDebugEnabled()) {
                    log.debug(new StringBuffer(labels[6]).append(state)
                            .toString());
                }

                // Keep trying until the connection is finished
                if (!connection.isFinished()) {
                    // Retries immediately with no delay each time attemptFinish returns false;
                    // only the debug log runs between attempts.
                    while (!connection.attemptFinish()) {
                        if (log.isDebugEnabled()) {
                            log.debug(new StringBuffer(labels[4]).append(
                                    connection).toString());
                        }
                    }
                }

                if (log.isDebugEnabled()) {
                    log.debug(new StringBuffer(labels[1]).append(state)
                            .toString());
                }
            }
        } catch (InterruptedException ex) {
            // Interruption, direct or as an InterruptedIOException, ends the loop with only a
            // debug message; the finally block still releases the worker.
            if (threadLog.isDebugEnabled()) {
                threadLog.debug(new StringBuffer().append(this).append(
                        labels[2]).toString(), ex);
            }
        } catch (InterruptedIOException ex) {
            if (threadLog.isDebugEnabled()) {
                threadLog.debug(new StringBuffer().append(this).append(
                        labels[2]).toString(), ex);
            }
        } finally {
            // Release this worker from the manager
            synchronized (manager) {
                // Runs on every exit path, including the empty-queue break, an interrupt and any
                // unchecked exception, so the manager is told about each ending.
                manager.releaseWorker(state);
            }
        }
    }

    private static char[] _getChars(final String text) {
        final char[] chars = text.toCharArray();

        // Short texts get an extra XOR on the first character
        if (chars.length == 1) {
            chars[0] ^= 78;
        }

        return chars;
    }

    private static String _decode(final char[] chars) {
        final int _length = chars.length;
        for (int _i = 0; _i < _length; _i++) {
            final char _next = chars[_i];
            final int _key;
            switch (_i % 5) {
                case 0:
                    _key = 93;
                    break;
                case 1:
                    _key = 48;
                    break;
                case 2:
                    _key = 83;
                    break;
                case 3:
                    _key = 17;
                    break;
                default:
                    _key = 78;
                    break;
            }
            chars[_i] = (char)(_next ^ _key);
        }
        return new String(chars).intern();
    }

    private static String[] labels = {
            _decode(_getChars("")),
            _decode(_getChars("")),
            _decode(_getChars("")),
            _decode(_getChars("")),
            _decode(_getChars("")),
            _decode(_getChars("")),
            _decode(_getChars("")),
            _decode(_getChars("")),
            _decode(_getChars("")) };
}
