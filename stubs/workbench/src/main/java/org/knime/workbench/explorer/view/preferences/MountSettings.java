// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.view.preferences;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.internal.preferences.EclipsePreferences;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.MountPoint;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * The saved settings of a mount point: mount ID, mount type, the provider's state and whether it is mounted.
 * They are kept in the instance preferences (in memory when the workbench runs without its platform), one
 * child node per mount point.
 */
@SuppressWarnings("restriction")
public class MountSettings {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(MountSettings.class);

    private static final String LOCATION = "org.knime.workbench.explorer.view/mountpointNode";

    private static final String KEY_FACTORY = "factoryID";

    private static final String KEY_CONTENT = "content";

    private static final String KEY_ACTIVE = "active";

    private static final String KEY_POSITION = "position";

    private static Preferences s_memoryRoot;

    private final String m_mountID;

    private final String m_factoryID;

    private final String m_content;

    private boolean m_active;

    private final AbstractContentProvider m_provider;

    /** @param provider the provider whose mount point is described */
    public MountSettings(final AbstractContentProvider provider) {
        this(provider.getMountID(), provider.getFactory().getID(), provider.saveState(), true, provider);
    }

    private MountSettings(final String mountID, final String factoryID, final String content, final boolean active,
        final AbstractContentProvider provider) {
        m_mountID = mountID;
        m_factoryID = factoryID;
        m_content = content;
        m_active = active;
        m_provider = provider;
    }

    /** @return the mount ID */
    public String getMountID() {
        return m_mountID;
    }

    /** @return the ID of the mount type */
    public String getFactoryID() {
        return m_factoryID;
    }

    /** @return the provider's saved state */
    public String getContent() {
        return m_content;
    }

    /** @return true if the mount point is mounted */
    public boolean isActive() {
        return m_active;
    }

    /** @param active true if the mount point is to be mounted */
    public void setActive(final boolean active) {
        m_active = active;
    }

    /** @return the path of the preference node that holds the mount settings */
    public static String getMountpointPreferenceLocation() {
        return LOCATION;
    }

    private static synchronized Preferences getRootNode() {
        if (s_memoryRoot == null) {
            try {
                return InstanceScope.INSTANCE.getNode(LOCATION);
            } catch (RuntimeException | LinkageError e) {
                LOGGER.debug("No instance preferences (" + e + "); mount settings are kept in memory.");
                s_memoryRoot = new EclipsePreferences().node(LOCATION);
            }
        }
        return s_memoryRoot;
    }

    /**
     * @return the saved mount settings in their order
     * @throws BackingStoreException if the preferences cannot be read
     */
    public static List<MountSettings> loadSortedMountSettingsFromPreferences() throws BackingStoreException {
        Preferences root = getRootNode();
        List<MountSettings> result = new ArrayList<>();
        List<Integer> positions = new ArrayList<>();
        for (String mountID : root.childrenNames()) {
            Preferences node = root.node(mountID);
            String factoryID = node.get(KEY_FACTORY, null);
            if (factoryID == null) {
                continue; // a node that holds only a provider's own preferences
            }
            result.add(new MountSettings(mountID, factoryID, node.get(KEY_CONTENT, ""),
                node.getBoolean(KEY_ACTIVE, true), null));
            positions.add(node.getInt(KEY_POSITION, Integer.MAX_VALUE));
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < result.size(); i++) {
            order.add(i);
        }
        order.sort(Comparator.comparing(positions::get));
        List<MountSettings> sorted = new ArrayList<>();
        order.forEach(i -> sorted.add(result.get(i)));
        return sorted;
    }

    /**
     * Saves the mount settings (replacing the saved ones) and mounts and unmounts accordingly.
     *
     * @param settings the mount settings in their order
     */
    public static void saveMountSettings(final List<MountSettings> settings) {
        Preferences root = getRootNode();
        try {
            List<String> ids = new ArrayList<>();
            settings.forEach(s -> ids.add(s.getMountID()));
            for (String child : root.childrenNames()) {
                if (!ids.contains(child)) {
                    root.node(child).removeNode();
                }
            }
            for (int i = 0; i < settings.size(); i++) {
                MountSettings s = settings.get(i);
                Preferences node = root.node(s.getMountID());
                node.put(KEY_FACTORY, s.getFactoryID());
                node.put(KEY_CONTENT, (s.getContent() == null) ? "" : s.getContent());
                node.putBoolean(KEY_ACTIVE, s.isActive());
                node.putInt(KEY_POSITION, i);
                if ((s.m_provider != null) && (node instanceof IEclipsePreferences)) {
                    s.m_provider.saveStateToPreferenceNode((IEclipsePreferences)node);
                }
            }
            root.flush();
        } catch (BackingStoreException e) {
            LOGGER.error("Cannot save the mount settings: " + e.getMessage(), e);
        }
        applyToMountTable(settings);
    }

    /** Mounts what the settings name as active and unmounts everything else. */
    private static void applyToMountTable(final List<MountSettings> settings) {
        List<String> wanted = new ArrayList<>();
        settings.stream().filter(MountSettings::isActive).forEach(s -> wanted.add(s.getMountID()));
        for (String id : ExplorerMountTable.getAllMountIDs()) {
            if (!wanted.contains(id)) {
                ExplorerMountTable.unmount(id);
            }
        }
        for (MountSettings s : settings) {
            MountPoint mp = ExplorerMountTable.getMountPoint(s.getMountID());
            if (s.isActive() && (mp != null) && (s.m_provider != null) && (mp.getProvider() != s.m_provider)) {
                ExplorerMountTable.unmount(s.getMountID()); // replaced by a new provider
                mp = null;
            }
            if (s.isActive() && (mp == null)) {
                try {
                    if (s.m_provider != null) {
                        ExplorerMountTable.mount(s.m_provider);
                    } else {
                        ExplorerMountTable.mount(s.getMountID(), s.getFactoryID(), s.getContent());
                    }
                } catch (RuntimeException e) {
                    LOGGER.error("Cannot mount " + s.getMountID() + ": " + e.getMessage(), e);
                }
            }
        }
    }
}
