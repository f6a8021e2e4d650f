// Test of the host example: upload, templates, organising and deleting server items.
package com.talbetia.host.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.ContentObject;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.GlobalCopyAction;
import org.knime.workbench.explorer.view.actions.GlobalDeleteAction;
import org.knime.workbench.explorer.view.actions.GlobalRefreshAction;
import org.knime.workbench.explorer.view.actions.GlobalRenameAction;
import org.knime.workbench.explorer.view.preferences.MountSettings;
import org.osgi.service.prefs.Preferences;

import com.talbetia.enterprise.client.api.scheduled.JobSchedule;
import com.talbetia.explorer.server.ExplorerServerContentProvider;
import com.talbetia.explorer.server.ServerExplorerFileStore;
import com.talbetia.explorer.server.internal.WorkflowHubContentProvider;
import com.talbetia.host.HostFixture;

/** On a REST and an EJB server mount (and a hub mount where the job offers it). */
class TransferOrganiseDeleteJobTest {

    private static final long WAIT = 20000;

    private static final String SERVER = "com.talbetia.explorer.server";

    /**
     * A local workflow and data file (copied), a local group (moved) and a file from outside the explorer
     * dropped on a server group are uploaded.
     */
    @Test
    void localItemsDroppedOnServerAreUploaded() throws Exception {
        HostFixture host = HostFixture.get();
        for (boolean rest : new boolean[]{true, false}) {
            String id = rest ? "up-rest" : "up-ejb";
            AbstractContentProvider local = mountLocal(host, id + "-local", id);
            try {
                ExplorerServerContentProvider server = mountServer(host, id, rest);
                ExplorerView explorer = host.explorer();
                AbstractExplorerFileStore target = server.getFileStore("/");
                drop(explorer, local.getFileStore("/Flow-" + id), target, DND.DROP_COPY);
                drop(explorer, local.getFileStore("/Group-" + id), target, DND.DROP_MOVE);
                drop(explorer, local.getFileStore("/data-" + id + ".csv"), target, DND.DROP_COPY);
                File outside = new File(host.newFolder(), "outside-" + id + ".txt");
                Files.writeString(outside.toPath(), "from outside");
                LocalSelectionTransfer.getTransfer().setSelection(null);
                assertTrue(server.validateDrop(target, DND.DROP_COPY, null));
                assertTrue(server.performDrop(explorer, new String[]{outside.getAbsolutePath()}, target,
                    DND.DROP_COPY));
                // a workflow archive from outside is imported, and the drop counts as done (no "Cannot copy" after it)
                File archive = new File(host.newFolder(), "archive-" + id + ".knwf");
                try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(archive.toPath()))) {
                    out.putNextEntry(new ZipEntry("Archive-" + id + "/workflow.knime"));
                }
                CompletableFuture<String> copyError = host.answerDialog("Cannot copy", "OK");
                assertTrue(server.performDrop(explorer, new String[]{archive.getAbsolutePath()}, target,
                    DND.DROP_COPY));
                assertFalse(copyError.isDone());

                assertTrue(host.runUntil(() -> exists(target, "Flow-" + id) && exists(target, "Group-" + id)
                    && exists(target, "data-" + id + ".csv") && exists(target, outside.getName())
                    && exists(target, "Archive-" + id)
                    && !local.getFileStore("/Group-" + id).fetchInfo().exists(), WAIT), "upload to " + id);
                assertTrue(target.getChild("Flow-" + id).fetchInfo().isWorkflow());
                assertTrue(target.getChild("Group-" + id).getChild("Inner").fetchInfo().isWorkflow());
                assertTrue(target.getChild("data-" + id + ".csv").fetchInfo().isFile());
                assertTrue(target.getChild(outside.getName()).fetchInfo().isFile());
            } finally {
                unmountBoth(id);
            }
        }
    }

    /**
     * On a hub: an upload into a public space asks first (cancel uploads nothing, "Do not show again" is
     * kept), and the public hub refuses an upload over its limit.
     */
    @Test
    void hubUploadWarnsAboutPublicSpaceAndKeepsLimit() throws Exception {
        HostFixture host = HostFixture.get();
        String id = "My-KNIME-Hub";
        request("PUT", host.serverAddress() + "/rest/v4/repository/Users/admin/Public-j12", "{\"private\": false}");
        AbstractContentProvider local = mountLocal(host, "hub-local", "hub");
        try {
            File big = new File(local.getFileStore("/").toLocalFile(0, null), "big.bin");
            try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
                f.setLength(51L << 20);
            }
            WorkflowHubContentProvider hub = (WorkflowHubContentProvider)host.mount(id,
                "com.talbetia.explorer.server.knime_hub", "admin," + host.serverAddress() + "/");
            ExplorerView explorer = host.explorer();
            hub.connectAndWaitForRepository(10000);
            AbstractExplorerFileStore space = hub.getRootStore().getChild("Public-j12");
            assertFalse(space.fetchInfo().isPrivateSpace());

            CompletableFuture<String> asked = answer(host, "Thank you for contributing", false, "Cancel");
            drop(explorer, local.getFileStore("/Flow-hub"), space, DND.DROP_COPY);
            assertTrue(answered(host, asked).contains("you are uploading to Public-j12, which is publicly accessible"));
            assertFalse(exists(space, "Flow-hub"));

            asked = answer(host, "Thank you for contributing", true, "OK");
            drop(explorer, local.getFileStore("/Flow-hub"), space, DND.DROP_COPY);
            answered(host, asked);
            assertTrue(host.runUntil(() -> exists(space, "Flow-hub"), WAIT));
            assertTrue(hubPreferences(id).getBoolean("hidePublicSpaceUploadWarning", false));

            // over the limit (no question any more)
            IStatus result = upload(host, "big.bin", () -> drop(explorer, local.getFileStore("/big.bin"), space,
                DND.DROP_COPY));
            assertEquals(IStatus.ERROR, result.getSeverity());
            assertTrue(result.getMessage().contains("complete size (51 MB) exceeds upload limit (50 MB)"),
                result.getMessage());
            assertFalse(exists(space, "big.bin"));
        } finally {
            ExplorerMountTable.unmount(id);
            ExplorerMountTable.unmount("hub-local");
            hubPreferences(id).remove("hidePublicSpaceUploadWarning");
        }
    }

    /** EJB: an upload over an existing workflow, once the user confirms it, keeps its permissions. */
    @Test
    void overwritingUploadKeepsPermissions() throws Exception {
        HostFixture host = HostFixture.get();
        String id = "ow-ejb";
        AbstractContentProvider local = mountLocal(host, id + "-local", id);
        try {
            ExplorerServerContentProvider server = mountServer(host, id, false);
            ExplorerView explorer = host.explorer();
            AbstractExplorerFileStore root = server.getFileStore("/");
            AbstractExplorerFileStore flow = local.getFileStore("/Flow-" + id);
            assertTrue(upload(host, flow.getName(), () -> drop(explorer, flow, root, DND.DROP_COPY)).isOK());
            String permissions = host.serverAddress() + "/rest/v4/repository/Flow-" + id + ":permissions";
            request("PUT", permissions, "{\"ownerPermission\": {\"entity\": \"admin\", \"rights\": [\"READ\", "
                + "\"WRITE\"]}, \"userPermissions\": [{\"entity\": \"bob\", \"rights\": [\"READ\"]}]}");
            root.refresh();

            CompletableFuture<String> asked = answer(host, "Item exists", false, "Yes");
            assertTrue(upload(host, flow.getName(), () -> drop(explorer, flow, root, DND.DROP_COPY)).isOK());
            assertTrue(answered(host, asked).contains("already exists. Overwrite it?"));
            assertTrue(request("GET", permissions, null).contains("\"bob\""));
        } finally {
            unmountBoth(id);
        }
    }

    private static Preferences hubPreferences(final String mountID) {
        return InstanceScope.INSTANCE.getNode(MountSettings.getMountpointPreferenceLocation()).node(mountID);
    }

    /** A metanode template saved from a workflow is stored on the server as a template. */
    @Test
    void templateIsSavedToServer() throws Exception {
        HostFixture host = HostFixture.get();
        for (boolean rest : new boolean[]{true, false}) {
            String id = rest ? "tpl-rest" : "tpl-ejb";
            try {
                ExplorerServerContentProvider server = mountServer(host, id, rest);
                host.explorer();
                File template = new File(host.newFolder(), "Metanode");
                Files.createDirectories(template.toPath().resolve("Node (#1)"));
                Files.writeString(template.toPath().resolve("template.knime"), "<config/>");
                Files.writeString(template.toPath().resolve("Node (#1)/settings.xml"), "<config/>");
                AbstractExplorerFileStore root = server.getFileStore("/");
                AbstractExplorerFileStore target = root.getChild("Template-" + id);
                assertTrue(server.canHostMetaNodeTemplates());
                assertTrue(server.saveMetaNodeTemplate(template, target));
                assertTrue(exists(root, "Template-" + id));
                assertTrue(target.fetchInfo().isWorkflowTemplate());
            } finally {
                ExplorerMountTable.unmount(id);
            }
        }
    }

    /** New workflow group, rename, server-side copy, move (drag and drop) and refresh. */
    @Test
    void serverItemsAreOrganised() throws Exception {
        HostFixture host = HostFixture.get();
        for (boolean rest : new boolean[]{true, false}) {
            String id = rest ? "org-rest" : "org-ejb";
            AbstractContentProvider local = mountLocal(host, id + "-local", id);
            try {
                ExplorerServerContentProvider server = mountServer(host, id, rest);
                ExplorerView explorer = host.explorer();
                AbstractExplorerFileStore root = server.getFileStore("/");
                drop(explorer, local.getFileStore("/Flow-" + id), root, DND.DROP_COPY);
                assertTrue(host.runUntil(() -> exists(root, "Flow-" + id), WAIT));

                // new workflow group in the root, from the mount point's context menu
                select(host, explorer, server, root);
                host.answerDialog("New Workflow Group", "OK", "Group-" + id);
                JobUi.runMenu(explorer, "New Workflow Group...");
                AbstractExplorerFileStore group = root.getChild("Group-" + id);
                assertTrue(host.runUntil(() -> exists(root, "Group-" + id), WAIT));
                assertTrue(group.fetchInfo().isWorkflowGroup());

                // rename the workflow
                select(host, explorer, server, root.getChild("Flow-" + id));
                host.answerDialog("Rename", "OK", "Renamed-" + id);
                run(new GlobalRenameAction(explorer));
                assertTrue(host.runUntil(() -> exists(root, "Renamed-" + id) && !exists(root, "Flow-" + id), WAIT));

                // copy it into the group on the server
                AbstractExplorerFileStore renamed = root.getChild("Renamed-" + id);
                GlobalCopyAction copy = new GlobalCopyAction(explorer, List.of(renamed), group);
                copy.run();
                assertTrue(copy.isSuccessful());
                assertTrue(group.getChild("Renamed-" + id).fetchInfo().isWorkflow());
                assertTrue(exists(root, "Renamed-" + id));

                // move the group into a new one by drag and drop
                root.getChild("Target-" + id).mkdir(0, null);
                root.refresh();
                drop(explorer, group, root.getChild("Target-" + id), DND.DROP_MOVE);
                assertTrue(exists(root.getChild("Target-" + id), "Group-" + id));
                assertTrue(root.getChild("Target-" + id).getChild("Group-" + id).getChild("Renamed-" + id)
                    .fetchInfo().isWorkflow());
                assertFalse(exists(root, "Group-" + id));

                // what another client adds shows after a refresh
                request("PUT", host.serverAddress() + "/rest/v4/repository/Target-" + id + "/Elsewhere", null);
                select(host, explorer, server, root.getChild("Target-" + id));
                run(new GlobalRefreshAction(explorer));
                assertTrue(host.runUntil(() -> root.getChild("Target-" + id).getChild("Elsewhere").fetchInfo()
                    .exists(), WAIT));
            } finally {
                unmountBoth(id);
            }
        }
    }

    /**
     * Deleting a workflow that has a job and a schedule shows both in the confirmation (EJB), moves it to
     * the recycle bin, or deletes it permanently when the user ticks the box.
     */
    @Test
    void deletedItemsGoToRecycleBinOrAway() throws Exception {
        HostFixture host = HostFixture.get();
        for (boolean rest : new boolean[]{true, false}) {
            String id = rest ? "del-rest" : "del-ejb";
            AbstractContentProvider local = mountLocal(host, id + "-local", id);
            try {
                ExplorerServerContentProvider server = mountServer(host, id, rest);
                ExplorerView explorer = host.explorer();
                AbstractExplorerFileStore root = server.getFileStore("/");
                drop(explorer, local.getFileStore("/Flow-" + id), root, DND.DROP_COPY);
                drop(explorer, local.getFileStore("/data-" + id + ".csv"), root, DND.DROP_COPY);
                assertTrue(host.runUntil(() -> exists(root, "Flow-" + id) && exists(root, "data-" + id + ".csv"),
                    WAIT));
                if (!rest) { // a job and a schedule of the workflow
                    ServerExplorerFileStore flow = (ServerExplorerFileStore)root.getChild("Flow-" + id);
                    flow.loadWorkflow("job");
                    flow.scheduleWorkflow().scheduleExecution(new JobSchedule(ZonedDateTime.now().plusDays(1)), null,
                        null, false, false, "nightly", null, null, null);
                }

                // to the recycle bin
                select(host, explorer, server, root.getChild("Flow-" + id));
                CompletableFuture<String> shown = answerDeletion(host, false);
                run(new GlobalDeleteAction(explorer));
                String labels = answered(host, shown);
                if (!rest) {
                    assertTrue(labels.contains("The scheduled executions of the flow(s) will also be deleted!"),
                        labels);
                    assertTrue(labels.contains("The execution of the flow(s) will NOT be affected"), labels);
                }
                assertTrue(host.runUntil(() -> !exists(root, "Flow-" + id), WAIT));
                assertTrue(request("GET", host.serverAddress() + "/rest/v4/trash", null).contains("/Flow-" + id));

                // permanently
                select(host, explorer, server, root.getChild("data-" + id + ".csv"));
                shown = answerDeletion(host, true);
                run(new GlobalDeleteAction(explorer));
                assertTrue(answered(host, shown).contains("Please confirm the deletion of the item on the server."));
                assertTrue(host.runUntil(() -> !exists(root, "data-" + id + ".csv"), WAIT));
                assertFalse(request("GET", host.serverAddress() + "/rest/v4/trash", null)
                    .contains("/data-" + id + ".csv"));
            } finally {
                unmountBoth(id);
            }
        }
    }

    /** EJB: moving a workflow that has a job asks first; declining leaves it where it was. */
    @Test
    void moveOfWorkflowWithJobAsksFirst() throws Exception {
        HostFixture host = HostFixture.get();
        String id = "mv-ejb";
        AbstractContentProvider local = mountLocal(host, id + "-local", id);
        try {
            ExplorerServerContentProvider server = mountServer(host, id, false);
            ExplorerView explorer = host.explorer();
            AbstractExplorerFileStore root = server.getFileStore("/");
            drop(explorer, local.getFileStore("/Flow-" + id), root, DND.DROP_COPY);
            assertTrue(host.runUntil(() -> exists(root, "Flow-" + id), WAIT));
            ((ServerExplorerFileStore)root.getChild("Flow-" + id)).loadWorkflow("running");
            root.getChild("Into-" + id).mkdir(0, null);
            root.refresh();

            CompletableFuture<String> asked = answer(host, "Confirm moving", false, "Cancel");
            assertFalse(dropped(explorer, root.getChild("Flow-" + id), root.getChild("Into-" + id), DND.DROP_MOVE));
            assertTrue(answered(host, asked).contains("The workflow that is moved is still in use on the server"));
            assertTrue(exists(root, "Flow-" + id));
            assertFalse(exists(root.getChild("Into-" + id), "Flow-" + id));
        } finally {
            unmountBoth(id);
        }
    }

    /** A template is not stored where the user may not write (EJB rights and REST controls). */
    @Test
    void templateNeedsWriteRight() throws Exception {
        HostFixture host = HostFixture.get();
        String group = host.serverAddress() + "/rest/v4/repository/AdminOnly-j12";
        request("PUT", group, null);
        request("PUT", group + ":permissions", "{\"ownerPermission\": {\"entity\": \"admin\", \"rights\": "
            + "[\"READ\", \"WRITE\", \"EXECUTE\"]}, \"worldPermission\": {\"rights\": [\"READ\"]}}");
        File template = new File(host.newFolder(), "Metanode");
        Files.createDirectories(template.toPath());
        Files.writeString(template.toPath().resolve("template.knime"), "<config/>");
        for (boolean rest : new boolean[]{true, false}) {
            String id = rest ? "ro-rest" : "ro-ejb";
            try {
                ExplorerServerContentProvider server = mountServer(host, id, rest, "bob");
                AbstractExplorerFileStore target = server.getFileStore("/AdminOnly-j12").getChild("T-" + id);
                CompletableFuture<String> error = answer(host, "Can't write to destination", false, "OK");
                assertFalse(server.saveMetaNodeTemplate(template, target));
                assertTrue(answered(host, error).contains("Meta Node Template not saved."));
                assertFalse(exists(server.getFileStore("/AdminOnly-j12"), "T-" + id));
            } finally {
                ExplorerMountTable.unmount(id);
            }
        }
    }

    /** Runs the drop and waits for the upload job of the named item; returns its result. */
    private static IStatus upload(final HostFixture host, final String name, final Runnable drop) throws Exception {
        CompletableFuture<IStatus> result = new CompletableFuture<>();
        IJobChangeListener listener = new JobChangeAdapter() {
            @Override
            public void done(final IJobChangeEvent event) {
                if (event.getJob().getName().startsWith("Upload of " + name + " ")) {
                    result.complete(event.getResult());
                }
            }
        };
        Job.getJobManager().addJobChangeListener(listener);
        try {
            drop.run();
            assertTrue(host.runUntil(result::isDone, WAIT), "no upload of " + name);
        } finally {
            Job.getJobManager().removeJobChangeListener(listener);
        }
        return result.get();
    }

    private static String answered(final HostFixture host, final CompletableFuture<String> future)
        throws Exception {
        assertTrue(host.runUntil(future::isDone, WAIT + 1000));
        return future.get();
    }

    /** Answers the next "Confirm Deletion" with "Delete", ticking "Delete permanently" if asked. */
    private static CompletableFuture<String> answerDeletion(final HostFixture host, final boolean permanently) {
        return answer(host, "Confirm Deletion", permanently, "Delete");
    }

    /**
     * Answers the next dialog whose title is the text or whose labels hold it (within the wait, unless the future is
     * cancelled first): sets its check boxes and presses the button.
     */
    private static CompletableFuture<String> answer(final HostFixture host, final String text, final boolean check,
        final String button) {
        CompletableFuture<String> done = new CompletableFuture<>();
        long end = System.currentTimeMillis() + WAIT;
        host.display().timerExec(100, new Runnable() {
            @Override
            public void run() {
                if (done.isDone()) {
                    return;
                }
                for (Shell shell : host.display().getShells()) {
                    if (shell.isDisposed() || !shell.isVisible()) {
                        continue;
                    }
                    List<Control> controls = new ArrayList<>();
                    collect(shell, controls);
                    StringBuilder labels = new StringBuilder();
                    Button press = null;
                    for (Control c : controls) {
                        if (c instanceof Label) {
                            labels.append(((Label)c).getText()).append('\n');
                        } else if ((c instanceof Button) && ((c.getStyle() & SWT.CHECK) != 0)) {
                            ((Button)c).setSelection(check);
                            c.notifyListeners(SWT.Selection, null);
                        } else if ((c instanceof Button) && button.equals(((Button)c).getText().replace("&", ""))) {
                            press = (Button)c;
                        }
                    }
                    if ((press != null) && (text.equals(shell.getText()) || labels.toString().contains(text))) {
                        press.notifyListeners(SWT.Selection, null);
                        done.complete(labels.toString());
                        return;
                    }
                }
                if (System.currentTimeMillis() > end) {
                    done.completeExceptionally(new IllegalStateException("No dialog \"" + text + "\""));
                } else {
                    host.display().timerExec(100, this);
                }
            }
        });
        return done;
    }

    private static void collect(final Control control, final List<Control> into) {
        into.add(control);
        if (control instanceof Composite) {
            for (Control child : ((Composite)control).getChildren()) {
                collect(child, into);
            }
        }
    }

    private static boolean exists(final AbstractExplorerFileStore group, final String name) {
        group.refresh();
        return group.getChild(name).fetchInfo().exists();
    }

    /** Selects the item in the explorer tree, as a click does. */
    private static void select(final HostFixture host, final ExplorerView explorer,
        final AbstractContentProvider provider, final AbstractExplorerFileStore store) {
        explorer.getViewer().refresh();
        Object element = "/".equals(store.getFullName()) ? provider : new ContentObject(provider, store);
        explorer.getViewer().setSelection(new StructuredSelection(element), true);
        assertEquals(element, explorer.getViewer().getStructuredSelection().getFirstElement(), "not in the tree");
    }

    /** Runs the action as its menu entry does (if enabled). */
    private static void run(final IAction action) {
        assertTrue(action.isEnabled(), action.getText() + " is disabled");
        action.run();
    }

    /** Drops the item on the target as the explorer's drop adapter does. */
    private static void drop(final ExplorerView explorer, final AbstractExplorerFileStore source,
        final AbstractExplorerFileStore target, final int operation) {
        assertTrue(dropped(explorer, source, target, operation), "drop failed on " + target);
    }

    /** @return what the target's provider answers to the drop (the drop must be valid) */
    private static boolean dropped(final ExplorerView explorer, final AbstractExplorerFileStore source,
        final AbstractExplorerFileStore target, final int operation) {
        LocalSelectionTransfer.getTransfer()
            .setSelection(new StructuredSelection(new ContentObject(source.getContentProvider(), source)));
        try {
            AbstractContentProvider provider = target.getContentProvider();
            assertTrue(provider.validateDrop(target, operation, null), "drop refused on " + target);
            return provider.performDrop(explorer, null, target, operation);
        } finally {
            LocalSelectionTransfer.getTransfer().setSelection(null);
        }
    }

    /** Another client's request as admin. */
    private static String request(final String method, final String address, final String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection)new URL(address).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization",
            "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(2, c.getResponseCode() / 100, method + " " + address);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Unmounts the server and the local mount point of a test. */
    private static void unmountBoth(final String id) {
        ExplorerMountTable.unmount(id);
        ExplorerMountTable.unmount(id + "-local");
    }

    /** Mounts a local workspace with a workflow, a group holding a workflow and a data file, named after id. */
    private static AbstractContentProvider mountLocal(final HostFixture host, final String mountID, final String id)
        throws Exception {
        File folder = host.newFolder();
        Path flow = folder.toPath().resolve("Flow-" + id);
        Files.createDirectories(flow.resolve("Node (#1)"));
        Files.writeString(flow.resolve("workflow.knime"), "<config/>");
        Files.writeString(flow.resolve("Node (#1)/settings.xml"), "<config/>");
        Path inner = folder.toPath().resolve("Group-" + id + "/Inner");
        Files.createDirectories(inner);
        Files.writeString(inner.resolve("workflow.knime"), "<config/>");
        Files.writeString(folder.toPath().resolve("data-" + id + ".csv"), "a,b\n1,2\n");
        return host.mount(mountID, "explorer.localworkspace", folder.getAbsolutePath());
    }

    private static ExplorerServerContentProvider mountServer(final HostFixture host, final String id,
        final boolean rest) throws Exception {
        return mountServer(host, id, rest, "admin");
    }

    private static ExplorerServerContentProvider mountServer(final HostFixture host, final String id,
        final boolean rest, final String user) throws Exception {
        String content = rest ? host.serverAddress() + ";" + user + ";false;/rest;true;Credentials"
            : host.serverAddress() + "/tomee/ejb;" + user + ";false;/rest";
        ExplorerServerContentProvider provider = (ExplorerServerContentProvider)host.mount(id, SERVER, content);
        host.explorer();
        host.answerDialog("Server Login Information", "OK", null, user, user);
        CompletableFuture<String> failed = answer(host, "Login failed", false, "OK"); // so that it can't block
        if (!rest) {
            host.answerDialog("Warning \u2013 Update connection method from EJB to REST", "Cancel");
        }
        provider.connect(); // as a double-click on "Double-click to connect to server" does
        failed.cancel(false);
        assertTrue(provider.isWritable(), "login to " + id);
        return provider;
    }
}
