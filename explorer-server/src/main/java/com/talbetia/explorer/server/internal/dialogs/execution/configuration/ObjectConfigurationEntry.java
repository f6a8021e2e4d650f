/*
 * Groups nested configuration entries under one key and acts as a composite: updates, resets and
 * change checks are forwarded to the children, and output is gathered into a separate builder.
 * Children created with getChildBuilder as their builder write into that nested object.
 * addConfigurationValue then adds it under this entry's key.
 */
package com.talbetia.explorer.server.internal.dialogs.execution.configuration;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;
import javax.swing.JComponent;

/**
 * Configuration entry containing multiple children.
 *
 */
public class ObjectConfigurationEntry extends ConfigurationEntry {

    private final Set<ConfigurationEntry> m_children = new HashSet<>();

    private final JsonObjectBuilder m_childBuilder = Json.createObjectBuilder();

    public ObjectConfigurationEntry(final String key, final JsonObject object, final JsonObjectBuilder builder) {
        super(key, object, builder);
    }

    @Override
    public void addConfigurationValue() {
        // With no children nothing is written, not even an empty object.
        if (m_children.isEmpty()) {
            return;
        }
        for (final ConfigurationEntry child : m_children) {
            child.addConfigurationValue();
        }
        getBuilder().add(getKey(), m_childBuilder);
    }

    @Override
    public JComponent getComponent() {
        // Has no widget of its own; only the children are shown.
        return null;
    }

    @Override
    public void updateValue(final JsonValue value) {
        // Each key of the incoming object is passed to the children with the same key; unmatched
        // keys and non-object values are ignored.
        if (value.getValueType() == JsonValue.ValueType.OBJECT) {
            for (final Map.Entry<String, JsonValue> entry : ((JsonObject)value).entrySet()) {
                m_children.stream().filter(e -> e.getKey().equals(entry.getKey()))
                    .forEach(e -> e.updateValue(entry.getValue()));
            }
        }
    }

    public void addChild(final ConfigurationEntry entry) {
        m_children.add(entry);
    }

    /**
     * @return the childBuilder
     */
    public JsonObjectBuilder getChildBuilder() {
        return m_childBuilder;
    }

    @Override
    public void reset() {
        m_children.stream().forEach(ConfigurationEntry::reset);
    }

    @Override
    public boolean hasChanged() {
        // True as soon as any child reports a change.
        return m_children.stream().anyMatch(ConfigurationEntry::hasChanged);
    }
}
