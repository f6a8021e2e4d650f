// Stand-in for the host workbench; not the host's code.
package org.knime.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.knime.core.node.KNIMEConstants;
import org.knime.core.node.NodeLogger;

/**
 * Records when the hub was last used, in hub-statistics.properties in the workbench home directory.
 */
public final class HubStatistics {

    /** Key: time of the last hub sign-in. */
    public static final String LAST_KNIME_HUB_LOGIN = "lastHubLogin";

    /** Key: time of the last upload to the hub. */
    public static final String LAST_KNIME_HUB_UPLOAD = "lastHubUpload";

    private static final NodeLogger LOGGER = NodeLogger.getLogger(HubStatistics.class);

    private HubStatistics() {
    }

    /**
     * @param key the key
     * @param value the value
     */
    public static synchronized void storeKnimeHubStat(final String key, final String value) {
        final Path file = Paths.get(KNIMEConstants.getKNIMEHomeDir(), "hub-statistics.properties");
        final Properties props = new Properties();
        try {
            if (Files.isRegularFile(file)) {
                try (InputStream in = Files.newInputStream(file)) {
                    props.load(in);
                }
            }
            props.setProperty(key, value);
            try (OutputStream out = Files.newOutputStream(file)) {
                props.store(out, null);
            }
        } catch (IOException e) {
            LOGGER.warn("Could not store hub statistics in " + file + ": " + e.getMessage(), e);
        }
    }
}
