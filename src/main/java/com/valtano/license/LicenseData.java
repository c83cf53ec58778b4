/*
 * Values a license is built from or checked against; DefaultLicense copies them in a constructor
 * and compares several in validate.
 */
package com.valtano.license;

import java.util.Date;

public interface LicenseData {
    public int getLicenseType();

    public String getLicenseName();

    public int getCodeBaseId();

    public String getCodeBaseVersion();

    public Date getCodeBaseDate();

    public int getProductId();

    public Date getExpirationDate();

    public String getHostName();
}
