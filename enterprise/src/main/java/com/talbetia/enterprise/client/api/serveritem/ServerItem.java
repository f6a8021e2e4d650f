package com.talbetia.enterprise.client.api.serveritem;

import java.io.Serializable;
import java.util.Objects;

/** An item on the server, identified by its path and type. */
public class ServerItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String m_path;

    private final ServerItemType m_type;

    private final String m_owner;

    /**
     * @param path the item's path in the repository, e.g. "/group/workflow"
     * @param type the item's type
     * @param owner the item's owner, may be empty
     */
    public ServerItem(final String path, final ServerItemType type, final String owner) {
        m_path = path;
        m_type = type;
        m_owner = owner;
    }

    /** @return the item's type */
    public ServerItemType getType() {
        return m_type;
    }

    /** @return the item's path in the repository */
    public String getPath() {
        return m_path;
    }

    /** @return the last segment of the path */
    public String getName() {
        // E.g. "/group/workflow" gives "workflow"; a path without a slash is returned whole, and
        // one ending in a slash gives "".
        return m_path.substring(m_path.lastIndexOf('/') + 1);
    }

    /** @return the item's owner, may be empty */
    public String getOwner() {
        return m_owner;
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof ServerItem)) {
            return false;
        }
        final ServerItem other = (ServerItem)obj;
        // Owner and subclass are ignored, so items of different classes are equal if path and type
        // match.
        return m_path.equals(other.m_path) && m_type == other.m_type;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal items land in the same hash bucket.
        return Objects.hash(m_path, m_type);
    }

    @Override
    public String toString() {
        return m_type + " " + m_path;
    }
}
