package com.talbetia.enterprise.client.filesystem;

import com.talbetia.enterprise.client.api.WorkflowDownloadBeanRemote;

import java.io.IOException;
import java.util.List;

/**
 * Downloads a workflow, template, group or snapshot as zip archive; the server compresses it before the transfer
 * starts.
 */
public class WorkflowDownloadStream extends AbstractDownloadStream {

    private final WorkflowDownloadBeanRemote m_bean;

    /**
     * @param fs the file system
     * @param path the item to download
     * @throws IOException if the download can't be started
     */
    public WorkflowDownloadStream(final KnimeRemoteFileSystem fs, final String path) throws IOException {
        super(path);
        // Every override below calls m_bean, so it has to be assigned before start() runs.
        m_bean = context(fs).getWorkflowDownloadBean();
        start();
    }

    @Override
    String startDownload(final String path) throws Exception {
        return m_bean.startDownload(path);
    }

    @Override
    boolean isReady(final String downloadID) throws IOException {
        return m_bean.isReady(downloadID);
    }

    @Override
    long getLength(final String downloadID) throws IOException {
        return m_bean.getLength(downloadID);
    }

    @Override
    List<String> getMessages(final String downloadID) throws IOException {
        return m_bean.getMessages(downloadID);
    }

    @Override
    byte[] read(final String downloadID, final long offset, final int maxLength) throws IOException {
        return m_bean.read(downloadID, offset, maxLength);
    }

    @Override
    void finishDownload(final String downloadID) {
        m_bean.finishDownload(downloadID);
    }
}
