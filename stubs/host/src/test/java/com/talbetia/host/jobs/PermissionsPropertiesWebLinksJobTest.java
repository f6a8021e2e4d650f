// Test of the host example: permissions, properties and web links.
package com.talbetia.host.jobs;

import static com.talbetia.host.jobs.JobUi.WAIT;
import static com.talbetia.host.jobs.JobUi.button;
import static com.talbetia.host.jobs.JobUi.check;
import static com.talbetia.host.jobs.JobUi.find;
import static com.talbetia.host.jobs.JobUi.http;
import static com.talbetia.host.jobs.JobUi.json;
import static com.talbetia.host.jobs.JobUi.mount;
import static com.talbetia.host.jobs.JobUi.onDialog;
import static com.talbetia.host.jobs.JobUi.press;
import static com.talbetia.host.jobs.JobUi.runMenu;
import static com.talbetia.host.jobs.JobUi.select;
import static com.talbetia.host.jobs.JobUi.send;
import static com.talbetia.host.jobs.JobUi.watchdog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.view.ContentObject;
import org.knime.workbench.explorer.view.ExplorerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.talbetia.enterprise.utility.KnimeServerConstants;
import com.talbetia.explorer.server.internal.WorkflowHubContentProvider;
import com.talbetia.host.HostFixture;

/**
 * Driven through the explorer's context menu and the plug-in's dialogs: edit an item's permissions
 * (inheritance, world rights, group and user rights, recursively) on REST and EJB mounts, edit a workflow's
 * properties on a REST mount, open the web portal page and the API definition of a workflow in the browser, open a
 * hub item in the browser and copy its hub address.
 */
class PermissionsPropertiesWebLinksJobTest {

    @ParameterizedTest
    @ValueSource(strings = {"rest", "ejb"})
    void editPermissionsRecursively(final String kind) throws Exception {
        HostFixture host = HostFixture.get();
        AtomicBoolean done = watchdog(host);
        String group = "/Perm-" + kind;
        http(host, "PUT", group, null, null);
        http(host, "PUT", group + "/data.txt:data", "data", "application/octet-stream");
        // an item below that another user owns
        http(host, "PUT", group + "/data.txt:permissions?changeOwner=true",
            "{\"ownerPermission\":{\"entity\":\"alice\",\"rights\":[\"READ\"]}}", "application/json");
        String mountID = "perm" + kind;
        com.talbetia.explorer.server.ExplorerServerContentProvider provider = mount(host, mountID, kind);
        try {
            ExplorerView explorer = host.explorer();
            select(host, explorer, provider, group);

            // the group and user rights are shown in their own dialog
            CompletableFuture<String> rights = onDialog(host, "Group and User Permissions", s -> true, s -> {
                String tabs = find(s, org.eclipse.swt.custom.CTabFolder.class).stream()
                    .flatMap(t -> java.util.Arrays.stream(t.getItems())).map(i -> i.getText())
                    .collect(Collectors.joining(","));
                press(s, "Cancel");
                return tabs;
            });
            CompletableFuture<String> edited = onDialog(host, "Server Permissions",
                s -> button(s, "OK").isEnabled(), s -> {
                    List<Button> boxes = find(s, Button.class).stream().filter(b -> (b.getStyle() & SWT.CHECK) != 0)
                        .collect(Collectors.toList());
                    Button inherit = boxes.get(0);
                    String inheritText = inherit.getText();
                    // stop inheriting; the world may only read
                    check(inherit, false);
                    check(boxes.get(4), true);
                    check(boxes.get(5), false);
                    check(boxes.get(6), false);
                    check(button(s, "Apply permissions to the selected group and to all its children - if possible."),
                        true);
                    button(s, "Edit Rights...").notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
                    press(s, "OK");
                    return inheritText;
                });
            runMenu(explorer, "Permissions...");
            assertTrue(host.runUntil(edited::isDone, WAIT));
            assertEquals("Inherit permissions from parent '/'", edited.get());
            assertEquals("Groups,Users", rights.get());
            JsonNode groupPerms = json(host, group + ":permissions");
            assertEquals("[\"READ\"]", groupPerms.path("worldPermission").path("rights").toString());
            assertFalse(groupPerms.path("inheritPermissions").asBoolean());
            JsonNode dataPerms = json(host, group + "/data.txt:permissions");
            assertEquals("[\"READ\"]", dataPerms.path("worldPermission").path("rights").toString());
            // the owner was not to change recursively
            assertEquals("alice", dataPerms.path("ownerPermission").path("entity").asText());
        } finally {
            done.set(true);
            ExplorerMountTable.unmount(mountID);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"rest", "ejb"})
    void onlyTheOwnerChangesPermissions(final String kind) throws Exception {
        HostFixture host = HostFixture.get();
        AtomicBoolean done = watchdog(host);
        String group = "/Owned-" + kind;
        http(host, "PUT", group, null, null);
        String mountID = "owned" + kind;
        com.talbetia.explorer.server.ExplorerServerContentProvider provider = mount(host, mountID, kind, "bob");
        try {
            ExplorerView explorer = host.explorer();
            select(host, explorer, provider, group);
            CompletableFuture<Boolean> viewed = onDialog(host, "Server Permissions", s -> find(s, Label.class).stream()
                .anyMatch(l -> l.getText().equals("Only the owner can change permissions on an item!")), s -> {
                    boolean editable = button(s, "OK").isEnabled()
                        || find(s, Button.class).stream().anyMatch(b -> b.getText().equals("Edit Rights..."));
                    press(s, "Cancel");
                    return editable;
                });
            runMenu(explorer, "Permissions...");
            assertTrue(host.runUntil(viewed::isDone, WAIT));
            assertFalse(viewed.get());
        } finally {
            done.set(true);
            ExplorerMountTable.unmount(mountID);
        }
    }

    @Test
    void editWorkflowProperties() throws Exception {
        HostFixture host = HostFixture.get();
        AtomicBoolean done = watchdog(host);
        http(host, "PUT", "/Props", null, null);
        send(host, "PUT", "/Props/Flow:data", workflowZip(), KnimeServerConstants.MEDIA_TYPE_KNIME_WORKFLOW);
        com.talbetia.explorer.server.ExplorerServerContentProvider provider = mount(host, "props", "rest");
        try {
            ExplorerView explorer = host.explorer();
            select(host, explorer, provider, "/Props/Flow");
            CompletableFuture<String> edited = onDialog(host, "Server Item Properties", s -> true, s -> {
                Text jobPool = find(s, Text.class).stream().filter(t -> (t.getStyle() & SWT.MULTI) == 0)
                    .findFirst().get();
                String before = jobPool.getText();
                // a value the property does not take is refused
                jobPool.setText("many");
                assertFalse(button(s, "OK").isEnabled());
                assertTrue(find(s, Label.class).stream()
                    .anyMatch(l -> l.getText().equals("Invalid value for highlighted properties.")));
                // a valid value in another box leaves it refused
                find(s, Text.class).stream().filter(t -> ((t.getStyle() & SWT.WRAP) != 0) && t.getEditable())
                    .findFirst().get().setText("any executor");
                assertFalse(button(s, "OK").isEnabled());
                jobPool.setText("3");
                press(s, "OK");
                return before;
            });
            runMenu(explorer, "Properties...");
            assertTrue(host.runUntil(edited::isDone, WAIT));
            assertEquals("0", edited.get());
            assertEquals("3",
                json(host, "/Props/Flow:properties").path("com.talbetia.enterprise.server.jobpool.size").asText());
        } finally {
            done.set(true);
            ExplorerMountTable.unmount("props");
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"rest", "ejb"})
    void openWebPortalAndApiDefinition(final String kind) throws Exception {
        HostFixture host = HostFixture.get();
        AtomicBoolean done = watchdog(host);
        String group = "/Web-" + kind;
        http(host, "PUT", group, null, null);
        send(host, "PUT", group + "/My Flow:data", workflowZip(), KnimeServerConstants.MEDIA_TYPE_KNIME_WORKFLOW);
        String mountID = "web" + kind;
        com.talbetia.explorer.server.ExplorerServerContentProvider provider = mount(host, mountID, kind);
        List<String> opened = browserLog();
        try {
            ExplorerView explorer = host.explorer();
            select(host, explorer, provider, group + "/My Flow");
            runMenu(explorer, "Open in WebPortal");
            String portal = host.serverAddress() + "/webportal/space" + group + "/My%20Flow";
            assertTrue(host.runUntil(() -> opened.stream().anyMatch(m -> m.contains(portal)), WAIT),
                "opened: " + opened);
            runMenu(explorer, "Show API definition");
            String api = host.serverAddress() + "/rest/v4/repository" + group + "/My%20Flow:openapi?showInUI=true"
                + " (HTTP 200)";
            assertTrue(host.runUntil(() -> opened.stream().anyMatch(m -> m.contains(api)), WAIT),
                "opened: " + opened);
        } finally {
            done.set(true);
            ExplorerMountTable.unmount(mountID);
        }
    }

    @Test
    void openAndCopyHubAddress() throws Exception {
        HostFixture host = HostFixture.get();
        AtomicBoolean done = watchdog(host);
        http(host, "PUT", "/Users/admin/Links", null, null);
        send(host, "PUT", "/Users/admin/Links/Flow:data", workflowZip(),
            KnimeServerConstants.MEDIA_TYPE_KNIME_WORKFLOW);
        WorkflowHubContentProvider hub = (WorkflowHubContentProvider)host.mount("hublinks",
            "com.talbetia.explorer.server.knime_hub", "admin," + host.serverAddress() + "/");
        List<String> opened = browserLog();
        try {
            hub.connectAndWaitForRepository(10000);
            ExplorerView explorer = host.explorer();
            ContentObject flow = ContentObject.forFile(hub.getRootStore().getChild("Links").getChild("Flow"));
            explorer.getViewer().refresh();
            assertTrue(host.runUntil(() -> {
                explorer.getViewer().setSelection(new StructuredSelection(flow), true);
                return !explorer.getViewer().getSelection().isEmpty();
            }, WAIT));
            String address = host.serverAddress() + "/admin/spaces/Links/latest/Flow";
            runMenu(explorer, "Open", "in KNIME Hub");
            assertTrue(host.runUntil(() -> opened.stream().anyMatch(m -> m.contains(address)), WAIT),
                "opened: " + opened);
            runMenu(explorer, "Copy Location", "KNIME Hub URL");
            assertEquals(address, explorer.getClipboard().getContents(TextTransfer.getInstance()));
        } finally {
            done.set(true);
            ExplorerMountTable.unmount("hublinks");
        }
    }

    /** @return the messages the host's browser stand-in logs from now on (what it opened) */
    private static List<String> browserLog() {
        List<String> messages = new CopyOnWriteArrayList<>();
        Logger logger = Logger.getLogger("org.knime.core.util.DesktopUtil");
        logger.addHandler(new Handler() {
            @Override
            public void publish(final LogRecord record) {
                messages.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        BROWSER_LOGGERS.add(logger);
        return messages;
    }

    /** Keeps the browser's logger (java.util.logging holds it weakly) while its handlers listen. */
    private static final List<Logger> BROWSER_LOGGERS = new CopyOnWriteArrayList<>();

    /** @return a workflow as the upload sends it: a zip of one folder with a workflow file */
    private static byte[] workflowZip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("Flow/" + KnimeServerConstants.KNIME_WORKFLOW_FILE));
            zip.write("<config/>".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
