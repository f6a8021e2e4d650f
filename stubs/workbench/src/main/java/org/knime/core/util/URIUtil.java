// Stand-in for the host workbench; not the host's code.
package org.knime.core.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

/**
 * URI helpers.
 */
public final class URIUtil {

    private static final String ALLOWED = "-._~:/?#[]@!$&'()*+,;=%";

    private URIUtil() {
    }

    /**
     * Makes a URI from a string that may hold characters a URI does not allow (spaces, non-ASCII...): those are
     * percent-encoded as UTF-8, everything else is kept.
     *
     * @param s the string
     * @return the URI, or empty if it is still not valid
     */
    public static Optional<URI> createEncodedURI(final String s) {
        final StringBuilder b = new StringBuilder();
        for (final byte c : s.getBytes(StandardCharsets.UTF_8)) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || ALLOWED.indexOf(c) >= 0) {
                b.append((char)c);
            } else {
                b.append('%').append(String.format("%02X", c & 0xFF));
            }
        }
        try {
            return Optional.of(new URI(b.toString()));
        } catch (URISyntaxException e) {
            return Optional.empty();
        }
    }
}
