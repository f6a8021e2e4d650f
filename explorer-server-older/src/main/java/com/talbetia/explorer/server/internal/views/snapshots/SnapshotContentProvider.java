/*
 * Supplies the snapshot viewer with its rows from a file store input. For a workflow group the top
 * level lists the group's workflows, data files, templates and metanodes, and each of those
 * expands to its snapshots; for any other item the top level is that item's snapshots directly.
 * Snapshots are found by reading each child's native file store info and keeping children whose
 * info is a KnimeRemoteSnapshotInfo, each wrapped in a SnapshotContentElement that remembers the
 * item it came from so getParent can walk back up. The provider keeps no state, so each call reads
 * the children again.
 */
package com.talbetia.explorer.server.internal.views.snapshots;

import com.talbetia.enterprise.client.filesystem.KnimeRemoteSnapshotInfo;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileInfo;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.view.IFileStoreProvider;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

class SnapshotContentProvider implements ITreeContentProvider {

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        // nothing to do here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
        // nothing to do here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object[] getElements(final Object inputElement) {
        // A non-IFileStore input fails this cast, while other file stores and null yield no rows.
        IFileStore fs = (IFileStore)inputElement;
        if (!(fs instanceof AbstractExplorerFileStore)) {
            return new Object[0];
        }
        AbstractExplorerFileStore aefs = (AbstractExplorerFileStore)fs;
        if (aefs.fetchInfo().isWorkflowGroup()) {
            return getWorkflowsInGroup(aefs).toArray();
        } else {
            return getSnapshots(aefs).toArray();
        }
    }

    private List<AbstractExplorerFileStore> getWorkflowsInGroup(final AbstractExplorerFileStore fs) {
        List<AbstractExplorerFileStore> workflows = new ArrayList<>();
        try {
            // Children that are not explorer file stores, or whose info is none of the four kinds
            // below, are left out.
            for (IFileStore child : fs.childStores(0, null)) {
                if (child instanceof AbstractExplorerFileStore) {
                    AbstractExplorerFileInfo info = ((AbstractExplorerFileStore)child).fetchInfo();
                    if (info.isWorkflow() || info.isFile() || info.isWorkflowTemplate() || info.isMetaNode()) {
                        workflows.add((AbstractExplorerFileStore)child);
                    }
                }
            }
        } catch (CoreException ex) {
            // On failure the error goes to this bundle's log and the children collected before it
            // are still returned, so the viewer shows a partial or empty list rather than an
            // error.
            Bundle myself = FrameworkUtil.getBundle(getClass());
            IStatus error =
                new Status(IStatus.ERROR, myself.getSymbolicName(), "Error while retrieving children of '"
                    + fs.getName() + "'", ex);
            Platform.getLog(myself).log(error);
        }
        return workflows;
    }

    private List<SnapshotContentElement> getSnapshots(final AbstractExplorerFileStore fs) {
        List<SnapshotContentElement> snapshotInfos = new ArrayList<>();
        try {


            // iterate over all children, get snapshot info and filter those
            // with snapshot info
            for (IFileStore child : fs.childStores(0, null)) {
                if (child instanceof AbstractExplorerFileStore) {

                    // The snapshot marker lies in the native store's info, not in the explorer
                    // store's own info.
                    IFileInfo info = ((AbstractExplorerFileStore)child).getNativeFilestore().fetchInfo();
                    if (info instanceof KnimeRemoteSnapshotInfo) {
                        // fs is stored as the parent, so a snapshot element leads back to the item
                        // that actions such as replace-head work on.
                        snapshotInfos.add(new SnapshotContentElement((AbstractExplorerFileStore)child, fs,
                            (KnimeRemoteSnapshotInfo)info));
                    }

                }

            }
        } catch (CoreException ex) {
            Bundle myself = FrameworkUtil.getBundle(getClass());
            IStatus error =
                new Status(IStatus.ERROR, myself.getSymbolicName(), "Error while retrieving children of '"
                    + fs.getName() + "'", ex);
            Platform.getLog(myself).log(error);
        }
        return snapshotInfos;
    }

    /*
     * Actual table elements.
     */
    static final class SnapshotContentElement implements IFileStoreProvider {

        private final AbstractExplorerFileStore m_fileStore;

        private final AbstractExplorerFileStore m_parent;

        private final KnimeRemoteSnapshotInfo m_snapshotInfo;

        /**
         * @param fileStore file store of the snapshot
         * @param snapshotInfo snapshot specific file info
         */
        SnapshotContentElement(final AbstractExplorerFileStore fileStore, final AbstractExplorerFileStore parent,
            final KnimeRemoteSnapshotInfo snapshotInfo) {
            // File store and snapshot info must be non-null; the parent is not checked and may be
            // null.
            if (fileStore == null || snapshotInfo == null) {
                throw new IllegalArgumentException("Arguments must not be null");
            }
            m_fileStore = fileStore;
            m_parent = parent;
            m_snapshotInfo = snapshotInfo;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public AbstractExplorerFileStore getFileStore() {
            return m_fileStore;
        }

        /**
         * @return the parent
         */
        AbstractExplorerFileStore getParent() {
            return m_parent;
        }

        /**
         * @return the snapshot info
         */
        KnimeRemoteSnapshotInfo getSnapshotInfo() {
            return m_snapshotInfo;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            // Hash and equality use only the file store, so two elements for the same store are
            // equal whatever their parent or info, and the viewer treats them as the same row.
            return m_fileStore.hashCode();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            SnapshotContentElement other = (SnapshotContentElement)obj;
            if (!other.m_fileStore.equals(m_fileStore)) {
                return false;
            }
            return true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object[] getChildren(final Object parentElement) {
        if (parentElement instanceof AbstractExplorerFileStore) {
            // Any explorer file store expands to its snapshots, which gives the group, item and
            // snapshot levels; snapshot elements themselves have no children.
            return getSnapshots((AbstractExplorerFileStore)parentElement).toArray();
        }
        return new Object[0];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getParent(final Object element) {
        // Items at the top level have no known parent and return null.
        if (element instanceof SnapshotContentElement) {
            return ((SnapshotContentElement)element).getParent();
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasChildren(final Object element) {
        // The answer comes from loading the whole snapshot list, so each call lists the item's
        // children again.
        if ((element instanceof AbstractExplorerFileStore)
            && !getSnapshots((AbstractExplorerFileStore)element).isEmpty()) {
            return true;
        }
        return false;
    }

}
