package com.talbetia.serverstandin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talbetia.enterprise.client.api.AbstractServerContext;
import com.talbetia.enterprise.client.filesystem.FileDownloadStream;
import com.talbetia.enterprise.client.filesystem.FileUploadStream;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileStore;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteGroupInfo;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowInfo;
import com.talbetia.enterprise.client.filesystem.WorkflowDownloadStream;
import com.talbetia.enterprise.client.filesystem.WorkflowUploadStream;
import com.talbetia.enterprise.utility.KnimeServerConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.naming.AuthenticationException;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The EJB client (server context and remote file system) against the server stand-in. */
class EjbClientTest {

    @TempDir
    static File s_folder;

    private static StandInServer s_server;

    private static String s_address;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty(KnimeServerConstants.CLIENT_FSCACHE_FOREGROUND_UPDATE, "true");
        s_server = new StandInServer(0, s_folder);
        s_address = "http://127.0.0.1:" + s_server.getPort() + "/tomee/ejb";
    }

    @AfterAll
    static void stop() throws Exception {
        s_server.close();
    }

    @Test
    void loginChecksThePassword() throws Exception {
        final AbstractServerContext context = AbstractServerContext.createServerContext(s_address, "bob");
        assertThrows(AuthenticationException.class, () -> context.login("wrong", new AtomicBoolean()));
        assertFalse(context.isLoggedIn());
        context.login("bob", new AtomicBoolean());
        assertTrue(context.isLoggedIn());
        assertFalse(context.isAdmin());
        context.logout();
        assertFalse(context.isLoggedIn());
    }

    @Test
    void fileSystemListsUploadsDownloadsAndDeletes() throws Exception {
        final KnimeRemoteFileSystem fs = new KnimeRemoteFileSystem();
        fs.setRemoteLocation(s_address, "alice");
        assertEquals(IStatus.ERROR, fs.setPassword("wrong", null).getSeverity());
        assertEquals(IStatus.OK, fs.setPassword("alice", null).getSeverity(), "login");
        try {
            while (fs.waitingForServerInit()) {
                Thread.sleep(50);
            }
            final List<String> changes = new CopyOnWriteArrayList<>();
            fs.addCacheUpdateListener(changes::add);
            changes.clear();

            final KnimeRemoteFileStore group = (KnimeRemoteFileStore)fs.getStore(new Path("/ejb"));
            group.mkdir(EFS.NONE, null);
            assertInstanceOf(KnimeRemoteGroupInfo.class, group.fetchInfo());
            assertFalse(changes.isEmpty(), "cache update reaches the listener");

            final byte[] flow = "<flow/>".getBytes(StandardCharsets.UTF_8);
            try (WorkflowUploadStream out = new WorkflowUploadStream(fs, "/ejb/flow")) {
                zipFlow("flow", flow, out);
            }
            final byte[] data = "1,2,3".getBytes(StandardCharsets.UTF_8);
            try (FileUploadStream out = new FileUploadStream(fs, "/ejb/data.csv")) {
                out.write(data);
            }
            final String[] names = group.childNames(EFS.NONE, null);
            Arrays.sort(names);
            assertArrayEquals(new String[]{"data.csv", "flow"}, names);
            assertInstanceOf(KnimeRemoteWorkflowInfo.class, group.getChild("flow").fetchInfo());

            try (InputStream in = new FileDownloadStream(fs, "/ejb/data.csv")) {
                assertArrayEquals(data, in.readAllBytes());
            }
            try (ZipInputStream in = new ZipInputStream(new WorkflowDownloadStream(fs, "/ejb/flow"))) {
                assertArrayEquals(flow, entry(in, KnimeServerConstants.KNIME_WORKFLOW_FILE));
            }

            group.getChild("data.csv").delete(EFS.NONE, null);
            assertFalse(group.getChild("data.csv").fetchInfo().exists());
            assertTrue(fs.getTrashItems().stream().anyMatch(t -> "/ejb".equals(t.getOriginalPath())));
        } finally {
            fs.dispose();
        }
    }

    /** Writes a zip with one workflow folder. */
    static void zipFlow(final String name, final byte[] workflowFile, final OutputStream target) throws IOException {
        final ZipOutputStream zip = new ZipOutputStream(target);
        zip.putNextEntry(new ZipEntry(name + "/" + KnimeServerConstants.KNIME_WORKFLOW_FILE));
        zip.write(workflowFile);
        zip.finish();
    }

    /** @return the content of the first entry whose name ends with the given name */
    static byte[] entry(final ZipInputStream in, final String name) throws IOException {
        for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
            if (e.getName().endsWith("/" + name)) {
                final ByteArrayOutputStream b = new ByteArrayOutputStream();
                in.transferTo(b);
                return b.toByteArray();
            }
        }
        throw new IOException("No " + name + " in the archive");
    }
}
