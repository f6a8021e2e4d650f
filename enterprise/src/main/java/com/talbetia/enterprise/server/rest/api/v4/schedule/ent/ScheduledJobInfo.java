package com.talbetia.enterprise.server.rest.api.v4.schedule.ent;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.talbetia.enterprise.server.mason.MasonObject;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.Notifications;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions.Action;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.json.JsonObject;

/**
 * A scheduled job: which workflow runs when, with which configuration and what happens when each job ends.
 */
public final class ScheduledJobInfo extends MasonObject {

    /**
     * Unset for a new job. It is set together with the user through id(...).
     */
    @JsonProperty("id")
    private UUID m_id;

    @JsonProperty("targetName")
    private String m_targetName;

    @JsonProperty("user")
    private String m_user;

    @JsonProperty("schedule")
    private JobSchedule m_schedule;

    @JsonProperty("configuration")
    private JsonObject m_configuration;

    @JsonProperty("reset")
    private boolean m_reset;

    @JsonProperty("discardAfterSuccessfulExec")
    private boolean m_discardAfterSuccessfulExec;

    @JsonProperty("discardAfterFailedExec")
    private boolean m_discardAfterFailedExec;

    /**
     * Zero when not set, whether from the builder or from JSON.
     */
    @JsonProperty("executionRetries")
    private int m_executionRetries;

    @JsonProperty("notifications")
    private Notifications m_notifications;

    /**
     * Null means no actions were set and gives an empty Optional, while an empty list stays an
     * empty list.
     */
    @JsonProperty("actions")
    private List<Action> m_actions;

    @JsonProperty("executionContext")
    private UUID m_executionContext;

    @JsonProperty("spaceVersion")
    private String m_spaceVersion;

    /**
     * Lets Jackson create an empty instance. Code goes through the builders.
     */
    private ScheduledJobInfo() {
    }

    /**
     * @return a builder for a new scheduled job
     */
    public static ScheduledJobInfoBuilder builder() {
        // Starts from an empty job: no id, no schedule, no retries, and nothing discarded.
        return new ScheduledJobInfoBuilder(new ScheduledJobInfo());
    }

    /**
     * @param copy the scheduled job to start from (it is not changed)
     * @return a builder starting with all values of the given scheduled job
     */
    public static ScheduledJobInfoBuilder builder(final ScheduledJobInfo copy) {
        // Works on a snapshot, so the builder's setters leave the given job unchanged.
        return new ScheduledJobInfoBuilder(copy.snapshot());
    }

    private ScheduledJobInfo snapshot() {
        final ScheduledJobInfo copy = copy();
        // Only the actions list is re-created here, so addAction on a builder never reaches the
        // source's list. Null stays null, so getActions still tells unset from empty.
        copy.m_actions = m_actions == null ? null : new ArrayList<>(m_actions);
        return copy;
    }

    /** @return the scheduled job's id */
    public UUID getId() {
        return m_id;
    }

    /** @return the name of the jobs it creates */
    public String getTargetName() {
        return m_targetName;
    }

    /** @return the user who scheduled it */
    public String getUser() {
        return m_user;
    }

    /** @return when it runs */
    public JobSchedule getSchedule() {
        return m_schedule;
    }

    /** @return the workflow configuration */
    public JsonObject getConfiguration() {
        return m_configuration;
    }

    /** @return whether the workflow is reset before each run */
    public boolean isReset() {
        return m_reset;
    }

    /** @return whether jobs are discarded after successful execution */
    public boolean isDiscardAfterSuccessfulExec() {
        return m_discardAfterSuccessfulExec;
    }

    /** @return whether jobs are discarded after failed execution */
    public boolean isDiscardAfterFailedExec() {
        return m_discardAfterFailedExec;
    }

    /** @return how often a failed run is retried */
    public int getExecutionRetries() {
        return m_executionRetries;
    }

    /** @return the mail notifications, <code>null</code> if none */
    public Notifications getNotifications() {
        return m_notifications;
    }

    /** @return the actions run when each job ends, if any were set */
    public Optional<List<Action>> getActions() {
        // Wraps the internal list, not a copy.
        return Optional.ofNullable(m_actions);
    }

    /** @return the execution context the jobs run in (hub) */
    public Optional<UUID> getExecutionContext() {
        return Optional.ofNullable(m_executionContext);
    }

    /** @return the space version that runs (hub) */
    public Optional<String> getSpaceVersion() {
        return Optional.ofNullable(m_spaceVersion);
    }

    /**
     * Builds scheduled jobs.
     */
    public static final class ScheduledJobInfoBuilder {

        private final ScheduledJobInfo m_info;

        private ScheduledJobInfoBuilder(final ScheduledJobInfo info) {
            m_info = info;
        }

        /**
         * @param id the id the server gave the scheduled job
         * @param user the user who scheduled it
         * @return this
         */
        public ScheduledJobInfoBuilder id(final UUID id, final String user) {
            // Through this builder, id and user are always set together.
            m_info.m_id = id;
            m_info.m_user = user;
            return this;
        }

        /**
         * @param notifications the mail notifications
         * @return this
         */
        public ScheduledJobInfoBuilder notifications(final Notifications notifications) {
            m_info.m_notifications = notifications;
            return this;
        }

        /**
         * @param action an action run when each job ends
         * @return this
         */
        public ScheduledJobInfoBuilder addAction(final Action action) {
            // Created on the first action, so a job without actions keeps null. The builder offers
            // no way to remove actions.
            if (m_info.m_actions == null) {
                m_info.m_actions = new ArrayList<>();
            }
            m_info.m_actions.add(action);
            return this;
        }

        /**
         * @param targetName the name of the jobs it creates
         * @return this
         */
        public ScheduledJobInfoBuilder targetName(final String targetName) {
            m_info.m_targetName = targetName;
            return this;
        }

        /**
         * @param discard whether jobs are discarded after failed execution
         * @return this
         */
        public ScheduledJobInfoBuilder discardAfterFailedExec(final boolean discard) {
            m_info.m_discardAfterFailedExec = discard;
            return this;
        }

        /**
         * @param discard whether jobs are discarded after successful execution
         * @return this
         */
        public ScheduledJobInfoBuilder discardAfterSuccessfulExec(final boolean discard) {
            m_info.m_discardAfterSuccessfulExec = discard;
            return this;
        }

        /**
         * @param reset whether the workflow is reset before each run
         * @return this
         */
        public ScheduledJobInfoBuilder reset(final boolean reset) {
            m_info.m_reset = reset;
            return this;
        }

        /**
         * @param schedule when it runs
         * @return this
         */
        public ScheduledJobInfoBuilder schedule(final JobSchedule schedule) {
            // Stored by reference and not copied, so a JobScheduleBuilder used after build would
            // change this job's schedule too.
            m_info.m_schedule = schedule;
            return this;
        }

        /**
         * @param configuration the workflow configuration
         * @return this
         */
        public ScheduledJobInfoBuilder configuration(final JsonObject configuration) {
            // Stored as given. JSON-P JsonObject instances cannot be modified.
            m_info.m_configuration = configuration;
            return this;
        }

        /**
         * @param retries how often a failed run is retried
         * @return this
         */
        public ScheduledJobInfoBuilder retries(final int retries) {
            m_info.m_executionRetries = retries;
            return this;
        }

        /**
         * @param executionContext the execution context the jobs run in (hub), <code>null</code> for the default
         * @return this
         */
        public ScheduledJobInfoBuilder executionContext(final UUID executionContext) {
            // Null leaves the default context and gives an empty Optional.
            m_info.m_executionContext = executionContext;
            return this;
        }

        /**
         * @param spaceVersion the space version that runs (hub), <code>null</code> for the current state
         * @return this
         */
        public ScheduledJobInfoBuilder spaceVersion(final String spaceVersion) {
            m_info.m_spaceVersion = spaceVersion;
            return this;
        }

        /**
         * @return the scheduled job
         */
        public ScheduledJobInfo build() {
            // Each build returns a separate snapshot, so the builder can be reused and later
            // addAction calls do not reach jobs already built.
            return m_info.snapshot();
        }
    }
}
