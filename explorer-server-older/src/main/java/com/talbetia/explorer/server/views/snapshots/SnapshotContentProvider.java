/*
 * Supplies a JFace table with the snapshot entries found beneath an explorer file store.
 * getElements lists the store's children, fetches each child's native file info, and keeps only
 * the children whose info is a KnimeRemoteSnapshotInfo, pairing each such child with that info. If
 * listing the children fails, the error is logged and whatever pairs were gathered are still
 * returned. The provider keeps no state, so dispose and inputChanged have nothing to do.
 */
package com.talbetia.explorer.server.views.snapshots;

import com.talbetia.enterprise.client.filesystem.KnimeRemoteSnapshotInfo;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.knime.core.util.Pair;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Content provider that gets the snapshots contained in a given filestore.
 *
 */
class SnapshotContentProvider implements IStructuredContentProvider {

    @Override
    public void dispose() {
    }


    @Override
    public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
    }


    /**
     * Returns the snapshots contained in the workflow group or workflow, as pairs providing the child with
     * its info.
     *
     */
    @Override
    public Object[] getElements(final Object inputElement) {
        // A null input passes this cast and then fails the instanceof test below, so it yields an
        // empty array; a non-null input of another type throws ClassCastException here.
        final IFileStore fs = (IFileStore) inputElement;
        if (!(fs instanceof AbstractExplorerFileStore)) {
            return new Object[0];
        }

        List<Pair<AbstractExplorerFileStore, KnimeRemoteSnapshotInfo>> snapshotInfos = new ArrayList<>();

        try {
            // No progress monitor is passed, so the listing cannot report progress or be
            // cancelled.
            for (final IFileStore child : fs.childStores(EFS.NONE, null)) {
                if (child instanceof AbstractExplorerFileStore) {
                    // The snapshot type test is made on the info of the child's native store, not
                    // on the explorer wrapper's own info.
                    IFileInfo info = ((AbstractExplorerFileStore)child).getNativeFilestore().fetchInfo();
                    if (info instanceof KnimeRemoteSnapshotInfo) {
                        snapshotInfos.add(new Pair<AbstractExplorerFileStore, KnimeRemoteSnapshotInfo>(
                                (AbstractExplorerFileStore)child, (KnimeRemoteSnapshotInfo)info));
                    }
                }
            }
        } catch (final CoreException ex) {
            // The view's snapshot list must not fail outright, so the error is logged under this
            // bundle's symbolic name and the partial list is kept.
            final Bundle myself = FrameworkUtil.getBundle(this.getClass());
            final IStatus error = new Status(IStatus.ERROR, myself.getSymbolicName(),
                "Error while retrieving children of '" + fs.getName() + "'", ex);
            Platform.getLog(myself).log(error);
        }
        // The elements are untyped Pair objects, and SnapshotView's comparator and label providers
        // cast them back to pairs.
        return snapshotInfos.toArray();
    }
}
