/*
 * Checks when single and repeating job schedules run next, measured against NOW, a UTC instant
 * taken once when the class loads. The filters restrict the allowed times of day, weekdays, days
 * of month and months.
 */
package com.talbetia.enterprise.client.api.scheduled;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talbetia.enterprise.utility.TimeInterval;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Month;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/** When schedules execute next. */
class JobScheduleTest {

    private static final Set<Integer> ALL_DAYS = IntStream.rangeClosed(1, 31).boxed().collect(Collectors.toSet());

    private static final ZonedDateTime NOW = ZonedDateTime.now(ZoneOffset.UTC);

    private static final ZonedDateTime TODAY = NOW.truncatedTo(ChronoUnit.DAYS);

    @Test
    void singleRunIsNextOnlyWhileAhead() {
        assertEquals(Optional.empty(), new JobSchedule(NOW.minusMinutes(1)).getNext());
        assertEquals(Optional.of(NOW.plusHours(1)), new JobSchedule(NOW.plusHours(1)).getNext());
    }

    @Test
    void repetitionStepsFromTheStartUntilTheEnd() {
        final ZonedDateTime start = NOW.minusHours(5).minusMinutes(30);
        // Runs every 2 hours from NOW minus 5:30 fall at NOW minus 3:30, NOW minus 1:30 and NOW
        // plus 0:30, so the next run is the start plus 6 hours.
        assertEquals(Optional.of(start.plusHours(6)),
            new RepeatByHourJobSchedule(start, null, null, false, 2).getNext());
        // With the second argument at NOW plus 29 minutes, the following step at NOW plus 30
        // minutes lies beyond it, so no run remains.
        assertEquals(Optional.empty(),
            new RepeatByHourJobSchedule(start, NOW.plusMinutes(29), null, false, 2).getNext());
        assertEquals(Optional.of(NOW.plusDays(3)), new RepeatByDayJobSchedule(NOW.plusDays(3), null, null, false, 1)
            .getNext(), "a start ahead is the next run");
    }

    @Test
    void filterSkipsRejectedDaysAndTimes() {
        final ZonedDateTime weekAgo = TODAY.minusDays(7);
        final LocalDate inThreeDays = TODAY.toLocalDate().plusDays(3);
        // Daily runs start at midnight a week ago. Of the next seven days, only the one three days
        // ahead has the allowed weekday, so the next run is that day at midnight.
        final ScheduleFilter weekday =
            ScheduleFilter.of(null, EnumSet.of(inThreeDays.getDayOfWeek()), ALL_DAYS, EnumSet.allOf(Month.class));
        assertEquals(Optional.of(TODAY.plusDays(3)),
            new RepeatByDayJobSchedule(weekAgo, null, weekday, false, 1).getNext());

        // With only 32 in the day-of-month set, the test expects a run on the last day of the
        // month that tomorrow falls in. On the last day of a month, that is the end of the
        // following month.
        final ScheduleFilter lastOfMonth =
            ScheduleFilter.of(null, EnumSet.allOf(DayOfWeek.class), Set.of(32), EnumSet.allOf(Month.class));
        assertEquals(Optional.of(TODAY.plusDays(1).with(TemporalAdjusters.lastDayOfMonth())),
            new RepeatByDayJobSchedule(weekAgo, null, lastOfMonth, false, 1).getNext());

        // Runs every 30 minutes from midnight fall on full and half hours. The allowed window
        // opens on the full hour two hours ahead, so that hour is the first run it admits.
        final ZonedDateTime at = NOW.truncatedTo(ChronoUnit.HOURS).plusHours(2);
        final ScheduleFilter hour = ScheduleFilter.of(
            List.of(new TimeInterval(at.toLocalTime(), at.toLocalTime().plusMinutes(59))),
            EnumSet.allOf(DayOfWeek.class), ALL_DAYS, EnumSet.allOf(Month.class));
        assertEquals(Optional.of(at), new RepeatByMinuteJobSchedule(weekAgo, null, hour, false, 30).getNext());

        // With an empty month set, no date ever passes the filter.
        final ScheduleFilter never = ScheduleFilter.of(null, EnumSet.allOf(DayOfWeek.class), ALL_DAYS,
            EnumSet.noneOf(Month.class));
        assertTrue(new RepeatByHourJobSchedule(weekAgo, null, never, false, 1).getNext().isEmpty());
    }
}
