/*
 * Edits a JSON array setting as plain text in a scrolled Swing text area and writes it back into
 * the shared JSON object builder. updateValue takes the array, either given directly or found
 * under "default", and shows one line per element. Object elements are shown as "key: value"
 * pairs, and their property types are recorded in m_objectKeys. m_type holds the element type.
 * Mixed element types or an unknown property type set m_type to NULL, which shows the array as
 * pretty-printed JSON instead. addConfigurationValue reads the text back according to m_type, and
 * reset and hasChanged both work from the original object.
 */
package com.talbetia.explorer.server.internal.dialogs.execution.configuration;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Scanner;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonValue;
import javax.json.JsonValue.ValueType;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * This class represents an array configuration entry.
 *
 */
public class ArrayConfigurationEntry extends ConfigurationEntry {

    private JTextArea m_textArea;
    private final JComponent m_comp;
    /**
     * m_type is null until the first element is seen, then holds that element's type; NULL means
     * the text is raw JSON.
     */
    private JsonValue.ValueType m_type;
    /**
     * Maps each object property name to its schema type name, such as "string" or "integer";
     * addLine uses it to rebuild objects.
     */
    private final Map<String, String> m_objectKeys = new HashMap<>();

    private static final String BOOLEAN = "boolean";
    private static final String NUMBER = "number";
    private static final String INTEGER = "integer";
    private static final String STRING = "string";
    private static final String ITEMS = "items";

    /**
     * Create a new {@link ArrayConfigurationEntry}.
     *
     * @param key The key of the representing json object defining the entry
     * @param object The representing json object defining the ConfigurationEntry
     * @param builder The json object builder to create the final configuration object
     */
    public ArrayConfigurationEntry(final String key, final JsonObject object, final JsonObjectBuilder builder) {
        super(key, object, builder);
        // The text area must exist before updateValue, because updateValue writes into it.
        m_comp = createArrayComponent();
        updateValue(object);
    }

    @Override
    public void addConfigurationValue() {
        if (m_type == ValueType.NULL) {
            // In raw mode the whole text is parsed as one JSON array, and readArray throws if the
            // text is not valid array JSON.
            StringReader sr = new StringReader(m_textArea.getText());
            try (JsonReader reader = Json.createReader(sr);) {
                getBuilder().add(getKey(), reader.readArray());
            }
        } else {
            JsonArrayBuilder arrBuilder = Json.createArrayBuilder();
            // Scanner.hasNext looks for another whitespace-delimited token, so blank lines after
            // the last non-blank line are never read.
            try (Scanner scanner = new Scanner(m_textArea.getText());) {
                // Each non-blank line becomes one array element, and in a string array a blank line
                // the empty string it shows; an unparseable number line makes BigDecimal throw.
                while (scanner.hasNext()) {
                    String line = scanner.nextLine();
                    if (m_type == ValueType.STRING || !line.trim().isEmpty()) {
                        addLine(line.trim(), arrBuilder);
                    }
                }
            }
            // The array builder is added under this entry's key to the builder shared with the
            // other entries.
            getBuilder().add(getKey(), arrBuilder);
        }
    }

    private void addLine(final String line, final JsonArrayBuilder builder) {
        // An empty default array sets no element type; its lines are taken as the strings they show.
        if ((m_type == ValueType.STRING) || (m_type == null)) {
            builder.add(line);
        } else if (m_type == ValueType.NUMBER) {
            builder.add(new BigDecimal(line));
        } else if (m_type == ValueType.FALSE || m_type == ValueType.TRUE) {
            // Boolean.valueOf yields true only for "true" in any letter case, and any other line
            // becomes false.
            builder.add(Boolean.valueOf(line));
        } else if (m_type == ValueType.OBJECT) {
            JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
            // split at commas that are not inside quotes
            String[] splits = line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
            // Only keys recorded in m_objectKeys are written, and a key missing from the line gets
            // the value "".
            for (Entry<String, String> entry : m_objectKeys.entrySet()) {
                String value = "";
                for (String split : splits) {
                    // The match is by prefix, and the +1 skips the colon; for example, "name:
                    // \"x\"" with key "name" gives "\"x\"". A later match overwrites an earlier
                    // one.
                    if (split.trim().startsWith(entry.getKey())) {
                        value = split.trim().substring(entry.getKey().length() + 1).trim();
                    }
                }
                // An empty value for an integer or number key makes Integer.parseInt or BigDecimal
                // throw.
                addValue(value, entry, objectBuilder);
            }
            builder.add(objectBuilder);
        }

    }

    private static void addValue(final String val, final Entry<String, String> entry,
            final JsonObjectBuilder objectBuilder) {
        if (entry.getValue().equals(STRING)) {
            String value = val;
            // Quotes are stripped only when the value both starts and ends with one.
            if (val.startsWith("\"") && val.endsWith("\"")) {
                value = val.substring(1, val.length() - 1);
            }
            objectBuilder.add(entry.getKey(), value);
        } else if (entry.getValue().equals(INTEGER)) {
            objectBuilder.add(entry.getKey(), Integer.parseInt(val));
        } else if (entry.getValue().equals(NUMBER)) {
            objectBuilder.add(entry.getKey(), new BigDecimal(val));
        } else if (entry.getValue().equals(BOOLEAN)) {
            objectBuilder.add(entry.getKey(), Boolean.valueOf(val));
        }
    }

    @Override
    public JComponent getComponent() {
        return m_comp;
    }

    private JComponent createArrayComponent() {
        m_textArea = new JTextArea(4, 1);
        JScrollPane areaScrollPane = new JScrollPane(m_textArea);
        // The vertical scrollbar is always shown, even for short content.
        areaScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        return areaScrollPane;
    }

    private String getStringFromArray(final JsonArray array) {
        StringBuilder builder = new StringBuilder();
        Iterator<JsonValue> iterator = array.iterator();
        int index = 0;
        while (iterator.hasNext()) {
            // A newline goes before every element except the first, so the text has one element
            // per line.
            builder.append(index == 0 ? "" : "\n");
            JsonValue value = iterator.next();
            ValueType type = value.getValueType();
            // At the first element whose type differs from m_type, the partly built text is
            // dropped and the whole array is shown as raw JSON.
            if (!sameType(type)) {
                return getRawJsonString(array);
            }
            if (type == ValueType.OBJECT) {
                JsonObject object = array.getJsonObject(index);
                getObjectString(builder, object);
            } else if (type == ValueType.NUMBER) {
                builder.append(array.getJsonNumber(index).toString());
            } else if (type == ValueType.STRING) {
                builder.append(array.getString(index));
            } else {
                builder.append(array.get(index).toString());
            }
            index++;
        }

        return builder.toString();
    }

    private String getRawJsonString(final JsonArray array) {
        // Switching m_type to NULL here makes addConfigurationValue parse the text as JSON.
        m_type = ValueType.NULL;
        return getPrettyStringFromJsonValue(array);
    }

    private void getObjectString(final StringBuilder builder, final JsonObject object) {
        // An empty object adds nothing, so its line stays blank.
        if (object.isEmpty()) {
            return;
        }

        for (Map.Entry<String, JsonValue> entry : object.entrySet()) {
            if (entry.getKey().equals(TYPE)) {
                continue;
            }
            builder.append(entry.getKey() + ": ");
            if (entry.getValue().getValueType().equals(ValueType.OBJECT)) {
                JsonObject value = (JsonObject)entry.getValue();
                // Only properties whose schema has both "type" and "default" are recorded and get
                // a value; other object properties print just "key: ".
                if (value.containsKey(TYPE) && value.containsKey(DEFAULT)) {
                    m_objectKeys.put(entry.getKey(), value.getString(TYPE));
                    getValueString(builder, value, value.getString(TYPE));
                }
            } else if (m_objectKeys.containsKey(entry.getKey())) {
                if (entry.getKey().equals(STRING)) {
                    builder.append("\"" + entry.getValue().toString() + "\"");
                } else {
                    builder.append(entry.getValue().toString());
                }
            }
            builder.append(", ");
        }
        // This removes the ", " left after the last pair.
        builder.delete(builder.length() - 2, builder.length());
    }

    private void getValueString(final StringBuilder builder, final JsonObject value, final String type) {
        switch (type) {
            case STRING:
                builder.append("\"" + value.getString(DEFAULT) + "\"");
                return;
            case INTEGER:
                builder.append(value.getInt(DEFAULT));
                return;
            case NUMBER:
                builder.append(value.getJsonNumber(DEFAULT).toString());
                return;
            case BOOLEAN:
                builder.append(value.getBoolean(DEFAULT));
                return;
            default:
                // A property type outside the four known names puts the entry into raw JSON mode.
                m_type = ValueType.NULL;
                return;
        }
    }

    private boolean sameType(final ValueType type) {
        // Once set, m_type stays fixed for later calls, including those made through reset and
        // hasChanged.
        if (m_type == null) {
            m_type = type;
            return true;
        } else if (m_type == type) {
            return true;
        }
        return false;
    }

    @Override
    public void updateValue(final JsonValue value) {
        m_textArea.setText(getStringFromArray(getArray(value)));

    }

    private static JsonArray getArray(final JsonValue value) {
        // Anything that is neither an array nor an object with an array "default" is treated as an
        // empty array, which gives empty text.
        if (value.getValueType() == ValueType.ARRAY) {
            return (JsonArray)value;
        } else if (value.getValueType().equals(ValueType.OBJECT) && ((JsonObject)value).containsKey(DEFAULT)
                && ((JsonObject)value).get(DEFAULT).getValueType() == ValueType.ARRAY) {
            return ((JsonObject)value).getJsonArray(DEFAULT);
        }
        return Json.createArrayBuilder().build();
    }

    @Override
    public void reset() {
        // Reset re-renders the entry's original object, so defaults come from the object given to
        // the constructor.
        updateValue(getObject());
    }

    @Override
    public boolean hasChanged() {
        // The original object is rendered again and compared with the current text as strings, so
        // a whitespace-only edit also counts as a change.
        return !m_textArea.getText().equals(getStringFromArray(getArray(getObject())));
    }
}
