package com.valtano.license;

import java.io.File;
import java.net.URL;

/**
 * Provides information about a licensed product.
 * The methods of this interface deal mostly in configuration data,
 * like the name of a product, the location of a file
 * containing the license, etc.
 */
public interface LicenseConfig extends LicenseData
{
    public static final boolean ALLOW_EVAL_FLAG = true;

    /**
     * Builds the license text.
     */
    public String buildLicenseText(LicenseChecker checker, LicenseInfo license, int licenseType, int hostId, String errorTitle, String message);

    public boolean isAllowRegister();

    public boolean isAllowEval();

    public boolean checkLicense(LicenseChecker checker, LicenseInfo license,
                                String errorTitle, boolean isWarm);

    /**
     * Returns the name of the evaluation license file.
     */
    public String getEvalLicenseFileName();

    /**
     * Returns the product name.
     */
    public String getProductName();

    /**
     * Returns an end-user product description.
     */
    public String getProductDescription();

    /**
     * Returns the url to fetch a remote license.
     */
    public URL getLicenseUrl();

    /**
     * Returns the location of a file for storing the license.
     */
    public File getLicenseFile();

    /**
     * Returns the proxy host.
     */
    public String getProxyHost();

    /**
     * Returns the proxy port.
     */
    public int getProxyPort();
}
