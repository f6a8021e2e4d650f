package com.talbetia.explorer.server;

import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import org.knime.core.node.NodeLogger;

/** Periodically updates all ServerSpaces that have been registered with this
 * class. A server is either added or removed from update recalculation using
 * {@link #addServerToUpdate(ExplorerServerContentProvider)} and
 * {@link #removeServerFromUpdate(ExplorerServerContentProvider)} respectively.
 *
 */
public class UpdateManager {
    /** Logging object. */
    private static final NodeLogger LOGGER = NodeLogger.getLogger(UpdateManager.class);
    /** Property name that is used to define the default update timer for a {@link ExplorerServerContentProvider}. */
    public static final String PROPERTY_UPDATE_TIMER_DEFAULT = "com.talbetia.explorer.serverspace.update_timer";

    /** The default timer interval in milliseconds. */
    public static final long DEFAULT_UPDATE_TIMER = 2000l;

    /** The time to wait between to updatings of the cache in milliseconds. This is a system
     * property with the name "com.talbetia.explorer.serverspace.update_timer" default: 2000. */
    public static final long UPDATE_TIMER =
        Long.getLong(PROPERTY_UPDATE_TIMER_DEFAULT, DEFAULT_UPDATE_TIMER);

    /** {@link Timer} of this {@link UpdateManager}. */
    private final Timer m_timer;

    /** The map of {@link ExplorerServerContentProvider}s that are potentially outdated. */
    private final HashMap<ExplorerServerContentProvider, CacheUpdateListener> m_servers =
        new HashMap<ExplorerServerContentProvider, CacheUpdateListener>();

    /** The {@link Set} of {@link ExplorerServerContentProvider}s that have been updated
     * since the beginning of the last update {@link TimerTask}. An {@link AtomicReference}
     * is used in order to be able to replace the {@link Set} with a new instance. */
    private final AtomicReference<Set<ExplorerServerContentProvider>> m_updatedServers =
        new AtomicReference<Set<ExplorerServerContentProvider>>(new HashSet<ExplorerServerContentProvider>());

    static {
        // A static initializer runs in textual order, so UPDATE_TIMER is already set when this
        // line logs it. A non-numeric property falls back to 2000.
        LOGGER.debug("Updating registered ServerSpaces every " + UPDATE_TIMER + " msec.");
    }

    /** The default instance of the {@link UpdateManager}. Be aware that this instance is the only one
     * that will take care of updates for registered {@link ExplorerServerContentProvider}s.
     */
    public static final UpdateManager INSTANCE = new UpdateManager();

    /**
     * Creates a new default instance of {@link UpdateManager}.
     */
    private UpdateManager() {
        // A daemon timer thread does not keep the JVM alive at shutdown.
        m_timer = new Timer("ServerSpace Update Timer", true);
        m_timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The set taken here holds servers whose cache changed during the previous cycle.
                // Inside the lock it is swapped for an empty set, so each change leads to exactly
                // one refresh.
                Set<ExplorerServerContentProvider> finished = m_updatedServers.get();
                Set<ExplorerServerContentProvider> serversToUpdate;
                synchronized (m_servers) {
                    // The keys are copied under the lock so that the cache updates can run without
                    // holding m_servers.
                    serversToUpdate = new LinkedHashSet<ExplorerServerContentProvider>(m_servers.keySet());
                    m_updatedServers.set(new HashSet<ExplorerServerContentProvider>());
                }
                for (ExplorerServerContentProvider server : serversToUpdate) {
                    // Updating a cache may fire infoChanged, which adds the server to the new set.
                    // That server is refreshed in the next cycle.
                    try {
                        server.getKnimeServerFileSystem().updateCacheOnNewContent();
                    } catch (Throwable t) {
                        LOGGER.error("Server " + server + " failed updating its cache.", t);
                    }
                }
                for (ExplorerServerContentProvider s : finished) {
                    try {
                        // One failing refresh only drops that server. The other servers keep being
                        // refreshed.
                        s.refresh();
                    } catch (Throwable t) {
                        LOGGER.error("Server " + s + " failed updating "
                            + "- removing it from periodic updates.");
                        removeServerFromUpdate(s);
                    }
                }
            }
        }, 0, UPDATE_TIMER);
    }

    /**
     * Add a server to the list of servers whose content needs to be recalculated every now and then.
     *
     * @param server The server whose cache should be updated and whose view should be updated as well.
     */
    void addServerToUpdate(final ExplorerServerContentProvider server) {
        synchronized (m_servers) {
            // Duplicate registrations are ignored, so each server has at most one listener.
            if (!m_servers.containsKey(server)) {
                CacheUpdateListener listener = new CacheUpdateListener(server);
                server.getKnimeServerFileSystem().addCacheUpdateListener(listener);
                m_servers.put(server, listener);
                LOGGER.debug("Added server " + server + " to periodic updates");
            }
        }
    }

    /** Remove a server from the list of servers that need to be updated.
     * @param server The server to remove from the update process.
     */
    void removeServerFromUpdate(final ExplorerServerContentProvider server) {
        synchronized (m_servers) {
            // The server is removed from the pending set before the listener is checked, so a
            // server that is not registered is still never refreshed again.
            m_updatedServers.get().remove(server);
            CacheUpdateListener listener = m_servers.get(server);
            if (listener != null) {
                server.getKnimeServerFileSystem().removeCacheUpdateListener(listener);
                m_servers.remove(server);
                m_updatedServers.get().remove(server);
                LOGGER.debug("Removed server " + server + " from periodic updates");
            }
        }
    }

    /**
     * Listener that registers the server to the set of new servers, once the
     * cache of the corresponding server has updated. All servers in this {@link Set} are again
     * asked to update, i.e. their GUI representation, in the next update cycle.
     */
    private class CacheUpdateListener implements KnimeRemoteFileSystem.InfoChangeListener,
            KnimeRemoteFileSystem.UpdateFailListener {
        /** The server that is wrapped and is listening for cache updates. */
        private final ExplorerServerContentProvider m_server;

        /** @param server The corresponding server. */
        CacheUpdateListener(final ExplorerServerContentProvider server) {
            m_server = server;
        }

        /** {@inheritDoc} */
        @Override
        public void infoChanged(final String fileStoreName) {
            synchronized (m_servers) {
                m_updatedServers.get().add(m_server);
            }
        }

        /** {@inheritDoc} */
        @Override
        public void updateFailed(final Throwable t) {
            // A failed cache update disconnects the server, and the finally block makes sure the
            // view is refreshed even if the disconnect throws.
            LOGGER.error("Server " + m_server + " cache update failed"
                + " - logging out.", t);
            // cache update failed --> logout
            try {
                m_server.disconnect();
            } finally {
                m_server.refresh();
            }
        }
    }
}
