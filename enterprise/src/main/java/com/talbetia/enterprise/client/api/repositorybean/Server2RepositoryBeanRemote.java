package com.talbetia.enterprise.client.api.repositorybean;

import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.enterprise.utility.metainfo.ServerItemMetaData;

import java.io.IOException;
import java.util.List;

/** Remote bean for the repository: listing, new groups, delete, move, copy, permissions and meta information. */
public interface Server2RepositoryBeanRemote {

    /**
     * @return a number that changes whenever the repository, the recycle bin, a job or a scheduled execution
     *         changes
     * @throws IOException if the repository can't be read
     */
    long getRepositoryVersion() throws IOException;

    /**
     * @return the root group "/" and every item below it that the calling user may see, including snapshots, jobs
     *         and scheduled executions
     * @throws IOException if the repository can't be read
     */
    List<RepositoryEntry> getRepository() throws IOException;

    /**
     * @param path the path of the new group; missing parent groups are created too, an existing group is kept
     * @throws IOException if the group can't be created
     * @throws PermissionException if the user may not write to the parent
     */
    void createWorkflowGroup(String path) throws IOException, PermissionException;

    /**
     * @param path the item to delete
     * @param permanently <code>false</code> moves it to the recycle bin
     * @throws IOException if the item doesn't exist or can't be deleted
     * @throws PermissionException if the user may not delete it
     */
    void delete(String path, boolean permanently) throws IOException, PermissionException;

    /**
     * @param source the item to move
     * @param destination its new path
     * @param overwrite whether an existing item at the destination is replaced
     * @throws IOException if the move fails
     * @throws PermissionException if the user may not move it
     */
    void move(String source, String destination, boolean overwrite) throws IOException, PermissionException;

    /**
     * @param source the item to copy
     * @param destination the path of the copy
     * @param overwrite whether an existing item at the destination is replaced
     * @param skipNoReads whether items below the source that the user may not read are left out
     * @throws IOException if the copy fails
     * @throws PermissionException if the user may not read the source or write the destination
     */
    void copy(String source, String destination, boolean overwrite, boolean skipNoReads)
        throws IOException, PermissionException;

    /**
     * @param path the item
     * @return its permissions
     * @throws IOException if the item doesn't exist
     * @throws PermissionException if the user may not read them
     */
    WorkflowPermission getPermissions(String path) throws IOException, PermissionException;

    /**
     * @param path the item
     * @param permission the new permissions; a <code>null</code> owner keeps the existing owners
     * @param recursive whether every item below a group is changed too
     * @throws IOException if the item doesn't exist
     * @throws PermissionException if the user may not change them
     */
    void setPermissions(String path, WorkflowPermission permission, boolean recursive)
        throws IOException, PermissionException;

    /**
     * @param path the item
     * @return its meta information
     * @throws IOException if the item doesn't exist
     * @throws PermissionException if the user may not read it
     */
    ServerItemMetaData getMetaInfo(String path) throws IOException, PermissionException;
}
