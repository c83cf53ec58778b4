/*
 * Holds one name and an optional value, both final and set once; toString leaves out the equals
 * sign when the value is null.
 */
package com.valtano.http;

/**
 * A name and its value, which may be null.
 */
public class NameValuePair
{
    private final String name;
    private final String value;

    public NameValuePair(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    public String toString()
    {
        // ("secure", null) prints as "secure", and ("path", "/") prints as "path=/".
        return value == null ? name : name + "=" + value;
    }
}
