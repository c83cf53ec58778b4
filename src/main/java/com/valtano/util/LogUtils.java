/*
 * Creates Log instances, by default naming each after the class that asks for it.
 */
package com.valtano.util;

/**
 * Creates the loggers of the library.
 */
public class LogUtils
{
    // When set, passwords are written to the debug log
    public static boolean _logShowPasswords = false;

    /**
     * Returns a logger named after the class that calls this method.
     */
    public static Log makeLogger()
    {
        // Frame 0 is this method, so skip(1) gives its caller; a class that calls from a static
        // field initializer gets a logger named after itself.
        return makeLogger(StackWalker.getInstance().walk(frames -> frames.skip(1).findFirst())
                .get().getClassName());
    }

    public static Log makeLogger(String name)
    {
        return new Log(name);
    }
}
