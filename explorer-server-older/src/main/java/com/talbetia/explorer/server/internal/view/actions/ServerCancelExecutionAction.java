/*
 * Cancels a server job that is running. isEnabled requires isRO() to be false, a single-element
 * selection that resolves to a ServerExplorerFileStore, and info showing a workflow job that is
 * executing and on which the EXECUTE right is held. run resolves the first selected element again
 * and checks that it is still executing before calling cancelExecution. On any exception it logs
 * at debug level and shows an error dialog.
 */
package com.talbetia.explorer.server.internal.view.actions;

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
 * Action to cancel the execution of a job.
 */
public class ServerCancelExecutionAction extends ExplorerAction {

    /**
     * The logger is registered under ServerExecuteAction's class, so its messages appear under
     * that name.
     */
    private static final NodeLogger LOGGER =
            NodeLogger.getLogger(ServerExecuteAction.class);

    private static final String ID = "com.talbetia.explorer.server.cancel";

    /**
     * Creates the cancel action for a job.
     *
     * @param viewer the explorer viewer (for the selection etc)
     *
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
        if (getSelection().size() != 1) {
            return false;
        }
        AbstractExplorerFileStore fs =
                DragAndDropUtils.getFileStore(getSelection().getFirstElement());
        if (fs instanceof ServerExplorerFileStore) {
            ServerExplorerFileInfo info =
                    (ServerExplorerFileInfo)fs.fetchInfo();
            // Cancelling is allowed by the EXECUTE right; a job that is not executing, or a store
            // that is not a job, disables the action.
            return info.isWorkflowJob() && info.isExecuting()
                    && info.can(Permission.Right.EXECUTE);
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        ServerExplorerFileStore fs = (ServerExplorerFileStore)DragAndDropUtils
                .getFileStore(getSelection().getFirstElement());
        // The state is fetched again, so a job that stopped executing after the action was enabled
        // is skipped without a message.
        if (fs.fetchInfo().isExecuting()) {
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
