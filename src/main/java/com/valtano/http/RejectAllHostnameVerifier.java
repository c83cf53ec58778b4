/*
 * Hostname verifier whose verify answers false for every host and session; HttpConnectionParams
 * installs it by default and passes itself as the owner.
 */
package com.valtano.http;

import javax.net.ssl.SSLSession;

/**
 * Hostname verifier that rejects every host.
 */
     class RejectAllHostnameVerifier
           implements HostnameVerifier {
               final HttpConnectionParams owner;
               RejectAllHostnameVerifier(final HttpConnectionParams owner) {
                     this.owner = owner;
               }

               public boolean verify(final String host, final SSLSession session) {
                     return false;
               }
            }
