/*
 * Holds one license's fields in memory and converts them to and from a Properties form whose core
 * fields travel as a single encrypted, Base64-encoded entry. toProperties runs encode, which
 * builds plaintext Properties with buildProperties, stores them to bytes, pads and encrypts them
 * with encryptionKey and keeps the text in encryptedLicense; load reverses this through decode.
 * Both directions first call fillKey, so hostName must hold the same value on each side for the
 * key bytes to match. validate compares the fields with a LicenseData and returns the code of the
 * first failed check, or TYPE_NONE.
 */
package com.valtano.license;

import com.valtano.util.Log;
import com.valtano.util.LogUtils;
import com.valtano.util.RijndaelUtil;
import com.valtano.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Default implementation for {@link LicenseInfo}.
 */

public class DefaultLicense implements LicenseInfo {
    private static final Log LOG = LogUtils.makeLogger();
    protected static final String KEY_NAME;
    protected static final String KEY_FLAG_A;
    protected static final String KEY_LICENSE;
    protected static final String KEY_FLAG_B;
    /**
     * Although named like a constant, this is an instance field, set from STRINGS[15] in the
     * no-argument constructor and copied into purchaseUrl only by the LicenseData constructor.
     */
    protected String DEFAULT_PURCHASE_URL;
    protected static final String KEY_LICENSE_VERSION;
    protected static final String KEY_LICENSE_TYPE;
    protected static final String KEY_HOST_NAME;
    protected static final String KEY_PRODUCT_ID;
    protected static final String KEY_CODEBASE_VERSION;
    protected static final String KEY_CODEBASE_DATE;
    protected static final String KEY_CODEBASE_ID;
    protected static final String KEY_EXPIRATION_DATE;
    protected static final String KEY_REGISTER_OPTION;
    protected static final String KEY_PURCHASE_OPTION;
    protected static final int VERSION_ZERO = 0;
    /**
     * Used as the cycle length in decodeString; fillKey starts writing host bytes at the same
     * position but uses a literal 5.
     */
    protected static final int KEY_OFFSET = 5;
    /**
     * Base64 text of the encrypted properties, written by encode and read by decode; toProperties
     * stores it alongside only the plain name and host name.
     */
    protected String encryptedLicense;
    protected String name;
    protected int licenseVersion;
    protected int licenseType;
    protected String hostName;
    protected int codeBaseId;
    protected Date codeBaseDate;
    protected String codeBaseVersion;
    protected Date expirationDate;
    protected boolean registerOption;
    protected boolean purchaseOption;
    protected String purchaseUrl;
    /**
     * Message, prefix and pattern texts filled once by the static initializer; constructors can
     * read STRINGS[15] because static initialization finishes before any instance is built.
     */
    private static String[] STRINGS;

    /**
     * Holds Integer elements; buildProperties writes one indexed entry per element, and decode
     * appends rather than replaces, so loading into an instance that already has IDs adds to them.
     */
    protected List productIds = new ArrayList();
    /**
     * Starts as an empty array; fillKey only writes into positions 5 onward of whatever array is
     * present and never resizes it.
     */
    protected byte[] encryptionKey;

    DefaultLicense() {
		this.DEFAULT_PURCHASE_URL = STRINGS[15];
		this.encryptionKey = new byte[0];
    }

    /**
     * A null Properties skips load and leaves every field at its default, which the LicenseData
     * constructor relies on to build a license without decoding.
     */
    DefaultLicense(Properties props) {
        this();
        if (props != null)
            load(props);
    }

    /**
     * Stores the input's single product ID as the only list entry and fixes licenseVersion at
     * VERSION_ZERO; the register and purchase options stay false.
     */
    DefaultLicense(LicenseData input) {
        this((Properties) null);
        name = input.getLicenseName();
        licenseType = input.getLicenseType();
        codeBaseId = input.getCodeBaseId();
        codeBaseDate = input.getCodeBaseDate();
        codeBaseVersion = input.getCodeBaseVersion();
        productIds.add(new Integer(input.getProductId()));
        expirationDate = input.getExpirationDate();
        hostName = input.getHostName();
        purchaseUrl = DEFAULT_PURCHASE_URL;
        licenseVersion = VERSION_ZERO;
    }

    public Date getCodeBaseDate() {
        return codeBaseDate;
    }

    public void setCodeBaseDate(Date codeBaseDate) {
        this.codeBaseDate = codeBaseDate;
    }

    public int getCodeBaseId() {
        return codeBaseId;
    }

    public void setCodeBaseId(int codeBaseId) {
        this.codeBaseId = codeBaseId;
    }

    public String getCodeBaseVersion() {
        return codeBaseVersion;
    }

    public void setCodeBaseVersion(String codeBaseVersion) {
        this.codeBaseVersion = codeBaseVersion;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public int getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(int licenseType) {
        this.licenseType = licenseType;
    }

    public int getLicenseVersion() {
        return licenseVersion;
    }

    public void setLicenseVersion(int licenseVersion) {
        this.licenseVersion = licenseVersion;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the live list, so a caller's changes alter this license and what buildProperties
     * writes.
     */
    public List getProductIds() {
        return productIds;
    }

    /**
     * Scans the whole list even after a match; an empty list gives false.
     */
    public boolean hasProductId(int id) {
        boolean found = false;
        int i = 0;
        int iMax = productIds.size();
        for (; i < iMax;) {
            int p = ((Integer) productIds.get(i)).intValue();
            if (id == p) {
                found = true;
            }
            i++;
        }
        return found;
    }

    /**
     * Duplicates are not checked, so the same ID can be stored and later written twice.
     */
    public void addProductId(int id) {
        productIds.add(new Integer(id));
    }

    public boolean isPurchaseOption() {
        return purchaseOption;
    }

    public void setPurchaseOption(boolean purchaseOption) {
        this.purchaseOption = purchaseOption;
    }

    public String getPurchaseUrl() {
        return purchaseUrl;
    }

    public void setPurchaseUrl(String purchaseUrl) {
        this.purchaseUrl = purchaseUrl;
    }

    public boolean isRegisterOption() {
        return registerOption;
    }

    public void setRegisterOption(boolean registerOption) {
        this.registerOption = registerOption;
    }

    /**
     * toProperties re-encrypts the license before storing, and the caller's stream is closed
     * afterwards.
     */
    public void save(OutputStream out)
            throws IOException {
        Properties props = toProperties();
        props.store(out, null);
        out.close();
    }

    // Copies the host name into the key, starting at offset 5
    protected void fillKey() {
        // With a null hostName the key is left as it is, so encode and decode must agree on
        // whether a host name is set.
        if (hostName != null) {
            final char[] hostName_c = hostName.toCharArray();
            int i = 0;
            int iMax = hostName_c.length;
            // The copy is cut so the last write lands on the key's final byte; a 16-byte key and a
            // 20-character host give iMax 11, filling positions 5 to 15. With a key shorter than 5
            // bytes iMax goes negative and nothing is copied.
            if (iMax + 5 > encryptionKey.length)
                iMax = encryptionKey.length - 5;
            for (; i < iMax; i++)
                encryptionKey[i + 5] = (byte) hostName_c[i];

        }
    }

    /**
     * Produces the plaintext fields that encode encrypts and toString prints; a null host,
     * codebase date, codebase version or expiration is left out rather than stored empty, while
     * both option flags are always written as "true" or "false".
     */
    protected Properties buildProperties() {
        final DateFormat formatter = new SimpleDateFormat(STRINGS[3], LicenseInfo.ROOT_LOCALE);
        final Properties internalProps = new Properties();
        internalProps.put(KEY_LICENSE_VERSION, Integer.toString(licenseVersion));
        internalProps.put(KEY_LICENSE_TYPE, Integer.toString(licenseType));
        if (hostName != null)
            internalProps.put(KEY_HOST_NAME, hostName);
        int idx = 0;
        int iMax = productIds.size();
        for (; idx < iMax;) {
            // IDs go under the STRINGS[2] prefix plus their list index, so IDs [7, 9] become
            // prefix0=7 and prefix1=9, the numbering decode walks back.
            final String pid = (new StringBuffer(STRINGS[2])).append(idx).toString();
            internalProps.put(pid, productIds.get(idx).toString());
            idx++;
        }

        internalProps.put(KEY_CODEBASE_ID, Integer.toString(codeBaseId));
        if (codeBaseDate != null)
            internalProps.put(KEY_CODEBASE_DATE, formatter.format(codeBaseDate));
        if (codeBaseVersion != null)
            internalProps.put(KEY_CODEBASE_VERSION, codeBaseVersion);
        if (expirationDate != null)
            internalProps.put(KEY_EXPIRATION_DATE, formatter.format(expirationDate));
        internalProps.put(KEY_REGISTER_OPTION, (new Boolean(registerOption)).toString());
        internalProps.put(KEY_PURCHASE_OPTION, (new Boolean(purchaseOption)).toString());
        return internalProps;
    }

    protected void encode() {
        byte cipherBytes[] = (byte[]) null;
        try {
            fillKey();
            final Properties internalProperties = buildProperties();
            final ByteArrayOutputStream buf = new ByteArrayOutputStream();
            internalProperties.store(buf, null);
            final byte licenseBytes[] = buf.toByteArray();
            // The stored bytes are padded to a whole number of cipher blocks, and the output array
            // is sized to the padded length.
            final byte paddedBytes[] = RijndaelUtil.padToMultiple(licenseBytes,
                    RijndaelUtil.getRijndaelBlockSize());
            cipherBytes = new byte[paddedBytes.length];
            RijndaelUtil.cipherBlock(true, paddedBytes, encryptionKey, cipherBytes);
            encryptedLicense = new String(org.bouncycastle.util.encoders.Base64.encode(cipherBytes));
        } catch (Exception ex) {
            // Any exception while building, storing or encrypting goes to Util.impossible with the
            // STRINGS[20] message.
            Util.impossible(STRINGS[20], ex);
        }
    }

    /**
     * Needs encryptedLicense and hostName set first, as load does; fillKey uses the current
     * hostName, which the decoded properties may then replace, even with null.
     */
    protected void decode() {
        fillKey();
        try {
            final DateFormat formatter = new SimpleDateFormat(STRINGS[3], LicenseInfo.ROOT_LOCALE);
            // A null encryptedLicense throws here and, like every other failure in this method,
            // lands in the catch block.
            final byte[] encryptedBytes = org.bouncycastle.util.encoders.Base64.decode(encryptedLicense.getBytes(STRINGS[0]));
            final byte cipherBytes[] = new byte[encryptedBytes.length];
            // Decrypts into an array the same length as the Base64-decoded bytes, which
            // Properties.load then reads as text.
            RijndaelUtil.cipherBlock(false, encryptedBytes, encryptionKey, cipherBytes);
            final InputStream inputStream = new ByteArrayInputStream(cipherBytes);
            final Properties internalProperties = new Properties();
            internalProperties.load(inputStream);
            // Version, type and codebase ID are required: parseInt on a missing entry throws
            // NumberFormatException, which stops decoding with the fields set so far kept.
            licenseVersion = Integer.parseInt((String) internalProperties.get(KEY_LICENSE_VERSION));
            licenseType = Integer.parseInt((String) internalProperties.get(KEY_LICENSE_TYPE));
            hostName = (String) internalProperties.get(KEY_HOST_NAME);
            codeBaseId = Integer.parseInt((String) internalProperties.get(KEY_CODEBASE_ID));
            final String codeBaseDateStr = (String) internalProperties.get(KEY_CODEBASE_DATE);
            if (codeBaseDateStr != null)
                codeBaseDate = formatter.parse(codeBaseDateStr);
            codeBaseVersion = (String) internalProperties.get(KEY_CODEBASE_VERSION);
            int idx;
            // Reads indexed product IDs from 0 upward and stops at the first missing index, so a
            // gap hides every later entry.
            for (idx = 0; true; idx++) {
                String pid = (new StringBuffer(STRINGS[2])).append(idx).toString();
                String productId = (String) internalProperties.get(pid);
                if (productId == null)
                    break;
                productIds.add(new Integer(productId));
            }

            // A single non-indexed product ID, if present, is appended after the indexed ones.
            String productId = (String) internalProperties.get(KEY_PRODUCT_ID);
            if (productId != null)
                productIds.add(new Integer(productId));
            String expiredate = (String) internalProperties.get(KEY_EXPIRATION_DATE);
            if (expiredate != null)
                expirationDate = formatter.parse(expiredate);
            // A missing option entry gives new Boolean(null), which is false; only text equal to
            // "true", ignoring case, yields true.
            purchaseOption = (new Boolean((String) internalProperties.get(KEY_PURCHASE_OPTION)))
                    .booleanValue();
            registerOption = (new Boolean((String) internalProperties.get(KEY_REGISTER_OPTION)))
                    .booleanValue();
        } catch (Exception ex) {
            // Parse, decryption and Base64 failures all go to Util.impossible with the STRINGS[1]
            // message.
            Util.impossible(STRINGS[1], ex);
        }
    }

    /**
     * Checks run in a fixed order and the first failure decides the code: expiration, host name,
     * codebase ID, product ID, codebase version, then codebase date. A license with no expiration
     * date and no host name skips the first two checks.
     */
    public int validate(LicenseData input) {
        if (LOG.isDebugEnabled())
            LOG.debug((new StringBuffer(STRINGS[9])).append(hostName)
                    .append(STRINGS[12]).append(name)
                    .append(STRINGS[5]).append(productIds)
                    .append(STRINGS[10]).append(codeBaseId)
                    .append(STRINGS[4]).append(codeBaseVersion)
                    .append(STRINGS[8]).append(expirationDate).toString());
        Date today = new Date();
        // An expiration date before the current moment gives TYPE_F even if every other field
        // matches.
        if (expirationDate != null && expirationDate.before(today)) {
            LOG.warn((new StringBuffer(STRINGS[7])).append(expirationDate)
                    .toString());
            return TYPE_F;
        }
        if (hostName != null) {
            final String host = Util.getHostName();
            // Host names are compared ignoring case against Util.getHostName, so a license written
            // for "Build01" passes on "build01".
            if (!host.equalsIgnoreCase(hostName)) {
                LOG.warn((new StringBuffer(STRINGS[14])).append(host)
                        .toString());
                return TYPE_A;
            }
        }
        if (input.getCodeBaseId() != codeBaseId) {
            LOG.warn((new StringBuffer(STRINGS[13])).append(input.getCodeBaseId())
                    .toString());
            return TYPE_B;
        }
        boolean foundPid = false;
        int idx = 0;
        int iMax = productIds.size();
        // The input's single product ID only has to appear somewhere in the license's list.
        for (; idx < iMax;) {
            int p = ((Integer) productIds.get(idx)).intValue();
            if (input.getProductId() == p)
                foundPid = true;
            idx++;
        }

        if (!foundPid) {
            LOG.warn((new StringBuffer(STRINGS[6])).append(input.getProductId())
                    .toString());
            return TYPE_C;
        }
        if (codeBaseVersion != null) {
            LOG.warn((new StringBuffer(STRINGS[11])).append(input.getCodeBaseVersion())
                    .toString());
            return TYPE_D;
        }
        // TYPE_E results when the input has a codebase date and the license has none or an earlier
        // one. Equal dates pass, since before is strict, and an input with no date skips the
        // check.
        if (input.getCodeBaseDate() != null && (codeBaseDate == null ||
                codeBaseDate.before(input.getCodeBaseDate()))) {
            LOG.warn((new StringBuffer(STRINGS[7])).append(codeBaseDate)
                    .toString());
            return TYPE_E;
        } else {
            return TYPE_NONE;
        }
    }

    /**
     * Calls encode each time, so encryptedLicense is refreshed from the current fields; load later
     * needs the plain host entry stored here to rebuild the same key.
     */
    public Properties toProperties() {
        Properties props = new Properties();
        encode();
        props.put(KEY_LICENSE, encryptedLicense);
        if (name != null)
            props.put(KEY_NAME, name);
        if (hostName != null)
            props.put(KEY_HOST_NAME, hostName);
        return props;
    }

    public void load(Properties props) {
        // A missing entry leaves the field null; hostName is set before decode because fillKey
        // reads it.
        encryptedLicense = props.getProperty(KEY_LICENSE);
        name = props.getProperty(KEY_NAME);
        hostName = props.getProperty(KEY_HOST_NAME);
        decode();
    }

    @Override
    public String toString() {
        // Shows the unencrypted fields plus the name without calling encode, so encryptedLicense
        // is unchanged.
        final Properties props = buildProperties();
        if (name != null)
            props.put(KEY_NAME, name);
        return props.toString();
    }

    /**
     * Builds one line per value, each ending in "\n": the name if set, the reason name for
     * licenseType from LicenseChecker, then the expiration date, codebase date and host name when
     * present. Dates use the STRINGS[19] pattern.
     */
    public String describe() {
        final SimpleDateFormat formatter = new SimpleDateFormat(STRINGS[19]);
        final StringBuffer buf = new StringBuffer();
        if (getName() != null)
            buf.append((new StringBuffer(String.valueOf(getName())))
                    .append("\n").toString());
        buf.append((new StringBuffer(String.valueOf(LicenseChecker.getReasonName(licenseType))))
                .append("\n").toString());
        if (getExpirationDate() != null)
            buf.append((new StringBuffer(STRINGS[18])).append(formatter.format(getExpirationDate()))
                    .append("\n").toString());
        if (getCodeBaseDate() != null)
            buf.append((new StringBuffer(STRINGS[16])).append(formatter.format(getCodeBaseDate()))
                    .append("\n").toString());
        if (getHostName() != null)
            buf.append((new StringBuffer(STRINGS[17])).append(getHostName())
                    .append("\n").toString());
        return buf.toString();
    }

    /**
     * Only a one-character input is altered, by XOR with 'c', before decodeString; empty or longer
     * inputs pass through as their char array.
     */
    private static char[] decodeChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length == 1)
            chars[0] = (char) (chars[0] ^ 'c');
        return chars;
    }

    /**
     * XORs each char in place with one of five masks picked by index modulo KEY_OFFSET; index 7
     * gives 7 % 5 = 2 and mask '\004'. The result is interned.
     */
    private static String decodeString(char input[]) {
        int i = 0;
        for (int iMax = input.length; i < iMax; i++) {
            char mask = '\0';
            switch (i % KEY_OFFSET) {
                default:
                    break;

                case 0:
                    mask = 'f';
                    break;

                case 1:
                    mask = 'i';
                    break;

                case 2:
                    mask = '\004';
                    break;

                case 3:
                    mask = '5';
                    break;

                case 4:
                    mask = 'c';
                    break;
            }
            input[i] = (char)(input[i] ^ mask);
        }

        return (new String(input)).intern();
    }

    static {
        // Fills the key constants and all 21 slots of a local array, in no index order, then
        // publishes the array as STRINGS only once every slot is set.
        String ERROR_DATA[] = new String[21];
        KEY_LICENSE_VERSION = decodeString(decodeChars(""));
        KEY_EXPIRATION_DATE = decodeString(decodeChars(""));
        KEY_REGISTER_OPTION = decodeString(decodeChars(""));
        KEY_NAME = decodeString(decodeChars(""));
        KEY_HOST_NAME = decodeString(decodeChars(""));
        KEY_LICENSE_TYPE = decodeString(decodeChars(""));
        KEY_CODEBASE_ID = decodeString(decodeChars(""));
        KEY_LICENSE = decodeString(decodeChars(""));
        KEY_PURCHASE_OPTION = decodeString(decodeChars(""));
        KEY_FLAG_A = decodeString(decodeChars(""));
        KEY_CODEBASE_VERSION = decodeString(decodeChars(""));
        KEY_PRODUCT_ID = decodeString(decodeChars(""));
        KEY_FLAG_B = decodeString(decodeChars(""));
        KEY_CODEBASE_DATE = decodeString(decodeChars(""));
        ERROR_DATA[15] = decodeString(decodeChars(""));
        ERROR_DATA[3] = decodeString(decodeChars(""));
        ERROR_DATA[2] = decodeString(decodeChars(""));
        ERROR_DATA[0] = decodeString(decodeChars(""));
        ERROR_DATA[20] = decodeString(decodeChars(""));
        ERROR_DATA[1] = decodeString(decodeChars(""));
        ERROR_DATA[9] = decodeString(decodeChars(""));
        ERROR_DATA[12] = decodeString(decodeChars(""));
        ERROR_DATA[5] = decodeString(decodeChars(""));
        ERROR_DATA[10] = decodeString(decodeChars(""));
        ERROR_DATA[4] = decodeString(decodeChars(""));
        ERROR_DATA[8] = decodeString(decodeChars(""));
        ERROR_DATA[19] = decodeString(decodeChars(""));
        ERROR_DATA[18] = decodeString(decodeChars(""));
        ERROR_DATA[17] = decodeString(decodeChars(""));
        ERROR_DATA[14] = decodeString(decodeChars(""));
        ERROR_DATA[13] = decodeString(decodeChars(""));
        ERROR_DATA[11] = decodeString(decodeChars(""));
        ERROR_DATA[16] = decodeString(decodeChars(""));
        ERROR_DATA[7] = decodeString(decodeChars(""));
        ERROR_DATA[6] = decodeString(decodeChars(""));
        STRINGS = ERROR_DATA;
    }
}
