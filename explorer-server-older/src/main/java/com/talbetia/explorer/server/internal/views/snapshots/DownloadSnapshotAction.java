/*
 * Copies selected remote snapshots into a local workflow group. run narrows the mount list to
 * local mounts able to hold the kind of item being viewed, lets the user pick a destination group,
 * counts name clashes and asks before overwriting, then performDownloads starts one asynchronous
 * download per snapshot. getDownloadTargetnameFromSnapshot gives the target name for both the
 * clash check and the actual download, so the two stay in step. A shared callback refreshes the
 * explorer view after every download has reported back.
 */
package com.talbetia.explorer.server.internal.views.snapshots;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.core.util.ImageRepository.SharedImages;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.dialogs.SpaceResourceSelectionDialog;
import org.knime.workbench.explorer.dialogs.Validator;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.LocalExplorerFileStore;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.ExplorerView;
import org.osgi.framework.FrameworkUtil;

import com.talbetia.explorer.server.internal.views.snapshots.SnapshotContentProvider.SnapshotContentElement;

class DownloadSnapshotAction extends Action {

    static final String PLUGIN_ID = FrameworkUtil.getBundle(DownloadSnapshotAction.class).getSymbolicName();

    private final SnapshotView m_view;

    DownloadSnapshotAction(final SnapshotView view) {
        m_view = view;
        setText("Download snapshot");
        setDescription("Download snapshot");
        setToolTipText(getDescription());
        setImageDescriptor(ImageRepository.getImageDescriptor(SharedImages.ServerDownload));
    }


    /**
     * Builds the local name as parent name, ' @ ', snapshot name; e.g. a snapshot 'v3' under
     * 'Sales' becomes 'Sales @ v3', and a snapshot with no parent becomes 'flow @ v3'.
     */
    private static String getDownloadTargetnameFromSnapshot(final AbstractExplorerFileStore snapshot) {
        AbstractExplorerFileStore parentStore = snapshot.getParent();
        String parentName = "flow";
        if (parentStore != null) {
            parentName = parentStore.getName();
        }

        return parentName + " @ " + snapshot.getName();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        IStructuredSelection selection = (IStructuredSelection)m_view.getTableViewer().getSelection();
        if (selection.isEmpty()) {
            return;
        }

        // The viewer input is the item whose snapshots are listed; its kind decides which mounts
        // can receive the download.
        AbstractExplorerFileStore parent = (AbstractExplorerFileStore)m_view.getTableViewer().getInput();

        Shell shell = PlatformUI.getWorkbench().getModalDialogShellProvider().getShell();
        List<String> mountIds = ExplorerMountTable.getAllVisibleMountIDs();

        // update list of mounts with respect to the current server item
        Iterator<String> it = mountIds.iterator();
        // Remote mounts are always dropped; a local mount is also dropped when the item is a data
        // file it cannot host or a workflow template it cannot host.
        while (it.hasNext()) {
            String id = it.next();
            AbstractContentProvider provider = ExplorerMountTable.getMountPoint(id).getProvider();
            if (provider.isRemote()) {
                it.remove();
            } else {
                if (parent.fetchInfo().isFile() && !provider.canHostDataFiles()) {
                    it.remove();
                } else if (parent.fetchInfo().isWorkflowTemplate() && !provider.canHostMetaNodeTemplates()) {
                    it.remove();
                }
            }
        }

        SpaceResourceSelectionDialog destinationDialog =
            new SpaceResourceSelectionDialog(shell, mountIds.toArray(new String[mountIds.size()]), null);
        destinationDialog.setValidator(new Validator() {
            /**
             * {@inheritDoc}
             */
            @Override
            public String validateSelectionValue(final AbstractExplorerFileStore sel, final String currentName) {
                // Anything that is not a workflow group gets a message, while a workflow group
                // gets null.
                if (!AbstractExplorerFileStore.isWorkflowGroup(sel)) {
                    return "Please select a workflow group.";
                }
                return null;
            }
        });

        destinationDialog.setTitle("Download snapshot(s)");
        destinationDialog.setDescription("Select the destination workflow group for the snapshot(s).");
        if (destinationDialog.open() != IDialogConstants.OK_ID) {
            return;
        }

        List<RemoteExplorerFileStore> fileStores = new ArrayList<RemoteExplorerFileStore>();
        // Only elements backed by a remote store are downloaded; other selected elements are
        // skipped without notice.
        for (Iterator<?> it2 = selection.iterator(); it2.hasNext();) {
            SnapshotContentElement elem = (SnapshotContentElement)it2.next();
            if (elem.getFileStore() instanceof RemoteExplorerFileStore) {
                fileStores.add((RemoteExplorerFileStore)elem.getFileStore());
            }
        }

        // check for overwriting contents
        int overwritten = 0;
        RemoteExplorerFileStore existingStore = null;
        // The cast relies on the dialog offering only the non-remote mounts kept above.
        LocalExplorerFileStore destination = (LocalExplorerFileStore)destinationDialog.getSelection();
        // existingStore keeps the last clashing snapshot, which is the only one when exactly one
        // clash is found, as the single-clash message below needs.
        for (RemoteExplorerFileStore fs : fileStores) {
            if (destination.getChild(getDownloadTargetnameFromSnapshot(fs)).fetchInfo().exists()) {
                overwritten++;
                existingStore = fs;
            }
        }

        // if contents will be overwritten ask for confirmation
        if (overwritten == 1) {
            // With one clash, the message names the download that already exists.
            if (!MessageDialog.openQuestion(shell, "Confirm Workflow Overwrite",
                "The selected destination\n\n\t" + destination.getChild(getDownloadTargetnameFromSnapshot(existingStore)).getMountIDWithFullPath()
                    + "\n\n"
                    + "exists." + "\n\n\n"
                    + "Do you want to overwrite it with the downloaded snapshot?")) {
                return;
            }
        } else if (overwritten > 0) {
            // With several clashes only the count is shown, e.g. '2 of the 5 selected downloads
            // already exist'; declining either dialog aborts all downloads.
            if (!MessageDialog.openConfirm(shell, "Confirm Workflow Overwrite",
                "At the selected destination\n\n\t" + destination.getMountIDWithFullPath()
                    + "\n\n"
                    + overwritten
                    + " of the "
                    + fileStores.size()
                    + " selected downloads already exist."
                    + "\n\n\n"
                    + "Do you want to overwrite them with the downloaded snapshots?")) {
                return;
            }
        }

        performDownloads(fileStores, destination);
    }


    private void performDownloads(final List<RemoteExplorerFileStore> fileStores,
        final LocalExplorerFileStore destination) {
        // Each target is added before its download starts, so the list is complete by the time the
        // last callback fires.
        final List<AbstractExplorerFileStore> newStores = new ArrayList<>();
        AbstractContentProvider.AfterRunCallback callback = new AbstractContentProvider.AfterRunCallback() {


            // Callbacks may arrive on different threads, so completions are counted atomically; a
            // download that ends with a throwable is counted like a successful one.
            final AtomicInteger m_iterationCounter = new AtomicInteger();

            @SuppressWarnings("synthetic-access")
            @Override
            public void afterCompletion(final Throwable throwable) {
                // Only the completion that brings the count to the number of downloads selects the
                // new stores and refreshes the viewer; with an empty list no download starts and
                // this never runs.
                if (m_iterationCounter.incrementAndGet() == fileStores.size()) {

                    ExplorerView explorerView = m_view.getExplorerView();
                    if (explorerView != null) {
                        explorerView.setNextSelection(newStores);
                        explorerView.getViewer().refresh();
                    }
                }
            }
        };
        for (RemoteExplorerFileStore fs : fileStores) {
            LocalExplorerFileStore destFile = destination.getChild(getDownloadTargetnameFromSnapshot(fs));
            newStores.add(destFile);
            // All downloads share one callback and run without blocking this method, which returns
            // at once.
            destination.getContentProvider().performDownloadAsync(fs, destFile, false, callback);
        }
    }

}
