/*
 * Acts as the SAX ErrorHandler that XmlUtils installs on readers when the caller supplies none.
 * Each of the three callbacks logs the parse exception through the XmlUtils logger and then
 * rethrows it, so parsing stops at the first reported problem of any severity. Warnings are logged
 * at warn level, errors and fatal errors at error level. The log message comes from the XOR
 * routine at the end of the class.
 */
package com.valtano.util;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;

/**
 * The default ErrorHandler; logs each problem and rethrows the Exception.
 */
class LoggingErrorHandler implements ErrorHandler
{
    public void error(org.xml.sax.SAXParseException e) throws SAXException
    {
        XmlUtils.getLog().error(logMessage, e);
        throw e;
    }

    public void warning(org.xml.sax.SAXParseException e) throws SAXException
    {
        XmlUtils.getLog().warn(logMessage, e);
        // Rethrowing here makes even a warning abort the parse.
        throw e;
    }

    public void fatalError(org.xml.sax.SAXParseException e) throws SAXException
    {
        XmlUtils.getLog().error(logMessage, e);
        throw e;
    }

    /**
     * Built once at class initialization and shared by all three callbacks.
     */
    private static String logMessage = decipherToString(toCipherChars(""));

    private static char[] toCipherChars(String plainStr)
    {
        char[] result = plainStr.toCharArray();
        if (result.length == 1)
        {
            // single characters get an extra mask
            result[0] ^= 53;
        }
        return result;
    }

    /**
     * XORs each char in place with a key picked by index modulo 5, repeating every five chars, and
     * returns the interned string.
     */
    private static String decipherToString(char[] chiper)
    {
        for (int i = 0, l = chiper.length; i < l; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 'F';
                    break;
                case 1:
                    key = '}';
                    break;
                case 2:
                    key = 'C';
                    break;
                case 3:
                    key = '6';
                    break;
                default:
                    key = '5';
                    break;
            }
            chiper[i] ^= key;
        }
        return new String(chiper).intern();
    }

}
