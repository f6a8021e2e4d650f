/*
 * Adapts a REST download stream to the explorer's RemoteDownloadStream by forwarding readiness,
 * length, reads and close to it. It also carries a list of messages for the caller to query.
 */
package com.talbetia.explorer.server.rest;

import com.talbetia.enterprise.client.rest.RestDownloadStream;

import java.io.IOException;
import java.util.List;

import org.knime.workbench.explorer.filesystem.RemoteDownloadStream;

/**
 * {@link RemoteDownloadStream} for Rest.
 */
public class RestRemoteDownloadStream extends RemoteDownloadStream {

    private RestDownloadStream m_restDownloadStream;
    /**
     * Held as given and returned by getMessages without copying, so any change to the list is seen
     * by both the caller and this stream.
     */
    private final List<String> m_messages;

    /**
     * Create a new Rest download stream.
     *
     * @param messages list of messages
     * @param restDownloadStream a rest download stream
     */
    public RestRemoteDownloadStream(final List<String> messages, final RestDownloadStream restDownloadStream) {
        m_restDownloadStream = restDownloadStream;
        m_messages = messages;
    }

    @Override
    public boolean readyForDownload() {
        return m_restDownloadStream.readyForDownload();
    }

    @Override
    public long length() {
        return m_restDownloadStream.length();
    }

    /**
     * @return the list of messages
     */
    public List<String> getMessages() {
        return m_messages;
    }

    @Override
    public int read() throws IOException {
        return m_restDownloadStream.read();
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        return m_restDownloadStream.read(b, off, len);
    }

    @Override
    public int read(final byte[] b) throws IOException {
        // Forwarded straight to the wrapped stream's own read(byte[]) rather than through the
        // three-argument read.
        return m_restDownloadStream.read(b);
    }

    @Override
    public void close() throws IOException {
        m_restDownloadStream.close();
    }

}
