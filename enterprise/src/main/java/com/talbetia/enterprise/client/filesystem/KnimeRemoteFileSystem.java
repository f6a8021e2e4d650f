package com.talbetia.enterprise.client.filesystem;

import com.talbetia.enterprise.client.api.AbstractServerContext;
import com.talbetia.enterprise.client.api.ServerFeatures;
import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.client.api.repositorybean.RepositoryEntry;
import com.talbetia.enterprise.client.api.repositorybean.Server2RepositoryBeanRemote;
import com.talbetia.enterprise.client.api.serveritem.RecycleBinItem;
import com.talbetia.enterprise.client.api.serveritem.ServerItemType;
import com.talbetia.enterprise.client.api.serveritem.WorkflowGroupItem;
import com.talbetia.enterprise.utility.KnimeServerConstants;
import com.talbetia.enterprise.utility.QueryUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.provider.FileSystem;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.knime.core.node.NodeLogger;

/**
 * The repository of a server reached over remote EJB. After {@link #setRemoteLocation(String, String)} and a login
 * with {@link #setPassword(String, IProgressMonitor)} it keeps a cache of the repository, which answers
 * {@link #getStore(IPath) stores}, their infos and children; changes are sent to the server's beans.
 */
public class KnimeRemoteFileSystem extends FileSystem implements RemoteFileSystem {
    private static final NodeLogger LOGGER = NodeLogger.getLogger(KnimeRemoteFileSystem.class);

    /** Informed when the cache of the repository changed. */
    public interface InfoChangeListener {
        /** @param fileStoreName the path of the changed item ("/" for any change) */
        void infoChanged(String fileStoreName);
    }

    /** Informed when a cache update failed. */
    public interface UpdateFailListener {
        /** @param t the cause of the failure */
        void updateFailed(Throwable t);
    }

    /** A call of a server bean that returns a value. */
    @FunctionalInterface
    interface ServerCall<T> {
        T call(AbstractServerContext context) throws Exception;
    }

    /** A call of a server bean without a result. */
    @FunctionalInterface
    interface ServerAction {
        void run(AbstractServerContext context) throws Exception;
    }

    private static final String ROOT = "/";

    /**
     * Empty, never null, so messages and createURI always have a value. An empty user gives a URI
     * without user info.
     */
    private String m_serverAddress = "";

    private String m_user = "";

    /**
     * Written by login and dispose, and read without a lock by loader, update and caller threads.
     */
    private volatile AbstractServerContext m_context;

    private volatile ServerFeatures m_features;

    private volatile boolean m_waitingForInit;

    /**
     * Only ever replaced whole, never changed after construction. Readers take one local copy and
     * so see one consistent state.
     */
    private volatile Cache m_cache;

    /**
     * Serializes reloads from the initial loader, update threads and callers.
     */
    private final Object m_reloadLock = new Object();

    /**
     * Allows firing while listeners are added or removed. Adding the same listener twice keeps
     * one.
     */
    private final CopyOnWriteArraySet<InfoChangeListener> m_listeners = new CopyOnWriteArraySet<>();

    /** Creates a file system without a server; see {@link #setRemoteLocation(String, String)}. */
    public KnimeRemoteFileSystem() {
        super();
    }

    /**
     * @param serverAddress the full address of the server's EJB interface, e.g. "http://host:8080/tomee/ejb"
     * @param user the user
     */
    public void setRemoteLocation(final String serverAddress, final String user) {
        m_serverAddress = (serverAddress == null) ? "" : serverAddress;
        m_user = (user == null) ? "" : user;
    }

    /**
     * Logs in and starts loading the repository.
     *
     * @param password the user's password
     * @param monitor a progress monitor, may be <code>null</code>; cancelling it cancels the login
     * @return OK, CANCEL, or ERROR with the exception
     */
    public IStatus setPassword(final String password, final IProgressMonitor monitor) {
        final IProgressMonitor mon = (monitor == null) ? new NullProgressMonitor() : monitor;
        mon.beginTask("Logging in to " + m_serverAddress + " as " + m_user, IProgressMonitor.UNKNOWN);
        // Passed into login so the login can stop. The watcher turns a cancelled monitor into this
        // flag.
        final AtomicBoolean cancelFlag = new AtomicBoolean(false);
        final AtomicBoolean loginDone = new AtomicBoolean(false);
        Thread cancelWatcher = new Thread(() -> {
            // Polls the monitor every 100 ms until the login ends or a cancel is seen.
            while (!loginDone.get() && !cancelFlag.get()) {
                if (mon.isCanceled()) {
                    cancelFlag.set(true);
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "Login cancel watcher");
        // A daemon thread, so it never keeps the JVM alive.
        cancelWatcher.setDaemon(true);
        try {
            AbstractServerContext context = AbstractServerContext.createServerContext(m_serverAddress, m_user);
            if (context == null) {
                return new Status(IStatus.ERROR, FileSystemCoreException.PLUGIN_ID,
                    "No connector found for server " + m_serverAddress,
                    new IllegalStateException("No connector found for server " + m_serverAddress));
            }
            // Started only once a context exists. The null-context return never needs it.
            cancelWatcher.start();
            synchronized (context) {
                // the context is shared per address and user: an active session is used as it is
                if (!context.isLoggedIn()) {
                    context.login(password, cancelFlag);
                    // A login that completed despite a cancel is undone.
                    if ((cancelFlag.get() || mon.isCanceled()) && context.isLoggedIn()) {
                        context.logout();
                    }
                }
            }
            // Reported even when a shared session was already logged in.
            if (cancelFlag.get() || mon.isCanceled()) {
                return new Status(IStatus.CANCEL, FileSystemCoreException.PLUGIN_ID,
                    "Login to " + m_serverAddress + " canceled.");
            }
            if (!context.isLoggedIn()) {
                String msg = "Login to " + m_serverAddress + " as " + m_user + " failed.";
                return new Status(IStatus.ERROR, FileSystemCoreException.PLUGIN_ID, msg,
                    new IllegalStateException(msg));
            }
            // m_features is set before m_context, so code that sees the new context also finds the
            // features. The old session's cache is dropped before the new context is published.
            m_features = context.getServerFeatures();
            m_cache = null;
            m_context = context;
            startInitialLoad();
            return Status.OK_STATUS;
        } catch (Exception e) {
            LOGGER.info("Login to " + m_serverAddress + " as " + m_user + " failed: " + e.getMessage(), e);
            // The innermost message is used. Without one the text falls back to a generic message.
            String msg = getCauseMessage(e);
            return new Status(IStatus.ERROR, FileSystemCoreException.PLUGIN_ID,
                (msg == null) ? "Login to " + m_serverAddress + " failed" : msg, e);
        } finally {
            // Ends the watcher on every path, including the early returns.
            loginDone.set(true);
            mon.done();
        }
    }

    private void startInitialLoad() {
        // Set before the thread starts, so waitingForServerInit() is already true when setPassword
        // returns.
        m_waitingForInit = true;
        Thread loader = new Thread(() -> {
            try {
                reload();
                // Cleared before firing, so listeners that ask waitingForServerInit() get false.
                m_waitingForInit = false;
                // Fires even if the repository looks unchanged, unlike updateCache.
                fireInfoChanged(ROOT);
            } catch (Exception e) {
                LOGGER.error("Unable to read the repository of " + m_serverAddress + ": " + getCauseMessage(e), e);
            } finally {
                // Also cleared on failure. No listener is told of that failure, which is only
                // logged.
                m_waitingForInit = false;
            }
        }, "Repository loader " + m_serverAddress);
        loader.setDaemon(true);
        loader.start();
    }

    /** @return whether the first load of the repository after the login is still running */
    public boolean waitingForServerInit() {
        return m_waitingForInit;
    }

    /** Logs out, drops the cache and the listeners. */
    public void dispose() {
        AbstractServerContext context = m_context;
        // Cleared first, so a reload still running sees another context and discards its result.
        m_context = null;
        m_cache = null;
        // Listeners are dropped without a last notification.
        m_listeners.clear();
        if (context != null) {
            // Synchronized like the login, because the context may be shared with other file
            // systems.
            synchronized (context) {
                if (context.isLoggedIn()) {
                    try {
                        context.logout();
                    } catch (Exception e) {
                        LOGGER.info("Logout from " + m_serverAddress + " failed: " + e.getMessage(), e);
                    }
                }
            }
        }
    }

    @Override
    public boolean isAuthenticated() {
        AbstractServerContext context = m_context;
        return (context != null) && context.isLoggedIn();
    }

    @Override
    public ServerFeatures getServerFeatures() {
        ServerFeatures features = m_features;
        // dispose() leaves m_features as it is, so after a logout this returns the last session's
        // features.
        if (features == null) {
            throw new IllegalStateException("Not logged in to server " + m_serverAddress);
        }
        return features;
    }

    @Override
    public String getUser() {
        return m_user;
    }

    @Override
    public String getServerAddress() {
        return m_serverAddress;
    }

    /** @return whether the user is a server administrator */
    public boolean isAdmin() {
        AbstractServerContext context = m_context;
        return (context != null) && context.isLoggedIn() && context.isAdmin();
    }

    @Override
    public Optional<String> getRESTPath() {
        AbstractServerContext context = m_context;
        // A context is set only after m_features, so getServerFeatures() doesn't throw here.
        if ((context == null) || !context.isLoggedIn() || !getServerFeatures().supportsREST()) {
            return Optional.empty();
        }
        try {
            String path = context.getVersionCheckerBean().getRESTPath();
            // An empty path counts as none.
            return ((path == null) || path.isEmpty()) ? Optional.empty() : Optional.of(path);
        } catch (Exception e) {
            LOGGER.debug("Server " + m_serverAddress + " gave no REST path: " + e.getMessage(), e);
            return Optional.empty();
        }
    }

    @Override
    public Optional<String> createJWT() throws FileSystemCoreException {
        return call("Unable to create a token for " + m_serverAddress, AbstractServerContext::createJWT);
    }

    /* ---------------------------------------------------------------- cache */

    /** The repository as last read from the server. */
    private static final class Cache {
        /**
         * The server's repository version, compared to detect changes without reading all entries.
         */
        private final long m_version;

        /** Groups, workflows, templates, data files and snapshots by path. */
        private final Map<String, RepositoryEntry> m_byPath = new HashMap<>();

        /** Jobs and scheduled executions by ID. */
        private final Map<UUID, RepositoryEntry> m_byID = new HashMap<>();

        /** Every entry by the path of its parent. */
        private final Map<String, List<RepositoryEntry>> m_children = new HashMap<>();

        Cache(final long version, final List<RepositoryEntry> entries) {
            m_version = version;
            for (RepositoryEntry e : entries) {
                String path = normalize(e.getPath());
                // Entries with an ID (jobs, scheduled executions) are found only by ID, never by
                // path. Every entry still goes into m_children.
                if (e.getId() != null) {
                    m_byID.put(e.getId(), e);
                } else {
                    // For duplicate paths the later entry wins.
                    m_byPath.put(path, e);
                }
                // The root isn't listed as its own child.
                if (!ROOT.equals(path)) {
                    m_children.computeIfAbsent(parentPath(path), k -> new ArrayList<>()).add(e);
                }
            }
        }
    }

    /** @return whether the repository changed since the last load */
    private boolean reload() throws Exception {
        synchronized (m_reloadLock) {
            // Read once, so the whole load uses one session.
            AbstractServerContext context = getServerContext();
            Server2RepositoryBeanRemote repository = context.getRemoteRepository();
            // The version is read before the entries. A change between the two calls leaves an
            // older version with newer entries, and the next version check reloads.
            long version = repository.getRepositoryVersion();
            List<RepositoryEntry> entries = repository.getRepository();
            Cache old = m_cache;
            // Logout or a new login happened during the read. The result is discarded so no other
            // session's data is installed.
            if (m_context != context) {
                // logged out meanwhile
                return false;
            }
            m_cache = new Cache(version, entries);
            // The first load always counts as a change.
            return (old == null) || (old.m_version != version);
        }
    }

    /** Reloads the cache from the server now. */
    public void updateCache() {
        if (!isAuthenticated()) {
            return;
        }
        try {
            if (reload()) {
                fireInfoChanged(ROOT);
            }
        } catch (Exception e) {
            LOGGER.error("Unable to read the repository of " + m_serverAddress + ": " + getCauseMessage(e), e);
        }
    }

    @Override
    public void updateCacheOnNewContent() {
        // Skipped while the first load runs, which fires its own notification.
        if (!isAuthenticated() || m_waitingForInit) {
            return;
        }
        try {
            Cache cache = m_cache;
            boolean changed = false;
            // The version check alone is cheap. The full repository is read only when it differs.
            if ((cache == null)
                || (cache.m_version != getServerContext().getRemoteRepository().getRepositoryVersion())) {
                changed = reload();
            }
            if (changed) {
                fireInfoChanged(ROOT);
            }
        } catch (Exception e) {
            // Only listeners that also implement UpdateFailListener are told. Nothing is logged.
            for (InfoChangeListener l : m_listeners) {
                if (l instanceof UpdateFailListener) {
                    ((UpdateFailListener)l).updateFailed(e);
                }
            }
        }
    }

    /**
     * Called after a change on the server: reloads the cache, in the foreground if the system property
     * {@link KnimeServerConstants#CLIENT_FSCACHE_FOREGROUND_UPDATE} is true, otherwise in the background.
     */
    void contentChanged() {
        // Boolean.getBoolean is true only if the system property is "true", ignoring case.
        if (Boolean.getBoolean(KnimeServerConstants.CLIENT_FSCACHE_FOREGROUND_UPDATE)) {
            updateCache();
        } else {
            // A new thread per change. Concurrent reloads wait on m_reloadLock.
            Thread t = new Thread(this::updateCache, "Repository update " + m_serverAddress);
            t.setDaemon(true);
            t.start();
        }
    }

    private void fireInfoChanged(final String fileStoreName) {
        for (InfoChangeListener l : m_listeners) {
            try {
                // A failing listener doesn't stop the others.
                l.infoChanged(fileStoreName);
            } catch (RuntimeException e) {
                LOGGER.error("Cache listener failed: " + e.getMessage(), e);
            }
        }
    }

    /**
     * {@inheritDoc} If the repository is already loaded, a new listener is informed at once, so that a listener
     * added after the login learns that the cache is ready.
     */
    @Override
    public void addCacheUpdateListener(final InfoChangeListener listener) {
        // A listener added twice gets no extra call. m_cache is non-null once a load has finished.
        if (m_listeners.add(listener) && (m_cache != null)) {
            listener.infoChanged(ROOT);
        }
    }

    @Override
    public void removeCacheUpdateListener(final InfoChangeListener listener) {
        m_listeners.remove(listener);
    }

    /**
     * @param path a path
     * @return the info of the group, workflow, template, data file or snapshot at the path
     */
    AKnimeRemoteFileInfo getInfo(final String path) {
        Cache cache = m_cache;
        RepositoryEntry entry = (cache == null) ? null : cache.m_byPath.get(path);
        // The root is made up while the cache lacks it, for example during the first load, so a
        // logged-in user always has a root group.
        if ((entry == null) && ROOT.equals(path) && isAuthenticated()) {
            entry = new RepositoryEntry(ROOT, ServerItemType.WorkflowGroup, null, Collections.emptySet());
        }
        return createInfo(path, entry);
    }

    /**
     * @param id the ID of a job or scheduled execution
     * @param path its path
     * @param fallback its entry if the cache doesn't have it yet, may be <code>null</code>
     * @return its info
     */
    AKnimeRemoteFileInfo getInfo(final UUID id, final String path, final RepositoryEntry fallback) {
        Cache cache = m_cache;
        // The fallback covers a job the cache hasn't loaded yet.
        RepositoryEntry entry = (cache == null) ? null : cache.m_byID.get(id);
        return createInfo(path, (entry == null) ? fallback : entry);
    }

    private static AKnimeRemoteFileInfo createInfo(final String path, final RepositoryEntry entry) {
        // Missing entries give a file info of a non-existing item.
        if (entry == null) {
            return new KnimeRemoteFileInfo(path);
        }
        switch (entry.getType()) {
            case Workflow:
                return new KnimeRemoteWorkflowInfo(entry);
            case WorkflowGroup:
                return new KnimeRemoteGroupInfo(entry);
            case WorkflowTemplate:
                return new KnimeRemoteTemplateInfo(entry);
            case Snapshot:
                return new KnimeRemoteSnapshotInfo(entry);
            case ExecFlow:
                return new KnimeRemoteWorkflowInMemInfo(entry);
            case ScheduledExecFlow:
                return new KnimeRemoteWorkflowScheduledInfo(entry);
            // Every other type, including Data, gives a file info.
            default:
                return new KnimeRemoteFileInfo(entry);
        }
    }

    /**
     * @param path the path of an item
     * @return its members; for workflows their jobs, scheduled executions and snapshots
     */
    IFileStore[] getChildStores(final String path) {
        Cache cache = m_cache;
        List<RepositoryEntry> children = (cache == null) ? null : cache.m_children.get(path);
        // No cache or an unknown path gives an empty array, never null.
        if (children == null) {
            return new IFileStore[0];
        }
        IFileStore[] stores = new IFileStore[children.size()];
        for (int i = 0; i < stores.length; i++) {
            RepositoryEntry e = children.get(i);
            // Plain stores get parent path plus name, so their paths share the parent's form.
            String name = lastSegment(normalize(e.getPath()));
            if (e.getType() == ServerItemType.ExecFlow) {
                // Jobs and scheduled executions are addressed by their parent path and ID, not by
                // their own path.
                stores[i] = new KnimeRemoteWorkflowInMem(this, path, e.getId(), name, e);
            } else if (e.getType() == ServerItemType.ScheduledExecFlow) {
                stores[i] = new KnimeRemoteWorkflowScheduled(this, path, e.getId(), name);
            } else {
                stores[i] = new KnimeRemoteFileStore(this, childPath(path, name));
            }
        }
        return stores;
    }

    /* ---------------------------------------------------------------- stores */

    @Override
    public IFileStore getStore(final IPath path) {
        return new KnimeRemoteFileStore(this, normalize(path.toString()));
    }

    /**
     * Resolves plain paths to {@link KnimeRemoteFileStore}s, a query "exec=&lt;id&gt;" to a job and
     * "scheduled=&lt;id&gt;" to a scheduled execution. {@inheritDoc}
     */
    @Override
    public IFileStore getStore(final URI uri) {
        String path = normalize(uri.getPath());
        String execID = QueryUtils.getExecIDFromURI(uri);
        String schedID = QueryUtils.getScheduledIDFromURI(uri);
        // An exec ID wins over a scheduled ID. A malformed ID makes UUID.fromString throw
        // IllegalArgumentException.
        if ((execID != null) && !execID.isEmpty()) {
            return new KnimeRemoteWorkflowInMem(this, parentPath(path), UUID.fromString(execID), lastSegment(path),
                null);
        } else if ((schedID != null) && !schedID.isEmpty()) {
            return new KnimeRemoteWorkflowScheduled(this, parentPath(path), UUID.fromString(schedID),
                lastSegment(path));
        }
        return new KnimeRemoteFileStore(this, path);
    }

    /**
     * @param path the path of an item
     * @param query a query naming a job or scheduled execution, may be <code>null</code>
     * @return the URI of the item
     */
    URI createURI(final String path, final String query) {
        // An unparsable server address gives a URI without host and with port -1.
        String host = null;
        int port = -1;
        try {
            URI server = new URI(m_serverAddress);
            host = server.getHost();
            port = server.getPort();
        } catch (URISyntaxException e) {
            // no host then
        }
        try {
            return new URI(KnimeServerConstants.KNIMEFS_SCHEME, m_user.isEmpty() ? null : m_user, host, port, path,
                query, null);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid path " + path + ": " + e.getMessage(), e);
        }
    }

    /* ---------------------------------------------------------------- server calls */

    /**
     * @return the context of the logged in session
     * @throws FileSystemCoreException if not logged in
     */
    AbstractServerContext getServerContext() throws FileSystemCoreException {
        AbstractServerContext context = m_context;
        // A context that is no longer logged in counts as none.
        if ((context == null) || !context.isLoggedIn()) {
            throw new FileSystemCoreException("Not logged in to server " + m_serverAddress);
        }
        return context;
    }

    /**
     * @param what what is done, the start of the error message
     * @param call the call of a bean
     * @return its result
     * @throws FileSystemCoreException if not logged in or the call fails
     */
    <T> T call(final String what, final ServerCall<T> call) throws FileSystemCoreException {
        AbstractServerContext context = getServerContext();
        try {
            return call.call(context);
        } catch (Exception e) {
            String detail = getCauseMessage(e);
            // For example, "Unable to delete /a: " followed by the innermost cause's message, or
            // only "Unable to delete /a" if no cause has one.
            throw new FileSystemCoreException(what + ((detail == null) ? "" : ": " + detail), e);
        }
    }

    /**
     * Runs the call of a bean that changes something on the server, and then updates the cache.
     *
     * @param what what is done, the start of the error message
     * @param action the call of a bean
     * @throws FileSystemCoreException if not logged in or the call fails
     */
    void change(final String what, final ServerAction action) throws FileSystemCoreException {
        // contentChanged runs only if the action succeeds. An exception leaves the cache as it is.
        call(what, c -> {
            action.run(c);
            return null;
        });
        contentChanged();
    }

    /**
     * Changes the permissions of a group and of every item below it.
     *
     * @param group the group
     * @param wp the new permissions; a <code>null</code> owner keeps the existing owners
     * @throws FileSystemCoreException if the change fails
     */
    public void recursivelyChangePermissions(final KnimeRemoteFileStore group, final WorkflowPermission wp)
        throws FileSystemCoreException {
        // true applies the permissions to every item below the group as well.
        change("Unable to change the permissions of " + group.getFullPath(),
            c -> c.getRemoteRepository().setPermissions(group.getFullPath(), wp, true));
    }

    @Override
    public List<RecycleBinItem> getTrashItems() throws FileSystemCoreException {
        return call("Unable to read the recycle bin of " + m_serverAddress, c -> c.getTrashBean().getTrashItems());
    }

    @Override
    public void deleteTrashItem(final RecycleBinItem item) throws FileSystemCoreException {
        change("Unable to delete " + item.getOriginalPath() + " from the recycle bin",
            c -> c.getTrashBean().deleteTrashItem(item));
    }

    @Override
    public void restoreTrashItem(final RecycleBinItem item, final WorkflowGroupItem destination,
        final String targetName) throws FileSystemCoreException {
        change("Unable to restore " + item.getOriginalPath(),
            c -> c.getTrashBean().restoreTrashItem(item, destination, targetName));
    }

    /* ---------------------------------------------------------------- helpers */

    /**
     * @param path a path, may be <code>null</code>
     * @return the path starting with "/" and without a trailing "/"
     */
    static String normalize(final String path) {
        // null, "" and "/" all give "/".
        if ((path == null) || path.isEmpty() || ROOT.equals(path)) {
            return ROOT;
        }
        // Only trailing slashes are removed: "a/b//" gives "/a/b", while "a//b" gives "/a//b".
        String p = path.startsWith(ROOT) ? path : ROOT + path;
        while ((p.length() > 1) && p.endsWith(ROOT)) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    /**
     * @param path a normalized path
     * @return the path of its parent, "/" for the root
     */
    static String parentPath(final String path) {
        int i = path.lastIndexOf('/');
        // "/a/b" gives "/a". "/a" and a path without "/" give "/".
        return (i <= 0) ? ROOT : path.substring(0, i);
    }

    /**
     * @param path a normalized path
     * @param name the name of a child
     * @return the path of the child
     */
    static String childPath(final String path, final String name) {
        // Avoids "//name" below the root.
        return ROOT.equals(path) ? ROOT + name : path + "/" + name;
    }

    /**
     * @param path a path
     * @return the text after the last "/" (a trailing "/" is ignored), <code>null</code> for <code>null</code>
     */
    public static String lastSegment(final String path) {
        if (path == null) {
            return null;
        }
        String p = path;
        // "/a/b/" gives "b", and "/" gives "".
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p.substring(p.lastIndexOf('/') + 1);
    }

    /**
     * @param fullPath a path
     * @return whether it names a valid item: not empty and none of the characters
     *         {@link KnimeServerConstants#ILLEGAL_FILENAME_CHARS}, "/" separates the names
     */
    public static boolean isValidPath(final String fullPath) {
        if ((fullPath == null) || fullPath.isEmpty()) {
            return false;
        }
        // Empty segments from leading or doubled slashes are skipped, so "/a//b/" is valid. "."
        // and ".." segments are rejected.
        for (String name : fullPath.split("/")) {
            if (!name.isEmpty() && !isValidFilename(name)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param name the name of a group, workflow, template, file or snapshot
     * @return whether it is not empty and has neither "/" nor one of
     *         {@link KnimeServerConstants#ILLEGAL_FILENAME_CHARS}
     */
    public static boolean isValidFilename(final String name) {
        // Names of only whitespace are rejected, as are "." and "..".
        if ((name == null) || name.trim().isEmpty() || ".".equals(name) || "..".equals(name)
            || (name.indexOf('/') >= 0)) {
            return false;
        }
        for (char c : KnimeServerConstants.ILLEGAL_FILENAME_CHARS.toCharArray()) {
            if (name.indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param t a throwable
     * @param type an exception class
     * @return whether t or one of its causes is of this class
     */
    static boolean hasCause(final Throwable t, final Class<? extends Throwable> type) {
        Throwable c = t;
        // The depth cap of 20 stops cause chains that loop.
        for (int depth = 0; (c != null) && (depth < 20); depth++) {
            if (type.isInstance(c)) {
                return true;
            }
            c = c.getCause();
        }
        return false;
    }

    /**
     * @param t a throwable
     * @return the message of the innermost cause that has one, <code>null</code> if none has
     */
    public static String getCauseMessage(final Throwable t) {
        String msg = null;
        Throwable c = t;
        for (int depth = 0; (c != null) && (depth < 20); depth++) {
            // Deeper non-blank messages overwrite earlier ones, so the innermost wins.
            // Whitespace-only messages are skipped.
            if ((c.getMessage() != null) && !c.getMessage().trim().isEmpty()) {
                msg = c.getMessage();
            }
            // A throwable that is its own cause ends the walk. Longer cycles end at the depth cap.
            c = (c.getCause() == c) ? null : c.getCause();
        }
        return msg;
    }
}
