package com.talbetia.enterprise.client.api;

import com.talbetia.enterprise.client.api.jobactions.Action;
import com.talbetia.enterprise.client.api.scheduled.JobSchedule;
import com.talbetia.enterprise.utility.WorkflowCredentials;
import com.talbetia.enterprise.utility.WorkflowVariable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.knime.core.node.dialog.ExternalNodeData;

/** What a server holds for a scheduled execution of a workflow. */
public final class ExecutionInfo implements Serializable {

    /**
     * Instances are serialized. Keep this ID in step with changes to the fields below.
     */
    private static final long serialVersionUID = 1L;

    private final String m_targetName;

    private final JobSchedule m_schedule;

    private final boolean m_reset;

    private final boolean m_discardAfterSuccessfulExec;

    private final boolean m_discardAfterFailedExec;

    /**
     * These fields are declared as ArrayList and HashMap rather than the interfaces, so they hold
     * serializable types whatever List or Map the caller passes. The constructor always copies
     * into them.
     */
    private final ArrayList<WorkflowVariable> m_flowVar;

    private final HashMap<String, WorkflowCredentials> m_credentials;

    private final HashMap<String, ExternalNodeData> m_inputParameters;

    private final NotificationSettings m_notificationSettings;

    private final ArrayList<Action> m_actions;

    /**
     * @param targetName name of the jobs the execution creates
     * @param schedule when to execute
     * @param reset whether to reset the workflow before execution
     * @param discardAfterSuccessfulExec whether to discard a job that succeeded
     * @param discardAfterFailedExec whether to discard a job that failed
     * @param flowVar flow variables to set, may be <code>null</code>
     * @param credentials credentials to set by name, may be <code>null</code>
     * @param inputParameters input parameters by name, may be <code>null</code>
     * @param notificationSettings the old style notifications, may be <code>null</code>
     * @param actions actions to run after a job, <code>null</code> if the server does not support actions
     */
    public ExecutionInfo(final String targetName, final JobSchedule schedule, final boolean reset,
        final boolean discardAfterSuccessfulExec, final boolean discardAfterFailedExec,
        final List<WorkflowVariable> flowVar, final Map<String, WorkflowCredentials> credentials,
        final Map<String, ExternalNodeData> inputParameters, final NotificationSettings notificationSettings,
        final Collection<Action> actions) {
        m_targetName = targetName;
        m_schedule = schedule;
        m_reset = reset;
        m_discardAfterSuccessfulExec = discardAfterSuccessfulExec;
        m_discardAfterFailedExec = discardAfterFailedExec;
        // Null becomes an empty collection, so these getters never return null. The copies keep
        // later changes to the caller's collections out of this object.
        m_flowVar = flowVar == null ? new ArrayList<>() : new ArrayList<>(flowVar);
        m_credentials = credentials == null ? new HashMap<>() : new HashMap<>(credentials);
        m_inputParameters = inputParameters == null ? new HashMap<>() : new HashMap<>(inputParameters);
        m_notificationSettings = notificationSettings;
        // Unlike the other collections, null stays null here. It marks a server without action
        // support, while an empty collection means no actions. getActions turns null into an empty
        // Optional.
        m_actions = actions == null ? null : new ArrayList<>(actions);
    }

    /** @return name of the jobs the execution creates */
    public String getTargetName() {
        return m_targetName;
    }

    /** @return when to execute */
    public JobSchedule getSchedule() {
        return m_schedule;
    }

    /** @return whether the workflow is reset before execution */
    public boolean isReset() {
        return m_reset;
    }

    /** @return whether a job that succeeded is discarded */
    public boolean isDiscardAfterSuccessfulExec() {
        return m_discardAfterSuccessfulExec;
    }

    /** @return whether a job that failed is discarded */
    public boolean isDiscardAfterFailedExec() {
        return m_discardAfterFailedExec;
    }

    /** @return the flow variables to set */
    public List<WorkflowVariable> getFlowVar() {
        // Each getter returns a fresh copy, so callers cannot change the stored collections. The
        // elements themselves are shared.
        return new ArrayList<>(m_flowVar);
    }

    /** @return the credentials to set by name; a copy that the caller may change */
    public Map<String, WorkflowCredentials> getCredentials() {
        return new HashMap<>(m_credentials);
    }

    /** @return the input parameters by name */
    public Map<String, ExternalNodeData> getInputParameters() {
        return new HashMap<>(m_inputParameters);
    }

    /** @return the old style notifications, may be <code>null</code> */
    public NotificationSettings getNotificationSettings() {
        return m_notificationSettings;
    }

    /** @return the actions to run after a job, empty if the server does not support actions */
    public Optional<Collection<Action>> getActions() {
        return m_actions == null ? Optional.empty() : Optional.of(new ArrayList<>(m_actions));
    }
}
