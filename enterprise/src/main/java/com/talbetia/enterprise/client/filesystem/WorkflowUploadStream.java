package com.talbetia.enterprise.client.filesystem;

import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.client.api.workflowuploadbean.Server2WorkflowUploadBeanRemote;

import java.io.IOException;

/**
 * Uploads the zip archive of a workflow, template or group, which the server extracts at the path; an existing
 * item there is replaced.
 */
public class WorkflowUploadStream extends AbstractUploadStream {

    private final Server2WorkflowUploadBeanRemote m_bean;

    /**
     * This stays -1 unless setNumberOfFiles is called, and finishUpload passes it to the server as
     * it is.
     */
    private long m_numberOfFiles = -1;

    /**
     * @param fs the file system
     * @param path where the workflow is stored
     * @throws IOException if the upload can't be started
     */
    public WorkflowUploadStream(final KnimeRemoteFileSystem fs, final String path) throws IOException {
        super(fs, path);
        // Every override below calls m_bean, so it has to be assigned before start() runs. The
        // context comes from the download stream's static helper.
        m_bean = AbstractDownloadStream.context(fs).getWorkflowUploadBean();
        start();
    }

    /** @param numberOfFiles the number of files in the archive, which the server checks after the upload */
    public void setNumberOfFiles(final long numberOfFiles) {
        // This takes effect only if it is called before the upload finishes, because finishUpload
        // reads the field at that point.
        m_numberOfFiles = numberOfFiles;
    }

    @Override
    String startUpload(final String path) throws Exception {
        return m_bean.startUpload(path);
    }

    @Override
    void write(final String uploadID, final byte[] data) throws IOException {
        m_bean.write(uploadID, data);
    }

    @Override
    void finishUpload(final String uploadID, final WorkflowPermission permissions) throws Exception {
        m_bean.finishUpload(uploadID, permissions, m_numberOfFiles);
    }

    @Override
    void cancelUpload(final String uploadID) {
        m_bean.cancelUpload(uploadID);
    }
}
