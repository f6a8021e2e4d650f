/*
 * Cancels a running server job from the explorer view. isEnabled requires write access, exactly
 * one selected item, and that item to be a remote workflow job that is currently executing. run
 * checks again that the job is still executing and then schedules a background ExplorerJob that
 * calls cancelExecution. Any exception from that call is logged and returned as an ERROR status
 * instead of being thrown.
 */
package com.talbetia.explorer.server.internal.view.actions;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileInfo;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;
import org.knime.workbench.explorer.view.ExplorerJob;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.ExplorerAction;
import org.knime.workbench.explorer.view.dnd.DragAndDropUtils;

/**
 * Action to cancel the execution of a job.
 */
public class ServerCancelExecutionAction extends ExplorerAction {
    /**
     * Records cancellation failures at debug level together with the exception.
     */
    private static final NodeLogger LOGGER = NodeLogger.getLogger(ServerExecuteAction.class);

    /**
     * Identifier returned by getId and used as the plugin id in the error Status.
     */
    private static final String ID = "com.talbetia.explorer.server.cancel";

    /**
     * Creates a new cancel action for the given view.
     *
     * @param viewer the viewer this action is created on
     */
    public ServerCancelExecutionAction(final ExplorerView viewer) {
        super(viewer, "Cancel execution");
        setToolTipText("Cancels the execution of the job");
        setImageDescriptor(ImageRepository
                .getImageDescriptor(ImageRepository.SharedImages.CancelExecution));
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
     * @see org.eclipse.jface.action.Action#isEnabled()
     */
    @Override
    public boolean isEnabled() {
        // Users with read-only access cannot cancel jobs.
        if (isRO()) { // no permissions
            return false;
        }
        if (getSelection().size() != 1) {
            return false;
        }
        // The selected element is resolved to its file store; only a RemoteExplorerFileStore can
        // go on to enable the action.
        AbstractExplorerFileStore fs =
                DragAndDropUtils.getFileStore(getSelection().getFirstElement());
        if (fs instanceof RemoteExplorerFileStore) {
            RemoteExplorerFileInfo info = (RemoteExplorerFileInfo)fs.fetchInfo();
            // The action is enabled only for a workflow job that is currently executing.
            if (info.isWorkflowJob() && info.isExecuting()) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     *
     * @see org.eclipse.jface.action.Action#run()
     */
    @Override
    public void run() {
        // The cast relies on the conditions that isEnabled checked.
        final RemoteExplorerFileStore fs =
                (RemoteExplorerFileStore)DragAndDropUtils.getFileStore(getSelection()
                        .getFirstElement());
        // Execution may have ended since the action was enabled, so run checks again and does
        // nothing if the job has finished.
        if (fs.fetchInfo().isExecuting()) {
            /* cancel execution */
            new ExplorerJob("Cancelling job '" + fs.getName() + "'") {
                @Override
                protected IStatus run(final IProgressMonitor monitor) {
                    try {
                        fs.cancelExecution();
                    } catch (Exception e) {
                        String msg = e.getMessage();
                        // A null message is replaced by a placeholder so both the log entry and
                        // the status text stay readable.
                        if (msg == null) {
                            msg = "<no details>";
                        }
                        LOGGER.debug("Execution of job '" + fs.getFullName()
                                + "' could not be cancelled. Reason: " + msg, e);
                        return new Status(IStatus.ERROR, ID,
                                "Could not cancel job: " + fs.getName() + "\nReason:" + msg, e);
                    }
                    // OK only means the cancel call returned without an exception.
                    return Status.OK_STATUS;
                }
            }.schedule();
        }
    }
}
