package com.talbetia.enterprise.client.filesystem;

import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.client.api.poolbean.JobInfo;
import com.talbetia.enterprise.client.api.repositorybean.RepositoryEntry;
import com.talbetia.enterprise.client.api.serveritem.ScheduledItem;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.enterprise.utility.metainfo.ServerItemMetaData;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collection;
import java.util.UUID;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.provider.FileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.knime.core.node.NodeLogger;

/**
 * A group, workflow, template, data file or snapshot on the server, named by its path; it need not exist. Infos and
 * children come from the file system's cache.
 */
public class KnimeRemoteFileStore extends FileStore {
    private static final NodeLogger LOGGER = NodeLogger.getLogger(KnimeRemoteFileStore.class);

    private final KnimeRemoteFileSystem m_fs;

    private final String m_path;

    /**
     * @param fs the file system
     * @param path the normalized full path
     */
    KnimeRemoteFileStore(final KnimeRemoteFileSystem fs, final String path) {
        m_fs = fs;
        m_path = path;
    }

    /** @return the full path of the item */
    String getFullPath() {
        return m_path;
    }

    @Override
    public KnimeRemoteFileSystem getFileSystem() {
        return m_fs;
    }

    @Override
    public String getName() {
        return KnimeRemoteFileSystem.lastSegment(m_path);
    }

    @Override
    public IFileStore getParent() {
        // The root has no parent.
        if ("/".equals(m_path)) {
            return null;
        }
        return new KnimeRemoteFileStore(m_fs, KnimeRemoteFileSystem.parentPath(m_path));
    }

    @Override
    public IFileStore getChild(final String name) {
        // The name isn't checked, and childPath joins it as given.
        return new KnimeRemoteFileStore(m_fs, KnimeRemoteFileSystem.childPath(m_path, name));
    }

    @Override
    public IFileInfo fetchInfo(final int options, final IProgressMonitor monitor) {
        // Options and monitor are ignored. The answer comes from the cache, so a change shows only
        // after the next reload.
        return m_fs.getInfo(m_path);
    }

    @Override
    public IFileStore[] childStores(final int options, final IProgressMonitor monitor) {
        return m_fs.getChildStores(m_path);
    }

    @Override
    public String[] childNames(final int options, final IProgressMonitor monitor) {
        // Names come from the child stores, so jobs and scheduled executions are listed too.
        IFileStore[] children = childStores(options, monitor);
        String[] names = new String[children.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = children[i].getName();
        }
        return names;
    }

    @Override
    public URI toURI() {
        return m_fs.createURI(m_path, null);
    }

    /** Opens a data file (or a snapshot of one) for reading. {@inheritDoc} */
    @Override
    public InputStream openInputStream(final int options, final IProgressMonitor monitor) throws CoreException {
        IFileInfo info = fetchInfo();
        // A snapshot may be read only if its parent, the item it was taken of, is a data file.
        boolean fileSnapshot = (info instanceof KnimeRemoteSnapshotInfo)
            && (getParent().fetchInfo() instanceof KnimeRemoteFileInfo);
        if (!info.exists() || !((info instanceof KnimeRemoteFileInfo) || fileSnapshot)) {
            throw new FileSystemCoreException("Only existing data files can be read, not " + m_path);
        }
        try {
            return new FileDownloadStream(m_fs, m_path);
        } catch (IOException e) {
            throw new FileSystemCoreException("Unable to read " + m_path + ": " + e.getMessage(), e);
        }
    }

    /** Creates the group and missing parent groups; an existing group is left as it is. {@inheritDoc} */
    @Override
    public IFileStore mkdir(final int options, final IProgressMonitor monitor) throws CoreException {
        IFileInfo info = fetchInfo();
        // An existing group returns without a server call.
        if (info instanceof KnimeRemoteGroupInfo) {
            return this;
        } else if (info.exists()) {
            throw new FileSystemCoreException("Unable to create group " + m_path + ": another item exists there");
        }
        m_fs.change("Unable to create group " + m_path, c -> c.getRemoteRepository().createWorkflowGroup(m_path));
        return this;
    }

    /** Deletes the item; it goes to the recycle bin if the server has one. {@inheritDoc} */
    @Override
    public void delete(final int options, final IProgressMonitor monitor) throws CoreException {
        // Deletes permanently when the server has no recycle bin.
        delete(!m_fs.getServerFeatures().supportsTrashBin(), monitor);
    }

    /**
     * Deletes the item. Snapshots are always deleted for good.
     *
     * @param deletePermanently <code>false</code> moves it to the recycle bin
     * @param monitor a progress monitor, may be <code>null</code>
     * @throws CoreException if it can't be deleted
     */
    public void delete(final boolean deletePermanently, final IProgressMonitor monitor) throws CoreException {
        IFileInfo info = fetchInfo();
        // An item missing from the cache is ignored, without an error.
        if (!info.exists()) {
            return;
        }
        if (info instanceof KnimeRemoteSnapshotInfo) {
            // A snapshot's path is the item's path plus its name. For example, "/d/a.csv/s1" gives
            // item "/d/a.csv" and name "s1".
            String item = KnimeRemoteFileSystem.parentPath(m_path);
            m_fs.change("Unable to delete snapshot " + m_path,
                c -> c.getVersioningBean().deleteSnapshot(item, getName()));
        } else {
            m_fs.change("Unable to delete " + m_path, c -> c.getRemoteRepository().delete(m_path, deletePermanently));
        }
    }

    /**
     * Moves the item on the server; the destination is any store whose URI path is the new path. {@inheritDoc}
     */
    @Override
    public void move(final IFileStore destination, final int options, final IProgressMonitor monitor)
        throws CoreException {
        String dest = pathOf(destination);
        // Of the options only EFS.OVERWRITE is used.
        boolean overwrite = (options & EFS.OVERWRITE) != 0;
        m_fs.change("Unable to move " + m_path + " to " + dest,
            c -> c.getRemoteRepository().move(m_path, dest, overwrite));
    }

    /**
     * Copies the item on the server.
     *
     * @param destination the destination, a store whose URI path is the new path
     * @param overwrite whether an existing item at the destination is replaced
     * @param skipNoReads whether items the user may not read are left out
     * @param monitor a progress monitor, may be <code>null</code>
     * @throws CoreException if the copy fails
     */
    public void copy(final IFileStore destination, final boolean overwrite, final boolean skipNoReads,
        final IProgressMonitor monitor) throws CoreException {
        String dest = pathOf(destination);
        m_fs.change("Unable to copy " + m_path + " to " + dest,
            c -> c.getRemoteRepository().copy(m_path, dest, overwrite, skipNoReads));
    }

    private static String pathOf(final IFileStore store) {
        if (store instanceof KnimeRemoteFileStore) {
            return ((KnimeRemoteFileStore)store).m_path;
        }
        // For other stores only the URI path counts, so host and user are ignored. For example,
        // "a/b/" becomes "/a/b".
        return KnimeRemoteFileSystem.normalize(store.toURI().getPath());
    }

    /**
     * @return the jobs of this workflow, <code>null</code> if the server gives no job information
     * @throws FileSystemCoreException if they can't be read
     */
    public Collection<JobInfo> getJobInfos() throws FileSystemCoreException {
        // null, not an empty collection, when the server gives no job information.
        if (!m_fs.getServerFeatures().canProvideJobInfo()) {
            return null;
        }
        try {
            return m_fs.call("Unable to read the jobs of " + m_path, c -> c.getWorkflowPoolBean().getJobInfos(m_path));
        } catch (FileSystemCoreException e) {
            // A permission failure anywhere in the cause chain gives null. Other failures
            // propagate.
            if (KnimeRemoteFileSystem.hasCause(e, PermissionException.class)) {
                return null;
            }
            throw e;
        }
    }

    /**
     * @return the scheduled executions of this workflow, <code>null</code> if the user may not read them
     * @throws FileSystemCoreException if they can't be read
     */
    public Collection<ScheduledItem> getScheduledJobInfos() throws FileSystemCoreException {
        try {
            return m_fs.call("Unable to read the scheduled executions of " + m_path,
                c -> c.getSchedulerBean().getScheduledItems(m_path));
        } catch (FileSystemCoreException e) {
            // Same rule as for jobs: a permission failure gives null, others are thrown.
            if (KnimeRemoteFileSystem.hasCause(e, PermissionException.class)) {
                return null;
            }
            throw e;
        }
    }

    /** @return whether the user may change the permissions: as its owner or an administrator */
    public boolean canChangePermissions() {
        // The cast holds because the file system's getInfo always returns an AKnimeRemoteFileInfo.
        AKnimeRemoteFileInfo info = (AKnimeRemoteFileInfo)fetchInfo();
        // Reserved system items never qualify. Ownership is an exact string match with the
        // logged-in user.
        return info.exists() && !info.isReservedSystemItem()
            && (m_fs.isAdmin() || m_fs.getUser().equals(info.getOwner()));
    }

    /**
     * @param permission the new permissions of the item
     * @throws FileSystemCoreException if they can't be changed
     */
    public void changePermissions(final WorkflowPermission permission) throws FileSystemCoreException {
        // false changes only this item. recursivelyChangePermissions passes true for the whole
        // tree.
        m_fs.change("Unable to change the permissions of " + m_path,
            c -> c.getRemoteRepository().setPermissions(m_path, permission, false));
    }

    /** @return the permissions of the item, <code>null</code> if they can't be read */
    public WorkflowPermission getPermissions() {
        try {
            return m_fs.call("Unable to read the permissions of " + m_path,
                c -> c.getRemoteRepository().getPermissions(m_path));
        } catch (FileSystemCoreException e) {
            // Every failure gives null and is logged only at debug level.
            LOGGER.debug(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Loads this workflow into a new job.
     *
     * @param customName the job's name, <code>null</code> for a name the server chooses
     * @return the job
     * @throws FileSystemCoreException if the workflow can't be loaded
     */
    public KnimeRemoteWorkflowInMem loadWorkflow(final String customName) throws FileSystemCoreException {
        RepositoryEntry job = m_fs.call("Unable to load workflow " + m_path,
            c -> c.getExecutorBean().loadWorkflow(m_path, customName));
        // Reloads the cache so the new job appears among the workflow's children.
        m_fs.contentChanged();
        // The job's name is the last segment of the path the server gave it.
        return new KnimeRemoteWorkflowInMem(m_fs, m_path, job.getId(),
            KnimeRemoteFileSystem.lastSegment(job.getPath()), job);
    }

    /**
     * @return a new scheduled execution of this workflow; it exists on the server once it is configured with
     *         {@link KnimeRemoteWorkflowScheduled#scheduleExecution}
     * @throws FileSystemCoreException if this isn't a workflow or the user isn't logged in
     */
    public KnimeRemoteWorkflowScheduled scheduleWorkflow() throws FileSystemCoreException {
        // Called only for its exception: a logged-out user fails here before the cache is checked.
        m_fs.getServerContext();
        if (!(fetchInfo() instanceof KnimeRemoteWorkflowInfo)) {
            throw new FileSystemCoreException("Only workflows can be scheduled, not " + m_path);
        }
        // The ID is made locally, and nothing is created on the server yet.
        return new KnimeRemoteWorkflowScheduled(m_fs, m_path, UUID.randomUUID(), getName());
    }

    /**
     * @return the meta information of the item
     * @throws FileSystemCoreException if it can't be read
     */
    public ServerItemMetaData getMetaInfo() throws FileSystemCoreException {
        return m_fs.call("Unable to read the meta information of " + m_path,
            c -> c.getRemoteRepository().getMetaInfo(m_path));
    }

    /**
     * @param comment the comment of the snapshot, may be <code>null</code>
     * @return the name of the new snapshot
     * @throws CoreException if it can't be created
     */
    public String createSnapshot(final String comment) throws CoreException {
        String name = m_fs.call("Unable to create a snapshot of " + m_path,
            c -> c.getVersioningBean().createSnapshot(m_path, comment));
        // Reloads the cache so the new snapshot appears as a child.
        m_fs.contentChanged();
        return name;
    }

    /**
     * @param snapshotName the snapshot whose content replaces the item's
     * @throws CoreException if it can't be replaced
     */
    public void replaceWithSnapshot(final String snapshotName) throws CoreException {
        m_fs.change("Unable to replace " + m_path + " with snapshot " + snapshotName,
            c -> c.getVersioningBean().replaceWithSnapshot(m_path, snapshotName));
    }
}
