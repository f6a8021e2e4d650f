package com.talbetia.enterprise.server.rest.api.v4.repository.ent;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.ZonedDateTime;
import java.util.Optional;

/**
 * A workflow (also a workflow template or component, told apart by {@link #getType()}).
 */
public final class Workflow extends RepositoryItem {

    /**
     * From the builder, this flag and the edit date are only set together, through report(...).
     */
    @JsonProperty("hasReport")
    private boolean m_hasReport;

    @JsonProperty("lastEditedOn")
    private ZonedDateTime m_lastEditedOn;

    /**
     * Fixes the type to Workflow. Also lets Jackson create instances.
     */
    private Workflow() {
        super(Type.Workflow);
    }

    /**
     * @param path the repository path
     * @return a builder for a workflow
     */
    public static WorkflowBuilder builder(final String path) {
        return new WorkflowBuilder(path);
    }

    /** @return whether the workflow has a report */
    public boolean hasReport() {
        return m_hasReport;
    }

    /** @return when the workflow was last edited, if known */
    public Optional<ZonedDateTime> getLastEditedOn() {
        // A null date, whether from JSON or from report(...), gives an empty Optional rather than
        // null.
        return Optional.ofNullable(m_lastEditedOn);
    }

    /**
     * Builds workflows (server side).
     */
    public static final class WorkflowBuilder extends ItemBuilder<WorkflowBuilder, Workflow> {

        private WorkflowBuilder(final String path) {
            super(new Workflow(), path);
        }

        /**
         * @param hasReport whether the workflow has a report
         * @param lastEditedOn when it was last edited
         * @return this
         */
        public WorkflowBuilder report(final boolean hasReport, final ZonedDateTime lastEditedOn) {
            // Calling report(...) again overwrites both values. The date is not checked against
            // the flag.
            m_item.m_hasReport = hasReport;
            m_item.m_lastEditedOn = lastEditedOn;
            return this;
        }
    }
}
