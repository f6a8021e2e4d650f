package com.talbetia.serverstandin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talbetia.enterprise.client.rest.RestAuthenticator;
import com.talbetia.enterprise.client.rest.RestDownloadStream;
import com.talbetia.enterprise.client.rest.RestServerContent;
import com.talbetia.enterprise.client.rest.RestUploadStream;
import com.talbetia.enterprise.client.rest.RestUploadStream.UploadType;
import com.talbetia.enterprise.server.rest.api.ent.ServerInformation;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Data;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Workflow;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.WorkflowGroup;
import com.talbetia.enterprise.utility.KnimeServerConstants;

import java.io.File;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;

import javax.ws.rs.NotFoundException;

import org.apache.cxf.jaxrs.client.Client;
import org.eclipse.core.runtime.CoreException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The REST client (repository content and its streams) against the server stand-in. */
class RestClientTest {

    @TempDir
    static File s_folder;

    private static StandInServer s_server;

    private static String s_address;

    @BeforeAll
    static void start() throws Exception {
        s_server = new StandInServer(0, s_folder);
        s_address = "http://127.0.0.1:" + s_server.getPort();
    }

    @AfterAll
    static void stop() throws Exception {
        s_server.close();
    }

    @Test
    void wrongPasswordIsRefused() {
        final RestServerContent content = content("alice", "wrong");
        final CoreException e = assertThrows(CoreException.class, () -> content.refresh(false));
        assertTrue(e.getMessage().startsWith("401"), e.getMessage());
    }

    @Test
    void contentListsUploadsDownloadsAndDeletes() throws Exception {
        final RestServerContent content = content("alice", "alice");
        final List<String> changes = new CopyOnWriteArrayList<>();
        content.addCacheUpdateListener(changes::add);
        content.createWorkflowGroup("/rest", null);
        assertTrue(content.getRepositoryItem("/rest").isPresent());

        final byte[] flow = "<flow/>".getBytes(StandardCharsets.UTF_8);
        try (RestUploadStream out = upload(content, "rest/flow", UploadType.WORKFLOW)) {
            EjbClientTest.zipFlow("flow", flow, out);
        }
        final byte[] data = "1,2,3".getBytes(StandardCharsets.UTF_8);
        try (RestUploadStream out = upload(content, "rest/data.csv", UploadType.DATA)) {
            out.write(data);
        }
        content.updateCacheOnNewContent();
        assertFalse(changes.isEmpty(), "new content reaches the listener");
        changes.clear();
        content.updateCacheOnNewContent();
        assertTrue(changes.isEmpty(), "no change, no news");
        final WorkflowGroup group =
            assertInstanceOf(WorkflowGroup.class, content.getRepositoryItem("/rest").orElseThrow());
        assertEquals(List.of("/rest/data.csv", "/rest/flow"),
            group.getChildren().stream().map(RepositoryItem::getPath).sorted().collect(Collectors.toList()));
        assertInstanceOf(Workflow.class, content.getRepositoryItem("/rest/flow").orElseThrow());
        assertInstanceOf(Data.class, content.getRepositoryItem("/rest/data.csv").orElseThrow());

        try (RestDownloadStream in = download(content, "rest/data.csv")) {
            assertArrayEquals(data, in.readAllBytes());
        }
        try (ZipInputStream in = new ZipInputStream(download(content, "rest/flow"))) {
            assertArrayEquals(flow, EjbClientTest.entry(in, KnimeServerConstants.KNIME_WORKFLOW_FILE));
        }

        content.deleteRepositoryItem("/rest/data.csv", true);
        assertTrue(content.getRepositoryItem("/rest/data.csv").isEmpty());
        assertThrows(NotFoundException.class, () -> content.getFullRepositoryItem("/rest/data.csv", false));
    }

    private static RestUploadStream upload(final RestServerContent content, final String path, final UploadType type)
        throws Exception {
        return new RestUploadStream(content.getRepositoryPath() + path, path, content.getAuthenticator(), type);
    }

    private static RestDownloadStream download(final RestServerContent content, final String path)
        throws Exception {
        return new RestDownloadStream(content.getRepositoryPath() + path, content.getAuthenticator(), true, null);
    }

    private static RestServerContent content(final String user, final String password) {
        return new RestServerContent(s_address, "/rest", user, "/", new BasicAuthenticator(user, password));
    }

    /** Signs requests with user and password (basic authentication), as the credentials mounts do. */
    private static final class BasicAuthenticator implements RestAuthenticator {

        private final String m_user;

        private final String m_authorization;

        BasicAuthenticator(final String user, final String password) {
            m_user = user;
            m_authorization = "Basic "
                + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void authorizeClient(final URLConnection connection) {
            connection.setRequestProperty("Authorization", m_authorization);
        }

        @Override
        public void authorizeClient(final Client client) {
            client.header("Authorization", m_authorization);
        }

        @Override
        public ServerInformation getServerInformation() {
            return null;
        }

        @Override
        public boolean isAuthenticated() {
            return true;
        }

        @Override
        public String getRestAddress() {
            return s_address + "/rest";
        }

        @Override
        public void logout() {
        }

        @Override
        public void setUser(final String user) {
        }

        @Override
        public String getUser() {
            return m_user;
        }

        @Override
        public boolean isAdmin() {
            return false;
        }

        @Override
        public String getClientTypeHeader(final String path) {
            return "desktop";
        }
    }
}
