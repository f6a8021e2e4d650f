/*
 * Replaces the current version of a remote item with one of its snapshots. The action takes the
 * item shown in the snapshot view and the first selected snapshot row, asks the user to confirm,
 * and schedules a job. The job asks the remote store to replace itself with the named snapshot. It
 * returns an error status on failure and shows a success dialog otherwise.
 */
package com.talbetia.explorer.server.views.snapshots;

import com.talbetia.enterprise.client.filesystem.KnimeRemoteSnapshotInfo;
import com.talbetia.explorer.server.ServerJob;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.knime.core.util.Pair;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Action that replaces the current head version of a remote file with the
 * selected snapshot.
 *
 */
class ReplaceHeadAction extends Action {

    /**
     * Its table supplies the item as input and the snapshot rows as selection.
     */
    private final SnapshotView m_view;

    private class ReplaceHeadJob extends ServerJob {

        /**
         * Name of the snapshot's file store, which is how the remote store is told which snapshot
         * to restore.
         */
        private final String m_snapshotName;

        /**
         * Remote item whose head is replaced. It is the table's input at the time the action ran.
         */
        private final RemoteExplorerFileStore m_fs;

        ReplaceHeadJob(final RemoteExplorerFileStore fs,
                final String snapshotName) {
            super("Replace head with snapshot");
            m_fs = fs;
            m_snapshotName = snapshotName;
        }

        @Override
        protected IStatus run(final IProgressMonitor monitor) {
            // A single unit of work, marked done only after success. On failure the method returns
            // before worked is called.
            monitor.beginTask("Replacing '" + m_fs.getFullName()
                    + "' with snapshot " + m_snapshotName, 1);

            // Kept in a final local so both the error message and the UI-thread runnable can use
            // it.
            final String fullPath = m_fs.getFullName();
            try {
                m_fs.replaceWithSnapshot(m_snapshotName);
            } catch (CoreException ex) {
                // The status's plugin ID is the symbolic name of the bundle this job class belongs
                // to.
                Bundle bundle = FrameworkUtil.getBundle(getClass());
                return new Status(IStatus.ERROR, bundle.getSymbolicName(),
                        "Error while replacing '" + fullPath
                                + "' with snapshot " + m_snapshotName + ".", ex);
            }

            // The job is not on the UI thread, so the success dialog is posted asynchronously and
            // the job does not wait for it to close.
            Display.getDefault().asyncExec(new Runnable() {

                @Override
                public void run() {
                    Shell shell =
                            PlatformUI.getWorkbench()
                                    .getModalDialogShellProvider().getShell();
                    MessageDialog.openInformation(shell, "Success", "Replaced '"
                            + fullPath + "' with snapshot " + m_snapshotName
                            + ".");
                }
            });
            monitor.worked(1);
            return Status.OK_STATUS;
        }
    }

    ReplaceHeadAction(final SnapshotView view) {
        m_view = view;
        this.setDescription("Replace item with selected snapshot");
        this.setToolTipText(this.getDescription());
        this.setImageDescriptor(ImageRepository.getImageDescriptor(ImageRepository.SharedImages.ServerReplaceHead));
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public void run() {
        IStructuredSelection selection =
                (IStructuredSelection)m_view.getTableViewer().getSelection();
        // With no selection, or with a table input that is not a remote store, the action does
        // nothing.
        if (selection.isEmpty()) {
            return;
        }
        if (!(m_view.getTableViewer().getInput() instanceof RemoteExplorerFileStore)) {
            return;
        }
        RemoteExplorerFileStore fs = (RemoteExplorerFileStore)m_view.getTableViewer().getInput();
        // Only the first selected row is used, even when several are selected. Each row pairs a
        // snapshot's store with its info.
        Pair<IFileStore, KnimeRemoteSnapshotInfo> p =
                (Pair<IFileStore, KnimeRemoteSnapshotInfo>)selection.getFirstElement();
        String snapshotName = p.getFirst().getName();
        Shell shell =
                PlatformUI.getWorkbench().getModalDialogShellProvider()
                        .getShell();
        // The question names the item rather than the snapshot.
        if (MessageDialog.openQuestion(shell, "Replace item",
                "Do you really want to replace '" + fs.getName() + "' with its snapshot?")) {
            new ReplaceHeadJob(fs, snapshotName).schedule();
        }
    }
}
