/*
 * Runs as a daemon that takes connections off the manager's connectionQueue and calls closeIfIdle
 * on each, ending itself once the queue stays empty. It first waits up to POLL_TIMEOUT_MS without
 * holding any lock, then polls again while holding the manager's monitor before deciding to exit.
 * Every exit path, whether an empty queue or an interrupt, passes through the finally block that
 * calls manager.reaperExited(). The log messages and the thread name come from static strings
 * built by decode when the class loads.
 */
package com.valtano.http;

import com.valtano.util.Log;
import com.valtano.util.LogUtils;

import edu.emory.mathcs.backport.java.util.concurrent.BlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

import java.io.InterruptedIOException;

/**
 * Dedicated daemon thread to close expired HTTP connections.
 * 
 */
public class IdleConnectionReaperThread extends Thread {

	private static final Log log = LogUtils.makeLogger();

    /**
     * A second logger, for the thread's start, exit and interrupt messages; its name is built by
     * decode when the class loads.
     */
    private static final Log reaperLog = LogUtils.makeLogger(decode(decodeChars("")));

    /** The number of milliseconds to sleep between runs */
    static final int POLL_TIMEOUT_MS = 5 * 1000;

    /**
     * Shared by all instances and bumped in the constructor, so the first thread's name ends in 0,
     * the second's in 1, and so on.
     */
    private static int threadCount = 0;

    HttpConnectionManager manager;

	public IdleConnectionReaperThread(HttpConnectionManager connectionManager) {
		manager = connectionManager;
		// As a daemon the thread does not keep the JVM running after the other threads finish.
		setDaemon(true);

		setName(REAPER_THREAD_NAME + (threadCount++));
	}

    public void run() {


    	// Read once; the loop keeps using this same queue object.
    	BlockingQueue queue = manager.connectionQueue;
    	
        if (reaperLog.isDebugEnabled()) {
            reaperLog.debug(MONITOR_STARTING);
        }

    	try {
    		while (true) {
    			// Call poll without a lock taken so we don't hold up other threads.
    			
    			// Poll for a connection with a timeout of POLL_TIMEOUT_MS.
    			HttpURLConnection aquiredConn = (HttpURLConnection)queue
						.poll(POLL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    			
    			// Null means the timed poll waited the full POLL_TIMEOUT_MS and found nothing.
    			if (aquiredConn == null) {
    			    // Synchronize to look at the queue
    				synchronized (manager) {
                        // A second, non-waiting poll made under the manager's monitor picks up a
                        // connection queued between the timeout and taking the lock, so the thread
                        // exits only if the queue is still empty.
                        aquiredConn = (HttpURLConnection)queue.poll();

    					if (aquiredConn == null) { 
    						 if (reaperLog.isDebugEnabled()) {
    			                    reaperLog.debug(this + POLL_NULL + REAPER_TIMEOUT + POLL_TIMEOUT_MS + STARTING_NEW);
    			             }
    						 // This causes the thread to go away
    						 return;
    					}
    				}
    			}
    			
        // The loop calls closeIfIdle on the same connection until it returns true, logging each
        // false result.
        while (!aquiredConn.closeIfIdle()) {

	                if (log.isDebugEnabled()) {
	                    log.debug(CLOSING + (aquiredConn));
	                }
    			
  			} // while has expired conn

} // while true


} catch (InterruptedException e) {
    	    	if (reaperLog.isDebugEnabled()) {
    	    	    reaperLog.debug(this + INTERRUPT_EXCEP, e);
    	    	}
                // An interrupt simply ends the thread; the finally block still runs.
                return;
        } catch (InterruptedIOException e) {
            if (reaperLog.isDebugEnabled()) {
                reaperLog.debug(this + INTERRUPT_EXCEP, e);
            }
            return;
    } finally {
            if (reaperLog.isDebugEnabled()) {
                reaperLog.debug(CLEANING);
            }

        // Runs on every exit, so the manager always hears that this thread has ended.
        manager.reaperExited();
    }
    } // run()

    /*
     * Short strings get an extra mask on the first character.
     */
    private static char[] decodeChars(String s) {
        // A one-character string has its character XORed with 0x17 before decode; longer or empty
        // strings pass through unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x17;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends on the position modulo 5, so index 7 uses the key of case 2.
            switch (i % 5) {
                case 0:
                    key = 12;
                    break;
                case 1:
                    key = 125;
                    break;
                case 2:
                    key = 76;
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 23;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }
    
    /**
     * The table's order differs from the constants below, which pick their entries by index.
     */
    private static String[] encodedStrings = {
        decode(decodeChars("")),
        decode(decodeChars("")),
        decode(decodeChars("")),
        decode(decodeChars("")),
        decode(decodeChars("")),
        decode(decodeChars("")),
        decode(decodeChars("")),
        decode(decodeChars(""))};
private final static String MONITOR_STARTING = encodedStrings[5];
private final static String CLEANING         = encodedStrings[1];
private final static String INTERRUPT_EXCEP  = encodedStrings[2];
private final static String POLL_NULL        = encodedStrings[3];
private final static String REAPER_TIMEOUT   = encodedStrings[0];
private final static String STARTING_NEW     = encodedStrings[4];
private final static String CLOSING          = encodedStrings[6];
private final static String REAPER_THREAD_NAME = encodedStrings[7];

}
