package com.talbetia.explorer.server.internal;

import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;
import com.talbetia.explorer.server.ExplorerServerContentProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.core.KNIMEErrorDialog;

/**
 * This manager is responsible for updating all registered {@link ExplorerServerContentProvider}s periodically.
 *
 * Listens to the underlying {@link KnimeRemoteFileSystem}s and adds all {@link ExplorerServerContentProvider}s that are
 * due to update to a common list, which then in turn gets refreshed to update the content of the Explorer Content
 * Provider nodes in this view.
 *
 */
public class UpdateManager {

    /**
     * The default {@link NodeLogger}.
     * 
     */
    private static final NodeLogger LOGGER = NodeLogger.getLogger(UpdateManager.class);

    /**
     * A system property that can be used to adapt update timer.
     */
    public static final String PROPERTY_UPDATE_TIMER_DEFAULT = "com.talbetia.explorer.serverspace.update_timer";

    /**
     * The default timer delay.
     */
    public static final long DEFAULT_UPDATE_TIMER = 2000;

    /**
     * Heart beat of the update thread in milliseconds.
     */
    public static final long UPDATE_TIMER = Long.getLong(PROPERTY_UPDATE_TIMER_DEFAULT, DEFAULT_UPDATE_TIMER);

    static {
        // UPDATE_TIMER comes from the system property, or 2000 ms when it is unset or not a valid
        // long.
        LOGGER.debug("Updating registered ServerSpaces every " + UPDATE_TIMER + " msec.");
    }

    private final Timer m_timer;

    /**
     * A collection of all servers this manager updates. Always use 'synchronized' if you access this member.
     */
    private final HashMap<ExplorerServerContentProvider, CacheUpdateListener> m_servers = new HashMap<>();

    // the listener adds each updated server to m_updatedServers
    private final AtomicReference<Set<ExplorerServerContentProvider>> m_updatedServers;

    /**
     * Singleton instance of this class.
     */
    public static final UpdateManager INSTANCE = new UpdateManager();

    private UpdateManager() {
        m_updatedServers = new AtomicReference<>(new HashSet<>());

        // A daemon timer in order not to have the thread block the shutdown
        m_timer = new Timer("ServerSpace Update Timer", true);

        // First run is immediate (delay 0), then fixed-delay runs every UPDATE_TIMER ms on the
        // single timer thread.
        m_timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Read before the swap below, so this holds every server that reported changed
                // content since the previous tick.
                Set<ExplorerServerContentProvider> finished = m_updatedServers.get();

                Set<ExplorerServerContentProvider> serversToUpdate;
                synchronized (m_servers) {
                    // Copied under the lock so cache updates run without holding m_servers and
                    // cannot clash with concurrent add or remove calls.
                    serversToUpdate = new LinkedHashSet<ExplorerServerContentProvider>(m_servers.keySet());
                    // Swapping in a fresh set under the lock means listener events arriving from
                    // here on count for the next tick; the previous set, read above, is refreshed
                    // in this tick.
                    m_updatedServers.set(new HashSet<ExplorerServerContentProvider>());
                }

                // Cache updates may fire infoChanged, which adds the server to the set installed
                // above, so it is refreshed on the next tick, one UPDATE_TIMER later.
                for (ExplorerServerContentProvider server : serversToUpdate) {
                    try {
                        server.getRemoteFileSystem().updateCacheOnNewContent();
                    } catch (Throwable t) {
                        LOGGER.error("Server " + server + " failed updating its cache.", t);
                    }
                }

                for (ExplorerServerContentProvider s : finished) {
                    // A throwing refresh removes only that server; the rest of this tick and later
                    // ticks still run for the others.
                    try {
                        s.refresh();
                    } catch (Throwable t) {
                        LOGGER.error(
                            "Server " + s + " failed updating - removing it from " + "periodic updates.");
                        removeServerFromUpdate(s);
                    }
                }
            }

        }, 0, UPDATE_TIMER);
    }

    /**
     * Register an {@link ExplorerServerContentProvider} to be periodically updated every few seconds.
     *
     * @param server the {@link ExplorerServerContentProvider} to be updated, must be connected
     */
    public void addServerToUpdate(final ExplorerServerContentProvider server) {
        addServerToUpdate(server, null);
    }

    /**
     * Register an {@link ExplorerServerContentProvider} to be periodically updated every few seconds.
     *
     * @param server the {@link ExplorerServerContentProvider} to be updated, must be connected
     * @param infoChangeListener a listener on file system cache updates, can be <code>null</code>
     */
    public void addServerToUpdate(final ExplorerServerContentProvider server,
        final KnimeRemoteFileSystem.InfoChangeListener infoChangeListener) {

        synchronized (m_servers) {
            // A server already registered is ignored, so its listener is never added twice and
            // infoChangeListener is dropped on a repeat call.
            if (!m_servers.containsKey(server)) {
                final CacheUpdateListener listener = new CacheUpdateListener(server);

                // The same listener object also implements UpdateFailListener, so cache failures
                // reach updateFailed.
                server.getRemoteFileSystem().addCacheUpdateListener(listener);
                if (infoChangeListener != null) {
                    server.getRemoteFileSystem().addCacheUpdateListener(infoChangeListener);
                }
                m_servers.put(server, listener);

                LOGGER.debug("Added server " + server + " to periodic updates");
            }
        }
    }

    /**
     * Remove an {@link ExplorerServerContentProvider} from periodic updates.
     *
     * @param server the {@link ExplorerServerContentProvider} to be removed
     */
    public void removeServerFromUpdate(final ExplorerServerContentProvider server) {
        synchronized (m_servers) {
            // Removed before and after the lookup so a pending refresh is dropped even for a
            // server that is not registered.
            m_updatedServers.get().remove(server);
            CacheUpdateListener listener = m_servers.get(server);

            if (listener != null) {
                server.getRemoteFileSystem().removeCacheUpdateListener(listener);
                m_servers.remove(server);
                m_updatedServers.get().remove(server);
                LOGGER.debug("Removed server " + server + " from periodic updates");
            }
        }
    }

    private class CacheUpdateListener
        implements KnimeRemoteFileSystem.InfoChangeListener, KnimeRemoteFileSystem.UpdateFailListener {

        private final ExplorerServerContentProvider m_server;

        CacheUpdateListener(final ExplorerServerContentProvider server) {
            m_server = server;
        }

        @Override
        public void infoChanged(final String fileStoreName) {
            // Runs on whatever thread the file system notifies from; under the lock of the swap, so
            // an add lands either in the set this tick refreshes or in the next one.
            synchronized (m_servers) {
                m_updatedServers.get().add(m_server);
            }
        }

        /** {@inheritDoc} */
        @Override
        public void updateFailed(final Throwable t) {
            LOGGER.error("Server " + m_server + " cache update failed - logging out.", t);
            try {
                // The dialog is queued on the UI thread so this callback need not run on it.
                Display.getDefault().asyncExec(() -> {
                    KNIMEErrorDialog.openError(
                        "Error occurred while fetching the repository for " + m_server.getMountID() + ".",
                        new Status(IStatus.ERROR, "com.talbetia.explorer.server", t.getMessage(), t));
                });
                m_server.disconnect();
            } finally {
                // In finally so the view refreshes even when disconnect throws.
                m_server.refresh();
            }

        }
    }

}
