package com.talbetia.enterprise.client.filesystem;

import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.client.api.filebean.FileUploadBeanRemote;

import java.io.IOException;

/** Uploads a data file to the server; an existing file at the path is replaced. */
public class FileUploadStream extends AbstractUploadStream {

    private final FileUploadBeanRemote m_bean;

    /**
     * @param fs the file system
     * @param path where the file is stored
     * @throws IOException if the upload can't be started
     */
    public FileUploadStream(final KnimeRemoteFileSystem fs, final String path) throws IOException {
        super(fs, path);
        // Must be set before start(), because startUpload reads m_bean. The super constructor
        // can't start the upload, since this field isn't assigned then.
        m_bean = AbstractDownloadStream.context(fs).getFileUploadBean();
        start();
    }

    @Override
    String startUpload(final String path) throws Exception {
        // The ID returned here is passed to every later write, finish or cancel.
        return m_bean.startUpload(path);
    }

    @Override
    void write(final String uploadID, final byte[] data) throws IOException {
        m_bean.write(uploadID, data);
    }

    @Override
    void finishUpload(final String uploadID, final WorkflowPermission permissions) throws Exception {
        m_bean.finishUpload(uploadID, permissions);
    }

    @Override
    void cancelUpload(final String uploadID) {
        m_bean.cancelUpload(uploadID);
    }
}
