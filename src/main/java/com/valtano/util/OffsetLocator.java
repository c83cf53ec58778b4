package com.valtano.util;

import org.xml.sax.Locator;

/**
 * Extends the simple Locator with the capability of providing the decision
 * between char- or offset-based values and to give one or the other.
 */
public interface OffsetLocator extends Locator, Comparable
{
    boolean isByteLocator();

    int getOffset();
}
