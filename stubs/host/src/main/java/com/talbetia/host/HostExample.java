// The host example: a stand-in for the host workbench that starts the plug-in and shows its content.
package com.talbetia.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeSet;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.core.imports.ExtensionImport;
import org.knime.workbench.core.imports.ImportForbiddenException;
import org.knime.workbench.core.imports.NodeImport;
import org.knime.workbench.core.imports.RepoObjectImport;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.localworkspace.LocalWorkspaceContentProviderFactory;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.AbstractContentProviderFactory;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.dnd.DragAndDropUtils;
import org.knime.workbench.explorer.view.preferences.MountSettings;
import org.knime.workbench.osgi.HostFramework;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

import com.talbetia.explorer.server.ExplorerServerActivator;
import com.talbetia.explorer.server.internal.ExampleServerLoginAction;
import com.talbetia.explorer.server.internal.ExplorerCommunityContentProviderFactory;
import com.talbetia.explorer.server.internal.ExplorerExampleServerContentProviderFactory;
import com.talbetia.explorer.server.internal.HubURIImporter;
import com.talbetia.explorer.server.internal.KNIMECommunityHubServerContentProviderFactory;
import com.talbetia.explorer.server.internal.WorkflowHubServerContentProviderFactory;
import com.talbetia.explorer.server.internal.view.actions.ExplorerServerDisconnectOtherServerAction;
import com.talbetia.explorer.server.internal.views.recylebin.RecycleBinView;
import com.talbetia.explorer.server.internal.views.snapshots.SnapshotView;
import com.talbetia.explorer.server.profiles.ProfileSettings;
import com.talbetia.explorer.server.profiles.ProfilesSettingsPage;
import com.talbetia.explorer.server.serverspace.ExplorerServerSpaceContentProviderFactory;
import com.talbetia.explorer.teamspace.TeamSpaceContentProviderFactory;

/**
 * Does the host's part and no more: starts the plug-in, registers its mount types, mounts what the settings name
 * and opens a window with the explorer tree, the plug-in's views, its preference page and its commands.
 * <p>
 * Arguments: settings files (properties) or single settings {@code key=value}. A key {@code mount.<mount ID>} with
 * the value {@code <mount type ID> <content>} mounts a provider; every other key is set as a system property unless
 * it is set already (the addresses the plug-in reads). Without arguments {@code host.properties} in the working
 * directory is read if it exists. The system property {@code host.area} names the folder of the host's workspace
 * and configuration (default: host-example in the temporary folder).
 */
public final class HostExample {

    /** The ID of the snapshot view (as the plug-in opens it). */
    private static final String SNAPSHOT_VIEW_ID = "com.talbetia.explorer.server.views.snapshots";

    /** The ID the host gives the recycle bin view. */
    private static final String RECYCLE_BIN_VIEW_ID = "com.talbetia.explorer.server.views.recyclebin";

    private static final NodeLogger LOGGER = NodeLogger.getLogger(HostExample.class);

    private static final String MOUNT_PREFIX = "mount.";

    /** The system property naming the folder of the host's workspace (preferences) and configuration. */
    private static final String AREA_PROP = "host.area";

    private final Shell m_shell;

    private final HostPage m_page;

    private final ExplorerView m_explorer = new ExplorerView();

    private HostExample(final Display display) {
        m_shell = new Shell(display);
        m_shell.setText("Host example: explorer");
        m_shell.setLayout(new FillLayout());
        m_page = new HostPage(m_shell);
        m_page.addViewType(SNAPSHOT_VIEW_ID, "Snapshots", SnapshotView::new);
        m_page.addViewType(RECYCLE_BIN_VIEW_ID, "Recycle Bin", RecycleBinView::new);
    }

    /**
     * @param args settings files or settings (see the class comment)
     * @throws Exception if the plug-in does not start
     */
    public static void main(final String[] args) throws Exception {
        Properties settings = readSettings(args);
        for (String key : settings.stringPropertyNames()) {
            if (!key.startsWith(MOUNT_PREFIX) && (System.getProperty(key) == null)) {
                System.setProperty(key, settings.getProperty(key));
            }
        }
        Path area = Paths.get(System.getProperty(AREA_PROP, System.getProperty("java.io.tmpdir") + "/host-example"));
        HostFramework.start(area.resolve("workspace"), area.resolve("configuration"));
        Display display = new Display();
        ExplorerServerActivator activator = new ExplorerServerActivator();
        BundleContext context = HostFramework.contextFor(FrameworkUtil.getBundle(ExplorerServerActivator.class));
        // The bundle's activator is created and started by hand here. In an OSGi framework the
        // framework itself creates and starts it when the bundle starts.
        activator.start(context);
        ProfileSettings.getInstance().initializeDefaultPreferences();
        registerMountTypes();
        mount(settings);
        HostExample host = new HostExample(display);
        HostFramework.setWorkbench(new HostWorkbench(host.m_shell, host.m_page).create());
        host.open();
        while (!host.m_shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        for (String mountID : ExplorerMountTable.getAllMountIDs()) {
            ExplorerMountTable.unmount(mountID);
        }
        // The activator is stopped by hand after every mount point is unmounted, where the
        // framework would stop it when the bundle stops.
        activator.stop(context);
        HostFramework.setWorkbench(null);
        display.dispose();
    }

    private static Properties readSettings(final String[] args) throws IOException {
        Properties settings = new Properties();
        List<String> sources = new ArrayList<>(List.of(args));
        if (sources.isEmpty() && Files.isRegularFile(Paths.get("host.properties"))) {
            sources.add("host.properties");
        }
        for (String s : sources) {
            Path file = Paths.get(s);
            if (!s.contains("=") && Files.isRegularFile(file)) {
                try (InputStream in = Files.newInputStream(file)) {
                    settings.load(in);
                }
            } else {
                settings.load(new StringReader(s));
            }
        }
        return settings;
    }

    /** Registers the host's local workspace and every mount type of the plug-in with the explorer. */
    static void registerMountTypes() {
        ExplorerMountTable.registerFactory(new LocalWorkspaceContentProviderFactory());
        ExplorerMountTable.registerFactory(new ExplorerServerSpaceContentProviderFactory());
        ExplorerMountTable.registerFactory(new WorkflowHubServerContentProviderFactory());
        ExplorerMountTable.registerFactory(new KNIMECommunityHubServerContentProviderFactory());
        ExplorerMountTable.registerFactory(new ExplorerExampleServerContentProviderFactory());
        ExplorerMountTable.registerFactory(new ExplorerCommunityContentProviderFactory());
        ExplorerMountTable.registerFactory(new TeamSpaceContentProviderFactory());
    }

    /** Mounts what the settings name and saves them as the explorer's mount points (which the plug-in reads). */
    static void mount(final Properties settings) {
        List<MountSettings> mounts = new ArrayList<>();
        // what is mounted already stays mounted
        ExplorerMountTable.getMountedContent().values().stream()
            .filter(p -> !settings.containsKey(MOUNT_PREFIX + p.getMountID()))
            .forEach(p -> mounts.add(new MountSettings(p)));
        for (String key : new TreeSet<>(settings.stringPropertyNames())) {
            if (!key.startsWith(MOUNT_PREFIX)) {
                continue;
            }
            String mountID = key.substring(MOUNT_PREFIX.length());
            String[] value = settings.getProperty(key).trim().split("\\s+", 2);
            String content = (value.length > 1) ? value[1] : "";
            AbstractContentProviderFactory factory = ExplorerMountTable.getContentProviderFactory(value[0]);
            try {
                if (factory == null) {
                    throw new IllegalArgumentException("unknown mount type " + value[0]);
                }
                AbstractContentProvider provider = factory.createContentProvider(mountID, content);
                if (provider == null) {
                    throw new IllegalArgumentException(factory + " returned no content");
                }
                mounts.add(new MountSettings(provider));
            } catch (RuntimeException e) {
                LOGGER.error("Cannot mount " + mountID + ": " + e.getMessage(), e);
            }
        }
        MountSettings.saveMountSettings(mounts);
    }

    private void open() throws PartInitException {
        Menu bar = new Menu(m_shell, SWT.BAR);
        m_shell.setMenuBar(bar);
        Menu file = menu(bar, "&File");
        item(file, "&New mount point...", () -> new NewMountDialog(m_shell).open());
        item(file, "&Unmount selected", this::unmountSelected);
        item(file, "E&xit", m_shell::close);
        Menu views = menu(bar, "&View");
        item(views, "&Snapshots", () -> showView(SNAPSHOT_VIEW_ID));
        item(views, "&Recycle Bin", () -> showView(RECYCLE_BIN_VIEW_ID));
        Menu window = menu(bar, "&Window");
        item(window, "&Preferences...", this::openPreferences);
        Menu commands = menu(bar, "&Commands");
        item(commands, "Show &examples", this::showExamples);
        item(commands, "Import &hub link...", this::importHubLink);
        item(commands, "&Logout from other servers", this::logoutFromOtherServers);
        item(commands, "Save &template into selected group...", this::saveTemplate);
        m_page.showMainPart(m_explorer, ExplorerView.ID, m_shell);
        m_shell.setSize(600, 700);
        m_shell.open();
    }

    private static Menu menu(final Menu bar, final String text) {
        MenuItem header = new MenuItem(bar, SWT.CASCADE);
        header.setText(text);
        Menu menu = new Menu(bar);
        header.setMenu(menu);
        return menu;
    }

    private void item(final Menu menu, final String text, final Runnable action) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(text);
        item.addListener(SWT.Selection, e -> {
            try {
                action.run();
            } catch (RuntimeException ex) {
                LOGGER.error(text.replace("&", "") + " failed: " + ex.getMessage(), ex);
                MessageDialog.openError(m_shell, "Host example", text.replace("&", "") + " failed:\n" + ex);
            }
        });
    }

    private void showView(final String id) {
        try {
            m_page.showView(id);
        } catch (PartInitException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private void unmountSelected() {
        Object first = ((IStructuredSelection)m_explorer.getViewer().getSelection()).getFirstElement();
        if (first instanceof AbstractContentProvider) {
            ExplorerMountTable.unmount(((AbstractContentProvider)first).getMountID());
        } else {
            MessageDialog.openInformation(m_shell, "Unmount", "Select a mount point.");
        }
    }

    private void openPreferences() {
        ProfilesSettingsPage page = new ProfilesSettingsPage();
        // This passes null where the workbench's preference dialog passes the workbench to init.
        page.init(null);
        page.setTitle("Profiles");
        PreferenceManager manager = new PreferenceManager();
        // Only the plug-in's profiles page is shown, while the workbench's preference dialog lists
        // the pages of every plug-in.
        manager.addToRoot(new PreferenceNode("profiles", page));
        new PreferenceDialog(m_shell, manager).open();
    }

    /**
     * The host's part of a dropped or pasted link: hands it to the plug-in's hub importer and shows what it found (a
     * host would then open the workflow or offer the node's or extension's installation).
     */
    private void importHubLink() {
        InputDialog dialog = new InputDialog(m_shell, "Import hub link",
            "Address of a workflow, component, node or extension on a hub:", "", null);
        if (dialog.open() != Window.OK) {
            return;
        }
        URI uri = URI.create(dialog.getValue().trim());
        HubURIImporter importer = new HubURIImporter();
        Class<?> type = importer.canHandle(uri) ? importer.getEntityImportClass(uri).orElse(null) : null;
        Optional<String> found = Optional.empty();
        try {
            if (type == RepoObjectImport.class) {
                found = importer.createRepoObjectImport(uri)
                    .map(i -> i.getType() + " \"" + i.getName() + "\" (" + i.getKnimeURI() + ")");
            } else if (type == NodeImport.class) {
                found = importer.createNodeImport(uri).map(i -> "Node \"" + i.getNodeName() + "\" of "
                    + i.getFeatureName() + " (update site " + i.getUpdateSiteInfo().getUrl() + ")");
            } else if (type == ExtensionImport.class) {
                found = importer.createExtensionImport(uri).map(
                    i -> "Extension \"" + i.getName() + "\" (update site " + i.getUpdateSiteInfo().getUrl() + ")");
            }
        } catch (ImportForbiddenException e) {
            MessageDialog.openError(m_shell, "Import hub link", e.getMessage());
            return;
        }
        MessageDialog.openInformation(m_shell, "Import hub link", found.orElse("Nothing to import from " + uri));
    }

    /** Runs the plug-in's "show examples" command (it expands the example mount point in the explorer). */
    private void showExamples() {
        new ExampleServerLoginAction().run();
    }

    /**
     * Saves a metanode or component template (a folder as the workflow editor writes it) into the selected group,
     * as the workflow editor's "save as template" does.
     */
    private void saveTemplate() {
        AbstractExplorerFileStore group =
            DragAndDropUtils.getFileStore(m_explorer.getViewer().getStructuredSelection().getFirstElement());
        if ((group == null) || (group.getContentProvider() == null)
            || !AbstractExplorerFileStore.isWorkflowGroup(group)) {
            MessageDialog.openInformation(m_shell, "Save template", "Select a workflow group.");
            return;
        }
        String folder = new DirectoryDialog(m_shell).open();
        if (folder != null) {
            try {
                group.getContentProvider().saveMetaNodeTemplate(new File(folder),
                    group.getChild(new File(folder).getName()));
            } catch (IOException e) {
                MessageDialog.openError(m_shell, "Save template", e.getMessage());
            }
            group.refresh();
        }
    }

    /** Runs the plug-in's "Logout from other servers" action (it asks first). */
    private void logoutFromOtherServers() {
        ExplorerServerDisconnectOtherServerAction action = new ExplorerServerDisconnectOtherServerAction(m_explorer);
        if (action.isEnabled()) {
            action.run();
        } else {
            MessageDialog.openInformation(m_shell, "Logout from other servers", "No server is logged in.");
        }
    }
}
