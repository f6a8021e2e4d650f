package com.talbetia.explorer.server.internal.dialogs.execution.configuration;

import java.awt.Font;

import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;
import javax.json.JsonValue.ValueType;
import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * This class represents a boolean configuration entry.
 *
 */
public class BooleanConfigurationEntry extends ConfigurationEntry {

    private final JCheckBox m_comp;

    /**
     * Create a new {@link BooleanConfigurationEntry}.
     *
     * @param key The key of the representing json object defining the entry
     * @param object The representing json object defining the ConfigurationEntry
     * @param builder The json object builder to create the final configuration object
     */
    public BooleanConfigurationEntry(final String key, final JsonObject object, final JsonObjectBuilder builder) {
        super(key, object, builder);
        m_comp = createBooleanComponent();
        updateValue(object);
    }

    @Override
    public void addConfigurationValue() {
        getBuilder().add(getKey(), m_comp.isSelected());
    }

    @Override
    public JComponent getComponent() {
        return m_comp;
    }

    private static JCheckBox createBooleanComponent() {
        JCheckBox checkBox = new JCheckBox("True");
        checkBox.setFont(checkBox.getFont().deriveFont(Font.PLAIN));
        return checkBox;
    }

    @Override
    public void updateValue(final JsonValue value) {
        m_comp.setSelected(getBoolean(value));
    }

    private static boolean getBoolean(final JsonValue value) {
        if (value.getValueType() == ValueType.OBJECT && ((JsonObject)value).containsKey(DEFAULT)
                && !((JsonObject)value).isNull(DEFAULT)) {
            return ((JsonObject)value).getBoolean(DEFAULT);
        }
        return value.getValueType().equals(ValueType.TRUE);

    }

    @Override
    public void reset() {
        updateValue(getObject());
    }

    @Override
    public boolean hasChanged() {
        // XOR is true exactly when the box differs from the default.
        return getBoolean(getObject()) ^ m_comp.isSelected();
    }


}
