/*
 * Edits a JSON value as free text in a scrolled text area. The value passed to the constructor is
 * kept as the baseline: it fills the area, reset restores it, and hasChanged compares the current
 * text with its pretty-printed form.
 */
package com.talbetia.explorer.server.internal.dialogs.execution.configuration;

import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonValue;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

/**
 * Edit raw json configs.
 *
 */
public class RawJsonConfigurationEntry extends ConfigurationEntry {

    private final JComponent m_comp;

    private JTextArea m_textArea;

    private final JsonValue m_value;

    public RawJsonConfigurationEntry(final String key, final JsonObject object, final JsonValue value,
        final JsonObjectBuilder builder) {
        super(key, object, builder);
        m_value = value;
        m_comp = createTextArea();
        updateValue(value);
    }

    @Override
    public void addConfigurationValue() {
        // The text is parsed as a JSON object only when the configuration is collected, so text
        // that is not a single JSON object makes the reader throw.
        try (final JsonReader reader = Json.createReader(new StringReader(m_textArea.getText()))) {
            getBuilder().add(getKey(), reader.readObject());
        }
    }

    @Override
    public JComponent getComponent() {
        return m_comp;
    }

    @Override
    public String getDefaultJsonAsString() {
        // Without a schema object, the default shown is the stored value rendered as pretty text.
        return getObject() != null ? super.getDefaultJsonAsString() : getPrettyStringFromJsonValue(m_value);
    }

    private JComponent createTextArea() {
        // Keeps the text area in a field for reading and writing text, while the scroll pane
        // around it is what gets returned as the component.
        m_textArea = new JTextArea(4, 1);
        final JScrollPane areaScrollPane = new JScrollPane(m_textArea);
        areaScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        return areaScrollPane;
    }

    @Override
    public void updateValue(final JsonValue value) {
        m_textArea.setText(getPrettyStringFromJsonValue(value));
    }

    @Override
    public void reset() {
        updateValue(m_value);
    }

    @Override
    public boolean hasChanged() {
        // A purely textual comparison, so reformatting equivalent JSON counts as a change.
        return !m_textArea.getText().equals(getPrettyStringFromJsonValue(m_value));
    }
}
