package com.talbetia.enterprise.client.filesystem;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.repositorybean.RepositoryEntry;
import com.talbetia.enterprise.client.api.serveritem.ServerItemType;
import com.talbetia.enterprise.utility.WorkflowState;

/** Info about a workflow stored on the server. */
public class KnimeRemoteWorkflowInfo extends AKnimeRemoteFlowInfo {

    private final boolean m_report;

    /** @param entry the server's entry of the workflow */
    KnimeRemoteWorkflowInfo(final RepositoryEntry entry) {
        super(ServerItemType.Workflow, entry, true);
        m_report = entry.isReport();
    }

    /** @return whether the workflow has a report */
    public boolean isReport() {
        return m_report;
    }

    /** @return whether the user may execute the workflow and it loads */
    public boolean isExecutable() {
        // Both conditions must hold. The user needs the EXECUTE right, and the state must not be
        // LOAD_ERROR.
        return can(Permission.Right.EXECUTE) && getState() != WorkflowState.LOAD_ERROR;
    }
}
