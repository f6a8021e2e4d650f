package com.talbetia.explorer.server.internal.view.actions.jobworkflow;

import java.util.Optional;
import java.util.ServiceLoader;
import java.util.UUID;

import org.knime.core.ui.node.workflow.RemoteWorkflowContext;
import org.knime.core.ui.node.workflow.WorkflowManagerUI;
import org.knime.core.util.Version;

/**
 * Opens the workflow of a job on a server in a remote workflow editor. Implementations are installed separately
 * and found as services; without one, the job-workflow actions are not offered.
 */
public interface JobWorkflowProvider {

    /**
     * Loads the workflow of a job.
     *
     * @param jobID the job's ID
     * @param ctx the context of the remote workflow (server address, authentication, versions)
     * @param serverVersion the server's version
     * @return the workflow of the job
     * @throws Exception if the workflow can't be loaded
     */
    WorkflowManagerUI getWorkflowForJob(UUID jobID, RemoteWorkflowContext ctx, Version serverVersion)
        throws Exception;

    /**
     * @return the installed provider, or empty if the remote workflow editor is not installed
     */
    static Optional<JobWorkflowProvider> getJobWorkflowProvider() {
        // Uses this interface's class loader so that providers visible to this bundle are found.
        // findFirst keeps only the first provider in service order and ignores any others. The
        // result is empty when none is registered.
        return ServiceLoader.load(JobWorkflowProvider.class, JobWorkflowProvider.class.getClassLoader()).findFirst();
    }
}
