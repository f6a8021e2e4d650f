/*
 * Adds an explorer action that creates server snapshots of the selected workflows, workflow
 * templates and files. isEnabled requires every selected item's content provider to support
 * snapshots and rejects reserved system items and items of any other kind. run gathers the
 * qualifying remote file stores and asks once for a comment. It then schedules a CreateSnapshotJob
 * that snapshots each store in turn. The job either reports all created snapshots in one message
 * box or returns a MultiStatus holding one error per failed store.
 */
package com.talbetia.explorer.server.view.actions;

import com.talbetia.explorer.server.ServerJob;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.core.util.ImageRepository.SharedImages;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileInfo;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.ExplorerAction;
import org.osgi.framework.FrameworkUtil;

/**
 * Action to create a new snapshot of the selected workflows on the server.
 */
public class CreateSnapshotAction extends ExplorerAction {

    /**
     * Symbolic name of the bundle that loads this class; it serves as the plug-in ID in every
     * status the job returns.
     */
    static final String PLUGIN_ID = FrameworkUtil.getBundle(
            CreateSnapshotAction.class).getSymbolicName();

    /** This action's ID. */
    public static final String SNAPSHOT_ACTION_ID =  "org.knime.workbench.explorer.action.create-snapshot";

    /**
     * Snapshots each store with the same comment, collecting the created names and one error
     * status per store that fails.
     */
    private class CreateSnapshotJob extends ServerJob {
        private final List<RemoteExplorerFileStore> m_fileStores;

        private final String m_comment;

        /**
         * @param filestores The filestores to create the snapshots from.
         * @param comment The snapshot's comment.
         */
        CreateSnapshotJob(final List<RemoteExplorerFileStore> filestores,
                final String comment) {
            super("Create snapshot...");
            m_fileStores = filestores;
            m_comment = comment;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected IStatus run(final IProgressMonitor monitor) {
            // One work unit per store, so the monitor reaches its total after the last store.
            monitor.beginTask("Creating snapshots", m_fileStores.size());
            List<IStatus> errors = new ArrayList<IStatus>();
            List<String> snapshotNames = new ArrayList<String>();
            for (RemoteExplorerFileStore fs : m_fileStores) {
                monitor.subTask(fs.getFullName());
                try {
                    // Name is the store's full name, a slash, then createSnapshot's return; for
                    // example, "/group/flow" with a return of "snap1" gives "/group/flow/snap1".
                    snapshotNames.add(fs.getFullName() + "/"
                                + fs.createSnapshot(m_comment));
                } catch (CoreException ex) {
                    // A failing store does not stop the loop; its error is recorded and the next
                    // store is tried.
                    errors.add(new Status(IStatus.ERROR, PLUGIN_ID, 1,
                            "Error while creating snapshot for '"
                                    + fs.getFullName() + "'.", ex));
                }
                // Counted even on failure so progress stays in step with the loop.
                monitor.worked(1);
            }

            // The success message appears only when no store failed; if any failed, the names that
            // did succeed are not shown.
            if (errors.isEmpty()) {
                final StringBuilder message = new StringBuilder();
                message.append("The following snapshots were created succesfully:\n");
                for (String name : snapshotNames) {
                    message.append('\t').append(name).append('\n');
                }
                // The message box is opened through Display.asyncExec because SWT widgets may only
                // be used on the display's UI thread.
                Display.getDefault().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        final Shell shell = PlatformUI.getWorkbench()
                                .getModalDialogShellProvider().getShell();
                        MessageDialog.openInformation(shell, "Success",
                                message.toString());
                    }
                });

                return Status.OK_STATUS;
            } else {
                // Each per-store error becomes a child of one MultiStatus, which is returned as
                // the job's result.
                MultiStatus status = new MultiStatus(PLUGIN_ID, 1,
                        "Errors occured while creating snaphots.", null);
                for (IStatus s : errors) {
                    status.add(s);
                }
                return status;
            }
        }
    }

    /**
     * @param viewer the ExplorerView to be manipulated
     */
    public CreateSnapshotAction(final ExplorerView viewer) {
        super(viewer, "Create snapshot");
        setImageDescriptor(ImageRepository
                .getImageDescriptor(SharedImages.ServerSnapshot));
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEnabled() {
        // Returns false as soon as one provider lacks snapshot support or one item is a reserved
        // system item or is not a workflow, workflow template or file; an empty selection yields
        // true.
        Map<AbstractContentProvider, List<AbstractExplorerFileStore>> selectedFiles =
                getSelectedFiles();
        for (Map.Entry<AbstractContentProvider, List<AbstractExplorerFileStore>> e :
            selectedFiles.entrySet()) {
            if (!e.getKey().supportsSnapshots()) {
                return false;
            }
            for (AbstractExplorerFileStore fs : e.getValue()) {
                AbstractExplorerFileInfo info = fs.fetchInfo();
                if (info.isReservedSystemItem()
                        ||
                        (!info.isWorkflow() && !info.isWorkflowTemplate() && !info.isFile())) {
                    return false;
                }

            }
        }
        return true;
    }

    @Override
    public void run() {
        Map<AbstractContentProvider, List<AbstractExplorerFileStore>> selectedFiles =
                getSelectedFiles();
        // Unlike isEnabled, unsuitable items are skipped rather than rejecting the whole
        // selection, and only RemoteExplorerFileStore instances are kept.
        List<RemoteExplorerFileStore> fileStores = new ArrayList<RemoteExplorerFileStore>();
        for (Map.Entry<AbstractContentProvider, List<AbstractExplorerFileStore>> e :
            selectedFiles.entrySet()) {
            if (e.getKey().supportsSnapshots()) {
                for (AbstractExplorerFileStore fs : e.getValue()) {
                    AbstractExplorerFileInfo info = fs.fetchInfo();
                    if (fs instanceof RemoteExplorerFileStore
                            && (info.isWorkflow() || info.isWorkflowTemplate() || info
                                    .isFile())) {
                        fileStores.add((RemoteExplorerFileStore)fs);
                    }

                }
            }
        }

        // When nothing qualifies, neither the comment dialog nor a job is created.
        if (!fileStores.isEmpty()) {
            // The initial text is empty and no validator is passed, so an empty comment is
            // accepted.
            InputDialog commentDialog = new InputDialog(getParentShell(),
                    "Create snapshot", "Enter a comment for the snapshot:", "",
                    null);
            // Cancelling the comment dialog schedules nothing; otherwise the one comment is used
            // for every store.
            if (commentDialog.open() == Window.OK) {
                new CreateSnapshotJob(fileStores, commentDialog.getValue())
                        .schedule();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getId() {
        return SNAPSHOT_ACTION_ID;
    }
}
