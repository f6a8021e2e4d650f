package com.talbetia.enterprise.client.filesystem;

import com.talbetia.enterprise.client.api.repositorybean.RepositoryEntry;
import com.talbetia.enterprise.client.api.serveritem.ServerItemType;

/** Info about a workflow group on the server. */
public class KnimeRemoteGroupInfo extends AKnimeRemoteFileInfo {

    /** @param entry the server's entry of the item */
    KnimeRemoteGroupInfo(final RepositoryEntry entry) {
        // The path comes from the entry, but the type is always set here as a workflow group
        // rather than taken from the entry.
        super(entry.getPath(), ServerItemType.WorkflowGroup, entry, true);
    }
}
