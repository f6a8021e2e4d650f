/*
 * Edits a numeric schema property with a spinner whose value type is fixed at construction:
 * integer entries hold Integer values, the others Double. getNumber extracts the number from
 * either a schema object's "default" or a bare JSON number, falling back to zero. The constructor,
 * updateValue, reset and hasChanged all go through it.
 */
package com.talbetia.explorer.server.internal.dialogs.execution.configuration;

import java.math.BigDecimal;

import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class NumberConfigurationEntry extends ConfigurationEntry {

    private final JSpinner m_comp;

    private final boolean m_isInteger;

    public NumberConfigurationEntry(final String key, final JsonObject object, final boolean isInteger,
        final JsonObjectBuilder builder) {
        super(key, object, builder);
        m_isInteger = isInteger;
        final BigDecimal value = getNumber(object);
        if (m_isInteger) {
            // The integer spinner spans the whole int range in steps of 1; a fractional default
            // such as 2.7 is truncated to 2 by intValue.
            m_comp = new JSpinner(new SpinnerNumberModel(value.intValue(), Integer.MIN_VALUE, Integer.MAX_VALUE, 1));
        } else {
            // Null bounds leave the double spinner unbounded; the step is 0.1.
            m_comp = new JSpinner(new SpinnerNumberModel(value.doubleValue(), null, null, 0.1));
        }
    }

    @Override
    public void addConfigurationValue() {
        // The casts hold because the spinner models were created with Integer or Double values
        // respectively.
        if (m_isInteger) {
            getBuilder().add(getKey(), (Integer)m_comp.getValue());
        } else {
            getBuilder().add(getKey(), (Double)m_comp.getValue());
        }
    }

    @Override
    public JComponent getComponent() {
        return m_comp;
    }

    @Override
    public void updateValue(final JsonValue value) {
        if (m_isInteger) {
            m_comp.setValue(getNumber(value).intValue());
        } else {
            m_comp.setValue(getNumber(value).doubleValue());
        }
    }

    private static BigDecimal getNumber(final JsonValue value) {
        if (value.getValueType() == JsonValue.ValueType.OBJECT) {
            if (((JsonObject)value).containsKey("default")
                && (((JsonObject)value).get("default").getValueType() == JsonValue.ValueType.NUMBER)) {
                return ((JsonObject)value).getJsonNumber("default").bigDecimalValue();
            }
        } else if (value.getValueType() == JsonValue.ValueType.NUMBER) {
            return ((JsonNumber)value).bigDecimalValue();
        }
        // Reached for an object without a numeric "default" or for any non-numeric value.
        return BigDecimal.ZERO;
    }

    @Override
    public void reset() {
        updateValue(getObject());
    }

    @Override
    public boolean hasChanged() {
        // Compares against the schema default after unboxing, so the integer case sees a truncated
        // default the same way the spinner does.
        if (m_isInteger) {
            if ((Integer)m_comp.getValue() != getNumber(getObject()).intValue()) {
                return true;
            }
        } else {
            if ((Double)m_comp.getValue() != getNumber(getObject()).doubleValue()) {
                return true;
            }
        }
        return false;
    }
}
