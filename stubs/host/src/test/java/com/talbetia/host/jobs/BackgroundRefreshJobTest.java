// Test of the host example: the background refresh of mounted servers.
package com.talbetia.host.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.view.ExplorerView;

import com.sun.net.httpserver.HttpServer;
import com.talbetia.enterprise.client.rest.RestServerContent;
import com.talbetia.explorer.server.ExplorerServerContentProvider;
import com.talbetia.host.HostFixture;

/**
 * A signed-in server mount is refreshed in the background (what another client adds appears in the tree by
 * itself); when the refresh fails, the user is told and the mount is logged out.
 */
class BackgroundRefreshJobTest {

    private static final long WAIT = 20000;

    @Test
    void newServerContentAppearsByItself() throws Exception {
        HostFixture host = HostFixture.get();
        ExplorerServerContentProvider provider = (ExplorerServerContentProvider)host.mount("refreshed",
            "com.talbetia.explorer.server", host.serverAddress() + ";admin;false;/rest;true;Credentials");
        try {
            ExplorerView explorer = host.explorer();
            host.answerDialog("Server Login Information", "OK", null, "admin", "admin");
            assertTrue(provider.login(null));
            explorer.getViewer().refresh();
            explorer.getViewer().expandToLevel(provider, 1);

            // another client adds a group; the update timer brings it into the tree
            HttpURLConnection put = (HttpURLConnection)new URL(host.serverAddress()
                + "/rest/v4/repository/AddedElsewhere").openConnection();
            put.setRequestMethod("PUT");
            put.setRequestProperty("Authorization",
                "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
            assertEquals(2, put.getResponseCode() / 100);
            assertTrue(host.runUntil(() -> {
                explorer.getViewer().expandToLevel(provider, 1);
                return childTexts(explorer, provider).anyMatch("AddedElsewhere"::equals);
            }, WAIT));
        } finally {
            ExplorerMountTable.unmount("refreshed");
        }
    }

    @Test
    void failedRefreshIsReportedAndLogsOut() throws Exception {
        HostFixture host = HostFixture.get();
        // a server that accepts the sign-in but fails to list its repository
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            boolean signIn = exchange.getRequestURI().getPath().equals("/rest/v4/");
            byte[] body = (signIn ? "{}" : "{\"@error\":{\"@message\":\"broken\"}}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(signIn ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_INTERNAL_ERROR, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        ExplorerServerContentProvider provider = (ExplorerServerContentProvider)host.mount("failing",
            "com.talbetia.explorer.server",
            "http://127.0.0.1:" + failing.getAddress().getPort() + ";admin;false;/rest;true;Credentials");
        try {
            host.answerDialog("Server Login Information", "OK", null, "admin", "admin");
            assertTrue(provider.login(null));
            CompletableFuture<String> error = host.answerDialog("Error", "OK");
            assertTrue(host.runUntil(error::isDone, WAIT));
            assertTrue(error.get().contains("Error occurred while fetching the repository for failing."), error.get());
            assertFalse(((RestServerContent)provider.getRemoteFileSystem()).isAuthenticated());
        } finally {
            ExplorerMountTable.unmount("failing");
            failing.stop(0);
        }
    }

    private static Stream<String> childTexts(final ExplorerView explorer, final Object element) {
        for (TreeItem item : explorer.getViewer().getTree().getItems()) {
            if (item.getData() == element) {
                return Stream.of(item.getItems()).map(TreeItem::getText);
            }
        }
        return Stream.empty();
    }
}
