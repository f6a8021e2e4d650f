package com.talbetia.enterprise.client.rest;

import com.talbetia.enterprise.client.api.ServerFeatures;
import com.talbetia.enterprise.client.api.serveritem.RecycleBinItem;
import com.talbetia.enterprise.client.api.serveritem.ServerItem;
import com.talbetia.enterprise.client.api.serveritem.ServerItemTree;
import com.talbetia.enterprise.client.api.serveritem.ServerItemType;
import com.talbetia.enterprise.client.api.serveritem.WorkflowGroupItem;
import com.talbetia.enterprise.client.filesystem.FileSystemCoreException;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;
import com.talbetia.enterprise.client.filesystem.RemoteFileSystem;
import com.talbetia.enterprise.server.rest.api.Util;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.WorkflowJob;
import com.talbetia.enterprise.server.rest.api.v4.properties.ent.PropertyList;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Snapshot;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Space;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.WorkflowGroup;
import com.talbetia.enterprise.server.rest.api.v4.repository.permissions.ent.RepositoryItemPermissions;
import com.talbetia.enterprise.server.rest.api.v4.schedule.ent.ScheduledJobInfo;
import com.talbetia.enterprise.server.rest.providers.json.GenericJSONSerializer;
import com.talbetia.enterprise.server.rest.providers.json.MasonDeserializer;
import com.talbetia.enterprise.server.util.ClientTypeHeader;
import com.talbetia.enterprise.utility.RepositoryItemProperty;

import java.io.StringReader;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonStructure;
import javax.ws.rs.HttpMethod;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.jaxrs.utils.HttpUtils;
import org.eclipse.core.runtime.CoreException;
import org.knime.core.node.NodeLogger;
import org.knime.core.util.auth.CouldNotAuthorizeException;

/**
 * A server's repository, jobs, schedules, snapshots and recycle bin, reached over its REST interface. The repository
 * tree below the mount point root and the jobs are cached and compared with the server's on every update; schedules
 * and snapshots are read per item when first asked for.
 */
public class RestServerContent implements RemoteFileSystem {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(RestServerContent.class);

    /** Suffix of a repository item's address that addresses its content. */
    static final String DATA_SUFFIX = ":data";

    private static final String REPOSITORY = "/v4/repository";

    private static final String JOBS = "/v4/jobs";

    private static final String SCHEDULES = "/v4/schedules";

    private static final String TRASH = "/v4/trash";

    private static final String BEARER = "Bearer ";

    private final String m_serverAddress;

    private final String m_restPath;

    private final String m_user;

    private final RestAuthenticator m_authenticator;

    /**
     * Replaced as a whole by setMountPointRoot. Readers see the new value without locking.
     */
    private volatile String m_mountPointRoot;

    private volatile boolean m_isHub;

    /** The repository items below the mount point root by path; replaced as a whole on every change. */
    private volatile Map<String, RepositoryItem> m_items = Map.of();

    /** The tree as last read, <code>null</code> if not read yet. */
    private volatile String m_treeJson;

    /**
     * Null until read; reset by setMountPointRoot and refresh. A failed read leaves it null so the
     * next call tries again.
     */
    private volatile List<RepositoryItem> m_rootItems;

    /**
     * Never changed in place; every change builds a new list and swaps it in.
     */
    private volatile List<WorkflowJob> m_jobs = List.of();

    /** The jobs as last read, <code>null</code> if not read yet. */
    private volatile String m_jobsJson;

    /** Schedules by workflow path. */
    private final Map<String, List<ScheduledJobInfo>> m_schedules = new ConcurrentHashMap<>();

    /** Snapshots by item path. */
    private final Map<String, List<Snapshot>> m_snapshots = new ConcurrentHashMap<>();

    /**
     * Copy-on-write, so listeners may add or remove themselves while an event is being fired. A
     * listener added twice is called once.
     */
    private final Set<KnimeRemoteFileSystem.InfoChangeListener> m_listeners = new CopyOnWriteArraySet<>();

    /**
     * @param serverAddress the server's address, e.g. "http://host:8080"
     * @param restPath the path of the REST interface, e.g. "/rest"
     * @param user the user to show until the authenticator names one
     * @param mountPointRoot the repository path shown as the mount point's root, "/" or "" for the whole repository
     * @param authenticator signs the requests
     */
    public RestServerContent(final String serverAddress, final String restPath, final String user,
        final String mountPointRoot, final RestAuthenticator authenticator) {
        m_serverAddress = serverAddress;
        m_restPath = restPath;
        m_user = user;
        // Null is kept as "". normalize turns "" into "/", the whole repository.
        m_mountPointRoot = mountPointRoot == null ? "" : mountPointRoot;
        m_authenticator = authenticator;
    }

    /**
     * Creates a client for a REST address that reads and writes the entities, sends the client type header and is
     * signed by the authenticator if a user is signed in (anonymous otherwise, e.g. for public hub items).
     *
     * @param address the address
     * @param auth the authenticator
     * @return the client; the caller closes it
     * @throws ProcessingException if the client cannot be signed
     */
    public static WebClient createClient(final String address, final RestAuthenticator auth) {
        final WebClient client =
            WebClient.create(address, Arrays.asList(new MasonDeserializer(), new GenericJSONSerializer()));
        Util.configureSSLOnClient(client);
        // The header value depends on the address path.
        client.header(ClientTypeHeader.CLIENT_TYPE_HEADER, auth.getClientTypeHeader(client.getCurrentURI().getPath()));
        try {
            // Without a signed-in user the request goes out unsigned.
            if (auth.isAuthenticated()) {
                auth.authorizeClient(client);
            }
        } catch (final CouldNotAuthorizeException e) {
            // The client is closed before rethrowing, since the caller never receives it. The
            // unchecked ProcessingException is what act turns into a CoreException.
            client.close();
            throw new ProcessingException(e.getMessage(), e);
        }
        return client;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // addresses and settings

    /** @return the server address without trailing slash followed by the REST path */
    public String getRestAddress() {
        return (m_serverAddress.endsWith("/") ? m_serverAddress.substring(0, m_serverAddress.length() - 1)
            : m_serverAddress) + m_restPath;
    }

    /** @return the address of the repository, ending with a slash */
    public String getRepositoryPath() {
        return getRestAddress() + REPOSITORY + "/";
    }

    @Override
    public String getServerAddress() {
        return m_serverAddress;
    }

    @Override
    public Optional<String> getRESTPath() {
        return Optional.ofNullable(m_restPath);
    }

    /** @return the repository path shown as the mount point's root */
    public String getMountPointRoot() {
        return m_mountPointRoot;
    }

    /** @param mountPointRoot the repository path shown as the mount point's root; the cache is read again */
    public void setMountPointRoot(final String mountPointRoot) {
        m_mountPointRoot = mountPointRoot == null ? "" : mountPointRoot;
        // Emptying the items and clearing the last-read JSON makes ensureTree read the tree below
        // the new root again.
        m_items = Map.of();
        m_treeJson = null;
        m_rootItems = null;
    }

    /** @return whether this is a hub's content */
    public boolean isHubServerContent() {
        return m_isHub;
    }

    /** @param isHub whether this is a hub's content */
    public void setIsHubServerContent(final boolean isHub) {
        m_isHub = isHub;
    }

    /** @return the authenticator that signs the requests */
    public RestAuthenticator getAuthenticator() {
        return m_authenticator;
    }

    @Override
    public String getUser() {
        // The authenticator's name counts only while a user is signed in. Otherwise the configured
        // user is shown, and "" if that is null.
        final String user = m_authenticator.isAuthenticated() ? m_authenticator.getUser() : null;
        if (user != null && !user.isEmpty()) {
            return user;
        }
        return m_user == null ? "" : m_user;
    }

    @Override
    public boolean isAuthenticated() {
        return m_authenticator.isAuthenticated();
    }

    /** @return whether the user is an administrator of the server */
    public boolean isAdmin() {
        return m_authenticator.isAdmin();
    }

    @Override
    public ServerFeatures getServerFeatures() {
        return new ServerFeatures(m_authenticator.getServerInformation().getVersion(), true, null);
    }

    /** The token the requests are signed with. */
    @Override
    public Optional<String> createJWT() throws CoreException {
        // Only a token authenticator carries a token; any other authenticator yields none.
        if (!(m_authenticator instanceof RestTokenAuthenticator)) {
            return Optional.empty();
        }
        try {
            final String authorization = ((RestTokenAuthenticator)m_authenticator).getAuthorization();
            // Strips the scheme: "Bearer abc" gives "abc". Any other authorization scheme yields
            // none.
            return authorization != null && authorization.startsWith(BEARER)
                ? Optional.of(authorization.substring(BEARER.length())) : Optional.empty();
        } catch (final CouldNotAuthorizeException e) {
            throw new FileSystemCoreException(e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // cache and listeners

    @Override
    public void addCacheUpdateListener(final KnimeRemoteFileSystem.InfoChangeListener listener) {
        m_listeners.add(listener);
    }

    @Override
    public void removeCacheUpdateListener(final KnimeRemoteFileSystem.InfoChangeListener listener) {
        m_listeners.remove(listener);
    }

    private void fireInfoChanged(final String path) {
        m_listeners.forEach(l -> l.infoChanged(path));
    }

    @Override
    public void updateCacheOnNewContent() {
        // Without a signed-in user nothing is read and no listener is told.
        if (!isAuthenticated()) {
            return;
        }
        try {
            // The non-short-circuit "|" reads the jobs even when the tree already changed. With
            // "||" a changed tree would skip the job update.
            if (loadTree() | loadJobs()) {
                // One event for both caches, carrying the mount point root.
                fireInfoChanged(getMountPointRoot());
            }
        } catch (final CoreException | RuntimeException e) {
            // Failures are not rethrown. Only listeners that are also UpdateFailListener hear
            // about them.
            m_listeners.stream().filter(l -> l instanceof KnimeRemoteFileSystem.UpdateFailListener)
                .forEach(l -> ((KnimeRemoteFileSystem.UpdateFailListener)l).updateFailed(e));
        }
    }

    /**
     * Reads the repository tree, the jobs and the known schedules again; snapshots are read again when next asked
     * for.
     *
     * @param notifyListeners whether the cache listeners are told
     * @throws CoreException if the server can't be read
     */
    public void refresh(final boolean notifyListeners) throws CoreException {
        // Clearing the last-read JSON makes loadTree and loadJobs replace their caches even if the
        // server's answer is unchanged. Schedules are not cleared but read again for every path
        // already known.
        m_treeJson = null;
        m_jobsJson = null;
        m_rootItems = null;
        m_snapshots.clear();
        loadTree();
        loadJobs();
        updateScheduledJobCache();
        if (notifyListeners) {
            fireInfoChanged(getMountPointRoot());
        }
    }

    /**
     * Reads one item again and tells the cache listeners.
     *
     * @param path the item's path
     * @param isNew whether the item was just created; its parent is read again if it does not list it yet
     * @param recursive whether everything below the item is read again too
     * @throws CoreException if the server can't be read
     */
    public void updateCacheForRepositoryItem(final String path, final boolean isNew, final boolean recursive)
        throws CoreException {
        // Normalized so it matches the keys of m_items.
        final String key = normalize(path);
        final RepositoryItem item;
        try {
            item = invoke(HttpMethod.GET, itemAddress(key), null, null, r -> r.readEntity(RepositoryItem.class),
                "deep", Boolean.toString(recursive));
        } catch (final NotFoundException e) {
            updateItems(items -> removeTree(items, key));
            m_snapshots.remove(key);
            fireInfoChanged(key);
            return;
        } catch (final WebApplicationException | ProcessingException e) {
            throw new FileSystemCoreException(e.getMessage(), e);
        }
        updateItems(items -> {
            // Recursive: the whole cached subtree is replaced by the server's answer.
            if (recursive) {
                removeTree(items, key);
                putTree(items, item);
            } else {
                // Non-recursive: only one level is read. When the item was not cached, items.get
                // gives null and children(null) is empty.
                final List<RepositoryItem> children = children(item);
                final List<String> childPaths = children.stream().map(c -> normalize(c.getPath()))
                    .collect(Collectors.toList());
                // Children the server no longer lists are dropped together with everything below
                // them.
                children(items.get(key)).stream().map(c -> normalize(c.getPath()))
                    .filter(p -> !childPaths.contains(p)).forEach(p -> removeTree(items, p));
                items.put(key, item);
                // putIfAbsent keeps children already cached, with their deeper entries, and adds
                // only new ones.
                children.forEach(c -> items.putIfAbsent(normalize(c.getPath()), c));
            }
        });
        m_snapshots.remove(key);
        // Looked up after the update, so the parent's cached child list is the one checked.
        final RepositoryItem parent = m_items.get(parent(key));
        // A new item its cached parent does not list yet makes the parent be read again. The
        // recursive call passes isNew false, so it goes at most one level up. An uncached parent
        // is not read.
        if (isNew && parent != null
            && children(parent).stream().noneMatch(c -> normalize(c.getPath()).equals(key))) {
            updateCacheForRepositoryItem(parent(key), false, false);
        }
        fireInfoChanged(key);
    }

    /** Reads the tree below the mount point root; returns whether it changed. */
    private boolean loadTree() throws CoreException {
        // A one-element array, because the lambda cannot assign a local variable.
        final String[] json = new String[1];
        final RepositoryItem root = act(HttpMethod.GET, itemAddress(getMountPointRoot()), null, null, r -> {
            // Buffered so the entity can be read twice: as text to compare, then as an item.
            r.bufferEntity();
            json[0] = r.readEntity(String.class);
            // An unchanged answer returns null and leaves the cache as it is.
            return json[0].equals(m_treeJson) ? null : r.readEntity(RepositoryItem.class);
        }, "deep", "true");
        if (root == null) {
            return false;
        }
        // A fresh map, so items gone from the server disappear from the cache.
        final Map<String, RepositoryItem> items = new HashMap<>();
        putTree(items, root);
        // Items are set before the JSON. A thread that sees m_treeJson set, as ensureTree checks
        // it, also sees the new items.
        m_items = items;
        m_treeJson = json[0];
        return true;
    }

    private void ensureTree() {
        // Reads only until a read succeeds. A failure is logged and the cache stays empty, so the
        // next call tries again.
        if (m_treeJson == null && isAuthenticated()) {
            try {
                loadTree();
            } catch (final CoreException e) {
                LOGGER.debug("Could not read the repository: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Synchronized so concurrent changes don't lose each other's edits. The copy keeps readers of
     * m_items from seeing a half-made change.
     */
    private synchronized void updateItems(final Consumer<Map<String, RepositoryItem>> change) {
        final Map<String, RepositoryItem> items = new HashMap<>(m_items);
        change.accept(items);
        m_items = items;
    }

    private static void putTree(final Map<String, RepositoryItem> items, final RepositoryItem item) {
        items.put(normalize(item.getPath()), item);
        children(item).forEach(c -> putTree(items, c));
    }

    private static void removeTree(final Map<String, RepositoryItem> items, final String path) {
        // The slash keeps "/a/b" from removing "/a/bc". For "/" the prefix is "/", which removes
        // everything.
        final String prefix = path.endsWith("/") ? path : path + "/";
        items.keySet().removeIf(p -> p.equals(path) || p.startsWith(prefix));
    }

    private static List<RepositoryItem> children(final RepositoryItem item) {
        // Items that are not groups, and groups without a child list, count as having no children.
        if (item instanceof WorkflowGroup && ((WorkflowGroup)item).getChildren() != null) {
            return ((WorkflowGroup)item).getChildren();
        }
        return List.of();
    }

    // ---------------------------------------------------------------------------------------------------------------
    // repository

    /**
     * @param path an item's path; a path containing "*" names the item by its id after the "*"
     * @return the cached item
     */
    public Optional<RepositoryItem> getRepositoryItem(final String path) {
        final String key = normalize(path);
        if (key.contains("*")) {
            return getRepositoryItemById(key.substring(key.lastIndexOf('*') + 1));
        }
        ensureTree();
        return Optional.ofNullable(m_items.get(key));
    }

    /**
     * @param id an item's id, with or without a leading "*"
     * @return the item, from the cache if it is there
     */
    public Optional<RepositoryItem> getRepositoryItemById(final String id) {
        final String itemId = id.startsWith("*") ? id.substring(1) : id;
        ensureTree();
        // A linear scan of the cached items.
        final Optional<RepositoryItem> cached = m_items.values().stream()
            .filter(i -> i.getItemId().map(itemId::equals).orElse(false)).findFirst();
        // A cache hit, or no signed-in user, sends no request.
        if (cached.isPresent() || !isAuthenticated()) {
            return cached;
        }
        try {
            return Optional.of(invoke(HttpMethod.GET, getRepositoryPath() + "*" + HttpUtils.pathEncode(itemId), null,
                null, r -> r.readEntity(RepositoryItem.class)));
        } catch (final WebApplicationException | ProcessingException e) {
            // Any failure, including 404, yields an empty result rather than an exception.
            LOGGER.debug("Could not read item '*" + itemId + "': " + e.getMessage(), e);
            return Optional.empty();
        }
    }

    /** @return the items next to the mount point root (e.g. the user and team roots of a hub) */
    public Collection<? extends RepositoryItem> getRepositoryRootItems() {
        List<RepositoryItem> roots = m_rootItems;
        if (roots == null && isAuthenticated()) {
            try {
                // Reads the parent of the mount point root: "/Users/owner" gives the children of
                // "/Users". For "/" the parent is "/" itself.
                roots = children(invoke(HttpMethod.GET, itemAddress(parent(normalize(getMountPointRoot()))), null,
                    null, r -> r.readEntity(RepositoryItem.class)));
                // Cached only on success; a failure is retried on the next call.
                m_rootItems = roots;
            } catch (final WebApplicationException | ProcessingException e) {
                LOGGER.debug("Could not read the repository roots: " + e.getMessage(), e);
            }
        }
        return roots == null ? List.of() : roots;
    }

    /**
     * Reads an item from the server, bypassing the cache.
     *
     * @param path the item's path
     * @param details whether its details (title, links, tags) are included
     * @return the item with its children
     * @throws NotFoundException if there is no such item
     */
    public RepositoryItem getFullRepositoryItem(final String path, final boolean details) {
        return details
            ? invoke(HttpMethod.GET, itemAddress(path), null, null, r -> r.readEntity(RepositoryItem.class), "details",
                "full")
            : invoke(HttpMethod.GET, itemAddress(path), null, null, r -> r.readEntity(RepositoryItem.class));
    }

    /**
     * @param path the group's path
     * @param space the space to create, <code>null</code> for a plain group
     * @throws CoreException if the group can't be created
     */
    public void createWorkflowGroup(final String path, final Space space) throws CoreException {
        // A plain group carries the normalized path and the current user as owner. A space is sent
        // as given.
        final Object group = space != null ? space : WorkflowGroup.builder(normalize(path)).owner(getUser()).build();
        act(HttpMethod.PUT, itemAddress(path), group, MediaType.APPLICATION_JSON_TYPE, null);
    }

    /**
     * @param path the item's path
     * @param permanently <code>false</code> to move it into the recycle bin
     * @throws CoreException if it can't be deleted
     */
    public void deleteRepositoryItem(final String path, final boolean permanently) throws CoreException {
        act(HttpMethod.DELETE, itemAddress(path), null, null, null, "permanently", Boolean.toString(permanently));
        // Runs only after the server deleted the item, because act throws first.
        updateItems(items -> removeTree(items, normalize(path)));
    }

    /**
     * Copies or moves an item on the server.
     *
     * @param from the item's path
     * @param to the new path
     * @param move whether the item is moved
     * @param keepHistory whether its snapshots go with it
     * @throws CoreException if it can't be copied
     */
    public void copy(final String from, final String to, final boolean move, final boolean keepHistory)
        throws CoreException {
        // The cache is left as it is.
        act(HttpMethod.POST, itemAddress(from) + (move ? ":move" : ":copy"), null, null, null, "to", normalize(to),
            "keepHistory", Boolean.toString(keepHistory));
    }

    // ---------------------------------------------------------------------------------------------------------------
    // jobs

    /** Reads the jobs; returns whether they changed. */
    private boolean loadJobs() throws CoreException {
        final String[] json = new String[1];
        final List<WorkflowJob> jobs = act(HttpMethod.GET, getRestAddress() + JOBS, null, null, r -> {
            r.bufferEntity();
            json[0] = r.readEntity(String.class);
            // The anonymous GenericType subclass keeps the element type, so the list is read as
            // WorkflowJob entries.
            return json[0].equals(m_jobsJson) ? null : r.readEntity(new GenericType<List<WorkflowJob>>() {
            });
        });
        if (jobs == null) {
            return false;
        }
        m_jobs = jobs;
        m_jobsJson = json[0];
        return true;
    }

    private List<WorkflowJob> jobs() {
        // Same lazy read as ensureTree. On failure the last list is returned, which is empty if
        // none was ever read.
        if (m_jobsJson == null && isAuthenticated()) {
            try {
                loadJobs();
            } catch (final CoreException e) {
                LOGGER.debug("Could not read the jobs: " + e.getMessage(), e);
            }
        }
        return m_jobs;
    }

    /**
     * Reads the jobs again.
     *
     * @throws CoreException if they can't be read
     */
    public void updateJobCache() throws CoreException {
        // Whether the jobs changed is dropped, and listeners are not told.
        loadJobs();
    }

    /**
     * @param workflowPath a workflow's path
     * @return the jobs of that workflow, if it exists
     */
    public Collection<WorkflowJob> getWorkflowJobs(final String workflowPath) {
        final String key = normalize(workflowPath);
        ensureTree();
        // A workflow not in the cached tree has no jobs. That includes every workflow while the
        // tree could not be read.
        if (!m_items.containsKey(key)) {
            return List.of();
        }
        return jobs().stream().filter(j -> key.equals(normalize(j.getWorkflow()))).collect(Collectors.toList());
    }

    /**
     * @param path a path
     * @return the jobs of workflows at or below that path that no longer exist
     */
    public Collection<WorkflowJob> getDeletedWorkflowJobs(final String path) {
        final String key = normalize(path);
        final String prefix = key.endsWith("/") ? key : key + "/";
        ensureTree();
        // Until the tree has been read, m_items is empty and every job would look deleted, so none
        // is reported.
        if (m_treeJson == null) {
            return List.of();
        }
        // One map for the whole filter, even if the cache is replaced meanwhile.
        final Map<String, RepositoryItem> items = m_items;
        return jobs().stream().filter(j -> {
            final String wf = normalize(j.getWorkflow());
            return (wf.equals(key) || wf.startsWith(prefix)) && !items.containsKey(wf);
        }).collect(Collectors.toList());
    }

    /**
     * @param id a job's id
     * @return the cached job
     */
    public Optional<WorkflowJob> getWorkflowJob(final UUID id) {
        return jobs().stream().filter(j -> id.equals(j.getId())).findFirst();
    }

    /**
     * Loads a workflow as a new job.
     *
     * @param workflowPath the workflow's path
     * @param configuration the workflow's configuration, may be empty
     * @param executionContext the id of the execution context the job runs in (hub), <code>null</code> for the default
     * @param spaceVersion the space version that is loaded (hub), <code>null</code> for the current state
     * @return the new job
     * @throws CoreException if it can't be loaded
     */
    public WorkflowJob createWorkflowJob(final String workflowPath, final JsonObject configuration,
        final String executionContext, final String spaceVersion) throws CoreException {
        // The configuration must not be null. A null context or space version leaves that query
        // parameter out.
        final WorkflowJob job = act(HttpMethod.POST, itemAddress(workflowPath) + ":jobs", configuration.toString(),
            MediaType.APPLICATION_JSON_TYPE, r -> r.readEntity(WorkflowJob.class), "executionContext",
            executionContext, "spaceVersion", spaceVersion);
        // The new job is appended to a copy.
        final List<WorkflowJob> jobs = new ArrayList<>(m_jobs);
        jobs.add(job);
        m_jobs = jobs;
        return job;
    }

    /**
     * Executes a job with the name, notifications, actions and discard settings it carries.
     *
     * @param job the job
     * @param reset whether it is reset first
     * @throws CoreException if it can't be executed
     */
    public void executeWorkflowJob(final WorkflowJob job, final boolean reset) throws CoreException {
        // The job itself is the body, carrying its name, notifications, actions and discard
        // settings.
        act(HttpMethod.POST, jobAddress(job.getId()) + ":execute", job, MediaType.APPLICATION_JSON_TYPE, null, "reset",
            Boolean.toString(reset));
    }

    /**
     * Sends a changed job (e.g. its actions) to the server.
     *
     * @param job the job
     */
    public void updateJob(final WorkflowJob job) {
        // Uses invoke, so failures arrive as unchecked WebApplicationException or
        // ProcessingException, not CoreException.
        invoke(HttpMethod.PUT, jobAddress(job.getId()), job, MediaType.APPLICATION_JSON_TYPE, null);
    }

    /**
     * @param id a job's id
     * @throws CoreException if it can't be reset
     */
    public void resetJob(final UUID id) throws CoreException {
        act(HttpMethod.POST, jobAddress(id) + ":reset", null, null, null);
    }

    /**
     * @param id a job's id
     * @param jobName its name, for messages
     * @throws CoreException if it can't be cancelled
     */
    public void cancelWorkflowJob(final UUID id, final String jobName) throws CoreException {
        LOGGER.debug("Cancelling job '" + jobName + "'.");
        act(HttpMethod.POST, jobAddress(id) + ":cancel", null, null, null);
    }

    /**
     * @param id a job's id
     * @throws CoreException if it can't be discarded
     */
    public void deleteWorkflowJob(final UUID id) throws CoreException {
        act(HttpMethod.DELETE, jobAddress(id), null, null, null);
        // Dropped from the cache only after the server discarded the job.
        m_jobs = m_jobs.stream().filter(j -> !id.equals(j.getId())).collect(Collectors.toList());
    }

    /**
     * Stores a job's workflow in the repository.
     *
     * @param jobId the job's id
     * @param targetPath the path of the new workflow, overwritten if it exists
     * @throws CoreException if it can't be stored
     */
    public void saveJobAsWorkflow(final UUID jobId, final String targetPath) throws CoreException {
        act(HttpMethod.POST, jobAddress(jobId) + ":save", null, null, null, "path", normalize(targetPath));
    }

    // ---------------------------------------------------------------------------------------------------------------
    // schedules

    /**
     * @param workflowSelfControl the workflow's path or its decoded self address
     * @return the workflow's schedules, read when first asked for
     */
    public Collection<ScheduledJobInfo> getScheduledJobs(final String workflowSelfControl) {
        final String path = pathOf(workflowSelfControl);
        List<ScheduledJobInfo> schedules = m_schedules.get(path);
        // A known path, even with an empty list, sends no request. A failed read is not cached and
        // is retried next time.
        if (schedules == null && isAuthenticated()) {
            try {
                schedules = loadSchedules(path);
            } catch (final CoreException e) {
                LOGGER.debug("Could not read the schedules of '" + path + "': " + e.getMessage(), e);
            }
        }
        return schedules == null ? List.of() : schedules;
    }

    private List<ScheduledJobInfo> loadSchedules(final String path) throws CoreException {
        final List<ScheduledJobInfo> schedules = act(HttpMethod.GET, itemAddress(path) + ":schedules", null, null,
            r -> r.readEntity(new GenericType<List<ScheduledJobInfo>>() {
            }));
        m_schedules.put(path, schedules);
        return schedules;
    }

    /**
     * Reads the schedules read so far again.
     *
     * @throws CoreException if they can't be read
     */
    public void updateScheduledJobCache() throws CoreException {
        // Loops over a copy of the keys, so it covers exactly the paths known at its start while
        // loadSchedules writes into the map.
        for (final String path : new ArrayList<>(m_schedules.keySet())) {
            loadSchedules(path);
        }
    }

    /**
     * @param id a schedule's id
     * @return the cached schedule
     */
    public Optional<ScheduledJobInfo> getScheduledJob(final UUID id) {
        return m_schedules.values().stream().flatMap(List::stream).filter(s -> id.equals(s.getId())).findFirst();
    }

    /**
     * @param workflowPath the workflow's path
     * @param scheduledJob the schedule
     * @return the schedule as created
     * @throws CoreException if it can't be created
     */
    public ScheduledJobInfo createScheduledJob(final String workflowPath, final ScheduledJobInfo scheduledJob)
        throws CoreException {
        final ScheduledJobInfo created = act(HttpMethod.POST, itemAddress(workflowPath) + ":schedules",
            scheduledJob, MediaType.APPLICATION_JSON_TYPE, r -> r.readEntity(ScheduledJobInfo.class));
        // The workflow's whole list is read again. This also makes the path known to later
        // refreshes.
        loadSchedules(normalize(workflowPath));
        return created;
    }

    /**
     * @param id the schedule's id
     * @param scheduledJob the new schedule
     * @return the schedule's new id
     * @throws CoreException if it can't be changed
     */
    public UUID updateScheduledJob(final UUID id, final ScheduledJobInfo scheduledJob) throws CoreException {
        final ScheduledJobInfo updated = act(HttpMethod.PUT, scheduleAddress(id), scheduledJob,
            MediaType.APPLICATION_JSON_TYPE, r -> r.readEntity(ScheduledJobInfo.class));
        // The id may change and the cache doesn't record which workflow the schedule belongs to,
        // so every known list is read again.
        updateScheduledJobCache();
        return updated.getId();
    }

    /**
     * @param id a schedule's id
     * @throws CoreException if it can't be deleted
     */
    public void deleteScheduledJob(final UUID id) throws CoreException {
        act(HttpMethod.DELETE, scheduleAddress(id), null, null, null);
        // The lists are replaced, not changed in place. A schedule is removed from whichever list
        // holds it.
        m_schedules.replaceAll(
            (p, list) -> list.stream().filter(s -> !id.equals(s.getId())).collect(Collectors.toList()));
    }

    // ---------------------------------------------------------------------------------------------------------------
    // snapshots

    /**
     * @param path an item's path
     * @return its snapshots, read when first asked for
     */
    public Collection<Snapshot> getSnapshots(final String path) {
        final String key = normalize(path);
        List<Snapshot> snapshots = m_snapshots.get(key);
        if (snapshots == null && isAuthenticated()) {
            try {
                loadSnapshots(key);
                // loadSnapshots stores under the normalized key, so the list is read back from the
                // map.
                snapshots = m_snapshots.get(key);
            } catch (final CoreException e) {
                LOGGER.debug("Could not read the snapshots of '" + key + "': " + e.getMessage(), e);
            }
        }
        return snapshots == null ? List.of() : snapshots;
    }

    /**
     * Reads an item's snapshots again.
     *
     * @param path the item's path
     * @throws CoreException if they can't be read
     */
    public void loadSnapshots(final String path) throws CoreException {
        m_snapshots.put(normalize(path), act(HttpMethod.GET, itemAddress(path) + ":snapshots", null, null,
            r -> r.readEntity(new GenericType<List<Snapshot>>() {
            })));
    }

    /**
     * @param snapshotPath the snapshot's path: the item's path and the snapshot's name
     * @return the snapshot
     */
    public Optional<Snapshot> getSnapshot(final String snapshotPath) {
        final String key = normalize(snapshotPath);
        // "/a/wf/snap" searches the snapshots of "/a/wf".
        return getSnapshots(parent(key)).stream().filter(s -> normalize(s.getPath()).equals(key)).findFirst();
    }

    /**
     * @param path the item's path
     * @param comment the snapshot's comment
     * @return the new snapshot
     * @throws CoreException if it can't be created
     */
    public Snapshot createSnapshot(final String path, final String comment) throws CoreException {
        // The comment is the plain-text body.
        final Snapshot snapshot = act(HttpMethod.POST, itemAddress(path) + ":snapshots", comment,
            MediaType.TEXT_PLAIN_TYPE, r -> r.readEntity(Snapshot.class));
        // Dropped rather than appended, so the next getSnapshots reads the list again.
        m_snapshots.remove(normalize(path));
        return snapshot;
    }

    /**
     * Replaces an item by one of its snapshots.
     *
     * @param itemPath the item's path
     * @param snapshotPath the snapshot's path
     * @throws CoreException if it can't be restored
     */
    public void restoreSnapshot(final String itemPath, final String snapshotPath) throws CoreException {
        act(HttpMethod.POST, snapshotAddress(snapshotPath) + ":restore", null, null, null);
        // Only the item's snapshot list is dropped. The cached tree is left as it is.
        m_snapshots.remove(normalize(itemPath));
    }

    /**
     * @param snapshotPath the snapshot's path
     * @throws CoreException if it can't be deleted
     */
    public void deleteSnapshot(final String snapshotPath) throws CoreException {
        act(HttpMethod.DELETE, snapshotAddress(snapshotPath), null, null, null);
        // The parent of a snapshot's path is its item.
        m_snapshots.remove(parent(normalize(snapshotPath)));
    }

    // ---------------------------------------------------------------------------------------------------------------
    // permissions and properties

    /**
     * @param path an item's path
     * @return its permissions
     */
    public RepositoryItemPermissions getPermissions(final String path) {
        return invoke(HttpMethod.GET, itemAddress(path) + ":permissions", null, null,
            r -> r.readEntity(RepositoryItemPermissions.class));
    }

    /**
     * @param scheduledJobId a schedule's id
     * @return its permissions
     */
    public RepositoryItemPermissions getPermissions(final UUID scheduledJobId) {
        return invoke(HttpMethod.GET, scheduleAddress(scheduledJobId) + ":permissions", null, null,
            r -> r.readEntity(RepositoryItemPermissions.class));
    }

    /**
     * @param path an item's path
     * @param permissions the new permissions
     * @param recursive whether the items below a group get them too
     * @param changeOwner whether the owner changes
     * @throws CoreException if they can't be changed
     */
    public void changePermissions(final String path, final RepositoryItemPermissions permissions,
        final boolean recursive, final boolean changeOwner) throws CoreException {
        act(HttpMethod.PUT, itemAddress(path) + ":permissions", permissions, MediaType.APPLICATION_JSON_TYPE, null,
            "recursive", Boolean.toString(recursive), "changeOwner", Boolean.toString(changeOwner));
        // Reads the item again, with everything below it when the permissions went to the items
        // below too.
        updateCacheForRepositoryItem(path, false, recursive);
    }

    /**
     * @param scheduledJobId a schedule's id
     * @param permissions the new permissions
     * @param recursive ignored, a schedule has nothing below it
     * @param changeOwner whether the owner changes
     * @throws CoreException if they can't be changed
     */
    public void changePermissions(final UUID scheduledJobId, final RepositoryItemPermissions permissions,
        final boolean recursive, final boolean changeOwner) throws CoreException {
        // recursive is sent even though a schedule has nothing below it.
        act(HttpMethod.PUT, scheduleAddress(scheduledJobId) + ":permissions", permissions,
            MediaType.APPLICATION_JSON_TYPE, null, "recursive", Boolean.toString(recursive), "changeOwner",
            Boolean.toString(changeOwner));
    }

    /**
     * @return the properties the server's items can have
     * @throws CoreException if they can't be read
     */
    public PropertyList getProperties() throws CoreException {
        return act(HttpMethod.GET, getRestAddress() + "/v4/properties", null, null,
            r -> r.readEntity(PropertyList.class));
    }

    /**
     * @param path an item's path
     * @param property a property
     * @return the item's value of the property, its default if not set
     * @throws CoreException if it can't be read
     */
    public String getPropertyValue(final String path, final RepositoryItemProperty property) throws CoreException {
        final JsonObject values = (JsonObject)getJson(itemAddress(path) + ":properties");
        // A property missing from the answer gives its default.
        return values.getString(property.getName(), property.getDefaultValue());
    }

    /**
     * @param path an item's path
     * @param properties the values to set
     * @throws CoreException if they can't be set
     */
    public void changeProperties(final String path, final Map<RepositoryItemProperty, String> properties)
        throws CoreException {
        final JsonObjectBuilder values = Json.createObjectBuilder();
        // null resets a property to its default
        properties.forEach((p, v) -> {
            if (v == null) {
                // Sent as an explicit JSON null rather than left out.
                values.addNull(p.getName());
            } else {
                values.add(p.getName(), v);
            }
        });
        act(HttpMethod.PUT, itemAddress(path) + ":properties", values.build().toString(),
            MediaType.APPLICATION_JSON_TYPE, null);
    }

    /**
     * @param path a workflow's path
     * @return its configuration, by parameter
     * @throws CoreException if it can't be read
     */
    public JsonObject getWorkflowConfiguration(final String path) throws CoreException {
        return (JsonObject)getJson(itemAddress(path) + ":configuration");
    }

    /**
     * @param path a workflow's path
     * @return the description of its configuration parameters (type, enum, default, format)
     * @throws CoreException if it can't be read
     */
    public JsonObject getWorkflowConfigurationRepresentation(final String path) throws CoreException {
        return (JsonObject)getJson(itemAddress(path) + ":configuration-representation");
    }

    // ---------------------------------------------------------------------------------------------------------------
    // recycle bin

    @Override
    public List<RecycleBinItem> getTrashItems() throws CoreException {
        return ((JsonArray)getJson(getRestAddress() + TRASH)).getValuesAs(JsonObject.class).stream()
            .map(RestServerContent::toRecycleBinItem).collect(Collectors.toList());
    }

    /**
     * @param id a recycle bin entry's id
     * @return the entry with all items deleted with it
     */
    public RecycleBinItem getTrashItemContent(final String id) {
        return toRecycleBinItem((JsonObject)readJson(
            invoke(HttpMethod.GET, trashAddress(id), null, null, r -> r.readEntity(String.class))));
    }

    @Override
    public void deleteTrashItem(final RecycleBinItem item) throws CoreException {
        act(HttpMethod.DELETE, trashAddress(item.getId().toString()), null, null, null);
    }

    @Override
    public void restoreTrashItem(final RecycleBinItem item, final WorkflowGroupItem destination,
        final String targetName) throws CoreException {
        final String group = normalize(destination.getPath());
        // Joins with one slash: group "/" gives "/x", group "/a" gives "/a/x".
        act(HttpMethod.POST, trashAddress(item.getId().toString()) + ":restore", null, null, null, "path",
            group.endsWith("/") ? group + targetName : group + "/" + targetName);
        // Clearing the last-read JSON forces loadTree to replace the cache before listeners are
        // told about the group.
        m_treeJson = null;
        loadTree();
        fireInfoChanged(group);
    }

    /**
     * A recycle bin entry as the server sends it: id, originalPath, deletionDate (ISO-8601), user and items (path,
     * type as named in {@link ServerItemType}, owner), the deleted item first.
     */
    private static RecycleBinItem toRecycleBinItem(final JsonObject json) {
        // A missing "path" or "items", or a type name that isn't a ServerItemType, throws.
        final List<ServerItem> items = json.getJsonArray("items").getValuesAs(JsonObject.class).stream()
            .map(i -> new ServerItem(i.getString("path"), ServerItemType.valueOf(i.getString("type")),
                i.getString("owner", "")))
            .collect(Collectors.toList());
        // id must be a UUID, and deletionDate an ISO-8601 date with an offset; otherwise this
        // throws.
        return new RecycleBinItem(UUID.fromString(json.getString("id")), json.getString("originalPath", ""),
            Date.from(ZonedDateTime.parse(json.getString("deletionDate")).toInstant()), json.getString("user", ""),
            new ServerItemTree(items));
    }

    // ---------------------------------------------------------------------------------------------------------------
    // requests

    /**
     * Sends a request and reads the answer.
     *
     * @param method the HTTP method
     * @param address the address
     * @param body the body, <code>null</code> for none
     * @param type the body's media type
     * @param reader reads the answer, <code>null</code> if it is not read
     * @param query query parameters, name and value in turn (a <code>null</code> value is left out)
     * @return what the reader read
     * @throws WebApplicationException if the server refuses (a {@link NotFoundException} for 404)
     * @throws ProcessingException if the request can't be sent
     */
    private <T> T invoke(final String method, final String address, final Object body, final MediaType type,
        final Function<Response, T> reader, final String... query) {
        final WebClient client = createClient(address, m_authenticator);
        try {
            // Name and value in pairs. A trailing name without a value is ignored, and a pair with
            // a null value is skipped.
            for (int i = 0; i + 1 < query.length; i += 2) {
                if (query[i + 1] != null) {
                    client.query(query[i], query[i + 1]);
                }
            }
            if (body != null) {
                // The media type is set only when there is a body.
                client.type(type);
            }
            // The response is closed when the reader returns. A reader must read the entity fully
            // here, not hand back a stream.
            try (Response response = client.invoke(method, body)) {
                if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                    final String message = errorMessage(response);
                    // 404 gets its own type so callers can tell a missing item from other
                    // refusals.
                    if (response.getStatus() == Response.Status.NOT_FOUND.getStatusCode()) {
                        throw new NotFoundException(message);
                    }
                    throw new WebApplicationException(message, response.getStatus());
                }
                return reader == null ? null : reader.apply(response);
            }
        } finally {
            // Runs on every path, so each request's client is closed.
            client.close();
        }
    }

    /** Like {@link #invoke}, failures as {@link CoreException}. */
    private <T> T act(final String method, final String address, final Object body, final MediaType type,
        final Function<Response, T> reader, final String... query) throws CoreException {
        try {
            return invoke(method, address, body, type, reader, query);
        } catch (final WebApplicationException | ProcessingException e) {
            throw new FileSystemCoreException(e.getMessage(), e);
        }
    }

    JsonStructure getJson(final String address) throws CoreException {
        try {
            // A malformed body throws an unchecked JSON error, which is caught below.
            // CoreExceptions from act pass through unchanged.
            return readJson(act(HttpMethod.GET, address, null, null, r -> r.readEntity(String.class)));
        } catch (final RuntimeException e) {
            throw new FileSystemCoreException("Invalid answer from '" + address + "': " + e.getMessage(), e);
        }
    }

    static JsonStructure readJson(final String json) {
        try (JsonReader reader = Json.createReader(new StringReader(json))) {
            return reader.read();
        }
    }

    /**
     * @param response a refusal
     * @return the status and the server's message
     */
    static String errorMessage(final Response response) {
        String body = "";
        try {
            // A missing or unreadable body leaves "".
            body = response.readEntity(String.class);
        } catch (final RuntimeException e) { // NOSONAR no body
        }
        final String detail = errorMessage(body);
        // Gives e.g. "404 Not Found: <message>", or just the status and reason when the body is
        // empty.
        return response.getStatus() + " " + response.getStatusInfo().getReasonPhrase()
            + (detail.isEmpty() ? "" : ": " + detail);
    }

    /**
     * @param body the body of a refusal
     * @return the message of the Mason error in it, or the body itself
     */
    static String errorMessage(final String body) {
        try {
            // A Mason error has the form {"@error": {"@message": ...}}. A "@error" without
            // "@message" returns the whole body.
            final JsonObject error = ((JsonObject)readJson(body)).getJsonObject("@error");
            if (error != null) {
                return error.getString("@message", body);
            }
        } catch (final RuntimeException e) { // NOSONAR not a Mason error
        }
        return body == null ? "" : body.trim();
    }

    String itemAddress(final String path) {
        // REPOSITORY has no trailing slash and the normalized path supplies the leading one. The
        // path is encoded for use in a URL.
        return getRestAddress() + REPOSITORY + HttpUtils.pathEncode(normalize(path));
    }

    private String snapshotAddress(final String snapshotPath) {
        final String key = normalize(snapshotPath);
        // "/a/wf/snap" addresses "/a/wf" followed by ":snapshots/snap".
        return itemAddress(parent(key)) + ":snapshots/" + HttpUtils.pathEncode(key.substring(key.lastIndexOf('/') + 1));
    }

    private String jobAddress(final UUID id) {
        return getRestAddress() + JOBS + "/" + id;
    }

    private String scheduleAddress(final UUID id) {
        return getRestAddress() + SCHEDULES + "/" + id;
    }

    private String trashAddress(final String id) {
        return getRestAddress() + TRASH + "/" + HttpUtils.pathEncode(id);
    }

    /** A workflow's path from its path or its decoded self address. */
    private static String pathOf(final String pathOrAddress) {
        final int idx = pathOrAddress.indexOf(REPOSITORY + "/");
        return normalize(idx >= 0 && !pathOrAddress.startsWith("/")
            ? pathOrAddress.substring(idx + REPOSITORY.length()) : pathOrAddress);
    }

    /** "/" for the root, otherwise a leading and no trailing slash. */
    static String normalize(final String path) {
        // null or "" gives "/", "a/b/" gives "/a/b", and "//" gives "/".
        String p = path == null ? "" : path.trim();
        if (!p.startsWith("/")) {
            p = "/" + p;
        }
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    private static String parent(final String path) {
        final int idx = path.lastIndexOf('/');
        // "/a/b" gives "/a". "/a", "/" and a path without a slash all give "/".
        return idx <= 0 ? "/" : path.substring(0, idx);
    }
}
