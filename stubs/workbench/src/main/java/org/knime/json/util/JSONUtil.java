// Stand-in for the host workbench; not the host's code.
package org.knime.json.util;

import java.io.IOException;
import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonException;
import javax.json.JsonReader;
import javax.json.JsonValue;

/**
 * JSON helpers.
 */
public final class JSONUtil {

    private JSONUtil() {
    }

    /**
     * @param json JSON text
     * @return the value it holds
     * @throws IOException if it is not valid JSON
     */
    public static JsonValue parseJSONValue(final String json) throws IOException {
        try (JsonReader reader = Json.createReader(new StringReader(json))) {
            return reader.readValue();
        } catch (JsonException e) {
            throw new IOException("Not valid JSON: " + e.getMessage(), e);
        }
    }
}
