package com.talbetia.enterprise.client.filesystem;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.repositorybean.RepositoryEntry;
import com.talbetia.enterprise.client.api.serveritem.ServerItemType;
import com.talbetia.enterprise.utility.WorkflowState;

/** Info about a workflow stored on the server. */
public class KnimeRemoteWorkflowInfo extends AKnimeRemoteFileInfo {

    private final WorkflowState m_state;

    private final boolean m_report;

    /** @param entry the server's entry of the workflow */
    KnimeRemoteWorkflowInfo(final RepositoryEntry entry) {
        super(entry.getPath(), ServerItemType.Workflow, entry, true);
        m_state = entry.getState();
        m_report = entry.isReport();
    }

    /** @return whether the workflow has a report */
    public boolean isReport() {
        return m_report;
    }

    /** @return whether the user may execute the workflow and it loads */
    public boolean isExecutable() {
        return can(Permission.Right.EXECUTE) && m_state != WorkflowState.LOAD_ERROR;
    }

    /** @return whether the workflow was stored executed */
    public boolean isExecuted() {
        return m_state == WorkflowState.EXECUTED;
    }

    /** @return whether the workflow was stored executing */
    public boolean isExecuting() {
        return m_state == WorkflowState.EXECUTING;
    }

    /** @return whether the workflow was stored configured */
    public boolean isConfigured() {
        return m_state == WorkflowState.CONFIGURED;
    }

    /** @return whether the workflow was stored idle */
    public boolean isIdle() {
        return m_state == WorkflowState.IDLE;
    }
}
