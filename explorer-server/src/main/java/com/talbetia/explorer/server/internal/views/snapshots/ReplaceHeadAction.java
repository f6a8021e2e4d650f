/*
 * Replaces a remote item with one of its snapshots. run takes the first selected snapshot element,
 * reads the snapshot name from its file store and the target item from its parent, and after
 * confirmation schedules ReplaceHeadJob. The job calls replaceWithSnapshot off the UI thread,
 * reports success in a dialog posted back to the display thread, and returns failures as an error
 * status to the job framework.
 */
package com.talbetia.explorer.server.internal.views.snapshots;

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
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.core.util.ImageRepository.SharedImages;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;
import org.knime.workbench.explorer.view.ExplorerJob;
import org.osgi.framework.FrameworkUtil;

import com.talbetia.explorer.server.internal.views.snapshots.SnapshotContentProvider.SnapshotContentElement;

class ReplaceHeadAction extends Action {

    /** Job that replaces an item with one of its snapshots. */
    private class ReplaceHeadJob extends ExplorerJob {

        private final String m_snapshotName;

        private final RemoteExplorerFileStore m_fs;

        ReplaceHeadJob(final RemoteExplorerFileStore fs, final String snapshotName) {
            super("Replace head with snapshot");
            m_fs = fs;
            m_snapshotName = snapshotName;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected IStatus run(final IProgressMonitor monitor) {
            monitor.beginTask("Replacing '" + m_fs.getFullName() + "' with snapshot " + m_snapshotName, 1);
            // Captured in a final local so the anonymous Runnable can still use it after the job
            // has returned.
            final String fullPath = m_fs.getFullName();
            try {
                m_fs.replaceWithSnapshot(m_snapshotName);
                // SWT dialogs must be opened on the UI thread, so the message is queued with
                // asyncExec and the job does not wait for it to be closed.
                Display.getDefault().asyncExec(new Runnable() {

                    @Override
                    public void run() {
                        Shell shell = PlatformUI.getWorkbench().getModalDialogShellProvider().getShell();
                        MessageDialog.openInformation(shell, "Success", "Replaced '" + fullPath
                            + "' with snapshot " + m_snapshotName + ".");
                    }

                });
                monitor.worked(1);
                return Status.OK_STATUS;
            } catch (CoreException ex) {
                // On failure the returned ERROR status carries the exception as its cause.
                return new Status(IStatus.ERROR, FrameworkUtil.getBundle(getClass()).getSymbolicName(),
                    "Error while replacing '" + fullPath + "' with snapshot " + m_snapshotName + ".", ex);
            }
        }

    }

    private final SnapshotView m_view;

    ReplaceHeadAction(final SnapshotView view) {
        m_view = view;
        setText("Replace item with selected snapshot");
        setDescription("Replace item with selected snapshot");
        setToolTipText(getDescription());
        setImageDescriptor(ImageRepository.getImageDescriptor(SharedImages.ServerReplaceHead));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        IStructuredSelection selection = (IStructuredSelection)m_view.getTreeViewer().getSelection();
        // Nothing happens without a selection or when the viewer input is not a remote store.
        if (selection.isEmpty() || !(m_view.getTreeViewer().getInput() instanceof RemoteExplorerFileStore)) {
            return;
        }
        // Only the first selected snapshot is used, even when several are selected.
        SnapshotContentElement elem = (SnapshotContentElement)selection.getFirstElement();
        String snapshotName = elem.getFileStore().getName();
        // The item to replace is the element's parent, the store its snapshot was listed under.
        RemoteExplorerFileStore fs = (RemoteExplorerFileStore)elem.getParent();

        Shell shell = PlatformUI.getWorkbench().getModalDialogShellProvider().getShell();
        if (MessageDialog.openQuestion(shell, "Replace item", "Do you really want to replace '" + fs.getName()
            + "' with its snapshot?")) {
            new ReplaceHeadJob(fs, snapshotName).schedule();
        }
    }

}
