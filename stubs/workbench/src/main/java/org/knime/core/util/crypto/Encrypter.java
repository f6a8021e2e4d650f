// Stand-in for the host workbench; not the host's code.
package org.knime.core.util.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts strings with a key given as text (AES-GCM, key from the text's SHA-256, output Base64 of
 * IV and cipher text).
 */
public class Encrypter {

    private static final int IV_LENGTH = 12;

    private final SecretKeySpec m_key;

    /**
     * @param key the key text
     * @throws GeneralSecurityException if the JVM lacks SHA-256 or AES
     */
    public Encrypter(final String key) throws GeneralSecurityException {
        final byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        m_key = new SecretKeySpec(hash, 0, 16, "AES");
    }

    /**
     * @param plain the text, may be null
     * @return the encrypted text, null for null
     * @throws GeneralSecurityException if encryption fails
     */
    public String encrypt(final String plain) throws GeneralSecurityException {
        if (plain == null) {
            return null;
        }
        final byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, m_key, new GCMParameterSpec(128, iv));
        final byte[] enc = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + enc.length).put(iv).put(enc).array());
    }

    /**
     * @param encrypted text from {@link #encrypt(String)} with the same key, may be null
     * @return the plain text, null for null
     * @throws GeneralSecurityException if the text was not encrypted with this key
     */
    public String decrypt(final String encrypted) throws GeneralSecurityException {
        if (encrypted == null) {
            return null;
        }
        final byte[] all;
        try {
            all = Base64.getDecoder().decode(encrypted);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Not an encrypted text", e);
        }
        if (all.length <= IV_LENGTH) {
            throw new GeneralSecurityException("Not an encrypted text");
        }
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, m_key, new GCMParameterSpec(128, all, 0, IV_LENGTH));
        return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
