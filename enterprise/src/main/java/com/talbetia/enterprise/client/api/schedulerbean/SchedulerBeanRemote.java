package com.talbetia.enterprise.client.api.schedulerbean;

import com.talbetia.enterprise.client.api.NotificationSettings;
import com.talbetia.enterprise.client.api.jobactions.Action;
import com.talbetia.enterprise.client.api.scheduled.JobSchedule;
import com.talbetia.enterprise.client.api.serveritem.ScheduledItem;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.enterprise.utility.WorkflowCredentials;
import com.talbetia.enterprise.utility.WorkflowVariable;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.knime.core.node.dialog.ExternalNodeData;

/** Remote bean for scheduled executions of workflows. */
public interface SchedulerBeanRemote {

    /**
     * @param workflowPath a workflow
     * @return its scheduled executions
     * @throws IOException if the workflow doesn't exist
     * @throws PermissionException if the user may not see them
     */
    Collection<ScheduledItem> getScheduledItems(String workflowPath) throws IOException, PermissionException;

    /**
     * Creates the scheduled execution with the given ID, or replaces its settings if it exists.
     *
     * @param scheduleID the ID of the scheduled execution
     * @param workflowPath the workflow it executes
     * @param schedule when it runs
     * @param flowVariables the workflow variables
     * @param credentials the credentials by name
     * @param reset whether the job is reset before each run
     * @param discardAfterExec whether each job is discarded after its run
     * @param name the name of the scheduled execution and its jobs
     * @param settings who is notified, may be <code>null</code>
     * @param inputParameters the input parameters by node ID, may be <code>null</code>
     * @param actions what runs after each run
     * @throws IOException if the workflow doesn't exist
     * @throws PermissionException if the user may not execute the workflow
     */
    void scheduleExecution(UUID scheduleID, String workflowPath, JobSchedule schedule,
        List<WorkflowVariable> flowVariables, Map<String, WorkflowCredentials> credentials, boolean reset,
        boolean discardAfterExec, String name, NotificationSettings settings,
        Map<String, ExternalNodeData> inputParameters, Collection<Action> actions)
        throws IOException, PermissionException;

    /**
     * @param scheduleID the scheduled execution to remove
     * @throws IOException if it doesn't exist
     * @throws PermissionException if the user may not remove it
     */
    void deleteSchedule(UUID scheduleID) throws IOException, PermissionException;
}
