package com.talbetia.enterprise.client.api.versioning;

import com.talbetia.enterprise.utility.PermissionException;

import java.io.IOException;

/** Remote bean for snapshots of workflows, templates and data files. */
public interface VersioningBeanRemote {

    /**
     * @param path the item
     * @param comment the comment, may be <code>null</code>
     * @return the name of the new snapshot
     * @throws IOException if the item doesn't exist
     * @throws PermissionException if the user may not write it
     */
    String createSnapshot(String path, String comment) throws IOException, PermissionException;

    /**
     * @param path the item
     * @param snapshotName the snapshot whose content replaces the item's
     * @throws IOException if the item or snapshot doesn't exist
     * @throws PermissionException if the user may not write the item
     */
    void replaceWithSnapshot(String path, String snapshotName) throws IOException, PermissionException;

    /**
     * @param path the item
     * @param snapshotName the snapshot to delete
     * @throws IOException if the snapshot doesn't exist
     * @throws PermissionException if the user may not write the item
     */
    void deleteSnapshot(String path, String snapshotName) throws IOException, PermissionException;
}
