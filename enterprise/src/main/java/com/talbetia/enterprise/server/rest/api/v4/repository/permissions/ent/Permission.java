package com.talbetia.enterprise.server.rest.api.v4.repository.permissions.ent;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;

/**
 * The rights one entity (owner, group, user, or everyone as <code>&lt;world&gt;</code>) has on an item.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Permission {

    /**
     * The rights; declared in the same order as the client API's rights.
     */
    public enum Right {
        /** Read. */
        READ,
        /** Write. */
        WRITE,
        /** Execute. */
        EXECUTE
    }

    private final String m_entity;

    /**
     * EnumSet drops duplicates and iterates in declaration order, so [EXECUTE, READ, READ] is
     * stored and returned as [READ, EXECUTE]. Reordering Right changes that order.
     */
    private final EnumSet<Right> m_rights = EnumSet.noneOf(Right.class);

    /**
     * @param entity the owner, group or user name
     * @param rights the rights granted
     */
    @JsonCreator
    public Permission(@JsonProperty("entity") final String entity,
        @JsonProperty("rights") final Collection<Right> rights) {
        m_entity = entity;
        // Null rights, such as a missing JSON value, give a permission with no rights.
        if (rights != null) {
            m_rights.addAll(rights);
        }
    }

    /**
     * @param entity the owner, group or user name
     * @param rights the rights granted
     */
    public Permission(final String entity, final Right[] rights) {
        this(entity, Arrays.asList(rights));
    }

    /** @return the owner, group or user name */
    @JsonProperty("entity")
    public String getEntity() {
        return m_entity;
    }

    /** @return the rights granted, in declaration order */
    @JsonProperty("rights")
    public Right[] getRights() {
        // Returns a new array on each call, so changing it does not change this permission.
        return m_rights.toArray(new Right[0]);
    }

    /**
     * @param right a right
     * @return whether it is granted
     */
    public boolean can(final Right right) {
        return m_rights.contains(right);
    }
}
