/*
 * Resets selected server workflows by round-tripping each through a job: the workflow is loaded as
 * a job, the job is reset, and the job is saved back as the workflow. run schedules one
 * ExplorerJob that handles the workflows one after another and collects failure messages instead
 * of stopping at the first. reset tries to delete any job it loaded and refreshes the workflow
 * afterwards, whether or not an earlier step failed. isEnabled allows only selections of
 * modifiable workflows on REST file stores whose server supports resetting jobs.
 */
package com.talbetia.explorer.server.internal.view.actions.rest;

import com.talbetia.enterprise.client.rest.RestServerContent;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.WorkflowJob;
import com.talbetia.explorer.server.internal.dialogs.ServerDeletionConfirmation;
import com.talbetia.explorer.server.rest.RestServerExplorerFileStore;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileInfo;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.view.ExplorerJob;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.ExplorerAction;
import org.knime.workbench.explorer.view.dnd.DragAndDropUtils;
import org.osgi.framework.FrameworkUtil;

/**
 * Reset workflows on the server.
 */
public class ResetWorkflowAction extends ExplorerAction {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(ResetWorkflowAction.class);

    private static final String PLUGIN_ID = FrameworkUtil.getBundle(ResetWorkflowAction.class).getSymbolicName();

    private static final String ACTION_ID = "com.talbetia.explorer.server.actions.rest.ResetWorkflowAction";

    /**
     * Initialize
     *
     * @param parentViewer
     */
    public ResetWorkflowAction(final ExplorerView parentViewer) {
        super(parentViewer, "Reset workflow");
    }

    @Override
    public void run() {
        // The cast relies on isEnabled having accepted only RestServerExplorerFileStore instances;
        // any other store would raise ClassCastException here.
        List<RestServerExplorerFileStore> workflows = DragAndDropUtils.getExplorerFileStores(getSelection()).stream()
            .map(RestServerExplorerFileStore.class::cast).collect(Collectors.toList());

        // The job name lists every selected workflow, for example "Resetting workflows 'a, b'".
        new ExplorerJob(String.format("Resetting workflows '%s'",
            workflows.stream().map(RestServerExplorerFileStore::getName).collect(Collectors.joining(", ")))) {

            @Override
            protected IStatus run(final IProgressMonitor monitor) {
               // Every workflow is reset even after an earlier one failed; messages are joined one
               // per line, so two failures give two lines in a single ERROR status.
               String error = workflows.stream().map(w -> reset(monitor, w)).filter(Optional::isPresent)
                   .map(Optional::get).collect(Collectors.joining("\n"));
               // When no workflow reported a message, the job ends with OK_STATUS.
               return StringUtils.isEmpty(error) ? Status.OK_STATUS : new Status(IStatus.ERROR, PLUGIN_ID, error);
            }
        }.schedule();
    }

    /**
     * Returns an empty Optional on success, otherwise one message for this workflow; a
     * CoreException from any step is turned into that message and never thrown.
     */
    private static Optional<String> reset(final IProgressMonitor monitor, final RestServerExplorerFileStore workflow) {
        RestServerContent remoteSystem = workflow.getRemoteFileSystem();
        Optional<String> error = Optional.empty();
        // jobStore and job stay empty or null until their step succeeds, which lets the finally
        // block tell whether and how the job must be deleted.
        Optional<AbstractExplorerFileStore> jobStore = Optional.empty();
        WorkflowJob job = null;
        try {
            monitor.beginTask("Loading workflow " + workflow.getName(), IProgressMonitor.UNKNOWN);
            job = workflow.loadWorkflow();
            workflow.refresh();
            monitor.done();

            jobStore = workflow.getJobStore(job.getId());
            if (jobStore.isEmpty()) {
                // This return value is fixed before the finally block runs, so in this case a
                // cleanup failure is logged but not returned.
                return Optional.of(String.format(
                    "Error while resetting workflow '%s': No file store available for loaded job '%s'",
                    workflow.getFullName(), job.getId()));
            }
            // The reset works on the loaded job, not on the stored workflow; the workflow changes
            // only when the job is saved back below.
            monitor.beginTask("Resetting job of workflow " + workflow.getName(), IProgressMonitor.UNKNOWN);
            remoteSystem.resetJob(job.getId());
            monitor.done();

            monitor.beginTask("Save job as workflow " + workflow.getName(), IProgressMonitor.UNKNOWN);
            ((RestServerExplorerFileStore)jobStore.get()).saveJobAsWorkflow(workflow);
            monitor.done();

        } catch (CoreException e) {
            String msg = String.format("Error while resetting workflow '%s': %s", workflow.getFullName(), e.getMessage());
            LOGGER.error(msg, e);
            // Only the message is kept; the cleanup in the finally block still runs.
            error = Optional.of(msg);
        } finally {
            monitor.beginTask("Cleanup", IProgressMonitor.UNKNOWN);
            // make sure the job is deleted again
            if (job != null) {
                // If loading failed, job is null and no deletion is tried. Otherwise deletion goes
                // through the job's file store when it was found, and directly through the remote
                // API by job id when it was not.
                try {
                    if (jobStore.isPresent()) {
                        jobStore.get().delete(new ServerDeletionConfirmation(true), null);
                    } else {
                        remoteSystem.deleteWorkflowJob(job.getId());
                    }
                } catch (CoreException ex2) {
                    String msg = String.format(
                        "Error during cleanup after resetting '%s': Job '%s' could not be deleted: %s",
                        workflow.getFullName(), job.getId(), ex2.getMessage());
                    LOGGER.error(msg, ex2);
                    // The first error wins: a cleanup message is recorded only when no earlier
                    // step failed.
                    error = error.isEmpty() ? Optional.of(msg) : error;
                }
            }
            // always refresh so the deleted job store is no longer shown
            workflow.refresh();
            // The cleanup task is closed even when the deletion threw.
            monitor.done();
        }
        return error;
    }

    @Override
    public String getId() {
        return ACTION_ID;
    }

    @Override
    public boolean isEnabled() {
        List<AbstractExplorerFileStore> stores = DragAndDropUtils.getExplorerFileStores(getSelection());
        // An empty selection disables the action.
        if (stores.isEmpty()) {
            return false;
        }
        // if anything else than a workflow is selected, we return false
        if (stores.stream().allMatch(s -> {
            AbstractExplorerFileInfo info = s.fetchInfo();
            // Each store must be a REST file store holding a modifiable workflow; a single store
            // failing this test disables the action.
            if (s instanceof RestServerExplorerFileStore && info.isWorkflow() && info.isModifiable()) {
                return true;
            } else {
                return false;
            }
        })) {
            // The cast holds because allMatch accepted only RestServerExplorerFileStore instances.
            // Reset support is asked of the first store's server only.
            RestServerContent remoteFileSystem = ((RestServerExplorerFileStore)stores.get(0)).getRemoteFileSystem();
            // the server has to support resetting jobs
            return remoteFileSystem.getServerFeatures().supportsResetJob();
        }
        // at least one is not workflow, not modifiable or not a RestServerFileStore
        return false;
    }
}
