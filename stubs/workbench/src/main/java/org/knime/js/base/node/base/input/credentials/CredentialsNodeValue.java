// Stand-in for the host workbench; not the host's code.
package org.knime.js.base.node.base.input.credentials;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonValue;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.dialog.DialogNodeValue;

/**
 * Value of a credentials input: user name and password. The password is left out of the JSON.
 */
public class CredentialsNodeValue implements DialogNodeValue {

    private String m_username;

    private String m_password;

    @Override
    public void loadFromJson(final JsonValue json) throws InvalidSettingsException {
        if (!(json instanceof JsonObject)) {
            throw new InvalidSettingsException("Credentials must be a JSON object: " + json);
        }
        final JsonObject o = (JsonObject)json;
        m_username = o.getString("username", null);
        m_password = o.getString("password", null);
    }

    @Override
    public JsonValue toJson() {
        return m_username == null ? Json.createObjectBuilder().build()
            : Json.createObjectBuilder().add("username", m_username).build();
    }

    /** @return the password */
    public String getPassword() {
        return m_password;
    }
}
