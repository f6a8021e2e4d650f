package com.talbetia.enterprise.client.filesystem;

import com.talbetia.enterprise.client.api.repositorybean.RepositoryEntry;
import com.talbetia.enterprise.client.api.serveritem.ServerItemType;

/** Info about a data file on the server, or about an item that doesn't exist. */
public class KnimeRemoteFileInfo extends AKnimeRemoteFileInfo {

    /** @param entry the server's entry of the data file */
    KnimeRemoteFileInfo(final RepositoryEntry entry) {
        // The type is always Data, whatever type the entry has.
        super(entry.getPath(), ServerItemType.Data, entry, false);
    }

    /** @param path the path of an item that doesn't exist */
    KnimeRemoteFileInfo(final String path) {
        // Used for any path the cache has no entry for, so a missing item's info is a file info.
        super(path, ServerItemType.Data, null, false);
    }
}
