/*
 * Arms a daemon TimeoutWatchThread that reaches this object's lock and fields through the static
 * accessors. start sets triggerTime to the current time plus the target's timeout and launches the
 * thread, and stop marks the watch as stopped and wakes any thread waiting on lock. When the
 * thread later calls setWatching(false), the target's request is aborted unless stop came first.
 */
package com.valtano.http;

import com.valtano.util.Log;
import com.valtano.util.LogUtils;

/**
 * Watches a request against its timeout: a TimeoutWatchThread waits until the
 * trigger time, and unless the watch was stopped or renewed by then, the
 * request is aborted.
 */
class TimeoutWatcher
{
    private static final Log log = LogUtils.makeLogger();

    private final Object lock = new Object();
    private final HttpURLConnection target;
    private long triggerTime;
    private boolean stopped;
    private boolean renewed;
    private boolean watching;
    private Thread watchThread;

    TimeoutWatcher(HttpURLConnection target)
    {
        this.target = target;
    }

    void start()
    {
        synchronized (lock) {
            // With a target timeout of 30000, the trigger falls 30 seconds after start is called.
            triggerTime = System.currentTimeMillis() + target.getTimeout();
            watching = true;
            watchThread = new TimeoutWatchThread(this);
            watchThread.setDaemon(true);
            watchThread.start();
        }
    }

    void stop()
    {
        synchronized (lock) {
            stopped = true;
            // notifyAll wakes the watch thread if it is waiting on lock, so it can see stopped
            // without waiting out the full timeout.
            lock.notifyAll();
        }
    }

    static Log getLog()
    {
        return log;
    }

    static Object getLock(TimeoutWatcher watcher)
    {
        return watcher.lock;
    }

    static HttpURLConnection getTarget(TimeoutWatcher watcher)
    {
        return watcher.target;
    }

    static long getTriggerTime(TimeoutWatcher watcher)
    {
        return watcher.triggerTime;
    }

    static void setTriggerTime(TimeoutWatcher watcher, long triggerTime)
    {
        watcher.triggerTime = triggerTime;
    }

    static boolean isStopped(TimeoutWatcher watcher)
    {
        return watcher.stopped;
    }

    static boolean isRenewed(TimeoutWatcher watcher)
    {
        return watcher.renewed;
    }

    static void setRenewed(TimeoutWatcher watcher, boolean renewed)
    {
        watcher.renewed = renewed;
    }

    static void setWatchThread(TimeoutWatcher watcher, Thread thread)
    {
        watcher.watchThread = thread;
    }

    /**
     * The watch ends; if it was not stopped, the timeout has passed and the
     * request is aborted.
     */
    static void setWatching(TimeoutWatcher watcher, boolean watching)
    {
        watcher.watching = watching;
        // A stopped watch ends quietly; only a watch that ends without stop aborts, passing true
        // to abortRequest.
        if (!watching && !watcher.stopped)
            watcher.target.abortRequest(true);
    }
}
