/*
 * Mutable pair of public ints whose natural order compares first only. toString prints
 * "first/second", for example "3/9".
 */
package com.valtano.util;

public class IntPair implements java.lang.Comparable
{
    public int first;
    public int second;

    public IntPair(int first, int second)
    {
        this.first = first;
        this.second = second;
    }

    public String toString()
    {
        return (String.valueOf(first) + "/" + String.valueOf(second));
    }

    /**
     * Gives 0 for (3,1) against (3,9) because second is never compared. A non-IntPair argument
     * throws ClassCastException.
     */
    public int compareTo(Object other)
    {
        IntPair i = (IntPair)other;
        if (first > i.first)
        {
            return (1);
        }
        else if (first < i.first)
        {
            return (-1);
        }
        else
        {
            return (0);
        }
    }
}
