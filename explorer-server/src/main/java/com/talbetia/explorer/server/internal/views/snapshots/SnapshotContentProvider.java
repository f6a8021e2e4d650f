/*
 * Supplies the rows of the snapshot view from an explorer file store given as viewer input. A
 * workflow-group input yields its workflow, file, template and metanode children as top-level
 * rows, and each of those then expands to its snapshots; any other input lists its own snapshot
 * children directly. Snapshots are found by inspecting each child's native file info and are
 * wrapped in SnapshotContentElement, which records the parent store so getParent can walk back up.
 * Failures while listing children are logged, and whatever was collected up to that point is
 * returned. No state is kept between calls, so every getElements, getChildren and hasChildren call
 * lists the children again.
 */
package com.talbetia.explorer.server.internal.views.snapshots;

import com.talbetia.enterprise.client.filesystem.KnimeRemoteSnapshotInfo;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Snapshot;
import com.talbetia.explorer.server.rest.RestServerExplorerFileInfo;
import com.talbetia.explorer.server.rest.RestServerExplorerFileStore;

import java.util.ArrayList;
import java.util.Date;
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

/**
 * Content provider for the snapshot view showing the snapshots of a specific, selected workflow group.
 * Only snapshots located in this group directly will be considered for the contents
 *
 */
class SnapshotContentProvider implements ITreeContentProvider {

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
    }

    @Override
    public Object[] getElements(final Object inputElement) {
        // The input must be an IFileStore or null; null fails the instanceof test below and gives
        // an empty array, while any other type fails at this cast.
        final IFileStore fileStore = (IFileStore)inputElement;

        if (!(fileStore instanceof AbstractExplorerFileStore))
            return new Object[] {};

        final AbstractExplorerFileStore explorerFileStore = (AbstractExplorerFileStore)fileStore;

        // For a group, only the workflow-like children become rows here; their snapshots are
        // reached later through getChildren.
        if (explorerFileStore.fetchInfo().isWorkflowGroup()) {
            return getWorkflowsInGroup(explorerFileStore).toArray();
        }

        return getSnapshots(explorerFileStore).toArray();
    }

    /**
     * Keeps only the direct children whose info reports a workflow, file, workflow template or
     * metanode, so subgroups are left out. Children that are not AbstractExplorerFileStore
     * instances are ignored.
     */
    private List<AbstractExplorerFileStore> getWorkflowsInGroup(final AbstractExplorerFileStore fs) {
        final List<AbstractExplorerFileStore> workflows = new ArrayList<AbstractExplorerFileStore>();

        try {
            for (final IFileStore child : fs.childStores(0, null)) {
                if (child instanceof AbstractExplorerFileStore) {
                    final AbstractExplorerFileInfo info = ((AbstractExplorerFileStore)child).fetchInfo();

                    if (info.isWorkflow() || info.isFile() || info.isWorkflowTemplate() || info.isMetaNode()) {
                        workflows.add((AbstractExplorerFileStore)child);
                    }

                }
            }
        } catch (CoreException ex) {
            // return what you have
            final Bundle myself = FrameworkUtil.getBundle(this.getClass());
            // The error is logged under this bundle's symbolic name together with the failing
            // store's name, and the partially filled list is still returned to the viewer.
            final IStatus error = new Status(IStatus.ERROR, myself.getSymbolicName(), "Error while retrieving children of '"
                + fs.getName() + "'", ex);
            Platform.getLog(myself).log(error);
        }

        return workflows;
    }

    /**
     * Recognises two kinds of snapshot child: native info that is a KnimeRemoteSnapshotInfo, or
     * REST file info flagged as a snapshot. Each match becomes an element with exactly one of its
     * two metadata sources set and the other null.
     */
    private List<SnapshotContentElement> getSnapshots(final AbstractExplorerFileStore fs) {
        final List<SnapshotContentElement> snapshotInfos = new ArrayList<SnapshotContentElement>();

        try {
            for (final IFileStore child : fs.childStores(0, null)) {
                if (child instanceof AbstractExplorerFileStore) {
                    final IFileInfo info = ((AbstractExplorerFileStore)child).getNativeFilestore().fetchInfo();

                    if (info instanceof KnimeRemoteSnapshotInfo) {
                        snapshotInfos.add(new SnapshotContentElement((AbstractExplorerFileStore)child, fs, (KnimeRemoteSnapshotInfo)info, null));
                    } else if (info instanceof RestServerExplorerFileInfo && ((RestServerExplorerFileInfo)info).isSnapshot()) {
                        // A child whose native info is RestServerExplorerFileInfo is cast to
                        // RestServerExplorerFileStore so that its Snapshot can be read.
                        snapshotInfos.add(new SnapshotContentElement((AbstractExplorerFileStore)child, fs, null, ((RestServerExplorerFileStore)child).getSnapshot()));
                    }
                }
            }
        } catch (CoreException ex) {
            // return what you have
            final Bundle myself = FrameworkUtil.getBundle(this.getClass());
            final IStatus error = new Status(IStatus.ERROR, myself.getSymbolicName(), "Error while retrieving children of '"
                + fs.getName() + "'", ex);
            Platform.getLog(myself).log(error);
        }

        return snapshotInfos;
    }

    /**
     * A wrapper around the file store providing the actual snapshot and some additional information
     * to be shown on the UI.
     *
     */
    static final class SnapshotContentElement implements IFileStoreProvider {

        private final AbstractExplorerFileStore m_fileStore;

        private final AbstractExplorerFileStore m_parent;

        /**
         * m_snapshotInfo and m_snapshot are the two alternative metadata sources; the constructor
         * ensures at least one is set, and the getters prefer m_snapshotInfo.
         */
        private final KnimeRemoteSnapshotInfo m_snapshotInfo;

        private final Snapshot m_snapshot;

        SnapshotContentElement(final AbstractExplorerFileStore fileStore, final AbstractExplorerFileStore parent,
                                final KnimeRemoteSnapshotInfo snapshotInfo, final Snapshot snapshot) {
            // The file store and at least one metadata source are required, while the parent may
            // be null. The same message is used when only both metadata sources are missing.
            if(fileStore == null || (snapshot == null && snapshotInfo == null)) {
                throw new IllegalArgumentException("Arguments must not be null");
            }
            this.m_fileStore = fileStore;
            this.m_parent = parent;
            this.m_snapshotInfo = snapshotInfo;
            this.m_snapshot = snapshot;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public AbstractExplorerFileStore getFileStore() {
            return m_fileStore;
        }


        /**
         * @return the parent store
         */
        AbstractExplorerFileStore getParent() {
            return m_parent;
        }

        Date getDate() {
            // Without legacy info, the REST snapshot's date is converted through its instant to a
            // java.util.Date, so both sources give the label provider the same type.
            return m_snapshotInfo !=  null ? m_snapshotInfo.getDate() : Date.from(m_snapshot.getDate().toInstant());
        }

        String getCreator() {
            return m_snapshotInfo != null ? m_snapshotInfo.getCreator() : m_snapshot.getCreator();
        }

        String getComment() {
            return m_snapshotInfo != null ? m_snapshotInfo.getComment() : m_snapshot.getComment();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            // Hash and equality depend only on the wrapped file store, so two elements for the
            // same store are equal even if their parent or metadata differ.
            return m_fileStore.hashCode();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(final Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            final SnapshotContentElement other = (SnapshotContentElement)obj;

            return other.m_fileStore.equals(this.m_fileStore);
        }

    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Object[] getChildren(final Object parentElement) {
        // A file-store row, such as a workflow under a group, expands to its snapshots. Snapshot
        // elements and all other objects have no children.
        if (parentElement instanceof AbstractExplorerFileStore) {
            return getSnapshots((AbstractExplorerFileStore)parentElement).toArray();
        }
        return new Object[]{};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getParent(final Object element) {
        // Only snapshot elements know their parent; file stores get null and are therefore treated
        // as top-level rows.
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

        if (element instanceof AbstractExplorerFileStore) {

            // This runs a full child listing just to test for emptiness, so it costs as much as
            // getChildren.
            if (!getSnapshots((AbstractExplorerFileStore)element).isEmpty()) {
                return true;
            }
        }

        return false;
    }

}
