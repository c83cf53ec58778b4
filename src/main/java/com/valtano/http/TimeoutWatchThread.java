/*
 * Thread body that sleeps until a TimeoutWatcher's trigger time passes or the watcher is stopped.
 * It keeps no state of its own and works on the owner through TimeoutWatcher's static accessors
 * under the owner's lock. Each pass checks the trigger time and the stopped flag, then waits on
 * the lock for the remaining time; wait releases the lock, so other threads can change the
 * trigger, renew or stop meanwhile. A wake-up with the renewed flag clear counts as a timeout, and
 * the next pass sets the trigger from the target's timeout. However the loop ends, the owner's
 * thread reference and watching flag are cleared.
 */
package com.valtano.http;

import com.valtano.util.Util;

/*
 * Waits on the owner's lock until the owner's trigger time has
 * passed or the owner has been stopped.
 */
class TimeoutWatchThread extends Thread {

    /*
     * The object being watched.
     */
    final TimeoutWatcher owner;

    TimeoutWatchThread(TimeoutWatcher owner) {
        this.owner = owner;
    }

    public void run() {
        // The name is set from inside the running thread, so it takes effect only once run starts.
        Thread.currentThread().setName(TIMEBOMB_THREAD_NAME);

        // Debug-only check. This bombWait is local to the block and separate from the loop's
        // variable, and a negative remaining wait is passed to Util.impossible.
        if (TimeoutWatcher.getLog().isDebugEnabled()) {
            long bombWait = TimeoutWatcher.getTriggerTime(owner) - System.currentTimeMillis();
            if (TimeoutWatcher.getLog().isDebugEnabled()) {
                TimeoutWatcher.getLog().debug(TIMEBOMB_TRIGGER_TIME + TimeoutWatcher.getTriggerTime(owner) + NOW + System.currentTimeMillis() + WILL_EXPIRE_IN + bombWait);
            }
            if (bombWait < 0) {
                Util.impossible(NEGATIVE_WAIT_TIME + bombWait);
            }
        }

        try {
            // Zero means no new trigger time is to be set on the next pass.
            long bombWait = 0;
            for (;;) {
                boolean timedOut = false;
                synchronized (TimeoutWatcher.getLock(owner)) {
                    // Check to see if we've timed out.
                    if (bombWait != 0) {
                        // Applied under the lock on the pass after a timed-out wait, before the
                        // expiry check reads the trigger time.
                        TimeoutWatcher.setTriggerTime(owner, bombWait);
                    }
                    long now = System.currentTimeMillis();
                    // Expiry is tested before the stopped flag, so a watcher that is both expired
                    // and stopped logs the expiry message.
                    if (TimeoutWatcher.getTriggerTime(owner) <= now) {
                        TimeoutWatcher.getLog().debug(TIMEBOMB_DET_END);
                        break;
                    }
                    if (TimeoutWatcher.isStopped(owner) == true) {
                        TimeoutWatcher.getLog().debug(TIMEBOMB_TERM);
                        break;
                    }

                    try {
                        // Always positive here, because the check above breaks out when the
                        // trigger time is at or before now; this order matters because wait(0)
                        // would wait with no time limit.
                        long waitTime = TimeoutWatcher.getTriggerTime(owner) - now;
                        if (TimeoutWatcher.getLog().isDebugEnabled()) {
                            TimeoutWatcher.getLog().debug(TIMEBOMB_RENEWED_TRIGGER + TimeoutWatcher.getTriggerTime(owner) + RENEWED_EXPIRE_IN + waitTime);
                        }
                        TimeoutWatcher.getLock(owner).wait(waitTime);
                    } catch(InterruptedException e) {
                        if (TimeoutWatcher.getLog().isDebugEnabled()) {
                            TimeoutWatcher.getLog().debug(TIMEBOMB_INTERRUPT + System.currentTimeMillis());
                        }
                    }
                    // The renewed flag is cleared on every wake-up, so one renewal covers only one
                    // wait.
                    timedOut = TimeoutWatcher.isRenewed(owner) == false;
                    TimeoutWatcher.setRenewed(owner, false);
                }
                // Read outside the lock; for example, a target timeout of 5000 makes the next pass
                // call setTriggerTime with 5000.
                bombWait = timedOut ? TimeoutWatcher.getTarget(owner).getTimeout() : 0;
            }
        } catch(RuntimeException e) {
            // A runtime failure ends the watch and is logged at debug level only.
            TimeoutWatcher.getLog().debug(TIMEBOMB_EXCEPTION, e);
        } finally {
            // Always clear the owner's watch state
            synchronized(TimeoutWatcher.getLock(owner)) {
                // Both fields are cleared under the lock, so a thread holding it sees them change
                // together.
                TimeoutWatcher.setWatchThread(owner, null);
                TimeoutWatcher.setWatching(owner, false);
            }
        }
    }

    /*
     * Short strings get an extra mask on the first character.
     */
    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x1c;
        }
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5 and interns the result.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 107;
                    break;
                case 1:
                    key = 114;
                    break;
                case 2:
                    key = 40;
                    break;
                case 3:
                    key = 120;
                    break;
                default:
                    key = 28;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static String[] encodedStrings = {
        decode(decodeChars("")),
        decode(decodeChars("")),
        decode(decodeChars("")),
        decode(decodeChars("")),
        decode(decodeChars("")),
        decode(decodeChars("")),
        decode(decodeChars("")),
        decode(decodeChars("")),
        decode(decodeChars("")),
        decode(decodeChars("")),
        decode(decodeChars(""))};
private final static String TIMEBOMB_THREAD_NAME = encodedStrings[9];
private final static String NOW          = encodedStrings[4];
private final static String WILL_EXPIRE_IN    = encodedStrings[5];
private final static String RENEWED_EXPIRE_IN = encodedStrings[0];
private final static String NEGATIVE_WAIT_TIME     = encodedStrings[3];
private final static String TIMEBOMB_DET_END = encodedStrings[1];
private final static String TIMEBOMB_TERM = encodedStrings[10];
private final static String TIMEBOMB_TRIGGER_TIME = encodedStrings[7];
private final static String TIMEBOMB_RENEWED_TRIGGER = encodedStrings[6];
private final static String TIMEBOMB_INTERRUPT = encodedStrings[2];
private final static String TIMEBOMB_EXCEPTION = encodedStrings[8];

}
