package com.talbetia.enterprise.client.filesystem;

import com.talbetia.enterprise.client.api.repositorybean.RepositoryEntry;
import com.talbetia.enterprise.client.api.serveritem.ServerItemType;

import java.util.Date;

/** Info about a snapshot of a workflow, template or data file. */
public class KnimeRemoteSnapshotInfo extends AKnimeRemoteFileInfo {

    private final String m_comment;

    /** @param entry the server's entry of the snapshot */
    KnimeRemoteSnapshotInfo(final RepositoryEntry entry) {
        super(entry.getPath(), ServerItemType.Snapshot, entry, false);
        // The comment is read once, when the info is built, so a newer comment on the server needs
        // a new info object.
        m_comment = entry.getComment();
    }

    /** @return when the snapshot was created */
    public Date getDate() {
        // The last-modified value is read as milliseconds since the epoch, as the Date constructor
        // expects.
        return new Date(getLastModified());
    }

    /** @return who created the snapshot */
    public String getCreator() {
        return getOwner();
    }

    /** @return the snapshot's comment, may be <code>null</code> */
    public String getComment() {
        return m_comment;
    }
}
