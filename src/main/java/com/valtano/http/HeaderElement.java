/*
 * Splits a header value into elements, each a name and value with the semicolon-separated
 * parameters that follow it, and finds those parameters again by name.
 */
package com.valtano.http;

import java.util.ArrayList;
import java.util.List;

/**
 * One comma-separated element of a header value: a name, its value and the
 * parameters that follow it after semicolons.
 */
public class HeaderElement extends NameValuePair
{
    private final NameValuePair[] parameters;

    HeaderElement(String name, String value, NameValuePair[] parameters)
    {
        super(name, value);
        this.parameters = parameters;
    }

    /**
     * Splits the header value at the commas outside quotes into its elements.
     */
    public static HeaderElement[] parseElements(String headerValue)
    {
        List elements = new ArrayList();
        int start = 0;
        boolean quoted = false;
        for (int i = 0; i <= headerValue.length(); i++) {
            // Treating the end of the text as one more comma flushes the last element, and commas
            // inside double quotes do not split. For example, a=1; q=0.5, b gives element a=1 with
            // parameter q=0.5, and element b.
            char c = i < headerValue.length() ? headerValue.charAt(i) : ',';
            if (c == '"')
                quoted = !quoted;
            if (c != ',' || quoted)
                continue;
            List pairs = new NameValueParser().parse(headerValue.substring(start, i), ';');
            start = i + 1;
            // Segments that parse to no pairs add no element.
            if (pairs.isEmpty())
                continue;
            NameValuePair first = (NameValuePair) pairs.remove(0);
            elements.add(new HeaderElement(first.getName(), first.getValue(),
                (NameValuePair[]) pairs.toArray(new NameValuePair[pairs.size()])));
        }
        return (HeaderElement[]) elements.toArray(new HeaderElement[elements.size()]);
    }

    /**
     * Returns the parameter of that name, in any case, or null.
     */
    public NameValuePair getParameterByName(String name)
    {
        for (int i = 0; i < parameters.length; i++) {
            // The first parameter with a matching name wins.
            if (parameters[i].getName().equalsIgnoreCase(name))
                return parameters[i];
        }
        return null;
    }
}
