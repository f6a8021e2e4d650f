package com.talbetia.enterprise.client.filesystem;

import com.talbetia.enterprise.client.api.ExecutionInfo;
import com.talbetia.enterprise.client.api.repositorybean.RepositoryEntry;
import com.talbetia.enterprise.client.api.serveritem.ServerItemType;

/** Info about a scheduled execution of a workflow. */
public class KnimeRemoteWorkflowScheduledInfo extends AKnimeRemoteFileInfo {

    private final int m_numberOfFailures;

    private final ExecutionInfo m_executionInfo;

    /** @param entry the server's entry of the scheduled execution */
    KnimeRemoteWorkflowScheduledInfo(final RepositoryEntry entry) {
        // The item type is always ScheduledExecFlow here rather than taken from the entry. The
        // trailing false is passed to the superclass unchanged.
        super(entry.getPath(), ServerItemType.ScheduledExecFlow, entry, false);
        // The failure count and execution info are read once, at construction. A later change on
        // the server shows up only in a new instance.
        m_numberOfFailures = entry.getNumberOfFailures();
        m_executionInfo = entry.getExecutionInfo();
    }

    /** @return the number of failed runs */
    public int getNumberOfFailures() {
        return m_numberOfFailures;
    }

    /** @return what the scheduled execution runs and when */
    public ExecutionInfo getExecutionInfo() {
        return m_executionInfo;
    }
}
