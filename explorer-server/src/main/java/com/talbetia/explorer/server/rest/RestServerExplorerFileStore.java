/*
 * Represents one item of a REST repository server as an Eclipse file store: a repository item
 * (workflow, group, file or space), a job, a scheduled job, a snapshot, or a name known only
 * through deleted jobs. Each store delegates every read and write to the shared RestServerContent.
 * fetchInfo picks the server lookup from the store's type and wraps the result, and most
 * operations begin by checking that info. Changing operations leave a LastOperation mark on the
 * affected store, often the parent, plus the paths of new children; refresh later reads that mark
 * to choose a targeted cache update and then clears it. Server calls address items by
 * getControlsFullName, so hub items go by their self link rather than the shown path.
 */
package com.talbetia.explorer.server.rest;

import com.talbetia.enterprise.client.api.ServerFeatures;
import com.talbetia.enterprise.client.rest.RestAuthenticator;
import com.talbetia.enterprise.client.rest.RestDownloadStream;
import com.talbetia.enterprise.client.rest.RestServerContent;
import com.talbetia.enterprise.client.rest.RestUploadStream.UploadType;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.Relation;
import com.talbetia.enterprise.server.rest.api.KnimeRelations;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.WorkflowJob;
import com.talbetia.enterprise.server.rest.api.v4.properties.ent.PropertyList;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Snapshot;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Space;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Workflow;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.WorkflowGroup;
import com.talbetia.enterprise.server.rest.api.v4.repository.permissions.ent.RepositoryItemPermissions;
import com.talbetia.enterprise.server.rest.api.v4.schedule.ent.ScheduledJobInfo;
import com.talbetia.enterprise.utility.QueryUtils;
import com.talbetia.enterprise.utility.RepositoryItemProperty;
import com.talbetia.explorer.server.internal.WorkflowHubContentProvider;
import com.talbetia.explorer.server.internal.dialogs.ServerDeletionConfirmation;
import com.talbetia.explorer.server.internal.view.actions.WorkflowUpload;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import javax.json.Json;
import javax.json.JsonObject;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.cxf.jaxrs.utils.HttpUtils;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.workflow.contextv2.HubSpaceLocationInfo;
import org.knime.core.util.FileUtil;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.LocalExplorerFileStore;
import org.knime.workbench.explorer.filesystem.RemoteDownloadStream;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileInfo;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;
import org.knime.workbench.explorer.filesystem.RemoteUploadStream;
import org.knime.workbench.explorer.view.DeletionConfirmationResult;
import org.knime.workbench.explorer.view.actions.DownloadAndOpenWorkflowAction;
import org.osgi.framework.FrameworkUtil;

/**
 * An {@link AbstractExplorerFileStore} implementation to represent files in the REST based server implementation.
 */
@SuppressWarnings("restriction")
public class RestServerExplorerFileStore extends RemoteExplorerFileStore {

    /**
     * Used for the info lines written when a download is canceled and for the debug line naming
     * the temp target.
     */
    private static final NodeLogger LOGGER = NodeLogger.getLogger(RestServerExplorerFileStore.class);

    /**
     * Path segment put between the server's REST address and an item path in
     * getRepositoryItemAddress. That address is what equals and hashCode compare for stores that
     * are not jobs.
     */
    private static final String REPOSITORY_LOCATION = "/v4/repository";

    /** The content of the server this item belongs to. */
    protected final RestServerContent m_serverContent;

    /**
     * Parent store. The path constructors take it from the caller, and the URI constructor leaves
     * it null. getParent then builds it from the path on first use and caches it here.
     */
    private RestServerExplorerFileStore m_parent;

    /**
     * Decides which server lookup fetchInfo performs. UNKOWN and REPOSITORY_ITEM both look up a
     * repository item, but only REPOSITORY_ITEM falls back to deleted jobs when the item is
     * missing. mkdir forces this field to REPOSITORY_ITEM before checking existence.
     */
    private FileStoreType m_type;

    /**
     * Job or schedule id for JOB and SCHEDULED_JOB stores, null for all others. It comes from the
     * exec or scheduled query parameter of a URI, or is set by childStores and loadWorkflow on
     * stores they build. updateScheduledJob replaces it with the id the server returns.
     */
    private UUID m_jobId;

    /**
     * Mark left by the last change on or below this store, read and reset by refresh. Operations
     * often set it on the parent rather than on the item itself: a copy into a folder, for
     * example, marks the destination's parent CREATION.
     */
    private LastOperation m_lastOperation;

    /**
     * Controls paths of children created under this store since its last refresh. For CREATION and
     * RENAME, refresh updates the cache entry of each path and then empties the list. refresh
     * loops over a copy, so additions made meanwhile land in the live list.
     */
    private final List<String> m_newChildren = Collections.synchronizedList(new ArrayList<>());

    /**
     * Set only by the URI constructor, for a hub mount point whose path lies outside this
     * content's root or whose content has no session. While it is set, fetchInfo and downloads
     * read items without signing in. getParent copies the flag to the parent on every call.
     */
    private boolean m_knimeHubURI;

    /**
     *
     * @param mountID
     * @param fullPath
     * @param serverContent
     * @param parent of this {@link RestServerExplorerFileStore}
     */
    public RestServerExplorerFileStore(final String mountID, final String fullPath,
        final RestServerContent serverContent, final RestServerExplorerFileStore parent) {
        // Delegates with type UNKOWN. The main constructor turns that into REPOSITORY_ITEM when
        // the path is the mount point root.
        this(mountID, fullPath, serverContent, parent, FileStoreType.UNKOWN);
    }

    /**
     *
     * @param mountID
     * @param fullPath
     * @param serverContent
     * @param parent of this {@link RestServerExplorerFileStore}
     * @param type
     */
    public RestServerExplorerFileStore(final String mountID, final String fullPath, final RestServerContent serverContent,
        final RestServerExplorerFileStore parent, final FileStoreType type) {
        super(mountID, fullPath);
        m_serverContent = serverContent;
        m_parent = parent;
        m_type = type;
        m_knimeHubURI = false;
        // A store at the mount root is a repository item even when the caller gave no type.
        // Example: root "/Users/x" with fullPath "/Users/x" becomes REPOSITORY_ITEM, while
        // "/Users/x/wf" stays UNKOWN.
        if (type == FileStoreType.UNKOWN && m_serverContent.getMountPointRoot().equals(fullPath)) {
            m_type = FileStoreType.REPOSITORY_ITEM;
        }
    }

    /**
     *
     * @param mountID
     * @param uri
     * @param serverContent
     */
    public RestServerExplorerFileStore(final String mountID, final URI uri,
        final RestServerContent serverContent) {
        // The full path joins the URI path with the name query parameter, so URIs built by toURI
        // for jobs, schedules and snapshots resolve back to the child path. m_parent stays null
        // here and getParent derives it later.
        super(mountID, getFullPath(uri));
        m_serverContent = serverContent;
        // The root is given a trailing slash so the prefix test below only accepts paths inside
        // the root. Example: root "/a" becomes "/a/", which "/a/wf" starts with and "/ab/wf" does
        // not.
        final String root = serverContent.getMountPointRoot().endsWith("/") ? serverContent.getMountPointRoot()
            : serverContent.getMountPointRoot() + "/";
        // isAuthenticated is asked through getRemoteFileSystem, which returns the content assigned
        // just above, so the assignment must come first.
        m_knimeHubURI = isHubMountPoint(uri)
            && (!getFullPath(uri).startsWith(root) || !getRemoteFileSystem().isAuthenticated());
        // The query parameters decide the type. exec gives a job and scheduled gives a scheduled
        // job, each with the UUID from the first value; UUID.fromString throws
        // IllegalArgumentException on a malformed id. The snapshot key is the enum constant's
        // name.
        final String query = uri.getQuery();
        final Map<String, String[]> queries = QueryUtils.parseQueryParams(query);
        if (queries.containsKey("exec")) {
            m_type = FileStoreType.JOB;
            m_jobId = UUID.fromString(queries.get("exec")[0]);
        } else if (queries.containsKey("scheduled")) {
            m_type = FileStoreType.SCHEDULED_JOB;
            m_jobId = UUID.fromString(queries.get("scheduled")[0]);
        } else if (queries.containsKey(FileStoreType.SNAPSHOT.toString())) {
            m_type = FileStoreType.SNAPSHOT;
        } else {
            m_type = FileStoreType.UNKOWN;
        }
    }

    /**
     * The URI host holds the mount id. The mount counts as a hub when its mounted content is a
     * WorkflowHubContentProvider. An unknown id yields null, and instanceof on null is false.
     */
    private static boolean isHubMountPoint(final URI uri) {
        return ExplorerMountTable.getMountedContent().get(uri.getHost()) instanceof WorkflowHubContentProvider;
    }

    /**
     * Only the first name value counts. Example: path "/g/wf" with query name=job1 yields
     * "/g/wf/job1"; without a name parameter the path comes back unchanged.
     */
    protected static String getFullPath(final URI uri) {
        final Map<String, String[]> queries = QueryUtils.parseQueryParams(uri.getQuery());
        return queries.containsKey("name") ? uri.getPath() + "/" + queries.get("name")[0] : uri.getPath();
    }

    /**
     * Creates a child of this store.
     *
     * @param mountID the mount ID
     * @param fullPath the child's path
     * @return the new store, of this store's kind
     */
    protected RestServerExplorerFileStore newStore(final String mountID, final String fullPath) {
        // The single-argument variant gives this store as parent and leaves the type to the
        // constructor. childStores, getChild, getParent and loadWorkflow all create stores through
        // the newStore methods.
        return new RestServerExplorerFileStore(mountID, fullPath, m_serverContent, this);
    }

    /**
     * Creates a store of this store's kind.
     *
     * @param mountID the mount ID
     * @param fullPath the path
     * @param parentFileStore the parent, may be null
     * @param fileStoreType what the store stands for
     * @return the new store
     */
    protected RestServerExplorerFileStore newStore(final String mountID, final String fullPath,
        final RestServerExplorerFileStore parentFileStore, final FileStoreType fileStoreType) {
        // Unlike the other newStore, this passes both parent and type on. getParent passes null as
        // parent, so the new parent finds its own parent lazily.
        return new RestServerExplorerFileStore(mountID, fullPath, m_serverContent, parentFileStore, fileStoreType);
    }

    /** @return true if this store was reached through a hub URI that can be read without a session */
    protected boolean isHubURI() {
        return m_knimeHubURI;
    }

    /** @return whether the server's user is signed in */
    protected boolean isAuthenticated() {
        return m_serverContent.isAuthenticated();
    }

    /** @return where this item lies in a hub space, empty for items not on a hub */
    public Optional<HubSpaceLocationInfo> locationInfo() {
        return Optional.empty();
    }

    /**
     * @param repositoryItem a child item the server lists for this group
     * @return whether the item is shown as a child of this store
     */
    protected boolean isActualChild(final RepositoryItem repositoryItem) {
        // Accepts every child the server lists; childNames skips a child only when this returns
        // false.
        return true;
    }

    /**
     * Opens the download of an item.
     *
     * @param address the item's address
     * @param authenticator signs the request
     * @param authenticateClientAtRequest whether the request is signed
     * @param ifModifiedSince download only if changed since, may be null
     * @return the stream
     * @throws CoreException if the download can't be opened
     */
    protected RestDownloadStream downloadStream(final String address, final RestAuthenticator authenticator,
        final boolean authenticateClientAtRequest, final ZonedDateTime ifModifiedSince) throws CoreException {
        // Any failure while opening is wrapped in a CoreException. throwCoreException always
        // throws, so the return after it only satisfies the compiler.
        try {
            return new RestDownloadStream(address, authenticator, authenticateClientAtRequest, ifModifiedSince);
        } catch (final Exception e) {
            throwCoreException("Download failed: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Get the full name of remote item as stored on the server, this may not match the full name to access this remote
     * item.
     *
     * @return the full name of this {@link RestServerExplorerFileStore} as stored on the server
     */
    public String getControlsFullName() {
        // Only hub content maps through the self link. On other servers, or when the item or its
        // self control is missing, the shown path is returned as the controls path.
        if (m_serverContent.isHubServerContent()) {
            final Optional<RepositoryItem> item = m_serverContent.getRepositoryItem(getFullName());
            if (item.isPresent()) {
                final Control self = item.get().getControls().get(Relation.SELF);
                if (self != null) {
                    final int idx = self.getHref().indexOf("/repository/");
                    // The returned path starts right after the "/repository" segment of the self
                    // href. The skipped marker is 11 characters, the same length as "/repository".
                    // The remainder is path-decoded because the href is URL-encoded.
                    return HttpUtils.pathDecode(self.getHref().substring(idx + "/repository".length()));
                }
            }
        }
        return getFullName();
    }

    /**
     * Fetches the self control of this item, this could differ from the repository path.
     *
     * @return the self control path of this {@link RestServerExplorerFileStore}
     */
    public String getSelfControl() {
        // On hub content this returns the whole decoded self href, whereas getControlsFullName
        // keeps only the part after the repository segment. The scheduled job lookups in
        // childNames and childStores use this value as their key.
        if (m_serverContent.isHubServerContent()) {
            final Optional<RepositoryItem> item = m_serverContent.getRepositoryItem(getFullName());
            if (item.isPresent()) {
                return HttpUtils.pathDecode(item.get().getControls().get(Relation.SELF).getHref());
            }
        }
        return getFullName();
    }

    @Override
    public String getRemoteHostID() {
        // The REST address identifies the server. copyMove compares it to reject transfers between
        // servers.
        return m_serverContent.getRestAddress();
    }

    public void copy(final IFileStore destination, final int options, final IProgressMonitor monitor)
        throws CoreException {
        // The monitor is not passed on. This variant copies without keeping history.
        copyMove(destination, options, false, false);
    }

    public void copy(final IFileStore destination, final int options, final IProgressMonitor monitor, final boolean keepHistory)
        throws CoreException {
        // Same as the plain copy, except that the caller chooses whether history is kept.
        copyMove(destination, options, false, keepHistory);
    }

    public void move(final IFileStore destination, final int options, final IProgressMonitor monitor, final boolean keepHistory)
        throws CoreException {
        // Moves the item; the caller chooses whether history is kept.
        copyMove(destination, options, true, keepHistory);
    }

    /**
     * Checks the source, marks the stores whose caches need an update, then asks the server to
     * copy or move by controls path, and finally refreshes this store. Both stores must be
     * RestServerExplorerFileStores of the same server, which the first check ensures before any
     * cast below.
     */
    private void copyMove(final IFileStore destination, final int options, final boolean move, final boolean keepHistory)
        throws CoreException {

        // The servers are compared by REST address, so a destination of another store type or on
        // another server fails here before the casts further down.
        if (!(destination instanceof RemoteExplorerFileStore)
            || !((RemoteExplorerFileStore)destination).getRemoteHostID().equals(getRemoteHostID())) {
            throwCoreException("Copy between different servers is not supported.");
        }

        // fetch information about this file and destination
        final RemoteExplorerFileInfo info = fetchInfo();

        // copy is not supported for snapshots or scheduled workflows
        if (info.isSnapshot() || info.isScheduledFlow()) { // NOSONAR
            throwCoreException("Can only copy workflows, workflow groups, or files."); // NOSONAR
        }

        // check reading permissions on this
        if (!info.isReadable()) {
            // Copying needs read rights on the source; the message names the server user and the
            // source path.
            throwCoreException(
                String.format("User '%s' does not have permissions to read this '%s'.", m_serverContent.getUser(), getFullName()));
        }

        // check permissions on parent, and update last operation
        try {
            // An existing destination needs EFS.OVERWRITE in options. In that case the destination
            // is marked OVERWRITE and the source's parent DO_NOTHING. A new destination instead
            // marks its parent CREATION and records its controls path, so the parent's next
            // refresh loads that child.
            final boolean exists = destination.fetchInfo().exists();
            if (exists) {
                if ((options & EFS.OVERWRITE) == 0) {
                    throwCoreException(String.format("Destination '%s' already exists.", destination.getName()));
                } else {
                    ((RestServerExplorerFileStore)destination).m_lastOperation = LastOperation.OVERWRITE;
                    getParent().m_lastOperation = LastOperation.DO_NOTHING;
                }
            } else {
                ((RestServerExplorerFileStore)destination.getParent()).m_lastOperation = LastOperation.CREATION;
                ((RestServerExplorerFileStore)destination.getParent()).m_newChildren
                    .add(((RestServerExplorerFileStore)destination).getControlsFullName());
            }
            // A move inside one parent is a rename. A move elsewhere takes the item out of the
            // source parent, which is therefore marked DELETION. Either way this replaces the
            // DO_NOTHING set above.
            if (move) {
                getParent().m_lastOperation =
                    getParent().equals(destination.getParent()) ? LastOperation.RENAME : LastOperation.DELETION;
            }

            // A job is copied by saving it as a workflow at the destination path. Any other item
            // goes through the destination's content copy, with the move and history flags passed
            // through.
            if (info.isWorkflowJob()) {
                m_serverContent.saveJobAsWorkflow(m_jobId, String.format("%s/%s",
                    ((RestServerExplorerFileStore)destination.getParent()).getControlsFullName(), destination.getName()));
            } else {

                ((RestServerExplorerFileStore)destination).m_serverContent.copy(getControlsFullName(),
                    String.format("%s/%s",
                        ((RestServerExplorerFileStore)destination.getParent()).getControlsFullName(),
                        destination.getName()),
                    move, keepHistory);

                // refresh the parent if it is also the parent of the destination
                if (getParent().equals(destination.getParent())) {
                    // Only a shared parent is refreshed here. In that case the destination's
                    // parent marks above land on the same store.
                    getParent().refresh();
                }
            }
            // refresh
            refresh();
        } catch (CoreException e) {
            // CoreExceptions from the checks above pass through unchanged. Any other failure is
            // wrapped, and its message names the operation as moving or copying.
            throw e;
        } catch (Exception e) {
            throwCoreException(
                String.format("Error occurred while %s file.", move ? "moving" : "copying"), e);
        }
    }

    /**
     * Get an input stream for this file.
     *
     * @return the {@link RestDownloadStream} of this {@link RestServerExplorerFileStore}
     * @throws CoreException if a problem occurred while opening the stream.
     */
    public RemoteDownloadStream openDownloadStream() throws CoreException {
        // Collects messages about unreadable or missing groups below this item before the stream
        // opens, and hands them to the caller together with the stream. Passing null as
        // ifModifiedSince asks for an unconditional download.
        final List<String> messages = new ArrayList<>();
        getDownloadMessages(messages);
        return new RestRemoteDownloadStream(messages, openDownloadStream(null));
    }

    private RestDownloadStream openDownloadStream(final ZonedDateTime ifModifiedSince) throws CoreException {
        // The checks run in order: connection (a hub URI may read without one), existence,
        // reserved system item, read rights, and finally jobs and scheduled jobs, which can't be
        // downloaded.
        if (!isAuthenticated() && !isHubURI()) {
            throwCoreException(
                String.format("Could not download '%s': not connected to the server.", getFullName()));
        }

        final RemoteExplorerFileInfo info = fetchInfo();

        if (!info.exists()) {
            throwCoreException(String.format("Could not download '%s': file does not exist.", getFullName()));

        } else if (info.isReservedSystemItem()) {
            throwCoreException(
                String.format("Could not download '%s': file has already been deleted.", getFullName()));

        } else if (!info.isReadable()) {
            throwCoreException(String.format("Could not download '%s': user has no read access.", getFullName()));

        } else if (info.isWorkflowJob() || info.isScheduledFlow()) {
            throwCoreException(String.format("Could not download '%s': file is a %s.", getFullName(),
                info.isWorkflowJob() ? "job" : "scheduled job"));
        }

        // The controls path is URL-encoded and appended to the repository path, with a leading
        // slash dropped first. Example: controls "/g/a b" encodes to "/g/a%20b", and "g/a%20b" is
        // appended.
        final String address = getControlsFullName().startsWith("/")
            ? m_serverContent.getRepositoryPath() + HttpUtils.pathEncode(getControlsFullName()).substring(1)
            : m_serverContent.getRepositoryPath() + HttpUtils.pathEncode(getControlsFullName());
        try {
            // The request is signed unless this is a hub URI being read without a session.
            return downloadStream(address, m_serverContent.getAuthenticator(),
                    (!isHubURI() || getRemoteFileSystem().isAuthenticated()), ifModifiedSince);
        } catch (final CoreException e) {
            throw e;
        } catch (final Exception e) {
            throwCoreException("Download failed: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Retrieves all messages for this file and its children
     *
     * @param messages the list to add the messages to
     * @throws CoreException thrown if failure occurs while fetching info
     * @see IFileStore
     */
    private void getDownloadMessages(final List<String> messages) throws CoreException {
        // Only workflow groups add messages. For a readable group, recursion walks every child
        // store and adds one line for each missing or unreadable group found. Reserved system
        // items are skipped without a message.
        final RemoteExplorerFileInfo info = fetchInfo();
        if (!info.isWorkflowGroup()) {
            return;
        }
        if (!info.exists()) {
            messages.add(String.format("Skipped download of '%s': file does not exist.", getFullName()));
        } else if (info.isReservedSystemItem()) {
            return;
        } else if (!info.isReadable()) {
            messages.add(String.format("Skipped download of '%s': user '%s' has no read permission.", getFullName(),
                m_serverContent.getUser()));
        } else {
            for (final AbstractExplorerFileStore child : childStores(EFS.NONE, null)) {
                ((RestServerExplorerFileStore)child).getDownloadMessages(messages);
            }
        }
    }

    /**
     * Convenience method to throw a {@link CoreException} with a message
     *
     * @param message the message to display
     * @throws CoreException
     */
    private void throwCoreException(final String message) throws CoreException { // NOSONAR
        // Same as the two-argument form, with no cause attached.
        throwCoreException(message, null);
    }

    /**
     * Convenience method to throw a {@link CoreException} with a message and a caught {@link Exception}
     *
     * @param message the message to display
     * @param e the caught {@link Exception}
     * @throws CoreException
     */
    private void throwCoreException(final String message, final Throwable e) throws CoreException { // NOSONAR
        // Always throws. The ERROR status carries the symbolic name of the bundle that loaded this
        // class, so callers' return statements after a call are never reached.
        throw new CoreException(
            new Status(IStatus.ERROR, FrameworkUtil.getBundle(getClass()).getSymbolicName(), message, e));
    }

    @Override
    public RemoteUploadStream openWorkflowUploadStream() throws CoreException {
        // A plain workflow upload, not a workflow group.
        return openWorkflowUploadStream(false);
    }

    @Override
    public RemoteUploadStream openWorkflowUploadStream(final boolean isWorkflowGroup) throws CoreException {
        // The flag chooses the upload type the server receives: WORKFLOW_GROUP or WORKFLOW.
        final UploadType type = isWorkflowGroup ? UploadType.WORKFLOW_GROUP : UploadType.WORKFLOW;
        return openUploadStream(type);
    }

    @Override
    public RemoteUploadStream openFileUploadStream() throws CoreException {
        // Data files use the DATA upload type; openOutputStream also ends up here.
        return openUploadStream(UploadType.DATA);
    }

    /**
     * For a new item, the parent must offer the upload relation. For an existing item, edit rights
     * are needed, and the item is marked OVERWRITE so its own refresh updates its cache entry.
     */
    private RemoteUploadStream openUploadStream(final UploadType type) throws CoreException {
        final RemoteExplorerFileInfo info = fetchInfo();

        if (!info.exists()) {
            final RestServerExplorerFileInfo parentInfo = getParent().fetchInfo();
            if (!parentInfo.hasRelation(KnimeRelations.UPLOAD)) {
                throwCoreException(String.format(
                    "Cannot upload %s '%s': no writing permissions on parent '%s'.", type, getFullName(), parentInfo.getName()));
            }
            getParent().m_lastOperation = LastOperation.CREATION;
            getParent().m_newChildren.add(getControlsFullName());

        } else if (!info.isModifiable()) {
            throwCoreException(String.format("Cannot upload workflow '%s': no permissions to edit the %s.", getFullName(), type));

        } else {
            m_lastOperation = LastOperation.OVERWRITE;
            getParent().m_lastOperation = LastOperation.DO_NOTHING;
        }
        // The target is the parent's controls path plus this store's shown name, encoded and
        // appended to the repository path the same way as for downloads.
        final String parentPath = getParent().getControlsFullName();
        final String path = parentPath.startsWith("/")
            ? m_serverContent.getRepositoryPath() +
                HttpUtils.pathEncode(parentPath + "/" + getName()).substring(1)
            : m_serverContent.getRepositoryPath() + HttpUtils.pathEncode(parentPath + "/" + getName());
        // Runs on both branches. It leaves the parent marked CREATION with this child's controls
        // path recorded, so the parent's next refresh reloads this item.
        getParent().m_lastOperation = LastOperation.CREATION;
        getParent().m_newChildren.add(getControlsFullName());
        try {
            // The stream is given the shown name separately, along with the authenticator and the
            // upload type chosen by the public method.
            return new RestRemoteUploadStream(path, getName(), m_serverContent.getAuthenticator(), type);
        } catch (final Exception e) {
            throwCoreException("Upload failed: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     *
     * @return the {@link RestServerExplorerFileInfo} of this {@link RestServerExplorerFileStore}
     */
    @Override
    public RestServerExplorerFileInfo fetchInfo() {
        // Without a session, and outside a hub URI, only a name-only info is built, with no server
        // data behind it.
        if (!isAuthenticated() && !isHubURI()) {
            return new RestServerExplorerFileInfo(getName());
        }
        RepositoryItem item = null;
        ScheduledJobInfo scheduledJob = null;
        WorkflowJob workflowJob = null;
        Snapshot snapshot = null;
        // Repository lookup. Hub URIs fetch the full item by controls path and treat
        // NotFoundException as no item; other stores use the cached item found by the shown path.
        if (m_type == FileStoreType.UNKOWN || m_type == FileStoreType.REPOSITORY_ITEM) {
            if(isHubURI()){
                try{
                    item = m_serverContent.getFullRepositoryItem(getControlsFullName(), true);
                } catch (final NotFoundException e) {
                	// If we request an URI we might do that without permission,
                	// we then just return null although this might not be true
                }
            } else {
                // A path that is a proper prefix of the mount root gets a workflow group info
                // built locally, so the path down to the root can be shown without a server
                // lookup.
                if (isAncestorOfRootStore()) {
                    return new RestServerExplorerFileInfo(getFullName(), WorkflowGroup.builder(getControlsFullName())
                                                                            .owner("").build(), workflowJob, scheduledJob, snapshot,
                                                            RepositoryItem.Type.WorkflowGroup, false);
                }
                item = m_serverContent.getRepositoryItem(getFullName()).orElse(null);
            }
        } else if (m_type == FileStoreType.SCHEDULED_JOB) {
            // Scheduled jobs and jobs are looked up by m_jobId, snapshots by controls path. A
            // missing object is left as null.
            scheduledJob = m_serverContent.getScheduledJob(m_jobId).orElse(null);
        } else if (m_type == FileStoreType.JOB) {
            workflowJob = m_serverContent.getWorkflowJob(m_jobId).orElse(null);
        } else if (m_type == FileStoreType.SNAPSHOT) {
            snapshot = m_serverContent.getSnapshot(getControlsFullName()).orElse(null);
        }

        // A REPOSITORY_ITEM with no repository entry can still appear through deleted jobs under
        // its path. If any such job belongs to a deeper path the item is a group, otherwise a
        // workflow. Example: for "/g", a job of "/g/wf" makes "/g" a group, while only jobs of
        // "/g" itself make it a workflow. With no jobs at all, the code falls through to the
        // default info.
        if ((m_type == FileStoreType.REPOSITORY_ITEM) && (item == null)) {
            final Collection<WorkflowJob> jobs = m_serverContent.getDeletedWorkflowJobs(getControlsFullName());
            if (!jobs.isEmpty()) {
                if (jobs.stream().anyMatch(j -> !j.getWorkflow().equals(getControlsFullName()))) {
                    return new RestServerExplorerFileInfo(getFullName(),
                        item, workflowJob, scheduledJob, snapshot, RepositoryItem.Type.WorkflowGroup, false);
                } else {
                    return new RestServerExplorerFileInfo(getFullName(),
                        item, workflowJob, scheduledJob, snapshot, RepositoryItem.Type.Workflow, false);
                }
            }
        } else if (m_type == FileStoreType.DELETED_ITEM) {
            // DELETED_ITEM stores always report a workflow with no repository item, and snapshot
            // stores report a snapshot together with the object looked up above.
            return new RestServerExplorerFileInfo(getFullName(),
                item, workflowJob, scheduledJob, snapshot, RepositoryItem.Type.Workflow, false);
        } else if (m_type == FileStoreType.SNAPSHOT) {
            return new RestServerExplorerFileInfo(getFullName(),
                item, workflowJob, scheduledJob, snapshot, RepositoryItem.Type.Snapshot, false);
        } else if (m_type == FileStoreType.SCHEDULED_JOB && scheduledJob == null) {
                // A scheduled job the server no longer knows gets an info with no type and true as
                // the last argument.
                return new RestServerExplorerFileInfo(getFullName(),
                    item, workflowJob, scheduledJob, snapshot, null, true);
        }
        // All other cases wrap whichever looked-up object is non-null, using the short name rather
        // than the full path.
        return new RestServerExplorerFileInfo(getName(), item, workflowJob, scheduledJob, snapshot);
    }

    @Override
    public String createSnapshot(final String comment) throws CoreException {
        // Marks this store SNAPSHOT_CREATION so its next refresh updates its cache entry. A null
        // comment is sent as an empty one.
        final RestServerExplorerFileInfo info = fetchInfo();
        if (!info.exists() || info.isReservedSystemItem()) {
            throwCoreException(
                String.format("Cannot create snapshot for '%s': file does not exist.", getFullName()));
        } else if (!info.canCreateSnapshot()) {
            throwCoreException(String.format(
                "Cannot create snapshot for '%s': user '%s' has no permissions.",
                getFullName(), m_serverContent.getUser()));
        }
        String name = "";
        m_lastOperation = LastOperation.SNAPSHOT_CREATION;
        try {
            // The server returns the snapshot's full path; only its last segment is returned.
            // Example: "/g/wf/snap1" gives "snap1".
            name = m_serverContent.createSnapshot(getControlsFullName(), comment == null ? "" : comment).getPath();
            // extract name of file from the path, the name is the last token
            name = name.substring(name.lastIndexOf('/') + 1);
        } catch (final Exception e) {
            throwCoreException("Error occurred while creating snapshot.", e);
        }
        return name;
    }

    @Override
    public void replaceWithSnapshot(final String snapshotName) throws CoreException {
        // Needs edit rights. The snapshot is addressed as a child of this item's controls path,
        // and no LastOperation mark is set here.
        final RestServerExplorerFileInfo info = fetchInfo();
        if (!info.isModifiable()) {
            throwCoreException(String.format(
                "Cannot replace '%s' by snapshot: user '%s' has no permissions.", getFullName(), m_serverContent.getUser()));
        }
        try {
            m_serverContent.restoreSnapshot(getControlsFullName(), getControlsFullName() + "/" + snapshotName);
        } catch (final Exception e) {
            throwCoreException("Error occurred while replacing file with snapshot.", e);
        }
    }

    public String[] childNames(final int options, final IProgressMonitor monitor) throws CoreException {
        // Folders above the mount root can't be listed; fetchInfo builds them only locally.
        if (isAncestorOfRootStore()) {
            throwCoreException(String.format("No permission on workflow group '%s'", getFullName()));
        }
        // Items that are neither groups nor workflows have no child names, so an empty array is
        // returned.
        String[] names = new String[0];
        final RemoteExplorerFileInfo info = fetchInfo();
        if (info.isWorkflowGroup()) {
            // Deleted jobs under this group add names for items that may no longer exist: the part
            // of the job's path just below this group. Example: for group "/g", a job of
            // "/g/sub/wf" adds group "sub" and a job of "/g/wf" adds workflow "wf". Jobs of this
            // path itself are skipped.
            final Collection<WorkflowJob> jobs = m_serverContent.getDeletedWorkflowJobs(getControlsFullName());
            final Set<String> groupNames = new HashSet<String>();
            final Set<String> flowNames = new HashSet<String>();

            for (final WorkflowJob job : jobs) {
                if (job.getWorkflow().equals(getControlsFullName())) {
                    continue;
                }
                final String childName = getFullName().endsWith("/") ? job.getWorkflow().substring(getFullName().length())
                        : job.getWorkflow().substring(getFullName().length() + 1);
                final int idx = childName.indexOf("/");
                if (idx >= 0) {
                    groupNames.add(childName.substring(0, idx));
                } else {
                    flowNames.add(childName);
                }
            }
            // DELETED_ITEM stores skip the repository lookup. A hub URI outside the mount root
            // falls back to a full fetch, and failures there become a CoreException.
            Optional<RepositoryItem> group =
                (m_type != FileStoreType.DELETED_ITEM) ?
                    m_serverContent.getRepositoryItem(getFullName()) : Optional.empty();
            if (!group.isPresent() && isHubURI() && !getFullName().startsWith(m_serverContent.getMountPointRoot())) {
                try {
                    group = Optional.ofNullable(m_serverContent.getFullRepositoryItem(getFullName(), true));
                } catch (final Exception e) {
                    throwCoreException(
                        String.format("Could not access item '%s'.", getFullName()), e);
                }
            }

            // The item is cast to WorkflowGroup. A missing group, or one whose children list is
            // null, counts as having no children.
            final List<RepositoryItem> children = group.isPresent() && ((WorkflowGroup)group.get()).getChildren() != null
                    ? ((WorkflowGroup)group.get()).getChildren() : Collections.emptyList();
            final List<String> remainingNames = new ArrayList<>();
            for (final RepositoryItem child : children) {
                if (!isActualChild(child)) {
                    continue;
                }
                // The name is the last path segment. Spaces count as groups; every other
                // non-workflow type goes to the remaining names.
                final String name = child.getPath().substring(child.getPath().lastIndexOf('/') + 1);
                if (child.getType() == RepositoryItem.Type.Workflow) {
                    flowNames.add(name);
                } else if ((child.getType() == RepositoryItem.Type.WorkflowGroup)
                        || (child.getType() == RepositoryItem.Type.Space)) {
                    groupNames.add(name);
                } else {
                    remainingNames.add(name);
                }
            }

            // Order is groups, then workflows, then the rest; within each set the HashSet order is
            // unspecified. Each set removes duplicates on its own, but a name found in both sets
            // appears twice, and childStores turns the second copy into a DELETED_ITEM store.
            names = Stream.concat(groupNames.stream(), Stream.concat(flowNames.stream(), remainingNames.stream()))
                .toArray(i -> new String[i]);
        } else if (info.isWorkflow()) {
            // For a workflow, the names are its live jobs, its deleted jobs and its schedules'
            // target names. Schedules are looked up by self control, while jobs use the controls
            // path.
            final WorkflowJob[] jobs =
                Stream.concat(
                    m_serverContent.getWorkflowJobs(getControlsFullName()).stream(),
                    m_serverContent.getDeletedWorkflowJobs(getControlsFullName()).stream())
                    .toArray(i -> new WorkflowJob[i]);
            final Collection<ScheduledJobInfo> scheduledJobs = m_serverContent.getScheduledJobs(getSelfControl());
            names = Stream.concat(Arrays.stream(jobs).map(job -> job.getName()),
                scheduledJobs.stream().map(scheduledJob -> scheduledJob.getTargetName()))
                .toArray(i -> new String[i]);
        }

        return names;
    }

    @Override
    public RestServerExplorerFileStore[] childStores(final int options, final IProgressMonitor monitor)
        throws CoreException {
        // Returns typed children: a schedule yields its jobs; a workflow yields schedules, jobs
        // and snapshots; a group yields its named children; a file with a snapshots relation
        // yields its snapshots. Anything else yields none.
        if (isAncestorOfRootStore()) {
            throwCoreException(String.format("No permission on workflow group '%s'", getFullName()));
        }

        final RestServerExplorerFileInfo info = fetchInfo();
        final Set<String> childNames = new HashSet<String>();

        // A schedule's children are the jobs of its parent workflow whose scheduler id equals this
        // store's id. getJobID throws IllegalStateException if the store has none.
        if (info.isScheduledFlow()) {
            final AbstractExplorerFileStore parent = getParent();
            if (parent == null) {
                return new RestServerExplorerFileStore[0];
            }
            final ArrayList<RestServerExplorerFileStore> childJobs = new ArrayList<>();
            for (final WorkflowJob job : m_serverContent
                .getWorkflowJobs(((RestServerExplorerFileStore)parent).getControlsFullName())) {
                if (job.getSchedulerId().isPresent() && job.getSchedulerId().get().equals(getJobID())) {
                    final RestServerExplorerFileStore jobFileStore =
                        newStore(getMountID(), getFullName() + "/" + job.getName(), this, FileStoreType.JOB);
                    jobFileStore.m_jobId = job.getId();
                    childJobs.add(jobFileStore);
                }
            }
            return childJobs.toArray(new RestServerExplorerFileStore[childJobs.size()]);

        } else if (info.isWorkflow()) {

            // Schedules come first and their ids are remembered, so jobs started by a listed
            // schedule are not listed here; they show up under that schedule instead.
            final ArrayList<RestServerExplorerFileStore> children = new ArrayList<>();
            final Set<UUID> schedulerIds = new HashSet<>();
            for (final ScheduledJobInfo scheduledJob : m_serverContent.getScheduledJobs(getSelfControl())) { // NOSONAR
                final RestServerExplorerFileStore jobFileStore =
                    newStore(getMountID(), getFullName() + "/" + scheduledJob.getTargetName(), this,
                        FileStoreType.SCHEDULED_JOB);
                jobFileStore.m_jobId = scheduledJob.getId();
                children.add(jobFileStore);
                schedulerIds.add(jobFileStore.getJobID());
            }
            for (final WorkflowJob job : m_serverContent.getWorkflowJobs(getControlsFullName())) {
                final Optional<UUID> schedulerId = job.getSchedulerId();
                // A job whose schedule isn't listed yields a SCHEDULED_JOB store named after the
                // job with its last 20 characters removed. Its schedule id is recorded, so further
                // jobs of that schedule are skipped. A job with no schedule becomes a JOB store
                // carrying the job's own id.
                if (schedulerId.isPresent() && !schedulerIds.contains(schedulerId.get())) {
                    final RestServerExplorerFileStore scheduledFlowFileStore =
                        newStore(getMountID(),
                            getFullName() + "/" + job.getName().substring(0, job.getName().length() - 20), this,
                            FileStoreType.SCHEDULED_JOB);
                    schedulerIds.add(schedulerId.get());
                    scheduledFlowFileStore.m_jobId = schedulerId.get();
                    children.add(scheduledFlowFileStore);
                    continue;
                } else if (!schedulerId.isPresent()) {
                    final RestServerExplorerFileStore jobFileStore =
                        newStore(getMountID(), getFullName() + "/" + job.getName(), this, FileStoreType.JOB);
                    jobFileStore.m_jobId = job.getId();
                    children.add(jobFileStore);
                }
            }
            // Snapshot stores take the snapshot's own path as full path and carry no job id.
            for (final Snapshot snapshot : m_serverContent.getSnapshots(getControlsFullName())) { // NOSONAR
                final RestServerExplorerFileStore snapshotFileStore =
                    newStore(getMountID(), snapshot.getPath(), this, FileStoreType.SNAPSHOT);
                children.add(snapshotFileStore);
            }
            return children.toArray(new RestServerExplorerFileStore[children.size()]);

        } else if (info.isWorkflowGroup()) {
            // The first time a name appears it gets a REPOSITORY_ITEM store, and a repeat gets a
            // DELETED_ITEM store. Example: names [wf, x, wf] yield REPOSITORY_ITEM wf,
            // REPOSITORY_ITEM x and DELETED_ITEM wf.
            final String path = getFullName().endsWith("/") ? getFullName() : getFullName() + "/";
            return Arrays.asList(childNames(options, monitor)).stream().map(name -> {
                if (childNames.contains(name)) {
                    return newStore(getMountID(), path + name, this, FileStoreType.DELETED_ITEM);
                }
                childNames.add(name);
                return newStore(getMountID(), path + name, this, FileStoreType.REPOSITORY_ITEM);
            }).toArray(i -> new RestServerExplorerFileStore[i]);
        } else if (info.hasRelation(KnimeRelations.SNAPSHOTS)) {
            return m_serverContent.getSnapshots(getControlsFullName()).stream()
                .map(snapshot -> {
                    return newStore(getMountID(), snapshot.getPath(), this, FileStoreType.SNAPSHOT);
                })
                .toArray(i -> new RestServerExplorerFileStore[i]);
        } else {
            return new RestServerExplorerFileStore[0];
        }
    }

    @Override
    public AbstractExplorerFileStore getChild(final String name) {
        // Looks for a listed child with this name so that job and snapshot children keep their
        // type and id. If none matches, or listing fails, it returns a new untyped store at the
        // joined path; a trailing slash on this path is not doubled.
        final String path = getFullName().endsWith("/")
            ? (getFullName() + name)
            : getFullName() + "/" + name;
        try {
            final AbstractExplorerFileStore[] children = childStores(EFS.NONE, null);
            return Arrays.stream(children)
                .filter(c -> c.getName().equals(name))
                .findFirst()
                .orElse(newStore(getMountID(), path));
        } catch (final CoreException e) { // NOSONAR
            return newStore(getMountID(), path);
        }
    }

    private boolean isAncestorOfRootStore() {
        // True when this path is a proper prefix of the mount root. Example: "/Users" for root
        // "/Users/x"; the root itself gives false.
        if (m_serverContent.getMountPointRoot().startsWith(getFullName())
                && !m_serverContent.getMountPointRoot().equals(getFullName())) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public RestServerExplorerFileStore getParent() {
        // Returns null without a session and at the mount root. Otherwise a missing parent is
        // built from the path: "/g/wf" gives "/g", and "/g", whose only slash is at index 0, gives
        // "/". The parent is cached and takes this store's hub flag on every call.
        if (!isAuthenticated()) {
            return null;
        } else {
            final String name = getFullName();
            if (m_serverContent.getMountPointRoot().equals(name)) {
                return null;
            }
            if (m_parent == null) {
                final int index = name.lastIndexOf('/');
                m_parent = newStore(getMountID(),
                    index > 0 ? name.substring(0, index) : "/", null,
                    FileStoreType.REPOSITORY_ITEM);
            }
            m_parent.m_knimeHubURI = m_knimeHubURI;
            return m_parent;
        }
    }

    public InputStream openInputStream(final int options, final IProgressMonitor monitor) throws CoreException {
        // Same stream as openDownloadStream; options and monitor are not used.
        return openDownloadStream();
    }

    @Override
    public AbstractExplorerFileStore mkdir(final int options, final IProgressMonitor monitor) throws CoreException {
        // Ordinary group creation: no space, and missing parents are created unless options
        // include SHALLOW.
        return mkdir(options, monitor, null);
    }

    /**
     * Creates a single directory on the specified server.
     *
     * @param monitor a progress monitor for reporting progress
     * @param space that should be created along with this {@link WorkflowGroup}
     * @return The store representing the created directory
     * @throws CoreException if an error occurs
     *
     * @see org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore#mkdir(int,
     *      org.eclipse.core.runtime.IProgressMonitor)
     */
    public AbstractExplorerFileStore createSpace(final IProgressMonitor monitor, final Space space) throws CoreException {
        // A space can only be created directly under the content provider's root store. SHALLOW
        // keeps mkdir from creating missing parents.
        if (!getParent().equals(getContentProvider().getRootStore())) {
            throwCoreException(
                String.format("Cannot create space '%s': parent must be user directory.", getFullName()));
        }
        return mkdir(EFS.SHALLOW /*we don't want to create parents*/, monitor, space);
    }

    private AbstractExplorerFileStore mkdir(final int options, final IProgressMonitor monitor, final Space space)
            throws CoreException {
        // The type is forced first so fetchInfo looks up the repository item, even for a store
        // that was built from a URI or a listing with another type.
        m_type = FileStoreType.REPOSITORY_ITEM;
        final RemoteExplorerFileInfo info = fetchInfo();
        final RestServerExplorerFileStore parent = getParent();
        RestServerExplorerFileInfo parentInfo = parent.fetchInfo();
        // Without SHALLOW, a missing parent is created first through the public mkdir, which
        // recurses up to the first existing ancestor. The grandparent is then refreshed and the
        // parent's info read again, so the upload check below sees the new folder.
        if (!parentInfo.exists() && (options & EFS.SHALLOW) == 0) {
            parent.mkdir(options, monitor);
            parent.getParent().refresh();
            parentInfo = parent.fetchInfo();
        }
        if (info.exists()) {
            throwCoreException(String.format(
                "Cannot create workflow group '%s': file already exists in repository.", getFullName()));
        } else if (!parentInfo.hasRelation(KnimeRelations.UPLOAD)) {
            throwCoreException(String.format(
                "Cannot create workflow group '%s': user '%s' has no permission on parent.", getFullName(), m_serverContent.getUser()));
        }
        // The parent is marked CREATION and this store's path recorded, so the parent's next
        // refresh loads the new group.
        getParent().m_lastOperation = LastOperation.CREATION;
        getParent().m_newChildren.add(getFullName());
        try {
            // The new group's path is the parent's controls path plus this store's name, which
            // keeps hub paths in server form.
            m_serverContent.createWorkflowGroup(parent.getControlsFullName() + "/" + getName(), space);
        } catch (final Exception e) {
            throwCoreException(e.getMessage(), e);
        }
        return this;
    }

    public OutputStream openOutputStream(final int options, final IProgressMonitor monitor) throws CoreException {
        // Writing is allowed to a new item or an existing file, provided the parent is a workflow
        // group with the upload relation; the result is a data upload stream. Every other branch
        // throws, so the final return is never reached.
        final RestServerExplorerFileInfo info = fetchInfo();
        final RestServerExplorerFileInfo parentInfo = getParent().fetchInfo();
        if (!info.exists() || info.isFile()) {
            if (!parentInfo.isWorkflowGroup()) {
                throwCoreException(String.format(
                    "Cannot open ouput stream: parent '%s' is not a workflow group.",
                    getParent().getFullName()));
            } else {
                if (parentInfo.hasRelation(KnimeRelations.UPLOAD)) {
                    return openFileUploadStream();
                } else {
                    throwCoreException(String.format(
                        "Cannot open output stream: user '%s' has no write permission.", m_serverContent.getUser()));
                }
            }
        } else {
            throwCoreException(String.format(
                "Cannot open output stream: '%s' exists and is not a file.", getFullName()));
        }
        return null;
    }

    public void move(final IFileStore destination, final int options, final IProgressMonitor monitor) throws CoreException {
        // Stores are equal when their repository addresses match, so moving onto the same address
        // is rejected. This move keeps no history.
        if (destination.equals(this)) {
            throwCoreException(String.format(
                "Cannot move '%s': source and destination are the same.", getFullName()));
        }
        copyMove(destination, options, true, false);
    }

    @Override
    public void delete(final int options, final IProgressMonitor monitor) throws CoreException {
        // without a deletion confirmation result the item is deleted permanently
        delete(true);
    }

    @Override
    public void delete(final DeletionConfirmationResult confResult, final IProgressMonitor monitor)
        throws CoreException {
        // Any confirmation other than a ServerDeletionConfirmation, null included, deletes without
        // the permanent flag. Otherwise the dialog's choice decides.
        if (!(confResult instanceof ServerDeletionConfirmation)) {
            delete(false);
        }
        else {
            delete(((ServerDeletionConfirmation)confResult).getDeletePermanently());
        }
    }

    private void delete(final boolean deletePermanently) throws CoreException {
        // Checks existence, reserved system items and the delete relation before calling the
        // server.
        final RestServerExplorerFileInfo info = fetchInfo();
        if (!info.exists()) {
            throwCoreException(String.format(
                "File '%s' cannot be deleted: file does not exist.", getFullName()));
        } else if (info.isReservedSystemItem()){
            throwCoreException(String.format(
                "File '%s' cannot be deleted: file is already deleted.", getFullName()));
        }
        else if (!info.canDelete()) {
            throwCoreException(String.format(
                "File '%s' cannot be deleted: no permission for user '%s'.", getFullName(), m_serverContent.getUser()));
        }
        try {
            // The server call depends on the item type. The parent is marked to match (JOB,
            // SCHEDULE or DELETION) so the refresh just after updates the right cache. Only
            // repository items pass the permanent flag on.
            if (info.isWorkflowJob()) {
                getParent().m_lastOperation = LastOperation.JOB;
                m_serverContent.deleteWorkflowJob(m_jobId);
            } else if (info.isScheduledFlow()) {
                getParent().m_lastOperation = LastOperation.SCHEDULE;
                m_serverContent.deleteScheduledJob(m_jobId);
            } else if (info.isSnapshot()) {
                getParent().m_lastOperation = LastOperation.DELETION;
                m_serverContent.deleteSnapshot(getControlsFullName());
            } else {
                getParent().m_lastOperation = LastOperation.DELETION;
                m_serverContent.deleteRepositoryItem(getControlsFullName(), deletePermanently);
            }
            getParent().refresh();
        } catch (final Exception e) {
            throwCoreException(e.getMessage(), e);
        }
    }

    public void importAsWorkflow(final LocalExplorerFileStore workflowSource, final boolean overwrite,
        final boolean attemptOpen, final IProgressMonitor monitor) throws CoreException {
        // Without overwrite, an existing target is rejected. The upload then runs on the calling
        // thread before any open is attempted.
        if ((!overwrite) && fetchInfo().exists()) {
            throwCoreException(
                String.format("Workflow '%s' exists and must not be overwritten due to user settings.",
                    getName()));
        }
        final WorkflowUpload wfUp = new WorkflowUpload(null, workflowSource, this, false, false, null);
        wfUp.runSync(monitor);
        // Opening is queued on the UI thread, only when a workbench is running and attemptOpen is
        // set. The action downloads this store again and opens it in the active page.
        if (PlatformUI.isWorkbenchRunning() && attemptOpen) {
            Display.getDefault().asyncExec(() -> {
                DownloadAndOpenWorkflowAction downloadAndOpen =
                    new DownloadAndOpenWorkflowAction(
                        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(),
                        Collections.singletonList(this));
                downloadAndOpen.run();
            });
        }
    }

    @Override
    public boolean equals(final Object obj) {
        // Only instances of the exact same class can be equal. Stores compare by the repository
        // address built from the controls path, and job and schedule stores also need the same job
        // id.
        if (obj == null) {
            return false;
        } else if (obj.getClass() == getClass()) {
            final RestServerExplorerFileStore store = (RestServerExplorerFileStore)obj;
            if (m_type == FileStoreType.JOB || m_type == FileStoreType.SCHEDULED_JOB) {
                if (getRepositoryItemAddress().equals(store.getRepositoryItemAddress())
                    && m_jobId.equals(store.m_jobId)) {
                    return true;
                } else {
                    return false; // job can have the same repository address,
                                  // therefore we cannot simply compare addresses
                }
            }
            return getRepositoryItemAddress().equals(store.getRepositoryItemAddress());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Consistent with equals: job and schedule stores hash their id alone, others hash their
        // address. Stores that are equal share an address and an id, so they also share a hash.
        if ((m_type == FileStoreType.SCHEDULED_JOB) || (m_type == FileStoreType.JOB)) {
            return Objects.hash(m_jobId);
        } else {
            return getRepositoryItemAddress().hashCode();
        }
    }

    @Override
    public void refresh() {
        // Reads the mark left by the last operation and updates only the affected cache entries.
        // Without a mark, or when the shown path and the controls path differ, the whole content
        // is reloaded instead.
        final boolean matchingControls = getFullName().equals(getControlsFullName());
        try {
            if ((m_lastOperation == null) || !matchingControls) {
                // full refresh if no last operation is known or the paths differ
                m_serverContent.refresh(false);
            } else {
                // DELETION and SNAPSHOT_CREATION update this item's entry. CREATION and RENAME
                // also update every recorded child. SCHEDULE and JOB reload the matching cache,
                // and DO_NOTHING leaves the caches alone.
                switch (m_lastOperation) {
                    case DELETION :
                    case SNAPSHOT_CREATION :
                        m_serverContent.updateCacheForRepositoryItem(getControlsFullName(), false, true);
                        break;
                    case CREATION :
                    case RENAME :
                        m_serverContent.updateCacheForRepositoryItem(getControlsFullName(), false, false);
                        for (final String childName : new ArrayList<>(m_newChildren)) {
                            m_serverContent.updateCacheForRepositoryItem(childName, true, true);
                        }
                        break;
                    case SCHEDULE :
                        m_serverContent.updateScheduledJobCache();
                        break;
                    case JOB :
                        m_serverContent.updateJobCache();
                        break;
                    case OVERWRITE :
                        // An overwritten workflow with jobs also reloads the job cache before its
                        // own entry is updated.
                        if (this.fetchInfo().isWorkflow() && !m_serverContent.getWorkflowJobs(getControlsFullName()).isEmpty()) {
                            // the overwritten workflow has jobs, so the job cache is updated as well
                            m_serverContent.updateJobCache();
                        }
                        m_serverContent.updateCacheForRepositoryItem(getControlsFullName(), false, true);
                        break;
                    case DO_NOTHING :
                    default :
                        break;
                }
            }
            // Cleared only on success. If an update throws, the recorded children stay for the
            // next refresh.
            m_newChildren.clear();
        } catch (final Exception e) { //NOSONAR
            // ignore errors while refreshing the caches
        } finally {
            // Reset in finally, whether or not the update worked. A RENAME on a store whose paths
            // differ becomes DO_NOTHING: that refresh already did a full reload, and the next
            // refresh then does nothing.
            m_lastOperation = (m_lastOperation == LastOperation.RENAME) && !matchingControls
                    ? LastOperation.DO_NOTHING : null;
        }
    }

    public File resolveToLocalFile() throws CoreException {
        // Resolves without progress reporting and with no modification date.
        return resolveToLocalFile(new NullProgressMonitor());
    }

    public File resolveToLocalFile(final IProgressMonitor pm) throws CoreException {
        // Always downloads; with no date, null is returned only when the user cancels.
        return resolveToLocalFile(pm, null);
    }

    private File resolveToLocalFile(final IProgressMonitor pm, final ZonedDateTime ifModifiedSince) throws CoreException {
        // Workflows, metanode templates, and snapshots whose parent is not a file are downloaded
        // as archives and extracted to a folder. Data files, and snapshots of files, become a
        // single temp file. Null means the item is not modified since ifModifiedSince, or the
        // download was canceled.
        if (!isAuthenticated() && !isHubURI()) {
            throwCoreException("Cannot resolve to local file: not connected to server.");
        }

        final RemoteExplorerFileInfo info = fetchInfo();

        if (!info.exists()) {
            throwCoreException(String.format(
                "Cannot resolve to local file: resource '%s' does not exist", getFullName()));
        }
        if (!info.isWorkflow() && !info.isWorkflowTemplate() && !info.isFile() && !info.isSnapshot()) {
            throwCoreException(
                "Cannot resolve to local file: only workflows, metanode templates, or data files can be resolved to a local file");
        }
        if (info.isWorkflow() || info.isWorkflowTemplate() || (info.isSnapshot() && !getParent().fetchInfo().isFile())) {
            return downloadWorkflowToTmpLocation(pm, ifModifiedSince);
        } else {
            return downloadFileToTempLocation(pm, ifModifiedSince);
        }
    }

    public Optional<File> resolveToLocalFileConditional(final IProgressMonitor pm, final ZonedDateTime ifModifiedSince) throws CoreException {
        // Turns the null from an unmodified or canceled download into an empty Optional.
        return Optional.ofNullable(resolveToLocalFile(pm, ifModifiedSince));
    }

    //
    // private methods
    //

    private File downloadFileToTempLocation(final IProgressMonitor monitor, final ZonedDateTime ifModifiedSince)
            throws CoreException {
        File tmpLoc = null;
        try {
            // The temp file lives in a new temp directory of its own and keeps the zip suffix even
            // for data files.
            tmpLoc = File.createTempFile("KNIMEServerDownload_", ".zip", FileUtil.createTempDir("FileDownload_"));
            StringBuilder progMsg = null;
            progMsg = new StringBuilder("Waiting for server to start download of ");
            progMsg.append(getFullName());
            monitor.setTaskName(progMsg.toString());
            monitor.beginTask(progMsg.toString(), IProgressMonitor.UNKNOWN);
            // the stream that provides access to the file on the server (as a zip file)
            try (RestDownloadStream in = openDownloadStream(ifModifiedSince);) {

                if (ifModifiedSince != null && in.notModified()) {
                    // There was an answer from the server with code 304.
                    // Tell the file storage that we didn't get a download. We've probably got an up-to-date version
                    // in the cache.
                    return null;
                }

                // wait until server signals that the download is now ready
                while (!in.readyForDownload()) {
                    // Polls every half second until the server has prepared the download.
                    // Canceling while waiting closes the stream and returns null.
                    if (monitor.isCanceled()) {
                        in.close(); // may have already been closed, but don't care
                        LOGGER.info(
                            "Download to tmp location canceled by user. " + getFullName());
                        return null;
                    }
                    Thread.sleep(500);
                }

                // Size in KiB, or -1 if the server gives no length. Example: 5,242,880 bytes is
                // 5120 KiB, and 5120 >> 10 gives the label " / (5 MB)".
                int kbyte = -1;
                final long length = in.length();
                if (length >= 0) {
                    kbyte = (int)(length >> 10); // 2^10=1024
                }

                // a progress message default string:
                final String taskMessage = "Downloading data file " + getFullName() + ": ";
                final String size = (kbyte > 0) ? " / (" + (kbyte >> 10) + " MB)" : " / <unkown>";
                monitor.setTaskName(progMsg.toString());
                // Total work is the size in KiB, and each chunk reports its own size shifted by
                // 10, so a read of fewer than 1024 bytes adds no work. -1 leaves the total
                // unknown.
                monitor.beginTask(progMsg.toString(), kbyte);

                LOGGER.debug("Receiving '" + this.toString() + "', storing it at '" + tmpLoc.getAbsolutePath() + "'");

                try (BufferedInputStream inStream = new BufferedInputStream(in, 1024 * 1024);
                        FileOutputStream outStream = new FileOutputStream(tmpLoc)) {
                    // Copies in 1 MiB chunks and shows whole megabytes received: 3,500,000 bytes
                    // >> 20 shows 3 MB.
                    byte[] buffer = new byte[1024 * 1024];
                    long downloadedBytes = 0;
                    int b;
                    while ((b = inStream.read(buffer)) >= 0) {
                        outStream.write(buffer, 0, b);
                        monitor.worked(b >> 10);
                        downloadedBytes += b;
                        monitor.setTaskName(taskMessage + (downloadedBytes >> 20) + " MB" + size);
                        if (monitor.isCanceled()) {
                            LOGGER.info(
                                "Download to tmp location canceled by user. " + getFullName());
                            // Canceling deletes the partial file. tmpLoc becomes null, so the
                            // method returns null once the streams close.
                            tmpLoc.delete();
                            tmpLoc = null;
                            break;
                        }
                    }
                } finally {
                    monitor.done();
                }
            }
        } catch (final CoreException ex) { // already meaningful
            throw ex;
        } catch (final InterruptedException ex) {
            // An interrupt during the polling wait counts as a cancel: the monitor is flagged and
            // null is returned.
            monitor.setCanceled(true);
            LOGGER.info("Download of file to temp location canceled by user. " + getFullName());
            return null;
        } catch (final Exception e) {
            // Any other failure becomes a CoreException naming the path with its mount id.
            final String message = "Could not retrieve \"" + getMountIDWithFullPath() + "\": " + e.getMessage();
            final IStatus status = new Status(IStatus.ERROR,
                FrameworkUtil.getBundle(getClass()).getSymbolicName(), message, e);
            throw new CoreException(status);
        }
        return tmpLoc;
    }

    private File downloadWorkflowToTmpLocation(final IProgressMonitor monitor, final ZonedDateTime ifModifiedSince)
            throws CoreException {
        // The zip and its extracted content share one temp directory. The zip is deleted in
        // finally on every path out, leaving only the extracted folder.
        File tmpDir = null;
        File tmpZip = null;
        try {
            tmpDir = FileUtil.createTempDir("MetaTemplateDownload_");
            tmpZip = File.createTempFile("KNIMEServerDownload_", ".zip", tmpDir);
            StringBuilder progMsg = null;
            progMsg = new StringBuilder("Compressing workflow ");
            progMsg.append(getFullName());
            progMsg.append(" on the server. ");

            monitor.setTaskName(progMsg.toString());
            monitor.beginTask(progMsg.toString(), IProgressMonitor.UNKNOWN);

            // the stream that provides access to the file on the server (as a zip file)
            try (RestDownloadStream in = openDownloadStream(ifModifiedSince);) {
                // A 304 from the server returns null here too; the finally block still deletes the
                // empty zip.
                if (ifModifiedSince != null && in.notModified()) {
                    // There was an answer from the server with code 304.
                    // Tell the file storage that we didn't get a download. We've probably got an up-to-date version
                    // in the cache.
                    return null;
                }

                // wait until server signals that the download is now ready
                while (!in.readyForDownload()) {
                    // Polls once per second. Canceling while waiting closes the stream and returns
                    // null.
                    if (monitor.isCanceled()) {
                        in.close(); // may have already been closed, but don't care
                        LOGGER.info(
                            "Download to tmp location canceled by user. " + getFullName());
                        return null;
                    }
                    Thread.sleep(1 * 1000);
                }

                int kbyte = -1;
                final long length = in.length();
                if (length >= 0) {
                    kbyte = (int)(length >> 10); // 2^10=1024
                }

                // a progress message default string:
                final String taskMessage = "Downloading workflow " + getFullName() + ": ";

                progMsg.append(getFullName());
                // Same size label as for data files, with total work in KiB.
                final String size = (kbyte > 0) ? " / (" + (kbyte >> 10) + " MB)" : " / <unkown>";
                monitor.setTaskName(progMsg.toString());
                monitor.beginTask(progMsg.toString(), kbyte);

                LOGGER.debug("Receiving '" + this.toString() + "', storing it at '" + tmpZip.getAbsolutePath() + "'");

                try (BufferedInputStream inStream = new BufferedInputStream(in, 1024 * 1024);
                        FileOutputStream outStream = new FileOutputStream(tmpZip)) {
                    byte[] buffer = new byte[1024 * 1024];
                    long downloadedBytes = 0;
                    int b;
                    while ((b = inStream.read(buffer)) >= 0) {
                        outStream.write(buffer, 0, b);
                        monitor.worked(b >> 10);
                        downloadedBytes += b;
                        monitor.setTaskName(taskMessage + (downloadedBytes >> 20) + " MB" + size);
                        // Canceling deletes the partial zip and returns null before extraction
                        // starts.
                        if (monitor.isCanceled()) {
                            LOGGER.info(
                                "Download to tmp location canceled by user. " + getFullName());
                            tmpZip.delete();
                            return null;
                        }
                    }
                } finally {
                    monitor.done();
                }
            }

            monitor.subTask("Extracting downloaded workflow...");
            // Unzips next to the archive, and the first directory listed is returned as the
            // workflow root.
            FileUtil.unzip(tmpZip, tmpDir);

            // the extracted archive is expected to contain a single directory
            return new File(tmpDir, tmpDir.list(DirectoryFileFilter.DIRECTORY)[0]);
        } catch (final CoreException ex) { // already meaningful
            // As for data files, CoreExceptions pass through and interrupts count as cancels;
            // other failures are wrapped with the mount-qualified path.
            throw ex;
        } catch (final InterruptedException ex) {
            monitor.setCanceled(true);
            LOGGER.info(
                "Download of flow to temp location canceled by user. " + getFullName());
            return null;
        } catch (final Exception e) {
            final String message = "Could not retrieve \"" + getMountIDWithFullPath() + "\": " + e.getMessage();
            final IStatus status = new Status(IStatus.ERROR,
                FrameworkUtil.getBundle(getClass()).getSymbolicName(), message, e);
            throw new CoreException(status);
        } finally {
            if (tmpZip != null) {
                tmpZip.delete();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IFileStore getNativeFilestore() {
        // The store is its own native store; no local file backs it.
        return this;
    }

    private String getRepositoryItemAddress() {
        // Example: controls "/g/wf" gives "<rest address>/v4/repository/g/wf". A path without a
        // leading slash gets one inserted, so both forms give the same address.
        return getControlsFullName().startsWith("/")
            ? m_serverContent.getRestAddress() + REPOSITORY_LOCATION + getControlsFullName()
                : m_serverContent.getRestAddress() + REPOSITORY_LOCATION + "/" + getControlsFullName();
    }

    /**
     * @return the remoteFileSystem
     */
    @SuppressWarnings("javadoc")
    public RestServerContent getRemoteFileSystem() {
        return m_serverContent;
    }

    /**
     * Retrieve the permissions of this file.
     *
     * @return the {@link RepositoryItemPermissions} for this {@link RestServerExplorerFileStore}
     */
    public RepositoryItemPermissions getPermissions() {
        final RemoteExplorerFileInfo info = fetchInfo();

        // A scheduled job's permissions are keyed by its id, and all other items by controls path.
        return info.isScheduledFlow() ? m_serverContent.getPermissions(m_jobId)
                : m_serverContent.getPermissions(getControlsFullName());
    }

    public void changePermissions(final RepositoryItemPermissions permission, final boolean changeRecursively,
        final boolean changeOwner)
        throws CoreException {

        // Checks run in order: the change-permissions control in the current permissions, admin
        // rights for an owner change, group type for a recursive change, and finally reserved
        // items.
        final RepositoryItemPermissions permissions = getPermissions();
        // check if user has permission to change
        final RemoteExplorerFileInfo info = fetchInfo();

        if (!permissions.getControls().containsKey(KnimeRelations.CHANGE_PERMISSIONS)) {
            throwCoreException(
                String.format("User '%s' cannot change permissions for '%s'.",
                    m_serverContent.getUser(), getFullName()));

        } else if (changeOwner && !m_serverContent.isAdmin()) {
            throwCoreException("Only an admin can change the owner!");

        } else if (changeRecursively && !fetchInfo().isWorkflowGroup()) {
            throwCoreException(
                String.format("Permissions cannot be changed recursively: '%s' is not a workflow group.",
                    getFullName()));

        } else if (info.isReservedSystemItem()) {
            throwCoreException("Permissions cannot be changed for reserved system items.");
        }
        try {
            // As with reading, scheduled jobs are changed by id and other items by controls path.
            if (info.isScheduledFlow()) {
                m_serverContent.changePermissions(m_jobId, permission, changeRecursively, changeOwner);
            }else {
                m_serverContent.changePermissions(getControlsFullName(), permission, changeRecursively, changeOwner);
            }
        } catch (final Exception e) {
            throwCoreException("Error occurred while changing permissions.", e);
        }
    }

    public WorkflowJob loadWorkflow() throws CoreException {
        // Loads with an empty JSON configuration object.
        return loadWorkflow(Json.createObjectBuilder().build());
    }

    public WorkflowJob loadWorkflow(final JsonObject configuration) throws CoreException {
        // Uses the default execution context and the current state.
        return loadWorkflow(configuration, null, null);
    }

    /**
     * @param configuration the workflow's configuration, may be empty
     * @param executionContext the id of the execution context the job runs in (hub), null for the default
     * @param spaceVersion the space version that is loaded (hub), null for the current state
     * @return the new job
     * @throws CoreException if it can't be loaded
     */
    public WorkflowJob loadWorkflow(final JsonObject configuration, final String executionContext,
        final String spaceVersion) throws CoreException {
        // Only workflows the user may execute can be loaded.
        final RemoteExplorerFileInfo info = fetchInfo();
        if (!info.isWorkflow()) {
            throwCoreException(String.format(
                "Cannot load workflow: '%s' is not a workflow.", getFullName()));
        } else if (!info.isExecutable()) {
            throwCoreException(String.format(
                "Cannot load workflow: user '%s' has no permission.", m_serverContent.getUser()));
        }
        try {
            // Marks this workflow JOB so its next refresh reloads the job cache.
            m_lastOperation = LastOperation.JOB;
            WorkflowJob job =
                m_serverContent.createWorkflowJob(getControlsFullName(), configuration, executionContext, spaceVersion);
            RestServerExplorerFileStore jobstore = newStore(getMountID(),
                                                                         getFullName() + "/" + job.getId().toString(), this,
                                                                         FileStoreType.JOB);
            jobstore.m_jobId = job.getId();
            return job;
        } catch (final Exception e) {
            throwCoreException("Error occurred while loading workflow into memory: " + e.getMessage(), e);
            return null;
        }
    }

    @Override
    public void saveJobAsWorkflow(final RemoteExplorerFileStore destination) throws CoreException {
        // Needs a job source and a destination parent with the upload relation. The cache marks
        // follow copyMove: an existing destination is marked OVERWRITE, otherwise its parent is
        // marked CREATION with the destination's controls path recorded.
        final RemoteExplorerFileInfo info = fetchInfo();
        final RestServerExplorerFileInfo destinationInfo
                = (RestServerExplorerFileInfo)destination.getParent().fetchInfo();
        if (!info.isWorkflowJob()) {
            throwCoreException(String.format(
                "Cannot save job as workflow: selected file '%s' is not a job.", getFullName()));
        } else if (!destinationInfo.hasRelation(KnimeRelations.UPLOAD)) {
            throwCoreException(String.format(
                "Cannot save job as workflow: user '%s' has no permission to write to destination '%s'.",
                m_serverContent.getUser(), destination.getFullName()));
        }
        try {
            if (destination.fetchInfo().exists()) {
                ((RestServerExplorerFileStore)destination).m_lastOperation = LastOperation.OVERWRITE;
                ((RestServerExplorerFileStore)destination.getParent()).m_lastOperation = LastOperation.DO_NOTHING;
            } else {
                ((RestServerExplorerFileStore)destination.getParent()).m_lastOperation = LastOperation.CREATION;
                ((RestServerExplorerFileStore)destination.getParent()).m_newChildren
                    .add(((RestServerExplorerFileStore)destination).getControlsFullName());
            }
            // The target path is the destination parent's controls path plus the destination's
            // name.
            m_serverContent.saveJobAsWorkflow(m_jobId, String.format("%s/%s",
                    ((RestServerExplorerFileStore)destination.getParent()).getControlsFullName(), destination.getName()));
        } catch (final Exception e) {
            throwCoreException(e.getMessage(), e);
        }
	}

    public ScheduledJobInfo createScheduledJob(final ScheduledJobInfo scheduledJob) throws CoreException {
        // Only workflows the user may execute can be scheduled. This workflow is marked SCHEDULE
        // so refresh reloads the scheduled job cache, and the server's new schedule is returned.
        final RemoteExplorerFileInfo info = fetchInfo();
        if (!info.isWorkflow()) {
            throwCoreException(String.format(
                "Cannot schedule workflow job: '%s' is not a workflow.", getFullName()));
        } else if (!info.isExecutable()) {
            throwCoreException(String.format(
                "Cannot schedule workflow job: user '%s' has no permission.", m_serverContent.getUser()));
        }
        ScheduledJobInfo createdSchedule = null;
        try {
            m_lastOperation = LastOperation.SCHEDULE;
            createdSchedule = m_serverContent.createScheduledJob(getControlsFullName(), scheduledJob);
        } catch (final Exception e) {
            throwCoreException(e.getMessage(), e);
        }
        return createdSchedule;
    }

    public String getPropertyValue(final RepositoryItemProperty property) throws CoreException {
        // Only workflows carry properties here. Server failures are wrapped with the server's own
        // message.
        final RemoteExplorerFileInfo info = fetchInfo();
        if (!info.isWorkflow()) {
            throwCoreException(String.format(
                "Cannot get property: '%s' is not a workflow.", getFullName()));
        }
        String propertyValue = null;
        try {
            propertyValue = m_serverContent.getPropertyValue(getControlsFullName(), property);
        } catch (final Exception e) {
            throwCoreException(e.getMessage(), e);
        }
        return propertyValue;
    }

    public void changeProperties(final Map<RepositoryItemProperty, String> properties) throws CoreException {
        // The whole map is sent in one call, by controls path; only workflows are accepted.
        final RemoteExplorerFileInfo info = fetchInfo();
        if (!info.isWorkflow()) {
            throwCoreException(String.format(
                "Cannot change properties: '%s' is not a workflow.", getFullName()));
        }
        try {
            m_serverContent.changeProperties(getControlsFullName(), properties);
        } catch (final Exception e) {
            throwCoreException(e.getMessage(), e);
        }
    }

    /**
     * Reads the server-wide property list without any type check on this store.
     */
    public PropertyList getProperties() throws CoreException {
        PropertyList properties = null;
        try {
            properties = m_serverContent.getProperties();
        } catch (final Exception e) {
            throwCoreException(e.getMessage(), e);
        }
        return properties;
    }

    /**
     * Fetches the configuration of the item at this controls path and wraps failures.
     */
    public JsonObject getWorkflowConfiguration() throws CoreException {
        JsonObject configuration = null;
        try {
            configuration = m_serverContent.getWorkflowConfiguration(getControlsFullName());
        } catch (final Exception e) {
            throwCoreException(e.getMessage(), e);
        }
        return configuration;
    }

    /**
     * Fetches the configuration representation of the item at this controls path and wraps
     * failures.
     */
    public JsonObject getWorkflowConfigurationRepresentation() throws CoreException {
        JsonObject configuration = null;
        try {
            configuration = m_serverContent.getWorkflowConfigurationRepresentation(getControlsFullName());
        } catch (final Exception e) {
            throwCoreException(e.getMessage(), e);
        }
        return configuration;
    }

    /**
     * Retrieve the file store of a certain job. If no child of this workflow is the job, an empty optional is
     * returned.
     *
     * @param id - {@link UUID} of the {@link WorkflowJob}
     * @return the file store of this job, if the job is a sub-job of this file store.
     * @throws CoreException if the job is not found because this is not a workflow
     *
     */
    public Optional<AbstractExplorerFileStore> getJobStore(final UUID id) throws CoreException {
        // Searches this workflow's typed children, where schedules and unscheduled jobs carry ids.
        // Jobs started by a listed schedule are not children here, so their ids match nothing.
        final RemoteExplorerFileInfo info = fetchInfo();
        if (!info.isWorkflow()) {
            throwCoreException(String.format(
                "Could not retrieve job file store: '%s' is not a workflow.", getFullName()));
        }
        final AbstractExplorerFileStore[] children = childStores(EFS.NONE, null);
        Optional<AbstractExplorerFileStore> jobStore = Optional.empty();
        try {
            // snapshot children have no job id
            jobStore = Arrays.stream(children)
                .filter(c -> ((RestServerExplorerFileStore)c).m_jobId != null
                    && ((RestServerExplorerFileStore)c).m_jobId.equals(id)).findFirst();
        } catch (final Exception e) {
            throwCoreException("Error occurred while retrieving file store of job.", e);
        }
        return jobStore;
    }

    /**
     * Retrieve the scheduled job associated with this file store.
     *
     * @return the associated {@link ScheduledJobInfo}
     * @throws CoreException if thrown while retrieving job
     *
     */
    public ScheduledJobInfo getScheduledJob() throws CoreException {
        // The store must be a scheduled job, and the schedule must still exist on the server; a
        // missing one throws with its id.
        final RemoteExplorerFileInfo info = fetchInfo();
        if (!info.isScheduledFlow()) {
            throwCoreException(String.format(
                "Could not retrieve scheduled job: '%s' is not a scheduled job.", getFullName()));
        }
        ScheduledJobInfo scheduledJob = null;
        try {
            final Optional<ScheduledJobInfo> jobInfo = m_serverContent.getScheduledJob(m_jobId);
            if (jobInfo.isPresent()) {
                scheduledJob = jobInfo.get();
            } else {
                throwCoreException(String.format(
                    "No scheduled job with id '%s' found.", m_jobId));
            }
        } catch (final CoreException e) { //NOSONAR
            throw e;
        } catch (final Exception e) {
            throwCoreException("Error occurred while retrieving scheduled job.", e);
        }
        return scheduledJob;
    }

    /**
     * Updates the scheduled job referenced in this file store
     *
     * @param scheduledJob to overwrite the current one
     * @throws CoreException if error occurs during execution
     *
     */
    public void updateScheduledJob(final ScheduledJobInfo scheduledJob) throws CoreException {
        final RemoteExplorerFileInfo info = fetchInfo();
        if (!info.isScheduledFlow()) {
            throwCoreException(String.format(
                "Cannot update schedule: '%s' is not a scheduled job.", getFullName()));
        }
        try {
            getParent().m_lastOperation = LastOperation.CREATION;// scheduledJobs are grouped by workflow
            // m_jobId is replaced by the id the server returns for the updated schedule.
            m_jobId = m_serverContent.updateScheduledJob(m_jobId, scheduledJob);
        } catch (final Exception e) {
            throwCoreException(
                "Error occurred while updating scheduled job: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean canRename() {
        final RemoteExplorerFileInfo info = fetchInfo();
        // Reserved items, jobs and schedules can't be renamed; for everything else the superclass
        // decides.
        if (!info.isReservedSystemItem() && !info.isWorkflowJob() && !info.isScheduledFlow() && super.canRename()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void cancelExecution() throws CoreException {
        // A job that is not executing is left alone without an error.
        final RemoteExplorerFileInfo info = fetchInfo();
        if (!info.isWorkflowJob()) {
            throwCoreException(String.format(
                "Cannot cancel job: '%s' is not a workflow job.", getFullName()));
        } else if (!info.isExecuting()) {
            return;
        }
        try {
            m_serverContent.cancelWorkflowJob(m_jobId, getName());
        } catch (final Exception e) {
            throwCoreException("Error occurred while canceling execution.", e);
        }
    }

    public void loadSnapshots() throws CoreException {
        final RestServerExplorerFileInfo info = fetchInfo();
        // Needs the snapshots relation. A reserved system item returns quietly without loading.
        if (!info.hasRelation(KnimeRelations.SNAPSHOTS)) {
            throwCoreException(String.format(
                "Cannot load snapshots: '%s' is not a workflow or a file.", getFullName()));
        } else if (info.isReservedSystemItem()) {
            return;
        }
        try {
            m_serverContent.loadSnapshots(getControlsFullName());
        } catch (final Exception e) {
            throwCoreException(e.getMessage(), e);
        }
    }

    public Snapshot getSnapshot() throws CoreException {
        // The store must be a snapshot, and the server must still hold it under this controls
        // path.
        final RemoteExplorerFileInfo info = fetchInfo();
        if (!info.isSnapshot()) {
            throwCoreException(String.format(
                "Cannot retrieve snapshot: '%s' is not a snapshot.", getFullName()));
        }
        Snapshot snapshot = null;
        try {
            final Optional<Snapshot> shot = m_serverContent.getSnapshot(getControlsFullName());
            if (shot.isPresent()) {
                snapshot = shot.get();
            } else {
                throwCoreException(String.format(
                    "No snapshot '%s' found.", getName()));
            }
        } catch (final CoreException e) { //NOSONAR
            throw e;
        } catch (final Exception e) {
            throwCoreException("Error occurred while retrieving snapshot", e);
        }
        return snapshot;
    }

    /**
     * Retrieve the job id of this file store. Must not be called if this file store does not represent a job or a
     * scheduled job.
     *
     * @return the jobs {@link UUID}
     * @throws IllegalStateException if this file store is not representing a job or a scheduled job
     */
    public UUID getJobID() {
        // Throws instead of returning null, so callers such as childStores fail early on stores
        // that have no id.
        if (m_jobId == null) {
            throw new IllegalStateException(
                String.format("No job id for '%s'. This indicates that this file is not a workflow job "
                    + "or a scheduled job", getFullName()));
        }
        return m_jobId;
    }

    @Override
    public URI toURI() {
        // Jobs, schedules and snapshots have no repository URI of their own. The workflow's URI
        // gets a query naming the child type and a name parameter, which the URI constructor
        // parses back. A job under a schedule uses the grandparent workflow. Example: job "j1" of
        // "/g/wf" gives the workflow URI with exec=<id> and name=j1.
        final RemoteExplorerFileInfo info = fetchInfo();
        if (!info.isWorkflowJob() && !info.isScheduledFlow() && !info.isSnapshot()) { // NOSONAR
            return super.toURI();
        } else {
            final URI uri = getParent().fetchInfo().isScheduledFlow() ? getParent().getParent().toURI()
                : getParent().toURI();
            if (uri == null) {
                return null;
            }
            final UriBuilder builder = UriBuilder.fromUri(uri);
            if (info.isWorkflowJob()) {
                builder.queryParam("exec", m_jobId.toString());
            } else if (info.isScheduledFlow()) {
                builder.queryParam("scheduled", m_jobId.toString());
            } else if (info.isSnapshot()) {
                builder.queryParam(FileStoreType.SNAPSHOT.toString(), "");
            }
            // The name is query-encoded before UriBuilder adds it; getFullPath reads it back
            // through QueryUtils.
            builder.queryParam("name", HttpUtils.queryEncode(getName()));
            return builder.build();
        }
    }

    @Override
    public boolean canMove() {
        final RemoteExplorerFileInfo info = fetchInfo();
        // Jobs and schedules can't be moved; for everything else the superclass decides as well.
        if (super.canMove() && !info.isScheduledFlow() && !info.isWorkflowJob()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean canDelete() {
        // Only the server's delete relation counts, unlike canRename and canMove, which also ask
        // the superclass.
        return fetchInfo().hasRelation(KnimeRelations.DELETE);
    }

    /**
     * Retrieve the meta info of this file store, which will be the case for workflows or workflow groups
     *
     * @return the meta information about this store
     * @throws CoreException if this file store is neither a workflow nor a workflow group, cannot be accessed by user,
     *             or does not exist
     *
     */
    public RestMetaInfo getMetaInfo() throws CoreException {
        // Fetches the full item and wraps it as group or workflow meta info. Any item that is not
        // a WorkflowGroup is cast to Workflow, which the earlier type check allows.
        final RemoteExplorerFileInfo info = fetchInfo();
        if (!info.exists() || info.isReservedSystemItem()) {
            throwCoreException(String.format(
                "Cannot obtain meta information: '%s' does not exist.", getFullName()));
        } else if (!info.isWorkflow() && !info.isWorkflowGroup()) {
            throwCoreException(String.format(
                "Cannot obtain meta information: '%s' is neither a workflow nor a workflow group.", getFullName()));
        } else if (!info.isReadable()) {
            throwCoreException(String.format(
                "Cannot obtain meta information: user '%s' has no read permission for '%s'.",
                m_serverContent.getUser(), getFullName()));
        }
        RepositoryItem item = null;
        try {
            item = m_serverContent.getFullRepositoryItem(getControlsFullName(), true);
        } catch (final Exception e) {
            throwCoreException(String.format("Error while fetching meta info for '%s'", getFullName()), e);
        }
        return (item instanceof WorkflowGroup) ? new RestMetaInfo((WorkflowGroup)item)
                : new RestMetaInfo((Workflow)item);

    }

    /**
     * @return the {@link ServerFeatures} object of this content
     */
    public ServerFeatures getServerFeatures() {
        // Delegates to the shared content, so every store of one server reports the same features.
        return m_serverContent.getServerFeatures();
    }

    /** Type of the last executed operation on a file. */
    private static enum LastOperation {
        /**
         * How refresh treats each mark: DELETION and SNAPSHOT_CREATION update the item; CREATION
         * and RENAME also update every recorded child; SCHEDULE and JOB reload their cache;
         * OVERWRITE updates the item and, for a workflow with jobs, the job cache; DO_NOTHING does
         * nothing.
         */
        DELETION, CREATION, RENAME, DO_NOTHING, SNAPSHOT_CREATION, SCHEDULE, JOB, OVERWRITE
    }

    /** The type of the this store, used to indicate groups in the flat repository view. */
    public static enum FileStoreType {
        /**
         * UNKOWN is the default when nothing is known. The URI constructor uses SNAPSHOT's name as
         * its query key, and childStores gives DELETED_ITEM to a repeated child name.
         */
        UNKOWN, REPOSITORY_ITEM, JOB, SCHEDULED_JOB, DELETED_ITEM, SNAPSHOT
    }
}
