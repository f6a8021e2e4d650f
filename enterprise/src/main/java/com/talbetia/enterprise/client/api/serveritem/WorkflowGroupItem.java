package com.talbetia.enterprise.client.api.serveritem;

import com.talbetia.enterprise.client.api.Permission;

/** A workflow group on the server. */
public final class WorkflowGroupItem extends ServerItem {

    private static final long serialVersionUID = 1L;

    /** The type of all workflow groups. */
    public static final ServerItemType TYPE = ServerItemType.WorkflowGroup;

    /** The owner's rights, for a group the server creates. */
    private final Permission m_permission;

    /**
     * @param path the group's path in the repository
     * @param owner the group's owner, may be empty
     * @param permission the owner's rights
     */
    public WorkflowGroupItem(final String path, final String owner, final Permission permission) {
        // The type is always WorkflowGroup, so this group equals any item with the same path and
        // that type.
        super(path, TYPE, owner);
        m_permission = permission;
    }
}
