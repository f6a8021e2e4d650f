// Test of the host example: mounting, logging in and out, browsing, opening locally, meta information.
package com.talbetia.host.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.core.util.ImageRepository.SharedImages;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.AbstractContentProviderFactory.AdditionalInformationPanel;
import org.knime.workbench.explorer.view.ContentDelegator;
import org.knime.workbench.explorer.view.ContentObject;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.preferences.MountSettings;

import com.talbetia.explorer.server.ExplorerServerContentProvider;
import com.talbetia.explorer.server.internal.ExampleServerContentProvider;
import com.talbetia.explorer.server.internal.ExampleServerLoginAction;
import com.talbetia.explorer.server.internal.WorkflowHubContentProvider;
import com.talbetia.explorer.server.internal.view.actions.ExplorerServerDisconnectOtherServerAction;
import com.talbetia.explorer.server.internal.view.actions.ExplorerServerLogoutAction;
import com.talbetia.explorer.server.internal.view.actions.OpenMetaInfoAction;
import com.talbetia.host.HostFixture;
import com.talbetia.serverstandin.Repository;

/**
 * A server mounted through the mount types' panels (REST and EJB, the community server), the example
 * server, a hub; password and browser sign-in and the switch from EJB to REST; logout; the repository tree; a server
 * workflow opened locally; the meta information.
 */
class MountLoginBrowseJobTest {

    private static final long WAIT = 20000;

    private static final String SERVER = "com.talbetia.explorer.server";

    private static final String LOGIN = "Server Login Information";

    private static final String WARNING = "Warning \u2013 Update connection method from EJB to REST";

    /** The panels a test made (their background checks end before their shell is disposed). */
    private final List<AdditionalInformationPanel> m_panels = new ArrayList<>();

    /** Waits for the background work of the panels (off the UI thread, which it may need), then disposes the shell. */
    private void dispose(final HostFixture host, final Shell shell) {
        for (AdditionalInformationPanel panel : m_panels) {
            CompletableFuture<Boolean> done = CompletableFuture.supplyAsync(panel::waitForBackgroundWork);
            host.runUntil(done::isDone, WAIT);
        }
        shell.dispose();
    }

    /** Makes the information panel of a mount type in the shell; {@link #dispose} waits for it. */
    private AdditionalInformationPanel panel(final String factoryID, final Shell shell, final Text mountID) {
        AdditionalInformationPanel panel =
            ExplorerMountTable.getContentProviderFactory(factoryID).createAdditionalInformationPanel(shell, mountID);
        m_panels.add(panel);
        panel.createPanel(null);
        return panel;
    }

    /** Puts a group with a workflow (with a job), a template and a data file into the stand-in's repository. */
    private static void seed(final HostFixture host, final String group) throws Exception {
        Repository repo = Repository.get();
        if (repo.find(group) != null) {
            return;
        }
        File dir = host.newFolder();
        File flow = new File(dir, "flow.zip");
        File comp = new File(dir, "comp.zip");
        zip(flow, "Flow/workflow.knime");
        zip(comp, "Comp/template.knime");
        File data = new File(dir, "data.txt");
        Files.writeString(data.toPath(), "hello");
        repo.createGroup("admin", group);
        repo.store("admin", group + "/Flow", Repository.Kind.WORKFLOW, flow);
        repo.store("admin", group + "/Comp", Repository.Kind.TEMPLATE, comp);
        repo.store("admin", group + "/data.txt", Repository.Kind.DATA, data);
        repo.createJob("admin", group + "/Flow", "Flow job");
        Repository.Schedule schedule = repo.schedule("admin", group + "/Flow", null);
        schedule.m_name = "Nightly";
        schedule.m_rest = "{\"schedule\":{\"startTime\":\"" + ZonedDateTime.now().plusDays(1) + "\"}}";
        repo.changed(schedule);
    }

    private static void zip(final File zip, final String entry) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write("<config/>".getBytes());
            out.closeEntry();
        }
    }

    private static ExplorerServerContentProvider mount(final HostFixture host, final String id, final boolean rest) {
        String content = rest ? host.serverAddress() + ";admin;false;/rest;true;Credentials"
            : host.serverAddress() + "/tomee/ejb;admin;false;/rest";
        return (ExplorerServerContentProvider)host.mount(id, SERVER, content);
    }

    /** Logs in with the password dialog; an EJB login answers the offer to switch to REST with the given button. */
    private static boolean login(final HostFixture host, final ExplorerServerContentProvider provider,
        final String password, final String ejbAnswer) throws Exception {
        host.explorer();
        host.answerDialog(LOGIN, "OK", null, "admin", password);
        if (!provider.isUseRest() && (ejbAnswer != null)) {
            host.answerDialog(WARNING, ejbAnswer);
        }
        return provider.login(null);
    }

    /** @return the labels of the children of the element, once they are read from the server */
    private static List<String> children(final HostFixture host, final AbstractContentProvider provider,
        final Object element) {
        List<String> texts = new ArrayList<>();
        host.runUntil(() -> {
            texts.clear();
            Arrays.stream(provider.getChildren(element)).map(provider::getText).forEach(texts::add);
            return !texts.isEmpty() && !texts.get(0).startsWith("Waiting");
        }, WAIT);
        return texts;
    }

    private static AbstractExplorerFileStore child(final AbstractContentProvider provider, final Object element,
        final String name) {
        return Arrays.stream(provider.getChildren(element)).filter(s -> provider.getText(s).equals(name))
            .findFirst().orElseThrow(() -> new AssertionError("No " + name + " in " + element));
    }

    /**
     * Waits for the dialog with the title until its texts meet the condition, then closes it.
     *
     * @return completes with the texts of its labels and text fields
     */
    private static CompletableFuture<String> readDialog(final Display display, final String title,
        final Predicate<String> ready) {
        CompletableFuture<String> read = new CompletableFuture<>();
        long end = System.currentTimeMillis() + WAIT;
        display.timerExec(100, new Runnable() {
            @Override
            public void run() {
                for (Shell shell : display.getShells()) {
                    if (!shell.isDisposed() && shell.isVisible() && title.equals(shell.getText())) {
                        String texts = texts(shell);
                        if (ready.test(texts) || (System.currentTimeMillis() > end)) {
                            read.complete(texts);
                            shell.close();
                            return;
                        }
                    }
                }
                if (System.currentTimeMillis() > end) {
                    read.completeExceptionally(new IllegalStateException("No dialog \"" + title + "\""));
                } else {
                    display.timerExec(100, this);
                }
            }
        });
        return read;
    }

    private static String texts(final Control control) {
        StringBuilder b = new StringBuilder();
        if (control instanceof Label) {
            b.append(((Label)control).getText()).append('\n');
        } else if (control instanceof Text) {
            b.append(((Text)control).getText()).append('\n');
        } else if (control instanceof Composite) {
            for (Control c : ((Composite)control).getChildren()) {
                b.append(texts(c));
            }
        }
        return b.toString();
    }

    private static <T extends Control> List<T> find(final Control control, final Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(control)) {
            found.add(type.cast(control));
        }
        if (control instanceof Composite) {
            for (Control c : ((Composite)control).getChildren()) {
                found.addAll(find(c, type));
            }
        }
        return found;
    }

    /**
     * Mounts through the host's File &gt; New mount point... dialog: picks the mount type, enters the address and
     * leaves the field (the panel checks the server and takes the mount ID from it), presses OK once the check is
     * done (OK waits for it on the UI thread, which the check's updates need).
     */
    private static void mountThroughDialog(final HostFixture host, final String type, final String address)
        throws Exception {
        Shell shell = host.newMountPoint();
        Combo types = find(shell, Combo.class).get(0);
        types.select(Arrays.asList(types.getItems()).indexOf(type));
        types.notifyListeners(SWT.Selection, new Event());
        Text addressField = find(shell, Text.class).get(1);
        addressField.setText(address);
        addressField.notifyListeners(SWT.FocusOut, new Event());
        Button ok =
            find(shell, Button.class).stream().filter(b -> b.getText().equals("OK")).findFirst().orElseThrow();
        assertTrue(host.runUntil(() -> "server-standin".equals(find(shell, Text.class).get(0).getText())
            && ok.isEnabled(), WAIT), "OK disabled: " + texts(shell));
        // as a user reads the mount ID first: the check's last update of the dialog comes right after it
        host.runUntil(() -> false, 500);
        ok.notifyListeners(SWT.Selection, new Event());
        assertTrue(shell.isDisposed());
    }

    /** The server panel checks the address, takes the mount ID from the server, tests the login. */
    @Test
    void serverMountedThroughPanelOverRestAndEjb() throws Exception {
        HostFixture host = HostFixture.get();
        seed(host, "/J11");
        Shell shell = new Shell(host.display());
        shell.setLayout(new GridLayout());
        try {
            Text mountID = new Text(shell, SWT.BORDER);
            AdditionalInformationPanel panel = panel(SERVER, shell, mountID);
            panel.addValidationListener(panel::validate);
            shell.open();
            List<Text> fields = find(shell, Text.class);
            Text address = fields.get(1);
            assertEquals(host.serverAddress(), address.getText());
            // leaving the address field checks the connection and takes the mount ID from the server
            address.notifyListeners(SWT.FocusOut, new Event());
            assertTrue(host.runUntil(() -> "server-standin".equals(mountID.getText())
                && (panel.getLoadMessage() == null), WAIT), "mount ID " + mountID.getText());
            Button test = find(shell, Button.class).stream().filter(b -> b.getText().equals("Test Connection"))
                .findFirst().orElseThrow();
            assertTrue(host.runUntil(test::isVisible, WAIT), "no Test Connection");
            fields.get(2).setText("admin");
            fields.get(3).setText("wrong");
            test.notifyListeners(SWT.MouseUp, new Event());
            assertTrue(String.valueOf(panel.validate()).startsWith("Could not connect to server:"),
                panel.validate());
            fields.get(3).setText("admin");
            test.notifyListeners(SWT.MouseUp, new Event());
            assertEquals(null, panel.validate());
            assertEquals("Connection succeeded", test.getText());

            ExplorerServerContentProvider rest = (ExplorerServerContentProvider)panel.createContentProvider();
            assertTrue(rest.isUseRest());
            assertEquals("server-standin", rest.getMountID());
            assertEquals(host.serverAddress() + "/rest", rest.getRESTAddress().get().toString());
            Button useRest = find(shell, Button.class).stream().filter(b -> (b.getStyle() & SWT.CHECK) != 0)
                .findFirst().orElseThrow();
            useRest.setSelection(false);
            ExplorerServerContentProvider ejb = (ExplorerServerContentProvider)panel.createContentProvider();
            assertFalse(ejb.isUseRest());
            assertEquals(host.serverAddress() + "/tomee/ejb", ejb.getHost());
            ExplorerMountTable.mount(rest);
            assertTrue(login(host, rest, "admin", null));
            assertTrue(children(host, rest, rest.getFileStore("/")).contains("J11"));

            // an address where no server answers
            int closed;
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                closed = socket.getLocalPort();
            }
            address.setText("http://127.0.0.1:" + closed);
            address.notifyListeners(SWT.FocusOut, new Event());
            assertTrue(host.runUntil(() -> panel.getLoadMessage() == null
                && String.valueOf(panel.validate()).startsWith("No REST endpoint found."), WAIT), panel.validate());
        } finally {
            dispose(host, shell);
            ExplorerMountTable.unmount("server-standin");
        }
    }

    /** The community server's panel keeps its fixed address and proposes its mount ID. */
    @Test
    void communityServerMountedThroughPanel() throws Exception {
        HostFixture host = HostFixture.get();
        seed(host, "/J11");
        Shell shell = new Shell(host.display());
        shell.setLayout(new GridLayout());
        try {
            Text mountID = new Text(shell, SWT.BORDER);
            AdditionalInformationPanel panel = panel("com.talbetia.explorer.server.community", shell, mountID);
            Text address = find(shell, Text.class).get(1);
            assertFalse(address.isEnabled());
            assertEquals("COMMUNITY", mountID.getText());
            ExplorerServerContentProvider community = (ExplorerServerContentProvider)panel.createContentProvider();
            assertEquals("COMMUNITY", community.getMountID());
            ExplorerMountTable.mount(community);
            assertTrue(login(host, community, "admin", null));
            assertTrue(children(host, community, community.getFileStore("/")).contains("J11"));
        } finally {
            dispose(host, shell);
            ExplorerMountTable.unmount("COMMUNITY");
        }
    }

    /** "Show examples" signs in to the example server as the guest and expands it in the explorer. */
    @Test
    void exampleServerShowsExamples() throws Exception {
        HostFixture host = HostFixture.get();
        seed(host, "/J11");
        ExplorerView explorer = host.explorer();
        ExampleServerContentProvider examples = (ExampleServerContentProvider)host.mount("EXAMPLES",
            "com.talbetia.explorer.server.examples", "");
        try {
            assertEquals("Double-click to see the examples",
                examples.getText(examples.getChildren(examples.getFileStore("/"))[0]));
            // the explorer shows the new mount point
            assertTrue(host.runUntil(() -> Arrays.stream(explorer.getViewer().getTree().getItems())
                .anyMatch(i -> i.getData() == examples), WAIT));
            new ExampleServerLoginAction().run();
            assertTrue(examples.getRemoteFileSystem().isAuthenticated());
            assertEquals("guest-user", examples.getUser());
            assertFalse(examples.isWritable());
            assertTrue(explorer.getViewer().getExpandedState(examples));
            assertTrue(children(host, examples, examples.getFileStore("/")).contains("J11"));
        } finally {
            ExplorerMountTable.unmount("EXAMPLES");
        }
    }

    /** The hub panel takes the mount ID from the hub; the hub signs in in the browser; the community hub. */
    @Test
    void hubMountedThroughPanelAndCommunityHub() throws Exception {
        HostFixture host = HostFixture.get();
        try {
            mountThroughDialog(host, "KNIME Hub", host.serverAddress() + "/");
            WorkflowHubContentProvider hub =
                (WorkflowHubContentProvider)ExplorerMountTable.getMountedContent().get("server-standin");
            assertEquals("Double click to connect to KNIME Hub",
                hub.getText(hub.getChildren(hub.getRootStore())[0]));
            hub.connectAndWaitForRepository(10000);
            assertTrue(hub.getRemoteFileSystem().isAuthenticated());
            assertEquals("/Users/admin", hub.getRootStore().getFullName());
        } finally {
            ExplorerMountTable.unmount("server-standin");
        }
        AbstractContentProvider community = ExplorerMountTable
            .getContentProviderFactory("com.talbetia.explorer.server.workflow_hub")
            .createContentProvider("My-KNIME-Hub");
        assertTrue(community instanceof WorkflowHubContentProvider);
        assertEquals(host.serverAddress(), ((WorkflowHubContentProvider)community).getHost());
    }

    /**
     * A wrong password gives the server's message; the right one signs in over EJB, whereupon the switch to
     * REST replaces the mount with a REST mount.
     */
    @Test
    void passwordLoginAndSwitchFromEjbToRest() throws Exception {
        HostFixture host = HostFixture.get();
        seed(host, "/J11");
        ExplorerServerContentProvider ejb = mount(host, "j11-switch", false);
        try {
            // the host saves what is mounted
            MountSettings.saveMountSettings(ExplorerMountTable.getMountedContent().values().stream()
                .map(MountSettings::new).collect(Collectors.toList()));
            // a hub mounted through the host's dialog stays mounted when the switch rewrites the mount settings
            mountThroughDialog(host, "KNIME Hub", host.serverAddress() + "/");
            CompletableFuture<String> failed = host.answerDialog("Login failed", "OK");
            assertFalse(login(host, ejb, "wrong", null));
            assertTrue(failed.get(WAIT, TimeUnit.MILLISECONDS).contains("cannot be authenticated"), failed.get());

            host.answerDialog(LOGIN, "OK", null, "admin", "admin");
            CompletableFuture<String> warned = host.answerDialog(WARNING, "Update connection method");
            // the success message follows the saved switch; it closes the warning when dismissed
            dismissMessageBox(host.display(), () -> (ExplorerMountTable.getMountedContent()
                .get("j11-switch") instanceof ExplorerServerContentProvider) && ((ExplorerServerContentProvider)
                    ExplorerMountTable.getMountedContent().get("j11-switch")).isUseRest(), WARNING);
            // the EJB connection ends: the mount is now a REST mount and logged out
            assertFalse(ejb.login(null));
            assertTrue(warned.get().contains("outdated connection method (EJB)"));
            ExplorerServerContentProvider rest =
                (ExplorerServerContentProvider)ExplorerMountTable.getMountedContent().get("j11-switch");
            assertTrue(rest.isUseRest());
            assertFalse(rest.getRemoteFileSystem().isAuthenticated());
            assertEquals(host.serverAddress() + "/rest", rest.getRESTAddress().get().toString());
            assertTrue(ExplorerMountTable.getMountedContent().containsKey("server-standin"));
        } finally {
            ExplorerMountTable.unmount("j11-switch");
            ExplorerMountTable.unmount("server-standin");
        }
    }

    /**
     * Presses Return, once the condition holds, until the dialog the native message box belongs to is done (the
     * message box is no SWT shell that could be answered).
     */
    private static void dismissMessageBox(final Display display, final BooleanSupplier shown,
        final String dialog) {
        long end = System.currentTimeMillis() + WAIT;
        display.timerExec(300, new Runnable() {
            @Override
            public void run() {
                if (System.currentTimeMillis() > end) {
                    return;
                }
                if (shown.getAsBoolean()) {
                    if (Arrays.stream(display.getShells()).noneMatch(s -> dialog.equals(s.getText()))) {
                        return;
                    }
                    for (int type : new int[]{SWT.KeyDown, SWT.KeyUp}) {
                        Event key = new Event();
                        key.type = type;
                        key.character = SWT.CR;
                        key.keyCode = SWT.CR;
                        display.post(key);
                    }
                }
                display.timerExec(300, this);
            }
        });
    }

    /** A REST mount with browser sign-in signs in through the login dialog and the browser. */
    @Test
    void oauthLoginInTheBrowser() throws Exception {
        HostFixture host = HostFixture.get();
        seed(host, "/J11");
        host.explorer();
        ExplorerServerContentProvider provider = (ExplorerServerContentProvider)host.mount("j11-oauth", SERVER,
            host.serverAddress() + ";;false;/rest;true;OAuth");
        try {
            provider.connectAndWaitForRepository(10000);
            assertTrue(provider.getRemoteFileSystem().isAuthenticated());
            assertEquals("admin", provider.getUser());
            assertTrue(children(host, provider, provider.getFileStore("/")).contains("J11"));
        } finally {
            ExplorerMountTable.unmount("j11-oauth");
        }
    }

    /** Logout, and logout from another server after confirming. */
    @Test
    void logoutAndLogoutFromOtherServer() throws Exception {
        HostFixture host = HostFixture.get();
        ExplorerView explorer = host.explorer();
        ExplorerServerContentProvider provider = mount(host, "j11-logout", true);
        try {
            assertTrue(login(host, provider, "admin", null));
            explorer.getViewer().setSelection(new StructuredSelection(provider));
            new ExplorerServerLogoutAction(explorer, provider).run();
            assertFalse(provider.getRemoteFileSystem().isAuthenticated());
            assertEquals(List.of("Double-click to connect to server"),
                children(host, provider, provider.getFileStore("/")));

            assertTrue(login(host, provider, "admin", null));
            ExplorerServerDisconnectOtherServerAction other = new ExplorerServerDisconnectOtherServerAction(explorer);
            assertTrue(other.isEnabled());
            CompletableFuture<String> confirm = host.answerDialog("Confirm Logout", "OK");
            other.run();
            assertTrue(confirm.get().contains("Mount ID: j11-logout"), confirm.get());
            assertFalse(provider.getRemoteFileSystem().isAuthenticated());
            assertFalse(new ExplorerServerDisconnectOtherServerAction(explorer).isEnabled());
        } finally {
            ExplorerMountTable.unmount("j11-logout");
        }
    }

    /** Groups, workflows, templates, files, jobs and schedules with their labels and icons (REST and EJB). */
    @Test
    void repositoryTreeOverRestAndEjb() throws Exception {
        HostFixture host = HostFixture.get();
        seed(host, "/J11");
        for (boolean rest : new boolean[]{true, false}) {
            String id = rest ? "j11-tree-rest" : "j11-tree-ejb";
            ExplorerServerContentProvider provider = mount(host, id, rest);
            try {
                assertTrue(login(host, provider, "admin", "Cancel"));
                AbstractExplorerFileStore group = child(provider, provider.getFileStore("/"), "J11");
                assertEquals(List.of("Comp", "Flow", "data.txt"),
                    children(host, provider, group).stream().sorted().collect(Collectors.toList()));
                assertSame(ImageRepository.getIconImage(SharedImages.WorkflowGroup), provider.getImage(group));
                AbstractExplorerFileStore flow = child(provider, group, "Flow");
                assertSame(ImageRepository.getIconImage(SharedImages.Workflow), provider.getImage(flow));
                assertSame(ImageRepository.getIconImage(SharedImages.MetaNodeTemplate),
                    provider.getImage(child(provider, group, "Comp")));
                assertSame(ImageRepository.getIconImage(SharedImages.File),
                    provider.getImage(child(provider, group, "data.txt")));
                List<String> flowChildren = children(host, provider, flow);
                assertTrue(flowChildren.contains("Flow job"), id + ": " + flowChildren);
                assertSame(ImageRepository.getIconImage(SharedImages.ServerJobIdle),
                    provider.getImage(child(provider, flow, "Flow job")));
                assertTrue(flowChildren.contains("Nightly"), id + ": " + flowChildren);
                assertSame(ImageRepository.getIconImage(SharedImages.ServerScheduledJob),
                    provider.getImage(child(provider, flow, "Nightly")));
            } finally {
                ExplorerMountTable.unmount(id);
            }
        }
    }

    /** A server workflow dragged into a local space is downloaded there; a double-click opens a copy. */
    @Test
    void serverWorkflowOpenedLocally() throws Exception {
        HostFixture host = HostFixture.get();
        seed(host, "/J11");
        ExplorerView explorer = host.explorer();
        File folder = host.newFolder();
        AbstractContentProvider local = host.mount("j11-local", "explorer.localworkspace", folder.getAbsolutePath());
        ExplorerServerContentProvider provider = mount(host, "j11-open", true);
        try {
            assertTrue(login(host, provider, "admin", null));
            AbstractExplorerFileStore flow = child(provider, child(provider, provider.getFileStore("/"), "J11"),
                "Flow");
            assertTrue(provider.dragStart(List.of(flow)));
            LocalSelectionTransfer.getTransfer().setSelection(new StructuredSelection(new ContentObject(provider,
                flow)));
            try {
                AbstractExplorerFileStore target = local.getFileStore("/");
                assertTrue(local.validateDrop(target, DND.DROP_COPY, null));
                assertTrue(local.performDrop(explorer, null, target, DND.DROP_COPY));
            } finally {
                LocalSelectionTransfer.getTransfer().setSelection(null);
            }
            File workflow = new File(folder, "Flow/workflow.knime");
            assertTrue(host.runUntil(workflow::isFile, WAIT), "not downloaded: " + workflow);

            // a double-click opens a temporary local copy in the host's editor
            explorer.getViewer().refresh();
            explorer.getViewer().setSelection(new StructuredSelection(ContentDelegator.getTreeObjectFor(flow)), true);
            Event click = new Event();
            click.item = explorer.getViewer().getTree().getSelection()[0];
            explorer.getViewer().getTree().notifyListeners(SWT.DefaultSelection, click);
            AtomicReference<Shell> editor = new AtomicReference<>();
            assertTrue(host.runUntil(() -> {
                Arrays.stream(host.display().getShells()).filter(s -> "Editor - workflow.knime".equals(s.getText()))
                    .findFirst().ifPresent(editor::set);
                return editor.get() != null;
            }, WAIT), "no editor opened");
            String shown = ((Label)editor.get().getChildren()[0]).getText();
            editor.get().dispose();
            assertTrue(shown.contains(File.separator + "open-Flow") && shown.contains("Flow/workflow.knime"), shown);
        } finally {
            ExplorerMountTable.unmount("j11-open");
            ExplorerMountTable.unmount("j11-local");
        }
    }

    /** The meta information of a server workflow (REST and EJB). */
    @Test
    void metaInformationOverRestAndEjb() throws Exception {
        HostFixture host = HostFixture.get();
        seed(host, "/J11");
        ExplorerView explorer = host.explorer();
        for (boolean rest : new boolean[]{true, false}) {
            String id = rest ? "j11-meta-rest" : "j11-meta-ejb";
            ExplorerServerContentProvider provider = mount(host, id, rest);
            try {
                assertTrue(login(host, provider, "admin", "Cancel"));
                AbstractExplorerFileStore flow = child(provider,
                    child(provider, provider.getFileStore("/"), "J11"), "Flow");
                explorer.getViewer().refresh();
                explorer.getViewer().setSelection(new StructuredSelection(ContentDelegator.getTreeObjectFor(flow)));
                OpenMetaInfoAction action = new OpenMetaInfoAction(explorer, provider);
                assertTrue(action.isEnabled());
                CompletableFuture<String> shown = readDialog(host.display(), "Server Workflow Meta Information",
                    t -> !t.contains("Retrieving meta information..."));
                action.run();
                String texts = shown.get();
                assertTrue(texts.contains(id + ":/J11/Flow") && texts.contains("Author: \nadmin\n"), texts);
                assertFalse(texts.contains("Server error"), texts);
            } finally {
                ExplorerMountTable.unmount(id);
            }
        }
    }
}
