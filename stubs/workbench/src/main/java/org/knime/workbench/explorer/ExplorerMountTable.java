// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.AbstractContentProviderFactory;

/**
 * The mount table of the explorer: the registered mount types (content provider factories) and the mounted
 * content providers by mount ID. Listeners hear about every mount and unmount (property {@link #MOUNT_POINTS}).
 */
public final class ExplorerMountTable {

    /** The property of the change events sent when mount points are added or removed. */
    public static final String MOUNT_POINTS = "MOUNT_POINTS";

    private static final NodeLogger LOGGER = NodeLogger.getLogger(ExplorerMountTable.class);

    private static final Map<String, AbstractContentProviderFactory> FACTORIES = new LinkedHashMap<>();

    private static final Map<String, MountPoint> MOUNTED = new LinkedHashMap<>();

    private static final List<IPropertyChangeListener> LISTENERS = new CopyOnWriteArrayList<>();

    private ExplorerMountTable() {
    }

    /**
     * Registers a mount type.
     *
     * @param factory the factory of the type's content providers
     */
    public static synchronized void registerFactory(final AbstractContentProviderFactory factory) {
        FACTORIES.put(factory.getID(), factory);
    }

    /** @return the registered mount types by their ID */
    public static synchronized Map<String, AbstractContentProviderFactory> getContentProviderFactories() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(FACTORIES));
    }

    /**
     * @param factoryID the ID of a mount type
     * @return its factory or null
     */
    public static synchronized AbstractContentProviderFactory getContentProviderFactory(final String factoryID) {
        return FACTORIES.get(factoryID);
    }

    /**
     * Mounts a content provider restored from its saved state.
     *
     * @param mountID the mount ID
     * @param factoryID the ID of the mount type
     * @param content the saved state ({@link AbstractContentProvider#saveState()})
     * @return the mounted provider
     * @throws IllegalArgumentException if the mount ID is taken, the type is unknown or refuses the state
     */
    public static AbstractContentProvider mount(final String mountID, final String factoryID, final String content) {
        AbstractContentProviderFactory factory = getContentProviderFactory(factoryID);
        if (factory == null) {
            throw new IllegalArgumentException("Unknown mount type: " + factoryID);
        }
        AbstractContentProvider provider = factory.createContentProvider(mountID, content);
        if (provider == null) {
            throw new IllegalArgumentException("Mount type " + factoryID + " cannot mount " + mountID);
        }
        mount(provider);
        return provider;
    }

    /**
     * Mounts a content provider under its mount ID.
     *
     * @param provider the provider
     * @throws IllegalArgumentException if its mount ID is taken or its type does not allow another instance
     */
    public static void mount(final AbstractContentProvider provider) {
        String mountID = provider.getMountID();
        MountPoint mp = new MountPoint(mountID, provider);
        synchronized (ExplorerMountTable.class) {
            if (MOUNTED.containsKey(mountID)) {
                throw new IllegalArgumentException("Mount ID " + mountID + " is already in use.");
            }
            AbstractContentProviderFactory factory = provider.getFactory();
            if ((factory != null) && !factory.multipleInstances() && isMounted(factory.getID())) {
                throw new IllegalArgumentException(factory + " can be mounted only once.");
            }
            MOUNTED.put(mountID, mp);
        }
        LOGGER.debug("Mounted " + mountID + " (" + provider + ")");
        fireChange(mp, null, mountID);
    }

    /**
     * Unmounts and disposes a content provider.
     *
     * @param mountID the mount ID
     * @return true if something was mounted under the ID
     */
    public static boolean unmount(final String mountID) {
        MountPoint mp;
        synchronized (ExplorerMountTable.class) {
            mp = MOUNTED.remove(mountID);
        }
        if (mp == null) {
            return false;
        }
        try {
            mp.getProvider().dispose();
        } catch (RuntimeException e) {
            LOGGER.warn("Disposing " + mountID + " failed: " + e.getMessage(), e);
        }
        LOGGER.debug("Unmounted " + mountID);
        fireChange(mp, mountID, null);
        return true;
    }

    /** @return the mounted providers by mount ID, in mount order (a copy) */
    public static synchronized Map<String, AbstractContentProvider> getMountedContent() {
        Map<String, AbstractContentProvider> result = new LinkedHashMap<>();
        MOUNTED.forEach((id, mp) -> result.put(id, mp.getProvider()));
        return result;
    }

    /**
     * @param mountID a mount ID
     * @return the mount point or null
     */
    public static synchronized MountPoint getMountPoint(final String mountID) {
        return MOUNTED.get(mountID);
    }

    /** @return the mount IDs of all mount points (a new, changeable list) */
    public static synchronized List<String> getAllMountIDs() {
        return new ArrayList<>(MOUNTED.keySet());
    }

    /** @return the mount IDs shown in the explorer (a new, changeable list) */
    public static List<String> getAllVisibleMountIDs() {
        return getAllMountIDs();
    }

    /**
     * @param factoryID the ID of a mount type
     * @return true if a provider of that type is mounted
     */
    public static synchronized boolean isMounted(final String factoryID) {
        return MOUNTED.values().stream().anyMatch(
            mp -> (mp.getProvider().getFactory() != null) && factoryID.equals(mp.getProvider().getFactory().getID()));
    }

    /** @param listener hears about mounts and unmounts */
    public static void addPropertyChangeListener(final IPropertyChangeListener listener) {
        LISTENERS.add(listener);
    }

    /** @param listener the listener to remove */
    public static void removePropertyChangeListener(final IPropertyChangeListener listener) {
        LISTENERS.remove(listener);
    }

    /** Tells the listeners that a mount point was added or removed; the event's source is the mount point. */
    private static void fireChange(final MountPoint mp, final String oldMountID, final String newMountID) {
        PropertyChangeEvent event = new PropertyChangeEvent(mp, MOUNT_POINTS, oldMountID, newMountID);
        for (IPropertyChangeListener l : LISTENERS) {
            try {
                l.propertyChange(event);
            } catch (RuntimeException e) {
                LOGGER.warn("A mount table listener failed: " + e.getMessage(), e);
            }
        }
    }
}
