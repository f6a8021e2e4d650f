package com.talbetia.enterprise.client.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** The permissions of a server item: its owner, the owner's, groups', users' and world rights. */
public final class WorkflowPermission implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Used only as the name of the default world permission.
     */
    private static final String WORLD = "<world>";

    private final String m_owner;

    /**
     * Defaults to false in the owner-only constructor.
     */
    private boolean m_inheritPermissions;

    private Permission m_ownerPermissions;

    private List<Permission> m_groupPermissions = new ArrayList<>();

    private List<Permission> m_userPermissions = new ArrayList<>();

    /**
     * Defaults to no rights, so a new item grants nothing to everybody else.
     */
    private Permission m_worldPermissions = new Permission(WORLD, null);

    /**
     * Permissions granting no rights at all.
     *
     * @param owner the owner of the item
     */
    public WorkflowPermission(final String owner) {
        m_owner = owner;
        // The owner starts without rights too; every right must be granted explicitly.
        m_ownerPermissions = new Permission(owner, null);
    }

    /**
     * Copies the rights of other permissions for a new owner.
     *
     * @param owner the new owner; <code>null</code> leaves the owner of the item unchanged
     * @param copyFrom the permissions to copy
     */
    public WorkflowPermission(final String owner, final WorkflowPermission copyFrom) {
        m_owner = owner;
        m_inheritPermissions = copyFrom.m_inheritPermissions;
        // Only the rights are copied, under the new owner's name. With a null owner, the
        // permission's name is null too.
        m_ownerPermissions = new Permission(owner, Arrays.asList(copyFrom.m_ownerPermissions.getRights()));
        // The lists are new, but the Permission objects in them, and the world permission below,
        // are shared. Permission has no setters, so the two objects cannot change each other
        // through them.
        m_groupPermissions = new ArrayList<>(copyFrom.m_groupPermissions);
        m_userPermissions = new ArrayList<>(copyFrom.m_userPermissions);
        m_worldPermissions = copyFrom.m_worldPermissions;
    }

    /** @return the owner of the item, <code>null</code> if the owner is to stay unchanged */
    public String getOwnerName() {
        return m_owner;
    }

    /** @param inherit whether the item takes the permissions of its group */
    public void setInheritPermissions(final boolean inherit) {
        m_inheritPermissions = inherit;
    }

    /** @return whether the item takes the permissions of its group */
    public boolean isInheritPermissions() {
        return m_inheritPermissions;
    }

    /** @param permission the owner's rights */
    public void setOwnerPermissions(final Permission permission) {
        // The name inside the given permission is not compared with the owner name.
        m_ownerPermissions = permission;
    }

    /** @return the owner's rights */
    public Permission getOwnerPermissions() {
        return m_ownerPermissions;
    }

    /** @param permissions the rights of groups */
    public void setGroupPermissions(final List<Permission> permissions) {
        // The list is copied, so later changes to the caller's list do not show here. A null list
        // throws NullPointerException.
        m_groupPermissions = new ArrayList<>(permissions);
    }

    /** @return the rights of groups */
    public Collection<Permission> getGroupPermissions() {
        return new ArrayList<>(m_groupPermissions);
    }

    /** @param permissions the rights of single users */
    public void setUserPermissions(final List<Permission> permissions) {
        m_userPermissions = new ArrayList<>(permissions);
    }

    /** @return the rights of single users */
    public Collection<Permission> getUserPermissions() {
        return new ArrayList<>(m_userPermissions);
    }

    /** @param permission the rights of everybody else */
    public void setWorldPermissions(final Permission permission) {
        m_worldPermissions = permission;
    }

    /** @return the rights of everybody else */
    public Permission getWorldPermissions() {
        return m_worldPermissions;
    }
}
