package com.talbetia.enterprise.utility;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.security.GeneralSecurityException;
import java.util.Objects;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

import org.apache.commons.lang3.StringUtils;
import org.knime.core.util.crypto.Encrypter;

/**
 * Credentials of a workflow consisting of a name, a username and a password; the password can be encrypted with a
 * key part.
 */
public class WorkflowCredentials implements Externalizable {

    /** The id reserved for the system default credentials. */
    public static final String KNIME_SYSTEM_DEFAULT_ID = "knime.system.default";

    private static final long serialVersionUID = 1L;

    private String name;

    private String username;

    private String password;

    private String encryptedPassword;

    /**
     * Appended after the caller's key part in getUniqueEncrypter. Changing it makes passwords
     * encrypted earlier undecryptable.
     */
    private static final String ENCRYPTION_KEY = "<ENCRYPTION_KEY>";

    /**
     * Creates a {@link org.knime.core.util.crypto.Encrypter Encrypter} for encrypting/decrypting passwords. A unique
     * key is created of the key part followed by an application wide key.
     */
    public static Encrypter getUniqueEncrypter(final String keyPart) throws GeneralSecurityException {
        // Null or empty key parts are rejected, so every key starts with a caller-specific part.
        if (StringUtils.isEmpty(keyPart)) {
            throw new IllegalArgumentException("Keypart must not be null or empty");
        }
        // Decryption must use the same key part as encryption, since that part forms the start of
        // the key.
        return new Encrypter(keyPart + ENCRYPTION_KEY);
    }

    /**
     * Creates a new instance of WorkflowCredentials
     */
    public WorkflowCredentials() {
    }

    /**
     * Creates a new WorkflowCredentials Object
     */
    public WorkflowCredentials(final String name, final String username, final String password) {
        this.name = name;
        this.username = username;
        this.password = password;
    }

    /**
     * Creates a new WorkflowCredentials Object without password nullifying some values; the given values might be
     * regarded as a reference to a certain password set referenced by the given values.
     */
    @JsonCreator
    private WorkflowCredentials(@JsonProperty("name") final String name,
        @JsonProperty("username") final String username) {
        // Password and encrypted password stay null here. Jackson fills encryptedPassword
        // afterwards through its setter when the JSON contains it.
        this.name = name;
        this.username = username;
    }

    /**
     * @return the name
     */
    @JsonProperty("name")
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * @return the username
     */
    @JsonProperty("username")
    public String getUsername() {
        return username;
    }

    /**
     * @param username the username to set
     */
    public void setUsername(final String username) {
        this.username = username;
    }

    /**
     * @return the password
     */
    @JsonIgnore
    public String getPassword() {
        // The plain password is kept out of JSON; only encryptedPassword is exchanged through
        // Jackson.
        return this.password;
    }

    /**
     * Encrypt the password from field 'password' and set it in the field encryptedPassword
     */
    public void encryptAndSetPassword(final String keyPart) throws IOException, GeneralSecurityException {
        // The plain password stays in place; only encryptedPassword is overwritten.
        encryptedPassword = getUniqueEncrypter(keyPart).encrypt(password);
    }

    /**
     * Decrypt the password from field encryptedPassword and set it in the field 'password'
     */
    public void decryptAndSetPassword(final String keyPart) throws IOException, GeneralSecurityException {
        // Overwrites any plain password already held with the decrypted value.
        password = getUniqueEncrypter(keyPart).decrypt(encryptedPassword);
    }

    /**
     * Access for frontend
     */
    @JsonProperty("encryptedPassword")
    private String getEncryptedPassword() {
        return encryptedPassword;
    }

    /**
     * Access for frontend
     */
    @JsonProperty("encryptedPassword")
    private void setEncryptedPassword(final String encryptedPassword) {
        this.encryptedPassword = encryptedPassword;
    }

    /**
     * @param password the password to set
     */
    @JsonIgnore
    public void setPassword(final String password) {
        this.password = password;
    }

    /**
     * @return <code>true</code> if this wf credentials are considered complete and ready to use, e.g. all fields have
     *         an entry
     */
    @JsonIgnore
    public boolean isComplete() {
        // The name is not checked, so a credential without a name still counts as complete.
        if ((password == null) || (username == null)) {
            return false;
        }
        return true;
    }

    /**
     * Returns the username as login and hides the password
     */
    @JsonIgnore
    public JsonObject toJson() {
        final JsonObjectBuilder builder = Json.createObjectBuilder() //
            .add("login", username);
        // Only the mask or JSON null is emitted; the real password never appears in this object.
        if (password == null && encryptedPassword == null) {
            builder.add("password", JsonValue.NULL);
        } else {
            builder.add("password", "*************");
        }
        return builder.build();
    }

    /** {@inheritDoc} */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        // A version marker, then name, username and plain password as nullable strings.
        // encryptedPassword is not part of this form.
        out.writeInt(20120329);
        ServerUtils.writeStringCheckNull(out, name);
        ServerUtils.writeStringCheckNull(out, username);
        ServerUtils.writeStringCheckNull(out, password);
    }

    /** {@inheritDoc} */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        int version = in.readInt();
        // Only older markers are rejected; equal or newer ones are read with the current layout.
        if (version < 20120329) {
            throw new IOException(new StringBuilder("Unsupported version: ").append(version).toString());
        }
        // The read order must match the write order in writeExternal.
        name = ServerUtils.readStringCheckNull(in);
        username = ServerUtils.readStringCheckNull(in);
        password = ServerUtils.readStringCheckNull(in);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same three fields as equals; encryptedPassword takes part in neither.
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((password == null) ? 0 : password.hashCode());
        result = prime * result + ((username == null) ? 0 : username.hashCode());
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        WorkflowCredentials other = (WorkflowCredentials)obj;
        if (!Objects.equals(name, other.name)) {
            return false;
        }
        if (!Objects.equals(password, other.password)) {
            return false;
        }
        if (!Objects.equals(username, other.username)) {
            return false;
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // The password appears only as a mask, or as null when unset.
        return new StringBuilder("Credential '").append(name).append("' (user=").append(username).append(", password=")
            .append(password == null ? null : "*************").append(")").toString();
    }

}
