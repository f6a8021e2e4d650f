package com.talbetia.enterprise.server.mason;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the REST entities: a Mason object with its controls (<code>@controls</code>, relation to control) and an
 * optional error (<code>@error</code>). Entities are mapped by their annotated fields only.
 */
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE,
    isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class MasonObject implements Cloneable {

    @JsonProperty("@controls")
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private Map<Relation, Control> m_controls = new LinkedHashMap<>();

    @JsonProperty("@error")
    private Error m_error;

    /**
     * @return the controls by relation, never <code>null</code>, unmodifiable
     */
    public Map<Relation, Control> getControls() {
        // A read-only view; controls change only through addControl.
        return Collections.unmodifiableMap(m_controls);
    }

    /**
     * @return the error the server attached, <code>null</code> if none
     */
    public Error getError() {
        return m_error;
    }

    /**
     * Adds or replaces a control (the server side attaches what the user may do with the object).
     *
     * @param relation the relation
     * @param control the control
     */
    public void addControl(final Relation relation, final Control control) {
        // Relations are equal by name, so a new Relation("edit") replaces the control stored under
        // EDIT.
        m_controls.put(relation, control);
    }

    /**
     * @param error the error to attach, <code>null</code> to remove it
     */
    public void setError(final Error error) {
        m_error = error;
    }

    /**
     * Copies this object with its own controls map; used by the builders.
     *
     * @param <T> the concrete type
     * @return the shallow copy
     */
    @SuppressWarnings("unchecked")
    protected <T extends MasonObject> T copy() {
        try {
            final MasonObject copy = (MasonObject)super.clone();
            // super.clone shares the map; giving the copy its own map keeps addControl on one
            // object from changing the other. The error is still shared.
            copy.m_controls = new LinkedHashMap<>(m_controls);
            return (T)copy;
        } catch (CloneNotSupportedException ex) {
            // Cannot happen, since this class implements Cloneable.
            throw new IllegalStateException(ex);
        }
    }
}
