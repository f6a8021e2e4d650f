// Stand-in for the host workbench; not the host's code.
package org.knime.core.node;

import java.io.File;
import java.util.Locale;

import org.knime.core.util.ThreadPool;

/**
 * Constants of the workbench: its worker pool, home directory and OS name.
 */
public final class KNIMEConstants {

    /** Worker pool for calls that must not block the UI thread. */
    public static final ThreadPool GLOBAL_THREAD_POOL = new ThreadPool();

    private KNIMEConstants() {
    }

    /**
     * @return the workbench home directory (system property "workbench.home", by default ~/.workbench), created
     *         if missing
     */
    public static String getKNIMEHomeDir() {
        final File home = new File(System.getProperty("workbench.home",
            System.getProperty("user.home") + File.separator + ".workbench"));
        home.mkdirs();
        return home.getAbsolutePath();
    }

    /** @return the OS name and architecture, e.g. "linux-amd64" */
    public static String getOSVariant() {
        return (System.getProperty("os.name") + "-" + System.getProperty("os.arch")).toLowerCase(Locale.ROOT);
    }
}
