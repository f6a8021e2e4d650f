package com.talbetia.enterprise.client.api.execbean;

import com.talbetia.enterprise.client.api.NotificationSettings;
import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.client.api.jobactions.Action;
import com.talbetia.enterprise.client.api.repositorybean.RepositoryEntry;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.enterprise.utility.WorkflowCredentials;
import com.talbetia.enterprise.utility.WorkflowVariable;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Remote bean that loads workflows into jobs and sets up, runs, cancels, resets, saves and discards jobs. */
public interface ExecutorBeanRemote {

    /**
     * @param workflowPath the workflow to load
     * @param customName the job's name, <code>null</code> for a name the server chooses
     * @return the new job
     * @throws ExecutorException if loading fails
     * @throws PermissionException if the user may not execute the workflow
     */
    RepositoryEntry loadWorkflow(String workflowPath, String customName) throws ExecutorException, PermissionException;

    /**
     * @param jobID the job
     * @return its workflow variables
     * @throws ExecutorException if the job doesn't exist
     */
    List<WorkflowVariable> getWorkflowVariables(UUID jobID) throws ExecutorException;

    /**
     * @param jobID the job
     * @param variables the new values
     * @throws ExecutorException if the job doesn't exist
     */
    void setWorkflowVariables(UUID jobID, WorkflowVariable[] variables) throws ExecutorException;

    /**
     * @param jobID the job
     * @return the credentials its workflow asks for
     * @throws ExecutorException if the job doesn't exist
     */
    Collection<WorkflowCredentials> getWorkflowCredentials(UUID jobID) throws ExecutorException;

    /**
     * @param jobID the job
     * @param credentials the credentials by name
     * @throws ExecutorException if the job doesn't exist
     */
    void setWorkflowCredentials(UUID jobID, Map<String, WorkflowCredentials> credentials) throws ExecutorException;

    /**
     * @param jobID the job
     * @param discard whether the job is discarded after its execution
     * @throws ExecutorException if the job doesn't exist
     */
    void setDiscardAfterExec(UUID jobID, boolean discard) throws ExecutorException;

    /**
     * @param jobID the job
     * @param settings who is notified after the execution, may be <code>null</code>
     * @throws ExecutorException if the job doesn't exist
     */
    void setNotificationSettings(UUID jobID, NotificationSettings settings) throws ExecutorException;

    /**
     * @param jobID the job
     * @param actions what runs after the execution
     * @throws ExecutorException if the job doesn't exist
     */
    void setActions(UUID jobID, Collection<Action> actions) throws ExecutorException;

    /**
     * @param jobID the job to execute
     * @throws ExecutorException if the job doesn't exist or can't execute
     */
    void execute(UUID jobID) throws ExecutorException;

    /**
     * @param jobID the job to cancel
     * @throws ExecutorException if the job doesn't exist
     */
    void cancel(UUID jobID) throws ExecutorException;

    /**
     * @param jobID the job to reset
     * @throws ExecutorException if the job doesn't exist
     */
    void reset(UUID jobID) throws ExecutorException;

    /**
     * @param jobID the job
     * @param destinationPath where its workflow is stored
     * @param permission the permissions of the stored workflow
     * @throws ExecutorException if the job doesn't exist or can't be stored
     * @throws PermissionException if the user may not write to the destination
     */
    void saveAs(UUID jobID, String destinationPath, WorkflowPermission permission)
        throws ExecutorException, PermissionException;

    /**
     * @param jobID the job to discard
     * @throws ExecutorException if the job doesn't exist
     * @throws PermissionException if the user may not discard it
     */
    void discard(UUID jobID) throws ExecutorException, PermissionException;
}
