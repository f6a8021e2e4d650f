package com.talbetia.enterprise.server.rest.api.v4.repository.permissions.ent;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;
import com.talbetia.enterprise.server.mason.MasonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The permissions of a repository item or scheduled job: owner, groups, users and everyone else, or inherited from
 * the parent. The owner's name is the entity of the owner permission.
 */
public final class RepositoryItemPermissions extends MasonObject {

    @JsonProperty("inheritPermissions")
    private boolean m_inheritPermissions;

    @JsonProperty("ownerPermission")
    private Permission m_ownerPermission;

    @JsonProperty("worldPermission")
    private Permission m_worldPermission;

    /**
     * A JSON null becomes an empty list, and an absent key keeps the initializer, so
     * deserialization does not leave either list null.
     */
    @JsonProperty("groupPermissions")
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private List<Permission> m_groupPermissions = new ArrayList<>();

    @JsonProperty("userPermissions")
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private List<Permission> m_userPermissions = new ArrayList<>();

    /**
     * Used by Jackson and by the owner-permission builder.
     */
    private RepositoryItemPermissions() {
    }

    /**
     * @param ownerPermission the owner (its entity is the owner's name) and the owner's rights
     * @return a builder
     */
    public static RepositoryItemPermissionsBuilder builder(final Permission ownerPermission) {
        // Starts from an empty instance: not inherited, no world permission, and no groups or
        // users.
        return new RepositoryItemPermissionsBuilder(new RepositoryItemPermissions()).ownerPermission(ownerPermission);
    }

    /**
     * @param copy the permissions to start from (they are not changed)
     * @return a builder starting with all values of the given permissions
     */
    public static RepositoryItemPermissionsBuilder builder(final RepositoryItemPermissions copy) {
        // Works on a snapshot, so the builder's setters write into a separate object, not into
        // copy.
        return new RepositoryItemPermissionsBuilder(copy.snapshot());
    }

    private RepositoryItemPermissions snapshot() {
        // The lists are replaced with fresh ones so the copy and the original do not share them.
        // The Permission entries stay shared, and their shown API cannot change them.
        final RepositoryItemPermissions copy = copy();
        copy.m_groupPermissions = new ArrayList<>(m_groupPermissions);
        copy.m_userPermissions = new ArrayList<>(m_userPermissions);
        return copy;
    }

    /** @return whether the item takes its parent's permissions */
    public boolean isInheritPermissions() {
        return m_inheritPermissions;
    }

    /** @return the owner's name */
    public String getOwnerName() {
        // Without an owner permission, the name is null rather than an exception.
        return m_ownerPermission == null ? null : m_ownerPermission.getEntity();
    }

    /** @return the owner's rights */
    public Permission getOwnerPermissions() {
        return m_ownerPermission;
    }

    /** @return the rights of everyone else */
    public Permission getWorldPermissions() {
        return m_worldPermission;
    }

    /** @return the rights of groups */
    public Collection<Permission> getGroupPermissions() {
        // Returns the internal list, not a copy, so changes made through it change this object.
        return m_groupPermissions;
    }

    /** @return the rights of single users */
    public Collection<Permission> getUserPermissions() {
        return m_userPermissions;
    }

    /**
     * Builds permissions.
     */
    public static final class RepositoryItemPermissionsBuilder {

        private final RepositoryItemPermissions m_permissions;

        private RepositoryItemPermissionsBuilder(final RepositoryItemPermissions permissions) {
            m_permissions = permissions;
        }

        /**
         * @param inherit whether the item takes its parent's permissions
         * @return this
         */
        public RepositoryItemPermissionsBuilder inheritPermissions(final boolean inherit) {
            m_permissions.m_inheritPermissions = inherit;
            return this;
        }

        /**
         * @param permissions the rights of groups
         * @return this
         */
        public RepositoryItemPermissionsBuilder groupPermissions(final List<Permission> permissions) {
            // Copies the list so later changes by the caller do not reach the permissions. A null
            // list throws a NullPointerException.
            m_permissions.m_groupPermissions = new ArrayList<>(permissions);
            return this;
        }

        /**
         * @param permissions the rights of single users
         * @return this
         */
        public RepositoryItemPermissionsBuilder userPermissions(final List<Permission> permissions) {
            m_permissions.m_userPermissions = new ArrayList<>(permissions);
            return this;
        }

        /**
         * @param permission the rights of everyone else
         * @return this
         */
        public RepositoryItemPermissionsBuilder worldPermission(final Permission permission) {
            m_permissions.m_worldPermission = permission;
            return this;
        }

        /**
         * @param permission the owner (entity) and the owner's rights
         * @return this
         */
        public RepositoryItemPermissionsBuilder ownerPermission(final Permission permission) {
            m_permissions.m_ownerPermission = permission;
            return this;
        }

        /**
         * @return the permissions
         */
        public RepositoryItemPermissions build() {
            // Each build returns its own snapshot, so the builder can keep going and the results
            // do not share lists.
            return m_permissions.snapshot();
        }
    }
}
