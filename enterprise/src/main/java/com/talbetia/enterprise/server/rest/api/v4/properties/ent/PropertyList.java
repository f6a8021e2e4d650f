/*
 * Holds the repository item properties that travel as JSON under the key "properties", keeping its
 * own list, which is never null.
 */
package com.talbetia.enterprise.server.rest.api.v4.properties.ent;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talbetia.enterprise.utility.RepositoryItemProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The properties the server knows for repository items.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class PropertyList {

    /**
     * Set once in the constructor.
     */
    private final List<RepositoryItemProperty> m_properties;

    /**
     * @param properties the known properties
     */
    @JsonCreator
    public PropertyList(@JsonProperty("properties") final List<RepositoryItemProperty> properties) {
        // A missing or null "properties" value becomes an empty list, and other lists are copied,
        // so later changes to the caller's list do not reach this object.
        m_properties = properties == null ? new ArrayList<>() : new ArrayList<>(properties);
    }

    /** @return the known properties */
    @JsonProperty("properties")
    public List<RepositoryItemProperty> getProperties() {
        // Returns the held list itself, so changes made through it alter this object.
        return m_properties;
    }
}
