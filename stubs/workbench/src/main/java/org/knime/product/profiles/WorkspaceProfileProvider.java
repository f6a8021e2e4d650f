// Stand-in for the host workbench; not the host's code.
package org.knime.product.profiles;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.knime.core.node.KNIMEConstants;

/**
 * Profile settings of the workspace.
 */
public final class WorkspaceProfileProvider {

    /** The file holding the workspace's profile settings (properties), in the workbench home directory. */
    public static final Path SETTINGS_FILE =
        Paths.get(KNIMEConstants.getKNIMEHomeDir(), "workspace-profiles.properties");

    private WorkspaceProfileProvider() {
    }
}
