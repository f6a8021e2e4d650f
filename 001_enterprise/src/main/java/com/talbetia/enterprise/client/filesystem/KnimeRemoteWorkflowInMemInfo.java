package com.talbetia.enterprise.client.filesystem;

import com.talbetia.enterprise.client.api.repositorybean.RepositoryEntry;
import com.talbetia.enterprise.client.api.serveritem.ServerItemType;
import com.talbetia.enterprise.utility.NodeMsg;
import com.talbetia.enterprise.utility.WorkflowState;

import java.util.Collection;
import java.util.Collections;

/** Info about a job on the server, a workflow loaded for execution. */
public class KnimeRemoteWorkflowInMemInfo extends AKnimeRemoteFileInfo {

    private final WorkflowState m_state;

    private final boolean m_outDated;

    private final Collection<NodeMsg> m_nodeMsg;

    private final Collection<String> m_notificationMails;

    /** @param entry the server's entry of the job */
    KnimeRemoteWorkflowInMemInfo(final RepositoryEntry entry) {
        super(entry.getPath(), ServerItemType.ExecFlow, entry, false);
        m_state = entry.getState();
        m_outDated = entry.isOutDated();
        m_nodeMsg = entry.getNodeMessages();
        m_notificationMails =
            (entry.getNotificationMails() == null) ? Collections.emptyList() : entry.getNotificationMails();
    }

    /** @return whether the job is executed */
    public boolean isExecuted() {
        return m_state == WorkflowState.EXECUTED;
    }

    /** @return whether the job is executing */
    public boolean isExecuting() {
        return m_state == WorkflowState.EXECUTING;
    }

    /** @return whether the job is configured */
    public boolean isConfigured() {
        return m_state == WorkflowState.CONFIGURED;
    }

    /** @return whether the job is idle */
    public boolean isIdle() {
        return m_state == WorkflowState.IDLE;
    }

    /** @return whether the workflow changed after the job was loaded */
    public boolean isOutDated() {
        return m_outDated;
    }

    /** @return the node messages of the job, may be <code>null</code> */
    public Collection<NodeMsg> getNodeMsg() {
        return m_nodeMsg;
    }

    /** @return the addresses notified when the job finishes */
    public Collection<String> getNotificationMails() {
        return m_notificationMails;
    }
}
