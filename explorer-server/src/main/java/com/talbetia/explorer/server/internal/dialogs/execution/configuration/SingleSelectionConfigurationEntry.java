/*
 * Edits an enumerated schema property with a combo box holding its choices as strings. The
 * constructor reads "type" and the "enum" array from the schema object, fills the model, then
 * selects the "default" through updateValue. addConfigurationValue converts the selected string
 * back into a JSON value of that type. Choices and defaults go through the same string conversion
 * so that they compare equal.
 */
package com.talbetia.explorer.server.internal.dialogs.execution.configuration;

import javax.json.JsonArray;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;

public class SingleSelectionConfigurationEntry extends ConfigurationEntry {

    private final JComboBox<String> m_comp;

    private final DefaultComboBoxModel<String> m_comboBoxModel = new DefaultComboBoxModel<>();

    private final String m_type;

    public SingleSelectionConfigurationEntry(final String key, final JsonObject object,
        final JsonObjectBuilder builder) {
        super(key, object, builder);
        m_comp = new JComboBox<>(m_comboBoxModel);
        // The property type decides whether the chosen text is written as an integer, double,
        // boolean or string.
        m_type = object.getString("type");
        setPossibleChoices(object);
        updateValue(object);
    }

    private void setPossibleChoices(final JsonObject object) {
        // Clears the model, then adds each enum element as text: numbers in their BigDecimal form,
        // booleans as "true" or "false"; elements of other JSON types are left out.
        m_comboBoxModel.removeAllElements();
        if (object.containsKey("enum") && (object.get("enum").getValueType() == JsonValue.ValueType.ARRAY)) {
            final JsonArray array = object.getJsonArray("enum");
            for (int i = 0; i < array.size(); i++) {
                if (array.get(i).getValueType() == JsonValue.ValueType.STRING) {
                    m_comboBoxModel.addElement(array.getString(i));
                } else if (array.get(i).getValueType() == JsonValue.ValueType.NUMBER) {
                    m_comboBoxModel.addElement(array.getJsonNumber(i).bigDecimalValue().toString());
                } else if ((array.get(i).getValueType() == JsonValue.ValueType.TRUE)
                    || (array.get(i).getValueType() == JsonValue.ValueType.FALSE)) {
                    m_comboBoxModel.addElement(String.valueOf(array.getBoolean(i)));
                }
            }
        } else {
            // A missing or non-array enum leaves no choices, so construction fails.
            throw new IllegalArgumentException("JSON not contain enum array field to define possible values.");
        }
    }

    @Override
    public void addConfigurationValue() {
        final String value = (String)m_comp.getSelectedItem();
        // For example, type "double" with "0.5" selected writes the number 0.5; a text that does
        // not parse as the type makes valueOf throw.
        if (m_type.equals("integer")) {
            getBuilder().add(getKey(), Integer.valueOf(value));
        } else if (m_type.equals("double")) {
            getBuilder().add(getKey(), Double.valueOf(value));
        } else if (m_type.equals("boolean")) {
            getBuilder().add(getKey(), Boolean.valueOf(value));
        } else {
            getBuilder().add(getKey(), value);
        }
    }

    @Override
    public JComponent getComponent() {
        return m_comp;
    }

    @Override
    public void updateValue(final JsonValue value) {
        m_comp.setSelectedItem(getString(value));
    }

    private static String getString(final JsonValue value) {
        // An object with a "default" key yields that default; any other value, including an object
        // without one, is converted itself. Values of types other than string, number or boolean
        // come back as the empty string.
        final JsonValue defaultVal = (value.getValueType() == JsonValue.ValueType.OBJECT)
            && ((JsonObject)value).containsKey("default") ? ((JsonObject)value).get("default") : value;
        if (defaultVal.getValueType() == JsonValue.ValueType.STRING) {
            return ((JsonString)defaultVal).getString();
        } else if (defaultVal.getValueType() == JsonValue.ValueType.NUMBER) {
            return ((JsonNumber)defaultVal).bigDecimalValue().toString();
        } else if ((defaultVal.getValueType() == JsonValue.ValueType.TRUE)
            || (defaultVal.getValueType() == JsonValue.ValueType.FALSE)) {
            return String.valueOf(defaultVal.getValueType() == JsonValue.ValueType.TRUE);
        }
        return "";
    }

    @Override
    public void reset() {
        updateValue(getObject());
    }

    @Override
    public boolean hasChanged() {
        // Changed means the selected text differs from the default's text; e.g. default 2 and
        // selection "3" give true.
        if (!m_comp.getSelectedItem().equals(getString(getObject()))) {
            return true;
        }
        return false;
    }
}
