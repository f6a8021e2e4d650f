package com.talbetia.enterprise.client.api.scheduled;

import com.talbetia.enterprise.utility.TimeInterval;

import java.io.Serializable;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.Month;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Decides which times of a repeating schedule are executed: a time must lie in one of the time intervals, on one of the
 * days of the week, on one of the days of the month and in one of the months.
 */
public final class ScheduleFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The whole day as the only time interval. */
    public static final List<TimeInterval> WHOLE_DAY =
        Collections.singletonList(new TimeInterval(LocalTime.MIN, LocalTime.of(23, 59, 59)));

    /** The day of month that stands for the last day of any month. */
    private static final int LAST_DAY = 32;

    /** Starts and ends of the time intervals (TimeInterval itself is not serializable). */
    private final ArrayList<LocalTime> m_starts = new ArrayList<>();

    /**
     * Holds the end of the interval whose start has the same index in m_starts; both lists are
     * always filled together.
     */
    private final ArrayList<LocalTime> m_ends = new ArrayList<>();

    private final EnumSet<DayOfWeek> m_daysOfWeek = EnumSet.noneOf(DayOfWeek.class);

    /**
     * Sorted, so getDaysOfMonth returns the days in ascending order.
     */
    private final TreeSet<Integer> m_daysOfMonth = new TreeSet<>();

    private final EnumSet<Month> m_months = EnumSet.noneOf(Month.class);

    /**
     * Instances come only from of, which checks the days of the month.
     */
    private ScheduleFilter() {
    }

    /**
     * @param times the time intervals, <code>null</code> for the whole day
     * @param daysOfWeek the days of the week
     * @param daysOfMonth the days of the month, 1 to 31, and 32 for the last day of the month
     * @param months the months
     * @return a new filter
     */
    public static ScheduleFilter of(final List<TimeInterval> times, final Collection<DayOfWeek> daysOfWeek,
        final Collection<Integer> daysOfMonth, final Collection<Month> months) {
        final ScheduleFilter f = new ScheduleFilter();
        // Null means the whole day. An empty list accepts no time, so getNext then only ends at
        // its horizon.
        for (TimeInterval t : times == null ? WHOLE_DAY : times) {
            f.m_starts.add(t.getStart());
            f.m_ends.add(t.getEnd());
        }
        // An empty collection of days of the week, days of the month or months accepts no date.
        f.m_daysOfWeek.addAll(daysOfWeek);
        for (Integer d : daysOfMonth) {
            // 32 is the only value above 31 allowed; it stands for the last day. Duplicates
            // collapse in the set.
            if (d < 1 || d > LAST_DAY) {
                throw new IllegalArgumentException("Invalid day of month: " + d);
            }
            f.m_daysOfMonth.add(d);
        }
        f.m_months.addAll(months);
        return f;
    }

    /** @return the time intervals */
    public List<TimeInterval> getTimes() {
        // Builds new intervals on each call, so changing the returned list doesn't change the
        // filter.
        final List<TimeInterval> times = new ArrayList<>();
        for (int i = 0; i < m_starts.size(); i++) {
            times.add(new TimeInterval(m_starts.get(i), m_ends.get(i)));
        }
        return times;
    }

    /** @return the days of the week in their order */
    public Collection<DayOfWeek> getDaysOfWeek() {
        return getDaysOfWeekAsSet();
    }

    /** @return the days of the month in ascending order, 32 standing for the last day */
    public Collection<Integer> getDaysOfMonth() {
        return getDaysOfMonthAsSet();
    }

    /** @return the months in their order */
    public Collection<Month> getMonths() {
        return getMonthsAsSet();
    }

    /** @return the days of the week */
    public Set<DayOfWeek> getDaysOfWeekAsSet() {
        // The EnumSet overload of copyOf is used here, so an empty set copies without an
        // exception.
        return EnumSet.copyOf(m_daysOfWeek);
    }

    /** @return the days of the month, 32 standing for the last day */
    public Set<Integer> getDaysOfMonthAsSet() {
        return new TreeSet<>(m_daysOfMonth);
    }

    /** @return the months */
    public Set<Month> getMonthsAsSet() {
        return EnumSet.copyOf(m_months);
    }

    /** @return whether the date is on an accepted day of the week, day of the month and month */
    boolean acceptsDate(final LocalDate date) {
        final int dom = date.getDayOfMonth();
        // Day 32 matches whatever day ends the month. E.g. the 30th of April is accepted by {32}
        // but not by {31}.
        return m_daysOfWeek.contains(date.getDayOfWeek()) && m_months.contains(date.getMonth())
            && (m_daysOfMonth.contains(dom) || (m_daysOfMonth.contains(LAST_DAY) && dom == date.lengthOfMonth()));
    }

    /** @return whether the time lies in one of the time intervals (both ends included) */
    boolean acceptsTime(final LocalTime time) {
        for (int i = 0; i < m_starts.size(); i++) {
            // Both ends are included. An interval whose start is after its end accepts no time; it
            // doesn't wrap past midnight.
            if (!time.isBefore(m_starts.get(i)) && !time.isAfter(m_ends.get(i))) {
                return true;
            }
        }
        return false;
    }
}
