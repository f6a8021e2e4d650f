// Stand-in for the host workbench; not the host's code.
package org.knime.workbench.ui.util;

/**
 * Tells the versions of the servers the workbench knows.
 */
public interface IRegisteredServerInfoService {

    /**
     * Versions of a server and its executors.
     */
    interface ServerAndExecutorVersions {
    }
}
