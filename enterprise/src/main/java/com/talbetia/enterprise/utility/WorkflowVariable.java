package com.talbetia.enterprise.utility;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Objects;

import javax.json.Json;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

/**
 * A named workflow variable holding a Double, Integer or String value together with its Type tag.
 */
public class WorkflowVariable implements Externalizable {

    private static final long serialVersionUID = 1L;

    /**
     * Possible workflow variable types.
     */
    public enum Type {
            /** Double */
        Double,
        /** Integer */
        Int,
        /** String */
        String
    }

    private String m_name;

    private Serializable m_value;

    /**
     * The type tag decides how toJson casts m_value, so it must match the runtime class of the
     * value.
     */
    private Type m_type;

    /**
     * Creates a new empty workflow variable.
     */
    public WorkflowVariable() {
    }

    /**
     * Creates a new WorkflowVariable of type String with the given name
     *
     * @param name
     * @param value
     */
    public WorkflowVariable(final String name, final String value) {
        this(name, value, WorkflowVariable.Type.String);
    }

    /**
     * Creates a new WorkflowVariable of type Double with the given name
     *
     * @param name
     * @param value
     */
    public WorkflowVariable(final String name, final Double value) {
        this(name, value, WorkflowVariable.Type.Double);
    }

    /**
     * Creates a new WorkflowVariable of type Integer with the given name
     *
     * @param name
     * @param value
     */
    public WorkflowVariable(final String name, final Integer value) {
        this(name, value, WorkflowVariable.Type.Int);
    }

    /**
     * Creates a new WorkflowVariable with the given name, value and type
     *
     * @param name
     * @param value
     * @param type
     */
    @JsonCreator
    private WorkflowVariable(@JsonProperty("name") final String name, @JsonProperty("value") final Serializable value,
        @JsonProperty("type") final Type type) {
        m_name = name;
        m_value = value;
        m_type = type;
    }

    /**
     * @return the value
     */
    @JsonProperty("value")
    public Object getValue() {
        return m_value;
    }

    /**
     * @return the name
     */
    @JsonProperty("name")
    public String getName() {
        return m_name;
    }

    /**
     * @return the type
     */
    @JsonProperty("type")
    public Type getType() {
        return m_type;
    }

    /**
     * @param name the name to set
     */
    public void setName(final String name) {
        m_name = name;
    }

    /**
     * @param value the value to set
     */
    public void setValue(final Serializable value) {
        m_value = value;
    }

    /**
     * @param type the type to set
     */
    public void setType(final Type type) {
        m_type = type;
    }

    /**
     * @return A JsonValue object containing the workflow variable.
     */
    public JsonValue toJson() {
        final JsonObjectBuilder builder = Json.createObjectBuilder();
        // Both type and value must be set. A null type fails the switch, and a null or mismatched
        // value fails the cast or the add.
        switch (m_type) {
            case Double:
                // Builds a one-entry object only to obtain the JsonValue for the value, then
                // returns that entry.
                return builder.add(m_name, (Double)m_value).build().get(m_name);
            case Int:
                return builder.add(m_name, (Integer)m_value).build().get(m_name);
            case String:
                return builder.add(m_name, (String)m_value).build().get(m_name);
            // No current Type constant reaches this branch.
            default:
                return JsonValue.NULL;
        }
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return new StringBuilder(String.valueOf(getName())).append("=").append(getValue()).append(";")
            .append(getType()).toString();
    }

    /** {@inheritDoc} */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        // Same version marker as WorkflowCredentials. Type and value go through Java
        // serialization, so the value must be Serializable.
        out.writeInt(20120329);
        ServerUtils.writeStringCheckNull(out, m_name);
        out.writeObject(m_type);
        out.writeObject(m_value);
    }

    /** {@inheritDoc} */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        int version = in.readInt();
        if (version < 20120329) {
            throw new IOException(new StringBuilder("Unsupported version: ").append(version).toString());
        }
        // The read order must match writeExternal: name, type, value.
        m_name = ServerUtils.readStringCheckNull(in);
        m_type = (Type)in.readObject();
        m_value = (Serializable)in.readObject();
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same three fields as equals.
        result = prime * result + ((m_name == null) ? 0 : m_name.hashCode());
        result = prime * result + ((m_type == null) ? 0 : m_type.hashCode());
        result = prime * result + ((m_value == null) ? 0 : m_value.hashCode());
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
        WorkflowVariable other = (WorkflowVariable)obj;
        // Enum constants are singletons, so reference comparison suffices for the type.
        if (m_type != other.m_type) {
            return false;
        }
        if (!Objects.equals(m_name, other.m_name)) {
            return false;
        }
        if (!Objects.equals(m_value, other.m_value)) {
            return false;
        }
        return true;
    }

}
