package com.talbetia.enterprise.client.api;

import com.talbetia.enterprise.utility.PermissionException;

import java.io.IOException;
import java.util.List;

/**
 * Remote bean that downloads a workflow, template, group or snapshot as zip archive; the server compresses it
 * first.
 */
public interface WorkflowDownloadBeanRemote {

    /**
     * @param path the item to download
     * @return the ID of the download
     * @throws IOException if the item doesn't exist
     * @throws PermissionException if the user may not read it
     */
    String startDownload(String path) throws IOException, PermissionException;

    /**
     * @param downloadID the download
     * @return whether the content can be read
     * @throws IOException if preparing the content failed
     */
    boolean isReady(String downloadID) throws IOException;

    /**
     * @param downloadID the download
     * @return the size of the content in bytes, -1 if not known yet
     * @throws IOException if the download doesn't exist
     */
    long getLength(String downloadID) throws IOException;

    /**
     * @param downloadID the download
     * @return the messages the server has about the download
     * @throws IOException if the download doesn't exist
     */
    List<String> getMessages(String downloadID) throws IOException;

    /**
     * @param downloadID the download
     * @param offset the position of the first byte to read
     * @param maxLength the most bytes to return
     * @return the bytes read, an empty array at the end of the content
     * @throws IOException if the download doesn't exist or isn't ready
     */
    byte[] read(String downloadID, long offset, int maxLength) throws IOException;

    /**
     * Releases the download.
     *
     * @param downloadID the download
     */
    void finishDownload(String downloadID);
}
