/*
 * Starts the host framework in temporary home, workspace and configuration folders, then
 * initializes the default preferences of `ProfileSettings`. It saves the profile settings twice
 * and checks both the getters and the workspace profile settings file, which is loaded as
 * properties after each save.
 */
package com.talbetia.explorer.server.profiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.product.profiles.WorkspaceProfileProvider;
import org.knime.workbench.osgi.HostFramework;

/**
 * The profile preferences the preference page saves, and their copy in the workspace's profile settings file.
 */
class ProfileSettingsTest {

    /**
     * Static, so the one temporary folder serves as the home, workspace and configuration area for
     * the test.
     */
    @TempDir
    static Path s_area;

    /**
     * The file is read anew on each call, so it shows what the most recent save wrote.
     */
    private static Properties mirrored() throws Exception {
        final Properties props = new Properties();
        try (InputStream in = Files.newInputStream(WorkspaceProfileProvider.SETTINGS_FILE)) {
            props.load(in);
        }
        return props;
    }

    @Test
    void savedSettingsAreReadBackAndMirroredIntoTheWorkspaceFile() throws Exception {
        // The home property is set before the framework starts.
        System.setProperty("workbench.home", s_area.resolve("home").toString());
        HostFramework.start(s_area.resolve("workspace"), s_area.resolve("configuration"));
        final ProfileSettings settings = ProfileSettings.getInstance();
        settings.initializeDefaultPreferences();
        // After the defaults are initialized, profiles are disabled and no location is set.
        assertFalse(settings.isEnabled());
        assertEquals(Optional.empty(), settings.getProfileLocation());

        final URI rest = URI.create("http://127.0.0.1:8080/server/rest");
        // In the file, the profile list is joined with commas into "base,team", and the location
        // becomes the REST address with "/v4/profiles/contents" appended.
        settings.setProfileSettings(true, rest, List.of("base", "team"));
        assertTrue(settings.isEnabled());
        assertEquals(Optional.of(rest), settings.getProfileLocation());
        assertEquals(List.of("base", "team"), settings.getSelectedProfiles());
        Properties props = mirrored();
        assertEquals("true", props.getProperty("profilesEnabled"));
        assertEquals("base,team", props.getProperty("profileList"));
        assertEquals("http://127.0.0.1:8080/server/rest/v4/profiles/contents", props.getProperty("profileLocation"));

        // Disabling with a null location and an empty list removes both the location key and the
        // list key from the file; the `profilesEnabled` value is not checked here.
        settings.setProfileSettings(false, null, Collections.emptyList());
        assertEquals(Optional.empty(), settings.getProfileLocation());
        props = mirrored();
        assertNull(props.getProperty("profileLocation"));
        assertNull(props.getProperty("profileList"));
    }
}
