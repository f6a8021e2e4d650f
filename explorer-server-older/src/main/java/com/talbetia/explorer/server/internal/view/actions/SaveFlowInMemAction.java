/*
 * Saves a server workflow job as a workflow, to a target that the caller gives or that the user
 * picks. The job and the target either come from the three-argument constructor or are left null
 * and filled during run, from the explorer selection and a group selection dialog. run checks that
 * the source is a job and that the target is absent or a workflow, and asks about overwriting an
 * existing one. It then checks write permission on the target's parent and calls saveAs inside a
 * busy-cursor task. Afterwards it either reports the collected exception or refreshes the
 * destination's parent. m_job and m_destination stay set after run, so a later run reuses them.
 */
package com.talbetia.explorer.server.internal.view.actions;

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
import org.eclipse.ui.ISharedImages;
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
 * This action can be used to save a workflow that currently runs in memory.
 */
public class SaveFlowInMemAction extends ExplorerAction {

    private static final String MENU_TEXT = "Save As Workflow";

    private static final NodeLogger LOGGER = NodeLogger.getLogger(
            SaveFlowInMemAction.class);

    private static final String ID = "com.talbetia.explorer.server.JobSaveAs";

    /**
     * Built from the workbench's shared images when the class is initialized, so the workbench
     * must already be running at that point.
     */
    private static final ImageDescriptor ICON =
            PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(
                    ISharedImages.IMG_ETOOL_SAVE_EDIT);

    /**
     * The job to save. When the view constructor left it null it is filled from the selection on
     * the first run and kept for later runs.
     */
    private ServerExplorerFileStore m_job;

    /**
     * The target workflow store, not its parent group. It is set by the constructor, or in run by
     * browseTarget followed by the child lookup with the job's name.
     */
    private ServerExplorerFileStore m_destination;

    /**
     * The shell that is active when the action is created. All dialogs in run use it except the
     * group selection dialog, which uses the display's active shell.
     */
    private Shell m_parentShell;

    /**
     * Create a new action. The job is taken from the selection in the explorer
     * viewer and the user is asked for the destination when the action runs.
     *
     * @param viewer the viewer that contains the job to save
     */
    public SaveFlowInMemAction(final ExplorerView viewer) {
        super(viewer, MENU_TEXT);
        // Neither job nor destination is given; both are resolved when run is called.
        init(null, null);
    }

    /**
     * Create a new action that will save the given flow (or workflow in
     * memory) to the destination relative to the given destination file
     * store.
     *
     * @param viewer the viewer that contains both source and destination,
     *            for crash info display purposes
     * @param flowInMem the flow that's supposed to be saved on the server
     * @param destination the place to save to the server
     */
    public SaveFlowInMemAction(final ExplorerView viewer,
            final ServerExplorerFileStore flowInMem,
            final ServerExplorerFileStore destination) {
        super(viewer, MENU_TEXT);
        init(flowInMem, destination);
        // Both arguments are required here, because this path never falls back to the selection or
        // to the dialog.
        if (m_job == null) {
            throw new NullPointerException("Can't save null job!");
        }
        if (m_destination == null) {
            throw new NullPointerException("Can't save to null destination");
        }
    }

    private void init(final ServerExplorerFileStore flowInMem,
            final ServerExplorerFileStore destination) {
        setImageDescriptor(ICON);
        // Display.getCurrent() is null off the UI thread, so the action has to be constructed on
        // the UI thread or this line throws.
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
            // Only the first selected element is used; isEnabled requires exactly one selected
            // item.
            m_job = (ServerExplorerFileStore)DragAndDropUtils
                    .getExplorerFileStores(getSelection()).get(0);
        }
        // A non-job source fails with an exception, not with a dialog.
        if (!m_job.fetchInfo().isWorkflowJob()) {
            throw new IllegalArgumentException("Can only save workflow jobs."
                    + " This is not a job: " + m_job.getMountIDWithFullPath());
        }
        if (m_destination == null) {
            // browseTarget sets m_destination to the chosen group, or leaves it null if the user
            // cancels.
            browseTarget(m_job);
            if (m_destination == null) {
                return;
            }
            // The target is the child of the chosen group that has the job's name; for example, a
            // job named A saved into group G targets G/A.
            m_destination = m_destination.getChild(m_job.getName());
        }
        // An existing target that is not a workflow is refused; a target that does not exist is
        // used as it is.
        if (m_destination.fetchInfo().exists()
                && !m_destination.fetchInfo().isWorkflow()) {
            throw new IllegalArgumentException(
                    "Can only save to workflow location. This exists but is"
                    + " not a worflow: " + m_destination.getMountIDWithFullPath());
        }
        final ServerExplorerFileStore dest;
        // An existing workflow goes through the overwrite dialog, which may keep it, switch to a
        // renamed sibling or cancel.
        if (m_destination.fetchInfo().exists()) {
            dest = openOverwriteDialog(m_destination);
            if (dest == null) {
                return;
            }
        } else {
            dest = m_destination;
        }
        // Write permission is tested on the parent of the final target, so a renamed target is
        // checked the same way as an overwritten one.
        if (!dest.getParent().fetchInfo().can(Permission.Right.WRITE)) {
            MessageDialog.openError(m_parentShell, "Read-Only Destination",
                    "Selected destination is read-only ("
                    + dest.getParent().getMountIDWithFullPath()
                    + ").\nCan't save workflow there.");
            return;
        }
        // Collects a failure raised inside the task or by busyCursorWhile itself, so it can be
        // reported after the task returns.
        AtomicReference<Exception> thrownExeption =
            new AtomicReference<Exception>(null);
        try {
            PlatformUI.getWorkbench().getProgressService().busyCursorWhile(
                    new IRunnableWithProgress() {
                        @Override
                        public void run(final IProgressMonitor monitor)
                                throws InvocationTargetException,
                                    InterruptedException {
                            try {
                                monitor.beginTask(
                                        "Waiting for server to save workflow",
                                        100);// blocking - dummy value
                                m_job.saveAs(dest);
                                // Marks dest for selection in the view, then refreshes dest
                                // itself.
                                getView().setNextSelection(dest);
                                dest.refresh();
                            } catch (FileSystemCoreException e) {
                                thrownExeption.set(e);
                            }
                        }
                });
        } catch (InvocationTargetException e) {
            thrownExeption.set(e);
        } catch (InterruptedException e) {
            thrownExeption.set(e);
        }
        Exception e = thrownExeption.get();
        if (e != null) {
            String msg =
                    "An error occurred during save of workflow "
                            + m_job.getMountIDWithFullPath() + ": ";
            // A null message becomes "<no details>", so the dialog always ends with some reason
            // text.
            String details = e.getMessage();
            if (details == null) {
                msg += "<no details>";
            } else {
                msg += details;
            }
            // Written at debug level only, while the user sees the error dialog.
            LOGGER.debug(msg, e);
            MessageDialog.openError(m_parentShell, "Save Error", msg);
        } else {
            // Refreshes the parent of m_destination, not of dest; after a rename both share the
            // same parent group, so the new workflow shows up.
            m_destination.getParent().refresh();
        }
    }

    /**
     * Lets the user pick a target group on the job's mount and stores it in m_destination. The
     * dialog's validator accepts only workflow groups that are modifiable.
     */
    private void browseTarget(final ServerExplorerFileStore job) {
        ContentObject initialSelection = null;
        // The tree starts at the job's parent's parent if the delegator maps that store to a
        // ContentObject; otherwise no item is selected first.
        Object selection = ContentDelegator
                .getTreeObjectFor(job.getParent().getParent());
        if (selection instanceof ContentObject) {
            initialSelection = (ContentObject)selection;
        }
        SpaceResourceSelectionDialog dialog =
                new SpaceResourceSelectionDialog(Display.getDefault()
                        .getActiveShell(), new String[] {job.getMountID()},
                        initialSelection);
        dialog.setTitle("Target workflow group selection");
        dialog.setDescription("Please select the location to save the"
                + " selected job to.");
        dialog.setValidator(new Validator() {
            @Override
            public String validateSelectionValue(
                    final AbstractExplorerFileStore selection,
                    final String name) {

                // A returned string blocks the choice and is shown as the reason; returning null
                // accepts the selection.
                if (selection == null) {
                    return "Select a workflow group as target";
                }
                AbstractExplorerFileInfo info =
                        selection.fetchInfo();
                boolean isWFG = info.isWorkflowGroup();
                if (!isWFG) {
                    return "Only workflow groups can be selected as target.";
                } else if (!info.isModifiable()) {
                    return "You have no write permissions for the selected"
                            + " workflow group.";
                }
                // everything else is admissible
                return null;
            }
        });
        if (dialog.open() == Window.OK) {
            // If the dialog is cancelled, m_destination keeps its value, which is null when run
            // calls this method.
            m_destination =
                    (ServerExplorerFileStore)dialog.getSelection();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEnabled() {
        if (getView() == null) {
            // no view: enabled only if job and destination were given
            if (m_job != null && m_destination != null) {
                return true;
            } else {
                return false;
            }
        }
        List<AbstractExplorerFileStore> stores = getAllSelectedFiles();
        if (stores.size() != 1) {
            return false;
        }
        AbstractExplorerFileStore fs = stores.get(0);
        // The && stops at a failed instanceof, so the cast to ServerExplorerFileInfo is reached
        // only for server stores.
        if (fs instanceof ServerExplorerFileStore
                && ((ServerExplorerFileInfo)fs.fetchInfo()).isWorkflowJob()) {
            return true;
        }
        return false;
    }

    /**
     * Shows the overwrite dialog and return the file store to actually write
     * to. May be null (user canceled).
     */
    private ServerExplorerFileStore openOverwriteDialog(
            final ServerExplorerFileStore dest) {
        // Passes whether dest itself is writable, which is separate from the parent check that run
        // makes afterwards.
        OverwriteRenameDialog dlg =
                new OverwriteRenameDialog(m_parentShell, dest,
                        dest.fetchInfo().can(Permission.Right.WRITE));
        if (dlg.open() != Window.OK) {
            return null;
        }
        OverwriteAndMergeInfo info = dlg.getInfo();
        // Overwrite keeps dest; otherwise the new name given in the dialog becomes a sibling of
        // dest in the same parent group.
        if (info.overwrite()) {
            return dest;
        } else {
            ServerExplorerFileStore parent = dest.getParent();
            return parent.getChild(info.getNewName());
        }
    }
}
