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

import org.knime.core.node.NodeLogger;

/**
 * Manager creating a timer needed to update registered servers. It can add and remove {@link ExplorerServerContentProvider}s
 * to be taking care of and will start the automatic update.
 */
public class UpdateManager {
    /** Logger. */
    private static final NodeLogger LOGGER = NodeLogger.getLogger(UpdateManager.class);


    /**
     * The system property defining the time (in msec) between two updates of the content, read with
     * {@link Long#getLong(String, long)}.
     */
    public static final String PROPERTY_UPDATE_TIMER_DEFAULT = "com.talbetia.explorer.serverspace.update_timer";


    /** The default update timer, if not overwritten via {@link #PROPERTY_UPDATE_TIMER_DEFAULT}. */
    public static final long DEFAULT_UPDATE_TIMER = 2000;


    /** The time in msec to wait between each update. */
    public static final long UPDATE_TIMER = Long.getLong(PROPERTY_UPDATE_TIMER_DEFAULT, DEFAULT_UPDATE_TIMER);

    static {
        // UPDATE_TIMER is read once at class load, so a later change to the property has no
        // effect. It must be positive: Timer.schedule rejects a period of 0 or less, and creating
        // INSTANCE would then fail.
        LOGGER.debug("Updating registered ServerSpaces every " + UPDATE_TIMER + " msec.");
    }

    /** The timer to be called to update content. */
    private final Timer m_timer;

    /** Map of registered {@link ExplorerServerContentProvider}s. */
    private final HashMap<ExplorerServerContentProvider, CacheUpdateListener> m_servers =
        new HashMap<ExplorerServerContentProvider, CacheUpdateListener>();

    /** Set of {@link ExplorerServerContentProvider}s to perform an update on -
     * every element will call {@link ExplorerServerContentProvider#refresh()} on the actual UI element.
     *  */
    private final AtomicReference<Set<ExplorerServerContentProvider>> m_updatedServers =
            new AtomicReference<>(new HashSet<ExplorerServerContentProvider>());


    /** The only instance which is allowed to invoke this class. */
    public static final UpdateManager INSTANCE;

    static {
        // Static initializers run in textual order, so this must stay below LOGGER and
        // UPDATE_TIMER. Placed earlier, the constructor would schedule with a period of 0.
        INSTANCE = new UpdateManager();
    }

    /** Creates the timer. */
    private UpdateManager() {
        // use a daemon thread - otherwise it might prevent shutdown
       m_timer = new Timer("ServerSpace Update Timer", true);

       // Updates all registered servers every UPDATE_TIMER msec and refreshes those whose content has changed.
       m_timer.schedule(new TimerTask() {
           /** {@inheritDoc} */
           @Override
           public void run() {
               // These are the servers reported as changed since the last swap. Reports raised
               // during this tick's cache updates go into the fresh set swapped in below and are
               // refreshed on the next tick, e.g. 2000 ms later with the default.
               Set<ExplorerServerContentProvider> finished =
                       m_updatedServers.get();

               /* Reset collector and get servers to update.
                * This will actually get all servers to account for timing issues and rather "over-perform" refresh
                * of content providers than ignoring to update the content.
                */
               Set<ExplorerServerContentProvider> serversToUpdate = null;
               // The keys are copied under the lock so the cache updates below run without holding
               // it, and add or remove calls are not blocked by server calls.
               synchronized (m_servers) {
                   serversToUpdate =
                           new LinkedHashSet<ExplorerServerContentProvider>(m_servers.keySet());
                   m_updatedServers.set(
                           new HashSet<ExplorerServerContentProvider>());
               }

               // perform updates
               for (ExplorerServerContentProvider server : serversToUpdate) {
                   try {
                       server.getKnimeServerFileSystem().updateCacheOnNewContent();
                   } catch (Throwable t) {
                       LOGGER.error("Server " + server + " failed updating its cache.", t);
                   }
               }

               // refresh updated servers
               for (ExplorerServerContentProvider s : finished) {
                   // A failing refresh drops the server from updates. removeServerFromUpdate
                   // touches only the current set and m_servers, not "finished", so this loop is
                   // not disturbed.
                   try {
                       s.refresh();
                   } catch (Throwable t) {
                       LOGGER.error("Server " + s + " failed updating " + "- removing it from periodic updates.");
                       removeServerFromUpdate(s);
                   }
               }
           }
       }, 0, UPDATE_TIMER);
    }

    /**
     * Adds the given server to the list and therefore takes care about regular updates.
     * @param server the actual provider to be added
     */
    public void addServerToUpdate(final ExplorerServerContentProvider server) {
        addServerToUpdate(server, null);
    }

    /**
     * Adds the given server to the list and therefore takes care about regular updates.
     * @param server the actual provider to be added
     * @param infoChangeListener informed about info events
     */
    public void addServerToUpdate(final ExplorerServerContentProvider server,
            final KnimeRemoteFileSystem.InfoChangeListener infoChangeListener) {
        synchronized (m_servers) {
            // A repeated add is ignored, including the info listener passed with it.
            if (!m_servers.containsKey(server)) {
                CacheUpdateListener listener = new CacheUpdateListener(server);
                server.getKnimeServerFileSystem().addCacheUpdateListener(listener);
                if (infoChangeListener != null) {
                    server.getKnimeServerFileSystem().addCacheUpdateListener(infoChangeListener);
                }
                m_servers.put(server, listener);
                LOGGER.debug("Added server " + server + " to periodic updates");
            }
        }
    }

    /**
     * Removes a server from periodic update.
     * @param server server to be removed from periodic update
     */
    public void removeServerFromUpdate(final ExplorerServerContentProvider server) {
        // Holds the same lock as the timer's snapshot and swap, so a removal cannot interleave
        // with them.
        synchronized (m_servers) {
            // first make sure we don't call refresh on it
            m_updatedServers.get().remove(server);
            // then remove listener
            CacheUpdateListener listener = m_servers.get(server);
            // For a server that was never added, only its pending refresh entry is cleared.
            if (listener != null) {
                server.getKnimeServerFileSystem().removeCacheUpdateListener(listener);
                m_servers.remove(server);
                // to be really sure in case someone else added it again...
                m_updatedServers.get().remove(server);
                LOGGER.debug("Removed server " + server + " from periodic updates");
            }
        }
    }

    /**
     * Notifies the update thread if a server's cache was updated.
     */
    private class CacheUpdateListener implements KnimeRemoteFileSystem.InfoChangeListener,
            KnimeRemoteFileSystem.UpdateFailListener {

        /**
         * The provider to mark as changed and to disconnect when its cache update fails.
         */
        private final ExplorerServerContentProvider m_server;

        CacheUpdateListener(final ExplorerServerContentProvider server) {
            m_server = server;
        }


        /** {@inheritDoc} */
        @Override
        public void infoChanged(final String fileStoreName) {
            // This only marks the server; the refresh itself runs later on the timer thread.
            synchronized (m_servers) {
                m_updatedServers.get().add(m_server);
            }
        }


        /** {@inheritDoc} */
        @Override
        public void updateFailed(final Throwable t) {
            // Failure disconnects the server but leaves it registered for periodic updates.
            LOGGER.error("Server " + m_server + " cache update failed" + " - logging out.", t);
            try {
                m_server.disconnect();
            } finally {
                // Refresh runs in finally, so the view reflects the state even when disconnect
                // throws.
                m_server.refresh();
            }
        }
    }
}
