/*
 * Handles one selected hub workflow or component. It asks for an execution context and a space
 * version through `SelectExecutionContextAndSpaceVersionDialog`, then loads the item as a new job
 * on the server. Next it refreshes the item, looks up the new job's file store by job ID,
 * refreshes the tree node and hands that store to `OpenJobWorkflowUtil` together with the injected
 * provider. If the job cannot be found, or loading throws a `CoreException`, the user sees an
 * error dialog and nothing is opened.
 */
package com.talbetia.explorer.server.internal.view.actions.jobworkflow;

import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.WorkflowJob;
import com.talbetia.explorer.server.hub.HubExplorerFileStore;
import com.talbetia.explorer.server.rest.RestServerExplorerFileStore;

import java.util.List;
import java.util.Optional;

import javax.json.Json;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileInfo;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;
import org.knime.workbench.explorer.view.ContentDelegator;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.ExplorerAction;

/**
 * Loads the selected hub workflow as a new job (in an execution context the user picks) and opens the job's
 * workflow in the remote workflow editor.
 */
public class CreateAndOpenJobWorkflowAction extends ExplorerAction {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(CreateAndOpenJobWorkflowAction.class);

    private static final String ID = "com.talbetia.explorer.server.CreateAndOpenJobWorkflow";

    /**
     * Used only to pass on to `OpenJobWorkflowUtil` when the job's workflow is opened.
     */
    private final JobWorkflowProvider m_jwp;

    /**
     * @param viewer the explorer view
     * @param jwp opens the job's workflow
     */
    public CreateAndOpenJobWorkflowAction(final ExplorerView viewer, final JobWorkflowProvider jwp) {
        super(viewer, "Open as new Job");
        m_jwp = jwp;
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public boolean isEnabled() {
        // Also off for read-only views. Each check goes through `getSelectedWorkflow`, which calls
        // `fetchInfo` on the selected item.
        return !isRO() && (getSelectedWorkflow() != null);
    }

    @Override
    public void run() {
        // The selection is read again because it may have changed since the action was enabled; if
        // it no longer qualifies, the action does nothing.
        HubExplorerFileStore workflow = getSelectedWorkflow();
        if (workflow == null) {
            return;
        }
        SelectExecutionContextAndSpaceVersionDialog dialog =
            new SelectExecutionContextAndSpaceVersionDialog(getParentShell(), workflow);
        if (dialog.open() != Window.OK) {
            return;
        }
        try {
            // An empty JSON object is sent as the first argument. The context is sent as the
            // string under its "id" key, and the version as its decimal string (version 3 becomes
            // "3"). Either one becomes null when the dialog returned none.
            WorkflowJob job = workflow.loadWorkflow(Json.createObjectBuilder().build(),
                Optional.ofNullable(dialog.getExecutionContext()).map(c -> c.getString("id")).orElse(null),
                dialog.getSpaceVersion().map(v -> Integer.toString(v.getVersion())).orElse(null));
            // The workflow is refreshed before the lookup by job ID, so the lookup runs against
            // the item's current state.
            workflow.refresh();
            Optional<AbstractExplorerFileStore> jobStore = workflow.getJobStore(job.getId());
            if (jobStore.isPresent()) {
                getViewer().refresh(ContentDelegator.getTreeObjectFor(workflow));
                // The job store is opened as a remote store; the tree node of the workflow was
                // refreshed first so the new job shows under it.
                OpenJobWorkflowUtil.openWorkflow((RemoteExplorerFileStore)jobStore.get(), m_jwp, getParentShell());
            } else {
                MessageDialog.openError(getParentShell(), "Open Error",
                    "The new job of " + workflow.getName() + " could not be found.");
            }
        } catch (CoreException e) {
            // The exception is logged with its stack trace, and only its message is shown to the
            // user.
            LOGGER.error(e.getMessage(), e);
            MessageDialog.openError(getParentShell(), "Open Error", e.getMessage());
        }
    }

    /** @return the single selected hub workflow or component, or null */
    private HubExplorerFileStore getSelectedWorkflow() {
        // Exactly one item must be selected. The `instanceof` check runs before the cast below, so
        // a single non-hub item yields null instead of a `ClassCastException`.
        List<AbstractExplorerFileStore> selection = getAllSelectedFiles();
        if ((selection == null) || (selection.size() != 1) || !(selection.get(0) instanceof HubExplorerFileStore)) {
            return null;
        }
        RestServerExplorerFileStore fs = (RestServerExplorerFileStore)selection.get(0);
        RemoteExplorerFileInfo info = fs.fetchInfo();
        // Only workflows and component templates qualify; any other kind, such as a data file or a
        // workflow group, yields null.
        return (info.isWorkflow() || info.isComponentTemplate()) ? (HubExplorerFileStore)fs : null;
    }
}
