/*
 * Creates server-side snapshots of the selected workflows, workflow templates and files, each with
 * a comment typed by the user. run collects the remote file stores from the selection, asks for
 * the comment and schedules a CreateSnapshotJob. That job creates the snapshots one by one in the
 * background. It then either posts a success dialog listing every new snapshot or returns a
 * MultiStatus with one error per failed store. isEnabled and run filter the same selection in
 * similar ways, but only isEnabled rejects reserved system items and items that cannot be
 * modified.
 */
package com.talbetia.explorer.server.internal.view.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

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
import org.knime.workbench.explorer.view.ExplorerJob;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.ExplorerAction;
import org.osgi.framework.FrameworkUtil;

@SuppressWarnings("serial")
public class CreateSnapshotAction extends ExplorerAction {

    /**
     * Plugin id used in every status the job reports.
     */
    static final String PLUGIN_ID = FrameworkUtil.getBundle(CreateSnapshotAction.class).getSymbolicName();

    /**
     * The unique identifier for contributing this action to Eclipse menus.
     */
    public static final String SNAPSHOT_ACTION_ID = "org.knime.workbench.explorer.action.create-snapshot";

    /**
     * Runs off the UI thread, so any dialog it shows has to be posted to the display.
     */
    private class CreateSnapshotJob extends ExplorerJob {
        private final List<RemoteExplorerFileStore> m_fileStores;
        private final String m_comment;

        /**
         * @param filestores the file stores to create snapshots for
         * @param comment the snapshot comment
         */
        CreateSnapshotJob(final List<RemoteExplorerFileStore> filestores, final String comment) {
            super("Create snapshot...");
            m_fileStores = filestores;
            m_comment = comment;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected IStatus run(final IProgressMonitor monitor) {
            // Total work equals the number of stores, and each store adds one unit below whether
            // it succeeded or failed.
            monitor.beginTask("Creating snapshots", m_fileStores.size());
            final List<IStatus> errors = new ArrayList<IStatus>();
            final List<String> snapshotNames = new ArrayList<String>();
            for (final RemoteExplorerFileStore fs : m_fileStores) {
                monitor.subTask(fs.getFullName());

                try {
                    // Names are recorded as the store's full name, a '/', then the returned id,
                    // e.g. /Users/flow/12 for id 12.
                    String snapshotId = fs.createSnapshot(m_comment);
                    snapshotNames.add(fs.getFullName() + "/" + snapshotId);
                    // The refresh only happens after a successful snapshot; when createSnapshot
                    // throws, it is skipped.
                    fs.refresh();
                } catch (final CoreException ex) {
                    // A failure is recorded and the loop goes on, so one failing store does not
                    // stop the others.
                    errors.add(new Status(IStatus.ERROR, PLUGIN_ID, 1,
                        "Error while creating snapshot for '" + fs.getFullName() + "'.", ex));
                }

                monitor.worked(1);
            }

            // The success dialog appears only when no store failed; with any failure, the stores
            // that did succeed are not listed.
            if (errors.isEmpty()) {
                final StringBuilder message = new StringBuilder();
                message.append("The following snapshots were created succesfully:\n");
                for (final String name : snapshotNames) {
                    message.append('\t').append(name).append('\n');
                }

                // The SWT dialog must open on the display thread, so it is queued asynchronously
                // from this background job.
                Display.getDefault().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        final Shell shell = PlatformUI.getWorkbench().getModalDialogShellProvider().getShell();
                        MessageDialog.openInformation(shell, "Success", message.toString());
                    }
                });

                return Status.OK_STATUS;
            } else {
                // Each collected error becomes a child of the single status returned as the job
                // result.
                final MultiStatus status = new MultiStatus(PLUGIN_ID, 1, "Errors occurred while creating snaphots.",
                    null);
                for (final IStatus s : errors) {
                    status.add(s);
                }

                return status;
            }
        }
    }

    /**
     * @param viewer
     */
    public CreateSnapshotAction(final ExplorerView viewer) {
        super(viewer, "Create snapshot");
        setImageDescriptor(ImageRepository.getImageDescriptor(SharedImages.ServerSnapshot));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEnabled() {
        // Returns false as soon as any provider lacks snapshot support or any item is a reserved
        // system item, is not a workflow, template or file, or is not modifiable. An empty
        // selection skips the loops and returns true.
        final Map<AbstractContentProvider, List<AbstractExplorerFileStore>> selectedFiles = getSelectedFiles();

        for (final Entry<AbstractContentProvider, List<AbstractExplorerFileStore>> e : selectedFiles.entrySet()) {
            if (!e.getKey().supportsSnapshots()) {
                return false;
            }
            for (final AbstractExplorerFileStore fs : e.getValue()) {
                final AbstractExplorerFileInfo info = fs.fetchInfo();
                if (info.isReservedSystemItem() || !(info.isWorkflow() || info.isWorkflowTemplate() || info.isFile())
                        || !info.isModifiable()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        final Map<AbstractContentProvider, List<AbstractExplorerFileStore>> selectedFiles = getSelectedFiles();

        final List<RemoteExplorerFileStore> fileStores = new ArrayList<>();

        for (final Entry<AbstractContentProvider, List<AbstractExplorerFileStore>> e : selectedFiles.entrySet()) {
            // Stores under providers without snapshot support, and stores that are not
            // RemoteExplorerFileStore instances, are skipped silently.
            if (e.getKey().supportsSnapshots()) {
                for (final AbstractExplorerFileStore fs : e.getValue()) {
                    final AbstractExplorerFileInfo info = fs.fetchInfo();
                    if (fs instanceof RemoteExplorerFileStore
                            && (info.isWorkflow() || info.isWorkflowTemplate() || info.isFile())) {
                        fileStores.add((RemoteExplorerFileStore)fs);
                    }
                }
            }
        }
        // When no store qualifies, no comment is asked for.
        if (!fileStores.isEmpty()) {
            // Starts with an empty comment and no validator, so any text, including an empty one,
            // is accepted; Cancel schedules nothing.
            final InputDialog commentDialog = new InputDialog(getParentShell(), "Create snapshot",
                "Enter a comment for the snapshot:", "", null);
            if (commentDialog.open() == Window.OK) {
                new CreateSnapshotJob(fileStores, commentDialog.getValue()).schedule();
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
