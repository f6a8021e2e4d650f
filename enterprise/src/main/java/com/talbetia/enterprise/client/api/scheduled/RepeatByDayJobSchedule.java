package com.talbetia.enterprise.client.api.scheduled;

import java.time.Period;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

/** A schedule that executes every so many days. */
public final class RepeatByDayJobSchedule extends RepeatingJobSchedule {

    private static final long serialVersionUID = 1L;

    /**
     * @param start time of the first execution
     * @param end time after which there is no execution, <code>null</code> for none
     * @param filter decides which of the times are executed, <code>null</code> for all
     * @param skipIfPreviousJobStillRunning whether an execution is skipped while the previous job still runs
     * @param delay number of days between two executions
     */
    public RepeatByDayJobSchedule(final ZonedDateTime start, final ZonedDateTime end, final ScheduleFilter filter,
        final boolean skipIfPreviousJobStillRunning, final long delay) {
        // The unit handed to the superclass must match the one getDelay uses, here days.
        super(start, end, filter, skipIfPreviousJobStillRunning, delay, ChronoUnit.DAYS);
    }

    /** @return the time between two executions */
    public Period getDelay() {
        // A Period counts calendar days. Across a daylight-saving change one day need not be 24
        // hours, unlike the Duration of the hour and minute schedules.
        return Period.ofDays((int)getDelayAmount());
    }
}
