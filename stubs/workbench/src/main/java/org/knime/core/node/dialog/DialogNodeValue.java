// Stand-in for the host workbench; not the host's code.
package org.knime.core.node.dialog;

import javax.json.JsonValue;

import org.knime.core.node.InvalidSettingsException;

/**
 * Value of a dialog node, convertible to and from JSON.
 */
public interface DialogNodeValue {

    /**
     * @param json the value as JSON
     * @throws InvalidSettingsException if the JSON does not fit the value
     */
    void loadFromJson(JsonValue json) throws InvalidSettingsException;

    /** @return the value as JSON */
    JsonValue toJson();
}
