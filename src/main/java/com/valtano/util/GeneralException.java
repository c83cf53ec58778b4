/*
 * Checked exception that carries an optional message and no other state.
 */
package com.valtano.util;

public class GeneralException
    extends Exception
{

    public GeneralException()
    {
        super();
    }

    public GeneralException(String s)
    {
        super(s);
    }
}
