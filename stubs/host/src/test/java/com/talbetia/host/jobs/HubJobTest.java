// Test of the host example: hub spaces and hub links.
package com.talbetia.host.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;
import org.knime.workbench.core.imports.ExtensionImport;
import org.knime.workbench.core.imports.ImportForbiddenException;
import org.knime.workbench.core.imports.NodeImport;
import org.knime.workbench.core.imports.RepoObjectImport;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.view.ExplorerView;

import com.talbetia.enterprise.client.api.Permission.Right;
import com.talbetia.explorer.server.internal.HubURIImporter;
import com.talbetia.explorer.server.internal.WorkflowHubContentProvider;
import com.talbetia.host.HostFixture;
import com.talbetia.serverstandin.Repository;

/** Spaces created on a hub mount, hub links imported. */
class HubJobTest {

    private static final String HUB = "com.talbetia.explorer.server.knime_hub";

    /** The user the hub's sign-in stand-in approves. */
    private static final String USER = "admin";

    private static WorkflowHubContentProvider mount(final HostFixture host, final String mountID) {
        return (WorkflowHubContentProvider)host.mount(mountID, HUB, USER + "," + host.serverAddress() + "/");
    }

    /** Mounts a hub on the server stand-in (the mount's address) with no spaces yet, signed in. */
    private static WorkflowHubContentProvider mountWithoutSpaces(final HostFixture host, final String mountID)
        throws Exception {
        Repository repo = Repository.get();
        if (repo.find("/Users/" + USER) != null) {
            for (Repository.Item space : repo.children(USER, "/Users/" + USER)) {
                repo.delete(USER, space.m_path, true);
            }
        }
        WorkflowHubContentProvider hub = mount(host, mountID);
        hub.connectAndWaitForRepository(10000);
        assertTrue(hub.getRemoteFileSystem().isAuthenticated());
        assertEquals("No spaces are available. Please", hub.getText(hub.getChildren(hub.getRootStore())[0]));
        return hub;
    }

    /** Selects the element in the explorer, shows the context menu and chooses the item with the given text. */
    private static void choose(final ExplorerView explorer, final Object element, final String text) {
        explorer.getViewer().refresh();
        explorer.getViewer().setSelection(new StructuredSelection(element), true);
        Menu menu = explorer.getViewer().getControl().getMenu();
        menu.notifyListeners(SWT.Show, new Event());
        MenuItem chosen = Arrays.stream(menu.getItems()).filter(i -> text.equals(i.getText())).findFirst()
            .orElseThrow(() -> new AssertionError("No \"" + text + "\" in "
                + Arrays.toString(Arrays.stream(menu.getItems()).map(MenuItem::getText).toArray())));
        chosen.notifyListeners(SWT.Selection, new Event());
        menu.notifyListeners(SWT.Hide, new Event());
    }

    /** Drops the item (dragged in the explorer) onto the mount's root as a copy. */
    private static boolean drop(final ExplorerView explorer, final WorkflowHubContentProvider hub,
        final AbstractExplorerFileStore item) {
        LocalSelectionTransfer.getTransfer().setSelection(new StructuredSelection(item));
        try {
            assertTrue(hub.validateDrop(hub.getRootStore(), DND.DROP_COPY, null));
            return hub.performDrop(explorer, null, hub.getRootStore(), DND.DROP_COPY);
        } finally {
            LocalSelectionTransfer.getTransfer().setSelection(null);
        }
    }

    private static boolean spaceExists(final HostFixture host, final AbstractExplorerFileStore root,
        final String name) {
        return host.runUntil(() -> {
            root.refresh();
            return root.getChild(name).fetchInfo().exists();
        }, 10000);
    }

    @Test
    void createSpaceFromRootMenuHintAndDrop() throws Exception {
        HostFixture host = HostFixture.get();
        WorkflowHubContentProvider hub = mountWithoutSpaces(host, "hub29");
        try {
            ExplorerView explorer = host.explorer();
            AbstractExplorerFileStore root = hub.getRootStore();

            // context menu of the mount's root
            CompletableFuture<String> answered = host.answerDialog("Create Space Dialog", "OK", "Space A", "mine");
            choose(explorer, hub, "Create new Space...");
            answered.get(30, TimeUnit.SECONDS);
            assertTrue(spaceExists(host, root, "Space A"));
            AbstractExplorerFileStore spaceA = root.getChild("Space A");
            assertTrue(spaceA.fetchInfo().isPrivateSpace());
            // the server keeps it private: nobody else may read it
            assertFalse(Repository.get().rights("bob", Repository.get().find("/Users/admin/Space A"))
                .contains(Right.READ));

            // the name of an existing space is refused in the dialog (OK stays disabled)
            CompletableFuture<String> refused = host.answerDialog("Create Space Dialog", "OK", "Space A");
            choose(explorer, hub, "Create new Space...");
            String msg = assertThrows(Exception.class, () -> refused.get(30, TimeUnit.SECONDS)).getMessage();
            assertTrue(msg.contains("\"OK\" is disabled"), msg);

            // a drop of a file onto the root makes a new space with the file's name and copies the file into it
            File data = new File(host.newFolder(), "data.txt");
            Files.writeString(data.toPath(), "hub data");
            Repository.get().store(USER, "/Users/admin/Space A/data.txt", Repository.Kind.DATA, data);
            root.refresh();
            AbstractExplorerFileStore file = spaceA.getChild("data.txt");
            answered = host.answerDialog("Create Space Dialog", "OK");
            assertTrue(drop(explorer, hub, file));
            assertTrue(answered.get(30, TimeUnit.SECONDS).contains("Create new Space with content"));
            assertTrue(spaceExists(host, root, "data.txt"));
            assertTrue(host.runUntil(() -> Repository.get().find("/Users/admin/data.txt/data.txt") != null, 10000));

            // a single workflow group dropped onto the root: its content goes straight into the new space
            Files.writeString(data.toPath(), "in a group"); // the stand-in took the first file
            Repository.get().store(USER, "/Users/admin/Space A/group/in.txt", Repository.Kind.DATA, data);
            root.refresh();
            answered = host.answerDialog("Create Space Dialog", "OK", "Space C");
            assertTrue(drop(explorer, hub, spaceA.getChild("group")));
            answered.get(30, TimeUnit.SECONDS);
            assertTrue(host.runUntil(() -> Repository.get().find("/Users/admin/Space C/in.txt") != null, 10000));
            assertEquals(null, Repository.get().find("/Users/admin/Space C/group"));

            // cancelled, nothing is created or copied
            answered = host.answerDialog("Create Space Dialog", "Cancel", "Space D");
            assertFalse(drop(explorer, hub, file));
            answered.get(30, TimeUnit.SECONDS);
            assertEquals(null, Repository.get().find("/Users/admin/Space D"));
        } finally {
            ExplorerMountTable.unmount("hub29");
        }
    }

    @Test
    void createSpaceFromEmptyRootHint() throws Exception {
        HostFixture host = HostFixture.get();
        WorkflowHubContentProvider hub = mountWithoutSpaces(host, "hub29b");
        try {
            ExplorerView explorer = host.explorer();
            explorer.getViewer().refresh();
            explorer.getViewer().expandToLevel(hub, 1);
            Tree tree = explorer.getViewer().getTree();
            TreeItem mount = Arrays.stream(tree.getItems()).filter(i -> i.getData() == hub).findFirst().get();
            TreeItem hint = mount.getItem(0);
            assertEquals("No spaces are available. Please", hint.getText());

            // the hint's context menu offers the same dialog (cancelled here)
            CompletableFuture<String> cancelled = host.answerDialog("Create Space Dialog", "Cancel");
            choose(explorer, hint.getData(), "Create new Space...");
            assertTrue(cancelled.get(30, TimeUnit.SECONDS).contains(" in \"hub29b\""));

            explorer.getViewer().expandToLevel(hub, 1);
            hint = mount.getItem(0);
            tree.setSelection(hint);
            CompletableFuture<String> answered = host.answerDialog("Create Space Dialog", "OK", "Space B");
            Event doubleClick = new Event();
            doubleClick.item = hint;
            tree.notifyListeners(SWT.DefaultSelection, doubleClick);
            answered.get(30, TimeUnit.SECONDS);
            assertTrue(spaceExists(host, hub.getRootStore(), "Space B"));
        } finally {
            ExplorerMountTable.unmount("hub29b");
        }
    }

    @Test
    void importWorkflowFromHubLink() throws Exception {
        HostFixture host = HostFixture.get();
        HubURIImporter importer = new HubURIImporter();
        URI link = URI.create(host.serverAddress() + "/" + USER + "/spaces/Links/latest/wf");

        // no hub mounted: only links to the public hub are taken; the importer offers to mount it, declined
        URI publicLink = URI.create("https://hub.example/" + USER + "/spaces/Links/latest/wf");
        assertFalse(importer.canHandle(link));
        assertTrue(importer.canHandle(publicLink));
        CompletableFuture<String> asked = host.answerDialog("Mount KNIME Hub", "No");
        assertEquals(Optional.empty(), importer.createRepoObjectImport(publicLink));
        assertTrue(asked.get(30, TimeUnit.SECONDS).contains("Do you want to mount it?"));

        // a workflow in a private space
        byte[] zip = "workflow zip".getBytes();
        File content = new File(host.newFolder(), "wf.knwf");
        Files.write(content.toPath(), zip);
        Repository repo = Repository.get();
        repo.createGroup(USER, "/Users/admin/Links");
        repo.setPermissions(USER, "/Users/admin/Links", new Repository.Perms(), null, false);
        repo.store(USER, "/Users/admin/Links/wf", Repository.Kind.WORKFLOW, content);

        WorkflowHubContentProvider hub = mount(host, "hub30");
        try {
            assertTrue(importer.canHandle(link));
            assertEquals(Optional.of(RepoObjectImport.class), importer.getEntityImportClass(link));

            // an item in a public space is read without signing in (no question asked)
            File open = new File(host.newFolder(), "open.txt");
            Files.writeString(open.toPath(), "open data");
            repo.createGroup(USER, "/Users/admin/Open");
            Repository.Perms world = new Repository.Perms();
            world.m_world = EnumSet.of(Right.READ);
            repo.setPermissions(USER, "/Users/admin/Open", world, null, false);
            repo.store(USER, "/Users/admin/Open/open.txt", Repository.Kind.DATA, open);
            RepoObjectImport openImport = importer
                .createRepoObjectImport(URI.create(host.serverAddress() + "/" + USER + "/spaces/Open/latest/open.txt"))
                .get();
            assertEquals(RepoObjectImport.RepoObjectType.Data, openImport.getType());
            assertFalse(hub.getRemoteFileSystem().isAuthenticated());

            // not signed in: the hub forbids it; the user declines to log in
            asked = host.answerDialog("Import not allowed", "No");
            ImportForbiddenException e =
                assertThrows(ImportForbiddenException.class, () -> importer.createRepoObjectImport(link));
            assertEquals("Not allowed. Please log into the KNIME Hub.", e.getMessage());
            asked.get(30, TimeUnit.SECONDS);

            // asked again, the user logs in; the importer waits for the repository and retries
            asked = host.answerDialog("Import not allowed", "Yes");
            RepoObjectImport imported = importer.createRepoObjectImport(link).get();
            asked.get(30, TimeUnit.SECONDS);
            assertTrue(hub.getRemoteFileSystem().isAuthenticated());
            assertEquals(RepoObjectImport.RepoObjectType.Workflow, imported.getType());
            assertEquals("wf", imported.getName());
            assertEquals(URI.create("knime://hub30/Users/admin/Links/wf"), imported.getKnimeURI());
            HttpURLConnection connection = imported.getData();
            try (InputStream in = connection.getInputStream()) {
                assertArrayEquals(zip, in.readAllBytes());
            }

            // an unknown link imports nothing
            assertEquals(Optional.empty(), importer
                .createRepoObjectImport(URI.create(host.serverAddress() + "/" + USER + "/spaces/Links/latest/no")));
        } finally {
            ExplorerMountTable.unmount("hub30");
        }
    }

    @Test
    void importNodeAndExtensionFromHubLinks() throws Exception {
        HostFixture host = HostFixture.get();
        File nodes = new File(host.repository(), "nodes");
        File extensions = new File(host.repository(), "extensions");
        nodes.mkdirs();
        extensions.mkdirs();
        String site = "{\"trusted\":true,\"version\":\"1.0.0\",\"url\":\"http://127.0.0.1/site\",\"name\":\"Site\"}";
        Files.writeString(new File(nodes, "org.example.FilterFactory.json").toPath(),
            "{\"factoryName\":\"org.example.FilterFactory:dyn\",\"title\":\"Filter\",\"bundleInformation\":"
                + "{\"featureSymbolicName\":\"org.example.feature\",\"featureName\":\"Examples\"},"
                + "\"additionalSiteInformation\":" + site + "}");
        Files.writeString(new File(extensions, "org.example.feature.json").toPath(),
            "{\"symbolicName\":\"org.example.feature\",\"name\":\"Examples\",\"updateSite\":" + site + "}");
        HubURIImporter importer = new HubURIImporter();
        String web = host.serverAddress() + "/" + USER + "/extensions/org.example.feature";
        URI nodeLink = URI.create(web + "/latest/org.example.FilterFactory");
        URI extensionLink = URI.create(web + "/latest");

        mount(host, "hub30b");
        try {
            assertTrue(importer.canHandle(nodeLink));
            assertEquals(Optional.of(NodeImport.class), importer.getEntityImportClass(nodeLink));
            NodeImport node = importer.createNodeImport(nodeLink).get();
            assertEquals("Filter", node.getNodeName());
            assertEquals("org.example.FilterFactory", node.getCanonicalNodeFactory());
            assertTrue(node.isDynamicNode());
            assertEquals("org.example.feature", node.getFeatureSymbolicName());
            assertEquals("http://127.0.0.1/site", node.getUpdateSiteInfo().getUrl());

            assertEquals(Optional.of(ExtensionImport.class), importer.getEntityImportClass(extensionLink));
            ExtensionImport extension = importer.createExtensionImport(extensionLink).get();
            assertEquals("org.example.feature", extension.getSymbolicName());
            assertEquals("Examples", extension.getName());
            assertTrue(extension.getUpdateSiteInfo().isTrusted());

            // a node the hub does not know imports nothing
            assertEquals(Optional.empty(), importer.createNodeImport(URI.create(web + "/latest/org.example.No")));
        } finally {
            ExplorerMountTable.unmount("hub30b");
        }
    }
}
