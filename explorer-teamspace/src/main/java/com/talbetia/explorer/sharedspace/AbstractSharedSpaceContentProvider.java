package com.talbetia.explorer.sharedspace;

import com.talbetia.explorer.sharedspace.filesystem.SharedSpaceFileStore;

import java.io.File;
import java.nio.file.Path;

import org.knime.workbench.explorer.view.AbstractContentProvider;

/**
 * Content of a folder shared through the file system. Its items are {@link SharedSpaceFileStore}s below the folder
 * returned by {@link #getRoot()}; they are browsed, copied, moved and deleted like the items of the local
 * workspace.
 */
public abstract class AbstractSharedSpaceContentProvider extends AbstractContentProvider {

    /**
     * @param factory the factory that created this provider
     * @param mountID the mount ID of the shared space
     */
    protected AbstractSharedSpaceContentProvider(final AbstractSharedSpaceContentProviderFactory factory,
        final String mountID) {
        super(factory, mountID);
    }

    /**
     * The folder that holds the content of the shared space.
     *
     * @return the root directory
     */
    protected abstract File getRoot();

    /**
     * {@inheritDoc}
     *
     * @throws IllegalArgumentException if the path leads out of the shared folder
     */
    @Override
    public SharedSpaceFileStore getFileStore(final String fullPath) {
        // A null or empty path means the root, and backslashes become slashes, so "\a\b" and
        // "/a/b" name the same item.
        String path = ((fullPath == null) || fullPath.isEmpty()) ? "/" : fullPath.replace('\\', '/');
        Path root = getRoot().getAbsoluteFile().toPath().normalize();
        // Leading slashes are stripped so that resolve treats the path as relative to the root.
        // Normalizing afterwards collapses "..", so "/a/../../x" lands outside the root and is
        // rejected below.
        Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(root)) {
            throw new IllegalArgumentException("The path " + fullPath + " is not inside the shared folder " + root);
        }
        // Relativizing the root against itself gives an empty path, so the root item gets the path
        // "/".
        return new SharedSpaceFileStore(getMountID(), "/" + root.relativize(file).toString().replace('\\', '/'),
            file.toFile());
    }
}
