package com.talbetia.enterprise.client.api.workflowuploadbean;

import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.utility.PermissionException;

import java.io.IOException;

/** Remote bean that uploads the zip archive of a workflow, template or group, which the server extracts at the path. */
public interface Server2WorkflowUploadBeanRemote {

    /**
     * @param path where the upload is stored; an existing item there is replaced
     * @return the ID of the upload
     * @throws IOException if the path is invalid
     * @throws PermissionException if the user may not write there
     */
    String startUpload(String path) throws IOException, PermissionException;

    /**
     * @param uploadID the upload
     * @param data the next bytes
     * @throws IOException if the upload doesn't exist
     */
    void write(String uploadID, byte[] data) throws IOException;

    /**
     * Stores the uploaded content.
     *
     * @param uploadID the upload
     * @param permission the permissions of the stored item, <code>null</code> for the server's default
     * @param numberOfFiles the number of files in the archive, -1 if not known
     * @throws IOException if the content can't be stored
     * @throws PermissionException if the user may not write there
     */
    void finishUpload(String uploadID, WorkflowPermission permission, long numberOfFiles)
        throws IOException, PermissionException;

    /**
     * Drops the upload without storing anything.
     *
     * @param uploadID the upload
     */
    void cancelUpload(String uploadID);
}
