package com.talbetia.enterprise.server.rest.api.v4.jobs.ent;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;
import com.talbetia.enterprise.server.mason.MasonObject;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions.Action;
import com.talbetia.enterprise.utility.NodeMsg;
import com.talbetia.enterprise.utility.WorkflowState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * A job: a workflow loaded on the server, with its state, messages and what happens when it ends.
 */
public final class WorkflowJob extends MasonObject {

    /**
     * The id is set only by builder(UUID) or carried over by builder(WorkflowJob). JobBuilder has
     * no setter for it.
     */
    @JsonProperty("id")
    private UUID m_id;

    @JsonProperty("name")
    private String m_name;

    @JsonProperty("workflow")
    private String m_workflow;

    @JsonProperty("workflowId")
    private String m_workflowId;

    @JsonProperty("owner")
    private String m_owner;

    @JsonProperty("state")
    private WorkflowState m_state;

    /**
     * This is a Boolean rather than a boolean, so a missing JSON value stays null and isOutDated()
     * can report "unknown". JobBuilder.isOutdated always stores true or false.
     */
    @JsonProperty("outDated")
    private Boolean m_outDated;

    /**
     * Never null: the initializer covers a missing property, and AS_EMPTY turns an explicit JSON
     * null into an empty list. JobBuilder has no setter, so messages come only from JSON or from a
     * copied job.
     */
    @JsonProperty("nodeMessages")
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private List<NodeMsg> m_nodeMessages = new ArrayList<>();

    @JsonProperty("schedulerId")
    private UUID m_schedulerId;

    @JsonProperty("notifications")
    private Notifications m_notifications;

    @JsonProperty("discardAfterSuccessfulExec")
    private boolean m_discardAfterSuccessfulExec;

    @JsonProperty("discardAfterFailedExec")
    private boolean m_discardAfterFailedExec;

    /**
     * Null means no actions were set, which is kept apart from an empty list. getActions()
     * preserves that difference, and addAction creates the list lazily for the same reason.
     */
    @JsonProperty("actions")
    private List<Action> m_actions;

    private WorkflowJob() {
    }

    /**
     * @param id the job's id
     * @return a builder for the job
     */
    public static JobBuilder builder(final UUID id) {
        final WorkflowJob job = new WorkflowJob();
        job.m_id = id;
        return new JobBuilder(job);
    }

    /**
     * @param copy the job to start from (it is not changed)
     * @return a builder starting with all values of the given job
     */
    public static JobBuilder builder(final WorkflowJob copy) {
        // Starts from a snapshot, so the builder's changes, including added actions, never reach
        // the lists of the given job.
        return new JobBuilder(copy.snapshot());
    }

    /**
     * Gives the copy its own lists, so adding to one job's actions or messages does not show up in
     * the other. A null action list stays null.
     */
    private WorkflowJob snapshot() {
        final WorkflowJob copy = copy();
        copy.m_nodeMessages = new ArrayList<>(m_nodeMessages);
        copy.m_actions = m_actions == null ? null : new ArrayList<>(m_actions);
        return copy;
    }

    /** @return the job's id */
    public UUID getId() {
        return m_id;
    }

    /** @return the job's name */
    public String getName() {
        return m_name;
    }

    /** @return the repository path of the workflow the job was created from */
    public String getWorkflow() {
        return m_workflow;
    }

    /** @return the item id of the workflow (hub) */
    public Optional<String> getWorkflowId() {
        return Optional.ofNullable(m_workflowId);
    }

    /** @return the job's owner */
    public String getOwner() {
        return m_owner;
    }

    /** @return the job's state */
    public WorkflowState getState() {
        return m_state;
    }

    /** @return whether the workflow changed since the job was created, <code>null</code> if unknown */
    public Boolean isOutDated() {
        return m_outDated;
    }

    /** @return the node messages, never <code>null</code> */
    public Collection<NodeMsg> getNodeMessages() {
        return m_nodeMessages;
    }

    /** @return the id of the schedule that started the job, if any */
    public Optional<UUID> getSchedulerId() {
        return Optional.ofNullable(m_schedulerId);
    }

    /** @return the actions run when the job ends, if any were set */
    public Optional<List<Action>> getActions() {
        return Optional.ofNullable(m_actions);
    }

    /**
     * Builds jobs; the client rebuilds a loaded job with its execution settings, the server builds what it reports.
     */
    public static final class JobBuilder {

        private final WorkflowJob m_job;

        private JobBuilder(final WorkflowJob job) {
            m_job = job;
        }

        /**
         * @param state the state
         * @return this
         */
        public JobBuilder state(final WorkflowState state) {
            m_job.m_state = state;
            return this;
        }

        /**
         * @param name the name
         * @return this
         */
        public JobBuilder name(final String name) {
            m_job.m_name = name;
            return this;
        }

        /**
         * @param outdated whether the workflow changed since the job was created
         * @return this
         */
        public JobBuilder isOutdated(final boolean outdated) {
            m_job.m_outDated = outdated;
            return this;
        }

        /**
         * @param workflow the repository path of the workflow
         * @param owner the owner
         * @return this
         */
        public JobBuilder workflow(final String workflow, final String owner) {
            m_job.m_workflow = workflow;
            m_job.m_owner = owner;
            return this;
        }

        /**
         * @param schedulerId the id of the schedule that started the job
         * @return this
         */
        public JobBuilder schedulerId(final UUID schedulerId) {
            m_job.m_schedulerId = schedulerId;
            return this;
        }

        /**
         * @param notifications the mail notifications
         * @return this
         */
        public JobBuilder notifications(final Notifications notifications) {
            m_job.m_notifications = notifications;
            return this;
        }

        /**
         * @param discard whether the job is discarded after failed execution
         * @return this
         */
        public JobBuilder discardAfterFailedExec(final boolean discard) {
            m_job.m_discardAfterFailedExec = discard;
            return this;
        }

        /**
         * @param discard whether the job is discarded after successful execution
         * @return this
         */
        public JobBuilder discardAfterSuccessfulExec(final boolean discard) {
            m_job.m_discardAfterSuccessfulExec = discard;
            return this;
        }

        /**
         * @param action an action to run when the job ends
         * @return this
         */
        public JobBuilder addAction(final Action action) {
            // Creating the list here rather than at construction keeps getActions() empty until
            // the first action is added.
            if (m_job.m_actions == null) {
                m_job.m_actions = new ArrayList<>();
            }
            m_job.m_actions.add(action);
            return this;
        }

        /**
         * @param actions all actions to run when the job ends (replacing those set before)
         * @return this
         */
        public JobBuilder setActions(final List<Action> actions) {
            // Copies the list, so later changes to the caller's list do not reach the job. A null
            // list throws NullPointerException; an empty list gives present but empty actions.
            m_job.m_actions = new ArrayList<>(actions);
            return this;
        }

        /**
         * @return the job
         */
        public WorkflowJob build() {
            // Returns a snapshot, so the builder can be changed and built again without altering
            // jobs already built.
            return m_job.snapshot();
        }
    }
}
