/*
 * Checked exception whose only constructor requires a message string.
 */
package com.valtano.util;

public class MessageException
    extends Exception
{
    public MessageException(String s)
    {
        super(s);
    }
}
