package com.talbetia.enterprise.client.rest;

import com.talbetia.enterprise.server.util.ClientTypeHeader;
import com.talbetia.enterprise.utility.KnimeServerConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import org.knime.core.util.auth.CouldNotAuthorizeException;

/**
 * Writes the content of a repository item (PUT on its address with ":data"); the server stores it when the stream
 * is closed.
 */
public class RestUploadStream extends OutputStream {

    /** What is uploaded. */
    public enum UploadType {
        /** A zipped workflow. */
        WORKFLOW("workflow", KnimeServerConstants.MEDIA_TYPE_KNIME_WORKFLOW),
        /** A zipped workflow group. */
        WORKFLOW_GROUP("workflow group", KnimeServerConstants.MEDIA_TYPE_KNIME_WORKFLOW_GROUP),
        /** A data file. */
        DATA("data file", MediaType.APPLICATION_OCTET_STREAM);

        private final String m_text;

        private final String m_mediaType;

        UploadType(final String text, final String mediaType) {
            m_text = text;
            m_mediaType = mediaType;
        }

        @Override
        public String toString() {
            return m_text;
        }
    }

    private final String m_name;

    private final HttpURLConnection m_connection;

    private final OutputStream m_out;

    private boolean m_cancelled;

    /**
     * Opens the upload.
     *
     * @param address the repository item's address, without ":data"
     * @param name the item's name, for messages
     * @param auth the authenticator
     * @param type what is uploaded
     * @throws IOException if the connection cannot be opened
     * @throws CouldNotAuthorizeException if the request cannot be signed
     */
    public RestUploadStream(final String address, final String name, final RestAuthenticator auth,
        final UploadType type) throws IOException, CouldNotAuthorizeException {
        m_name = name;
        // The suffix is appended here, so the address passed in must not already carry it.
        final URL url = new URL(address + RestServerContent.DATA_SUFFIX);
        m_connection = (HttpURLConnection)url.openConnection();
        m_connection.setRequestMethod(HttpMethod.PUT);
        m_connection.setDoOutput(true);
        // The body is sent in chunks of 64 * 1024 = 65536 bytes as it is written. Without a
        // streaming mode the connection would buffer the whole upload in memory to learn its
        // length.
        m_connection.setChunkedStreamingMode(64 * 1024);
        m_connection.setRequestProperty(HttpHeaders.CONTENT_TYPE, type.m_mediaType);
        m_connection.setRequestProperty(ClientTypeHeader.CLIENT_TYPE_HEADER, auth.getClientTypeHeader(url.getPath()));
        // All headers, the authorization included, must be set before getOutputStream below. That
        // call opens the connection, and header changes after it are rejected.
        auth.authorizeClient(m_connection);
        m_out = m_connection.getOutputStream();
    }

    @Override
    public void write(final int b) throws IOException {
        checkCancelled();
        m_out.write(b);
    }

    @Override
    public void write(final byte[] b) throws IOException {
        // Goes through the three-argument write so the cancel check happens once per array.
        write(b, 0, b.length);
    }

    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        checkCancelled();
        m_out.write(b, off, len);
    }

    /**
     * Ends the upload and checks the server's answer.
     *
     * @throws IOException if the server did not store the content
     */
    @Override
    public void close() throws IOException {
        // After cancel(), closing does nothing: no response is read and no error is raised.
        if (m_cancelled) {
            return;
        }
        // Closing the body ends the request; only then does the server answer.
        m_out.close();
        final int code = m_connection.getResponseCode();
        try {
            // Any 2xx code counts as stored, e.g. 201 / 100 = 2 passes while 404 / 100 = 4 fails.
            if (code / 100 != 2) {
                String detail = "";
                try (InputStream err = m_connection.getErrorStream()) {
                    // getErrorStream gives null when the server sent no body; the message then
                    // carries no detail.
                    if (err != null) {
                        detail = new String(err.readAllBytes(), StandardCharsets.UTF_8);
                    }
                }
                // trim drops the trailing space left when the detail is empty.
                throw new IOException(String.format("Upload of '%s' failed: %d %s %s", m_name, code,
                    m_connection.getResponseMessage(), RestServerContent.errorMessage(detail)).trim());
            }
        } finally {
            // Runs on success and failure alike, so the connection is always released once a
            // response code was read.
            m_connection.disconnect();
        }
    }

    /**
     * Aborts the upload; the server keeps nothing.
     *
     * @throws IOException never, declared for the callers
     */
    public void cancel() throws IOException {
        m_cancelled = true;
        m_connection.disconnect();
    }

    private void checkCancelled() throws IOException {
        // Any write after cancel() fails here instead of reaching the disconnected connection.
        if (m_cancelled) {
            throw new IOException(String.format("Upload of '%s' was cancelled.", m_name));
        }
    }
}
