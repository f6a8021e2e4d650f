package com.talbetia.enterprise.client.rest;

import com.talbetia.enterprise.server.rest.api.Util;
import com.talbetia.enterprise.server.util.ClientTypeHeader;

import java.io.IOException;
import java.io.InputStream;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.apache.cxf.jaxrs.client.WebClient;
import org.knime.core.util.auth.CouldNotAuthorizeException;

/**
 * Reads the content of a repository item (GET on its address with ":data").
 */
public class RestDownloadStream extends InputStream {

    private final WebClient m_client;

    private final Response m_response;

    private final InputStream m_in;

    /**
     * Opens the download.
     *
     * @param address the repository item's address, without ":data"
     * @param auth the authenticator
     * @param authenticateClientAtRequest whether the request is signed
     * @param ifModifiedSince only download if changed since then, <code>null</code> to download in any case
     * @throws IOException if the server refuses the download
     * @throws CouldNotAuthorizeException if the request cannot be signed
     */
    public RestDownloadStream(final String address, final RestAuthenticator auth,
        final boolean authenticateClientAtRequest, final ZonedDateTime ifModifiedSince)
        throws IOException, CouldNotAuthorizeException {
        this(address, auth, authenticateClientAtRequest, ifModifiedSince, Collections.emptyMap());
    }

    /**
     * Opens the download.
     *
     * @param address the repository item's address, without ":data"
     * @param auth the authenticator
     * @param authenticateClientAtRequest whether the request is signed
     * @param ifModifiedSince only download if changed since then, <code>null</code> to download in any case
     * @param queryParams further query parameters, e.g. the space version
     * @throws IOException if the server refuses the download
     * @throws CouldNotAuthorizeException if the request cannot be signed
     */
    public RestDownloadStream(final String address, final RestAuthenticator auth,
        final boolean authenticateClientAtRequest, final ZonedDateTime ifModifiedSince,
        final Map<String, String> queryParams) throws IOException, CouldNotAuthorizeException {
        m_client = WebClient.create(address + RestServerContent.DATA_SUFFIX);
        Util.configureSSLOnClient(m_client);
        // The header value depends on the request path, taken here including the ":data" suffix.
        m_client.header(ClientTypeHeader.CLIENT_TYPE_HEADER,
            auth.getClientTypeHeader(m_client.getCurrentURI().getPath()));
        if (authenticateClientAtRequest) {
            // Signs even when no user is signed in, unlike createClient. The authenticator then
            // throws CouldNotAuthorizeException and nothing is sent.
            auth.authorizeClient(m_client);
        }
        queryParams.forEach((k, v) -> m_client.query(k, v));
        if (ifModifiedSince != null) {
            // Zone offset zero is printed as "GMT", the form HTTP dates use.
            m_client.header(HttpHeaders.IF_MODIFIED_SINCE,
                DateTimeFormatter.RFC_1123_DATE_TIME.format(ifModifiedSince.withZoneSameInstant(ZoneOffset.UTC)));
        }
        // The request is sent here in the constructor. By the time a caller holds this stream, the
        // server has answered.
        m_response = m_client.get();
        // Checked before the success check because 304 belongs to the redirection family.
        // Otherwise an unchanged item would throw.
        if (notModified()) {
            m_in = InputStream.nullInputStream();
        } else if (m_response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
            // Read before close(), which releases the response and its body.
            final String message = RestServerContent.errorMessage(m_response);
            // m_in is still unassigned (null) here, which is why close() checks it.
            close();
            throw new IOException(message);
        } else {
            // The entity stream stays open until close(). The caller must close this stream to
            // release the connection.
            m_in = m_response.readEntity(InputStream.class);
        }
    }

    /**
     * @return <code>true</code> once the server has answered; the server prepares the content before it answers
     */
    public boolean readyForDownload() {
        return true;
    }

    /**
     * @return the length of the content, -1 if unknown
     */
    public long length() {
        // -1 when the server sent no Content-Length.
        return m_response.getLength();
    }

    /**
     * @return whether the server answered that the content has not changed since the given date (HTTP 304)
     */
    public boolean notModified() {
        return m_response.getStatus() == Response.Status.NOT_MODIFIED.getStatusCode();
    }

    @Override
    public int read() throws IOException {
        return m_in.read();
    }

    @Override
    public int read(final byte[] b) throws IOException {
        return m_in.read(b);
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        return m_in.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        try {
            // Null only when the constructor closes after a refusal.
            if (m_in != null) {
                m_in.close();
            }
        } finally {
            // Runs even if closing the entity stream throws, so the response and client are always
            // released.
            m_response.close();
            m_client.close();
        }
    }
}
