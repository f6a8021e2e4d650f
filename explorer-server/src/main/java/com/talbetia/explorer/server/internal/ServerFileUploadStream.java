package com.talbetia.explorer.server.internal;

import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.client.filesystem.FileUploadStream;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;
import com.talbetia.explorer.server.ServerUploadStream;

import java.io.IOException;

/**
 * An output stream to upload leaf files (files no part of a workflow) to the server. The file just written to the
 * stream is on the server side when {@link #close()} returns.
 */
public class ServerFileUploadStream extends ServerUploadStream {
    /**
     * All writes, permissions, flush, close and cancel go to this delegate; this class buffers
     * nothing.
     */
    private final FileUploadStream m_uploadStream;

    /**
     * Creates a new upload stream.
     *
     * @param fs The file system (needed to resolve the uri to the server)
     * @param path The path of the file on the server
     * @throws IOException If an I/O error occurs
     */
    public ServerFileUploadStream(final KnimeRemoteFileSystem fs, final String path) throws IOException {
        super();
        // The delegate is created right away; if it throws IOException, no instance exists.
        m_uploadStream = new FileUploadStream(fs, path);
    }

    /** {@inheritDoc} */
    @Override
    public void setPermissions(final WorkflowPermission permissions) {
        // Permissions are only forwarded; how they take effect is up to the delegate.
        m_uploadStream.setPermissions(permissions);
    }

    /** {@inheritDoc} */
    @Override
    public void write(final int b) throws IOException {
        m_uploadStream.write(b);
    }

    /** {@inheritDoc} */
    @Override
    public void close() throws IOException {
        // Per the class contract, the file is on the server once this returns; cancel is the other
        // way to end the stream.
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
