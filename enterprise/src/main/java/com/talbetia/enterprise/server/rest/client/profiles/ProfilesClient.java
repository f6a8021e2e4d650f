package com.talbetia.enterprise.server.rest.client.profiles;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talbetia.enterprise.server.rest.api.Util;
import com.talbetia.enterprise.server.rest.providers.json.MasonDeserializer;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.cxf.jaxrs.client.WebClient;

/**
 * Client for the server's workspace profiles: <code>GET {rest}/v4/profiles</code> lists the profile names
 * (<code>{"profiles": [...]}</code>, 404 if the server offers none), and <code>{rest}/v4/profiles/contents</code>
 * is where the workbench fetches the selected profiles' contents.
 */
public class ProfilesClient {

    /**
     * No leading slash, so resolving keeps the REST path instead of starting again from the host
     * root.
     */
    private static final String PROFILES_PATH = "v4/profiles";

    private static final String CONTENTS_PATH = PROFILES_PATH + "/contents";

    private final URI m_profilesAddress;

    private final URI m_contentsAddress;

    /**
     * Creates a client for the server with the given REST address.
     *
     * @param serverRestAddress the server's REST address (e.g. <code>https://host/rest</code>)
     * @throws InstantiationException not thrown by this implementation, declared for the callers
     * @throws IllegalAccessException not thrown by this implementation, declared for the callers
     */
    public ProfilesClient(final URI serverRestAddress) throws InstantiationException, IllegalAccessException {
        final String base = serverRestAddress.toString();
        final URI root = URI.create(base.endsWith("/") ? base : (base + "/"));
        m_profilesAddress = root.resolve(PROFILES_PATH);
        m_contentsAddress = root.resolve(CONTENTS_PATH);
    }

    /**
     * @return the address the workbench fetches profile contents from
     */
    public URI getContentsAddress() {
        return m_contentsAddress;
    }

    /**
     * Lists the profiles the server offers.
     *
     * @return the profile list (its list is mutable)
     * @throws IOException if the server cannot be reached or answers with an error
     * @throws UnsupportedOperationException if the server answers but offers no profiles
     */
    public ProfileList getProfileList() throws IOException {
        // A fresh client per call, closed in finally. The Mason reader is registered so the JSON
        // body maps to ProfileList.
        final WebClient client =
            WebClient.create(m_profilesAddress.toString(), Collections.singletonList(new MasonDeserializer()));
        try {
            Util.configureSSLOnClient(client);
            client.accept(MediaType.APPLICATION_JSON_TYPE);
            final Response response = client.get();
            // 404 is checked before the general status check, so it yields the unchecked
            // UnsupportedOperationException instead of an IOException.
            if (response.getStatus() == Status.NOT_FOUND.getStatusCode()) {
                throw new UnsupportedOperationException("The server does not offer profiles");
            } else if (response.getStatusInfo().getFamily() != Status.Family.SUCCESSFUL) {
                throw new IOException("Listing profiles failed: " + response.getStatus() + " "
                    + response.getStatusInfo().getReasonPhrase());
            }
            return response.readEntity(ProfileList.class);
        } catch (ProcessingException ex) {
            // Connection and body-reading failures from the client arrive as ProcessingException.
            throw new IOException("Listing profiles failed: " + ex.getMessage(), ex);
        } finally {
            client.close();
        }
    }

    /**
     * The names of the profiles a server offers.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class ProfileList {

        private final List<String> m_profiles;

        /**
         * @param profiles the profile names
         */
        @JsonCreator
        public ProfileList(@JsonProperty("profiles") final List<String> profiles) {
            // A missing or null "profiles" field gives an empty list. The copy keeps the list
            // mutable and detached from the argument.
            m_profiles = profiles == null ? new ArrayList<>() : new ArrayList<>(profiles);
        }

        /**
         * @return the profile names, a mutable list
         */
        @JsonProperty("profiles")
        public List<String> getProfiles() {
            return m_profiles;
        }
    }
}
