/*
 * Downloads the selected snapshots of a server workflow into a local workflow group chosen by the
 * user. run narrows the visible mount points to local ones able to host the viewed item's type and
 * opens a destination dialog that accepts only workflow groups. It then counts how many target
 * names already exist and asks once about overwriting before performDownloads starts one
 * asynchronous download per snapshot. Each target is named from the viewed item and the snapshot,
 * and a shared callback selects all new items in the explorer and refreshes it after the last
 * download completes.
 */
package com.talbetia.explorer.server.internal.views.snapshots;

import com.talbetia.explorer.server.internal.views.snapshots.SnapshotContentProvider.SnapshotContentElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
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
import org.knime.workbench.explorer.view.AbstractContentProvider.AfterRunCallback;
import org.knime.workbench.explorer.view.ExplorerView;
import org.osgi.framework.FrameworkUtil;

/**
 * Action to download snapshots from the server.
 *
 */
class DownloadSnapshotAction extends Action {

    static final String PLUGIN_ID = FrameworkUtil.getBundle(DownloadSnapshotAction.class).getSymbolicName();

    /**
     * Supplies the selection, the input store and the explorer view to refresh.
     */
    private final SnapshotView m_view;

    /**
     * Creates a new action.
     *
     * @param view the snapshot view
     */
    DownloadSnapshotAction(final SnapshotView view) {
        m_view = view;
        setText("Download snapshot");
        setDescription("Download snapshot");
        setToolTipText(getDescription());
        setImageDescriptor(ImageRepository.getImageDescriptor(SharedImages.ServerDownload));
    }

    /**
     * Builds the local name as "<parent name> @ <snapshot name>", e.g. snapshot "v3" of workflow
     * "Sales" becomes "Sales @ v3"; without a parent the name starts with "flow".
     */
    private static String getDownloadTargetnameFromSnapshot(final AbstractExplorerFileStore snapshot) {
        // for use of default name of downloaded items
        AbstractExplorerFileStore p = snapshot.getParent();
        String parentName = "flow";
        // should not be null but be sure
        if (p != null) {
            parentName = p.getName();
        }
        // String.valueOf turns a null parent name into the text "null" instead of failing.
        return new StringBuilder(String.valueOf(parentName)).append(" @ ").append(snapshot.getName()).toString();
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public void run() {
        IStructuredSelection selection = (IStructuredSelection)m_view.getTreeViewer().getSelection();
        // Nothing selected: no dialog is opened.
        if (selection.isEmpty()) {
            return;
        }

        // The tree's input is the store whose snapshots are listed; its type decides which mount
        // points may receive the download.
        AbstractExplorerFileStore parent = (AbstractExplorerFileStore)m_view.getTreeViewer().getInput();

        // ask where the workflow(group) should be downloaded to
        Shell shell = PlatformUI.getWorkbench().getModalDialogShellProvider().getShell();
        List<String> mountIds = ExplorerMountTable.getAllVisibleMountIDs();
        // Iterator.remove filters the list in place while walking it.
        for (Iterator<String> it = mountIds.iterator(); it.hasNext();) {
            String id = it.next();
            AbstractContentProvider provider = ExplorerMountTable.getMountPoint(id).getProvider();
            if (provider.isRemote()) {
                // local destination can't be remote
                it.remove();
            } else {
                // don't allow download to mount points where the
                // type is not allowed
                if (parent.fetchInfo().isFile()
                        && !provider.canHostDataFiles()) {
                    // Each type test fetches the info again; the first restriction that matches
                    // removes the mount ID.
                    it.remove();
                } else if (parent.fetchInfo().isMetaNodeTemplate()
                        && !provider.canHostMetaNodeTemplates()) {
                    it.remove();
                } else if (parent.fetchInfo().isComponentTemplate()
                        && !provider.canHostComponentTemplates()) {
                    it.remove();
                }
            }
        }
        // open the selection dialog with only the remaining local mount points
        final SpaceResourceSelectionDialog destinationDialog = new SpaceResourceSelectionDialog(shell,
                mountIds.toArray(new String[mountIds.size()]), null);
        // The validator rejects anything but a workflow group; returning null accepts the
        // selection.
        destinationDialog.setValidator(new Validator() {
            @Override
            public String validateSelectionValue(final AbstractExplorerFileStore sel, final String currentName) {
                if (!AbstractExplorerFileStore.isWorkflowGroup(sel)) {
                    return "Please select a workflow group.";
                }
                return null;
            }
        });
        destinationDialog.setTitle("Download snapshot(s)");
        destinationDialog.setDescription("Select the destination workflow group for the snapshot(s).");
        // OK continues; any other close ends the action with nothing downloaded.
        if (destinationDialog.open() == Window.OK) {
            // get selected snapshots and the destination
            List<RemoteExplorerFileStore> fileStores = new ArrayList<>();
            Iterator selectionIterator = selection.iterator();
            while (selectionIterator.hasNext()) {
                SnapshotContentElement elem = (SnapshotContentElement)selectionIterator.next();
                // Stores that are not remote are skipped, so fileStores can be shorter than the
                // selection.
                if (elem.getFileStore() instanceof RemoteExplorerFileStore) {
                    fileStores.add((RemoteExplorerFileStore)elem.getFileStore());
                }
            }
            // The cast relies on the mount list holding only non-remote providers.
            LocalExplorerFileStore destination = (LocalExplorerFileStore)destinationDialog.getSelection();
            // Counts targets that already exist; existing keeps the last one found and is shown
            // only when the count is 1.
            int overwritten = 0;
            AbstractExplorerFileStore existing = null;
            for (RemoteExplorerFileStore fs : fileStores) {
                AbstractExplorerFileStore child = destination
                        .getChild(getDownloadTargetnameFromSnapshot(fs));
                if (child.fetchInfo().exists()) {
                    overwritten++;
                    existing = child;
                }
            }
            // When exactly one target exists, the path of that existing target is shown.
            if (overwritten == 1) {
                // the one and only new item exists!
                // ask for overwrite
                if (!MessageDialog.openQuestion(
                        shell,
                        "Confirm Workflow Overwrite",
                        new StringBuilder(
                                "The selected destination\n\n\t")
                                .append(existing.getMountIDWithFullPath())
                                .append("\n\nexists.\n\n\n")
                                .append("Do you want to overwrite it with the downloaded snapshot?")
                                .toString())) {
                    // user does not want to overwrite, cancel
                    return;
                }
            } else if (overwritten > 0) {
                // With two or more clashes the message gives the group and the counts, e.g. "2 of
                // the 3 selected downloads already exist."
                if (!MessageDialog.openConfirm(
                        shell,
                        "Confirm Workflow Overwrite",
                        new StringBuilder(
                                "At the selected destination\n\n\t")
                                .append(destination.getMountIDWithFullPath())
                                .append("\n\n")
                                .append(overwritten)
                                .append(" of the ")
                                .append(fileStores.size())
                                .append(" selected downloads already exist.")
                                .append("\n\n\n")
                                .append("Do you want to overwrite them with the downloaded snapshots?")
                                .toString())) {
                    // user does not want to overwrite, cancel
                    return;
                }
            }

            // selection and destination is build, perform download(s)
            performDownloads(fileStores, destination);
        }
    }

    /**
     * Starts every download without waiting for any; the callback is shared by all of them.
     */
    private void performDownloads(final List<RemoteExplorerFileStore> fileStores, final LocalExplorerFileStore destination) {
        // refresh the view with the new selections when all downloads are done
        final List<AbstractExplorerFileStore> newStores = new ArrayList<>();
        AfterRunCallback callback = new AfterRunCallback() {
            // AtomicInteger so that completions arriving concurrently are each counted once.
            private final AtomicInteger m_iterationCounter = new AtomicInteger();

            @Override
            public void afterCompletion(final Throwable throwable) {
                // Acts only on the completion whose count reaches the list size, e.g. the third of
                // three; a failed download still counts, since the Throwable is not checked.
                if (m_iterationCounter.incrementAndGet() == fileStores.size()) {
                    // this was the last file store to download
                    ExplorerView explorerView = m_view.getExplorerView();
                    // With no explorer view open, no selection is set and nothing is refreshed.
                    if (explorerView != null) {
                        explorerView.setNextSelection(newStores);
                        explorerView.getViewer().refresh();
                    }
                }
            }
        };

        for (RemoteExplorerFileStore fs : fileStores) {
            // Uses the same naming rule as the overwrite check, so the targets confirmed there are
            // the ones written.
            LocalExplorerFileStore destFile = destination.getChild(getDownloadTargetnameFromSnapshot(fs));
            newStores.add(destFile);
            destination.getContentProvider().performDownloadAsync(fs, destFile, false, callback);
        }
    }
}
