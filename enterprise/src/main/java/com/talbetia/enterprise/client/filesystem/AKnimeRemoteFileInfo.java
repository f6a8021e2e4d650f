package com.talbetia.enterprise.client.filesystem;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.repositorybean.RepositoryEntry;
import com.talbetia.enterprise.client.api.serveritem.ServerItemType;

import java.util.Collections;
import java.util.Set;

import org.eclipse.core.filesystem.provider.FileInfo;

/**
 * Info about an item on the server, made from the server's repository listing. {@link #getName()} is the full path
 * of the item; the subclass tells the kind of item.
 */
public abstract class AKnimeRemoteFileInfo extends FileInfo {

    private final ServerItemType m_type;

    private final String m_owner;

    private final Set<Permission.Right> m_rights;

    private final boolean m_reservedSystemItem;

    /**
     * @param path the full path of the item
     * @param type the kind of item
     * @param entry the server's entry of the item, <code>null</code> if it doesn't exist
     * @param directory whether the item has members
     */
    AKnimeRemoteFileInfo(final String path, final ServerItemType type, final RepositoryEntry entry,
        final boolean directory) {
        // The FileInfo name is the full path, not just its last segment.
        super(path);
        m_type = type;
        // A missing item has no rights, so can is false for every right. Directory, length and
        // last modified keep the FileInfo defaults.
        if (entry == null) {
            m_owner = null;
            m_rights = Collections.emptySet();
            m_reservedSystemItem = false;
            setExists(false);
        } else {
            m_owner = entry.getOwner();
            m_rights = entry.getRights();
            m_reservedSystemItem = entry.isReservedSystemItem();
            setExists(true);
            // Only an existing item is ever marked as a directory.
            setDirectory(directory);
            setLength(entry.getLength());
            setLastModified(entry.getLastModified());
        }
    }

    /** @return the owner of the item, <code>null</code> if it doesn't exist */
    public String getOwner() {
        return m_owner;
    }

    /**
     * @param right a right
     * @return whether the user has this right on the item
     */
    public boolean can(final Permission.Right right) {
        return m_rights.contains(right);
    }

    /** @return whether the item is a system folder or flow, or already deleted */
    public boolean isReservedSystemItem() {
        return m_reservedSystemItem;
    }

    /** @return the kind of item */
    public ServerItemType getServerItemType() {
        return m_type;
    }
}
