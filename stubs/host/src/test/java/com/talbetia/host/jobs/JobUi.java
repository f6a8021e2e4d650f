// Test of the host example: what the job tests do as a user does (context menu, dialogs, the server's REST calls).
package com.talbetia.host.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Predicate;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;
import org.knime.workbench.explorer.view.ContentObject;
import org.knime.workbench.explorer.view.ExplorerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talbetia.explorer.server.ExplorerServerContentProvider;
import com.talbetia.host.HostFixture;

/** What the job tests do as a user does: the explorer's context menu, dialogs, and REST calls to the stand-in. */
final class JobUi {

    static final long WAIT = 20000;

    private JobUi() {
    }

    /** Mounts the stand-in as a server mount over REST or EJB and logs in as admin through the login dialog. */
    static ExplorerServerContentProvider mount(final HostFixture host, final String mountID,
        final String kind) throws PartInitException {
        return mount(host, mountID, kind, "admin");
    }

    /** Mounts the stand-in as a server mount over REST or EJB and logs in as the user (password = name). */
    static ExplorerServerContentProvider mount(final HostFixture host, final String mountID, final String kind,
        final String user) throws PartInitException {
        host.explorer(); // the window is open before a user logs in
        String content = "rest".equals(kind) ? (host.serverAddress() + ";" + user + ";false;/rest;true;Credentials")
            : (host.serverAddress() + "/tomee/ejb;" + user + ";false;/rest");
        ExplorerServerContentProvider provider =
            (ExplorerServerContentProvider)host.mount(mountID, "com.talbetia.explorer.server", content);
        host.answerDialog("Server Login Information", "OK", null, user, user);
        if (!"rest".equals(kind)) {
            // keep the EJB connection when offered to move to REST
            host.answerDialog("Warning \u2013 Update connection method from EJB to REST", "Cancel");
        }
        assertTrue(provider.login(null));
        return provider;
    }

    /** Selects the item of the mount in the explorer as a click does (the mount itself for a null path). */
    static void select(final HostFixture host, final ExplorerView explorer,
        final ExplorerServerContentProvider provider, final String path) {
        Object item = (path == null) ? provider : ContentObject.forFile(provider.getFileStore(path));
        // the refreshes the explorer has queued (after mounting) come first
        while (host.display().readAndDispatch()) {
            // dispatches what is pending
        }
        explorer.getViewer().refresh();
        assertTrue(host.runUntil(() -> {
            explorer.getViewer().setSelection(new StructuredSelection(item), true);
            return !explorer.getViewer().getSelection().isEmpty();
        }, WAIT), "cannot select " + path);
    }

    /**
     * Shows the explorer's context menu (as a right-click does) and clicks the entry with the given text, opening
     * the submenus named before it.
     */
    static void runMenu(final ExplorerView explorer, final String... path) {
        Menu top = explorer.getViewer().getControl().getMenu();
        Menu menu = top;
        try {
            for (int i = 0; i < path.length; i++) {
                menu.notifyListeners(SWT.Show, new Event());
                List<String> texts = new ArrayList<>();
                MenuItem found = null;
                for (MenuItem item : menu.getItems()) {
                    String t = item.getText().replace("&", "").split("\t")[0];
                    texts.add(t);
                    if (t.equals(path[i])) {
                        found = item;
                    }
                }
                if (found == null) {
                    throw new AssertionError("No menu entry \"" + path[i] + "\" in " + texts);
                }
                assertTrue(found.isEnabled(), path[i] + " is disabled");
                if (i < path.length - 1) {
                    menu = found.getMenu();
                } else {
                    found.notifyListeners(SWT.Selection, new Event());
                }
            }
        } finally {
            top.notifyListeners(SWT.Hide, new Event());
        }
    }

    /**
     * Acts on the next dialog with the given title (shown within the wait time) once it is ready; a dialog that does
     * not get ready in time is closed.
     *
     * @return completes with what the action returns
     */
    static <T> CompletableFuture<T> onDialog(final HostFixture host, final String title, final Predicate<Shell> ready,
        final Function<Shell, T> act) {
        Display display = host.display();
        CompletableFuture<T> done = new CompletableFuture<>();
        long end = System.currentTimeMillis() + WAIT;
        display.timerExec(100, new Runnable() {
            @Override
            public void run() {
                Shell shell = shell(display, title);
                if ((shell != null) && ready.test(shell)) {
                    try {
                        done.complete(act.apply(shell));
                    } catch (RuntimeException | AssertionError e) {
                        done.completeExceptionally(e);
                        shell.close();
                    }
                } else if (System.currentTimeMillis() < end) {
                    display.timerExec(100, this);
                } else {
                    done.completeExceptionally(new IllegalStateException("No dialog \"" + title + "\" ready"));
                    if (shell != null) {
                        shell.close();
                    }
                }
            }
        });
        return done;
    }

    /** @return the button with the given text (mnemonics ignored) */
    static Button button(final Shell shell, final String text) {
        return find(shell, Button.class).stream().filter(b -> text.equals(b.getText().replace("&", ""))).findFirst()
            .orElseThrow(() -> new AssertionError("No button \"" + text + "\" in " + shell.getText()));
    }

    /** Sets a check box as a click does. */
    static void check(final Button box, final boolean selected) {
        assertTrue(box.isEnabled(), box.getText() + " is disabled");
        if (box.getSelection() != selected) {
            box.setSelection(selected);
            box.notifyListeners(SWT.Selection, new Event());
        }
    }

    /** Closes the dialogs still open after the time of a test, so that a dialog nobody answers fails the test. */
    static AtomicBoolean watchdog(final HostFixture host) {
        Display display = host.display();
        AtomicBoolean done = new AtomicBoolean();
        long end = System.currentTimeMillis() + 4 * WAIT;
        display.timerExec(1000, new Runnable() {
            @Override
            public void run() {
                if (done.get()) {
                    return;
                }
                if (System.currentTimeMillis() < end) {
                    display.timerExec(1000, this);
                    return;
                }
                for (Shell s : display.getShells()) {
                    if (!s.isDisposed() && ((s.getStyle() & (SWT.APPLICATION_MODAL | SWT.PRIMARY_MODAL)) != 0)) {
                        s.close();
                    }
                }
            }
        });
        return done;
    }

    static Shell shell(final Display display, final String title) {
        for (Shell s : display.getShells()) {
            if (!s.isDisposed() && s.isVisible() && title.equals(s.getText())) {
                return s;
            }
        }
        return null;
    }

    static void press(final Shell shell, final String label) {
        for (Button b : find(shell, Button.class)) {
            if (label.equals(b.getText().replace("&", ""))) {
                b.notifyListeners(SWT.Selection, new Event());
                return;
            }
        }
        shell.close();
    }

    static <T extends Control> List<T> find(final Control root, final Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, c -> true, found);
        return found;
    }

    static <T extends Control> void collect(final Control c, final Class<T> type, final Predicate<T> test,
        final List<T> into) {
        if (type.isInstance(c) && test.test(type.cast(c))) {
            into.add(type.cast(c));
        }
        if (c instanceof Composite) {
            for (Control child : ((Composite)c).getChildren()) {
                collect(child, type, test, into);
            }
        }
    }

    static String get(final HostFixture host, final String path) {
        try {
            return http(host, "GET", path, null, null);
        } catch (Exception e) {
            return e.toString();
        }
    }

    /** @return what the stand-in's REST interface answers to a GET as admin (path as for {@link #http}) */
    static JsonNode json(final HostFixture host, final String path) throws Exception {
        return new ObjectMapper().readTree(http(host, "GET", path, null, null));
    }

    /** A call of the stand-in's REST interface as admin, below {rest}/v4/repository unless the path names v4. */
    static String http(final HostFixture host, final String method, final String path, final String body,
        final String type) throws Exception {
        return send(host, method, path, (body == null) ? null : body.getBytes(StandardCharsets.UTF_8), type);
    }

    /** A call of the stand-in's REST interface as admin, below {rest}/v4/repository unless the path names v4. */
    static String send(final HostFixture host, final String method, final String path, final byte[] body,
        final String type) throws Exception {
        HttpURLConnection c = (HttpURLConnection)new URL(host.serverAddress() + "/rest"
            + (path.startsWith("/v4/") ? "" : "/v4/repository") + path.replace(" ", "%20")).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization",
            "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        assertEquals(2, c.getResponseCode() / 100, method + " " + path + ": " + c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }
}
