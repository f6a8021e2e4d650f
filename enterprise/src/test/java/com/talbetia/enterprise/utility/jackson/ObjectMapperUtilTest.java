/*
 * Checks the shared mapper: zoned dates are written as ISO text, server versions are read with an
 * optional qualifier, and unknown workflow states are read as UNDEFINED.
 */
package com.talbetia.enterprise.utility.jackson;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talbetia.enterprise.utility.WorkflowState;

import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;
import org.knime.core.util.Version;

/**
 * The shared mapper of the REST client: dates as text, server versions, states a newer server may add.
 */
class ObjectMapperUtilTest {

    @Test
    void datesVersionsAndUnknownEnumsAreRead() throws Exception {
        final ObjectMapper mapper = ObjectMapperUtil.getInstance().getObjectMapper();
        final ZonedDateTime date = ZonedDateTime.parse("2024-05-06T07:08:09+02:00");
        final String json = mapper.writeValueAsString(date);
        // The date is written as text starting with its local date and time, not as a number.
        assertTrue(json.startsWith("\"2024-05-06T07:08:09"), json);
        // The values are compared as offset date times, so only the instant and offset must match,
        // not the zone object.
        assertEquals(date.toOffsetDateTime(), mapper.readValue(json, ZonedDateTime.class).toOffsetDateTime());
        assertEquals(new Version(4, 11, 2, "b"),
            mapper.readValue("{\"major\":4,\"minor\":11,\"revision\":2,\"qualifier\":\"b\"}", Version.class));
        // A missing qualifier reads as null.
        assertEquals(new Version(4, 11, 2, null),
            mapper.readValue("{\"major\":4,\"minor\":11,\"revision\":2}", Version.class));
        // A state name the enum lacks maps to UNDEFINED instead of failing.
        assertEquals(WorkflowState.UNDEFINED, mapper.readValue("\"NO_SUCH_STATE\"", WorkflowState.class));
    }
}
