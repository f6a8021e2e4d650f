package com.talbetia.explorer.server;

import com.talbetia.enterprise.client.api.NotificationSettings;
import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.ServerFeatures;
import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.client.api.poolbean.JobInfo;
import com.talbetia.enterprise.client.api.scheduled.JobSchedule;
import com.talbetia.enterprise.client.api.serveritem.ScheduledItem;
import com.talbetia.enterprise.client.filesystem.AKnimeRemoteFileInfo;
import com.talbetia.enterprise.client.filesystem.FileSystemCoreException;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileStore;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteGroupInfo;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowInMem;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowScheduled;
import com.talbetia.enterprise.utility.WorkflowCredentials;
import com.talbetia.enterprise.utility.WorkflowVariable;
import com.talbetia.enterprise.utility.metainfo.ServerItemMetaData;
import com.talbetia.explorer.server.internal.ServerFileDownloadStream;
import com.talbetia.explorer.server.internal.ServerFileUploadStream;
import com.talbetia.explorer.server.internal.ServerWorkflowDownloadStream;
import com.talbetia.explorer.server.internal.ServerWorkflowUploadStream;
import com.talbetia.explorer.server.internal.dialogs.ServerDeletionConfirmation;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.IFileSystem;
import org.eclipse.core.filesystem.provider.FileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.dialog.ExternalNodeData;
import org.knime.core.util.FileUtil;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileInfo;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.RemoteDownloadStream;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileInfo;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;
import org.knime.workbench.explorer.view.DeletionConfirmationResult;
import org.osgi.framework.FrameworkUtil;

/**
 * Represents a server resource. Implements the Eclipse API to interact with files.
 * 
 */
public class ServerExplorerFileStore extends RemoteExplorerFileStore {
    private static final NodeLogger LOGGER = NodeLogger.getLogger(ServerExplorerFileStore.class);

    private final FileStore m_file;

    /**
     * Creates a new server file with the underlying file specified. Saves that file as the "real" file store and uses
     * it for downloads, getting info, etc.
     * 
     * @param mountID the mount point
     * @param fullPath the path on the server
     * @param file A valid instance of type {@link KnimeRemoteFileStore}, {@link KnimeRemoteWorkflowInMem} or
     *            {@link KnimeRemoteWorkflowScheduled}.
     * @throws NullPointerException If <code>file</code> is <code>null</code>
     * @throws IllegalArgumentException If the specified file is not of any of the accepted types.
     */
    public ServerExplorerFileStore(final String mountID, final String fullPath,
            final FileStore file) {
        super(mountID, fullPath);
        if (file == null) {
            throw new NullPointerException("Underlying server file can't be null");
        }
        // Only the three server-side store types are accepted, so every later instanceof branch in
        // this class falls into one of these cases. Any other FileStore fails here instead of
        // failing later on a cast.
        if (!(file instanceof KnimeRemoteFileStore) && !(file instanceof KnimeRemoteWorkflowInMem)
                && !(file instanceof KnimeRemoteWorkflowScheduled)) {
            throw new IllegalArgumentException("Underlying file must be a server file");
        }
        m_file = file;
    }

    /**
     * @param options to determine the behavior
     * @param monitor for displaying the progress
     * @return children of this file store on the server (names only)
     * @throws CoreException If it didn't succeed
     * @see FileStore#childNames(int, IProgressMonitor)
     */
    public String[] childNames(final int options, final IProgressMonitor monitor) throws CoreException {
        return m_file.childNames(options, monitor);
    }

    /**
     * @return the name of this file store (file or workflow) on the server
     * @see FileStore#getName()
     */
    @Override
    public String getName() {
        return m_file.getName();
    }

    /**
     * @param options to determine the behavior
     * @param monitor for displaying the progress
     * @return all children of this resource on the server
     * @throws CoreException If fetching children failed
     * @see FileStore#childStores(int, IProgressMonitor)
     */
    @Override
    public ServerExplorerFileStore[] childStores(final int options, final IProgressMonitor monitor)
            throws CoreException {
        IFileStore[] iFiles = m_file.childStores(options, monitor);
        ServerExplorerFileStore[] childStores = new ServerExplorerFileStore[iFiles.length];
        for (int i = 0; i < childStores.length; i++) {
            childStores[i] = new ServerExplorerFileStore(getMountID(),
                    new Path(getFullName()).append(iFiles[i].getName()).toString(),
                    (FileStore)iFiles[i]);
        }
        return childStores;
    }

    /**
     * @param options to determine the behaviour
     * @param monitor for showing the progress
     * @return information about this file / folder on the server
     * @see org.eclipse.core.filesystem.IFileStore#fetchInfo(int, org.eclipse.core.runtime.IProgressMonitor)
     */
    @Override
    public ServerExplorerFileInfo fetchInfo(final int options, final IProgressMonitor monitor) throws CoreException {
        return new ServerExplorerFileInfo((AKnimeRemoteFileInfo)m_file.fetchInfo(options, monitor));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ServerExplorerFileInfo fetchInfo() {
        try {
            // This delegates with options 0 and a null monitor. A CoreException is turned into an
            // unchecked exception so it fits the no-throw signature.
            return fetchInfo(0, null);
        } catch (CoreException e) {
            // Many checks here call fetchInfo(); a server error in any of them surfaces as a
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * @param name the file name (not path) of the child file
     * @return new file store for a file with given name
     * @see FileStore#getChild(String)
     */
    @Override
    public ServerExplorerFileStore getChild(final String name) {
        return new ServerExplorerFileStore(getMountID(), new Path(getFullName()).append(name)
                .removeTrailingSeparator().toString(), (FileStore)m_file.getChild(name));
    }

    /**
     * @see AbstractExplorerFileStore#getParent()
     */
    @Override
    public ServerExplorerFileStore getParent() {
        // Both the root path "/" and the empty path have no parent and return null. Callers such
        // as saveAs and canCopy rely on this.
        if (!"/".equals(getFullName()) && !"".equals(getFullName())) {
            return new ServerExplorerFileStore(getMountID(),
                    new Path(getFullName()).removeLastSegments(1).toString(), (FileStore) m_file.getParent());
        } else {
            return null;
        }
    }

    /**
     * @return This flow's jobs on the server.
     * @throws FileSystemCoreException If job info can't be extracted.
     * @throws IllegalStateException If this item is not a workflow.
     * @see KnimeRemoteFileStore#getJobInfos()
     */
    public Collection<JobInfo> getWorkflowJobInfos() throws FileSystemCoreException {
        if (!isWorkflow(this)) {
            throw new IllegalStateException("Jobs only exist for workflows!");
        }
        return ((KnimeRemoteFileStore)m_file).getJobInfos();
    }

    /**
     * @return This flow's scheduled executions on the server.
     * @throws FileSystemCoreException If the schedule info can't be extracted.
     * @throws IllegalStateException If this item is not a workflow.
     */
    public Collection<ScheduledItem> getScheduledJobInfos() throws FileSystemCoreException {
        if (!isWorkflow(this)) {
            throw new IllegalStateException("Scheduled executions only exist for workflows!");
        }
        return ((KnimeRemoteFileStore)m_file).getScheduledJobInfos();
    }

    /**
     * @param options To determine how to treat absent levels
     * @param monitor To measure progress
     * @return this object - which is the new file store
     * @throws CoreException If creating the directory failed
     * @see FileStore#mkdir(int, IProgressMonitor)
     */
    @Override
    public AbstractExplorerFileStore mkdir(final int options, final IProgressMonitor monitor) throws CoreException {
        // The permissions are read before the directory exists. If the path already exists,
        // getDefaultPermissionsForNewServerItem keeps its current permissions; otherwise it
        // derives them from inheritance or from the parent.
        WorkflowPermission wp = getDefaultPermissionsForNewServerItem(this);
        m_file.mkdir(options, monitor);
        // The computed permissions are applied after creation. For anything other than a
        // KnimeRemoteFileStore this call throws UnsupportedOperationException, even though the
        // directory has already been created.
        changePermissions(wp);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    public void copy(final IFileStore destination, final int options, final IProgressMonitor monitor)
            throws CoreException {
        if (destination instanceof RemoteExplorerFileStore) {
            RemoteExplorerFileStore remDest = (RemoteExplorerFileStore)destination;
            boolean overwrite = (options & EFS.OVERWRITE) != 0;
            copy(remDest, overwrite, false, monitor);
            return;
        }
        // not yet implemented
        throw new UnsupportedOperationException("Only copy operations on one and the same server are implemented.");
    }

    /**
     * Copies this file store to the specified destination
     * 
     * @param dest destination to copy to. Must exists
     * @param overwrite <code>true</code> if the files should be deleted before the copy operation, <code>false</code>
     *            if such files should be left alone
     * @param skipNoReadPermission <code>true</code> if only copy what the user is allowed to see, if the user is
     *            supposed to see everything he's entitled to
     * @param monitor for progress display
     * @throws CoreException If it didn't work
     */
    public void copy(final RemoteExplorerFileStore dest, final boolean overwrite, final boolean skipNoReadPermission,
            final IProgressMonitor monitor) throws CoreException {
        // Scheduled workflows are excluded here. Only plain server items and jobs can be copied.
        if (m_file instanceof KnimeRemoteFileStore || m_file instanceof KnimeRemoteWorkflowInMem) {
            // The remote host ID combines user and server address. A copy between two different
            // users on the same server is therefore rejected as well.
            if (dest.getRemoteHostID().equals(getRemoteHostID())) {
                // same location (user and host)
                RemoteExplorerFileInfo destInfo = dest.fetchInfo();
                if (destInfo.isWorkflowJob()) {
                    throw new IllegalArgumentException(
                            "A server job can't be the destination of a copy/move operation.");
                }
                // A job (flow in memory) is not copied byte for byte. It is saved as a new
                // workflow at the destination.
                if (m_file instanceof KnimeRemoteWorkflowInMem) {
                    if (!(dest instanceof ServerExplorerFileStore)) {
                        throw new IllegalArgumentException("Unsupported destination for saveAs operation.");
                    }

                    saveAs((ServerExplorerFileStore)dest);
                } else {
                    // The destination is resolved again through this store's own file system so
                    // that the native copy receives a store of its own type.
                    IFileStore destStore = m_file.getFileSystem().getStore(new Path(dest.getFullName()));
                    ((KnimeRemoteFileStore)m_file).copy(destStore, overwrite, skipNoReadPermission, monitor);
                }
                return;
            }
            throw new UnsupportedOperationException("Only copy operations on one and the same server are supported.");
        }
        throw new UnsupportedOperationException("Server copy supports workflows, groups, templates and files.");
    }

    /**
     * {@inheritDoc}
     */
    public void move(final IFileStore destination, final int options, final IProgressMonitor monitor)
            throws CoreException {
        if (destination instanceof RemoteExplorerFileStore) {
            RemoteExplorerFileStore remDest = (RemoteExplorerFileStore)destination;
            // When the destination is not a RemoteExplorerFileStore, or is on another host, the
            // code falls through to the UnsupportedOperationException after this block.
            if (remDest.getRemoteHostID().equals(getRemoteHostID())) {
                // same location (user and host), check others:
                RemoteExplorerFileInfo destInfo = remDest.fetchInfo();
                if (destInfo.isWorkflowJob()) {
                    throw new IllegalArgumentException(
                            "A server job can't be the destination of a move operation.");
                }
                if (m_file instanceof KnimeRemoteWorkflowInMem) {
                    throw new IllegalArgumentException("A server job can't be moved (only saved).");
                }
                m_file.move(remDest, options, monitor);
                return;
            }
        }
        throw new UnsupportedOperationException("Only move operations on one and the same server are supported.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete(final int options, final IProgressMonitor monitor) throws CoreException {
        m_file.delete(options, monitor);
    }

    /**
     * Delete this file on the server
     *
     * @param confResult The result from the deletion confirmation, e.g. deletion permanently (from trash) or not.
     * @param monitor Progress monitor
     * @throws CoreException If delete operation fails
     */
    public void delete(final DeletionConfirmationResult confResult, final IProgressMonitor monitor)
            throws CoreException {
        if (m_file instanceof KnimeRemoteFileStore) {
            if (confResult instanceof ServerDeletionConfirmation) {
                ((KnimeRemoteFileStore)m_file).delete(((ServerDeletionConfirmation)confResult).getDeletePermanently(),
                    monitor);
            } else if (confResult == null) {
                ((KnimeRemoteFileStore)m_file).delete(true, monitor);
            } else {
                throw new FileSystemCoreException("Invalid parameter for this method (expected "
                        + "ServerDeletionConfirmation got " + confResult.getClass()
                                .getSimpleName());
            }
        } else {
            // Jobs and scheduled flows are deleted directly. Passing any confirmation result for
            // them is rejected.
            if (confResult == null) {
                m_file.delete(0, monitor);
            } else {
                throw new FileSystemCoreException("Unexpected parameter for this method: deletion confirmation not "
                        + "expected for " + m_file.getClass().getSimpleName());
            }
        }
    }

    /**
     * Updates the cache of the underlying server file system.
     */
    public void refresh() {
        IFileSystem fs = m_file.getFileSystem();
        if (fs instanceof KnimeRemoteFileSystem) {
            KnimeRemoteFileSystem fSystem = (KnimeRemoteFileSystem)fs;
            fSystem.updateCache();
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ServerExplorerFileStore)) {
            return false;
        }
        ServerExplorerFileStore other = (ServerExplorerFileStore)obj;
        // more than one mount ID within one server is possible
        if (Objects.equals(getMountID(), other.getMountID())
                && Objects.equals(m_file.toURI(), other.m_file.toURI())) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Only the URI goes into the hash. This stays consistent with equals, since equal stores
        // always share the same URI.
        return m_file.toURI().hashCode();
    }

    /**
     * @return the server host name representing this file
     */
    public String getHost() {
        IFileSystem fs = m_file.getFileSystem();
        if (fs instanceof KnimeRemoteFileSystem) {
            return ((KnimeRemoteFileSystem)fs).getServerAddress();
        }
        throw new UnsupportedOperationException("Unsupported Remote File System");
    }

    /**
     * @return the server user name representing this file on the server's host
     */
    public String getUser() {
        IFileSystem fs = m_file.getFileSystem();
        if (fs instanceof KnimeRemoteFileSystem) {
            return ((KnimeRemoteFileSystem)fs).getUser();
        }
        throw new UnsupportedOperationException("Unsupported Remote File System");
    }

    /**
     * @return <code>true</code> if the use representing this file on the server is admin
     */
    public boolean isAdmin() {
        IFileSystem fs = m_file.getFileSystem();
        if (fs instanceof KnimeRemoteFileSystem) {
            return ((KnimeRemoteFileSystem)fs).isAdmin();
        }
        throw new UnsupportedOperationException("Unsupported Remote File System");
    }

    /**
     * @param fullPath a path on the server
     * @return whether the path is representing a valid server element
     */
    public static boolean isValidPath(final String fullPath) {
        return KnimeRemoteFileSystem.isValidPath(fullPath);
    }

    /**
     * @param name a single name for a group, workflow, template or history
     * @return whether the name is allowed as that element
     */
    public static boolean isValidFilename(final String name) {
        return KnimeRemoteFileSystem.isValidFilename(name);
    }

    /**
     * @return the identifier of the remote host in the form <code>user@serverAddress</code>, or a random identifier
     *         if the underlying file system is not a server file system.
     */
    @Override
    public String getRemoteHostID() {
        IFileSystem fs = m_file.getFileSystem();
        if (fs instanceof KnimeRemoteFileSystem) {
            KnimeRemoteFileSystem fSystem = (KnimeRemoteFileSystem)fs;
            return fSystem.getUser() + "@" + fSystem.getServerAddress();
        } else {
            // A file system that is not a server file system gets a fresh random ID on every call.
            // Two such stores, or two calls on the same store, never compare equal, so copy, move
            // and saveAs between them are always rejected.
            return UUID.randomUUID().toString();
        }
    }

    /**
     * Open a stream to download this file from the server.
     *
     * @return A input stream to download the entire file, needs to be closed.
     * @throws CoreException If that fails (e.g. because this file doesn't exist)
     */
    public RemoteDownloadStream openDownloadStream() throws CoreException {
        ServerExplorerFileInfo info = fetchInfo();
        if (!info.exists()) {
            throw new FileSystemCoreException("Cannot download a non-existing item " + getFullName());
        }
        if (info.isReservedSystemItem()) {
            throw new FileSystemCoreException("Cannot download because "
                    + (info.isWorkflow() ? "workflow" : "workflow group") + " '" + getFullName() + "' has already "
                            + "been deleted.");
        }
        try {
            // A snapshot whose parent is a data file is itself file content, so it uses the file
            // download stream. Every other snapshot is downloaded as a workflow.
            if (info.isFile() || (info.isSnapshot() && getParent().fetchInfo().isFile())) {
                return new ServerFileDownloadStream((KnimeRemoteFileSystem)m_file.getFileSystem(), getFullName());
            } else {
                return new ServerWorkflowDownloadStream((KnimeRemoteFileSystem)m_file.getFileSystem(), getFullName());
            }
        } catch (Exception e) {
            // The cause is unwrapped when there is one, so the message shows the server-side
            // reason instead of the wrapper's text.
            Throwable c = e.getCause();
            if (c == null) {
                c = e;
            }
            String msg = "Unable to get downstream for server item " + getFullName();
            String detail = KnimeRemoteFileSystem.getCauseMessage(c);
            if (detail != null) {
                msg += ". Reason: " + detail;
            }
            throw new FileSystemCoreException(msg, c);
        }
    }

    /**
     * Opens a stream to upload a file to this location on the server.
     *
     * @return An upload stream (needs to be closed)
     * @throws CoreException If this is a system folder or the stream can't be opened
     */
    @Override
    public ServerUploadStream openFileUploadStream() throws CoreException {
        if (fetchInfo().isReservedSystemItem()) {
            throw new FileSystemCoreException("Cannot upload to a remote system folder " + getFullName());
        }
        try {
            return new ServerFileUploadStream((KnimeRemoteFileSystem)m_file.getFileSystem(),
                    getFullName());
        } catch (Exception e) {
            String msg = ("Unable to upload file " + getFullName() + ": "
                            + KnimeRemoteFileSystem.getCauseMessage(e));
            throw new FileSystemCoreException(msg, e);
        }
    }

    /**
     * Opens a stream to upload a workflow to this location on the server.
     *
     * @return An upload stream (needs to be closed)
     * @throws CoreException If this is a system folder or the stream can't be opened
     */
    @Override
    public ServerUploadStream openWorkflowUploadStream() throws CoreException {
        if (fetchInfo().isReservedSystemItem()) {
            throw new FileSystemCoreException("Cannot upload to a remote system folder " + getFullName());
        }
        try {
            return new ServerWorkflowUploadStream((KnimeRemoteFileSystem)m_file.getFileSystem(),
                    getFullName());
        } catch (Exception e) {
            String msg = ("Unable to upload server workflow " + getFullName() + ": "
                            + KnimeRemoteFileSystem.getCauseMessage(e));
            throw new FileSystemCoreException(msg, e);
        }
    }

    /**
     * Saves this server job as a workflow at the given destination on the same server.
     *
     * @param destination where to save the job
     * @throws FileSystemCoreException If the destination's parent is a system folder or saving fails
     */
    public void saveAs(final ServerExplorerFileStore destination) throws FileSystemCoreException {
        if (!(m_file instanceof KnimeRemoteWorkflowInMem)) {
            throw new UnsupportedOperationException("Only workflow jobs on the server can be saved.");
        }
        if (!destination.getRemoteHostID().equals(getRemoteHostID())) {
            throw new UnsupportedOperationException("Workflow jobs can only  be saved on the same server.");
        }
        // check if destination's parent is modifiable
        ServerExplorerFileInfo parentInfo = destination.getParent().fetchInfo();
        if (parentInfo.isReservedSystemItem()) {
            throw new FileSystemCoreException("Cannot save workflows in a system folder ("
                    + destination.getParent().getFullName() + ").");
        }
        // The permissions are computed for the destination path before saving, using the same
        // rules as mkdir.
        WorkflowPermission wp = getDefaultPermissionsForNewServerItem(destination);
        ((KnimeRemoteWorkflowInMem)m_file).saveAs(destination.getFullName(), wp);
    }

    /**
     * Recursively change permissions of this item, uses the item's server file system, i.e. that file system change all
     * items on the server.
     *
     * @param newWP The new access permissions.
     * @throws FileSystemCoreException If the set operation fails server-side.
     * @throws UnsupportedOperationException If this item is not a workflow group.
     * @see KnimeRemoteFileSystem#recursivelyChangePermissions(KnimeRemoteFileStore, WorkflowPermission)
     */
    public void recursivelyChangePermissions(final WorkflowPermission newWP) throws FileSystemCoreException {
        // This calls fetchInfo on the native store so that the group check is based on the raw
        // server info type.
        if ((m_file instanceof KnimeRemoteFileStore) && (m_file.fetchInfo() instanceof KnimeRemoteGroupInfo)) {
            if (fetchInfo().isReservedSystemItem()) {
                throw new FileSystemCoreException("Can't change permissions on a remote system folder");
            }
            KnimeRemoteFileStore krfs = (KnimeRemoteFileStore)m_file;
            krfs.getFileSystem().recursivelyChangePermissions(krfs, newWP);
        } else {
            throw new UnsupportedOperationException("Permissions can only be changed recursively on workflows "
                    + "groups.");
        }
    }

    /**
     * @return Whether it is possible to change the permissions of this file
     */
    public boolean canChangePermissions() {
        if (m_file instanceof KnimeRemoteFileStore) {
            KnimeRemoteFileStore krfs = (KnimeRemoteFileStore)m_file;
            return krfs.canChangePermissions();
        } else {
            // This throws rather than returning false for jobs and scheduled flows, so callers
            // must check the type first.
            throw new UnsupportedOperationException("Permissions can only be changed on workflows or groups.");
        }
    }

    /**
     * Sets the access permissions for the current server item.
     * 
     * @param permission Security specifications
     * @throws FileSystemCoreException If the set operation fails server-side.
     * @throws UnsupportedOperationException If this item is not a server file store.
     */
    public void changePermissions(final WorkflowPermission permission) throws FileSystemCoreException {
        if ((m_file instanceof KnimeRemoteFileStore)) {
            KnimeRemoteFileStore krfs = (KnimeRemoteFileStore)m_file;
            krfs.changePermissions(permission);
        } else {
            throw new UnsupportedOperationException("Credentials can only be retrieved from a workflow.");
        }
    }

    /**
     * @return Access permissions of this server item as set on the server. May return <code>null</code> if not
     *         supported on server.
     * @throws UnsupportedOperationException If this item is not a server file store.
     */
    public WorkflowPermission getPermissions() {
        if ((m_file instanceof KnimeRemoteFileStore)) {
            KnimeRemoteFileStore krfs = (KnimeRemoteFileStore)m_file;
            return krfs.getPermissions();
        } else {
            throw new UnsupportedOperationException("Permissions can only be retrieved from server items.");
        }
    }

    /**
     * {@inheritDoc}
     */
    public InputStream openInputStream(final int options, final IProgressMonitor monitor) throws CoreException {
        if (!(m_file instanceof KnimeRemoteFileStore)) {
            String msg = "Input stream can only be opened on files on the server. Can't read from " + getFullName();
            throw new CoreException(new Status(IStatus.ERROR,
                FrameworkUtil.getBundle(this.getClass()).getSymbolicName(), msg));
        }
        // The checks run in this order: store type, server capability, login, existence, then
        // kind. Each failure gives its own message. An unsupported server throws an unchecked
        // exception, not a CoreException.
        KnimeRemoteFileSystem fSystem = ((KnimeRemoteFileStore)m_file).getFileSystem();
        if (!fSystem.getServerFeatures().canHostDataFiles()) {
            throw new UnsupportedOperationException("Server doesn't support reading from files.");
        }
        if (!fSystem.isAuthenticated()) {
            String msg = "Cannot read from " + getFullName() + ". Not logged in to server yet.";
            throw new CoreException(new Status(IStatus.ERROR, FrameworkUtil.getBundle(this.getClass())
                    .getSymbolicName(), msg));
        }
        ServerExplorerFileInfo info = fetchInfo();
        if (!info.exists()) {
            String msg = "Can't read from '" + getFullName() + "'. It doesn't exist.";
            throw new CoreException(new Status(IStatus.ERROR,
                FrameworkUtil.getBundle(this.getClass()).getSymbolicName(), msg));
        }
        if (!info.isFile()) {
            String msg = "Can only read from files on the server. Can't read from " + getFullName();
            throw new CoreException(new Status(IStatus.ERROR,
                FrameworkUtil.getBundle(this.getClass()).getSymbolicName(), msg));
        }
        return openDownloadStream();
    }

    /**
     * {@inheritDoc}
     */
    public OutputStream openOutputStream(final int options, final IProgressMonitor monitor) throws CoreException {
        if (!(m_file instanceof KnimeRemoteFileStore)) {
            String msg = "Output stream can only be opened to files on the server." + " Can't write to "
                    + getFullName();
            throw new CoreException(new Status(IStatus.ERROR,
                FrameworkUtil.getBundle(this.getClass()).getSymbolicName(), msg));
        }
        KnimeRemoteFileSystem fSystem = ((KnimeRemoteFileStore)m_file).getFileSystem();
        if (!fSystem.getServerFeatures().canHostDataFiles()) {
            throw new UnsupportedOperationException("Server doesn't support writing to files.");
        }
        if (!fSystem.isAuthenticated()) {
            String msg = "Cannot write to " + getFullName() + ". Not logged in to server yet.";
            throw new CoreException(new Status(IStatus.ERROR, FrameworkUtil.getBundle(this.getClass())
                    .getSymbolicName(), msg));
        }
        ServerExplorerFileInfo info = fetchInfo();
        // A path that does not exist yet is allowed, because the upload creates it. Only an
        // existing non-file item is rejected.
        if (info.exists() && !info.isFile()) {
            String msg = "Cannot open output stream on workflows (" + getFullName() + ")";
            throw new UnsupportedOperationException(msg);
        }
        return openFileUploadStream();
    }

    /**
     * Retrieve the credentials from the server, set as part of the workflow.
     * 
     * @return A map, name -> credentials as stored on the server.
     * @throws FileSystemCoreException If it didn't work
     * @throws UnsupportedOperationException If this file store is not a workflow job on the server.
     */
    public Map<String, WorkflowCredentials> getCredentials() throws FileSystemCoreException {
        if (m_file instanceof KnimeRemoteWorkflowInMem) {
            KnimeRemoteWorkflowInMem job = (KnimeRemoteWorkflowInMem)m_file;
            Collection<WorkflowCredentials> creds = job.getWorkflowCredentials();
            // The TreeMap sorts the credentials by name. When two credentials share a name, the
            // later one overwrites the earlier one.
            TreeMap<String, WorkflowCredentials> result = new TreeMap<String, WorkflowCredentials>();
            for (WorkflowCredentials c : creds) {
                result.put(c.getName(), c);
            }
            return result;
        } else {
            throw new UnsupportedOperationException("Credentials can only be retrieved from a workflow job.");
        }
    }

    /**
     * Assign new credentials to a workflow job on the server.
     * 
     * @param credentials A map of all new credentials.
     * @throws FileSystemCoreException If the upload to the server failed
     * @throws UnsupportedOperationException If this file store is not a workflow job on the server.
     */
    public void setWorkflowCredentials(final Map<String, WorkflowCredentials> credentials)
            throws FileSystemCoreException {
        if (m_file instanceof KnimeRemoteWorkflowInMem) {
            ((KnimeRemoteWorkflowInMem)m_file).setWorkflowCredentials(credentials);
        } else {
            throw new UnsupportedOperationException("Can only set workflow variables on a flow in memory "
                    + "(server job)! " + getName() + " isn't a job.");
        }
    }

    /**
     * Copies a server workflow into a flow in memory. The returned object is a representation of the newly created
     * flow in memory on the server, it can modified and executed.
     * 
     * @param customName the name under which the job will be stored, can be <code>null</code>
     * @return Object representing the newly created workflow in memory.
     * 
     * @throws FileSystemCoreException Creating the workflow failed
     * @throws UnsupportedOperationException If this file store is not a workflow on the server
     */
    public ServerExplorerFileStore loadWorkflow(final String customName) throws FileSystemCoreException {
        if (m_file instanceof KnimeRemoteFileStore) {
            KnimeRemoteFileStore krfs = (KnimeRemoteFileStore)m_file;
            KnimeRemoteWorkflowInMem job = krfs.loadWorkflow(customName);
            String jobName = job.getName();
            // The job store's path is the workflow path with the job name appended, so the job
            // appears as a child of its workflow.
            return new ServerExplorerFileStore(getMountID(), new Path(getFullName()).append(jobName).toString(), job);
        }
        throw new UnsupportedOperationException("Can only load a workflow! " + getName() + " isn't a flow.");
    }

    /**
     * Sets the workflow variables of a flow in memory (job) on the server.
     * 
     * @param vars the new set of variables
     * 
     * @throws UnsupportedOperationException If this file store is not a workflow in memory on the server.
     */
    public void setWorkflowVariables(final WorkflowVariable[] vars) {
        if (m_file instanceof KnimeRemoteWorkflowInMem) {
            ((KnimeRemoteWorkflowInMem)m_file).setWorkflowVariables(vars);
        } else {
            throw new UnsupportedOperationException("Can only set workflow variables on a flow in memory "
                    + "(server job)! " + getName() + " isn't a job.");
        }
    }

    /**
     * Retrieve the workflow variables of a flow in memory (job) from the server.
     * 
     * @return a list of workflow variables present in the underlying workflow in memory.
     * 
     * @throws UnsupportedOperationException If this file store is not a workflow in memory on the server.
     */
    public List<WorkflowVariable> getWorkflowVariables() {
        if (m_file instanceof KnimeRemoteWorkflowInMem) {
            return ((KnimeRemoteWorkflowInMem)m_file).getWorkflowVariables();
        } else {
            throw new UnsupportedOperationException("Can only retrieve workflow variables from a flow in memory "
                    + "(server job)! " + getName() + " isn't a job.");
        }
    }

    /**
     * Sets the flag for the underlying job; if <b>true</b> the entity will be removed after its execution
     * automatically. If it is <b>false</b> the entity will exist in the explorer tree until it is removed manually.
     * 
     * @param discardIt <b>true</b> indicating that the entity should be removed after its execution,
     * <b>false</b> that it should exist.
     * 
     * @throws UnsupportedOperationException If this file store is not a flow in memory on the server, but e.g. just a
     *             workflow.
     * @throws FileSystemCoreException If setting discard flag failed
     */
    public void setDiscardAfterExec(final boolean discardIt) throws FileSystemCoreException {
        if (m_file instanceof KnimeRemoteWorkflowInMem) {
            KnimeRemoteWorkflowInMem job = ((KnimeRemoteWorkflowInMem)m_file);
            job.setDiscardAfterExec(discardIt);
        } else {
            throw new UnsupportedOperationException("Can only set discard flag on a flow in memory (server job)! "
                    + getName() + " isn't a job.");
        }
    }

    /**
     * Executes the current job.
     * 
     * @throws UnsupportedOperationException If this file store is not a flow in memory on the server, but e.g. just a
     *             workflow.
     * @throws FileSystemCoreException If execution failed
     */
    public void execute() throws FileSystemCoreException {
        if (m_file instanceof KnimeRemoteWorkflowInMem) {
            KnimeRemoteWorkflowInMem job = ((KnimeRemoteWorkflowInMem)m_file);
            job.execute();
        } else {
            throw new UnsupportedOperationException("Can only execute a flow in memory (server job)! " + getName()
                    + " isn't a job.");
        }
    }

    /**
     * Sets the notifications to send when job execution has finished. This method is only working for flows in
     * memory (jobs).
     * 
     * @param settings When to notify, whether to include node messages etc.
     * 
     * @throws UnsupportedOperationException If this file store is not a flow in memory on the server, but e.g. just a
     *             workflow.
     * @throws FileSystemCoreException If setting notification settings failed
     */
    public void setNotificationSettings(final NotificationSettings settings) throws FileSystemCoreException {
        if (m_file instanceof KnimeRemoteWorkflowInMem) {
            KnimeRemoteWorkflowInMem job = (KnimeRemoteWorkflowInMem)m_file;
            job.notifyAfterExec(settings);
        } else {
            throw new UnsupportedOperationException("Can only set notification emails for a flow in memory "
                    + "(server job)! " + getName() + " isn't a job.");
        }
    }

    /**
     * Cancels the current execution.
     * 
     * @throws UnsupportedOperationException If this file store is not a flow in memory on the server, but e.g. just a
     *             workflow.
     * @throws FileSystemCoreException If cancelling failed
     */
    public void cancelExecution() throws FileSystemCoreException {
        if (m_file instanceof KnimeRemoteWorkflowInMem) {
            KnimeRemoteWorkflowInMem job = (KnimeRemoteWorkflowInMem)m_file;
            job.cancel();
        } else {
            throw new UnsupportedOperationException("Can only cancel a flow in memory (server job)! " + getName()
                    + " isn't a job.");
        }
    }

    /**
     * Resets the flow in memory (job). This allows changing the workflow variables afterwards and executing the job
     * again (see also {@link #cancelExecution()} and {@link #setDiscardAfterExec(boolean)}).
     * 
     * @throws UnsupportedOperationException If this file store is not a flow in memory on the server, but e.g. just a
     *             workflow.
     * @throws FileSystemCoreException If resetting job failed.
     */
    public void reset() throws FileSystemCoreException {
        if (m_file instanceof KnimeRemoteWorkflowInMem) {
            KnimeRemoteWorkflowInMem job = (KnimeRemoteWorkflowInMem)m_file;
            job.reset();
        } else {
            throw new UnsupportedOperationException("Can only reset a flow in memory (server job)! " + getName()
                    + " isn't a job.");
        }
    }

    /**
     * Scheduling a workflow as prerequisite for scheduled executions. After scheduling a workflow, the returned object
     * should be used to trigger creating a scheduled flow/job.
     * 
     * @return A server object that represents a scheduled workflow.
     * @throws FileSystemCoreException If scheduling failed
     * @throws UnsupportedOperationException If this file store is not a workflow on the server.
     */
    public ServerExplorerFileStore scheduleWorkflow() throws FileSystemCoreException {
        if (m_file instanceof KnimeRemoteFileStore) {
            KnimeRemoteFileStore krfs = (KnimeRemoteFileStore)m_file;
            KnimeRemoteWorkflowScheduled schedJob = krfs.scheduleWorkflow();
            String jobName = schedJob.getName();
            // The scheduled workflow is likewise placed as a child path of the workflow it was
            // created from.
            return new ServerExplorerFileStore(getMountID(), new Path(getFullName()).append(jobName).toString(),
                    schedJob);
        }
        throw new UnsupportedOperationException("Can only schedule a workflow! " + getName() + " isn't a flow.");
    }

    /**
     * Creating and executing a scheduled workflow job on the server. Only works on scheduled workflows, i.e. objects
     * returned by {@link #scheduleWorkflow()}, otherwise an exception is thrown.
     * 
     * @param schedule The scheduler settings
     * @param flowVars A list of flow variable to set
     * @param credentials Workflow credentials
     * @param reset whether to reset the job
     * @param discardAfterExec Remove a job after execution
     * @param name the name of the job
     * @param settings Notification settings when to send emails about the executed job
     * @param inputParameters Data as input for the execution
     * @throws FileSystemCoreException If scheduling failed.
     * @throws UnsupportedOperationException If this file store is not a scheduled workflow on the server.
     */
    public void scheduleExecution(final JobSchedule schedule, final List<WorkflowVariable> flowVars,
            final Map<String, WorkflowCredentials> credentials, final boolean reset, final boolean discardAfterExec,
            final String name, final NotificationSettings settings,
            final Map<String, ExternalNodeData> inputParameters)
            throws FileSystemCoreException {
        if (m_file instanceof KnimeRemoteWorkflowScheduled) {
            KnimeRemoteWorkflowScheduled schedJob = (KnimeRemoteWorkflowScheduled)m_file;
            schedJob.scheduleExecution(schedule, flowVars, credentials, reset, discardAfterExec, name, settings,
                    inputParameters);
        } else {
            throw new UnsupportedOperationException("Can only trigger execution on scheduled workflows! " + getName()
                    + " isn't a scheduled workflow.");
        }
    }

    /**
     * see
     * {@link #scheduleExecution(JobSchedule, List, Map, boolean, boolean, String, NotificationSettings, Map)}, this
     * method passes <code>null</code> as {@link NotificationSettings}.
     */
    public void scheduleExecution(final JobSchedule schedule, final List<WorkflowVariable> flowVars,
            final Map<String, WorkflowCredentials> credentials, final boolean reset, final boolean discardAfterExec,
            final String name, final Map<String, ExternalNodeData> inputParameters)
            throws FileSystemCoreException {
        scheduleExecution(schedule, flowVars, credentials, reset, discardAfterExec, name, null, inputParameters);
    }

    /**
     * @return Meta information object for this server item, or <code>null</code> if this is not a server file store.
     * @throws FileSystemCoreException If meta info can't be retrieved.
     */
    public ServerItemMetaData getMetaInfo() throws FileSystemCoreException {
        if (m_file instanceof KnimeRemoteFileStore) {
            return ((KnimeRemoteFileStore)m_file).getMetaInfo();
        }
        return null;
    }

    /**
     * Combines scheme, userInfo, host and port from super.toURI() with path, query and fragment of the underlying
     * file.
     * @return The URI as used in Eclipse, that is the with mountID and host etc.
     */
    @Override
    public URI toURI() {
        URI superURI = super.toURI();
        URI oldURI = m_file.toURI();
        try {
            // Scheme, user info, host and port come from the explorer URI, which carries the mount
            // ID. Path, query and fragment come from the server file. If the URI cannot be built,
            // the call falls back to the explorer URI after logging the error.
            URI uri = new URI(superURI.getScheme(), superURI.getUserInfo(), superURI.getHost(), superURI.getPort(),
                oldURI.getPath(), oldURI.getQuery(), oldURI.getFragment());
            return uri;
        } catch (URISyntaxException e) {
            LOGGER.error("Error during URI creation: " + e.getMessage(), e);
            return superURI;
        }
    }

    /**
     * {@inheritDoc}
     */
    public File resolveToLocalFile() throws CoreException {
        return resolveToLocalFile(new NullProgressMonitor());
    }

    /**
     * {@inheritDoc}
     */
    public File resolveToLocalFile(final IProgressMonitor pm) throws CoreException {
        IFileSystem fs = m_file.getFileSystem();
        if (!(fs instanceof KnimeRemoteFileSystem)) {
            throw new UnsupportedOperationException("Unsupported Remote File System");
        }
        if (!((KnimeRemoteFileSystem)fs).isAuthenticated()) {
            throw new CoreException(new Status(IStatus.ERROR, FrameworkUtil.getBundle(this.getClass())
                    .getSymbolicName(), "Not connected to remote server " + getHost() + ". Cannot access "
                            + getFullName()));
        }

        AbstractExplorerFileInfo info = fetchInfo();
        if (!info.exists()) {
            throw new CoreException(new Status(IStatus.ERROR, FrameworkUtil.getBundle(this.getClass())
                    .getSymbolicName(), "Resource '" + getFullName() + "' does not exist"));
        }
        // Groups and other item kinds cannot be resolved to a local file at all.
        if (!(info.isWorkflow() || info.isWorkflowTemplate() || info.isFile() || info.isSnapshot())) {
            throw new CoreException(new Status(IStatus.ERROR, FrameworkUtil.getBundle(this.getClass())
                    .getSymbolicName(), "Only workflows, metanode template or data files can be resolved to a "
                    + "local file"));
        }

        // Data files and snapshots of data files are downloaded as-is. Workflows, templates and
        // their snapshots are downloaded as a zip and extracted.
        if (info.isFile() || (info.isSnapshot() && getParent().fetchInfo().isFile())) {
            return downloadFileToTempLocation(pm);
        } else {
            return downloadWorkflowToTmpLocation(pm);
        }
    }

    /**
     * Download a file from the server to a temp location and return the temp file.
     *
     * @param monitor progress monitor
     * @return temp file
     * @throws CoreException in case of I/O error
     */
    private File downloadFileToTempLocation(final IProgressMonitor monitor) throws CoreException {
        try {
            File tmpLoc = File.createTempFile("KNIMEServerDownload_", ".zip",
                FileUtil.createTempDir("FileDownload_"));

            StringBuilder progMsg = null;
            progMsg = new StringBuilder("Waiting for server to start download of ");
            progMsg.append(getFullName());
            monitor.setTaskName(progMsg.toString());
            monitor.beginTask(progMsg.toString(), IProgressMonitor.UNKNOWN);
            // wait until the server has prepared the download
            RemoteDownloadStream in = openDownloadStream();
            // The server must finish preparing the download before any bytes can be read. The wait
            // loop polls every half second and stops only when the user cancels, so there is no
            // timeout.
            while (!in.readyForDownload()) {
                if (monitor.isCanceled()) {
                    in.close();
                    LOGGER.info("Download to tmp location canceled by user. " + getFullName());
                    return null;
                } else {
                    // The thread sleeps so that each server readiness check is at least half a
                    // second apart.
                    Thread.sleep(500);
                }
            }
            int kbyte = -1;
            long l = in.length();
            if (l >= 0) {
                // The length is shifted to kilobytes so the monitor's int work units can hold
                // large files. For example, 5,242,880 bytes >> 10 gives 5120 units, and 5120 >> 10
                // gives 5 in the "MB" message. An unknown length stays -1, which the monitor
                // treats as UNKNOWN, and the message then shows -1 >> 10, which is -1 MB.
                kbyte = (int)(l >> 10);
            }
            progMsg = new StringBuilder("Downloading data file ");
            progMsg.append(getFullName());
            progMsg.append(" (" + (kbyte >> 10) + "MB).");
            monitor.setTaskName(progMsg.toString());
            monitor.beginTask(progMsg.toString(), kbyte);
            LOGGER.debug("Receiving '" + toString() + "', storing it at '" + tmpLoc.getAbsolutePath() + "'");
            BufferedInputStream inStream = null;
            FileOutputStream outStream = null;
            try {
                inStream = new BufferedInputStream(in, 1024 * 1024);
                outStream = new FileOutputStream(tmpLoc);
                int b;
                byte[] buffer = new byte[1024 * 1024];
                while ((b = inStream.read(buffer)) >= 0) {
                    outStream.write(buffer, 0, b);
                    // Progress is reported per chunk in kilobytes, matching the total set above. A
                    // chunk smaller than 1024 bytes adds 0, so the monitor can end up slightly
                    // short of the total.
                    monitor.worked(b >> 10);
                    if (monitor.isCanceled()) {
                        LOGGER.info("Download to tmp location canceled by user. " + getFullName());
                        // A cancelled download removes the partial file and returns null. The temp
                        // directory created for it stays in place.
                        tmpLoc.delete();
                        return null;
                    }
                }
                return tmpLoc;
            } finally {
                try {
                    if (inStream != null) {
                        inStream.close();
                    }
                } catch (Exception e) {
                    // ignore this
                }
                try {
                    if (outStream != null) {
                        outStream.close();
                    }
                } catch (Exception e) {
                    // ignore this
                }
                monitor.done();
            }
        } catch (CoreException ex) {
            throw ex;
        } catch (InterruptedException ex) {
            monitor.setCanceled(true);
            LOGGER.info("Download of file to temp location canceled by user. " + getFullName());
            return null;
        } catch (Exception e) {
            String message = "Could not retrieve \"" + getMountIDWithFullPath() + "\": " + e.getMessage();
            Status status = new Status(IStatus.ERROR, FrameworkUtil.getBundle(this.getClass())
                    .getSymbolicName(), message, e);
            throw new CoreException(status);
        }
    }

    /**
     * Download a workflow or metanode Template from the server to a temp location and return the temp dir with the
     * contents of the file.
     *
     * @param monitor for showing progress
     * @return temp directory containing the workflow or metanode template
     * @throws CoreException in case of I/O error
     */
    private File downloadWorkflowToTmpLocation(final IProgressMonitor monitor) throws CoreException {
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
            // wait until the server has prepared the download
            RemoteDownloadStream in = openDownloadStream();
            // Workflows are compressed on the server before download, so this loop polls once a
            // second until the zip is ready or the user cancels.
            while (!in.readyForDownload()) {
                if (monitor.isCanceled()) {
                    in.close();
                    LOGGER.info("Download to tmp location canceled by user. " + getFullName());
                    return null;
                } else {
                   Thread.sleep(1000);
                }
            }
            int kbyte = -1;
            long l = in.length();
            if (l >= 0) {
                // This is the same kilobyte scaling as in the file download. For example, a 3 MB
                // zip gives 3072 units and a "3MB" message.
                kbyte = (int)(l >> 10);
            }
            progMsg = new StringBuilder("Downloading workflow ");
            progMsg.append(getFullName());
            progMsg.append(" (" + (kbyte >> 10) + "MB).");
            monitor.setTaskName(progMsg.toString());
            monitor.beginTask(progMsg.toString(), kbyte);
            LOGGER.debug("Receiving '" + toString() + "', storing it at '" + tmpZip.getAbsolutePath() + "'");
            BufferedInputStream inStream = null;
            FileOutputStream outStream = null;
            try {
                inStream = new BufferedInputStream(in, 1024 * 1024);
                outStream = new FileOutputStream(tmpZip);
                int b;
                byte[] buffer = new byte[1024 * 1024];
                while ((b = inStream.read(buffer)) >= 0) {
                    outStream.write(buffer, 0, b);
                    monitor.worked(b >> 10);
                    if (monitor.isCanceled()) {
                        LOGGER.info("Download to tmp location canceled by user. " + getFullName());
                        tmpZip.delete();
                        return null;
                    }
                }
            } finally {
                try {
                    if (inStream != null) {
                        inStream.close();
                    }
                } catch (Exception e) {
                    // ignore this
                }
                try {
                    if (outStream != null) {
                        outStream.close();
                    }
                } catch (Exception e) {
                    // ignore this
                }
                monitor.done();
            }
            monitor.subTask("Extracting downloaded workflow...");
            FileUtil.unzip(tmpZip, tmpDir);
            // The server zip is assumed to contain exactly one top-level directory, the workflow
            // or template. The first directory found next to the zip is returned. If no directory
            // was extracted, indexing the empty array throws, and the generic catch below wraps
            // that into a CoreException.
            return new File(tmpDir, tmpDir.list(DirectoryFileFilter.DIRECTORY)[0]);
        } catch (CoreException ex) {
            throw ex;
        } catch (InterruptedException ex) {
            monitor.setCanceled(true);
            LOGGER.info("Download of flow to temp location canceled by user. " + getFullName());
            return null;
        } catch (Exception e) {
            String message = "Could not retrieve \"" + getMountIDWithFullPath() + "\": " + e.getMessage();
            Status status = new Status(IStatus.ERROR, FrameworkUtil.getBundle(this.getClass())
                    .getSymbolicName(), message, e);
            throw new CoreException(status);
        } finally {
            if (tmpZip != null) {
                tmpZip.delete();
            }
        }
    }

    /**
     * @return whether this file store is copyable, that is it is no reserved system item, it exists and its parent is
     *         readable.
     */
    public boolean canCopy() {
        // The parent must exist and be readable, so the root (whose parent is null) can never be
        // copied.
        ServerExplorerFileStore parent = getParent();
        ServerExplorerFileInfo info = fetchInfo();
        if (info.isReservedSystemItem()) {
            return false;
        } else if (info.exists() && (parent != null) && parent.fetchInfo().isReadable()) {
            return true;
        }
        return false;
    }

    /**
     * @return Whether this file store can be renamed. Not for scheduled flows/jobs
     */
    @Override
    public boolean canRename() {
        ServerExplorerFileInfo info = fetchInfo();
        if (info.isReservedSystemItem()) {
            return false;
        } else if (!info.isWorkflowJob() && !info.isScheduledFlow() && super.canRename()) {
            return true;
        }
        return false;
    }

    /**
     * @return Whether this file store can be moved.
     */
    public boolean canMove() {
        // A job can only be saved elsewhere, never moved. This matches the rejection in move.
        if (m_file instanceof KnimeRemoteWorkflowInMem) {
            return false;
        }
        if (fetchInfo().isReservedSystemItem()) {
            return false;
        }
        // A move counts as a delete at the source, so it needs the same rights as a delete.
        return canDelete();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canDelete() {
        ServerExplorerFileInfo info = fetchInfo();
        // Jobs and scheduled flows need only the write right to be deleted. This is checked before
        // the system item test, so they bypass it.
        if (info.isWorkflowJob() && info.can(Permission.Right.WRITE)) {
            return true;
        }
        if (info.isScheduledFlow() && info.can(Permission.Right.WRITE)) {
            return true;
        }
        if (info.isReservedSystemItem()) {
            return false;
        }
        return super.canDelete();
    }

    /**
     * @return The features supported by this server
     */
    public ServerFeatures getServerFeatures() {
        return ((KnimeRemoteFileSystem)m_file.getFileSystem()).getServerFeatures();
    }

    /** {@inheritDoc} */
    @Override
    public String createSnapshot(final String comment) throws CoreException {
        if (m_file instanceof KnimeRemoteFileStore) {
            return ((KnimeRemoteFileStore)m_file).createSnapshot(comment);
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public IFileStore getNativeFilestore() {
        // The wrapped store is returned directly, so callers act on the same server object this
        // store uses.
        return m_file;
    }

    /** {@inheritDoc} */
    @Override
    public void replaceWithSnapshot(final String snapshotName) throws CoreException {
        if (m_file instanceof KnimeRemoteFileStore) {
            ((KnimeRemoteFileStore)m_file).replaceWithSnapshot(snapshotName);
        }
    }

    /**
     * Value is intended for permissions set when dragging/copying server items to new locations.
     *
     * @param newItem The new item (may exist or parent to exist)
     * @return Some default permissions.
     */
    public static WorkflowPermission getDefaultPermissionsForNewServerItem(final ServerExplorerFileStore newItem) {
        String owner = newItem.getUser();
        // An existing item keeps its own permissions, with the owner reset to the current user.
        if (newItem.fetchInfo().exists()) {
            WorkflowPermission destPerms = newItem.getPermissions();
            if (destPerms != null) {
                return new WorkflowPermission(owner, destPerms);
            }
        }
        // A server that supports inheritance gets an owner-only permission marked to inherit. It
        // does not copy the parent's permissions.
        if (newItem.getServerFeatures().supportsPermissionInheritance()) {
            WorkflowPermission destPerms = new WorkflowPermission(owner);
            destPerms.setInheritPermissions(true);
            return destPerms;
        }
        ServerExplorerFileStore parent = newItem.getParent();
        // Without inheritance, the parent's permissions are copied under the new owner. When there
        // is no parent, or the server returns null for it, the fallback below grants all rights to
        // the owner alone.
        if (parent != null) {
            WorkflowPermission parentPerms = parent.getPermissions();
            if (parentPerms != null) {
                return new WorkflowPermission(owner, parentPerms);
            }
        }
        WorkflowPermission wp = new WorkflowPermission(owner);
        wp.setOwnerPermissions(new Permission(owner, Permission.ALL_RIGHTS));
        return wp;
    }

}
