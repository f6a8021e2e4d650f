package com.talbetia.enterprise.client.api;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/** The rights of one owner, group, user or the world on a server item. */
public final class Permission implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The rights. The REST permission entity declares its rights in the same order, the ordinal serves as bit index.
     */
    public enum Right {
        /** Read (and download) an item. */
        READ,
        /** Change, overwrite or delete an item. */
        WRITE,
        /** Execute a workflow. */
        EXECUTE
    }

    /** All rights. */
    public static final List<Right> ALL_RIGHTS = Collections.unmodifiableList(Arrays.asList(Right.values()));

    private final String m_name;

    private final EnumSet<Right> m_rights;

    /**
     * @param name name of the owner, group or user the rights belong to
     * @param rights the granted rights, may be <code>null</code> for none
     */
    public Permission(final String name, final Collection<Right> rights) {
        m_name = name;
        // EnumSet ignores input order and duplicates, so [EXECUTE, READ, READ] is stored and
        // returned as [READ, EXECUTE]. A null element in the collection throws
        // NullPointerException.
        m_rights = EnumSet.noneOf(Right.class);
        if (rights != null) {
            m_rights.addAll(rights);
        }
    }

    /** @return name of the owner, group or user the rights belong to */
    public String getName() {
        return m_name;
    }

    /** @return the granted rights in the order of {@link Right} */
    public Right[] getRights() {
        return m_rights.toArray(new Right[0]);
    }

    /**
     * @param right a right
     * @return <code>true</code> if the right is granted
     */
    public boolean can(final Right right) {
        return m_rights.contains(right);
    }

    @Override
    public String toString() {
        // Gives for example "<world> [READ, WRITE]", with the rights in declaration order.
        return m_name + " " + m_rights;
    }
}
