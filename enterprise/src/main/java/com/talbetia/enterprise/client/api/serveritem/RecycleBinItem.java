package com.talbetia.enterprise.client.api.serveritem;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/** An entry of the server's recycle bin: a deleted item with everything that was deleted with it. */
public final class RecycleBinItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final UUID m_id;

    private final String m_originalPath;

    private final long m_deletionDate;

    private final String m_user;

    private final ServerItemTree m_deletedServerItem;

    /**
     * @param id the entry's id
     * @param originalPath path of the group the item was deleted from, "" for the root
     * @param deletionDate when the item was deleted
     * @param user who deleted the item
     * @param deletedServerItem the deleted item (the root) and its content
     */
    public RecycleBinItem(final UUID id, final String originalPath, final Date deletionDate, final String user,
        final ServerItemTree deletedServerItem) {
        m_id = id;
        m_originalPath = originalPath;
        // Stored as milliseconds. A null date throws a NullPointerException here.
        m_deletionDate = deletionDate.getTime();
        m_user = user;
        m_deletedServerItem = deletedServerItem;
    }

    /** @return the entry's id */
    public UUID getId() {
        return m_id;
    }

    /** @return path of the group the item was deleted from, "" for the root */
    public String getOriginalPath() {
        return m_originalPath;
    }

    /** @return when the item was deleted */
    public Date getDeletionDate() {
        // A new Date on each call, so callers can't change the stored time.
        return new Date(m_deletionDate);
    }

    /** @return who deleted the item */
    public String getUser() {
        return m_user;
    }

    /** @return the deleted item (the root) and its content */
    public ServerItemTree getDeletedServerItem() {
        return m_deletedServerItem;
    }
}
