/*
 * Checks the bound rules of TimeInterval, both in its constructor and through JSON, where the same
 * checks apply when the mapper creates the object.
 */
package com.talbetia.enterprise.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.ValueInstantiationException;
import com.talbetia.enterprise.utility.jackson.ObjectMapperUtil;

import java.time.LocalTime;

import org.junit.jupiter.api.Test;

/**
 * The daily time window of a schedule filter.
 */
class TimeIntervalTest {

    @Test
    void endBeforeStartOrMissingBoundIsRejected() {
        final LocalTime nine = LocalTime.of(9, 0);
        final LocalTime five = LocalTime.of(17, 0);
        // A window whose start equals its end is accepted.
        assertEquals(nine, new TimeInterval(nine, nine).getEnd());
        // Here the start is 17:00 and the end is 9:00, so the end lies before the start and the
        // window is rejected.
        assertThrows(IllegalArgumentException.class, () -> new TimeInterval(five, nine));
        assertThrows(IllegalArgumentException.class, () -> new TimeInterval(null, nine));
        assertThrows(IllegalArgumentException.class, () -> new TimeInterval(nine, null));
    }

    @Test
    void jsonRoundTripKeepsBoundsAndChecksThem() throws Exception {
        final ObjectMapper mapper = ObjectMapperUtil.getInstance().getObjectMapper();
        // Seconds in a bound must survive the JSON round trip.
        final TimeInterval interval = new TimeInterval(LocalTime.of(8, 30), LocalTime.of(12, 15, 5));
        final String json = mapper.writeValueAsString(interval);
        assertEquals(interval, mapper.readValue(json, TimeInterval.class));
        // Reversed bounds in JSON fail during creation, so Jackson wraps the constructor's error
        // as ValueInstantiationException.
        assertThrows(ValueInstantiationException.class,
            () -> mapper.readValue("{\"start\":\"12:00:00\",\"end\":\"11:00:00\"}", TimeInterval.class));
    }
}
