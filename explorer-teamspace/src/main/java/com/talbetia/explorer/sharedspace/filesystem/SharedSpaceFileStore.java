package com.talbetia.explorer.sharedspace.filesystem;

import java.io.File;

import org.knime.workbench.explorer.filesystem.LocalExplorerFileStore;

/**
 * An item of a shared space: a file or directory below the shared folder, addressed by the mount ID and its path
 * relative to that folder. Children and parents stay shared space items; the parent of the root is null.
 */
public class SharedSpaceFileStore extends LocalExplorerFileStore {

    /**
     * @param mountID the mount ID of the shared space
     * @param fullPath the path of the item relative to the shared folder, starting with "/"
     * @param file the file or directory on disk
     */
    public SharedSpaceFileStore(final String mountID, final String fullPath, final File file) {
        super(mountID, fullPath, file);
    }

    /** {@inheritDoc} */
    @Override
    public SharedSpaceFileStore getChild(final String name) {
        // The child path and the child file are built from the same name, so they always point at
        // the same item.
        return new SharedSpaceFileStore(getMountID(), childPath(name), new File(toLocalFile(), name));
    }

    /** {@inheritDoc} */
    @Override
    public SharedSpaceFileStore getParent() {
        // At the shared folder itself there is no parent path, so navigation never climbs above
        // the shared folder.
        String parentPath = parentPath();
        if (parentPath == null) {
            return null;
        }
        // The parent file is derived from this item's file, one level up, matching parentPath.
        return new SharedSpaceFileStore(getMountID(), parentPath, toLocalFile().getParentFile());
    }
}
