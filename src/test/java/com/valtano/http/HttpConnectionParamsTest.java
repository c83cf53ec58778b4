/*
 * Checks that HttpConnectionParams sends hosts matching the no-proxy pattern direct and other
 * hosts to the proxy host.
 */
package com.valtano.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class HttpConnectionParamsTest {

    @Test
    void hostsThatMatchTheNoProxyPatternBypassTheProxy() {
        HttpConnectionParams params = new HttpConnectionManager(new HttpConnectionParams()).params;
        params.proxyHost = "proxy.invalid";
        params.setNoProxy("LOCAL.*");
        // "LOCAL.*" matches "localhost", so the pattern is applied without regard to case.
        assertNull(params.getProxyHostFor("localhost"));
        assertEquals("proxy.invalid", params.getProxyHostFor("example.com"));
        // A pattern that does not compile is rejected when set.
        assertThrows(RuntimeException.class, () -> params.setNoProxy("a("));
    }
}
