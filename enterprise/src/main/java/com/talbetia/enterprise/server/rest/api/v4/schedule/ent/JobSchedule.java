package com.talbetia.enterprise.server.rest.api.v4.schedule.ent;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.ZonedDateTime;

/**
 * When a scheduled job runs: from a start time, optionally repeated every <code>delay</code> units until an end
 * time, within a filter. Without a filter the job runs once.
 */
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE,
    isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public final class JobSchedule {

    /**
     * The unit of the delay between runs.
     */
    public enum DelayType {
        /** Minutes. */
        MINUTES,
        /** Hours. */
        HOURS,
        /** Days. */
        DAYS
    }

    @JsonProperty("startTime")
    private ZonedDateTime m_startTime;

    @JsonProperty("endTime")
    private ZonedDateTime m_endTime;

    /**
     * The filter, delay and delay type are separate fields, and nothing here checks that a
     * repeating schedule sets all three.
     */
    @JsonProperty("filter")
    private ScheduleFilter m_filter;

    /**
     * Boxed so that a missing delay stays null instead of becoming 0.
     */
    @JsonProperty("delay")
    private Long m_delay;

    @JsonProperty("delayType")
    private DelayType m_delayType;

    /**
     * Primitive flags default to false when the key is missing from the JSON.
     */
    @JsonProperty("skipIfPreviousJobStillRunning")
    private boolean m_skipIfPreviousJobStillRunning;

    @JsonProperty("disabled")
    private boolean m_disabled;

    /**
     * Lets Jackson create an empty instance. Code goes through the builder.
     */
    private JobSchedule() {
    }

    /**
     * @return a builder for a schedule
     */
    public static JobScheduleBuilder builder() {
        return new JobScheduleBuilder();
    }

    /** @return the first run */
    public ZonedDateTime getStartTime() {
        return m_startTime;
    }

    /** @return after which no run starts, <code>null</code> if open-ended */
    public ZonedDateTime getEndTime() {
        return m_endTime;
    }

    /** @return the filter, <code>null</code> if the job does not repeat */
    public ScheduleFilter getFilter() {
        return m_filter;
    }

    /** @return the delay between runs in {@link #getDelayType()} units, <code>null</code> if not repeating */
    public Long getDelay() {
        return m_delay;
    }

    /** @return the unit of the delay */
    public DelayType getDelayType() {
        return m_delayType;
    }

    /** @return whether a run is skipped while the previous job still runs */
    public boolean isSkipIfPreviousJobStillRunning() {
        return m_skipIfPreviousJobStillRunning;
    }

    /** @return whether the schedule is disabled */
    public boolean isDisabled() {
        return m_disabled;
    }

    /**
     * Builds schedules; the builder must not be used after {@link #build()}.
     */
    public static final class JobScheduleBuilder {

        /**
         * The builder holds the one instance it returns, and build does not copy it, so setters
         * called later change schedules already built.
         */
        private final JobSchedule m_schedule = new JobSchedule();

        private JobScheduleBuilder() {
        }

        /**
         * @param startTime the first run
         * @return this
         */
        public JobScheduleBuilder startTime(final ZonedDateTime startTime) {
            m_schedule.m_startTime = startTime;
            return this;
        }

        /**
         * @param endTime after which no run starts
         * @return this
         */
        public JobScheduleBuilder endTime(final ZonedDateTime endTime) {
            // Null keeps the schedule open-ended.
            m_schedule.m_endTime = endTime;
            return this;
        }

        /**
         * @param filter the filter of a repeating schedule
         * @return this
         */
        public JobScheduleBuilder filter(final ScheduleFilter filter) {
            m_schedule.m_filter = filter;
            return this;
        }

        /**
         * @param delay the delay between runs
         * @return this
         */
        public JobScheduleBuilder delay(final Long delay) {
            m_schedule.m_delay = delay;
            return this;
        }

        /**
         * @param delayType the unit of the delay
         * @return this
         */
        public JobScheduleBuilder delayType(final DelayType delayType) {
            m_schedule.m_delayType = delayType;
            return this;
        }

        /**
         * @param skip whether a run is skipped while the previous job still runs
         * @return this
         */
        public JobScheduleBuilder skipIfPreviousJobStillRunning(final boolean skip) {
            m_schedule.m_skipIfPreviousJobStillRunning = skip;
            return this;
        }

        /**
         * @param disabled whether the schedule is disabled
         * @return this
         */
        public JobScheduleBuilder disabled(final boolean disabled) {
            m_schedule.m_disabled = disabled;
            return this;
        }

        /**
         * @return the schedule
         */
        public JobSchedule build() {
            // Returns the same object on every call.
            return m_schedule;
        }
    }
}
