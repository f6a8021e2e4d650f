// Stand-in for the host workbench; not the host's code.
package org.knime.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.knime.core.node.NodeLogger;

/**
 * Browser stand-in: instead of opening a browser window it requests the address on a background thread, following
 * redirects like a browser would (so a sign-in page that redirects to a local listener reaches it), and logs what
 * it opened.
 */
public final class DesktopUtil {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(DesktopUtil.class);

    private static final int MAX_REDIRECTS = 20;

    private DesktopUtil() {
    }

    /**
     * Opens the address; returns at once, like handing it to a browser.
     *
     * @param url the address
     */
    public static void browse(final URL url) {
        final Thread t = new Thread(() -> open(url), "Browser");
        t.setDaemon(true);
        t.start();
    }

    private static void open(final URL start) {
        URL url = start;
        try {
            for (int i = 0; i <= MAX_REDIRECTS; i++) {
                final HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                // redirects are followed here, also between http and https
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(30_000);
                conn.setReadTimeout(120_000);
                final int code = conn.getResponseCode();
                final String location = conn.getHeaderField("Location");
                try (InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
                    if (in != null) {
                        in.readAllBytes();
                    }
                }
                conn.disconnect();
                if (code >= 300 && code < 400 && location != null) {
                    LOGGER.debug("Browser: " + url + " redirects (" + code + ") to " + location);
                    url = new URL(url, location);
                } else {
                    LOGGER.info("Browser opened " + url + " (HTTP " + code + ")");
                    return;
                }
            }
            LOGGER.warn("Browser: too many redirects, stopped at " + url);
        } catch (IOException | ClassCastException e) {
            LOGGER.warn("Browser could not open " + url + ": " + e.getMessage(), e);
        }
    }
}
