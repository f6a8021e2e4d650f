/*
 * Deletes the snapshots selected in the snapshot view's table. The action collects the file store
 * of each selected row, asks the user once to confirm, and hands the list to a background job. The
 * job deletes the stores one by one and keeps going past failures. It then reports all failures
 * together as one combined error status.
 */
package com.talbetia.explorer.server.views.snapshots;

import com.talbetia.enterprise.client.filesystem.KnimeRemoteSnapshotInfo;
import com.talbetia.explorer.server.ServerJob;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.knime.core.util.Pair;
import org.knime.workbench.core.util.ImageRepository;
import org.osgi.framework.FrameworkUtil;

/**
 * Action that deletes the selected snapshots.
 *
 */
class DeleteSnapshotAction extends Action {

    /**
     * Symbolic name of the bundle that contains this class, used as the plugin ID in every status
     * the job creates.
     */
    static final String PLUGIN_ID = FrameworkUtil
            .getBundle(DeleteSnapshotAction.class).getSymbolicName();

    private final SnapshotView m_view;

    private class DeleteSnapshotsJob extends ServerJob {

        /**
         * Stores to delete, in the order of the table selection.
         */
        private final List<IFileStore> m_fileStores;

        DeleteSnapshotsJob(final List<IFileStore> fileStores) {
            super("Delete snapshots");
            m_fileStores = fileStores;
        }

        @Override
        protected IStatus run(final IProgressMonitor monitor) {
            // One unit of work is declared per store.
            monitor.beginTask("Deleting snapshots", m_fileStores.size());
            List<IStatus> errors = new ArrayList<IStatus>(m_fileStores.size());

            for (IFileStore fs : m_fileStores) {
                // Cancelling stops before the next store. Stores already deleted stay deleted, and
                // errors gathered so far are dropped in favour of CANCEL_STATUS.
                if (monitor.isCanceled()) {
                    return Status.CANCEL_STATUS;
                }
                monitor.subTask("Deleting " + fs.getName());
                String name = fs.getName();
                try {
                    // A failure is recorded and the loop goes on, so one bad snapshot does not
                    // stop the rest.
                    fs.delete(EFS.NONE, monitor);
                } catch (CoreException ex) {
                    errors.add(new Status(IStatus.ERROR, PLUGIN_ID, 1,
                            "Error while deleting snapshot '" + name + "'.", ex));
                }
            }

            // For example, three stores with only the second failing produce a MultiStatus holding
            // one ERROR child.
            if (errors.isEmpty()) {
                return Status.OK_STATUS;
            }

            MultiStatus status = new MultiStatus(PLUGIN_ID, 1,
                    "Errors occured while deleting snaphots.", null);
            for (IStatus s : errors) {
                status.add(s);
            }
            return status;
        }
    }

    /**
     * Creates a new delete snapshot action.
     *
     * @param view the view
     */
    @SuppressWarnings("synthetic-access")
    DeleteSnapshotAction(final SnapshotView view) {
        m_view = view;

        setDescription("Delete the selected snapshots");
        setToolTipText(getDescription());
        setImageDescriptor(ImageRepository.getImageDescriptor(ImageRepository.SharedImages.Delete));
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("synthetic-access")
    @Override
    public void run() {
        // Each table row is a pair of a snapshot's file store and its snapshot info. Only the
        // store is needed for deletion.
        IStructuredSelection selection = (IStructuredSelection)m_view
                .getTableViewer().getSelection();
        List<IFileStore> fileStores = new ArrayList<IFileStore>();
        for (@SuppressWarnings("rawtypes")
        Iterator it = selection.iterator(); it.hasNext();) {
            Pair<IFileStore, KnimeRemoteSnapshotInfo> p =
                    (Pair<IFileStore, KnimeRemoteSnapshotInfo>)it.next();
            fileStores.add(p.getFirst());
        }
        // An empty selection skips both the question and the job.
        if (!fileStores.isEmpty()) {
            Shell shell = PlatformUI.getWorkbench()
                    .getModalDialogShellProvider().getShell();
            if (MessageDialog.openQuestion(shell, "Delete snaphot",
                    "Dou you really want to delete the selected snapshots?")) {
                new DeleteSnapshotsJob(fileStores).schedule();
            }
        }
    }
}
