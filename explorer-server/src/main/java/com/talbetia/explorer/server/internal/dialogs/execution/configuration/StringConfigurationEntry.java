/*
 * Edits a string schema property with a text field, a password field or a scrolled multi-line
 * area. The widget is chosen once in the constructor. updateValue, reset and hasChanged all use
 * getString, which reads either the plain string or the object's "default" and returns empty
 * otherwise.
 */
package com.talbetia.explorer.server.internal.dialogs.execution.configuration;

import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

public class StringConfigurationEntry extends ConfigurationEntry {

    private final JComponent m_comp;

    private JTextComponent m_textComp;

    private final boolean m_isPassword;

    public StringConfigurationEntry(final String key, final JsonObject object, final JsonObjectBuilder builder) {
        super(key, object, builder);
        // The "multiline" format takes precedence, so a multiline entry is never masked even if
        // its key is "password".
        if (object.containsKey("format") && object.getString("format").equals("multiline")) {
            m_isPassword = false;
            m_textComp = new JTextArea(4, 1);
            m_comp = new JScrollPane(m_textComp);
        } else {
            // Only the exact key "password" gets a masked field.
            m_isPassword = key.equals("password");
            m_textComp = m_isPassword ? new JPasswordField(1) : new JTextField(1);
            m_comp = m_textComp;
        }
        updateValue(object);
    }

    @Override
    public void addConfigurationValue() {
        // The password is read through getPassword; the cast to JPasswordField holds because
        // m_isPassword is true only when that field was created.
        getBuilder().add(getKey(),
            m_isPassword ? new String(((JPasswordField)m_textComp).getPassword()) : m_textComp.getText());
    }

    @Override
    public JComponent getComponent() {
        return m_comp;
    }

    @Override
    public void updateValue(final JsonValue value) {
        m_textComp.setText(getString(value));
    }

    /**
     * Returns a bare string, or the string "default" of an object; a non-string default or any
     * other value gives the empty string.
     */
    private static String getString(final JsonValue value) {
        if (value.getValueType() == JsonValue.ValueType.STRING) {
            return ((JsonString)value).getString();
        } else if ((value.getValueType() == JsonValue.ValueType.OBJECT) && ((JsonObject)value).containsKey("default")
            && (((JsonObject)value).get("default").getValueType() == JsonValue.ValueType.STRING)) {
            return ((JsonObject)value).getString("default");
        }
        return "";
    }

    @Override
    public void reset() {
        updateValue(getObject());
    }

    @Override
    public boolean hasChanged() {
        // Changed means the visible text differs from that default.
        if (!m_textComp.getText().equals(getString(getObject()))) {
            return true;
        }
        return false;
    }

}
