/*
 * Builds a client type header with a 16-byte key and checks it the way a server would. The header
 * splits into three colon-separated parts. The third part must be among the candidates that
 * getPotentialSecrets derives from the second part, the path and the key.
 */
package com.talbetia.enterprise.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * The client type header the REST client signs each request with, checked as a server checks it.
 */
class ClientTypeHeaderTest {

    @Test
    void headerMatchesACandidateForTheSamePathOnly() {
        final byte[] key = "0123456789abcdef".getBytes();
        final SecretKeySpec spec = new SecretKeySpec(key, "AES");
        final String[] parts = ClientTypeHeader.getClientTypeHeader("client", "/rest/v4/repository/a", key).split(":");
        assertEquals(3, parts.length);
        assertEquals("client", parts[0]);
        // The candidates derived for the signed path must contain the third part, while those for
        // a different path must not.
        assertTrue(ClientTypeHeader.getPotentialSecrets(parts[1], "/rest/v4/repository/a", spec)
            .anyMatch(parts[2]::equals));
        assertFalse(ClientTypeHeader.getPotentialSecrets(parts[1], "/rest/v4/repository/b", spec)
            .anyMatch(parts[2]::equals));
        // A key of only 8 bytes is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ClientTypeHeader.getClientTypeHeader("c", "/", new byte[8]));
    }
}
