package com.talbetia.enterprise.server.rest.api.v4.schedule.ent;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talbetia.enterprise.utility.TimeInterval;

import java.time.DayOfWeek;
import java.time.Month;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Restricts when a repeating schedule runs: times of day, days of the week, months and days of the month. An empty
 * set means no restriction.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class ScheduleFilter {

    /**
     * All four collections are copied in the constructor and are never null. Empty means no
     * restriction.
     */
    private final List<TimeInterval> m_times;

    private final Set<DayOfWeek> m_daysOfWeek;

    private final Set<Month> m_months;

    private final Set<Integer> m_days;

    /**
     * Creates a filter.
     *
     * @param times the times of day
     * @param daysOfWeek the days of the week
     * @param months the months
     * @param daysOfMonth the days of the month (1 to 31)
     */
    @JsonCreator
    public ScheduleFilter(@JsonProperty("times") final List<TimeInterval> times,
        @JsonProperty("daysOfWeek") final Set<DayOfWeek> daysOfWeek, @JsonProperty("months") final Set<Month> months,
        @JsonProperty("days") final Set<Integer> daysOfMonth) {
        m_times = times == null ? new ArrayList<>() : new ArrayList<>(times);
        // TreeSet keeps natural order, so days of the week run from Monday to Sunday. Null
        // elements throw a NullPointerException.
        m_daysOfWeek = daysOfWeek == null ? new TreeSet<>() : new TreeSet<>(daysOfWeek);
        m_months = months == null ? new TreeSet<>() : new TreeSet<>(months);
        // Sorted ascending, so {15, 1} is stored as [1, 15]. Values outside 1 to 31 are not
        // rejected here.
        m_days = daysOfMonth == null ? new TreeSet<>() : new TreeSet<>(daysOfMonth);
    }

    /** @return the times of day */
    @JsonProperty("times")
    public List<TimeInterval> getTimes() {
        // The getters return the internal collections, so changes made through them alter the
        // filter.
        return m_times;
    }

    /** @return the days of the week */
    @JsonProperty("daysOfWeek")
    public Collection<DayOfWeek> getDaysOfWeek() {
        return m_daysOfWeek;
    }

    /** @return the months */
    @JsonProperty("months")
    public Collection<Month> getMonths() {
        return m_months;
    }

    /** @return the days of the month (1 to 31) */
    @JsonProperty("days")
    public Collection<Integer> getDays() {
        return m_days;
    }
}
