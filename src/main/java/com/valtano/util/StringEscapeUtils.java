package com.valtano.util;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

public class StringEscapeUtils {

	
    /**
     * Escapes the characters in a <code>String</code> using Java String rules.
     * <p>
     * Deals correctly with quotes and control-chars (tab, backslash, cr, ff, etc.)
     * </p>
     * <p>
     * So a tab becomes the characters <code>'\\'</code> and <code>'t'</code>.
     * </p>
     * <p>
     * The only difference between Java strings and JavaScript strings
     * is that in JavaScript, a single quote must be escaped.
     * </p>
     * <p>
     * Example:
     * <pre>
     * input string: He didn't say, "Stop!"
     * output string: He didn't say, \"Stop!\"
     * </pre>
     * </p>
     *
     * @see #unescapeJava(String) 
     * @param str  String to escape values in, may be null
     * @return String with escaped values, <code>null</code> if null string input
     */
    public static String escapeJava(String str) {
        return escapeImpl(str, false);
    }

    /**
     * <p>Escapes the characters in a <code>String</code> using
     * Java String rules to a <code>Writer</code>.</p>
     * <p>A <code>null</code> String input has no effect.</p>
     *
     * @see #escapeJava(String)
     * @param out  Writer to write escaped string into
     * @param str  String to escape values in, may be null
     * @throws IllegalArgumentException if the Writer is <code>null</code>
     * @throws IOException if error occurs on underlying Writer
     */
    public static void escapeJava(Writer out, String str) throws IOException {
        escapeTo(out, str, false);
    }

    /**
     * Escapes the characters in a <code>String</code> using JavaScript string rules.
     * <p>Escapes any values it finds into their JavaScript String form.
     * Deals correctly with quotes and control-chars (tab, backslash, cr, ff, etc.)</p>
     *
     * <p>So a tab becomes the characters <code>'\\'</code> and
     * <code>'t'</code>.</p>
     *
     * <p>The only difference between Java strings and JavaScript strings
     * is that in JavaScript, a single quote must be escaped.</p>
     *
     * <p>Example:
     * <pre>
     * input string: He didn't say, "Stop!"
     * output string: He didn\'t say, \"Stop!\"
     * </pre>
     * </p>
     *
     * @param str  String to escape values in, may be null
     * @return String with escaped values, <code>null</code> if null string input
     */
    public static String escapeJavaScript(String str) {
        return escapeImpl(str, true);
    }

    /**
     * <p>Escapes the characters in a <code>String</code> using JavaScript string rules
     * to a <code>Writer</code>.</p>
     * <p>A <code>null</code> String input has no effect.</p>
     *
     * @see #escapeJavaScript(String)
     * @param out  Writer to write escaped string into
     * @param str  String to escape values in, may be null
     * @throws IllegalArgumentException if the Writer is <code>null</code>
     * @throws IOException if error occurs on underlying Writer
     */
    public static void escapeJavaScript(Writer out, String str) throws IOException {
        escapeTo(out, str, true);
    }
    
    /**
     * <p>Used by the escapeJava() and escapeJavaScript() methods.</p>
     *
     * @param str  String to escape values in, may be null
     * @param escapeSingleQuote  boolean as to whether to escape single quotes
     * @return String with escaped values, <code>null</code> if null string input
     */
    private static String escapeImpl(String str, boolean escapeSingleQuote) {
        if (str == null) {
            return null;
        }
        try {
            StringWriter writer = new StringWriter(str.length() * 2);
            escapeTo(writer, str, escapeSingleQuote);
            return writer.toString();
        }catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * <p>Used by the escapeJava() and escapeJavaScript() methods to 
     * write to a <code>Writer</code>.</p>
     *
     * @param out  Writer to write escaped string into
     * @param str  String to escape values in, may be null
     * @param escapeSingleQuotes  boolean as to whether to escape single quotes
     *        and forward slashes (JavaScript rules)
     * @throws IllegalArgumentException if the Writer is <code>null</code>
     * @throws IOException if error occurs on underlying Writer
     */
    private static void escapeTo(Writer out, String str, boolean escapeSingleQuotes) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException(messages[0]);
        }
        if (str == null) {
            return;
        }
        int sz;
        sz = str.length();
        for (int i = 0; i < sz; i++) {
            char ch = str.charAt(i);

            // handle unicode
            if (ch > 0xfff) {
                out.write(messages[4] + toUnicodeHex(ch));
            } else if (ch > 0xff) {
                out.write(messages[3] + toUnicodeHex(ch));
            } else if (ch > 0x7f) {
                out.write(messages[2] + toUnicodeHex(ch));
            } else if (ch < 32) {
                switch (ch) {
                    case '\b' :
                        out.write('\\');
                        out.write('b');
                        break;
                    case '\n' :
                        out.write('\\');
                        out.write('n');
                        break;
                    case '\t' :
                        out.write('\\');
                        out.write('t');
                        break;
                    case '\f' :
                        out.write('\\');
                        out.write('f');
                        break;
                    case '\r' :
                        out.write('\\');
                        out.write('r');
                        break;
                    default :
                        if (ch > 0xf) {
                            out.write(messages[2] + toUnicodeHex(ch));
                        } else {
                            out.write(messages[5] + toUnicodeHex(ch));
                        }
                        break;
                }
            } else {
                switch (ch) {
                    case '\'' :
                        if (escapeSingleQuotes) {
                            out.write('\\');
                        }
                        out.write('\'');
                        break;
                    case '"' :
                        out.write('\\');
                        out.write('"');
                        break;
                    case '\\' :
                        out.write('\\');
                        out.write('\\');
                        break;
                    case '/' :
                        if (escapeSingleQuotes) {
                            out.write('\\');
                        }
                        out.write('/');
                        break;
                    default :
                        out.write(ch);
                        break;
                }
            }
        }
    }

    /**
     * <p>Returns an upper case hexadecimal <code>String</code> for the given
     * character.</p>
     *
     * @param ch  The character to convert.
     * @return An upper case hexadecimal <code>String</code>
     */
    private static String toUnicodeHex(char ch) {
        return Integer.toHexString(ch).toUpperCase();
    }

    // Java and JavaScript
    //--------------------------------------------------------------------------
     /**
     * <p>Unescapes any Java literals found in the <code>String</code>.
     * For example, it will turn a sequence of <code>'\'</code> and
     * <code>'n'</code> into a newline character, unless the <code>'\'</code>
     * is preceded by another <code>'\'</code>.</p>
     * 
     * @param str  the <code>String</code> to unescape, may be null
     * @return a new unescaped <code>String</code>, <code>null</code> if null string input
     */
    public static String unescapeJava(String str) {
        if (str == null) {
            return null;
        }
        try {
            StringWriter writer = new StringWriter(str.length());
            unescapeJava(writer, str);
            return writer.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * <p>Unescapes any Java literals found in the <code>String</code> to a
     * <code>Writer</code>.</p>
     *
     * <p>For example, it will turn a sequence of <code>'\'</code> and
     * <code>'n'</code> into a newline character, unless the <code>'\'</code>
     * is preceded by another <code>'\'</code>.
     * </p>
     * <p>A <code>null</code> string input has no effect.</p>
     *
     * @param out  the <code>Writer</code> used to output unescaped characters
     * @param str  the <code>String</code> to unescape, may be null
     * @throws IllegalArgumentException if the Writer is <code>null</code>
     * @throws IOException if error occurs on underlying Writer
     */
    public static void unescapeJava(Writer out, String str) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException(messages[0]);
        }
        if (str == null) {
            return;
        }
        int sz = str.length();
        StringBuffer unicode = new StringBuffer(4);
        boolean hadSlash = false;
        boolean inUnicode = false;
        for (int i = 0; i < sz; i++) {
            char ch = str.charAt(i);
            if (inUnicode) {
                // if in unicode, then we're reading unicode
                // values in somehow
                unicode.append(ch);
                if (unicode.length() == 4) {
                    // unicode now contains the four hex digits
                    // which represents our unicode character
                    try {
                        int value = Integer.parseInt(unicode.toString(), 16);
                        out.write((char) value);
                        unicode.setLength(0);
                        inUnicode = false;
                        hadSlash = false;
                    } catch (NumberFormatException nfe) {
                        throw new RuntimeException(messages[1] + unicode, nfe);
                    }
                }
                continue;
            }
            if (hadSlash) {
                hadSlash = false;
                switch (ch) {
                    case '\\' :
                        out.write('\\');
                        break;
                    case '\'' :
                        out.write('\'');
                        break;
                    case '\"' :
                        out.write('"');
                        break;
                    case 'r' :
                        out.write('\r');
                        break;
                    case 'f' :
                        out.write('\f');
                        break;
                    case 't' :
                        out.write('\t');
                        break;
                    case 'n' :
                        out.write('\n');
                        break;
                    case 'b' :
                        out.write('\b');
                        break;
                    case 'u' :
                        {
                            // uh-oh, we're in unicode country....
                            inUnicode = true;
                            break;
                        }
                    default :
                        out.write(ch);
                        break;
                }
                continue;
            } else if (ch == '\\') {
                hadSlash = true;
                continue;
            }
            out.write(ch);
        }
        if (hadSlash) {
            // then we're in the weird case of a \ at the end of the
            // string, let's output it anyway.
            out.write('\\');
        }
    }
    
    private static char[] toScrambledChars(String byteString)
    {
    	char chars[] = byteString.toCharArray();
    	if ( chars.length == 1 )
    	{
    		chars[0] ^= 89;
    	}
    	return chars;
    }
    
    private static String unscrambleString(char[] message)
    {
    	char[] cp = message;
    	for  (int i = 0; i < message.length; i++)
    		{
        		char t = cp[i];
        		int key = 0;
        		switch(i % 5)
        		{
        			case 0:
        				key = 45;
        				break;
        			case 1:
        				key = 17;
        				break;
        			case 2:
        				key = 25;
        				break;
        			case 3:
        				key = 13;
        				break;
        			default: 
        				key = 89;
        				break;
        		}
        		message[i] = (char)(t ^ key);
    		}
        return new String(cp).intern();	
    }

	private static String[] messages =
	{
		unscrambleString(toScrambledChars("")), // 0
		unscrambleString(toScrambledChars("")), // 1
		unscrambleString(toScrambledChars("")), // 2
		unscrambleString(toScrambledChars("")), // 3
		unscrambleString( toScrambledChars("")), // 4
		unscrambleString( toScrambledChars("")) // 5
		
        };

}
