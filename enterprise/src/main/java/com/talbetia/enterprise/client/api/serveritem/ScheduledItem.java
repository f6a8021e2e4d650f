package com.talbetia.enterprise.client.api.serveritem;

import com.talbetia.enterprise.client.api.ExecutionInfo;

/** A scheduled execution of a workflow. */
public final class ScheduledItem extends ServerItem {

    private static final long serialVersionUID = 1L;

    private final ExecutionInfo m_executionInfo;

    /**
     * @param path the item's path in the repository
     * @param owner the user who scheduled the execution
     * @param executionInfo what is executed and when
     */
    public ScheduledItem(final String path, final String owner, final ExecutionInfo executionInfo) {
        // The type is always ScheduledExecFlow. Since equality is by path and type, this item
        // differs from the workflow at the same path.
        super(path, ServerItemType.ScheduledExecFlow, owner);
        m_executionInfo = executionInfo;
    }

    /** @return what is executed and when */
    public ExecutionInfo getExecutionInfo() {
        return m_executionInfo;
    }
}
