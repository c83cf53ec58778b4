/*
 * Runs reportBug against a local port and with one argument empty, checking how it fails rather
 * than what it sends.
 */
package com.valtano.util;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ProtocolException;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class FogBugzReportTest {

    @Test
    void reportBugStopsAtTheRequestMethodBeforeTheServer() throws Exception {
        // Port 0 lets the system pick a free port, and the open socket means a listener exists
        // there. The test still expects a ProtocolException as the wrapped cause, raised while the
        // connection is being set up.
        try (ServerSocket server = new ServerSocket(0)) {
            String url = "http://localhost:" + server.getLocalPort() + "/report";
            HttpResponseException e = assertThrows(HttpResponseException.class,
                    () -> FogBugzReport.reportBug(url, "user", "project", "area", null, false, null,
                            "a b&c", null));
            assertInstanceOf(ProtocolException.class, e.getCause());
        }
    }

    @Test
    void reportBugRequiresItsArguments() {
        // An empty eighth argument is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> FogBugzReport.reportBug("http://localhost/", "user", "project", "area", null, false,
                        null, "", null));
    }
}
