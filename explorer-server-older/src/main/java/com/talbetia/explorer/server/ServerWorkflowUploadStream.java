package com.talbetia.explorer.server;

import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;
import com.talbetia.enterprise.client.filesystem.WorkflowUploadStream;

import java.io.IOException;

/** An upload stream that is used to upload workflows to a KNIME server.
 *
 *
 */
public class ServerWorkflowUploadStream extends ServerUploadStream {
    /** {@link WorkflowUploadStream} that is used for the actual upload. */
    private final WorkflowUploadStream m_uploadStream;

    /**
     * @param fSystem The {@link KnimeRemoteFileSystem} that is used
     *      in order to communicate with the server.
     * @param workflow The workflow path of the workflow to create.
     * @throws IOException If the {@link WorkflowUploadStream} can not be established.
     */
    public ServerWorkflowUploadStream(final KnimeRemoteFileSystem fSystem, final String workflow)
            throws IOException {
        // Creating the stream may fail with IOException before anything is uploaded.
        m_uploadStream = new WorkflowUploadStream(fSystem, workflow);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPermissions(final WorkflowPermission permissions) {
        // Permissions are forwarded to the wrapped stream for the workflow that is created.
        m_uploadStream.setPermissions(permissions);
    }

    /** Sets the number of files that are uploaded.
     * @param numOfFiles the number of files */
    public void setNumberOfFiles(final long numOfFiles) {
        // The file count is forwarded to the wrapped stream before the workflow content is
        // written.
        m_uploadStream.setNumberOfFiles(numOfFiles);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(final int b) throws IOException {
        m_uploadStream.write(b);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        // close() finishes the upload on the wrapped stream.
        m_uploadStream.close();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flush() throws IOException {
        m_uploadStream.flush();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(final byte[] b) throws IOException {
        m_uploadStream.write(b);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        m_uploadStream.write(b, off, len);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancel() throws IOException {
        // cancel() abandons the upload through the wrapped stream instead of completing it.
        m_uploadStream.cancel();
    }
}
