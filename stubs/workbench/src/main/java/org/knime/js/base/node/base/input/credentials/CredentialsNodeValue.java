// Stand-in for the host workbench; not the host's code.
package org.knime.js.base.node.base.input.credentials;

import java.util.Objects;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonValue;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.dialog.DialogNodeValue;

/**
 * Value of a credentials input: user name and password. Its JSON gives each as an entry with a default, as a
 * configuration does; the password's default is left empty. Two values are equal if their user names are.
 */
public class CredentialsNodeValue implements DialogNodeValue {

    private String m_username;

    private String m_password;

    /**
     * @param username the user name
     * @param password the password
     */
    public CredentialsNodeValue(final String username, final String password) {
        m_username = username;
        m_password = password;
    }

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
        return Json.createObjectBuilder()
            .add("username", Json.createObjectBuilder().add("default", Objects.toString(m_username, "")))
            .add("password", Json.createObjectBuilder().add("default", "")).build();
    }

    /** @return the user name */
    public String getUsername() {
        return m_username;
    }

    /** @return the password */
    public String getPassword() {
        return m_password;
    }

    @Override
    public boolean equals(final Object obj) {
        return (obj instanceof CredentialsNodeValue)
            && Objects.equals(m_username, ((CredentialsNodeValue)obj).m_username);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(m_username);
    }
}
