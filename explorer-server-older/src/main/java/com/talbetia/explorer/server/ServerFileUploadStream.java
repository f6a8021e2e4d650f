package com.talbetia.explorer.server;

import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.client.filesystem.FileUploadStream;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;

import java.io.IOException;

/** An upload stream that is used to upload resources to a KNIME server. The
 * uploaded resource will be a remote file.
 *
 *
 */
public class ServerFileUploadStream extends ServerUploadStream {
    /** {@link FileUploadStream} that is used for the actual upload. */
    private final FileUploadStream m_uploadStream;

    /**
     * @param fSystem The {@link KnimeRemoteFileSystem} that is used
     *      in order to communicate with the server.
     * @param filePath The file path of the file to create.
     * @throws IOException If the {@link FileUploadStream} can not be established.
     */
    public ServerFileUploadStream(final KnimeRemoteFileSystem fSystem, final String filePath)
            throws IOException {
        // Creating the stream may fail with IOException before any byte is written.
        m_uploadStream = new FileUploadStream(fSystem, filePath);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPermissions(final WorkflowPermission permissions) {
        // Permissions are passed to the wrapped stream. They are meant to be set before close()
        // completes the upload.
        m_uploadStream.setPermissions(permissions);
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
        // close() is delegated to the wrapped stream, which decides when the upload is committed.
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
        // cancel() is the alternative to close(), used to abandon an upload instead of finishing
        // it.
        m_uploadStream.cancel();
    }
}
