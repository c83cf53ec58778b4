/*
 * Sends requests through HttpURLConnection to LocalServer instances and checks the bytes they
 * receive. The cases cover GET with headers, POST with a body, a proxy, a port with no listener, a
 * read timeout and TLS. One case calls readResponse directly to check that a failed read gives the
 * connection back.
 */
package com.valtano.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.InetAddress;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

class HttpRequestConnectionTest {

    private static final String REPLY = "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok";

    // The status line's prefix is hidden, so reading the reply fails: the
    // tests look at what reached the server
    private static void send(HttpURLConnection connection) {
        // Any error is swallowed, because only what the server recorded is asserted.
        try {
            connection.getResponseCode();
        } catch (Throwable expected) {
            // the reply cannot be parsed
        }
    }

    @Test
    void getAndPostReachTheServerWithTheirHeadersAndBody() throws Exception {
        try (LocalServer server = new LocalServer(REPLY)) {
            HttpURLConnection get = HttpURLConnection.openConnection(new URL(server.url("/a?b=1")));
            get.setRequestProperty("X-Test", "one");
            send(get);
            String request = server.request(0);
            assertTrue(request.startsWith("GET "), request);
            assertTrue(request.contains("/a?b=1"), request);
            // Headers set by the caller come before the Accept and Host headers the request adds.
            assertTrue(request.contains("X-Test: one\r\nAccept: */*\r\nHost: localhost"), request);
            // A GET ends with the keep-alive header and the blank line, with no body after it.
            assertTrue(request.endsWith("Connection: keep-alive\r\n\r\n"), request);

            HttpURLConnection post = HttpURLConnection.openConnection(new URL(server.url("/form")));
            post.setRequestMethod("POST");
            post.setDoOutput(true);
            post.getOutputStream().write("k=v&x=y".getBytes());
            send(post);
            request = server.request(1);
            assertTrue(request.startsWith("POST "), request);
            // The length is taken from the 7 bytes written to the output stream.
            assertTrue(request.contains("Content-Length: 7\r\n"), request);
            assertTrue(request.endsWith("\r\n\r\nk=v&x=y"), request);
        }
    }

    @Test
    void aResponseThatCannotBeReadGivesTheConnectionBack() throws Exception {
        try (LocalServer server = new LocalServer(REPLY)) {
            HttpRequestConnection request = (HttpRequestConnection) HttpURLConnection.openConnection(
                    new URL(server.url("/")));
            request.connect();
            HttpConnection connection = request.getConnection();
            assertThrows(RuntimeException.class, request::readResponse);
            // A cleared owner thread shows the failed read released the connection.
            assertNull(connection.ownerThread);
        }
    }

    @Test
    void aProxiedRequestGoesToTheProxyAndNamesTheHost() throws Exception {
        try (LocalServer proxy = new LocalServer(REPLY)) {
            // The ".invalid" origin host is never contacted; the connection goes to the proxy on
            // localhost.
            HttpURLConnection get = HttpURLConnection.openConnection(new URL("http://origin.invalid:8080/p"));
            get.setConnectionProxyHost("localhost");
            get.setConnectionProxyPort(proxy.socket.getLocalPort());
            send(get);
            String request = proxy.request(0);
            // Through a proxy, the request line carries the absolute URL, including the origin
            // host.
            assertTrue(request.startsWith("GET http"), request);
            assertTrue(request.contains("origin.invalid"), request);
            assertTrue(request.contains("Proxy-Connection: keep-alive\r\n"), request);
        }
    }

    @Test
    void aPortWhereNothingListensRefusesTheConnection() throws Exception {
        int port;
        // Binding port 0 and closing the socket yields a local port with no listener.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        HttpURLConnection get = HttpURLConnection.openConnection(new URL("http://127.0.0.1:" + port + "/"));
        assertThrows(ConnectException.class, get::getResponseCode);
    }

    @Test
    void theTimeoutAbortsARequestThatGetsNoAnswerWithoutTryingAgain() throws Exception {
        try (LocalServer silent = new LocalServer(null)) {
            HttpURLConnection get = HttpURLConnection.openConnection(new URL(silent.url("/slow")));
            // The silent server records the request but never answers, so only the 500 ms timeout
            // can end the wait.
            get.setTimeout(500);
            long start = System.currentTimeMillis();
            assertThrows(IOException.class, get::getResponseCode);
            assertTrue(System.currentTimeMillis() - start < 5000);
            assertTrue(get.timeoutOccurred);
            // The pause gives a retry time to reach the server. One recorded connection means the
            // request was sent only once.
            Thread.sleep(500);
            assertEquals(1, silent.received.size());
        }
    }

    @Test
    void anHttpsRequestWithAHostnameVerifierGoesOutOverTls() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The same PKCS12 store serves as the server's key material and as the client's trust
        // anchors, so the handshake succeeds with the certificate in the resource.
        keys.load(getClass().getResourceAsStream("/localhost.p12"), "testpass".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "testpass".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

        try (LocalServer server = new LocalServer(REPLY,
                tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress()))) {
            HttpURLConnection get = HttpURLConnection.openConnection(
                    new URL("https://localhost:" + server.socket.getLocalPort() + "/secure?x=1"));
            get.setSSLSocketFactory(tls.getSocketFactory());
            // The verifier accepts any host name, so the test does not depend on the names in the
            // certificate.
            get.setHostnameVerifier((hostname, session) -> true);
            send(get);
            String request = server.request(0);
            assertTrue(request.startsWith("GET "), request);
            assertTrue(request.contains("/secure?x=1"), request);
        }
    }
}
