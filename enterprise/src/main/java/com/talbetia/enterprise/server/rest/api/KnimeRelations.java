package com.talbetia.enterprise.server.rest.api;

import com.talbetia.enterprise.server.mason.Relation;

/**
 * The server's own relations of Mason controls on repository items, jobs and permissions.
 */
public final class KnimeRelations {

    /** The workflow can be executed (a job created from it). */
    public static final Relation EXECUTION = new Relation("execution");

    /** The item's content can be downloaded. */
    public static final Relation DOWNLOAD = new Relation("download");

    /** Content can be uploaded into the item (into a group, or overwriting it). */
    public static final Relation UPLOAD = new Relation("upload");

    /** The item can be deleted. */
    public static final Relation DELETE = new Relation("delete");

    /** A snapshot of the item can be created. */
    public static final Relation CREATE_SNAPSHOT = new Relation("create-snapshot");

    /** The item's snapshots can be listed. */
    public static final Relation SNAPSHOTS = new Relation("snapshots");

    /** The permissions can be changed. */
    public static final Relation CHANGE_PERMISSIONS = new Relation("change-permissions");

    /** The item's properties can be set. */
    public static final Relation SET_PROPERTY = new Relation("set-property");

    private KnimeRelations() {
    }
}
