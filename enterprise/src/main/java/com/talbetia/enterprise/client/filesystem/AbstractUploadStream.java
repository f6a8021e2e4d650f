package com.talbetia.enterprise.client.filesystem;

import com.talbetia.enterprise.client.api.WorkflowPermission;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Sends what is written in chunks to the server; closing the stream stores the upload with its permissions,
 * cancelling drops it.
 */
abstract class AbstractUploadStream extends OutputStream {

    private static final int CHUNK_SIZE = 1 << 20;

    private final KnimeRemoteFileSystem m_fs;

    private final String m_path;

    private final ByteArrayOutputStream m_buffer = new ByteArrayOutputStream(CHUNK_SIZE);

    private String m_uploadID;

    private WorkflowPermission m_permissions;

    private boolean m_closed;

    /**
     * @param fs the file system
     * @param path where the upload is stored
     */
    AbstractUploadStream(final KnimeRemoteFileSystem fs, final String path) {
        m_fs = fs;
        m_path = path;
    }

    /**
     * Starts the upload; to be called by the subclass' constructor.
     *
     * @throws IOException if the upload can't be started
     */
    final void start() throws IOException {
        try {
            m_uploadID = startUpload(m_path);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Unable to upload to " + m_path + ": " + KnimeRemoteFileSystem.getCauseMessage(e),
                e);
        }
    }

    abstract String startUpload(String path) throws Exception;

    abstract void write(String uploadID, byte[] data) throws IOException;

    abstract void finishUpload(String uploadID, WorkflowPermission permissions) throws Exception;

    abstract void cancelUpload(String uploadID);

    /** @param permissions the permissions of the uploaded item, <code>null</code> for the server's default */
    public void setPermissions(final WorkflowPermission permissions) {
        m_permissions = permissions;
    }

    @Override
    public synchronized void write(final int b) throws IOException {
        checkOpen();
        m_buffer.write(b);
        if (m_buffer.size() >= CHUNK_SIZE) {
            flush();
        }
    }

    @Override
    public synchronized void write(final byte[] b, final int off, final int len) throws IOException {
        checkOpen();
        int pos = off;
        int end = off + len;
        while (pos < end) {
            int n = Math.min(end - pos, CHUNK_SIZE - m_buffer.size());
            m_buffer.write(b, pos, n);
            pos += n;
            if (m_buffer.size() >= CHUNK_SIZE) {
                flush();
            }
        }
    }

    /** Sends the written bytes to the server; a chunk that fails to be sent drops the upload. {@inheritDoc} */
    @Override
    public synchronized void flush() throws IOException {
        checkOpen();
        if (m_buffer.size() > 0) {
            byte[] data = m_buffer.toByteArray();
            m_buffer.reset();
            try {
                write(m_uploadID, data);
            } catch (IOException | RuntimeException e) {
                cancel();
                throw e;
            }
        }
    }

    private void checkOpen() throws IOException {
        if (m_closed) {
            throw new IOException("Upload to " + m_path + " is closed");
        }
    }

    /** Stores the upload on the server; does nothing after {@link #cancel()} or a failed chunk. {@inheritDoc} */
    @Override
    public synchronized void close() throws IOException {
        if (m_closed) {
            return;
        }
        flush();
        m_closed = true;
        try {
            finishUpload(m_uploadID, m_permissions);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Unable to store " + m_path + ": " + KnimeRemoteFileSystem.getCauseMessage(e), e);
        } finally {
            m_fs.contentChanged();
        }
    }

    /**
     * Drops the upload; nothing is stored.
     *
     * @throws IOException if the stream is already closed
     */
    public synchronized void cancel() throws IOException {
        checkOpen();
        m_closed = true;
        m_buffer.reset();
        cancelUpload(m_uploadID);
    }
}
