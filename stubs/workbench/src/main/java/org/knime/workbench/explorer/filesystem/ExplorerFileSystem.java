// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.filesystem;

import java.net.URI;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.provider.FileSystem;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.view.AbstractContentProvider;

/**
 * The file system of the explorer: URIs "knime://&lt;mount ID&gt;/&lt;path&gt;" are resolved through the mount
 * table to the items of the mounted content providers.
 */
public class ExplorerFileSystem extends FileSystem {

    /** The URI scheme of explorer items. */
    public static final String SCHEME = "knime";

    /** The file system instance. */
    public static final ExplorerFileSystem INSTANCE = new ExplorerFileSystem();

    private static final String INVALID_CHARS = "\\/:*?\"<>|";

    private ExplorerFileSystem() {
        initialize(SCHEME);
    }

    /**
     * {@inheritDoc} Items of mounts that are not mounted resolve to a store that does not exist.
     */
    @Override
    public IFileStore getStore(final URI uri) {
        if (SCHEME.equalsIgnoreCase(uri.getScheme())) {
            AbstractContentProvider provider = ExplorerMountTable.getMountedContent().get(uri.getHost());
            if (provider != null) {
                AbstractExplorerFileStore store = provider.getFileStore(uri);
                if (store != null) {
                    return store;
                }
            }
        }
        return EFS.getNullFileSystem().getStore(uri);
    }

    /**
     * Checks whether a name may be used for an explorer item.
     *
     * @param name the name
     * @return an error message or null if the name is valid
     */
    public static String validateFilename(final String name) {
        if ((name == null) || name.trim().isEmpty()) {
            return "Please enter a name.";
        }
        for (char c : name.toCharArray()) {
            if ((INVALID_CHARS.indexOf(c) >= 0) || Character.isISOControl(c)) {
                return "The name must not contain the character '" + c + "' (nor any of " + INVALID_CHARS + ").";
            }
        }
        if (name.endsWith(".") || (name.trim().length() != name.length())) {
            return "The name must not start or end with a blank and must not end with a dot.";
        }
        return null;
    }
}
