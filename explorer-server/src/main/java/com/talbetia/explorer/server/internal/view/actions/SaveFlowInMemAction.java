/*
 * Saves a job held in server memory as a workflow in the same mount. The action is built either
 * with a fixed job and destination, or with only the view; in the second case run takes the job
 * from the selection and lets the user pick a target in a resource-selection dialog. run then
 * resolves the final destination: a chosen group becomes a child named by the dialog's name field,
 * an existing workflow needs overwrite confirmation or a rename, and the parent must be writable.
 * The save runs in a busy-cursor runnable; failures go through an AtomicReference to an error
 * dialog, and success refreshes the destination's parent.
 */
package com.talbetia.explorer.server.internal.view.actions;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.explorer.dialogs.SpaceResourceSelectionDialog;
import org.knime.workbench.explorer.dialogs.Validator;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileInfo;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.ExplorerFileSystem;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileInfo;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;
import org.knime.workbench.explorer.view.ContentDelegator;
import org.knime.workbench.explorer.view.ContentObject;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.ExplorerAction;
import org.knime.workbench.explorer.view.dialogs.OverwriteAndMergeInfo;
import org.knime.workbench.explorer.view.dialogs.OverwriteRenameDialog;
import org.knime.workbench.explorer.view.dnd.DragAndDropUtils;

/**
 * Action for saving a job to a workflow.
 */
public class SaveFlowInMemAction extends ExplorerAction {
    private static final String MENU_TEXT = "Save As Workflow";

    private static final NodeLogger LOGGER = NodeLogger.getLogger(SaveFlowInMemAction.class);

    private static final String ID = "com.talbetia.explorer.server.JobSaveAs";

    /**
     * The icon is fetched from the workbench's shared images when the class loads, so the
     * workbench must already be running.
     */
    private static final ImageDescriptor ICON =
            PlatformUI.getWorkbench().getSharedImages().getImageDescriptor("IMG_ETOOL_SAVE_EDIT");

    /**
     * Job to save. It stays null until run takes it from the selection, unless it was passed to
     * the constructor; run does not clear it afterwards.
     */
    private RemoteExplorerFileStore m_job;

    /**
     * Target chosen by the user or passed in. When the dialog returns a workflow group, run
     * replaces it with that group's child named m_name.
     */
    private RemoteExplorerFileStore m_destination;

    /**
     * Active shell captured at construction and used as the parent of every dialog this action
     * opens.
     */
    private Shell m_parentShell;

    /**
     * Name typed in the selection dialog; run uses it only when a workflow group was chosen as the
     * target.
     */
    private String m_name;

    /**
     * Creates a new action for the given view.
     *
     * @param viewer The viewer that contains the selection
     */
    public SaveFlowInMemAction(final ExplorerView viewer) {
        super(viewer, MENU_TEXT);
        // With both values null, run falls back to the selection for the job and to the dialog for
        // the target.
        init(null, null);
    }

    /**
     * Creates a new action for the given view.
     *
     * @param viewer The viewer that contains the selection.
     * @param flowInMem The remote file that points to a flow in memory of the
     *            server
     * @param destination The destination resource
     */
    public SaveFlowInMemAction(final ExplorerView viewer,
            final RemoteExplorerFileStore flowInMem, final RemoteExplorerFileStore destination) {
        super(viewer, MENU_TEXT);
        // The null checks come after init because init is what assigns the two fields.
        init(flowInMem, destination);
        if (m_job == null) {
            throw new NullPointerException("Can't save null job!");
        }
        if (m_destination == null) {
            throw new NullPointerException("Can't save to null destination");
        }
    }

    private void init(final RemoteExplorerFileStore flowInMem,
            final RemoteExplorerFileStore destination) {
        setImageDescriptor(ICON);
        // Display.getCurrent() returns null off the SWT UI thread, so both constructors must run
        // on the UI thread.
        m_parentShell = Display.getCurrent().getActiveShell();
        m_job = flowInMem;
        m_destination = destination;
    }

    /**
     * {@inheritDoc}
     *
     * @see org.knime.workbench.explorer.view.actions.ExplorerAction#getId()
     */
    @Override
    public String getId() {
        return ID;
    }

    /**
     * {@inheritDoc}
     *
     * @see org.eclipse.jface.action.Action#run()
     */
    @Override
    public void run() {
        if (m_job == null) {
            // The first selected store is used and must be a RemoteExplorerFileStore for the cast
            // to succeed.
            m_job = (RemoteExplorerFileStore)
                    DragAndDropUtils.getExplorerFileStores(getSelection()).get(0);
        }
        // Only workflow jobs can be saved; any other item raises an exception instead of showing a
        // dialog.
        if (!m_job.fetchInfo().isWorkflowJob()) {
            throw new IllegalArgumentException(
                    "Can only save workflow jobs. This is not a job: "
                            + m_job.getMountIDWithFullPath());
        }
        boolean workflowGroupSelected = false;
        if (m_destination == null) {
            // browseTarget sets m_destination and m_name only when the dialog ends with OK, so a
            // null m_destination afterwards means the user cancelled.
            this.browseTarget(m_job);
            if (m_destination == null) {
                // action cancelled
                return;
            }
            // A group target is turned into the child that will hold the workflow. For example,
            // group /team with name flow1 gives /team/flow1, and the flag routes a name clash to
            // the overwrite-or-rename dialog.
            if (m_destination.fetchInfo().isWorkflowGroup()) {
                m_destination = (RemoteExplorerFileStore)m_destination.getChild(m_name);
                workflowGroupSelected = true;
            }
        }
        // An existing item at the destination must be a workflow; a group or other item there
        // aborts with an exception.
        if (m_destination.fetchInfo().exists() && !m_destination.fetchInfo().isWorkflow()) {
            throw new IllegalArgumentException(
                    "Can only save to workflow location. This exists but is not a worflow: "
                            + m_destination.getMountIDWithFullPath());
        }
        // final destination workflow
        final RemoteExplorerFileStore dest;
        if (m_destination.fetchInfo().exists()) {
            // When the name came from a group selection, a clash offers overwrite or rename. A
            // destination passed in directly only gets a yes/no overwrite question.
            if (workflowGroupSelected) {
                RemoteExplorerFileStore newDest = this.openOverwriteDialog(m_destination);
                if (newDest == null) {
                    return;
                }
                dest = newDest;
            } else {
                // confirm overwrite
                boolean confirm = MessageDialog.openQuestion(
                        m_parentShell, "Confirm to overwrite",
                        "The following workflow will be overwritten:\n"
                                + m_destination
                                + "\nAre you sure?");
                if (!confirm) {
                    return;
                }
                dest = m_destination;
            }
        } else {
            // A destination that does not exist yet is used as is, with no confirmation.
            dest = m_destination;
        }
        // Writability is checked on the parent of the final destination, since that is where the
        // workflow is created or replaced.
        if (!dest.getParent().fetchInfo().isModifiable()) {
            MessageDialog.openError(m_parentShell, "Read-Only Destination",
                    "Selected destination is read-only ("
                            + dest.getParent().getMountIDWithFullPath()
                            + ")." + "\nCan't save workflow there.");
            return;
        }

        // The runnable writes any failure into this holder, and the calling thread reads it once
        // busyCursorWhile has returned.
        final AtomicReference<Exception> thrownException = new AtomicReference<Exception>(null);
        try {
            PlatformUI.getWorkbench().getProgressService().busyCursorWhile(
                    new IRunnableWithProgress() {
                        @Override
                        public void run(
                                final IProgressMonitor monitor)
                                throws InvocationTargetException, InterruptedException {
                            try {
                                monitor.beginTask("Waiting for server to save workflow", 100);
                            // After the server saves the job, the new workflow is queued as the
                            // view's next selection and refreshed so the view shows it.
                            m_job.saveJobAsWorkflow(dest);
                            // set new selection to the new workflow
                                getView().setNextSelection(dest);
                            // refresh the saved workflow
                            dest.refresh();
                            } catch (CoreException e) {
                                thrownException.set(e);
                            }
                        }
                    }
                    );
        } catch (InvocationTargetException e1) {
            thrownException.set(e1);
        } catch (InterruptedException e1) {
            thrownException.set(e1);
        }
        // A null exception means the save completed.
        Exception e = thrownException.get();
        if (e != null) {
            String msg =
                    "An error occurred during save of workflow "
                            + m_job.getMountIDWithFullPath() + ": ";
            String details = e.getMessage();
            // Some exceptions carry no message, so a placeholder keeps the dialog text readable.
            if (details == null) {
                msg += "<no details>";
            } else {
                msg += details;
            }
            // The failure is logged at debug level with its stack trace, and the user sees the
            // message in an error dialog.
            LOGGER.debug(msg, e);
            MessageDialog.openError(m_parentShell, "Save Error", msg);
        } else {
            // refresh destination parent folder
            m_destination.getParent().refresh();
        }

    }

    /**
     * Opens a dialog limited to the job's mount and fills m_destination and m_name from the user's
     * choice.
     */
    private void browseTarget(final RemoteExplorerFileStore job) {
        ContentObject initialSelection = null;
        // The initial selection is the job's grandparent in the tree; if the lookup yields
        // anything other than a ContentObject, the dialog opens with no preselection.
        Object selection = ContentDelegator.getTreeObjectFor(job.getParent().getParent());
        if (selection instanceof ContentObject) {
            initialSelection = (ContentObject)selection;
        }
        final SpaceResourceSelectionDialog dialog =
                new SpaceResourceSelectionDialog(
                        Display.getDefault().getActiveShell(),
                        new String[] {job.getMountID()},
                        initialSelection);
        dialog.setNameFieldEnabled(true);
        // The name field defaults to the job's name, so accepting the dialog unchanged saves under
        // that name.
        dialog.setNameFieldDefaultValue(m_job.getName());
        dialog.setTitle("Target workflow group selection");
        dialog.setDescription("Please select the location to save the "
                + "selected job to.");
        dialog.setValidator(new Validator() {
            @Override
            public String validateSelectionValue(
                    final AbstractExplorerFileStore selection, final String name) {
                // Returning a non-null string marks the selection as invalid and supplies the
                // message shown to the user.
                if (selection == null) {
                    return "Select a workflow or workflow group as target";
                }
                AbstractExplorerFileInfo info = selection.fetchInfo();
                final boolean isWFG = info.isWorkflowGroup();
                final boolean isWF = info.isWorkflow();
                if (!isWF && !isWFG) {
                    return "Only workflows or workflow groups can be selected as target.";
                }
                // Targets without write permission are rejected at this point, before run repeats
                // the check on the final destination's parent.
                if (!info.isModifiable()) {
                    return "You have no write permissions for the selected "
                            + (isWF ? "workflow." : "workflow group.");
                }
                // The name field is enabled only for groups. Picking a workflow disables it and
                // returns null (valid), while picking a group also requires a valid file name.
                dialog.setNameFieldEnabled(isWFG);
                return isWFG ? ExplorerFileSystem
                        .validateFilename(dialog.getNameFieldValue()) : null;
            }
        });
        // Cancelling leaves both fields unchanged.
        if (dialog.open() == Window.OK) {
            m_destination = (RemoteExplorerFileStore)dialog.getSelection();
            m_name = dialog.getNameFieldValue();
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see org.eclipse.jface.action.Action#isEnabled()
     */
    @Override
    public boolean isEnabled() {
        // Without a view there is no selection, so the action is enabled only when both job and
        // destination were supplied to the constructor.
        if (this.getView() == null) {
            if (m_job != null && m_destination != null) {
                return true;
            }
            return false;
        }
        final List<AbstractExplorerFileStore> stores = getAllSelectedFiles();
        if (stores.size() != 1) {
            return false;
        }
        AbstractExplorerFileStore fs = stores.get(0);
        // The single selected item must be a remote workflow job that has not vanished from the
        // server.
        if (fs instanceof RemoteExplorerFileStore
                && ((RemoteExplorerFileInfo)fs.fetchInfo()).isWorkflowJob()
                && !((RemoteExplorerFileInfo)fs.fetchInfo()).isVanished()) {
            return true;
        }
        return false;
    }

    /**
     * Returns dest when the user chooses overwrite, a sibling with the new name when they choose
     * rename, and null when they cancel. For example, renaming a clash on /team/flow1 to flow2
     * returns /team/flow2.
     */
    private RemoteExplorerFileStore openOverwriteDialog(final RemoteExplorerFileStore dest) {
        OverwriteRenameDialog dlg = new OverwriteRenameDialog(m_parentShell, dest,
                dest.fetchInfo().isModifiable());
        if (dlg.open() != Window.OK) {
            return null;
        }
        OverwriteAndMergeInfo info = dlg.getInfo();
        if (info.overwrite()) {
            return dest;
        }
        // changed to rename
        RemoteExplorerFileStore parent = (RemoteExplorerFileStore)dest.getParent();
        return (RemoteExplorerFileStore)parent.getChild(info.getNewName());
    }

}
