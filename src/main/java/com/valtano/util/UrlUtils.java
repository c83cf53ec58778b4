package com.valtano.util;

import java.io.UnsupportedEncodingException;
import java.util.BitSet;

public class UrlUtils
{
    protected static final BitSet defaultEncodeSet = new BitSet(1);

    /**
     * Delimiters that end the authority part of a URL.
     */
    private static final char[] noDelimiters = new char[]{};

    private static String[] strings = {
    xorDecrypt(xorPrepare("")),

    xorDecrypt(xorPrepare("")), };

    public static String getScheme(String url)
    {
        if (url == null || url.length() == 0)
        {
            return url;
        }

        int colon = url.indexOf(":");
        if (colon == -1)
        {
            return null;
        }

        return url.substring(0, colon);
    }

    public static String getSchemeAndAuthority(String url)
    {
        if (url == null || url.length() == 0)
        {
            return url;
        }

        int authStart = url.indexOf(strings[1]);
        if (authStart == -1)
        {
            return null;
        }
        return substringUntilDelimiter(url, authStart + 3, 0);
    }

    public static String getAuthority(String url)
    {
        if (url == null || url.length() == 0)
        {
            return url;
        }

        int authStart = url.indexOf(strings[1]);
        if (authStart == -1)
        {
            if (url.charAt(0) == '/')
            {
                return null;
            }
            authStart = 0;
        }
        else
        {
            authStart += 3;
        }
        return substringUntilDelimiter(url, authStart, authStart);
    }

    public static String getHost(String url)
    {
        String authority = getAuthority(url);
        if (authority == null)
        {
            return null;
        }
        int index;
        if ((index = authority.indexOf(':')) >= 0)
        {
            return authority.substring(0, index);
        }
        return authority;
    }

    /*
     * Returns the part of the authority before the last '@', or null if there is none.
     */
    public static String getUserInfo(String url)
    {
        String authority = getAuthority(url);
        if (authority == null)
        {
            return null;
        }

        String userInfo = null;
        int at;
        if ((at = authority.lastIndexOf('@')) >= 0)
        {
            userInfo = authority.substring(0, at);
        }
        return userInfo;
    }

    private static String substringUntilDelimiter(String s, int start, int resultStart)
    {
        String substring = s.substring(start);

        int delimPos = Strings.indexOfAny(substring, noDelimiters);
        if (delimPos != -1)
            return s.substring(resultStart, start + delimPos);
        return s.substring(resultStart);
    }

    /**
     * Return just the file name from the URL.
     */
    public static String getFileName(String arg)
    {
        if (arg == null || arg.length() == 0)
        {
            return arg;
        }

        String path = getPath(arg);

        int slash = path.lastIndexOf('/');

        int last = path.length();

        String fileName;

        if (slash >= 0)
        {
            fileName = path.substring(slash + 1, last);
        }
        else
        {
            fileName = path;
        }

        return fileName;
    }

    public static String getQuery(String arg)
    {
        if (arg == null || arg.length() == 0)
        {
            return null;
        }

        int authIdx = arg.indexOf(strings[0]);
        int startAuthority = (authIdx >= 0) ? ((arg.lastIndexOf('/', authIdx - 1) >= 0) ? 0
            : authIdx + 2)
            : 0;

        int startPath = arg.indexOf('/', startAuthority);

        int startFragment = arg.length();

        int startQuery = arg.indexOf('?', startPath);
        if (startQuery >= 0)
        {
            // This gets rid of the '?'
            startQuery += 1;
            if (arg.indexOf('#') >= startQuery)
            {
                startFragment = arg.indexOf('#');
            }
        }
        else
        {
            return null;
        }

        String query = (startQuery >= 0 && startQuery != startFragment) ? arg.substring(startQuery,
            startFragment) : null;

        return query;
    }

    public static String getPath(String arg)
    {
        if (arg == null)
        {
            return null;
        }

        int authIdx = arg.indexOf(strings[0]);
        int startAuthority = (authIdx >= 0) ? ((arg.lastIndexOf('/', authIdx - 1) >= 0) ? 0
            : authIdx + 2)
            : 0;

        int startPath = arg.indexOf('/', startAuthority);

        int startQuery = arg.length();

        if (arg.indexOf('?') > startPath)
            startQuery = arg.indexOf('?');

        if (arg.indexOf('#') > startPath && arg.indexOf('#') < startQuery)
        {
            startQuery = arg.indexOf('#');
        }

        String path = (startPath >= 0) ? arg.substring(startPath, startQuery)
            : ((authIdx >= 0) ? "/" : arg);

        return path;
    }

    public static String getPathWithQuery(String arg)
    {
        if (arg == null)
        {
            return null;
        }

        int authIdx = arg.indexOf(strings[0]);
        int startAuthority = (authIdx >= 0) ? ((arg.lastIndexOf('/', authIdx - 1) >= 0) ? 0
            : authIdx + 2)
            : 0;
        int startPath = arg.indexOf('/', startAuthority);
        int startFragment = arg.length();
        if (arg.indexOf('#') > startPath)
        {

            startFragment = arg.indexOf('#');
        }

        String path = (startPath >= 0) ? arg.substring(startPath, startFragment)
            : ((authIdx >= 0) ? "/" : arg);

        return path;
    }

    public static String getPathWithFragment(String arg)
    {
        if (arg == null)
        {
            return null;
        }

        int authIdx = arg.indexOf(strings[0]);
        int startAuthority = (authIdx >= 0) ? ((arg.lastIndexOf('/', authIdx - 1) >= 0) ? 0
            : authIdx + 2)
            : 0;

        int startPath = arg.indexOf('/', startAuthority);

        String path = (startPath >= 0) ? arg.substring(startPath) : ((authIdx >= 0) ? "/" : arg);

        return path;
    }

    /**
     * Decodes a URL encoded String using the default protocol charset.
     * 
     * @param arg
     *            String to decode
     * @return decoded String
     */
    public static String decodeUrl(final String arg) throws CodedIOException
    {
        return decodeBytes(arg);
    }

    /**
     * Converts a String to a URL-encoded String using the default encode set constant
     * 
     * @param text
     *            String text
     * @param charset
     *            charset name
     * @return URL-encoded String text
     * @exception CodedIOException
     *                Encoding failure
     */
    public static String encode(final String text, final String charset) throws CodedIOException
    {
        return encodeWithSetAndCharset(text, defaultEncodeSet, charset);
    }

    /**
     * Convert URL string using default protocol charset. The path and the query are encoded with their
     * own sets.
     * 
     * @param arg
     *            URL String to encode
     * @return Encoded URL String
     */
    public static String encodeUrl(final String arg) throws CodedIOException
    {
        return encodeUrlWithCharset(arg, UrlEncoder.getProtocolCharset());
    }

    /**
     * Convert URL string using a specific identified charset.
     * 
     * @param arg
     *            URL String to encode
     * @param charset
     *            name of charset
     * @return encoded URL String
     * @exception CodedIOException
     *                Encoding failed
     */
    public static String encodeUrlWithCharset(final String arg, final String charset)
        throws CodedIOException
    {
        final int queryMark = arg.indexOf('?');
        if (queryMark < 0)
        {
            return encodeWithSetAndCharset(arg, UrlEncoder.pathEncodeSet, charset);
        }
        else
        {
            final StringBuffer sb = new StringBuffer(
                encodeWithSetAndCharset(arg.substring(0, queryMark), UrlEncoder.pathEncodeSet, charset));
            sb.append('?');
            sb.append(encodeWithSetAndCharset(arg.substring(queryMark + 1), UrlEncoder.queryEncodeSet,
                charset));
            return sb.toString();
        }
    }

    /**
     * Encode an element of a URL path using the default protocol charset
     * 
     * @param arg
     *            Element to encode
     * @return encoded element
     * @exception CodedIOException
     *                Encoding failed
     */
    public static String encodePath(final String arg) throws CodedIOException
    {
        return encodePathWithCharset(arg, UrlEncoder.getProtocolCharset());
    }

    /**
     * Encode URL with named charset according to path elements
     * 
     * @param arg
     *            URL data
     * @param charset
     *            charset name
     * @return encoded element
     * @exception CodedIOException
     *                charset failure
     * @see UrlEncoder#pathEncodeSet
     */
    public static String encodePathWithCharset(final String arg, final String charset)
        throws CodedIOException
    {
        return encodeWithSetAndCharset(arg, UrlEncoder.pathEncodeSet, charset);
    }

    /**
     * Encode a query using the default protocol charset.
     * 
     * @param arg
     *            The Query to encode
     * @return Encoded Query string
     * @exception CodedIOException
     *                Encoding failed
     */
    public static String encodeQuery(final String arg) throws CodedIOException
    {
        return encodeQueryWithCharset(arg, UrlEncoder.getProtocolCharset());
    }

    /**
     * Encodes a query string
     * 
     * @param arg
     *            Query string to encode
     * @param charset
     *            charset name
     * @return encoded Query String
     * @exception CodedIOException
     *                Encoding failed or unsupported charset
     */
    public static String encodeQueryWithCharset(final String arg, final String charset)
        throws CodedIOException
    {
        return encodeWithSetAndCharset(arg, UrlEncoder.queryEncodeSet, charset);
    }

    /**
     * Encodes with default charset and default encoding set
     * 
     * @param arg
     *            String text
     * @return URL encoded String
     * @exception CodedIOException
     *                Encoding failed
     */
    public static String encodeDefault(final String arg) throws CodedIOException
    {
        return encodeWithSetAndCharset(arg, defaultEncodeSet, UrlEncoder.getProtocolCharset());
    }

    /**
     * Encode a String of URL data with an encoding set using the default protocol charset.
     * 
     * @param arg
     *            data to encode
     * @param encoder
     *            Set of characters to encode
     * @return encoded URL String
     * @exception CodedIOException
     *                Encoding of data failed
     */
    public static String encodeWithSet(final String arg, final BitSet encoder) throws CodedIOException
    {
        return encodeWithSetAndCharset(arg, encoder, UrlEncoder.getProtocolCharset());
    }

    /**
     * Encode a String of data using a specific named charset
     * 
     * @param arg
     *            data to encode
     * @param encoder
     *            set of chars to encode
     * @param charset
     *            charset name
     * @return encoded data
     * @exception CodedIOException
     *                Encoding failed
     */
    public static String encodeWithSetAndCharset(final String arg, final BitSet encoder,
        String charset) throws CodedIOException
    {
        return new String(UrlCodecUtil.encode(arg, encoder, charset));
    }

    /**
     * Decodes a URL encoded String using the default protocol charset
     * 
     * @param arg
     *            String with special char encoding
     * @return decoded String
     * @exception CodedIOException
     *                Decoding failed
     */
    public static String decodeBytes(String arg) throws CodedIOException
    {
        return UrlCodecUtil.decode(arg.toCharArray(), UrlEncoder.getProtocolCharset());
    }

    /**
     * Decode URL encoded String using charset
     * 
     * @param arg
     *            encoded String
     * @param charset
     *            charset name
     * @return decoded String
     * @exception CodedIOException
     *                failed decoding
     */
    public static String decodeBytesWithCharset(final String arg, final String charset)
        throws CodedIOException
    {
        return UrlCodecUtil.decode(arg.toCharArray(), charset);
    }

    /**
     * Converts parsed data back into a document using the document character encoding
     * 
     * @param arg
     *            String retrieved from data
     * @return String document
     */
    public static String recodeDocument(String arg) throws CodedIOException
    {
        return recodeWithCharset(arg, UrlEncoder.getDocumentCharset());
    }

    /**
     * Converts parsed data back into a document using the specific character encoding
     * 
     * @param arg
     *            String retrieved from data
     * @param charset
     *            character set of document
     * @return String document
     */
    public static String recodeWithCharset(String arg, String charset) throws CodedIOException
    {
        try
        {
            return new String(arg.getBytes(), charset);
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            throw new CodedIOException(CodedIOException.UNSUPPORTED_ENCODING, e.getMessage());
        }
    }

    /*
     * Decode obfuscated strings
     */
    private static char[] xorPrepare(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 41;
        }
        return chars;
    }

    private static String xorDecrypt(char[] chars)
    {
        for (int i = 0, n = chars.length; i < n; i++)
        {
            int magic;

            switch (i % 5)
            {
                case 0:
                    {
                        magic = 119;
                        break;
                    }

                case 1:
                    {
                        magic = 112;
                        break;
                    }

                case 2:
                    {
                        magic = 105;
                        break;
                    }

                case 3:
                    {
                        magic = 7;
                        break;
                    }

                default:
                    {
                        magic = 41;
                    }
            }

            chars[i] ^= magic;
        }

        return new String(chars).intern();
    }
}
