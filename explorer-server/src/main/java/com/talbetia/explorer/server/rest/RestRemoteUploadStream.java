package com.talbetia.explorer.server.rest;

import com.talbetia.enterprise.client.rest.RestAuthenticator;
import com.talbetia.enterprise.client.rest.RestUploadStream;
import com.talbetia.explorer.server.hub.KNIMEHubConstants;

import java.io.IOException;
import java.time.ZonedDateTime;

import org.knime.core.util.HubStatistics;
import org.knime.core.util.auth.CouldNotAuthorizeException;
import org.knime.workbench.explorer.filesystem.RemoteUploadStream;

/**
 * Implementation for the rest upload stream.
 */
public class RestRemoteUploadStream extends RemoteUploadStream {

    private final RestUploadStream m_restUploadStream;
    private final String m_address;

    /**
     * Create new instance.
     *
     * @param address address to upload to
     * @param name the name of the upload
     * @param authenticator authenticator for rest service
     * @param uploadType upload type
     * @throws IOException - if an I/O error has occurred
     * @throws CouldNotAuthorizeException - if user is not authorized to connect
     */
    public RestRemoteUploadStream(final String address, final String name, final RestAuthenticator authenticator,
        final RestUploadStream.UploadType uploadType) throws IOException, CouldNotAuthorizeException {
        // Building the wrapped stream can throw both I/O and authorization errors, which leave the
        // constructor unchanged.
        m_restUploadStream = new RestUploadStream(address, name, authenticator, uploadType);
        m_address = address;
    }

    @Override
    public void cancel() throws IOException {
        m_restUploadStream.cancel();
    }

    @Override
    public void write(final int b) throws IOException {
        m_restUploadStream.write(b);
    }

    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        m_restUploadStream.write(b, off, len);
    }

    @Override
    public void write(final byte[] b) throws IOException {
        m_restUploadStream.write(b);
    }

    /**
     * The Hub time stamp is stored only after the wrapped stream closes without throwing, so a
     * failed close records nothing.
     */
    @Override
    public void close() throws IOException {
        m_restUploadStream.close();
        // store latest KNIME Hub upload time stamp
        if (m_address.startsWith(KNIMEHubConstants.SERVER_ADDRESS)) {
            // Stored as an ISO-8601 string with offset and zone from the current system clock.
            HubStatistics.storeKnimeHubStat(HubStatistics.LAST_KNIME_HUB_UPLOAD, ZonedDateTime.now().toString());
        }
    }
}
