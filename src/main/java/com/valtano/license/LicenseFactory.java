/*
 * Static entry points that each return a new DefaultLicense: empty, loaded from Properties, or
 * copied from LicenseData.
 */
package com.valtano.license;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Creates a LicenseInfo instance
 * from a variety of sources.
 */
public class LicenseFactory
{
    public static LicenseInfo createLicense()
    {
        return new DefaultLicense();
    }

    public static LicenseInfo fromProperties(Properties input)
    {
        return new DefaultLicense(input);
    }

    public static LicenseInfo fromData(LicenseData input)
    {
        return new DefaultLicense(input);
    }

    /**
     * Closes the stream after a successful load; if load throws, the stream stays open and nothing
     * is decoded.
     */
    public static LicenseInfo readLicense(InputStream in)
        throws IOException
    {
        Properties props = new Properties();
        props.load(in);
        in.close();
        return new DefaultLicense(props);
    }

}
