/*
 * Cancels a running server-side job chosen in the explorer view. isEnabled() allows it only in a
 * view that is not read-only, for one selected server store that is a workflow job, is executing
 * and grants the execute right. run() checks the execution state once more before asking the store
 * to cancel, and reports a failure in the log and in an error dialog.
 */
package com.talbetia.explorer.server.view.actions;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.explorer.server.ServerExplorerFileInfo;
import com.talbetia.explorer.server.ServerExplorerFileStore;

import org.eclipse.jface.dialogs.MessageDialog;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.ExplorerAction;
import org.knime.workbench.explorer.view.dnd.DragAndDropUtils;

/**
 * Action to cancel execution of a server side job.
 *
 */
@SuppressWarnings("restriction")
public class ServerCancelExecutionAction extends ExplorerAction {

    private static final NodeLogger LOGGER =
        NodeLogger.getLogger(ServerExecuteAction.class);

    private static final String ID = "com.talbetia.explorer.server.cancel";

    /**
     * @param viewer the viewer this action is operating with
     */
    public ServerCancelExecutionAction(final ExplorerView viewer) {
        super(viewer, "Cancel execution");
        setToolTipText("Cancels the execution of the job");
        setImageDescriptor(ImageRepository
                .getImageDescriptor(ImageRepository.SharedImages.CancelExecution));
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
    public boolean isEnabled() {
        if (isRO()) {
            return false;
        }
        // Zero or several selected items disable the action.
        if (getSelection().size() != 1) {
            return false;
        }
        AbstractExplorerFileStore fs = DragAndDropUtils
                .getFileStore(getSelection().getFirstElement());
        if (fs instanceof ServerExplorerFileStore) {
            ServerExplorerFileInfo info =
                    (ServerExplorerFileInfo)fs.fetchInfo();
            // All three conditions must hold; a job that has finished or lacks the execute right
            // keeps the action disabled.
            if (info.isWorkflowJob()
                    && info.isExecuting()
                    && info.can(Permission.Right.EXECUTE)) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() { // NO_UCD
        // The cast holds for a selection that passed isEnabled().
        ServerExplorerFileStore fs =
                (ServerExplorerFileStore)DragAndDropUtils
                .getFileStore(getSelection().getFirstElement());
        // State is read again so a job that stopped after the action was enabled is left alone.
        if (fs.fetchInfo_2().isExecuting()) {
            try {
                fs.cancelExecution();
            } catch (Exception e) {
                String msg = e.getMessage();
                if (msg == null) {
                    msg = "<no details>";
                }
                LOGGER.debug("Execution of job '" + fs.getFullName()
                        + "' could not be cancelled. "
                        + "Reason: " + msg, e);
                MessageDialog.openError(getParentShell(),
                        "Cancellation failed",
                        "Could not cancel job: " + fs.getName()
                        + "\nReason:" + msg);
            }
        }
    }

}
