package com.talbetia.explorer.server.rest;

import com.talbetia.enterprise.server.mason.Relation;
import com.talbetia.enterprise.server.rest.api.KnimeRelations;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.WorkflowJob;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Data;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Snapshot;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Space;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Workflow;
import com.talbetia.enterprise.server.rest.api.v4.schedule.ent.ScheduledJobInfo;
import com.talbetia.enterprise.server.rest.providers.json.MasonDeserializerProblemHandler;
import com.talbetia.enterprise.utility.NodeMsg;
import com.talbetia.enterprise.utility.WorkflowState;
import com.talbetia.explorer.server.AbstractServerExplorerFileInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;

/**
 * Wraps a rest interface response into a {@link org.knime.workbench.explorer.filesystem.ExplorerFileInfo}.
 */
public class RestServerExplorerFileInfo extends AbstractServerExplorerFileInfo {

    private final RepositoryItem m_repositoryItem;
    private final WorkflowJob m_workflowJob;
    private final ScheduledJobInfo m_scheduledJob;
    private final RepositoryItem.Type m_repositoryItemType;
    private final boolean m_isReservedPeriodicScheduledJob;
    private final Snapshot m_snapshot;

    /**
     * @param name the name of the item
     */
    public RestServerExplorerFileInfo(final String name) {
        // All parts are null, so this info reports that the item does not exist.
        this(name, null, null, null, null);
    }

    /**
     * @param name the name of the item
     * @param repositoryItem the item from the repository
     * @param workflowJob a workflow job (workflow execution information)
     * @param scheduledJob a scheduled job
     * @param snapshot a snapshot
     */
    public RestServerExplorerFileInfo(final String name, final RepositoryItem repositoryItem,
        final WorkflowJob workflowJob, final ScheduledJobInfo scheduledJob, final Snapshot snapshot) {
        this(name, repositoryItem, workflowJob, scheduledJob, snapshot, null, false);
    }

    /**
     * @param name the name of the item
     * @param repositoryItem the item from the repository
     * @param workflowJob a workflow job (workflow execution information)
     * @param scheduledJob a scheduled job
     * @param snapshot a snapshot
     * @param repositoryItemType the repository item type
     * @param isReservedPeriodicScheduledJob whether it is a reserved periodic scheduled job
     */
    public RestServerExplorerFileInfo(final String name, final RepositoryItem repositoryItem,
        final WorkflowJob workflowJob, final ScheduledJobInfo scheduledJob, final Snapshot snapshot,
        final RepositoryItem.Type repositoryItemType, final boolean isReservedPeriodicScheduledJob) {
        super(name);
        m_repositoryItem = repositoryItem;
        m_workflowJob = workflowJob;
        m_scheduledJob = scheduledJob;
        // A present repository item overrides the type passed in; the explicit type is used only
        // when there is no item.
        m_repositoryItemType = m_repositoryItem != null ? m_repositoryItem.getType() : repositoryItemType;
        m_snapshot = snapshot;
        m_isReservedPeriodicScheduledJob = isReservedPeriodicScheduledJob;

        // The item exists when at least one backing object is present.
        setExists((repositoryItem != null) || (scheduledJob != null) || (workflowJob != null) || (snapshot != null));

        if ((repositoryItem != null) && isFile()) {
            // The cast is valid because isFile() is true only for the Data type taken from this
            // item.
            setLength(((Data)repositoryItem).getSize());
        }
    }

    @Override
    public boolean isWorkflowJob() {
        return m_workflowJob != null ? true : false;
    }

    @Override
    public boolean isExecutable() {
        // Hub items are always executable; otherwise the EXECUTION relation decides.
        return isHub() || hasRelation(KnimeRelations.EXECUTION);
    }

    /**
     * @return true if it's a hub workflow
     */
    private final boolean isHub() {
        return ((m_repositoryItem != null) && m_repositoryItem.getItemId().isPresent());
    }

    @Override
    public boolean isExecuted() {

        // Both EXECUTED and EXECUTION_FINISHED count as executed.
        return (isWorkflowJob() && (m_workflowJob.getState() == WorkflowState.EXECUTED
            || m_workflowJob.getState() == WorkflowState.EXECUTION_FINISHED));
    }

    @Override
    public boolean isExecuting() {
        return (isWorkflowJob() && (m_workflowJob.getState() == WorkflowState.EXECUTING));
    }

    @Override
    public boolean isConfigured() {
        // A failed execution is treated as configured, so it can be run again.
        return (isWorkflowJob()
            && (m_workflowJob.getState() == WorkflowState.CONFIGURED
                || m_workflowJob.getState() == WorkflowState.EXECUTION_FAILED));
    }

    @Override
    public boolean isIdle() {
        return (isWorkflowJob()
            && (m_workflowJob.getState() == WorkflowState.IDLE
                || m_workflowJob.getState() == WorkflowState.EXECUTION_CANCELLED
                || m_workflowJob.getState() == WorkflowState.NOT_EXECUTABLE));
    }

    @Override
    public boolean isOutDated() {
        // A null outdated flag from the server counts as not outdated.
        return isWorkflowJob() && (m_workflowJob.isOutDated() != null && m_workflowJob.isOutDated());
    }

    @Override
    public boolean isReportWorkflow() {
        // The cast relies on the workflow type coming from the repository item; a workflow type
        // passed without an item has no report.
        return isWorkflow() && (m_repositoryItem != null) && (((Workflow)m_repositoryItem).hasReport());
    }

    @Override
    public boolean isWorkflow() {
        return m_repositoryItemType == RepositoryItem.Type.Workflow ? true : false;
    }

    @Override
    public boolean isWorkflowGroup() {
        return (m_repositoryItemType == RepositoryItem.Type.WorkflowGroup || isSpace());
    }

    @Override
    public boolean isSpace() {
        return m_repositoryItemType == RepositoryItem.Type.Space ? true : false;
    }

    @Override
    public boolean isPrivateSpace() {
        // The cast relies on the space type coming from the repository item.
        return (isSpace() && (((Space)m_repositoryItem).isPrivate()));
    }

    @Override
    public boolean isWorkflowTemplate() {
        return (m_repositoryItemType == RepositoryItem.Type.WorkflowTemplate || m_repositoryItemType == RepositoryItem.Type.Component);
    }

    /**
     * @return always false
     */
    public boolean isNode() {
        return false;
    }

    @Override
    public boolean isMetaNode() {
        return false;
    }

    @Override
    public boolean isFile() {
        return m_repositoryItemType == RepositoryItem.Type.Data ? true : false;
    }

    /**
     * A workflow or group type without a repository item marks a system entry created by the
     * client.
     */
    @Override
    public boolean isReservedSystemItem() {
        return ((m_repositoryItem == null
            && (m_repositoryItemType == RepositoryItem.Type.WorkflowGroup
                || m_repositoryItemType == RepositoryItem.Type.Workflow))
            || m_isReservedPeriodicScheduledJob);
    }

    @Override
    public boolean isModifiable() {
        return hasRelation(Relation.EDIT);
    }

    @Override
    public boolean isReadable() {
        return isWorkflowJob() || (isScheduledFlow() && !isReservedSystemItem()) || hasRelation(KnimeRelations.DOWNLOAD);
    }

    /**
     * Returns a map of controls.
     *
     * @return The controls.
     */
    private Map<?, ?> getControls() {
        // Sources are tried in fixed order; with none present no relation is found.
        Map<?, ?> controls = Collections.emptyMap();
        if (m_repositoryItem != null) {
            controls = m_repositoryItem.getControls();
        } else if (m_scheduledJob != null) {
            controls = m_scheduledJob.getControls();
        } else if (m_workflowJob != null) {
            controls = m_workflowJob.getControls();
        } else if (m_snapshot != null) {
            controls  = m_snapshot.getControls();
        }
        return controls;
    }

    @Override
    public boolean isSnapshot() {
        return m_repositoryItemType == RepositoryItem.Type.Snapshot ? true : false;
    }

    @Override
    public boolean isDirectory() {
        return (isWorkflow() || isWorkflowGroup() || isWorkflowTemplate());
    }

    @Override
    public boolean isScheduledFlow() {
        return ((m_scheduledJob != null) || m_isReservedPeriodicScheduledJob);
    }

    @Override
    public boolean hasNodeMessages() {
        return (isWorkflowJob() && !m_workflowJob.getNodeMessages().isEmpty());
    }

    /**
     * @return true if it's a scheduled job with a repetition filter or a reserved periodic scheduled job
     */
    public boolean isRepeatedFlow() {
        // Only scheduled jobs with a schedule filter, or reserved periodic jobs, count as
        // repeated.
        return ((m_scheduledJob != null && m_scheduledJob.getSchedule().getFilter() != null)
            || m_isReservedPeriodicScheduledJob);
    }

    @Override
    public String getOwner() {
        if (m_repositoryItem != null) {
            return m_repositoryItem.getOwner();
        } else if (m_scheduledJob != null) {
            return m_scheduledJob.getUser();
        } else if (m_workflowJob != null) {
            return m_workflowJob.getOwner();
        }
        // Fallback shown when no backing object has an owner, e.g. a snapshot alone.
        return "<owner unknown>";
    }

    @Override
    public Collection<NodeMsg> getNodeMessages() {
        return (isWorkflowJob() ? m_workflowJob.getNodeMessages() : Collections.emptyList());
    }

    /**
     * @return true if the object can be snapshot (ie has relation CREATE_SNAPSHOT)
     */
    public boolean canCreateSnapshot() {
        return hasRelation(KnimeRelations.CREATE_SNAPSHOT);
    }

    /**
     * @return true if the object can be deleted (ie has relation DELETE)
     */
    public boolean canDelete() {
        return hasRelation(KnimeRelations.DELETE);
    }

    /**
     * @param relation The relation (link)
     * @return true if the object has the specific relation.
     */
    public boolean hasRelation(final Relation relation) {
        return getControls().containsKey(relation);
    }

    @Override
    public boolean isUnknownType() {
        return m_repositoryItem instanceof MasonDeserializerProblemHandler.UnkownRepositoryItem;
    }

    @Override
    public boolean isComponentTemplate() {
        return m_repositoryItemType == RepositoryItem.Type.Component ? true : false;
    }

    @Override
    public boolean isMetaNodeTemplate() {
        // The second check never changes the result, since the first already excludes Component.
        return m_repositoryItemType == RepositoryItem.Type.WorkflowTemplate && m_repositoryItemType != RepositoryItem.Type.Component;
    }

    /**
     * @return the repository item this info describes, empty for jobs, schedules and snapshots
     */
    public Optional<RepositoryItem> getRepositoryItem() {
        return Optional.ofNullable(m_repositoryItem);
    }

    /**
     * @return The workflow job object (workflow execution information).
     */
    public WorkflowJob getWorkflowJob() {
        return m_workflowJob;
    }

    @Override
    public boolean isWriteable() {
        return hasRelation(KnimeRelations.UPLOAD);
    }

    @Override
    public boolean isVanished() {
        return isWorkflowJob() && (m_workflowJob.getState() == WorkflowState.VANISHED);
    }

    @Override
    public Optional<com.talbetia.enterprise.server.mason.Error> getMasonError() {
        // The workflow job is checked first here, unlike getControls, which checks the repository
        // item first.
        com.talbetia.enterprise.server.mason.Error error;
        if (m_workflowJob != null) {
            error = m_workflowJob.getError();
        } else if (m_repositoryItem != null) {
            error = m_repositoryItem.getError();
        } else if (m_scheduledJob != null) {
            error = m_scheduledJob.getError();
        } else if (m_snapshot != null) {
            error = m_snapshot.getError();
        } else {
            error = null;
        }
        return Optional.ofNullable(error);
    }
}
