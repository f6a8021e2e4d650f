/*
 * Copies the snapshots selected in the snapshot view into a local explorer group. The action
 * offers only local mount points that can hold the kind of item the snapshots belong to. It lets
 * the user pick a destination and passes the remote stores and that destination to a background
 * job. The job downloads each snapshot under a name built from its parent item and its own name,
 * refreshes the destination and asks the explorer view to select the new files. It reports success
 * in a dialog, or all failures in one combined status.
 */
package com.talbetia.explorer.server.views.snapshots;

import com.talbetia.explorer.server.ServerJob;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.knime.core.util.Pair;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.dialogs.SpaceResourceSelectionDialog;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.LocalExplorerFileStore;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.osgi.framework.FrameworkUtil;

/**
 * Action to download a snapshot.
 *
 */
class DownloadSnapshotAction extends Action {

    /**
     * Symbolic name of the bundle that contains this class, used as the plugin ID of every status
     * the job creates.
     */
    static final String PLUGIN_ID = FrameworkUtil
            .getBundle(DownloadSnapshotAction.class).getSymbolicName();

    private final SnapshotView m_view;

    private class DownloadSnapshotJob extends ServerJob {

        /**
         * Remote snapshot stores to copy. Rows whose store was not remote were already dropped by
         * run.
         */
        private final List<RemoteExplorerFileStore> m_filestores;

        /**
         * Local group the copies are placed in, as chosen in the destination dialog.
         */
        private final LocalExplorerFileStore m_destGroup;

        DownloadSnapshotJob(final List<RemoteExplorerFileStore> filestores,
                final LocalExplorerFileStore destinationGroup) {
            super("Download snapshots");
            m_filestores = filestores;
            m_destGroup = destinationGroup;
        }

        @Override
        protected IStatus run(final IProgressMonitor monitor) {
            // The sub monitor spans one tick per snapshot, and each download below gets a child of
            // one tick.
            SubMonitor progress =
                    SubMonitor.convert(monitor, m_filestores.size());
            progress.beginTask("Downloading snapshots", m_filestores.size());
            List<IStatus> errors = new ArrayList<IStatus>();
            List<AbstractExplorerFileStore> newStores =
                    new ArrayList<AbstractExplorerFileStore>();

            for (RemoteExplorerFileStore fs : m_filestores) {
                progress.subTask(fs.getFullName());
                try {
                    // The destination name joins the snapshot's parent name and its own name with
                    // " @ ". For example, parent "Report" and snapshot "v2" give the child "Report
                    // @ v2" in the chosen group.
                    LocalExplorerFileStore destFile =
                            m_destGroup
                                    .getChild(fs
                                            .getParent().getName()
                                            + " @ "
                                            + fs.getName());
                    // The download goes through the content provider of the local destination
                    // group, not the remote side.
                    m_destGroup.getContentProvider().performDownload(fs,
                            destFile, progress.newChild(1));
                    // Only successful downloads are added, so the later selection covers just the
                    // files that were written.
                    newStores.add(destFile);
                } catch (CoreException ex) {
                    // A failed download is recorded and the loop continues with the next snapshot.
                    errors.add(new Status(IStatus.ERROR, PLUGIN_ID, 1,
                            "Error while downloading snapshot '"
                                    + fs.getFullName() + "'.", ex));
                }
            }

            // The refresh and the selection request happen even when some downloads failed.
            m_destGroup.refresh();
            // If no explorer view is available, no selection is requested.
            if (m_view.getExplorerView() != null) {
                m_view.getExplorerView().setNextSelection(newStores);
            }
            if (errors.isEmpty()) {
                // The job runs off the UI thread, so the success dialog is posted to the display
                // asynchronously. The job returns without waiting for it.
                Display.getDefault().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        Shell shell =
                                PlatformUI.getWorkbench()
                                        .getModalDialogShellProvider()
                                        .getShell();
                        MessageDialog.openInformation(shell, "Success",
                                "Snapshots downloaded successfully.");
                    }
                });
                return Status.OK_STATUS;
            }

            // After any failure no success dialog appears, and each error becomes a child of this
            // status.
            MultiStatus status = new MultiStatus(PLUGIN_ID, 1,
                    "Errors occured while downloading snaphots.", null);
            for (IStatus s : errors) {
                status.add(s);
            }
            return status;
        }
    }

    DownloadSnapshotAction(final SnapshotView view) {

        m_view = view;

        setDescription("Download snapshot");
        setToolTipText(getDescription());
        setImageDescriptor(ImageRepository.getImageDescriptor(
                ImageRepository.SharedImages.ServerDownload));
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("synthetic-access")
    @Override
    public void run() {
        IStructuredSelection selection =
                (IStructuredSelection)m_view.getTableViewer().getSelection();
        // With nothing selected, the destination prompt is never shown.
        if (selection.isEmpty()) {
            return;
        }
        // The table's input is the item whose snapshots are listed, and its kind decides which
        // mount points may receive the copies.
        AbstractExplorerFileStore parent =
                (AbstractExplorerFileStore)m_view.getTableViewer()
                        .getInput();

        Shell shell =
                PlatformUI.getWorkbench().getModalDialogShellProvider()
                        .getShell();
        List<String> mountIds = ExplorerMountTable.getAllMountIDs();
        for (Iterator<String> iterator = mountIds.iterator(); iterator
                .hasNext();) {
            String id = iterator.next();
            AbstractContentProvider provider =
                    ExplorerMountTable.getMountPoint(id).getProvider();
            // Remote mount points are removed outright, so only local destinations remain.
            if (provider.isRemote()) {
                iterator.remove();
            } else {
                // A data file needs a provider that can host data files, and a workflow template
                // needs one that can host metanode templates. Other item kinds keep every local
                // mount point.
                if (parent.fetchInfo().isFile()
                        && !provider.canHostDataFiles()) {
                    iterator.remove();
                } else if (parent.fetchInfo().isWorkflowTemplate()
                        && !provider.canHostMetaNodeTemplates()) {
                    iterator.remove();
                }
            }
        }
        // The dialog opens with no initial selection, listing only the mount IDs that survived the
        // filter.
        SpaceResourceSelectionDialog destinationDialog =
                new SpaceResourceSelectionDialog(
                        shell,
                        mountIds.toArray(new String[mountIds.size()]),
                        null);
        if (destinationDialog.open() == Dialog.OK) {
            List<RemoteExplorerFileStore> fileStores =
                    new ArrayList<RemoteExplorerFileStore>();
            for (@SuppressWarnings("rawtypes")
            Iterator it = selection.iterator(); it.hasNext();) {
                // Rows are read as untyped pairs. Rows whose first element is not a remote store
                // are skipped without a message.
                Pair<?, ?> p =
                        (Pair<?, ?>)it.next();
                if (p.getFirst() instanceof RemoteExplorerFileStore) {
                    fileStores
                            .add((RemoteExplorerFileStore)p
                                    .getFirst());
                }
            }
            // The chosen destination is cast to a local store, since only local mount points were
            // offered.
            new DownloadSnapshotJob(fileStores,
                    (LocalExplorerFileStore)destinationDialog
                            .getSelection())
                    .schedule();
        } else {
            return;
        }
    }
}
