/*
 * Saves a server-side workflow job as a workflow, either to a destination given at construction or
 * to one the user picks. run() takes the job from the current selection if none was given and
 * checks that it is a job. It then asks for a target workflow group through browseTarget, appends
 * the job's name, and offers overwrite or rename through openOverwriteDialog when that target
 * exists. After a write check on the target's parent, the save runs under a busy cursor; any
 * failure is collected in a shared reference and shown in an error dialog afterwards. m_job and
 * m_destination stay set after the first run() and are reused by later calls and by isEnabled().
 */
package com.talbetia.explorer.server.view.actions;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.filesystem.FileSystemCoreException;
import com.talbetia.explorer.server.ServerExplorerFileInfo;
import com.talbetia.explorer.server.ServerExplorerFileStore;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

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
import org.knime.workbench.explorer.view.ContentDelegator;
import org.knime.workbench.explorer.view.ContentObject;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.ExplorerAction;
import org.knime.workbench.explorer.view.dialogs.OverwriteAndMergeInfo;
import org.knime.workbench.explorer.view.dialogs.OverwriteRenameDialog;
import org.knime.workbench.explorer.view.dnd.DragAndDropUtils;

/**
 * Action to save a workflow job held on the server as a workflow in a
 * workflow group.
 *
 */
@SuppressWarnings("restriction")
public class SaveFlowInMemAction extends ExplorerAction {

    // text/id/logger
    /** Action Menu text of the 'Save As Workflow' action. */
    private static final String MENU_TEXT = "Save As Workflow";
    /** Logger. */
    private static final NodeLogger LOGGER = NodeLogger.getLogger(
            SaveFlowInMemAction.class);
    /** ID of the action. */
    private static final String ID = "com.talbetia.explorer.server.JobSaveAs";

    /** Shared Icon for 'SaveAs' operation. */
    private static final ImageDescriptor ICON =
    	PlatformUI.getWorkbench().getSharedImages()
    	.getImageDescriptor("IMG_ETOOL_SAVE_EDIT");


    /** The job to save. */
    private ServerExplorerFileStore m_job;
    /** The target group where to store the job. */
    private ServerExplorerFileStore m_destination;
    /** Current shell. */
    private Shell m_parentShell;

    /**
     * Creates a new action to save jobs as workflow on a target workflow
     * group.
     *
     * @param viewer The explorer view where the stuff is done on.
     */
    public SaveFlowInMemAction(final ExplorerView viewer) {
        super(viewer, MENU_TEXT);
        // Job and destination start out null, so run() takes the job from the selection and the
        // destination from a dialog.
        init(null, null);
    }

    /**
     * Creates a new action saving the given job to the given destination.
     *
     * @param viewer The explorer view where the stuff is done on.
     * @param flowInMem the job to save, must not be null
     * @param destination the target location, must not be null
     */
    public SaveFlowInMemAction(final ExplorerView viewer,
            final ServerExplorerFileStore flowInMem,
            final ServerExplorerFileStore destination) {
        super(viewer, MENU_TEXT);
        // init runs before the checks, so the fields are filled first; a null argument still fails
        // with NullPointerException after the superclass is built.
        init(flowInMem, destination);
        if (m_job == null) {
            throw new NullPointerException("Can't save null job!");
        }
        if (m_destination == null) {
            throw new NullPointerException(
                    "Can't save to null destination");
        }
    }

    private void init(final ServerExplorerFileStore flowInMem,
            final ServerExplorerFileStore destination) {
        setImageDescriptor(ICON);
        // Display.getCurrent() is null off a UI thread, so this constructor must be called on the
        // UI thread.
        m_parentShell = Display.getCurrent().getActiveShell();
        m_job = flowInMem;
        m_destination = destination;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getId() {
    	return ID;
    }

    /**
     * {@inheritDoc}
     */
	@Override
    public void run() {
        if (m_job == null) {
            // The cast assumes the first selected store is a server store; isEnabled() only allows
            // a single server workflow job.
            m_job = (ServerExplorerFileStore)DragAndDropUtils
                    .getExplorerFileStores(getSelection()).get(0);
        }
        // Anything that is not a workflow job is rejected with an exception, not a dialog.
        if (!m_job.fetchInfo_2().isWorkflowJob()) {
            throw new IllegalArgumentException("Can only save "
                    + "workflow jobs. This is not a job: "
                    + m_job.getMountIDWithFullPath());
        } else if (m_destination == null) {
            // browseTarget leaves m_destination null when the dialog is cancelled.
            browseTarget(m_job);
            if (m_destination == null) {
                // canceled
                return;
            }
            // The chosen group becomes the parent: a job named A saved into group G gives the
            // target G/A.
            m_destination = m_destination.getChild(m_job.getName());
        }
        // An existing target must itself be a workflow; an existing group or file there is
        // refused.
        if (m_destination.fetchInfo_2().exists()
                && !m_destination.fetchInfo_2().isWorkflow()) {
            throw new IllegalArgumentException(
                "Can only save to workflow location. "
                    + "This exists but is not a worflow: "
                + m_destination.getMountIDWithFullPath());
        }
        final ServerExplorerFileStore dest;
        if (m_destination.fetchInfo_2().exists()) {
            // The dialog returns the same store to overwrite, a renamed sibling, or null on
            // cancel.
            dest = openOverwriteDialog(m_destination);
            if (dest == null) {
                // canceled by user
                return;
            }
        } else {
            dest = m_destination;
        }
        // Write permission is checked on the parent, because the workflow is created or replaced
        // inside it.
        if (!(dest.getParent().fetchInfo_2().can(
                Permission.Right.WRITE))) {
            MessageDialog.openError(m_parentShell, "Read-Only Destination",
                    "Selected destination is read-only ("
                        + dest.getParent().getMountIDWithFullPath()
                        + ").\nCan't save workflow there.");
            return;
        }
        // The anonymous runnable can only use effectively final locals, so this holder carries its
        // failure out to the code below.
        final AtomicReference<Exception> thrownExeption =
            new AtomicReference<Exception>(null);
        try {
            // busyCursorWhile blocks until the runnable has finished, so the error check below
            // sees its final outcome.
            PlatformUI.getWorkbench().getProgressService().busyCursorWhile(
                new IRunnableWithProgress() {
                @Override
                public void run(
                        final IProgressMonitor monitor)
                    throws InvocationTargetException, InterruptedException {
                    try {
                        monitor.beginTask(
                                "Waiting for server to save workflow", 100);
                        // The new store is selected and refreshed only after saveAs returns; a
                        // failing save skips both.
                        m_job.saveAs(dest);
                        // select new instance in explorer
                        getView().setNextSelection(dest);
                        dest.refresh();
                    } catch (FileSystemCoreException fsce) {
                        // Stored rather than thrown, so it is reported through the same dialog as
                        // wrapped failures.
                        thrownExeption.set(fsce);
                    }
                }
                });
        } catch (InvocationTargetException e) {
            // Wraps any other exception thrown inside the runnable.
            thrownExeption.set(e);
        } catch (InterruptedException e) {
            // Thrown when the busy operation is interrupted or cancelled.
            thrownExeption.set(e);
        }
        Exception e = thrownExeption.get();
        if (e != null) {
            String msg = "An error occurred during save of "
                + "workflow " + m_job.getMountIDWithFullPath()
                + ": ";
            String details = e.getMessage();
            // An exception without a message is reported as "<no details>".
            if (details == null) {
                msg += "<no details>";
            } else {
                msg += details;
            }
            LOGGER.debug(msg, e);
            MessageDialog.openError(
                    m_parentShell, "Save Error", msg);
        } else {
            // Refreshes the parent group so the explorer lists the saved workflow.
            m_destination.getParent().refresh();
        }
    }

    /**
     * Opens a selection dialog and stores the selected target group as
     * destination.
     *
     * @param job The job which should be saved somewhere
     */
    private void browseTarget(final ServerExplorerFileStore job) {
        // The tree object two levels above the job is preselected, but only when it is a
        // ContentObject; otherwise the dialog opens without a preselection.
        ContentObject initialSelection = null;
        final Object selection = ContentDelegator.getTreeObjectFor(
            job.getParent().getParent());
        if (selection instanceof ContentObject) {
            initialSelection = (ContentObject)selection;
        }
        final SpaceResourceSelectionDialog dialog =
                new SpaceResourceSelectionDialog(
                    Display.getDefault().getActiveShell(),
                        new String[]{job.getMountID()}, initialSelection);

            dialog.setTitle("Target workflow group selection");
            dialog.setDescription("Please select the location "
                + "to save the selected job to.");
            // The validator returns a message to reject a selection and null to accept it: the
            // target must be a workflow group the user can modify.
            dialog.setValidator(new Validator() {
                /** {@inheritDoc} */
                @Override
                public String validateSelectionValue(
                        final AbstractExplorerFileStore selection,
                        final String name) {
                    AbstractExplorerFileInfo info = selection.fetchInfo();
                    boolean isWFG = info.isWorkflowGroup();
                    if (!isWFG) {
                        return "Only workflow groups can "
                            + "be selected as target.";
                    }
                    if (!info.isModifiable()) {
                        return "You have no write permissions "
                            + "for the selected workflow group.";
                    }

                    return null;
                }
            });
            // Only OK sets m_destination; any other close leaves it null, which run() treats as
            // cancel.
            if (dialog.open() == Window.OK) {
                m_destination =
                    (ServerExplorerFileStore)dialog.getSelection();
            }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEnabled() {
        // Without a view, the action is enabled exactly when both job and destination were passed
        // in.
        if (getView() == null) {
            if (m_job == null || m_destination == null) {
                return false;
            } else {
                return true;
            }
        } else {
            List<AbstractExplorerFileStore> stores = getAllSelectedFiles();
            // With a view, exactly one selected store is required, and it must be a server store
            // marked as a workflow job.
            if (stores.size() != 1 ) {
                return false;
            }

            AbstractExplorerFileStore fs = stores.get(0);
            if (fs instanceof ServerExplorerFileStore
                    && ((ServerExplorerFileInfo)fs.fetchInfo())
                            .isWorkflowJob()) {
                return true;
            }
            return false;
        }
    }
    /**
     * Returns the store to save to: dest itself to overwrite, a sibling with the new name to
     * rename, or null if the dialog was not confirmed.
     */
    private ServerExplorerFileStore openOverwriteDialog(
            final ServerExplorerFileStore dest) {
        // The third argument tells the dialog whether the existing workflow may be written.
        OverwriteRenameDialog dlg = new OverwriteRenameDialog(m_parentShell,
                dest, dest.fetchInfo_2().can(Permission.Right.WRITE));
        int ret = dlg.open();
        if (ret != Window.OK) {
            return null;
        }
        OverwriteAndMergeInfo info = dlg.getInfo();
        if (info.overwrite()) {
            return dest;
        } else {
            ServerExplorerFileStore parent = dest.getParent();
            // A rename keeps the parent: G/A renamed to B gives G/B.
            return parent.getChild(info.getNewName());
        }
    }
}
