// The host example's start for tests: a stand-in for the host workbench that starts the plug-in once per JVM.
package com.talbetia.host;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PartInitException;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.osgi.HostFramework;
import org.osgi.framework.FrameworkUtil;

import com.talbetia.explorer.server.ExplorerServerActivator;
import com.talbetia.explorer.server.internal.views.recylebin.RecycleBinView;
import com.talbetia.explorer.server.internal.views.snapshots.SnapshotView;
import com.talbetia.explorer.server.profiles.ProfileSettings;
import com.talbetia.serverstandin.StandInServer;

/**
 * Starts, once per JVM and on the calling (test) thread, what the host example starts: the host's framework with
 * temporary folders, the display, the plug-in's activator, the profile defaults and the mount types; and the server
 * stand-in on a free loopback port with a temporary repository. Offers mounting as the host example does, running
 * the event loop until a condition holds and answering the next modal dialog.
 */
public final class HostFixture {

    private static HostFixture s_instance;

    private final Path m_folder;

    private final Display m_display;

    private final StandInServer m_server;

    private ExplorerView m_explorer;

    private HostFixture() throws Exception {
        m_folder = Files.createTempDirectory("host-fixture");
        System.setProperty("workbench.home", m_folder.resolve("home").toString());
        HostFramework.start(m_folder.resolve("workspace"), m_folder.resolve("configuration"));
        m_display = Display.getDefault();
        new ExplorerServerActivator()
            .start(HostFramework.contextFor(FrameworkUtil.getBundle(ExplorerServerActivator.class)));
        ProfileSettings.getInstance().initializeDefaultPreferences();
        m_server = new StandInServer(0, m_folder.resolve("repository").toFile());
        String address = "http://127.0.0.1:" + m_server.getPort();
        System.setProperty("com.talbetia.server.server_address", address + "/tomee/ejb");
        System.setProperty("com.talbetia.server.community_server_address", address + "/tomee/ejb");
        System.setProperty("com.talbetia.server.example_server_address", "127.0.0.1");
        System.setProperty("com.talbetia.server.example_server_port", Integer.toString(m_server.getPort()));
        System.setProperty("com.talbetia.server.workflow_hub_address", address + "/");
        HostExample.registerMountTypes();
    }

    /**
     * @return the fixture, started on the first call (which must come from the thread that runs the tests)
     * @throws Exception if the plug-in or the server stand-in does not start
     */
    public static synchronized HostFixture get() throws Exception {
        if (s_instance == null) {
            s_instance = new HostFixture();
        }
        return s_instance;
    }

    /** @return the display (of the test thread) */
    public Display display() {
        return m_display;
    }

    /**
     * @return a new empty temporary folder
     * @throws Exception if it cannot be made
     */
    public File newFolder() throws Exception {
        return Files.createTempDirectory(m_folder, "folder").toFile();
    }

    /** @return the repository folder of the server stand-in */
    public File repository() {
        return m_folder.resolve("repository").toFile();
    }

    /** @return the server stand-in's address, "http://127.0.0.1:&lt;port&gt;" */
    public String serverAddress() {
        return "http://127.0.0.1:" + m_server.getPort();
    }

    /**
     * Mounts as the host example mounts what its settings name.
     *
     * @param mountID the mount ID
     * @param typeID the mount type's ID
     * @param content what the provider's saveState() returns
     * @return the mounted provider
     */
    public AbstractContentProvider mount(final String mountID, final String typeID, final String content) {
        Properties settings = new Properties();
        settings.setProperty("mount." + mountID, typeID + " " + content);
        HostExample.mount(settings);
        AbstractContentProvider provider = ExplorerMountTable.getMountedContent().get(mountID);
        if (provider == null) {
            throw new IllegalStateException("Could not mount " + mountID + " (see the log)");
        }
        return provider;
    }

    /**
     * @return the explorer view in an open window of its own, as the host example shows it, with the host example's
     *         workbench (opened on the first call)
     * @throws PartInitException if the view does not open
     */
    public ExplorerView explorer() throws PartInitException {
        if (m_explorer == null) {
            Shell shell = new Shell(m_display);
            shell.setText("Host fixture: explorer");
            shell.setLayout(new FillLayout());
            m_explorer = new ExplorerView();
            HostPage page = new HostPage(shell);
            page.addViewType("com.talbetia.explorer.server.views.snapshots", "Snapshots", SnapshotView::new);
            page.addViewType("com.talbetia.explorer.server.views.recyclebin", "Recycle Bin", RecycleBinView::new);
            page.showMainPart(m_explorer, ExplorerView.ID, shell);
            HostFramework.setWorkbench(new HostWorkbench(shell, page).create());
            shell.setSize(600, 700);
            shell.open();
        }
        return m_explorer;
    }

    /**
     * Opens the host example's File &gt; New mount point... dialog over the explorer's window and returns while it is
     * open.
     *
     * @return the dialog's shell
     * @throws PartInitException if the explorer view does not open
     */
    public Shell newMountPoint() throws PartInitException {
        NewMountDialog dialog = new NewMountDialog(explorer().getViewer().getControl().getShell());
        dialog.setBlockOnOpen(false);
        dialog.open();
        return dialog.getShell();
    }

    /**
     * Runs the event loop until the condition holds or the time is up.
     *
     * @param condition the condition, checked on the display thread
     * @param timeoutMillis the time to wait at most
     * @return whether the condition holds
     */
    public boolean runUntil(final BooleanSupplier condition, final long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        m_display.timerExec(50, () -> { }); // wakes the loop at least once
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            if (!m_display.readAndDispatch()) {
                m_display.timerExec(50, () -> { });
                m_display.sleep();
            }
        }
        return true;
    }

    /**
     * Answers the next dialog with the given title (shown within 30 s) from the event loop: sets its text fields in
     * widget order (a null value leaves a field as it is) and presses the button with the given label.
     *
     * @param title the dialog's title
     * @param button the label of the button to press (mnemonics ignored)
     * @param texts the values of the dialog's text fields
     * @return completes with the texts of the dialog's labels once the button was pressed
     */
    public CompletableFuture<String> answerDialog(final String title, final String button, final String... texts) {
        CompletableFuture<String> answered = new CompletableFuture<>();
        long end = System.currentTimeMillis() + 30000;
        m_display.timerExec(100, new Runnable() {
            @Override
            public void run() {
                for (Shell shell : m_display.getShells()) {
                    if (!shell.isDisposed() && shell.isVisible() && title.equals(shell.getText())) {
                        answer(shell, button, texts, answered);
                        return;
                    }
                }
                if (System.currentTimeMillis() > end) {
                    answered.completeExceptionally(new IllegalStateException("No dialog \"" + title + "\""));
                } else {
                    m_display.timerExec(100, this);
                }
            }
        });
        return answered;
    }

    private static void answer(final Shell shell, final String button, final String[] texts,
        final CompletableFuture<String> answered) {
        List<Control> controls = new ArrayList<>();
        collect(shell, controls);
        StringBuilder labels = new StringBuilder();
        int t = 0;
        Button press = null;
        for (Control c : controls) {
            if ((c instanceof Text) && (t < texts.length)) {
                if (texts[t] != null) {
                    ((Text)c).setText(texts[t]);
                }
                t++;
            } else if (c instanceof Label) {
                labels.append(((Label)c).getText()).append('\n');
            } else if ((c instanceof Button) && button.equals(((Button)c).getText().replace("&", ""))) {
                press = (Button)c;
            }
        }
        if (press == null) {
            answered.completeExceptionally(new IllegalStateException("No button \"" + button + "\" in "
                + shell.getText()));
            shell.close();
            return;
        }
        if (!press.isEnabled()) {
            answered.completeExceptionally(new IllegalStateException("\"" + button + "\" is disabled in "
                + shell.getText() + ": " + labels));
            shell.close();
            return;
        }
        press.notifyListeners(SWT.Selection, null);
        answered.complete(labels.toString());
    }

    private static void collect(final Control control, final List<Control> into) {
        into.add(control);
        if (control instanceof Composite) {
            for (Control child : ((Composite)control).getChildren()) {
                collect(child, into);
            }
        }
    }
}
