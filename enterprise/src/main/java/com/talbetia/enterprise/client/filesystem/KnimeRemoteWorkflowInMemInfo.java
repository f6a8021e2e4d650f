package com.talbetia.enterprise.client.filesystem;

import com.talbetia.enterprise.client.api.repositorybean.RepositoryEntry;
import com.talbetia.enterprise.client.api.serveritem.ServerItemType;
import com.talbetia.enterprise.utility.NodeMsg;

import java.util.Collection;
import java.util.Collections;

/** Info about a job on the server, a workflow loaded for execution. */
public class KnimeRemoteWorkflowInMemInfo extends AKnimeRemoteFlowInfo {

    private final boolean m_outDated;

    private final Collection<NodeMsg> m_nodeMsg;

    private final Collection<String> m_notificationMails;

    /** @param entry the server's entry of the job */
    KnimeRemoteWorkflowInMemInfo(final RepositoryEntry entry) {
        super(ServerItemType.ExecFlow, entry, false);
        // The flags and messages are captured once, when the info is built.
        m_outDated = entry.isOutDated();
        m_nodeMsg = entry.getNodeMessages();
        // A null mail list becomes an empty list, so this getter never returns null. Node messages
        // are kept as given and may be null.
        m_notificationMails =
            (entry.getNotificationMails() == null) ? Collections.emptyList() : entry.getNotificationMails();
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
