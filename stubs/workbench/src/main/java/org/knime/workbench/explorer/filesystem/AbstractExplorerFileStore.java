// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.filesystem;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.IFileSystem;
import org.eclipse.core.filesystem.provider.FileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.DeletionConfirmationResult;

/**
 * An item of the explorer tree, addressed by the mount ID of its content provider and its full path in that mount.
 */
public abstract class AbstractExplorerFileStore extends FileStore {

    private final String m_mountID;

    private final String m_fullPath;

    /**
     * @param mountID the mount ID of the content provider the item belongs to
     * @param fullPath the path of the item within the mount, starting with "/"
     */
    protected AbstractExplorerFileStore(final String mountID, final String fullPath) {
        m_mountID = mountID;
        m_fullPath = normalize(fullPath);
    }

    private static String normalize(final String path) {
        if ((path == null) || path.isEmpty()) {
            return "/";
        }
        String p = path.replace('\\', '/');
        if (!p.startsWith("/")) {
            p = "/" + p;
        }
        while ((p.length() > 1) && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    /** @return the mount ID of the content provider this item belongs to */
    public String getMountID() {
        return m_mountID;
    }

    /** @return the path of the item within its mount, starting with "/" */
    public String getFullName() {
        return m_fullPath;
    }

    /** @return the mount ID followed by ":" and the full path, e.g. "LOCAL:/group/flow" */
    public String getMountIDWithFullPath() {
        return getMountID() + ":" + getFullName();
    }

    /** @return the content provider currently mounted under this item's mount ID, or null */
    public AbstractContentProvider getContentProvider() {
        return ExplorerMountTable.getMountedContent().get(getMountID());
    }

    /** {@inheritDoc} The last segment of the full path; the empty string for the root. */
    @Override
    public String getName() {
        String path = getFullName();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Builds the full path of a child.
     *
     * @param name the name of the child
     * @return the full path of the child
     */
    protected String childPath(final String name) {
        return "/".equals(getFullName()) ? "/" + name : getFullName() + "/" + name;
    }

    /** @return the full path of the parent or null for the root */
    protected String parentPath() {
        String path = getFullName();
        if ("/".equals(path)) {
            return null;
        }
        int idx = path.lastIndexOf('/');
        return (idx <= 0) ? "/" : path.substring(0, idx);
    }

    /** {@inheritDoc} */
    @Override
    public abstract AbstractExplorerFileInfo fetchInfo();

    /** {@inheritDoc} */
    @Override
    public AbstractExplorerFileInfo fetchInfo(final int options, final IProgressMonitor monitor)
            throws CoreException {
        return fetchInfo();
    }

    /** {@inheritDoc} */
    @Override
    public abstract AbstractExplorerFileStore getChild(String name);

    /** {@inheritDoc} */
    @Override
    public abstract AbstractExplorerFileStore getParent();

    /** {@inheritDoc} */
    @Override
    public AbstractExplorerFileStore[] childStores(final int options, final IProgressMonitor monitor)
            throws CoreException {
        String[] names = childNames(options, monitor);
        List<AbstractExplorerFileStore> result = new ArrayList<>(names.length);
        for (String name : names) {
            result.add(getChild(name));
        }
        return result.toArray(new AbstractExplorerFileStore[result.size()]);
    }

    /** {@inheritDoc} The URI has the scheme "knime", the mount ID as host and the full path as path. */
    @Override
    public URI toURI() {
        try {
            return new URI(ExplorerFileSystem.SCHEME, getMountID(), getFullName(), null);
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Cannot build the URI of " + getMountIDWithFullPath(), e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public IFileSystem getFileSystem() {
        return ExplorerFileSystem.INSTANCE;
    }

    /**
     * Deletes the item after the user confirmed it through the content provider.
     *
     * @param confirmation the result of {@link AbstractContentProvider#confirmDeletion}
     * @param monitor a progress monitor, may be null
     * @throws CoreException if the deletion fails
     */
    public void delete(final DeletionConfirmationResult confirmation, final IProgressMonitor monitor)
            throws CoreException {
        delete(EFS.NONE, monitor);
    }

    /** Drops cached information about the item so the next query reads it again. */
    public void refresh() {
        // nothing is cached by default
    }

    /** @return the store of the underlying file system that holds the item's content */
    public IFileStore getNativeFilestore() {
        return this;
    }

    /**
     * @param store an item, may be null
     * @return true if the item is a workflow
     */
    public static boolean isWorkflow(final AbstractExplorerFileStore store) {
        return (store != null) && store.fetchInfo().isWorkflow();
    }

    /**
     * @param store an item, may be null
     * @return true if the item is a workflow group
     */
    public static boolean isWorkflowGroup(final AbstractExplorerFileStore store) {
        return (store != null) && store.fetchInfo().isWorkflowGroup();
    }

    /**
     * @param store an item, may be null
     * @return true if the item is a template
     */
    public static boolean isWorkflowTemplate(final AbstractExplorerFileStore store) {
        return (store != null) && store.fetchInfo().isWorkflowTemplate();
    }

    /**
     * @param store an item, may be null
     * @return true if the item is a metanode
     */
    public static boolean isMetaNode(final AbstractExplorerFileStore store) {
        return (store != null) && store.fetchInfo().isMetaNode();
    }

    /**
     * @param store an item, may be null
     * @return true if the item is a node
     */
    public static boolean isNode(final AbstractExplorerFileStore store) {
        return (store != null) && store.fetchInfo().isNode();
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (obj.getClass() != getClass())) {
            return false;
        }
        AbstractExplorerFileStore other = (AbstractExplorerFileStore)obj;
        return m_fullPath.equals(other.m_fullPath)
                && ((m_mountID == null) ? (other.m_mountID == null) : m_mountID.equals(other.m_mountID));
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        return ((m_mountID == null) ? 0 : m_mountID.hashCode()) * 31 + m_fullPath.hashCode();
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return getMountIDWithFullPath();
    }
}
