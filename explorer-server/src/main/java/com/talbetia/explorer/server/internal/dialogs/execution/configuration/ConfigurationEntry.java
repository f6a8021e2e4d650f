package com.talbetia.explorer.server.internal.dialogs.execution.configuration;

import java.io.StringWriter;
import java.util.Collections;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;
import javax.json.JsonValue.ValueType;
import javax.json.JsonWriter;
import javax.json.JsonWriterFactory;
import javax.json.stream.JsonGenerator;
import javax.swing.JComponent;

/**
 * This class represents a configuration entry.
 *
 */
public abstract class ConfigurationEntry {

    static final String TYPE = "type";
    static final String DEFAULT = "default";
    static final String ITEMS = "items";
    static final String ENUM = "enum";
    /**
     * Shared writer settings turning on pretty printing for every object and array rendered as
     * text.
     */
    private static final Map<String, Object> PROPERTIES = Collections.singletonMap(JsonGenerator.PRETTY_PRINTING, true);

    private final String m_key;
    private final JsonObject m_object;
    private final JsonObjectBuilder m_builder;

    ConfigurationEntry(final String key, final JsonObject object, final JsonObjectBuilder builder) {
        m_key = key;
        m_object = object;
        m_builder = builder;
    }

    /**
     * Add the configuration values of this {@link ConfigurationEntry} to the json object builder.
     */
    public abstract void addConfigurationValue();

    /**
     * @return The {@link JComponent} representing this {@link ConfigurationEntry}.
     */
    public abstract JComponent getComponent();

    /**
     * Updates the values for this {@link ConfigurationEntry}
     *
     * @param value the new json value to set the values from.
     */
    public abstract void updateValue(final JsonValue value);

    /**
     * Reset this entry to its default value.
     */
    public abstract void reset();

    /**
     * @return if this entry has been changed from the default value.
     */
    public abstract boolean hasChanged();

    /**
     * @return the key.
     */
    public String getKey() {
        return m_key;
    }

    /**
     * @return the builder
     */
    public JsonObjectBuilder getBuilder() {
        return m_builder;
    }

    /**
     * @param value the json value to convert
     * @return The pretty printed string representation of the value
     */
    public static String getPrettyStringFromJsonValue(final JsonValue value) {
        // JSON null shows as an empty string rather than the literal null.
        if (value.getValueType() == ValueType.NULL) {
            return "";
        } else if (value.getValueType() != ValueType.OBJECT && value.getValueType() != ValueType.ARRAY) {
            // Scalars need no writer and use their compact JSON form; strings keep their quotes.
            return value.toString();
        }

        StringWriter sw = new StringWriter();
        JsonWriterFactory writerFactory = Json.createWriterFactory(PROPERTIES);
        try (JsonWriter jsonWriter = writerFactory.createWriter(sw)) {
            if (value.getValueType() == ValueType.ARRAY) {
                jsonWriter.writeArray((JsonArray)value);
            } else {
                jsonWriter.writeObject((JsonObject)value);
            }
        }
        // The pretty-printing writer may add surrounding whitespace, which is trimmed so text
        // comparisons match.
        return sw.toString().trim();
    }

    /**
     * @return The json object representing this configuration as pretty printed string.
     */
    public String getDefaultJsonAsString() {
        return getPrettyStringFromJsonValue(m_object);
    }

    /**
     * @return The object representing this configuration.
     */
    public JsonObject getObject() {
        return m_object;
    }
}
