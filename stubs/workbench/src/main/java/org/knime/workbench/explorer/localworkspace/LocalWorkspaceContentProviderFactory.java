// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.localworkspace;

import java.io.File;

import org.eclipse.swt.graphics.Image;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.core.util.ImageRepository.SharedImages;
import org.knime.workbench.explorer.view.AbstractContentProviderFactory;

/**
 * The mount type of the local workspace: a folder on the local disk. Its saved state is the folder's path.
 */
public class LocalWorkspaceContentProviderFactory extends AbstractContentProviderFactory {

    /** The ID of the mount type. */
    public static final String ID = "explorer.localworkspace";

    /** The mount ID proposed for the local workspace. */
    public static final String DEFAULT_MOUNT_ID = "LOCAL";

    /** {@inheritDoc} */
    @Override
    public String getID() {
        return ID;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return "Local Workspace";
    }

    /** {@inheritDoc} */
    @Override
    public Image getImage() {
        return ImageRepository.getIconImage(SharedImages.Folder);
    }

    /** {@inheritDoc} */
    @Override
    public boolean multipleInstances() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public String getDefaultMountID() {
        return DEFAULT_MOUNT_ID;
    }

    /** {@inheritDoc} The workspace is the folder "workspace" in the user's home directory. */
    @Override
    public LocalWorkspaceContentProvider createContentProvider(final String mountID) {
        return createContentProvider(mountID,
            new File(System.getProperty("user.home"), "workspace").getAbsolutePath());
    }

    /** {@inheritDoc} The content is the path of the workspace folder; it is created if missing. */
    @Override
    public LocalWorkspaceContentProvider createContentProvider(final String mountID, final String content) {
        File root = new File(content);
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IllegalArgumentException("Cannot create the workspace folder " + root);
        }
        return new LocalWorkspaceContentProvider(this, mountID, root);
    }
}
