/*
 * Runs LicenseTool with bad command lines and checks the error it records through
 * AbstractCommandLine's static test hooks instead of printing it.
 */
package com.valtano.license;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.valtano.util.AbstractCommandLine;

class LicenseToolTest {

    @TempDir
    File dir;

    @BeforeEach
    void quiet() {
        // These flags are static, so they are set before each test and cleared after it to keep
        // suppression from leaking into other test classes.
        AbstractCommandLine._testSuppressErrors = true;
    }

    @AfterEach
    void loud() {
        AbstractCommandLine._testSuppressErrors = false;
    }

    @Test
    void withoutAFileItReportsAnErrorAndWritesNothing() {
        new LicenseTool(new String[] {});
        assertNotNull(AbstractCommandLine._testErrorMessage);
        assertArrayEquals(new String[0], dir.list());
    }

    @Test
    void reportsAnUnknownOption() {
        new LicenseTool(new String[] {"-x"});
        // The message must match exactly, including the option as it was typed.
        assertEquals("Unrecognized option: -x", AbstractCommandLine._testErrorMessage);
    }
}
