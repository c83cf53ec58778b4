/*
 * Compares strings case-insensitively, treating two nulls as equal and null against text as
 * unequal.
 */
package com.valtano.util;

/**
 * String comparisons that accept null.
 */
public class StringCompare
{
    public static boolean equalsIgnoreCase(String a, String b)
    {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
