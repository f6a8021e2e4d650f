// Test of the host example: snapshots and the recycle bin.
package com.talbetia.host.jobs;

import static com.talbetia.host.jobs.JobUi.WAIT;
import static com.talbetia.host.jobs.JobUi.find;
import static com.talbetia.host.jobs.JobUi.get;
import static com.talbetia.host.jobs.JobUi.http;
import static com.talbetia.host.jobs.JobUi.mount;
import static com.talbetia.host.jobs.JobUi.press;
import static com.talbetia.host.jobs.JobUi.runMenu;
import static com.talbetia.host.jobs.JobUi.select;
import static com.talbetia.host.jobs.JobUi.shell;
import static com.talbetia.host.jobs.JobUi.watchdog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.localworkspace.LocalWorkspaceContentProviderFactory;
import org.knime.workbench.explorer.view.ExplorerView;

import com.talbetia.explorer.server.ExplorerServerContentProvider;
import com.talbetia.host.HostFixture;

/**
 * On a server mount over REST and over EJB, driven through the explorer's context menu and the two
 * views: create a snapshot, list it in the history view, download it, replace the item with it, delete it; list the
 * recycle bin, show a deleted group's content, restore an item under a new name where the old one is taken and
 * delete items permanently.
 */
class SnapshotsAndRecycleBinJobTest {

    private static final String SNAPSHOT_VIEW = "com.talbetia.explorer.server.views.snapshots";

    private static final String RECYCLE_BIN_VIEW = "com.talbetia.explorer.server.views.recyclebin";

    @ParameterizedTest
    @ValueSource(strings = {"rest", "ejb"})
    void createListDownloadReplaceAndDeleteSnapshots(final String kind) throws Exception {
        HostFixture host = HostFixture.get();
        AtomicBoolean done = watchdog(host);
        String group = "/Snap-" + kind;
        http(host, "PUT", group, null, null);
        http(host, "PUT", group + "/data.txt:data", "first", "application/octet-stream");
        String mountID = "snap" + kind;
        ExplorerServerContentProvider provider = mount(host, mountID, kind);
        File local = host.newFolder();
        ExplorerMountTable.mount(new LocalWorkspaceContentProviderFactory().createContentProvider("snaplocal" + kind,
            local.getAbsolutePath()));
        try {
            ExplorerView explorer = host.explorer();
            select(host, explorer, provider, group + "/data.txt");

            // create a snapshot with a comment
            host.answerDialog("Create snapshot", "OK", "the first version");
            CompletableFuture<String> success = host.answerDialog("Success", "OK");
            runMenu(explorer, "Create snapshot");
            assertTrue(host.runUntil(success::isDone, WAIT));
            assertTrue(success.get().contains(group + "/data.txt/"), success.get());

            // the history view lists it (date, creator, comment)
            runMenu(explorer, "Show history");
            ViewPart view = (ViewPart)findView(SNAPSHOT_VIEW);
            assertNotNull(view);
            Tree tree = find(view.getSite().getShell(), Tree.class).get(0);
            assertTrue(host.runUntil(() -> tree.getItemCount() == 1, WAIT), "snapshots: " + tree.getItemCount());
            assertEquals("Snapshots for " + group + "/data.txt", view.getContentDescription());
            assertEquals("admin", tree.getItem(0).getText(1));
            assertEquals("the first version", tree.getItem(0).getText(2));

            // download it into the local workspace as "<name> @ <snapshot>"
            selectRow(host, tree);
            answerTreeDialog(host, "Download snapshot(s)");
            toolbarAction(view, "Download snapshot").run();
            assertTrue(host.runUntil(() -> {
                File[] files = local.listFiles((d, n) -> n.startsWith("data.txt @ "));
                return (files != null) && (files.length == 1) && read(files[0]).equals("first");
            }, WAIT), "local: " + List.of(local.list()));

            // replace the changed item with the snapshot
            http(host, "PUT", group + "/data.txt:data", "second", "application/octet-stream");
            selectRow(host, tree);
            host.answerDialog("Replace item", "Yes");
            success = host.answerDialog("Success", "OK");
            toolbarAction(view, "Replace item with selected snapshot").run();
            assertTrue(host.runUntil(success::isDone, WAIT));
            assertEquals("first", http(host, "GET", group + "/data.txt:data", null, null));

            // delete the snapshot: it vanishes from the server and the view
            selectRow(host, tree);
            host.answerDialog("Delete snaphot", "Yes");
            toolbarAction(view, "Delete the selected snapshots").run();
            assertTrue(host.runUntil(() -> !get(host, group + "/data.txt:snapshots").contains("the first version"),
                WAIT));
            assertTrue(host.runUntil(() -> tree.getItemCount() == 0, WAIT), "snapshots: " + tree.getItemCount());
            closeWhenIdle(host, view);
        } finally {
            done.set(true);
            ExplorerMountTable.unmount(mountID);
            ExplorerMountTable.unmount("snaplocal" + kind);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"rest", "ejb"})
    void showRestoreAndPurgeTheRecycleBin(final String kind) throws Exception {
        HostFixture host = HostFixture.get();
        AtomicBoolean done = watchdog(host);
        String top = "/Bin-" + kind;
        http(host, "PUT", top, null, null);
        http(host, "PUT", top + "/Gone", null, null);
        http(host, "PUT", top + "/Gone/inner.txt:data", "inner", "application/octet-stream");
        http(host, "PUT", top + "/old.txt:data", "old", "application/octet-stream");
        http(host, "DELETE", top + "/Gone", null, null);
        http(host, "DELETE", top + "/old.txt", null, null);
        // another item now takes the deleted file's name
        http(host, "PUT", top + "/old.txt:data", "newer", "application/octet-stream");
        String mountID = "bin" + kind;
        ExplorerServerContentProvider provider = mount(host, mountID, kind);
        try {
            ExplorerView explorer = host.explorer();

            // the view opens on the mount selected in the explorer and lists its bin once its jobs are done
            select(host, explorer, provider, null);
            ViewPart view = (ViewPart)PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
                .showView(RECYCLE_BIN_VIEW);
            Table table = find(view.getSite().getShell(), Table.class).get(0);
            assertTrue(host.runUntil(() -> Job.getJobManager().isIdle(), WAIT));
            assertTrue(rows(table).contains("Gone|Workflow Group|" + top) && rows(table)
                .contains("old.txt|Data File|" + top), "bin: " + rows(table));
            assertEquals(mountID, view.getContentDescription());

            // a deleted group's content
            selectRow(table, "Gone", top);
            CompletableFuture<String> content = answerAndRead(host, "Content of Gone", "Close");
            toolbarAction(view, "Show group content").run();
            assertTrue(host.runUntil(content::isDone, WAIT));
            assertTrue(content.get().contains("inner.txt"), content.get());

            // restore the file under a new name, since its old name is taken
            selectRow(table, "old.txt", top);
            host.answerDialog("Restore deleted item(s)", "OK", "restored.txt");
            toolbarAction(view, "Restore selected item").run();
            assertTrue(host.runUntil(() -> !rows(table).contains("old.txt|Data File|" + top), WAIT), "bin: " + rows(table));
            assertEquals("old", http(host, "GET", top + "/restored.txt:data", null, null));
            assertEquals("newer", http(host, "GET", top + "/old.txt:data", null, null));

            // delete the group permanently
            selectRow(table, "Gone", top);
            CompletableFuture<String> confirm = host.answerDialog("Please confirm permanent deletion", "OK");
            toolbarAction(view, "Delete selected items permanently").run();
            assertTrue(host.runUntil(() -> confirm.isDone() && !rows(table).contains("Gone|Workflow Group|" + top), WAIT),
                "bin: " + rows(table));
            assertFalse(http(host, "GET", "/v4/trash", null, null).contains(top + "/Gone"));

            // logging out empties the view
            provider.disconnect();
            assertTrue(host.runUntil(() -> table.getItemCount() == 0, WAIT), "bin: " + rows(table));
            closeWhenIdle(host, view);
        } finally {
            done.set(true);
            ExplorerMountTable.unmount(mountID);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"rest", "ejb"})
    void restoreOntoATakenName(final String kind) throws Exception {
        HostFixture host = HostFixture.get();
        AtomicBoolean done = watchdog(host);
        String top = "/Taken-" + kind;
        http(host, "PUT", top, null, null);
        http(host, "PUT", top + "/a.txt:data", "old a", "application/octet-stream");
        http(host, "PUT", top + "/b.txt:data", "old b", "application/octet-stream");
        http(host, "DELETE", top + "/a.txt", null, null);
        http(host, "DELETE", top + "/b.txt", null, null);
        // a group now has the one file's name, another file the other's
        http(host, "PUT", top + "/a.txt", null, null);
        http(host, "PUT", top + "/b.txt:data", "new b", "application/octet-stream");
        String mountID = "taken" + kind;
        ExplorerServerContentProvider provider = mount(host, mountID, kind);
        try {
            ExplorerView explorer = host.explorer();
            ViewPart view = (ViewPart)PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
                .showView(RECYCLE_BIN_VIEW);
            Table table = find(view.getSite().getShell(), Table.class).get(0);
            select(host, explorer, provider, null);
            assertTrue(host.runUntil(() -> rows(table).contains("b.txt|Data File|" + top), WAIT), "bin: " + rows(table));

            // a file does not replace a group
            selectRow(table, "a.txt", top);
            host.answerDialog("Restore deleted item(s)", "OK");
            CompletableFuture<String> refused = host.answerDialog("Can't overwrite items of different types", "OK");
            toolbarAction(view, "Restore selected item").run();
            assertTrue(host.runUntil(refused::isDone, WAIT));
            refused.get();
            assertTrue(http(host, "GET", top + "/a.txt", null, null).contains("WorkflowGroup"));
            assertTrue(rows(table).contains("a.txt|Data File|" + top), "bin: " + rows(table));

            // a file replaces a file once the user agrees
            selectRow(table, "b.txt", top);
            host.answerDialog("Restore deleted item(s)", "OK");
            CompletableFuture<String> asked = host.answerDialog("Overwrite existing file?", "Yes");
            toolbarAction(view, "Restore selected item").run();
            assertTrue(host.runUntil(() -> asked.isDone() && !rows(table).contains("b.txt|Data File|" + top), WAIT),
                "bin: " + rows(table));
            assertEquals("old b", http(host, "GET", top + "/b.txt:data", null, null));
            toolbarAction(view, "Refresh the recycle bin").run(); // and closed while it refreshes
            view.getSite().getShell().close();

            // the closed view is no longer told of deletions in the explorer
            select(host, explorer, provider, top + "/b.txt");
            CompletableFuture<String> deleted = host.answerDialog("Confirm Deletion", "Delete");
            runMenu(explorer, "Delete...");
            assertTrue(host.runUntil(() -> deleted.isDone() && get(host, "/v4/trash").contains(top + "/b.txt")
                && Job.getJobManager().isIdle(), WAIT));
        } finally {
            done.set(true);
            ExplorerMountTable.unmount(mountID);
        }
    }

    /** Closes the view once its jobs are done (a job still refreshing it would find it disposed). */
    private static void closeWhenIdle(final HostFixture host, final ViewPart view) {
        assertTrue(host.runUntil(() -> Job.getJobManager().isIdle(), WAIT));
        view.getSite().getShell().close();
    }

    private static IViewPart findView(final String id) {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(id);
    }

    private static IAction toolbarAction(final ViewPart view, final String text) {
        for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems()) {
            if (item instanceof ActionContributionItem) {
                IAction action = ((ActionContributionItem)item).getAction();
                if (text.equals(action.getText()) || text.equals(action.getDescription())) {
                    return action;
                }
            }
        }
        throw new AssertionError("No tool bar action \"" + text + "\"");
    }

    /**
     * Selects the first row of the tree as a click does, again if a refresh of the view (after a change on the
     * server) drops the selection, until it has stayed for longer than the explorer's update interval.
     */
    private static void selectRow(final HostFixture host, final Tree tree) {
        long[] since = {0};
        assertTrue(host.runUntil(() -> {
            if (tree.getItemCount() == 0) {
                return false;
            }
            if (tree.getSelectionCount() == 0) {
                tree.setSelection(tree.getItem(0));
                Event e = new Event();
                e.item = tree.getItem(0);
                tree.notifyListeners(SWT.Selection, e);
                since[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - since[0] > 2500;
        }, WAIT), "nothing to select");
    }

    /** Selects the row with the given name and original location as a click does. */
    private static void selectRow(final Table table, final String name, final String location) {
        for (int i = 0; i < table.getItemCount(); i++) {
            if (table.getItem(i).getText(0).equals(name) && table.getItem(i).getText(2).equals(location)) {
                table.setSelection(i);
                Event e = new Event();
                e.item = table.getItem(i);
                table.notifyListeners(SWT.Selection, e);
                return;
            }
        }
        throw new AssertionError("No row " + name + " in " + rows(table));
    }

    private static List<String> rows(final Table table) {
        List<String> rows = new ArrayList<>();
        for (TableItem item : table.getItems()) {
            rows.add(item.getText(0) + "|" + item.getText(1) + "|" + item.getText(2));
        }
        return rows;
    }

    /** Answers the next dialog with a tree: selects its first item and presses the button. */
    private static void answerTreeDialog(final HostFixture host, final String title) {
        Display display = host.display();
        long end = System.currentTimeMillis() + WAIT;
        display.timerExec(100, new Runnable() {
            @Override
            public void run() {
                Shell shell = shell(display, title);
                if (shell != null) {
                    Tree tree = find(shell, Tree.class).get(0);
                    tree.setSelection(tree.getItem(0));
                    Event e = new Event();
                    e.item = tree.getItem(0);
                    tree.notifyListeners(SWT.Selection, e);
                    press(shell, "OK");
                } else if (System.currentTimeMillis() < end) {
                    display.timerExec(100, this);
                }
            }
        });
    }

    /** Answers the next dialog with the given title, reading the texts of all its controls first. */
    private static CompletableFuture<String> answerAndRead(final HostFixture host, final String title,
        final String button) {
        Display display = host.display();
        CompletableFuture<String> read = new CompletableFuture<>();
        long end = System.currentTimeMillis() + WAIT;
        display.timerExec(100, new Runnable() {
            @Override
            public void run() {
                Shell shell = shell(display, title);
                if (shell != null) {
                    StringBuilder text = new StringBuilder();
                    for (Tree t : find(shell, Tree.class)) {
                        appendItems(t.getItems(), "", text);
                    }
                    press(shell, button);
                    read.complete(text.toString());
                } else if (System.currentTimeMillis() < end) {
                    display.timerExec(100, this);
                } else {
                    read.completeExceptionally(new IllegalStateException("No dialog " + title));
                }
            }
        });
        return read;
    }

    private static void appendItems(final TreeItem[] items, final String indent, final StringBuilder text) {
        for (TreeItem item : items) {
            text.append(indent).append(item.getText()).append('\n');
            appendItems(item.getItems(), indent + "  ", text);
        }
    }

    private static String read(final File file) {
        try {
            return Files.readString(file.toPath());
        } catch (Exception e) {
            return "";
        }
    }

}
