package com.talbetia.explorer.server;

import com.talbetia.enterprise.client.filesystem.FileDownloadStream;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;

import java.io.IOException;
import java.util.List;

import org.knime.workbench.explorer.filesystem.RemoteDownloadStream;

/** A DownloadStream that is used to download resources from a KNIME Server. If the
 * resource that is to be downloaded is empty the link {@link #readyForDownload()} will
 * be <code>false</code>.
 *
 *
 */
public class ServerFileDownloadStream extends RemoteDownloadStream {
    /** {@link FileDownloadStream} that is used for the actual download. */
    private final FileDownloadStream m_downloadStream;

    /**
     * @param fSystem The {@link KnimeRemoteFileSystem} that is used
     *      in order to communicate with the server.
     * @param filePath The file path of the file to download.
     * @throws IOException If the {@link FileDownloadStream} can not be established.
     */
    public ServerFileDownloadStream(final KnimeRemoteFileSystem fSystem, final String filePath)
            throws IOException {
        // Opening the stream may already contact the server. Failures surface here as IOException,
        // before any read.
        m_downloadStream = new FileDownloadStream(fSystem, filePath);
    }

    /**
     * @return the messages of the underlying download stream
     */
    public List<String> getMessages() {
        // Messages come from the wrapped stream and are meant to be checked when
        // readyForDownload() is false.
        return m_downloadStream.getMessages();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean readyForDownload() {
        // This is false for an empty resource, so callers should check it before reading.
        return m_downloadStream.readyForDownload();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read() throws IOException {
        // Every InputStream method delegates to the wrapped stream, so read, skip, mark and reset
        // behave exactly as it defines them.
        return m_downloadStream.read();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int available() throws IOException {
        return m_downloadStream.available();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        m_downloadStream.close();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean markSupported() {
        return m_downloadStream.markSupported();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mark(final int readlimit) {
        m_downloadStream.mark(readlimit);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read(final byte[] b) throws IOException {
        return m_downloadStream.read(b);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        return m_downloadStream.read(b, off, len);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() throws IOException {
        m_downloadStream.reset();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long skip(final long n) throws IOException {
        return m_downloadStream.skip(n);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long length() {
        // The length is reported by the wrapped stream and can differ from the number of bytes
        // read so far.
        return m_downloadStream.length();
    }
}
