/*
 * Adapts java.util.logging to trace, debug, info, warn and error calls, mapping them to FINEST,
 * FINE, INFO, WARNING and SEVERE. Instances come only through LogUtils, since the constructor is
 * package-private.
 */
package com.valtano.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A named logger; writes through java.util.logging.
 */
public class Log
{
    private final Logger logger;

    Log(String name)
    {
        logger = Logger.getLogger(name);
    }

    public boolean isTraceEnabled()
    {
        return logger.isLoggable(Level.FINEST);
    }

    public boolean isDebugEnabled()
    {
        return logger.isLoggable(Level.FINE);
    }

    public boolean isWarnEnabled()
    {
        return logger.isLoggable(Level.WARNING);
    }

    public boolean isInfoEnabled()
    {
        return logger.isLoggable(Level.INFO);
    }

    public void trace(Object message)
    {
        log(Level.FINEST, message, null);
    }

    public void debug(Object message)
    {
        log(Level.FINE, message, null);
    }

    public void debug(Object message, Throwable t)
    {
        log(Level.FINE, message, t);
    }

    public void info(Object message)
    {
        log(Level.INFO, message, null);
    }

    public void warn(Object message)
    {
        log(Level.WARNING, message, null);
    }

    public void warn(Object message, Throwable t)
    {
        log(Level.WARNING, message, t);
    }

    public void error(Object message)
    {
        log(Level.SEVERE, message, null);
    }

    public void error(Object message, Throwable t)
    {
        log(Level.SEVERE, message, t);
    }

    /**
     * Checks the level before String.valueOf, so a message's toString runs only when the record
     * will be written; the logger name stands in as the source class and no source method is
     * given.
     */
    private void log(Level level, Object message, Throwable t)
    {
        if (logger.isLoggable(level))
            logger.logp(level, logger.getName(), null, String.valueOf(message), t);
    }
}
