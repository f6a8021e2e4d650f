package com.talbetia.explorer.server;

import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;
import com.talbetia.enterprise.client.filesystem.WorkflowDownloadStream;

import java.io.IOException;
import java.util.List;

import org.knime.workbench.explorer.filesystem.RemoteDownloadStream;

/** A DownloadStream that is used to download resources from a KNIME Server. If the
 * resource that is to be downloaded is empty the link {@link #readyForDownload()} will
 * be <code>false</code>.
 *
 *
 */
public class ServerWorkflowDownloadStream extends RemoteDownloadStream {
    /** {@link WorkflowDownloadStream} that is used for the actual download. */
    private final WorkflowDownloadStream m_downloadStream;

    /**
     * @param fSystem The {@link KnimeRemoteFileSystem} that is used
     *      in order to communicate with the server.
     * @param workflow The workflow path of the workflow to download.
     * @throws IOException If the {@link WorkflowDownloadStream} can not be established.
     */
    public ServerWorkflowDownloadStream(final KnimeRemoteFileSystem fSystem, final String workflow)
            throws IOException {
        // Opening a workflow download may fail with IOException, before any data is read.
        m_downloadStream = new WorkflowDownloadStream(fSystem, workflow);
    }

    /**
     * @return the messages of the underlying download stream
     */
    public List<String> getMessages() {
        // These messages explain why readyForDownload() may be false.
        return m_downloadStream.getMessages();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean readyForDownload() {
        // This is false when the workflow to download is empty, so check it before reading.
        return m_downloadStream.readyForDownload();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read() throws IOException {
        // Every read and stream-control call is passed unchanged to the wrapped workflow stream.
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
        // The length is taken from the wrapped stream and is not counted locally.
        return m_downloadStream.length();
    }
}
