/*
 * Reverses arrays in place, with one overload per element type: Object and each of the eight
 * primitive types. Every overload works the same way. A null array is ignored, and otherwise two
 * indexes walk inward from both ends, swapping elements until they meet. Callers see the change
 * through their own reference, and nothing is returned.
 */
package com.valtano.util;

public class ArrayUtils
{
    /**
     * An empty String array.
     */
    public final static String[] EMPTY_STRINGS = new String[] {};

    /**
     * The loop swaps o[i] and o[j] and then moves both indexes one step inward. For length 5 it
     * swaps positions (0,4) and (1,3), then stops when i and j both reach 2, so the middle element
     * stays put.
     */
    public static void reverse(final Object[] o)
    {
        if (o == null)
        {
            return;
        }
        // The condition j > i also covers the small cases. Length 0 starts with j = -1 and length
        // 1 starts with j = 0, so in both cases no swap runs.
        for (int i = 0, j = o.length - 1; j > i; i++, j--)
        {
            Object t = o[j];
            o[j] = o[i];
            o[i] = t;
        }
    }

    public static void reverse(final long[] l)
    {
        if (l == null)
        {
            return;
        }
        for (int i = 0, j = l.length - 1; j > i; i++, j--)
        {
            long t = l[j];
            l[j] = l[i];
            l[i] = t;
        }
    }

    /**
     * The loop index is x because the parameter already uses the name i.
     */
    public static void reverse(final int[] i)
    {
        if (i == null)
        {
            return;
        }
        for (int x = 0, j = i.length - 1; j > x; x++, j--)
        {
            int t = i[j];
            i[j] = i[x];
            i[x] = t;
        }
    }

    public static void reverse(final short[] s)
    {
        if (s == null)
        {
            return;
        }
        for (int i = 0, j = s.length - 1; j > i; i++, j--)
        {
            short t = s[j];
            s[j] = s[i];
            s[i] = t;
        }
    }

    public static void reverse(final char[] c)
    {
        if (c == null)
        {
            return;
        }
        for (int i = 0, j = c.length - 1; j > i; i++, j--)
        {
            char t = c[j];
            c[j] = c[i];
            c[i] = t;
        }
    }

    public static void reverse(final byte[] b)
    {
        if (b == null)
        {
            return;
        }
        for (int i = 0, j = b.length - 1; j > i; i++, j--)
        {
            byte t = b[j];
            b[j] = b[i];
            b[i] = t;
        }
    }

    public static void reverse(final double[] d)
    {
        if (d == null)
        {
            return;
        }
        for (int i = 0, j = d.length - 1; j > i; i++, j--)
        {
            double t = d[j];
            d[j] = d[i];
            d[i] = t;
        }
    }

    public static void reverse(final float[] f)
    {
        if (f == null)
        {
            return;
        }
        for (int i = 0, j = f.length - 1; j > i; i++, j--)
        {
            float t = f[j];
            f[j] = f[i];
            f[i] = t;
        }
    }

    public static void reverse(final boolean[] b)
    {
        if (b == null)
        {
            return;
        }
        for (int i = 0, j = b.length - 1; j > i; i++, j--)
        {
            boolean t = b[j];
            b[j] = b[i];
            b[i] = t;
        }
    }
}
