package com.talbetia.explorer.server.internal;

import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;
import com.talbetia.enterprise.client.filesystem.WorkflowUploadStream;
import com.talbetia.explorer.server.ServerUploadStream;

import java.io.IOException;

/**
 * An output stream that uploads workflows.
 */
public class ServerWorkflowUploadStream extends ServerUploadStream {
    /**
     * All writes, permissions, file count, flush, close and cancel go to this delegate; this class
     * buffers nothing.
     */
    private final WorkflowUploadStream m_uploadStream;

    /**
     * @param fs The file system (needed to resolve the uri to the server)
     * @param workflow The workflow on the server
     * @throws IOException If an I/O error occurs
     */
    public ServerWorkflowUploadStream(final KnimeRemoteFileSystem fs, final String workflow) throws IOException {
        // The delegate is created right away; if it throws IOException, no instance exists.
        m_uploadStream = new WorkflowUploadStream(fs, workflow);
    }

    /** {@inheritDoc} */
    @Override
    public void setPermissions(final WorkflowPermission permissions) {
        m_uploadStream.setPermissions(permissions);
    }

    /**
     * @param numOfFiles the number of files of the uploaded workflow
     */
    public void setNumberOfFiles(final long numOfFiles) {
        // This is not part of ServerUploadStream, so callers need the concrete type to set the
        // file count.
        m_uploadStream.setNumberOfFiles(numOfFiles);
    }

    /** {@inheritDoc} */
    @Override
    public void write(final int b) throws IOException {
        m_uploadStream.write(b);
    }

    /** {@inheritDoc} */
    @Override
    public void close() throws IOException {
        // Closing ends the upload through the delegate; cancel is the other way to end the stream.
        m_uploadStream.close();
    }

    /** {@inheritDoc} */
    @Override
    public void flush() throws IOException {
        m_uploadStream.flush();
    }

    /** {@inheritDoc} */
    @Override
    public void write(final byte[] b) throws IOException {
        m_uploadStream.write(b);
    }

    /** {@inheritDoc} */
    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        // Bulk writes go straight to the delegate instead of a byte-by-byte default loop over
        // write(int).
        m_uploadStream.write(b, off, len);
    }

    /** {@inheritDoc} */
    @Override
    public void cancel() throws IOException {
        m_uploadStream.cancel();
    }
}
