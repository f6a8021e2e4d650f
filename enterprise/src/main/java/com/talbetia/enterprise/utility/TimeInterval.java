package com.talbetia.enterprise.utility;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalTime;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Simple bean class representing an interval in a day expressed by two {@link LocalTime} entities; the start must be
 * before or equal to the end time.
 */
public final class TimeInterval implements Comparable<TimeInterval> {

    /**
     * Both bounds are never null and start is never after end, as the constructor enforces.
     */
    private final LocalTime m_start;
    private final LocalTime m_end;

    /**
     * Constructor
     *
     * @param start start time
     * @param end end time
     * @throws IllegalArgumentException if start or end is <code>null</code> or if end before start
     */
    @JsonCreator
    public TimeInterval(@JsonProperty("start") final LocalTime start, @JsonProperty("end") final LocalTime end) {
        // Jackson also builds instances through this constructor, so deserialised intervals pass
        // the same checks.
        if (start == null || end == null) {
            throw new IllegalArgumentException("Start and end time must not be null.");
        }
        // Equal start and end are accepted, giving a zero-length interval.
        if (start.compareTo(end) > 0) {
            throw new IllegalArgumentException(new StringBuilder("End time ")
                .append(LocalTime.of(end.getHour(), end.getMinute())).append(" must not be before start time ")
                .append(start).append(".").toString());
        }
        m_start = start;
        m_end = end;
    }

    /**
     * Returns the start of the interval
     *
     * @return the start time, never <code>null</code>
     */
    @JsonProperty("start")
    public @NonNull LocalTime getStart() {
        return m_start;
    }

    /**
     * Returns the end of the interval
     *
     * @return the end time, never <code>null</code>
     */
    @JsonProperty("end")
    public @NonNull LocalTime getEnd() {
        return m_end;
    }

    @Override
    public int compareTo(final TimeInterval o) {
        // Orders by start time only; the end time is not consulted.
        return m_start.compareTo(o.m_start);
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof TimeInterval)) {
            return false;
        }
        TimeInterval other = (TimeInterval)obj;
        // Both bounds take part here, matching the fields used in hashCode.
        if (m_start.equals(other.m_start) && m_end.equals(other.m_end)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        final int prime = 13;
        int result = 1;
        result = prime * result + m_start.hashCode();
        result = prime * result + m_end.hashCode();
        return result;
    }

    @Override
    public @NonNull String toString() {
        return new StringBuilder().append(m_start).append(" - ").append(m_end).toString();
    }
}
