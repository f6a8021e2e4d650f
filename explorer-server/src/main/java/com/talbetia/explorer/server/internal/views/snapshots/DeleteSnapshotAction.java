/*
 * Deletes the snapshots selected in the snapshot view after a yes/no confirmation, running the
 * deletion as a background job. run gathers the file stores behind the selected tree elements and
 * hands them to the job. The job deletes them one at a time, records each failure as an error
 * status instead of stopping, and refreshes the parent store once at the end. The result is OK
 * when nothing failed, CANCEL when the monitor was cancelled, or a MultiStatus listing each failed
 * snapshot.
 */
package com.talbetia.explorer.server.internal.views.snapshots;

import com.talbetia.explorer.server.internal.views.snapshots.SnapshotContentProvider.SnapshotContentElement;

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
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.core.util.ImageRepository.SharedImages;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;
import org.knime.workbench.explorer.view.ExplorerJob;
import org.osgi.framework.FrameworkUtil;

/**
 * Action to delete the selected snapshot.
 *
 */
class DeleteSnapshotAction extends Action {

    /**
     * Bundle symbolic name, used as the plugin ID of the error statuses.
     */
    static final String PLUGIN_ID = FrameworkUtil.getBundle(DeleteSnapshotAction.class).getSymbolicName();

    private final SnapshotView m_view;



    private class DeleteSnapshotsJob extends ExplorerJob {

        /**
         * Stores to delete, in selection order.
         */
        private final List<IFileStore> m_fileStores;

        /**
         * Creates a new job for deleting the given snapshots.
         *
         * @param fileStores the snapshots to delete
         */
        DeleteSnapshotsJob(final List<IFileStore> fileStores) {
            super("Delete snapshots");
            m_fileStores = fileStores;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected IStatus run(final IProgressMonitor monitor) {
            // The total work equals the number of snapshots.
            monitor.beginTask("Deleting snapshots", m_fileStores.size());
            List<IStatus> errors = new ArrayList<>(m_fileStores.size());
            RemoteExplorerFileStore parent = null;
            for (IFileStore fs : m_fileStores) {
                // Cancel is checked before each delete; snapshots already deleted stay deleted,
                // and the early return skips the parent refresh.
                if (monitor.isCanceled()) {
                    return Status.CANCEL_STATUS;
                }
                // Only the parent of the last store handled is kept, and only that one is
                // refreshed.
                parent = (RemoteExplorerFileStore)fs.getParent();
                monitor.subTask(new StringBuilder("Deleting ").append(fs.getName()).toString());
                String name = fs.getName();
                try {
                    fs.delete(EFS.NONE, monitor);
                } catch (CoreException ex) {
                    // A failure is recorded with the snapshot's name and the loop continues with
                    // the next store.
                    errors.add(new Status(IStatus.ERROR, PLUGIN_ID, 1,
                            new StringBuilder("Error while deleting snapshot '")
                            .append(name).append("'.").toString(), ex));
                }
            }
            // parent stays null when the list is empty, so nothing is refreshed.
            if (parent != null) {
                parent.refresh();
            }
            if (errors.isEmpty()) {
                return Status.OK_STATUS;
            } else {
                // Errors are wrapped in one MultiStatus with code 1; e.g. two failed deletes give
                // a MultiStatus holding two child statuses.
                MultiStatus status = new MultiStatus(PLUGIN_ID, 1,
                        "Errors occurred while deleting snaphots.", null);
                for (IStatus s : errors) {
                    status.add(s);
                }
                return status;
            }
        }
    };


    /**
     * Creates a new action.
     *
     * @param view the snapshot view
     */
    DeleteSnapshotAction(final SnapshotView view) {
        m_view = view;
        setText("Delete the selected snapshots");
        setDescription("Delete the selected snapshots");
        setToolTipText(getDescription());
        setImageDescriptor(ImageRepository.getImageDescriptor(SharedImages.Delete));
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void run() {
        IStructuredSelection selection =
                (IStructuredSelection)m_view.getTreeViewer().getSelection();
        List<IFileStore> fileStores = new ArrayList<>();
        // Raw Iterator over the selection; each element is cast to SnapshotContentElement.
        Iterator it = selection.iterator();
        while (it.hasNext()) {
            SnapshotContentElement elem = (SnapshotContentElement)it.next();
            fileStores.add(elem.getFileStore());
        }
        // An empty selection opens no dialog and schedules no job.
        if (!fileStores.isEmpty()) {
            Shell shell = PlatformUI.getWorkbench().getModalDialogShellProvider().getShell();
            if (MessageDialog.openQuestion(shell, "Delete snaphot",
                    "Dou you really want to delete the selected snapshots?")) {
                // The job starts only after the user confirms; answering no deletes nothing.
                new DeleteSnapshotsJob(fileStores).schedule();
            }
        }
    }

}
