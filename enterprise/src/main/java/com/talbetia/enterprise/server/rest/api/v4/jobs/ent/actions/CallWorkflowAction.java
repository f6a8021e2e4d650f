package com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;

import java.util.ArrayList;
import java.util.List;

import javax.json.JsonObject;

/**
 * Runs another workflow when a job ends. On a server the workflow is given by its repository location, on a hub
 * by its workflow URI (item id).
 */
public final class CallWorkflowAction extends Action {

    /**
     * Location is used for a server and workflowUri for a hub (see the class comment). The builder
     * accepts either or both.
     */
    @JsonProperty("location")
    private String m_location;

    @JsonProperty("workflowUri")
    private String m_workflowUri;

    /**
     * Null until configuration(...) is called. build() passes this same JsonObject on to every
     * built action.
     */
    @JsonProperty("configuration")
    private JsonObject m_configuration;

    /**
     * All flags default to false, so an action is set to be called neither on success nor on
     * failure until onSuccess or onFailure is set.
     */
    @JsonProperty("reset")
    private boolean m_reset;

    @JsonProperty("onSuccess")
    private boolean m_onSuccess;

    @JsonProperty("onFailure")
    private boolean m_onFailure;

    @JsonProperty("discardAfterSuccessfulExec")
    private boolean m_discardAfterSuccessfulExec;

    @JsonProperty("discardAfterFailedExec")
    private boolean m_discardAfterFailedExec;

    /**
     * Never null: the initializer covers a missing property, and AS_EMPTY covers an explicit JSON
     * null. Nested actions are read by their type property like any Action.
     */
    @JsonProperty("actions")
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private List<Action> m_actions = new ArrayList<>();

    /**
     * Used only by Jackson and the builder.
     */
    private CallWorkflowAction() {
    }

    /**
     * @return a builder for a new action
     */
    public static WorkflowActionBuilder builder() {
        return new WorkflowActionBuilder();
    }

    /** @return the repository location of the called workflow (server) */
    public String getLocation() {
        return m_location;
    }

    /** @return the URI (item id) of the called workflow (hub) */
    public String getWorkflowUri() {
        return m_workflowUri;
    }

    /** @return the configuration the called workflow gets */
    public JsonObject getConfiguration() {
        return m_configuration;
    }

    /** @return whether the called workflow is reset before execution */
    public boolean isReset() {
        return m_reset;
    }

    /** @return whether the workflow is called on success */
    public boolean isOnSuccess() {
        return m_onSuccess;
    }

    /** @return whether the workflow is called on failure */
    public boolean isOnFailure() {
        return m_onFailure;
    }

    /** @return whether the called job is discarded after successful execution */
    public boolean isDiscardAfterSuccessfulExec() {
        return m_discardAfterSuccessfulExec;
    }

    /** @return whether the called job is discarded after failed execution */
    public boolean isDiscardAfterFailedExec() {
        return m_discardAfterFailedExec;
    }

    /** @return the actions of the called job */
    public List<Action> getActions() {
        return m_actions;
    }

    /**
     * Builds call-workflow actions.
     */
    public static final class WorkflowActionBuilder {

        /**
         * One instance is kept for the builder's whole life. build() hands out copies, so the same
         * builder can build repeatedly.
         */
        private final CallWorkflowAction m_action = new CallWorkflowAction();

        private WorkflowActionBuilder() {
        }

        /**
         * @param onSuccess whether to call on success
         * @return this
         */
        public WorkflowActionBuilder onSuccess(final boolean onSuccess) {
            m_action.m_onSuccess = onSuccess;
            return this;
        }

        /**
         * @param onFailure whether to call on failure
         * @return this
         */
        public WorkflowActionBuilder onFailure(final boolean onFailure) {
            m_action.m_onFailure = onFailure;
            return this;
        }

        /**
         * @param discard whether the called job is discarded after success
         * @return this
         */
        public WorkflowActionBuilder discardAfterSuccessfulExec(final boolean discard) {
            m_action.m_discardAfterSuccessfulExec = discard;
            return this;
        }

        /**
         * @param discard whether the called job is discarded after failure
         * @return this
         */
        public WorkflowActionBuilder discardAfterFailedExec(final boolean discard) {
            m_action.m_discardAfterFailedExec = discard;
            return this;
        }

        /**
         * @param actions the actions of the called job
         * @return this
         */
        public WorkflowActionBuilder setActions(final List<Action> actions) {
            // Copies the list, so later changes to the caller's list do not reach the action. A
            // null list throws NullPointerException.
            m_action.m_actions = new ArrayList<>(actions);
            return this;
        }

        /**
         * @param configuration the configuration the called workflow gets
         * @return this
         */
        public WorkflowActionBuilder configuration(final JsonObject configuration) {
            m_action.m_configuration = configuration;
            return this;
        }

        /**
         * @param reset whether the called workflow is reset first
         * @return this
         */
        public WorkflowActionBuilder reset(final boolean reset) {
            m_action.m_reset = reset;
            return this;
        }

        /**
         * @param location the repository location of the called workflow
         * @return this
         */
        public WorkflowActionBuilder location(final String location) {
            m_action.m_location = location;
            return this;
        }

        /**
         * @param workflowUri the URI (item id) of the called workflow
         * @return this
         */
        public WorkflowActionBuilder workflowUri(final String workflowUri) {
            m_action.m_workflowUri = workflowUri;
            return this;
        }

        /**
         * @return the action with the values set so far
         */
        public CallWorkflowAction build() {
            // copy() is shallow, so the action list is replaced. Otherwise adding to one built
            // action's getActions() would change the builder and every other action built from it.
            final CallWorkflowAction copy = m_action.copy();
            copy.m_actions = new ArrayList<>(m_action.m_actions);
            return copy;
        }
    }
}
