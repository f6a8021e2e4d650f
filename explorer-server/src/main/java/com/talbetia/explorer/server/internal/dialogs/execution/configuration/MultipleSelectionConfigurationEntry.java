/*
 * Shows a fixed set of choices from a JSON schema array property as a multi-select list and writes
 * the selected ones back as a JSON array. The constructor reads the "items" object for the element
 * type and the "enum" choices, fills the list model, then preselects the "default" values through
 * updateValue. All values are compared as strings, so choices and defaults go through the same
 * string conversion. addConfigurationValue converts the selected strings back to JSON values
 * according to the element type, while reset and hasChanged both measure against the schema object
 * held by the base class.
 */
package com.talbetia.explorer.server.internal.dialogs.execution.configuration;

import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EtchedBorder;

import org.apache.commons.lang.ArrayUtils;

public class MultipleSelectionConfigurationEntry extends ConfigurationEntry {

    private final JList<String> m_list;

    private final DefaultListModel<String> m_listModel;

    private final JScrollPane m_comp;

    /**
     * Element type read from "items"; it decides in addConfigurationValue whether selected strings
     * are written as integers, doubles, booleans or strings.
     */
    private String m_type = "string";

    public MultipleSelectionConfigurationEntry(final String key, final JsonObject object,
        final JsonObjectBuilder builder) {
        super(key, object, builder);
        m_listModel = new DefaultListModel<>();
        m_list = new JList<String>(m_listModel);
        m_list.setVisibleRowCount(4);
        m_list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        m_list.setBorder(new EtchedBorder());
        m_comp = new JScrollPane(m_list);
        final JsonObject items = object.getJsonObject("items");
        m_type = items.getString("type");
        // The enum array is required; without it there is nothing to choose from, so construction
        // fails with an IllegalArgumentException.
        if (items.containsKey("enum") && (items.get("enum").getValueType() == JsonValue.ValueType.ARRAY)) {
            final JsonArray array = items.getJsonArray("enum");
            setPossibleChoices(array);
            updateValue(object);
        } else {
            throw new IllegalArgumentException("JSON not contain enum array field to define possible values.");
        }
    }

    /**
     * Clears the model first, then adds each enum element as its display string: numbers keep
     * their decimal form via BigDecimal, booleans become "true" or "false", and elements of any
     * other JSON type are skipped.
     */
    private void setPossibleChoices(final JsonArray array) {
        m_listModel.removeAllElements();
        for (int i = 0; i < array.size(); i++) {
            if (array.get(i).getValueType() == JsonValue.ValueType.STRING) {
                m_listModel.addElement(array.getString(i));
            } else if (array.get(i).getValueType() == JsonValue.ValueType.NUMBER) {
                m_listModel.addElement(array.getJsonNumber(i).bigDecimalValue().toString());
            } else if ((array.get(i).getValueType() == JsonValue.ValueType.TRUE)
                || (array.get(i).getValueType() == JsonValue.ValueType.FALSE)) {
                m_listModel.addElement(String.valueOf(array.getBoolean(i)));
            }
        }
    }

    @Override
    public void addConfigurationValue() {
        final List<String> list = m_list.getSelectedValuesList();
        final JsonArrayBuilder builder = Json.createArrayBuilder();
        for (final String value : list) {
            // For example, with type "integer" a selected "3" is added as the JSON number 3; a
            // text that does not parse as the chosen type makes the valueOf call throw.
            if (m_type.equals("integer")) {
                builder.add(Integer.valueOf(value));
            } else if (m_type.equals("double")) {
                builder.add(Double.valueOf(value));
            } else if (m_type.equals("boolean")) {
                builder.add(Boolean.valueOf(value));
            } else {
                builder.add(value);
            }
        }
        getBuilder().add(getKey(), builder);
    }

    @Override
    public JComponent getComponent() {
        return m_comp;
    }

    @Override
    public void updateValue(final JsonValue value) {
        // Builds the indices of model entries whose string equals one of the wanted values; e.g.
        // choices ["a","b","c"] with default ["c","a"] give indices [0, 2]. Wanted values missing
        // from the choices are ignored, and an empty list clears the selection.
        final List<String> selections = getList(value);
        final List<Integer> indices = new ArrayList<>(selections.size());
        for (int i = 0; i < m_listModel.getSize(); i++) {
            if (selections.contains(m_listModel.getElementAt(i))) {
                indices.add(i);
            }
        }
        m_list.setSelectedIndices(ArrayUtils.toPrimitive(indices.toArray(new Integer[indices.size()])));
    }

    /**
     * Accepts either a bare array or an object whose "default" is an array, and returns an empty
     * list for anything else. It uses the same string conversion as setPossibleChoices so that the
     * two can be matched.
     */
    private static List<String> getList(final JsonValue value) {
        final ArrayList<String> list = new ArrayList<>();
        JsonArray array;
        if (value.getValueType() == JsonValue.ValueType.ARRAY) {
            array = (JsonArray)value;
        } else if (value.getValueType() == JsonValue.ValueType.OBJECT) {
            if (((JsonObject)value).containsKey("default")
                && (((JsonObject)value).get("default").getValueType() == JsonValue.ValueType.ARRAY)) {
                array = ((JsonObject)value).getJsonArray("default");
            } else {
                return list;
            }
        } else {
            return list;
        }
        for (int i = 0; i < array.size(); i++) {
            if (array.get(i).getValueType() == JsonValue.ValueType.STRING) {
                list.add(array.getString(i));
            } else if (array.get(i).getValueType() == JsonValue.ValueType.NUMBER) {
                list.add(array.getJsonNumber(i).bigDecimalValue().toString());
            } else if ((array.get(i).getValueType() == JsonValue.ValueType.TRUE)
                || (array.get(i).getValueType() == JsonValue.ValueType.FALSE)) {
                list.add(String.valueOf(array.getBoolean(i)));
            }
        }
        return list;
    }

    @Override
    public void reset() {
        updateValue(getObject());
    }

    @Override
    public boolean hasChanged() {
        // Changed means the selection differs in size from the defaults or lacks one of them; e.g.
        // defaults ["a"] and selection ["a","b"] differ in size, so the result is true.
        final List<String> origList = getList(getObject());
        if ((origList.size() != m_list.getSelectedValuesList().size())
            || !m_list.getSelectedValuesList().containsAll(origList)) {
            return true;
        }
        return false;
    }
}
