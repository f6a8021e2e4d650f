/*
 * Keeps the workspace profile settings (enabled flag, profile server location and the selected
 * profile names) in the bundle's instance-scope preferences. A static listener mirrors every
 * change of those three keys into the properties file named by
 * WorkspaceProfileProvider.SETTINGS_FILE. Callers write through setProfileSettings and read
 * through the getters. The stored location is also used to pick the mounted server content
 * provider it belongs to.
 */
package com.talbetia.explorer.server.profiles;

import com.talbetia.enterprise.server.rest.client.profiles.ProfilesClient;
import com.talbetia.explorer.server.ExplorerServerContentProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.knime.core.node.NodeLogger;
import org.knime.product.profiles.WorkspaceProfileProvider;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.osgi.framework.FrameworkUtil;

public final class ProfileSettings extends AbstractPreferenceInitializer {

	private static final ProfileSettings INSTANCE = new ProfileSettings();

	final static String PREF_STORE_NAME = FrameworkUtil.getBundle(ProfileSettings.class).getSymbolicName();

	private static final ScopedPreferenceStore PREFS = new ScopedPreferenceStore(InstanceScope.INSTANCE, PREF_STORE_NAME);

	static {
		// Only these three keys are mirrored; any other key in the node is ignored, and a failed
		// write is only logged so the preference change itself still stands.
		final IEclipsePreferences.IPreferenceChangeListener listener = event -> {
			if ("profileLocation".equals(event.getKey()) //
					|| "profileList".equals(event.getKey()) //
					|| "profilesEnabled".equals(event.getKey())) {
				try {
					writeWorkspaceSettings(event.getKey(), event.getNewValue());
				} catch (final Exception ex) {
					NodeLogger.getLogger(ProfileSettings.class).error(
							"Can't write profile settings to workspace: " + ex.getMessage(), ex);
				}
			}
		};
		InstanceScope.INSTANCE.getNode(PREF_STORE_NAME).addPreferenceChangeListener(listener);
	}

	/**
	 * Synchronized because this is a read-modify-write of one shared file. Loading the existing
	 * file first keeps unrelated keys, and a null value means the key was removed, so the property
	 * is dropped.
	 */
	private static synchronized void writeWorkspaceSettings(final String key, final Object value) throws IOException {
		final Properties props = new Properties();
		if (Files.isRegularFile(WorkspaceProfileProvider.SETTINGS_FILE)) {
			try (InputStream is = Files.newInputStream(WorkspaceProfileProvider.SETTINGS_FILE)) {
				props.load(is);
			}
		}

		if (value == null) {
			props.remove(key);
		} else if ("profileLocation".equals(key)) {
			try {
				final URI baseAddress = new URI(value.toString());
				// The file gets the contents address that ProfilesClient derives from the base
				// address, not the base address itself. If derivation fails, the old value for
				// this key stays in the file, which is still rewritten.
				props.setProperty(key, new ProfilesClient(baseAddress).getContentsAddress().toString());
			} catch (final URISyntaxException ex) {
				assert false : ex.getMessage();
			} catch (InstantiationException | IllegalAccessException ex) {
				NodeLogger.getLogger(ProfileSettings.class).error(
						"Could not derive profile addresses from server base address: " + ex.getMessage(), ex);
			}
		} else {
			props.setProperty(key, value.toString());
		}

		try (OutputStream os = Files.newOutputStream(WorkspaceProfileProvider.SETTINGS_FILE)) {
			props.store(os, "");
		}
	}

	public static ProfileSettings getInstance() {
		return INSTANCE;
	}

	public boolean isEnabled() {
		// No default is set for this key, so it reads false until stored.
		return PREFS.getBoolean("profilesEnabled");
	}

	public Optional<URI> getProfileLocation() {
		final String s = PREFS.getString("profileLocation");
		// An empty string, the initialized default, means no location is set.
		if (StringUtils.isEmpty(s)) {
			return Optional.empty();
		} else {
			return Optional.of(URI.create(s));
		}
	}

	public List<String> getSelectedProfiles() {
		final String s = PREFS.getString("profileList");
		// Names may be separated by comma, semicolon or colon, so "a;b:c" gives [a, b, c]. An
		// empty setting gives a one-element list holding "".
		return Arrays.asList(s.split("[,;:]"));
	}

	/**
	 * Each setValue can fire the listener above, so the workspace file is updated key by key
	 * before save persists the preferences.
	 */
	public void setProfileSettings(final boolean enabled, final URI uri, final List<String> profiles) {
		PREFS.setValue("profilesEnabled", enabled);
		PREFS.setValue("profileLocation", uri != null ? uri.toString() : "");
		PREFS.setValue("profileList", String.join(",", profiles));
		try {
			PREFS.save();
		} catch (final IOException ex) {
			NodeLogger.getLogger(getClass()).error("Could not persist profile preferences: " + ex.getMessage(), ex);
		}
	}

	@Override
	public void initializeDefaultPreferences() {
		final IEclipsePreferences prefs = DefaultScope.INSTANCE.getNode(FrameworkUtil.getBundle(getClass()).getSymbolicName());

		prefs.put("profileList", "");
		prefs.put("profileLocation", "");
	}

	/**
	 * Returns the first mounted server provider whose REST address is a prefix of the stored
	 * location. With no location set, the empty string matches no provider with a non-empty
	 * address.
	 */
	public Optional<ExplorerServerContentProvider> getSelectedContentProvider() {
		final String profileLocation = getProfileLocation().map(URI::toString).orElse("");
		// providers without a REST address get a placeholder prefix that no profile location starts with
		return ExplorerMountTable.getMountedContent().values().stream() //
				.filter(ExplorerServerContentProvider.class::isInstance) //
				.map(ExplorerServerContentProvider.class::cast) //
				.filter(p -> profileLocation.startsWith(p.getRESTAddress().map(URI::toString).orElse("XXX"))) //
				.findFirst();
	}
}
