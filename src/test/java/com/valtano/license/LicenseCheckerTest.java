/*
 * Checks that LicenseChecker grants no license from a configuration whose license file holds an
 * arbitrary key line, and that a license built from a bare configuration refuses to be saved. Both
 * tests share the inner Config. Config answers every LicenseConfig query with a fixed value and
 * puts the license file in the per-test temporary directory, so a file written by one test is
 * never seen by another.
 */
package com.valtano.license;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseCheckerTest {

    @TempDir
    File dir;

    /** The configuration a licensed product hands in. */
    class Config implements LicenseConfig {
        boolean allowRegister;
        String key;

        public String buildLicenseText(LicenseChecker checker, LicenseInfo license, int licenseType,
                int hostId, String errorTitle, String message) {
            // Returns whatever key the test set, or null when it was left unset, whatever the
            // other arguments are.
            return key;
        }
        public boolean isAllowRegister() { return allowRegister; }
        public boolean isAllowEval() { return false; }
        public boolean checkLicense(LicenseChecker checker, LicenseInfo license, String errorTitle,
                boolean isWarm) { return false; }
        public String getEvalLicenseFileName() { return "eval.lic"; }
        public String getProductName() { return "product"; }
        public String getProductDescription() { return "product"; }
        public URL getLicenseUrl() {
            try {
                // Rethrowing as AssertionError makes a malformed file URL fail the test instead of
                // handing the checker a null URL.
                return getLicenseFile().toURI().toURL();
            } catch (MalformedURLException e) {
                throw new AssertionError(e);
            }
        }
        public File getLicenseFile() { return new File(dir, "product.lic"); }
        public String getProxyHost() { return null; }
        public int getProxyPort() { return -1; }
        public int getLicenseType() { return 1; }
        public String getLicenseName() { return "name"; }
        public int getCodeBaseId() { return 1; }
        public String getCodeBaseVersion() { return null; }
        public Date getCodeBaseDate() { return null; }
        public int getProductId() { return 1; }
        public Date getExpirationDate() { return null; }
        public String getHostName() { return null; }
    }

    @Test
    void grantsNoLicenseToTheConfigurationItIsHanded() throws IOException {
        Config config = new Config();
        config.allowRegister = true;
        config.key = "key";
        try (FileWriter out = new FileWriter(config.getLicenseFile())) {
            out.write("license=AAAA\n");
        }
        // Either outcome passes: a thrown RuntimeException leaves granted null, and so does a null
        // return. Only a returned license fails the test.
        LicenseInfo granted = null;
        try {
            granted = new LicenseChecker(config).resolveLicense();
        } catch (RuntimeException refused) {
            // refused before or while reading the licence
        }
        assertNull(granted);
    }

    @Test
    void aLicenseCannotBeWrittenWithoutTheKey() {
        // This Config is left untouched, so key is null and allowRegister is false, and
        // buildLicenseText returns null. The test expects save to throw IllegalStateException.
        LicenseInfo license = LicenseFactory.fromData(new Config());
        assertThrows(IllegalStateException.class, () -> license.save(new java.io.ByteArrayOutputStream()));
    }
}
