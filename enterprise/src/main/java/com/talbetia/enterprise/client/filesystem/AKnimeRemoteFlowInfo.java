package com.talbetia.enterprise.client.filesystem;

import com.talbetia.enterprise.client.api.repositorybean.RepositoryEntry;
import com.talbetia.enterprise.client.api.serveritem.ServerItemType;
import com.talbetia.enterprise.utility.WorkflowState;

/** Info about a workflow or a job on the server, with the state the workflow was stored or the job is in. */
abstract class AKnimeRemoteFlowInfo extends AKnimeRemoteFileInfo {

    private final WorkflowState m_state;

    /**
     * @param type the kind of item
     * @param entry the server's entry of the item
     * @param directory whether the item has members
     */
    AKnimeRemoteFlowInfo(final ServerItemType type, final RepositoryEntry entry, final boolean directory) {
        // Unlike the superclass, the entry must not be null; the path is read from it.
        super(entry.getPath(), type, entry, directory);
        m_state = entry.getState();
    }

    /** @return the state */
    WorkflowState getState() {
        return m_state;
    }

    /** @return whether the workflow is executed */
    public boolean isExecuted() {
        // At most one of these four checks holds; any other state makes all of them false.
        return m_state == WorkflowState.EXECUTED;
    }

    /** @return whether the workflow is executing */
    public boolean isExecuting() {
        return m_state == WorkflowState.EXECUTING;
    }

    /** @return whether the workflow is configured */
    public boolean isConfigured() {
        return m_state == WorkflowState.CONFIGURED;
    }

    /** @return whether the workflow is idle */
    public boolean isIdle() {
        return m_state == WorkflowState.IDLE;
    }
}
