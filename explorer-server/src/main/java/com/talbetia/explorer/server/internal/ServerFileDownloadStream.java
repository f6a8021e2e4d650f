/*
 * Adapts a client-library file download stream to the explorer's RemoteDownloadStream type. Each
 * overridden method forwards to one wrapped stream opened in the constructor, covering reads,
 * mark, reset, skip, length and server messages. No state is kept besides that delegate, so
 * position, buffering and close behaviour are those of the wrapped stream.
 */
package com.talbetia.explorer.server.internal;

import com.talbetia.enterprise.client.filesystem.FileDownloadStream;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;

import java.io.IOException;
import java.util.List;

import org.knime.workbench.explorer.filesystem.RemoteDownloadStream;

/**
 * A seekable input stream to download files from the server.
 */
public class ServerFileDownloadStream extends RemoteDownloadStream {
    /**
     * This field is created once in the constructor and never replaced, and all I/O goes through
     * it.
     */
    private final FileDownloadStream m_downloadStream;

    /**
     * @param fSystem the file system
     * @param filePath the path of the file to download
     * @throws IOException If an I/O error occurs
     */
    public ServerFileDownloadStream(final KnimeRemoteFileSystem fSystem, final String filePath) throws IOException {
        super();
        // The delegate is opened here, so an IOException from its constructor surfaces from this
        // constructor and no wrapper is created.
        m_downloadStream = new FileDownloadStream(fSystem, filePath);
    }

    /** {@inheritDoc} */
    @Override
    public List<String> getMessages() {
        return m_downloadStream.getMessages();
    }

    /** {@inheritDoc} */
    @Override
    public boolean readyForDownload() {
        return m_downloadStream.readyForDownload();
    }

    /** {@inheritDoc} */
    @Override
    public int read() throws IOException {
        return m_downloadStream.read();
    }

    /** {@inheritDoc} */
    @Override
    public int available() throws IOException {
        return m_downloadStream.available();
    }

    /** {@inheritDoc} */
    @Override
    public void close() throws IOException {
        // Closing the wrapper closes the delegate; this class keeps no separate closed flag.
        m_downloadStream.close();
    }

    /** {@inheritDoc} */
    @Override
    public boolean markSupported() {
        return m_downloadStream.markSupported();
    }

    /** {@inheritDoc} */
    @Override
    public void mark(final int readlimit) {
        // Mark support depends entirely on the delegate, so check markSupported before relying on
        // mark or reset.
        m_downloadStream.mark(readlimit);
    }

    /** {@inheritDoc} */
    @Override
    public int read(final byte[] b) throws IOException {
        return m_downloadStream.read(b);
    }

    /** {@inheritDoc} */
    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        return m_downloadStream.read(b, off, len);
    }

    /** {@inheritDoc} */
    @Override
    public void reset() throws IOException {
        m_downloadStream.reset();
    }

    /** {@inheritDoc} */
    @Override
    public long skip(final long n) throws IOException {
        return m_downloadStream.skip(n);
    }

    /** {@inheritDoc} */
    @Override
    public long length() {
        return m_downloadStream.length();
    }
}
