/*
 * Writes job and schedule ids into a URI query with QueryUtils and reads them back, and checks how
 * a raw query string is split into parameters.
 */
package com.talbetia.enterprise.utility;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.URI;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Job and schedule ids carried in the query of a file store's address.
 */
class QueryUtilsTest {

    @Test
    void idsWrittenIntoTheQueryAreReadBack() {
        final URI job = URI.create("knime://server/flow?" + QueryUtils.getExecQueryFromID("8f2c-11"));
        assertEquals("8f2c-11", QueryUtils.getExecIDFromURI(job));
        // A query holding only the job id yields no schedule id; the reverse case is checked
        // below.
        assertNull(QueryUtils.getScheduledIDFromURI(job));

        // The schedule id goes in as an int and comes back as the string 42, even though another
        // parameter comes first.
        final URI scheduled = URI.create("knime://server/flow?a=1&" + QueryUtils.getScheduledQueryFromID(42));
        assertEquals("42", QueryUtils.getScheduledIDFromURI(scheduled));
        assertNull(QueryUtils.getExecIDFromURI(scheduled));
    }

    @Test
    void missingOrEmptyIdGivesNull() {
        assertNull(QueryUtils.getExecIDFromURI(URI.create("knime://server/flow")));
        // A key with no value counts as missing, just like an absent query.
        assertNull(QueryUtils.getExecIDFromURI(URI.create("knime://server/flow?exec")));
    }

    @Test
    void valuesAreSplitOnCommasThenDecoded() {
        // Pairs split on &, and a key ends at the first =, so w keeps x=y. Values split on commas
        // before decoding, so %2C stays inside a value and + becomes a space.
        final Map<String, String[]> params = QueryUtils.parseQueryParams("v=a%2Cb,c+d&w=x=y");
        assertArrayEquals(new String[]{"a,b", "c d"}, params.get("v"));
        assertArrayEquals(new String[]{"x=y"}, params.get("w"));
    }
}
