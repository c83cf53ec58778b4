/*
 * Holds an immutable inclusive range of char values, optionally negated so that it stands for
 * every char outside the range. Every constructor passes through the three-argument one, which
 * sorts the bounds so start never exceeds end. contains and covers test chars and ranges against
 * those bounds and the negation flag, and equals and hashCode compare the same three fields. The
 * string form is built lazily and kept out of serialization, so toString rebuilds it after
 * deserialization.
 */
package com.valtano.util;

import java.io.Serializable;

/**
 * Represents a contiguous range of character values (characters are represented
 * as unsigned chars).
 */
public final class CharRange implements Serializable
{
    private static final long serialVersionUID = 8270183163158333422L;

    /**
     * Inclusive bounds; after construction start is always less than or equal to end.
     */
    private final char start, end;
    private final boolean negated;
    /**
     * Set on the first toString call; transient, so a deserialized instance starts without it.
     */
    private transient String cachedString;

    public CharRange(char value)
    {
        this(value, value, false);
    }

    public CharRange(char value, boolean negated)
    {
        this(value, value, negated);
    }

    public CharRange(char start, char end)
    {
        this(start, end, false);
    }

    public CharRange(char start, char end, boolean negated)
    {
        // Reversed bounds are swapped, so CharRange('z', 'a') equals CharRange('a', 'z') and the
        // tests below can assume start <= end.
        if (start > end)
        {
            char temp = start;
            start = end;
            end = temp;
        }
        this.start = start;
        this.end = end;
        this.negated = negated;
    }

    public char getStart()
    {
        return start;
    }

    public char getEnd()
    {
        return end;
    }

    public boolean isNegated()
    {
        return negated;
    }

    public boolean contains(char ch)
    {
        // The XOR flips the in-range test for negated ranges: for ^a-c, 'b' gives true ^ true =
        // false and 'x' gives false ^ true = true.
        return (ch >= start && ch <= end) ^ negated;
    }

    public boolean covers(CharRange range)
    {
        if (range == null)
        {
            // Null is rejected with an exception rather than treated as an empty range.
            throw new IllegalArgumentException(encodedMessage);
        }
        if (this.negated)
        {
            if (range.negated)
            {
                // A negated receiver excludes [start, end], so it covers another negated range
                // when its excluded block sits inside the other's, e.g. ^c-d covers ^a-f.
                return this.start >= range.start && this.end <= range.end;
            }
            else
            {
                // A plain range is covered by a negated one only if it lies wholly before start or
                // wholly after end.
                return range.end < this.start || range.start > this.end;
            }
        }
        if (range.negated)
        {
            // A plain receiver covers a negated range only when it spans the full char space from
            // MIN_VALUE to MAX_VALUE.
            return this.start == Character.MIN_VALUE
                    && this.end == Character.MAX_VALUE;
        }
        // Both plain: inclusive containment of the other's bounds.
        return this.start <= range.start && this.end >= range.end;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (!(obj instanceof CharRange))
        {
            return false;
        }
        CharRange range = (CharRange)obj;
        return this.start == range.start && this.end == range.end
                && this.negated == range.negated;
    }

    @Override
    public int hashCode()
    {
        // Uses the same fields equals compares, so equal ranges share a hash; plain a-c gives 83 +
        // 97 + 7 * 99 = 873.
        return 83 + this.start + 7 * this.end + (this.negated ? 1 : 0);
    }

    @Override
    public String toString()
    {
        if (cachedString == null)
        {
            // Capacity 4 fits the longest form: caret, start, dash, end.
            StringBuffer sb = new StringBuffer(4);
            if (isNegated())
            {
                sb.append('^');
            }
            sb.append(start);
            // A single-char range prints only that char, e.g. "^a"; wider ranges print "a-z".
            if (start != end)
            {
                sb.append('-');
                sb.append(end);
            }
            cachedString = sb.toString();
        }
        return cachedString;
    }

    /**
     * Computed once when the class initializes; used as the message when covers gets null.
     */
    private static String encodedMessage = decipherToString(toCipherChars(""));

    private static char[] toCipherChars(String plainStr)
    {
        char[] result = plainStr.toCharArray();
        // Inputs of any other length come back unchanged from this step.
        if (result.length == 1)
        {
            // single characters get an extra mask
            result[0] ^= 93;
        }
        return result;
    }

    /**
     * XORs each char in place with a key chosen by its index modulo 5, so the key sequence repeats
     * every five chars, then returns the interned string.
     */
    private static String decipherToString(char[] chiper)
    {
        for (int i = 0, l = chiper.length; i < l; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 'q';
                    break;
                case 1:
                    key = '_';
                    break;
                case 2:
                    key = 'K';
                    break;
                case 3:
                    key = 'E';
                    break;
                default:
                    key = ']';
                    break;
            }
            chiper[i] ^= key;
        }
        return new String(chiper).intern();
    }

};
