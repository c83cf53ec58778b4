/*
 * Checks the connection pool behind HttpURLConnection against a loopback server. Releasing with 1
 * keeps a connection for the next request to the same server, and releasing with 0 closes it. An
 * idle pooled connection is closed by the manager once the shared timeout passes.
 */
package com.valtano.http;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;

import org.junit.jupiter.api.Test;

class HttpConnectionManagerTest {

    /**
     * Connecting attaches a pooled connection, so getConnection has something to return before any
     * request is sent.
     */
    private static HttpURLConnection connect(LocalServer server) throws Exception {
        HttpURLConnection request = HttpURLConnection.openConnection(new URL(server.url("/")));
        request.connect();
        return request;
    }

    @Test
    void aKeptConnectionServesTheNextRequestAndADroppedOneCloses() throws Exception {
        try (LocalServer server = new LocalServer(null)) {
            HttpURLConnection first = connect(server);
            HttpConnection connection = first.getConnection();
            first.releaseConnection(1);

            HttpURLConnection second = connect(server);
            // The second request reuses the very object kept by the first release.
            assertSame(connection, second.getConnection());
            second.releaseConnection(0);
            assertFalse(connection.isConnected());

            HttpURLConnection third = connect(server);
            // After the close, a new connection is made instead of reusing the closed one.
            assertNotSame(connection, third.getConnection());
            third.disconnect();
        }
    }

    @Test
    void theReaperClosesAConnectionLeftIdle() throws Exception {
        HttpConnectionParams params = HttpURLConnection.getConnectionManager().params;
        int timeout = params.timeout;
        // The params belong to the static connection manager, so the timeout is shortened to 100
        // ms here and restored in finally for the other tests.
        params.timeout = 100;
        try (LocalServer server = new LocalServer(null)) {
            HttpURLConnection request = connect(server);
            HttpConnection connection = request.getConnection();
            request.releaseConnection(1);
            // Polls up to 100 times at 50 ms, about 5 seconds, before the asserts decide.
            for (int i = 0; i < 100 && connection.pool.contains(connection); i++)
                Thread.sleep(50);
            assertFalse(connection.pool.contains(connection));
            assertTrue(connection.state == HttpConnection.STATE_CLOSED);
        } finally {
            params.timeout = timeout;
        }
    }
}
