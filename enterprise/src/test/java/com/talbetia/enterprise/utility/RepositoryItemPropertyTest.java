/*
 * Checks that property values are validated against each property's type, and that a property
 * survives the shared JSON mapper by its name, with unknown names rejected.
 */
package com.talbetia.enterprise.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talbetia.enterprise.utility.jackson.ObjectMapperUtil;

import org.junit.jupiter.api.Test;

/**
 * Item properties as edited in the properties dialog and exchanged with the server.
 */
class RepositoryItemPropertyTest {

    @Test
    void valuesAreCheckedAgainstThePropertyType() {
        // The job pool takes negative whole numbers but not decimals. It also rejects 2147483648,
        // which is one more than Integer.MAX_VALUE and so overflows an int.
        assertTrue(RepositoryItemProperty.isValidProperty(RepositoryItemProperty.JOB_POOL, "-3"));
        assertFalse(RepositoryItemProperty.isValidProperty(RepositoryItemProperty.JOB_POOL, "2.5"));
        assertFalse(RepositoryItemProperty.isValidProperty(RepositoryItemProperty.JOB_POOL, "2147483648"));
        // Executor requirements accept a comma-separated list with spaces.
        assertTrue(RepositoryItemProperty.isValidProperty(RepositoryItemProperty.EXECUTOR_REQUIREMENTS, "a, b"));
    }

    @Test
    void propertyIsReadByItsName() throws Exception {
        final ObjectMapper mapper = ObjectMapperUtil.getInstance().getObjectMapper();
        // The written JSON must contain the property's name, since reading it back resolves the
        // property by that name.
        final String json = mapper.writeValueAsString(RepositoryItemProperty.EXECUTOR_REQUIREMENTS);
        assertTrue(json.contains(RepositoryItemProperty.EXECUTOR_REQUIREMENTS.getName()), json);
        assertEquals(RepositoryItemProperty.EXECUTOR_REQUIREMENTS, mapper.readValue(json, RepositoryItemProperty.class));
        // A name that matches no property fails mapping instead of yielding null.
        assertThrows(JsonMappingException.class,
            () -> mapper.readValue("{\"name\":\"no.such.property\"}", RepositoryItemProperty.class));
    }
}
