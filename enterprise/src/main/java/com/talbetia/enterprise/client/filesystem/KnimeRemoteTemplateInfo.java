package com.talbetia.enterprise.client.filesystem;

import com.talbetia.enterprise.client.api.repositorybean.RepositoryEntry;
import com.talbetia.enterprise.client.api.serveritem.ServerItemType;

/** Info about a metanode template on the server. */
public class KnimeRemoteTemplateInfo extends AKnimeRemoteFileInfo {

    /** @param entry the server's entry of the item */
    KnimeRemoteTemplateInfo(final RepositoryEntry entry) {
        // The path comes from the entry, but the type is always set here as a workflow template
        // rather than taken from the entry.
        super(entry.getPath(), ServerItemType.WorkflowTemplate, entry, true);
    }
}
