package com.talbetia.enterprise.server.mason;

import java.util.Objects;

/**
 * The relation of a Mason control: the key under which a control is listed in {@link MasonObject#getControls()}.
 * Two relations with the same name are equal.
 */
public final class Relation {

    /** The object itself; its href is the object's address. */
    public static final Relation SELF = new Relation("self");

    /** The object may be changed (renamed, moved, overwritten). */
    public static final Relation EDIT = new Relation("edit");

    private final String m_name;

    /**
     * Creates a relation.
     *
     * @param name the relation name as written in the JSON, not <code>null</code>
     */
    public Relation(final String name) {
        // Rejected up front because equals and hashCode use the name without a null check.
        m_name = Objects.requireNonNull(name, "Relation name must not be null");
    }

    /**
     * @return the relation name as written in the JSON
     */
    public String getName() {
        return m_name;
    }

    @Override
    public boolean equals(final Object obj) {
        // Equality is by name only, so relations read from JSON match the constants, e.g. new
        // Relation("self").equals(SELF) is true.
        return (obj instanceof Relation) && m_name.equals(((Relation)obj).m_name);
    }

    @Override
    public int hashCode() {
        return m_name.hashCode();
    }

    @Override
    public String toString() {
        return m_name;
    }
}
