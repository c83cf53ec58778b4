package com.valtano.license;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Provides information about a license which is maintained
 * in memory and may be read from and/or saved to a stream.
 */
public interface LicenseInfo
{
    public static final String DATE_PATTERN = "yyyy-MM-dd";
    public static final Locale ROOT_LOCALE = new Locale("", "");

    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;

    public static final int TYPE_NONE = 0;
    public static final int TYPE_A = 1;
    public static final int TYPE_B = 2;
    public static final int TYPE_C = 3;
    public static final int TYPE_D = 4;
    public static final int TYPE_E = 5;
    public static final int TYPE_F = 6;
    public static final int TYPE_G = 7;

    public Date getCodeBaseDate();

    public void setCodeBaseDate(Date codeBaseDate);

    public int getCodeBaseId();

    public void setCodeBaseId(int codeBaseId);

    public String getCodeBaseVersion();

    public void setCodeBaseVersion(String codeBaseVersion);

    public Date getExpirationDate();

    public void setExpirationDate(Date expirationDate);

    public String getHostName();

    public void setHostName(String hostName);

    public int getLicenseType();

    public void setLicenseType(int licenseType);

    public int getLicenseVersion();

    public void setLicenseVersion(int licenseVersion);

    public String getName();

    public void setName(String name);

    public List getProductIds();

    public boolean hasProductId(int productId);

    public void addProductId(int productId);

    public boolean isPurchaseOption();

    public void setPurchaseOption(boolean purchaseOption);

    public String getPurchaseUrl();

    public void setPurchaseUrl(String purchaseUrl);

    public boolean isRegisterOption();

    public void setRegisterOption(boolean registerOption);

    /**
     * Saves the license to an output stream.
     */
    public void save(OutputStream outputStream) throws IOException;

    /**
     * Determines whether this license is valid based
     * on a set of constraints specified in input.
     */
    public int validate(LicenseData input);

    /**
     * Serializes this license to a set of properties.
     */
    public Properties toProperties();

    /**
     * Reads a set of properties into this license.
     */
    public void load(Properties properties);
    /**
     * A nice description, for users.
     */
    public String describe();
}
