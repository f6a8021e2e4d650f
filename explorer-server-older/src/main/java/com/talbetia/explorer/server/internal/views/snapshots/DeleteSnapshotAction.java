/*
 * Deletes the snapshots selected in the snapshot view's table. run gathers the file store behind
 * each selected element, asks the user for confirmation on the modal dialog shell, and hands the
 * list to a background job, so the deletions do not run on the UI thread. The job deletes the
 * stores one by one and folds the failures into a single status that it returns to the job
 * framework.
 */
package com.talbetia.explorer.server.internal.views.snapshots;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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
import org.knime.workbench.explorer.view.ExplorerJob;
import org.osgi.framework.FrameworkUtil;

import com.talbetia.explorer.server.internal.views.snapshots.SnapshotContentProvider.SnapshotContentElement;

class DeleteSnapshotAction extends Action {

    /**
     * Bundle symbolic name, resolved once when the class loads and used as the plug-in id in the
     * error statuses.
     */
    static final String PLUGIN_ID = FrameworkUtil.getBundle(DeleteSnapshotAction.class).getSymbolicName();

    private final SnapshotView m_view;

    private class DeleteSnapshotsJob extends ExplorerJob {

        private final List<IFileStore> m_fileStores;

        DeleteSnapshotsJob(final List<IFileStore> fileStores) {
            super("Delete snapshots");
            m_fileStores = fileStores;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected IStatus run(final IProgressMonitor monitor) {
            // One unit of work per store; cancellation is checked before each deletion, so a
            // cancel stops before the next store and returns CANCEL_STATUS without the errors
            // gathered so far.
            monitor.beginTask("Deleting snapshots", m_fileStores.size());
            List<IStatus> errors = new ArrayList<>(m_fileStores.size());
            for (IFileStore fs : m_fileStores) {
                if (monitor.isCanceled()) {
                    return Status.CANCEL_STATUS;
                }
                monitor.subTask("Deleting " + fs.getName());
                String name = fs.getName();
                // A failed deletion is recorded and the loop continues, so one bad snapshot does
                // not stop the rest; e.g. three stores with the second failing yield a MultiStatus
                // with one ERROR child.
                try {
                    fs.delete(0, monitor);
                } catch (CoreException ex) {
                    errors.add(new Status(IStatus.ERROR, DeleteSnapshotAction.PLUGIN_ID, 1,
                        "Error while deleting snapshot '" + name + "'.", ex));
                }
            }
            if (errors.isEmpty()) {
                return Status.OK_STATUS;
            }
            MultiStatus status = new MultiStatus(PLUGIN_ID, 1, "Errors occured while deleting snaphots.", null);
            for (IStatus s : errors) {
                status.add(s);
            }
            return status;
        }
    }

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
    @Override
    public void run() {
        IStructuredSelection selection = (IStructuredSelection)m_view.getTableViewer().getSelection();
        List<IFileStore> fileStores = new ArrayList<>();
        // Every selected element is cast to SnapshotContentElement, so the table must hold only
        // such elements.
        for (Iterator<?> it = selection.iterator(); it.hasNext();) {
            SnapshotContentElement elem = (SnapshotContentElement)it.next();
            fileStores.add(elem.getFileStore());
        }
        // An empty selection shows no dialog, and nothing is deleted unless the user answers yes.
        if (!fileStores.isEmpty()) {
            Shell shell = PlatformUI.getWorkbench().getModalDialogShellProvider().getShell();
            if (MessageDialog.openQuestion(shell, "Delete snaphot",
                "Dou you really want to delete the selected snapshots?")) {
                new DeleteSnapshotsJob(fileStores).schedule();
            }
        }
    }

}
