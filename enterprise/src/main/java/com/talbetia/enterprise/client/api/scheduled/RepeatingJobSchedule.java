package com.talbetia.enterprise.client.api.scheduled;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

/** A schedule that executes repeatedly, every so many units of time, at the times its filter accepts. */
public abstract class RepeatingJobSchedule extends JobSchedule {

    private static final long serialVersionUID = 1L;

    /** How far ahead {@link #getNext()} looks for an accepted time. */
    private static final int HORIZON_YEARS = 5;

    private final ZonedDateTime m_end;

    private final ScheduleFilter m_filter;

    private final boolean m_skipIfPreviousJobStillRunning;

    private final long m_delay;

    private final ChronoUnit m_unit;

    RepeatingJobSchedule(final ZonedDateTime start, final ZonedDateTime end, final ScheduleFilter filter,
        final boolean skipIfPreviousJobStillRunning, final long delay, final ChronoUnit unit) {
        super(start);
        // A zero delay would divide by zero in getNext and never advance, and a negative one would
        // step backwards.
        if (delay < 1) {
            throw new IllegalArgumentException("The delay must be positive, not " + delay);
        }
        m_end = end;
        m_filter = filter;
        m_skipIfPreviousJobStillRunning = skipIfPreviousJobStillRunning;
        m_delay = delay;
        m_unit = unit;
    }

    /** @return the number of units between two executions */
    long getDelayAmount() {
        return m_delay;
    }

    /** @return time after which there is no execution, empty if the schedule has no end */
    public Optional<ZonedDateTime> getEnd() {
        return Optional.ofNullable(m_end);
    }

    /** @return the filter that decides which of the times are executed, may be <code>null</code> for all */
    public ScheduleFilter getFilter() {
        return m_filter;
    }

    /** @return whether an execution is skipped while the job of the previous one still runs */
    public boolean skipIfPreviousJobStillRunning() {
        return m_skipIfPreviousJobStillRunning;
    }

    /**
     * Steps from the start by the delay and returns the first time that is not in the past, not after the end and
     * accepted by the filter. Days the filter rejects are skipped as a whole.
     */
    @Override
    public Optional<ZonedDateTime> getNext() {
        final ZonedDateTime start = getStart();
        final ZonedDateTime now = ZonedDateTime.now(start.getZone());
        final ZonedDateTime horizon = now.plusYears(HORIZON_YEARS);
        // Starts at the last step not after now, as between truncates. E.g. start 08:00, delay 2
        // hours, now 11:30: 3 hours / 2 = 1 step, so 10:00; that is past, so the loop moves on to
        // 12:00.
        long n = start.isBefore(now) ? m_unit.between(start, now) / m_delay : 0;
        while (true) {
            final ZonedDateTime t = start.plus(n * m_delay, m_unit);
            // The horizon ends the loop when the filter accepts no date at all, e.g. with an empty
            // set of months.
            if ((m_end != null && t.isAfter(m_end)) || t.isAfter(horizon)) {
                return Optional.empty();
            }
            if (m_filter != null && !m_filter.acceptsDate(t.toLocalDate())) {
                // first step on the next day
                final ZonedDateTime nextDay = t.toLocalDate().plusDays(1).atStartOfDay(t.getZone());
                // Rounds up to the first step at or after midnight. E.g. start 09:00, delay 7
                // hours: midnight is 15 hours on, (15 + 6) / 7 = 3, so 06:00 next day. The max
                // keeps n growing when the unit is longer than the gap, e.g. weeks.
                n = Math.max(n + 1, (m_unit.between(start, nextDay) + m_delay - 1) / m_delay);
                continue;
            }
            if (!t.isBefore(now) && (m_filter == null || m_filter.acceptsTime(t.toLocalTime()))) {
                return Optional.of(t);
            }
            n++;
        }
    }

    /** Reads as a continuation of a sentence, e.g. ", runs every 2 hours from ... until ...". */
    @Override
    public String toString() {
        // E.g. "HOURS" becomes "hours"; for a delay of 1 the trailing "s" is cut, giving "every
        // hour".
        final String unit = m_unit.toString().toLowerCase();
        final StringBuilder b = new StringBuilder(", runs every ");
        if (m_delay == 1) {
            b.append(unit, 0, unit.length() - 1);
        } else {
            b.append(m_delay).append(' ').append(unit);
        }
        b.append(" from ").append(FORMAT.format(getStart()));
        if (m_end != null) {
            b.append(" until ").append(FORMAT.format(m_end));
        }
        return b.append(disabledSuffix()).toString();
    }
}
