package com.talbetia.enterprise.client.filesystem;

import com.talbetia.enterprise.client.api.AbstractServerContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Collections;
import java.util.List;

import org.knime.core.node.NodeLogger;

/**
 * Reads an item the server prepared for download, in chunks at any position, so skip, mark and reset are cheap.
 * Reading waits until the server has the content ready.
 */
abstract class AbstractDownloadStream extends InputStream {
    private static final NodeLogger LOGGER = NodeLogger.getLogger(AbstractDownloadStream.class);

    /**
     * 1 MiB is read per server call.
     */
    private static final int CHUNK_SIZE = 1 << 20;

    private final String m_path;

    private String m_downloadID;

    private boolean m_ready;

    private IOException m_failure;

    private long m_length = -1;

    /**
     * Empty with start 0, so the first fill always fetches a chunk.
     */
    private byte[] m_buffer = new byte[0];

    /** Position in the content of the first byte in the buffer. */
    private long m_bufferStart;

    /** Position in the content of the next byte to deliver. */
    private long m_position;

    private long m_mark;

    private boolean m_closed;

    /**
     * @param path the item to download
     */
    AbstractDownloadStream(final String path) {
        m_path = path;
    }

    /**
     * @param fs the file system
     * @return the context of its session
     * @throws IOException if it isn't logged in
     */
    static AbstractServerContext context(final KnimeRemoteFileSystem fs) throws IOException {
        try {
            return fs.getServerContext();
        } catch (FileSystemCoreException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Starts the download; to be called by the subclass' constructor.
     *
     * @throws IOException if the download can't be started
     */
    final void start() throws IOException {
        try {
            m_downloadID = startDownload(m_path);
        } catch (IOException e) {
            // IOExceptions pass unchanged; other exceptions are wrapped with the server's cause
            // message.
            throw e;
        } catch (Exception e) {
            throw new IOException("Unable to download " + m_path + ": " + KnimeRemoteFileSystem.getCauseMessage(e), e);
        }
    }

    abstract String startDownload(String path) throws Exception;

    abstract boolean isReady(String downloadID) throws IOException;

    abstract long getLength(String downloadID) throws IOException;

    abstract List<String> getMessages(String downloadID) throws IOException;

    abstract byte[] read(String downloadID, long offset, int maxLength) throws IOException;

    abstract void finishDownload(String downloadID);

    /** @return the messages the server has about the download */
    public List<String> getMessages() {
        try {
            return getMessages(m_downloadID);
        } catch (IOException e) {
            // Reports a failure as the only message instead of throwing.
            return Collections.singletonList(e.getMessage());
        }
    }

    /**
     * @return whether the content can be read; also <code>true</code> if preparing it failed, reading then throws
     *         the failure
     */
    public synchronized boolean readyForDownload() {
        // Once ready, the server isn't asked again. A failure is kept and counts as ready, so
        // waitUntilReady stops polling and throws it.
        if (!m_ready) {
            try {
                m_ready = isReady(m_downloadID);
            } catch (IOException e) {
                m_failure = e;
                m_ready = true;
            }
        }
        return m_ready;
    }

    /** @return the size of the content in bytes, -1 if not known yet */
    public synchronized long length() {
        // Asked only after a successful preparation. A failure leaves -1, and the next call asks
        // again.
        if ((m_length < 0) && readyForDownload() && (m_failure == null)) {
            try {
                m_length = getLength(m_downloadID);
            } catch (IOException e) {
                LOGGER.debug("No length for download of " + m_path + ": " + e.getMessage(), e);
            }
        }
        return m_length;
    }

    private void waitUntilReady() throws IOException {
        if (m_closed) {
            throw new IOException("Download of " + m_path + " is closed");
        }
        // Polls every 200 ms with no time limit. An interrupt keeps the thread's flag set and ends
        // the wait.
        while (!readyForDownload()) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Download of " + m_path + " interrupted");
            }
        }
        if (m_failure != null) {
            throw new IOException("Unable to download " + m_path + ": " + m_failure.getMessage(), m_failure);
        }
    }

    /** @return the number of buffered bytes at the position, fetching the next chunk if needed; 0 at the end */
    private int fill() throws IOException {
        waitUntilReady();
        // The buffer covers [m_bufferStart, m_bufferStart + length). Moving outside it, e.g. by
        // skip or reset, fetches the chunk at the position. E.g. start 0 and 1048576 bytes with
        // the position at 1048576 triggers a fetch.
        if ((m_position < m_bufferStart) || (m_position >= m_bufferStart + m_buffer.length)) {
            m_buffer = read(m_downloadID, m_position, CHUNK_SIZE);
            m_bufferStart = m_position;
        }
        // An empty chunk from the server yields 0, which the read methods treat as the end of the
        // content.
        return (int)(m_bufferStart + m_buffer.length - m_position);
    }

    @Override
    public synchronized int read() throws IOException {
        if (fill() <= 0) {
            return -1;
        }
        // Maps bytes -128..-1 to 128..255, so -1 only means the end.
        return m_buffer[(int)(m_position++ - m_bufferStart)] & 0xff;
    }

    @Override
    public synchronized int read(final byte[] b, final int off, final int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int available = fill();
        if (available <= 0) {
            return -1;
        }
        int n = Math.min(len, available);
        System.arraycopy(m_buffer, (int)(m_position - m_bufferStart), b, off, n);
        m_position += n;
        return n;
    }

    @Override
    public synchronized int available() throws IOException {
        // Counts only buffered bytes and never calls the server. After a skip past the buffer this
        // is 0.
        long buffered = m_bufferStart + m_buffer.length - m_position;
        return (buffered > 0) ? (int)buffered : 0;
    }

    @Override
    public synchronized long skip(final long n) throws IOException {
        if (n <= 0) {
            return 0;
        }
        long len = length();
        // Clamped to what is left, e.g. length 100, position 90, n 50 skips 10. A position past
        // the end skips 0. With an unknown length all n bytes are skipped, and the next read at
        // that offset finds the end.
        long skipped = (len < 0) ? n : Math.max(0, Math.min(n, len - m_position));
        m_position += skipped;
        return skipped;
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public synchronized void mark(final int readlimit) {
        // The read limit is ignored, since any position can be read again from the server.
        m_mark = m_position;
    }

    @Override
    public synchronized void reset() throws IOException {
        m_position = m_mark;
    }

    @Override
    public synchronized void close() throws IOException {
        // The server is told to finish only once, however often close is called.
        if (!m_closed) {
            m_closed = true;
            finishDownload(m_downloadID);
        }
    }
}
