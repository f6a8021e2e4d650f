package com.talbetia.enterprise.client.api.serveritem;

/** The kinds of items on a server. */
public enum ServerItemType {
    /** A workflow. */
    Workflow("Workflow"),
    /** A workflow group. */
    WorkflowGroup("Workflow Group"),
    /** A data file. */
    Data("Data File"),
    /** A workflow template (metanode or component). */
    WorkflowTemplate("Workflow Template"),
    /** A snapshot of a workflow. */
    Snapshot("Snapshot"),
    /** A job: a workflow loaded in memory. */
    ExecFlow("Job"),
    /** A scheduled execution of a workflow. */
    ScheduledExecFlow("Scheduled Job");

    /**
     * Shown to the user. Serialized values are read by constant name, so renaming a constant
     * breaks reading them.
     */
    private final String m_description;

    ServerItemType(final String description) {
        m_description = description;
    }

    /** @return a name for the user */
    public String getDescription() {
        return m_description;
    }
}
