package com.talbetia.enterprise.client.api.scheduled;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

/** When a scheduled workflow is executed; this class stands for a single execution. */
public class JobSchedule implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Format of the times in {@link #toString()}. */
    static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm z");

    private final ZonedDateTime m_start;

    private boolean m_disabled;

    /** @param start time of the (first) execution */
    public JobSchedule(final ZonedDateTime start) {
        // A null start would fail later in getNext and toString, so it is rejected here.
        if (start == null) {
            throw new IllegalArgumentException("The start time must not be null");
        }
        m_start = start;
    }

    /** @param disabled whether the schedule is switched off */
    public void setDisabled(final boolean disabled) {
        m_disabled = disabled;
    }

    /** @return whether the schedule is switched off */
    public boolean isDisabled() {
        return m_disabled;
    }

    /** @return time of the (first) execution */
    public ZonedDateTime getStart() {
        return m_start;
    }

    /** @return time of the next execution from now on, empty if there is none */
    public Optional<ZonedDateTime> getNext() {
        // A start equal to now still counts as next; only a start strictly before now gives empty.
        // isBefore compares instants, so the zone used for now doesn't change the result.
        return m_start.isBefore(ZonedDateTime.now(m_start.getZone())) ? Optional.empty() : Optional.of(m_start);
    }

    /** @return " (disabled)" if the schedule is switched off, "" otherwise */
    String disabledSuffix() {
        // Package-private so other schedule classes in this package can append the same suffix.
        return m_disabled ? " (disabled)" : "";
    }

    /** Reads as a continuation of a sentence, e.g. ", runs once at 2024-05-02 10:00 CEST". */
    @Override
    public String toString() {
        return ", runs once at " + FORMAT.format(m_start) + disabledSuffix();
    }
}
