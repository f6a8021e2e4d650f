// Test of the host example: the profiles preference page.
package com.talbetia.host.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.knime.core.node.KNIMEConstants;
import org.knime.product.profiles.WorkspaceProfileProvider;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.osgi.service.prefs.Preferences;

import com.talbetia.explorer.server.profiles.ProfileSettings;
import com.talbetia.explorer.server.profiles.ProfilesSettingsPage;
import com.talbetia.host.HostFixture;

/**
 * The profiles page lists a mounted server that offers profiles, lists its profiles, stores the chosen ones
 * in their order, and resets all preferences (keeping the profile settings).
 */
class ProfilesJobTest {

    private static final long WAIT = 20000;

    @Test
    void chooseOrderApplyAndResetProfiles() throws Exception {
        HostFixture host = HostFixture.get();
        for (String name : new String[]{"team", "base", "extra"}) {
            Path dir = Files.createDirectories(host.repository().toPath().resolve("profiles/" + name));
            Files.writeString(dir.resolve(name + ".epf"), "/instance/some.plugin/key=" + name + "\n");
        }
        String rest = host.serverAddress() + "/rest";
        host.mount("profiles", "com.talbetia.explorer.server", host.serverAddress() + "/tomee/ejb;admin;false;/rest");
        try {
            // open the page as the host's Preferences... menu does; its server search lists the mount
            Shell shell = openPage();
            click(find(shell, Button.class, b -> b.getText().startsWith("Enable server-managed")).get(0), true);
            Table servers =
                find(shell, Table.class, t -> (t.getColumnCount() == 1) && "Server".equals(t.getColumn(0).getText()))
                    .get(0);
            assertTrue(host.runUntil(() -> items(servers).contains("profiles"), WAIT),
                "server list: " + items(servers));

            // an arrow pressed before a server is chosen leaves the list's note as it is
            Table profiles = find(shell, Table.class, t -> t.getColumnCount() == 2).get(0);
            List<String> note = items(profiles);
            Button up = find(shell, Button.class, b -> (b.getStyle() & (SWT.ARROW | SWT.UP)) == (SWT.ARROW | SWT.UP))
                .get(0);
            click(up, false);
            assertEquals(note, items(profiles));

            // choosing the server lists its profiles, sorted
            servers.setSelection(items(servers).indexOf("profiles"));
            Event select = new Event();
            select.item = servers.getSelection()[0];
            servers.notifyListeners(SWT.Selection, select);
            assertTrue(host.runUntil(() -> items(profiles).equals(List.of("base", "extra", "team")), WAIT),
                "profile list: " + items(profiles));
            assertEquals(1, find(shell, Text.class, t -> t.getText().equals(rest)).size());

            // use "base" and "team", move "team" to the top
            profiles.getItem(0).setChecked(true);
            profiles.getItem(2).setChecked(true);
            profiles.setSelection(2);
            click(up, false);
            click(up, false);
            assertEquals(List.of("team", "base", "extra"), items(profiles));

            // apply and close; no restart
            settle(host);
            host.answerDialog("Restart workbench?", "No");
            click(find(shell, Button.class, b -> b.getText().replace("&", "").equals("Apply and Close")).get(0), false);
            assertTrue(host.runUntil(shell::isDisposed, WAIT));
            ProfileSettings settings = ProfileSettings.getInstance();
            assertTrue(settings.isEnabled());
            assertEquals(URI.create(rest), settings.getProfileLocation().get());
            assertEquals(List.of("team", "base"), settings.getSelectedProfiles());
            Properties written = new Properties();
            try (InputStream in = Files.newInputStream(WorkspaceProfileProvider.SETTINGS_FILE)) {
                written.load(in);
            }
            String contents = rest + "/v4/profiles/contents";
            assertEquals(contents, written.getProperty("profileLocation"));
            assertEquals("team,base", written.getProperty("profileList"));
            assertEquals(Set.of("team/team.epf", "base/base.epf"), zipFiles(contents + "?profile=team&profile=base"));

            // reset all preferences: another preference goes, the profile settings stay
            Preferences other = InstanceScope.INSTANCE.getNode("some.plugin");
            other.put("key", "value");
            other.flush();
            Shell again = openPage();
            Table reopened = find(again, Table.class, t -> t.getColumnCount() == 2).get(0);
            assertTrue(host.runUntil(() -> (reopened.getItemCount() == 3) && reopened.getItem(0).getChecked(), WAIT),
                "profile list: " + items(reopened));
            settle(host);
            host.answerDialog("Reset all preferences?", "Yes");
            host.answerDialog("Restart workbench?", "No");
            click(find(again, Button.class, b -> b.getText().equals("Reset all preferences to defaults")).get(0),
                false);
            assertTrue(host.runUntil(again::isDisposed, WAIT));
            assertTrue(Files.isRegularFile(Path.of(KNIMEConstants.getKNIMEHomeDir(), "preferences-backup.epf")));
            assertEquals(null, InstanceScope.INSTANCE.getNode("some.plugin").get("key", null));
            assertEquals(List.of("team", "base"), settings.getSelectedProfiles());
            assertEquals(URI.create(rest), settings.getProfileLocation().get());
        } finally {
            ExplorerMountTable.unmount("profiles");
        }
    }

    /** Lets the page's listing jobs end and their results reach the page before it closes. */
    private static void settle(final HostFixture host) {
        assertTrue(host.runUntil(() -> Job.getJobManager().isIdle(), WAIT));
        while (host.display().readAndDispatch()) {
            // runs what the jobs left for the display thread
        }
    }

    private static Shell openPage() {
        ProfilesSettingsPage page = new ProfilesSettingsPage();
        page.init(null);
        page.setTitle("Profiles");
        PreferenceManager manager = new PreferenceManager();
        manager.addToRoot(new PreferenceNode("profiles", page));
        PreferenceDialog dialog = new PreferenceDialog(null, manager);
        dialog.setBlockOnOpen(false);
        dialog.open();
        assertNotNull(page.getControl());
        return dialog.getShell();
    }

    private static void click(final Button button, final boolean toggle) {
        if (toggle) {
            button.setSelection(!button.getSelection());
        }
        button.notifyListeners(SWT.Selection, new Event());
    }

    private static List<String> items(final Table table) {
        return Stream.of(table.getItems()).map(i -> i.getText(table.getColumnCount() - 1)).collect(Collectors.toList());
    }

    private static <T extends Control> List<T> find(final Control root, final Class<T> type, final Predicate<T> p) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root) && p.test(type.cast(root))) {
            found.add(type.cast(root));
        }
        if (root instanceof Composite) {
            for (Control c : ((Composite)root).getChildren()) {
                found.addAll(find(c, type, p));
            }
        }
        return found;
    }

    private static Set<String> zipFiles(final String address) throws Exception {
        Set<String> files = new HashSet<>();
        try (ZipInputStream in = new ZipInputStream(new URL(address).openStream())) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                if (!e.isDirectory()) {
                    files.add(e.getName());
                }
            }
        }
        return files;
    }
}
