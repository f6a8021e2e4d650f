// Stand-in for the host workbench; not the host's code.
package org.knime.time.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.Optional;
import java.util.function.Function;

/**
 * Parses ISO-8601 date and time strings.
 */
public final class DateTimeUtils {

    private DateTimeUtils() {
    }

    private static <T> Optional<T> parse(final String s, final Function<String, T> parser) {
        try {
            return Optional.of(parser.apply(s));
        } catch (DateTimeParseException | NullPointerException e) {
            return Optional.empty();
        }
    }

    /**
     * @param s e.g. "2020-01-31"
     * @return the date, or empty if s is not one
     */
    public static Optional<LocalDate> asLocalDate(final String s) {
        return parse(s, LocalDate::parse);
    }

    /**
     * @param s e.g. "2020-01-31T10:15:30"
     * @return the date and time, or empty if s is not one
     */
    public static Optional<LocalDateTime> asLocalDateTime(final String s) {
        return parse(s, LocalDateTime::parse);
    }

    /**
     * @param s e.g. "10:15:30"
     * @return the time, or empty if s is not one
     */
    public static Optional<LocalTime> asLocalTime(final String s) {
        return parse(s, LocalTime::parse);
    }

    /**
     * @param s e.g. "2020-01-31T10:15:30+01:00[Europe/Berlin]"
     * @return the zoned date and time, or empty if s is not one
     */
    public static Optional<ZonedDateTime> asZonedDateTime(final String s) {
        return parse(s, ZonedDateTime::parse);
    }
}
