package com.talbetia.enterprise.server.util;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Provides helper methods for client type header generation and verification.
 */
public final class ClientTypeHeader {
    /**
     * One generator serves both overloads; the salt only has to differ between headers, and three
     * random bytes give 16,777,216 possible values.
     */
    private static final Random SALTER = new SecureRandom();

    /** Header key for the client type header. */
    public static final String CLIENT_TYPE_HEADER = "X-KNIME-Client-Type";

    /**
     * Holds only static helpers and is never instantiated.
     */
    private ClientTypeHeader() {
        // prohibits external instantiations
    }

    /**
     * Returns an value for the client type header from the given key name, request path, and shared key.
     *
     * @param keyName name of the key
     * @param requestPath the request path
     * @param key the shared key, must be 16 bytes long
     * @return the value of the client type header
     */
    public static String getClientTypeHeader(final String keyName, final String requestPath, final byte[] key) {
        // AES also accepts 24- and 32-byte keys, but this overload admits only 16-byte keys
        // (AES-128). The Key overload does no such check.
        if ((key.length != 16)) {
            throw new IllegalArgumentException("Illegal key length, must be 16 bytes but is " + key.length + " bytes");
        }

        // Three bytes encode to exactly four Base64 characters with no '=' padding. Neither the
        // salt nor the secret can contain ':', so a reader can split the value on the last two
        // colons. A key name that itself contains ':' must be handled by the caller.
        final var salt = new byte[3];
        SALTER.nextBytes(salt);

        // The value has the form keyName:salt:secret. It is bound to this request path and to the
        // current two-minute period at offset 0.
        return keyName + ":" //
            + Base64.getEncoder().encodeToString(salt) + ":" //
            + computeSecret(salt, requestPath, new SecretKeySpec(key, "AES"), 0, ZonedDateTime.now());
    }

    /**
     * Returns an value for the client type header from the given key name, request path, and shared key.
     *
     * @param keyName name of the key
     * @param requestPath the request path
     * @param key the shared key
     * @return the value of the client type header
     */
    public static String getClientTypeHeader(final String keyName, final String requestPath, final Key key) {
        // The key is not checked here. An unusable key fails in Cipher.init and surfaces as
        // IllegalArgumentException.
        final var salt = new byte[3];
        SALTER.nextBytes(salt);

        return keyName + ":" //
            + Base64.getEncoder().encodeToString(salt) + ":" //
            + computeSecret(salt, requestPath, key, 0, ZonedDateTime.now());
    }

    /**
     * Returns a stream of potential secrets. It returns the secret of the current two-minute timeframe followed by
     * the secrets of the neighbouring timeframes, alternating between later and earlier ones.
     *
     * @param salt the salt provided by the client type header value
     * @param requestPath the request path and query of the HTTP request
     * @param key the shared key
     * @return a stream of potential secrets
     */
    public static Stream<String> getPotentialSecrets(final String salt, final String requestPath, final Key key) {
        // The server clock decides the period, so a client clock that is off by more than the
        // candidate window yields no matching secret.
        return getPotentialSecrets(salt, requestPath, key, ZonedDateTime.now());
    }

    /**
     * Returns a stream of potential secrets. It returns the secret of the two-minute timeframe of the base time
     * followed by the secrets of the neighbouring timeframes, alternating between later and earlier ones.
     *
     * @param salt the salt provided by the client type header value
     * @param requestPath the request path and query of the HTTP request
     * @param key the shared key
     * @param baseTime base time for determining the needed candidate
     * @return a stream of potential secrets
     */
    public static Stream<String> getPotentialSecrets(final String salt, final String requestPath, final Key key,
        final ZonedDateTime baseTime) {

        // Decoding runs eagerly, so malformed Base64 throws IllegalArgumentException here, before
        // any candidate is computed.
        final var saltBytes = Base64.getDecoder().decode(salt);

        var it = new Iterator<String>() {

            // timeframe offset of the next secret, stops once it reaches 5
            private int m_nextOffset = 0;

            @Override
            public boolean hasNext() {
                // The offset passes 4 and -4 before it reaches 5, so exactly nine candidates are
                // produced. At 120 seconds per period this covers roughly eight minutes either
                // side of the base time.
                return (m_nextOffset < 5);
            }

            @Override
            public String next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                // The secret is computed before the offset advances, so the first candidate always
                // uses offset 0.
                var next = computeSecret(saltBytes, requestPath, key, m_nextOffset, baseTime);
                // alternate between positive and negative offsets: {0, 1, -1, 2, -2, 3, -3, 4, -4}
                if (m_nextOffset <= 0) {
                    // Only non-positive offsets step further out before the sign flips. For
                    // example 0 becomes -1 then 1, 1 becomes -1, and -1 becomes -2 then 2.
                    m_nextOffset--;
                }
                m_nextOffset *= -1;
                return next;
            }
        };

        // Candidates are computed lazily, so a consumer that stops at the first match skips the
        // rest. The stream is sequential because the iterator keeps mutable offset state.
        return StreamSupport.stream(
            Spliterators.spliteratorUnknownSize(it, Spliterator.ORDERED | Spliterator.IMMUTABLE), false);
    }

    private static String computeSecret(final byte[] salt, final String requestPath, final Key key,
        final int timestampOffset, final ZonedDateTime baseTime) {
        try {
            // Integer division floors positive values into 120-second periods. For example
            // 1,000,000,000,000 ms gives 1,000,000,000 s, then period 8,333,333; offset -1 gives
            // 8,333,332.
            var timestamp = Instant.from(baseTime).toEpochMilli() //
                    // convert to seconds
                    / 1000 //
                    // two minute period
                    / 120 //
                    + timestampOffset;
            // message is request path (path+query) @ timestamp
            var message = requestPath + "@" + timestamp;
            // hash and encrypt to get final secret
            var keyHash = DigestUtils.md5(message);
            // ECB uses no IV, so the same salt, path, period and key always encrypt to the same
            // bytes. A verifier depends on that to recompute and compare the secret.
            var cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // The return value of update is not used. This works only while the salt stays shorter
            // than one 16-byte AES block: three bytes stay buffered and are encrypted together
            // with the hash by doFinal.
            cipher.update(salt);
            // 3 salt bytes plus the 16-byte MD5 hash make 19 bytes, which PKCS5 pads to 32 bytes
            // of ciphertext (44 Base64 characters). The 22 kept characters carry 132 bits: the
            // whole first block and four bits of the second.
            var encryptedKeyHash = cipher.doFinal(keyHash);
            // return the first 22 characters of the Base64 encoded secret
            return Base64.getEncoder().encodeToString(encryptedKeyHash).substring(0, 22);
        } catch (BadPaddingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
                | IllegalBlockSizeException ex) {
            // Checked crypto exceptions become unchecked. A key that AES rejects therefore reaches
            // callers of both overloads, and of the stream, as IllegalArgumentException.
            throw new IllegalArgumentException(ex);
        }
    }

}
