package com.talbetia.explorer.server;

import com.talbetia.enterprise.client.api.NotificationSettings;
import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.ServerFeatures;
import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.client.api.jobactions.Action;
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
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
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
 * Wrapping the remote server file store in an equal abstraction.
 */
public class ServerExplorerFileStore extends RemoteExplorerFileStore {
	private static final NodeLogger LOGGER = NodeLogger
			.getLogger(ServerExplorerFileStore.class);
	
	/** Wrapped file store. */
    private final FileStore m_file;

    /** Constructor with the wrapped file store. 
     * @param mountID The mount ID (name of corresponding mount point)
     * @param fullPath The path in the explorer view (starting with "/")
     * @param file The wrapped file */
    public ServerExplorerFileStore(final String mountID, final String fullPath, final FileStore file) {
        super(mountID, fullPath);
        if (file == null) {
        	throw new NullPointerException("Underlying server file can't be null");
        }
        // Only the three server item kinds are accepted. Later methods rely on this and cast
        // m_file to one of these kinds based on instanceof checks.
        if (!(file instanceof KnimeRemoteFileStore) && !(file instanceof KnimeRemoteWorkflowInMem)
        		&& !(file instanceof KnimeRemoteWorkflowScheduled)) {
        	throw new IllegalArgumentException("Underlying file must be a server file");
        }
        m_file = file;
    }

    /*
     *  delegates to wrapped file store.
     */
    /** {@inheritDoc} */
    @Override
    public String[] childNames(final int options, final IProgressMonitor monitor) throws CoreException {
        return m_file.childNames(options, monitor);
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return m_file.getName();
    }

    /** {@inheritDoc} */
    @Override
    public ServerExplorerFileStore[] childStores(final int options, final IProgressMonitor monitor)
        throws CoreException {
        IFileStore[] iFiles = m_file.childStores(options, monitor);
        ServerExplorerFileStore[] childStores = new ServerExplorerFileStore[iFiles.length];

        for (int i = 0; i < childStores.length; i++) {
        	// A child's explorer path is this store's path plus the child's name. The cast assumes
        	// the underlying store returns FileStore children.
        	childStores[i] = new ServerExplorerFileStore(getMountID(), new Path(getFullName()).append(iFiles[i].getName()).toString(),
        			(FileStore)iFiles[i]);
        }
        return childStores;
    }

    /** {@inheritDoc} */
    @Override
    public ServerExplorerFileInfo fetchInfo(final int options, final IProgressMonitor monitor)
        throws CoreException {
    	return new ServerExplorerFileInfo((AKnimeRemoteFileInfo) m_file.fetchInfo(options, monitor));
    }

    @Override
    public ServerExplorerFileInfo fetchInfo() {
        try {
            return fetchInfo(EFS.NONE, null);
        } catch (CoreException e) {
            throw new RuntimeException(e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public ServerExplorerFileStore getChild(final String name) {
        return new ServerExplorerFileStore(getMountID(), new Path(getFullName())
                .append(name).removeTrailingSeparator().toString(), (FileStore) m_file.getChild(name));
    }

    /** {@inheritDoc} */
    @Override
    public ServerExplorerFileStore getParent() {
        // The root has no parent. Both "/" and the empty path are treated as the root.
        if ("/".equals(getFullName()) || "".equals(getFullName())) {
            return null;
        }
        return new ServerExplorerFileStore(getMountID(), 
        		new Path(getFullName()).removeLastSegments(1).toString(),
        		(FileStore)m_file.getParent());
    }

    /**
     * Get the jobs of this workflow.
     * @return the jobs collection
     * @throws FileSystemCoreException any error
     * @throws IllegalStateException if this isn't a workflow
     */
    public Collection<JobInfo> getWorkflowJobInfos() throws FileSystemCoreException {
    	if (!isWorkflow(this)) {
    		throw new IllegalStateException("Jobs only exist for workflows!");
    	}
    	return ((KnimeRemoteFileStore)m_file).getJobInfos();
    }
    
    /**
     * Get schedule info for scheduled executions.
     * @return the collection of jobs
     * @throws FileSystemCoreException any error
     * @throws IllegalStateException if this isn't a workflow
     */
    public Collection<ScheduledItem> getScheduledJobInfos() throws FileSystemCoreException {
    	if (!isWorkflow(this)) {
    		throw new IllegalStateException("Scheduled executions only exist for workflows!");
    	}
    	return ((KnimeRemoteFileStore)m_file).getScheduledJobInfos();
    }

    /** {@inheritDoc} */
    @Override
    public AbstractExplorerFileStore mkdir(final int options, final IProgressMonitor monitor)
        throws CoreException {
    	// Permissions are computed before the directory exists, so the "item already exists"
    	// branch only applies if the directory was already present.
    	WorkflowPermission wp = getDefaultPermissionsForNewServerItem(this);
    	m_file.mkdir(options, monitor);
    	// Applies the computed permissions right after creation. changePermissions throws
    	// UnsupportedOperationException unless m_file is a KnimeRemoteFileStore.
    	changePermissions(wp);
        return this; 
    }

    /**
     * Copying is only supported to remote explorer file stores; any other
     * destination is rejected.
     */
    @Override
    public void copy(final IFileStore destination, final int options,
    		final IProgressMonitor monitor) throws CoreException {
    	if (destination instanceof RemoteExplorerFileStore) {
    		RemoteExplorerFileStore remDest = ((RemoteExplorerFileStore)destination);
    		// Only the overwrite flag is taken from the EFS options. Unreadable items are never
    		// skipped on this path.
    		boolean overwrite = (options & EFS.OVERWRITE) != 0;
    		this.copy(remDest, overwrite, /*skipNoReads*/false, monitor);
    	} else {
    		throw new UnsupportedOperationException("Only copy operations on one and the same server are implemented.");
    	}
    }

    /**
     * Will perform the copy operation. If this file is a workflow job the job 
     * is saved as a workflow at the destination.
     * @param dest The destination
     * @param overwrite If overwriting existing items
     * @param skipNoReads Whether to skip non-readable items (unauthorized)
     * @param monitor Optional progress monitor
     * @throws CoreException ...
     */
    public void copy(final RemoteExplorerFileStore dest, final boolean overwrite,
    		final boolean skipNoReads, final IProgressMonitor monitor)
    				throws CoreException {
    	if (!(m_file instanceof KnimeRemoteFileStore)
    			&& !(m_file instanceof KnimeRemoteWorkflowInMem)) {
    		throw new UnsupportedOperationException("Server copy supports workflows, groups, templates and files.");
    	}
		// Copying is limited to a single server connection, identified by user@address.
		if (dest.getRemoteHostID().equals(this.getRemoteHostID())) {
			RemoteExplorerFileInfo destInfo = dest.fetchInfo();
			if (destInfo.isWorkflowJob()) {
				throw new IllegalArgumentException("A server job can't be the destination of a copy/move operation.");
			} else if (m_file instanceof KnimeRemoteWorkflowInMem) {
				if (dest instanceof ServerExplorerFileStore) {
					saveJobAsWorkflow(dest);
				} else {
					throw new IllegalArgumentException("Unsupported destination for saveAs operation.");
				}
			} else {
				// The destination is resolved again inside this store's own remote file system, by
				// its explorer path.
				IFileStore destStore = m_file.getFileSystem().getStore(new Path(dest.getFullName()));
				((KnimeRemoteFileStore)m_file).copy(destStore, overwrite, skipNoReads, monitor);
			}
		} else {
			throw new UnsupportedOperationException("Only copy operations on one and the same server are supported.");
		}
    }

    /** Move operation. Only if server is identical to the current file store. 
     * Workflow jobs can't be moved at all. 
     * {@inheritDoc} */
    @Override
    public void move(final IFileStore destination, final int options, 
    		final IProgressMonitor monitor) throws CoreException {
    	if (destination instanceof RemoteExplorerFileStore) {
    		RemoteExplorerFileStore remDest = ((RemoteExplorerFileStore)destination);
    		if (remDest.getRemoteHostID().equals(this.getRemoteHostID())) {
    			RemoteExplorerFileInfo destInfo = remDest.fetchInfo();
    			if (destInfo.isWorkflowJob()) {
    				throw new IllegalArgumentException("A server job can't be the destination of a move operation.");
    			} else if (m_file instanceof KnimeRemoteWorkflowInMem) {
    				throw new IllegalArgumentException("A server job can't be moved (only saved).");
    			} else {
    				// Returns here so the trailing exception is only reached for foreign or
    				// non-remote destinations.
    				m_file.move(remDest, options, monitor);
    				return;
    			}
    		}
    	}
    	throw new UnsupportedOperationException("Only move operations on one and the same server are supported.");
    }

    /** {@inheritDoc} */
    @Override
    public void delete(final int options, final IProgressMonitor monitor) throws CoreException {
        m_file.delete(options, monitor);
    }
    
    /** For server items you should pass in a {@link ServerDeletionConfirmation}
     * specifying if the item should get deleted permanently. 
     * {@inheritDoc} */
    @Override
    public void delete(final DeletionConfirmationResult confResult, final IProgressMonitor monitor) throws CoreException {
		if (m_file instanceof KnimeRemoteFileStore) {
    		if (confResult instanceof ServerDeletionConfirmation) {
    			((KnimeRemoteFileStore) m_file).delete(((ServerDeletionConfirmation)confResult).getDeletePermanently(), monitor);
    		} else if (confResult == null) {
    			((KnimeRemoteFileStore) m_file).delete(true, monitor);
    		} else {
    			throw new FileSystemCoreException(
    					"Invalid parameter for this method (expected ServerDeletionConfirmation got " 
    							+ confResult.getClass().getSimpleName());
    		}
    	} else {
    		// Items that are not regular server files, such as jobs and scheduled flows, accept no
    		// confirmation object and are deleted with default options.
    		if (confResult != null) {
    			throw new FileSystemCoreException(
    					"Unexpected parameter for this method: deletion confirmation not expected for " 
    		    			+ m_file.getClass().getSimpleName());
    		}
    		m_file.delete(EFS.NONE, monitor);
    	}
    }

    /**
     * Updates the cache of the underlying remote file system. */
    @Override
    public void refresh() {
    	IFileSystem fs = m_file.getFileSystem();
    	if (fs instanceof KnimeRemoteFileSystem) {
    		((KnimeRemoteFileSystem) fs).updateCache();
    	}
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object obj) {
    	if (this == obj) {
    		return true;
    	}
    	if (!(obj instanceof ServerExplorerFileStore)) {
    		return false;
    	}
    	ServerExplorerFileStore other = (ServerExplorerFileStore) obj;
    	// Two stores are equal when they share the mount ID and the underlying URI. The hash uses
    	// only the URI, which stays consistent with equals.
    	return Objects.equals(getMountID(), other.getMountID())
    			&& Objects.equals(m_file.toURI(), other.m_file.toURI());
    }

    @Override
    public int hashCode() {
    	return m_file.toURI().hashCode();
    }
    




/*****************************************************************************
 * 
 * This part is the "server interface", i.e. it provides the methods which are needed 
 * to move and copy and modify files on the server and to open input and output streams.
 * 
 ****************************************************************************/
    /**
     * @return The server address, e.g. http://localhost/knime/rest 
     */
    public String getHost() {
		IFileSystem fs = m_file.getFileSystem();
		if (fs instanceof KnimeRemoteFileSystem) {
			return ((KnimeRemoteFileSystem) fs).getServerAddress();
		} else {
			throw new UnsupportedOperationException("Unsupported Remote File System");
		}
    }
    
    public String getUser() {
		IFileSystem fs = m_file.getFileSystem();
		if (fs instanceof KnimeRemoteFileSystem) {
			return ((KnimeRemoteFileSystem) fs).getUser();
		} else {
			throw new UnsupportedOperationException("Unsupported Remote File System");
		}
    }
    
    public boolean isAdmin() {
		IFileSystem fs = m_file.getFileSystem();
		if (fs instanceof KnimeRemoteFileSystem) {
			return ((KnimeRemoteFileSystem) fs).isAdmin();
		} else {
			throw new UnsupportedOperationException("Unsupported Remote File System");
		}
    }

    public static boolean isValidPath(final String path) {
    	return KnimeRemoteFileSystem.isValidPath(path);
    }
    public static boolean isValidFilename(final String name) {
    	return KnimeRemoteFileSystem.isValidFilename(name);
    }

    @Override
    public String getRemoteHostID() {
		IFileSystem fs = m_file.getFileSystem();
		if (fs instanceof KnimeRemoteFileSystem) {
			KnimeRemoteFileSystem fSystem = (KnimeRemoteFileSystem) fs;
			// The host ID is "user@serverAddress". It is compared in copy, move and
			// saveJobAsWorkflow to decide whether two stores are on the same server, so two
			// different users on one server count as different hosts.
			return new StringBuilder(String.valueOf(fSystem.getUser())).append("@").append(fSystem.getServerAddress()).toString();
		} else {
			// A store outside a KnimeRemoteFileSystem gets a fresh random ID on every call. As a
			// result, the same-server comparison never matches for it.
			return UUID.randomUUID().toString();
		}
    }
    /**
	 * Opens a download stream on the remote server for this item. Data files
	 * (and snapshots of data files) are downloaded as they are; workflows and
	 * groups are downloaded as zip archive.
	 * 
	 */
    @Override
    public RemoteDownloadStream openDownloadStream() throws CoreException {
    	ServerExplorerFileInfo info = fetchInfo();
    	if (!info.exists()) {
    		throw new FileSystemCoreException("Cannot download a non-existing item " + getFullName());
    	} else if (info.isReservedSystemItem()) {
    		throw new FileSystemCoreException("Cannot download because " 
    				+ (info.isWorkflow() ? "workflow" : "workflow group") 
    				+ " '" + getFullName() + "' has already been deleted."); 
    	}
    	try {
    		// A snapshot of a data file is downloaded like a plain file. All other items,
    		// including snapshots of workflows, are downloaded as a workflow archive. getParent()
    		// is dereferenced here, so a snapshot at the root would throw.
    		if (info.isFile() || (info.isSnapshot() && getParent().fetchInfo().isFile())) {
    			return new ServerFileDownloadStream((KnimeRemoteFileSystem)m_file.getFileSystem(), getFullName());
    		} else {
    			return new ServerWorkflowDownloadStream((KnimeRemoteFileSystem)m_file.getFileSystem(), getFullName());
    		}
    	} catch (Exception e) {
    		// The cause is preferred for the message because constructor failures are often
    		// wrapped.
    		Throwable t = e.getCause();
    		if (t == null) {
    			t = e;
    		}
    		String msg = "Unable to get downstream for server item " + getFullName();
    		String detail = KnimeRemoteFileSystem.getCauseMessage(t);
    		if (detail != null) {
    			msg += ". Reason: " + detail;
    		}
    		throw new FileSystemCoreException(msg, t);
    	}
    }
    
    /**
	 * Creates a stream to upload data to this instance. The <code>this</code>
	 * instance must be a data file. Use
	 * {@link #openWorkflowUploadStream()} to upload a workflow.
	 * {@inheritDoc}
	 */
    @Override
    public ServerUploadStream openFileUploadStream() throws CoreException {
    	if (fetchInfo().isReservedSystemItem()) {
    		throw new FileSystemCoreException("Cannot upload to a remote system folder " + getFullName());
    	}
    	try {
    		return new ServerFileUploadStream((KnimeRemoteFileSystem)m_file.getFileSystem(), getFullName());
    	} catch (Exception e) {
    		String msg = "Unable to upload file " + getFullName() + ": " 
    				+ KnimeRemoteFileSystem.getCauseMessage(e);
    		throw new FileSystemCoreException(msg, e);
    	}
    }
    
    /**
	 * Opens a stream into which a zip archive of a workflow is written and
	 * uploaded to this location on the server. {@inheritDoc}
	 */
    @Override
    public ServerUploadStream openWorkflowUploadStream() throws CoreException {
    	if (fetchInfo().isReservedSystemItem()) {
    		throw new FileSystemCoreException("Cannot upload to a remote system folder " + getFullName());
    	}
    	try {
    		return new ServerWorkflowUploadStream((KnimeRemoteFileSystem)m_file.getFileSystem(), getFullName());
    	} catch (Exception e) {
    		String msg = "Unable to upload server workflow " + getFullName() + ": " 
    				+ KnimeRemoteFileSystem.getCauseMessage(e);
    		throw new FileSystemCoreException(msg, e);
    	}
    }

    /**
     * Store a job as a workflow on the server.  
     * @param destination The destination, which must be on the same server
     * @throws UnsupportedOperationException If the destination is on a different server. 
     */
    @Override
    public void saveJobAsWorkflow(final RemoteExplorerFileStore destination) throws FileSystemCoreException {
    	if (!(m_file instanceof KnimeRemoteWorkflowInMem)) {
    		throw new UnsupportedOperationException("Only workflow jobs on the server can be saved.");
    	} else if (!destination.getRemoteHostID().equals(this.getRemoteHostID())) {
    		throw new UnsupportedOperationException("Workflow jobs can only  be saved on the same server.");
    	} else {
    		// The parent of the destination is checked, because a job can't be saved into a
    		// reserved system folder.
    		RemoteExplorerFileInfo parentInfo = (RemoteExplorerFileInfo) destination.getParent().fetchInfo();
    		if (parentInfo.isReservedSystemItem()) {
    			throw new FileSystemCoreException("Cannot save workflows in a system folder (" 
    					+ destination.getParent().getFullName() + ").");
    		}
    		// The cast requires the destination to be a ServerExplorerFileStore. Other
    		// RemoteExplorerFileStore types throw ClassCastException here.
    		WorkflowPermission wp = getDefaultPermissionsForNewServerItem((ServerExplorerFileStore) destination);
			((KnimeRemoteWorkflowInMem)m_file).saveAs(destination.getFullName(), wp);
    	}
    }
    
    /** Only supported for groups on the server: Will change permission recursively. 
     */
    public void recursivelyChangePermissions(final WorkflowPermission newWP) throws FileSystemCoreException {
    	// The recursive change applies only to workflow groups. The check fetches the info a
    	// second time to test for a reserved system item.
    	if (!(m_file instanceof KnimeRemoteFileStore) || !(m_file.fetchInfo() instanceof KnimeRemoteGroupInfo)) {
    		throw new UnsupportedOperationException("Permissions can only be changed recursively on workflows groups.");
    	} else {
    		if (this.fetchInfo().isReservedSystemItem()) {
    			throw new FileSystemCoreException("Can't change permissions on a remote system folder");
    		}
    		KnimeRemoteFileStore krfs = (KnimeRemoteFileStore)m_file;
    		krfs.getFileSystem().recursivelyChangePermissions(krfs, newWP);
    	}
	}

    public boolean canChangePermissions() {
    	if (!(m_file instanceof KnimeRemoteFileStore)) {
    		throw new UnsupportedOperationException("Permissions can only be changed on workflows or groups.");
    	} else {
    		KnimeRemoteFileStore krfs = (KnimeRemoteFileStore)m_file;
    		return krfs.canChangePermissions();
    	}
    }
    
    public void changePermissions(final WorkflowPermission permission) throws FileSystemCoreException {
    	if (!(m_file instanceof KnimeRemoteFileStore)) {
    		throw new UnsupportedOperationException("Credentials can only be retrieved from a workflow.");
    	} else {
    		KnimeRemoteFileStore krfs = (KnimeRemoteFileStore)m_file;
    		krfs.changePermissions(permission);
    	}
    }
    
    public WorkflowPermission getPermissions() {
    	if (!(m_file instanceof KnimeRemoteFileStore)) {
    		throw new UnsupportedOperationException("Permissions can only be retrieved from server items.");
    	} else {
    		KnimeRemoteFileStore krfs = (KnimeRemoteFileStore)m_file;
    		return krfs.getPermissions();
    	}
    }

    public InputStream openInputStream(final int options,
    		final IProgressMonitor monitor) throws CoreException {
    	if (!(m_file instanceof KnimeRemoteFileStore)) {
    		String msg = "Input stream can only be opened on files on the server. "
    				+ "Can't read from " + getFullName();
    		throw new CoreException(new Status(IStatus.ERROR, 
    					FrameworkUtil.getBundle(getClass()).getSymbolicName(), msg));
    	}
    	KnimeRemoteFileSystem fSystem = ((KnimeRemoteFileStore) m_file).getFileSystem();
		// The login check comes before the feature check here, while openOutputStream checks them
		// in the reverse order.
		if (!fSystem.isAuthenticated()) {
			String msg = "Can't read from " + getFullName() + ". Not logged in to server yet.";
			throw new CoreException(new Status(IStatus.ERROR, 
					FrameworkUtil.getBundle(getClass()).getSymbolicName(), msg));
		} else if (!fSystem.getServerFeatures().canHostDataFiles()) {
			throw new UnsupportedOperationException("Server doesn't support reading from files.");
		}
		ServerExplorerFileInfo info = fetchInfo();
		if (!info.exists()) {
			String msg = "Can't read from '" + getFullName() + "'. It doesn't exist.";
			throw new CoreException(new Status(IStatus.ERROR, 
					FrameworkUtil.getBundle(getClass()).getSymbolicName(), msg));
		} else if (info.isFile()) {
	        return openDownloadStream();
		} else {
			String msg = "Can only read from files on the server. Can't read from " + getFullName();
			throw new CoreException(new Status(IStatus.ERROR, 
					FrameworkUtil.getBundle(getClass()).getSymbolicName(), msg));
		}
    }
    
    public OutputStream openOutputStream(final int options, 
    		final IProgressMonitor monitor) throws CoreException {
    	if (!(m_file instanceof KnimeRemoteFileStore)) {
    		String msg = "Output stream can only be opened to files on the server. "
    				+ "Can't write to " + getFullName();
    		throw new CoreException(new Status(IStatus.ERROR, 
    					FrameworkUtil.getBundle(getClass()).getSymbolicName(), msg));
    	}
    	KnimeRemoteFileSystem fSystem = ((KnimeRemoteFileStore) m_file).getFileSystem();
		if (!fSystem.getServerFeatures().canHostDataFiles()) {
			throw new UnsupportedOperationException("Server doesn't support writing to files.");
		}
		if (!fSystem.isAuthenticated()) {
			String msg = "Cannot write to " + getFullName() + ". Not logged in to server yet.";
			throw new CoreException(new Status(IStatus.ERROR, 
					FrameworkUtil.getBundle(getClass()).getSymbolicName(), msg));
		}
		ServerExplorerFileInfo info = fetchInfo();
		// Writing is allowed to a path that doesn't exist yet, so a new data file is created by
		// the upload.
		if (info.exists() && !info.isFile()) {
			String msg = "Cannot open output stream on workflows (" + getFullName() + ")";
			throw new UnsupportedOperationException(msg);
		}
		return openFileUploadStream();
    }

    public Map<String, WorkflowCredentials> getCredentials() throws FileSystemCoreException  {
    	if (!(m_file instanceof KnimeRemoteWorkflowInMem)) {
    		throw new UnsupportedOperationException("Credentials can only be retrieved from a workflow job.");
    	} else {
    		KnimeRemoteWorkflowInMem job = (KnimeRemoteWorkflowInMem)m_file;
    		Collection<WorkflowCredentials> creds = job.getWorkflowCredentials();
    		// The credentials are keyed by name in sorted order. If two credentials share a name,
    		// the later one wins.
    		TreeMap<String, WorkflowCredentials> result = new TreeMap<String, WorkflowCredentials>();
    		for (WorkflowCredentials c : creds) {
    			result.put(c.getName(), c);
    		}
    		return result;
    	}
    }
    
    
    public void setWorkflowCredentials(final Map<String, WorkflowCredentials> credentials) throws FileSystemCoreException {
    	if (!(m_file instanceof KnimeRemoteWorkflowInMem)) {
    		throw new UnsupportedOperationException("Can only set workflow variables on a flow in memory (server job)! "
    				+ getName() + " isn't a job.");
    	} else {
    		((KnimeRemoteWorkflowInMem)m_file).setWorkflowCredentials(credentials);
    	}
    }
    
    public ServerExplorerFileStore loadWorkflow(final String customName) throws FileSystemCoreException {
    	if (!(m_file instanceof KnimeRemoteFileStore)) {
    		throw new UnsupportedOperationException("Can only load a workflow! "
    				+ getName() + " isn't a flow.");
    	} else {
    		KnimeRemoteFileStore krfs = (KnimeRemoteFileStore)m_file;
    		KnimeRemoteWorkflowInMem job = krfs.loadWorkflow(customName);    
    		String jobName = job.getName();
    		// The job store is placed under this workflow's path, using the name returned by the
    		// server.
    		return new ServerExplorerFileStore(getMountID(), 
    				new Path(getFullName()).append(jobName).toString(), job);
    	}
    }
    
    public void setWorkflowVariables(final WorkflowVariable[] vars) {
    	if (!(m_file instanceof KnimeRemoteWorkflowInMem)) {
    		throw new UnsupportedOperationException("Can only set workflow variables on a flow in memory (server job)! "
    				+ getName() + " isn't a job.");
    	} else {
    		((KnimeRemoteWorkflowInMem)m_file).setWorkflowVariables(vars);
    	}
    }
    
    public List<WorkflowVariable> getWorkflowVariables() {
    	if (!(m_file instanceof KnimeRemoteWorkflowInMem)) {
    		throw new UnsupportedOperationException("Can only retrieve workflow variables from a flow in memory (server job)! "
    				+ getName() + " isn't a job.");
    	} else {
    		return ((KnimeRemoteWorkflowInMem)m_file).getWorkflowVariables();
    	}
    }

    public void setDiscardAfterExec(final boolean discardIt) throws FileSystemCoreException {
    	if (!(m_file instanceof KnimeRemoteWorkflowInMem)) {
    		throw new UnsupportedOperationException("Can only set discard flag on a flow in memory (server job)! "
    				+ getName() + " isn't a job.");
    	} else {
    		KnimeRemoteWorkflowInMem job = (KnimeRemoteWorkflowInMem)m_file;
    		job.setDiscardAfterExec(discardIt);
    	}
    }

    
    public void execute() throws FileSystemCoreException {
    	if (!(m_file instanceof KnimeRemoteWorkflowInMem)) {
    		throw new UnsupportedOperationException("Can only execute a flow in memory (server job)! "
    				+ getName() + " isn't a job.");
    	} else {
    		KnimeRemoteWorkflowInMem job = (KnimeRemoteWorkflowInMem)m_file;
    		job.execute();
    	}
    }
    
    public void setNotificationSettings(final NotificationSettings settings) throws FileSystemCoreException {
    	if (!(m_file instanceof KnimeRemoteWorkflowInMem)) {
    		throw new UnsupportedOperationException("Can only set notification emails for a flow in memory (server job)! "
    				+ getName() + " isn't a job.");
    	} else {
    		KnimeRemoteWorkflowInMem job = (KnimeRemoteWorkflowInMem)m_file;
    		job.notifyAfterExec(settings);
    	}
    }
    
    public void setActions(final Collection<Action> actions) throws FileSystemCoreException {
    	if (!(m_file instanceof KnimeRemoteWorkflowInMem)) {
    		throw new UnsupportedOperationException("Can only set notification emails for a flow in memory (server job)! "
    				+ getName() + " isn't a job.");
    	} else {
    		KnimeRemoteWorkflowInMem job = (KnimeRemoteWorkflowInMem)m_file;
    		job.actionsAfterExec(actions);
    	}
    }

    @Override
    public void cancelExecution() throws FileSystemCoreException {
    	if (!(m_file instanceof KnimeRemoteWorkflowInMem)) {
    		throw new UnsupportedOperationException("Can only cancel a flow in memory (server job)! "
    				+ getName() + " isn't a job.");
    	} else {
    		KnimeRemoteWorkflowInMem job = (KnimeRemoteWorkflowInMem)m_file;
    		job.cancel();
    	}
    }

    public void reset() throws FileSystemCoreException {
    	if (!(m_file instanceof KnimeRemoteWorkflowInMem)) {
    		throw new UnsupportedOperationException("Can only reset a flow in memory (server job)! "
    				+ getName() + " isn't a job.");
    	} else {
    		KnimeRemoteWorkflowInMem job = (KnimeRemoteWorkflowInMem)m_file;
    		job.reset();
    	}
    }
    
    /**
     * Creates a scheduled job for this workflow. 
     * @return A newly created explorer file store wrapping the scheduled job.
     * @throws FileSystemCoreException when anything goes wrong.
     * @throws UnsupportedOperationException when file store isn't a flow.
     */
    public ServerExplorerFileStore scheduleWorkflow() throws FileSystemCoreException {
    	if (!(m_file instanceof KnimeRemoteFileStore)) {
    		throw new UnsupportedOperationException("Can only schedule a workflow! "
    				+ getName() + " isn't a flow.");
    	} else {
    		KnimeRemoteFileStore krfs = (KnimeRemoteFileStore)m_file;
    		KnimeRemoteWorkflowScheduled schedJob = krfs.scheduleWorkflow();
    		
    		String jobName = schedJob.getName();
    		return new ServerExplorerFileStore(getMountID(), 
    				new Path(getFullName()).append(jobName).toString(), schedJob);
    	}
    }
    
    /**
     * This method schedules the execution of a scheduled job.
     * @param schedule The schedule to follow
     * @param flowVars The flow variable settings for this particular job
     * @param credentials The credentials for this particular job
     * @param reset If a reset should be performed
     * @param discardAfterExec If the job should disappear after execution
     * @param name A job name
     * @param settings Notification settings
     * @param inputParameters the input parameters by the node ID (see {@link ExternalNodeData})
     * @param mailActions any actions executed after the job
     * @throws FileSystemCoreException Any exception (server communication) related to the request
     * @throws UnsupportedOperationException when file store isn't a scheduled workflow
     */
    public void scheduleExecution(final JobSchedule schedule, final List<WorkflowVariable> flowVars,
    		final Map<String, WorkflowCredentials> credentials, final boolean reset, 
    		final boolean discardAfterExec, final String name, final NotificationSettings settings, 
    		final Map<String, ExternalNodeData> inputParameters, final Collection<Action> mailActions) 
    				throws FileSystemCoreException {
    	if (!(m_file instanceof KnimeRemoteWorkflowScheduled)) {
    		throw new UnsupportedOperationException("Can only trigger execution on scheduled workflows! "
    				+ getName() + " isn't a scheduled workflow.");
    	} else {
    		KnimeRemoteWorkflowScheduled schedJob = (KnimeRemoteWorkflowScheduled)m_file;
    		schedJob.scheduleExecution(schedule, flowVars, credentials, reset, discardAfterExec, name, 
    				settings, inputParameters, mailActions);
    	}
	}
    
    public void scheduleExecution(final JobSchedule schedule, final List<WorkflowVariable> flowVars,
    		final Map<String, WorkflowCredentials> credentials, final boolean reset, 
    		final boolean discardAfterExec, final String name, final Map<String, ExternalNodeData> inputParameters) 
    				throws FileSystemCoreException {
    	// Uses no notification settings and an empty action list.
    	scheduleExecution(schedule, flowVars, credentials, reset, discardAfterExec, name, null,
    			inputParameters, Collections.emptyList());
    }




/*****************************************************************************
 * 
 * This part is the "advanced server interface", i.e. it provides the methods which are needed 
 * to get special meta information on the server item.
 * 
 ****************************************************************************/
    
    public ServerItemMetaData getMetaInfo() throws FileSystemCoreException {
    	if (!(m_file instanceof KnimeRemoteFileStore)) {
    		return null;
    	} else {
    		KnimeRemoteFileStore krfs = (KnimeRemoteFileStore)m_file;
    		return krfs.getMetaInfo();
    	}
    }
    
    /**
     * Returns the complete server address with the path being the "fullName" of 
     * this item. 
     * {@inheritDoc}
     */
    @Override
    public URI toURI() {
    	URI superURI = super.toURI();
    	URI oldURI = m_file.toURI();
    	
    	try {
    		// Keeps this store's scheme, user info, host and port, and takes the path, query and
    		// fragment from the server URI. If assembling the URI fails, the error is logged and
    		// the explorer URI is returned unchanged.
    		return new URI(superURI.getScheme(), superURI.getUserInfo(), superURI.getHost(), 
    				superURI.getPort(), oldURI.getPath(), oldURI.getQuery(), oldURI.getFragment());
    	} catch (URISyntaxException e) {
    		LOGGER.error("Error during URI creation: " + e.getMessage(), e);
    	}
    	return superURI;
    }
 
    /**
     * Downloads the resource pointed to by this store to a temporary local
     * location and returns it.
     * <p>
     * The caller is responsible for removing the file from time to time.
     * 
     * @return a local file resource in a temporary location
     * @throws CoreException 
     *             Any error, e.g. no connection to server available etc..
     *             It is a no-op monitor piped to the {@link #resolveToLocalFile(IProgressMonitor)}
     *             call.
     */
    public File resolveToLocalFile() throws CoreException {
    	return resolveToLocalFile(new NullProgressMonitor());
    }
    	
    /**
     * Downloads the resource pointed to by this store to a temporary local
     * location and returns it. Workflows, templates and snapshots are
     * downloaded as archive and extracted.
     * <p>
     * The caller is responsible for removing the file from time to time.
     * 
     * @param pm the progress monitor
     * @return a local file resource in a temporary location
     * @throws CoreException 
     *             Any error, e.g. no connection to server available etc.
     */
    public File resolveToLocalFile(final IProgressMonitor pm) throws CoreException {
    	IFileSystem fs = m_file.getFileSystem();
    	if (!(fs instanceof KnimeRemoteFileSystem)) {
    		throw new UnsupportedOperationException("Unsupported Remote File System");
    	}
    	if (!((KnimeRemoteFileSystem) fs).isAuthenticated()) {
    		throw new CoreException(new Status(IStatus.ERROR,
    				FrameworkUtil.getBundle(getClass()).getSymbolicName(), 
    				"Not connected to remote server " + getHost() + ". Cannot access " + getFullName()));
    	}
    	AbstractExplorerFileInfo info = fetchInfo();
    	if (!info.exists()) {
    		throw new CoreException(new Status(IStatus.ERROR,
    				FrameworkUtil.getBundle(getClass()).getSymbolicName(), 
    				"Resource '" + getFullName() + "' does not exist"));
    	}
    	if (!(info.isWorkflow() || info.isWorkflowTemplate() || info.isFile() || info.isSnapshot())) {
    		throw new CoreException(new Status(IStatus.ERROR,
    				FrameworkUtil.getBundle(getClass()).getSymbolicName(),
    				"Only workflows, metanode template or data files can be resolved to a local file"));
    	}
    	// Workflows, templates and their snapshots are unpacked into a directory. Data files and
    	// their snapshots are returned as one temporary file.
    	if (info.isWorkflow() || info.isWorkflowTemplate() || (info.isSnapshot() && !getParent().fetchInfo().isFile())) {
    		return downloadWorkflowToTmpLocation(pm);
    	} else {
    		return downloadFileToTempLocation(pm);
    	}
    }


    public Optional<File> resolveToLocalFileConditional(final IProgressMonitor pm,
    		final ZonedDateTime ifModifiedSince) throws CoreException {
    	/** ifModifiedSince is ignored; the item is always downloaded */
    	return Optional.ofNullable(resolveToLocalFile(pm));
    }

    private File downloadFileToTempLocation(final IProgressMonitor monitor) 
    		throws CoreException {
		try {
			/* Download to temporary location and return the temp location. */
	    	File tmpLoc = File.createTempFile("KNIMEServerDownload_", ".zip", 
	    			FileUtil.createTempDir("FileDownload_"));
    		StringBuilder progMsg = null;
    		progMsg = new StringBuilder("Waiting for server to start download of ");
    		progMsg.append(getFullName());
			monitor.setTaskName(progMsg.toString());
			monitor.beginTask(progMsg.toString(), IProgressMonitor.UNKNOWN);
	    	
			RemoteDownloadStream in = openDownloadStream();
			// The server may still be preparing the item, so this polls every 500 ms until the
			// stream is ready. The loop checks for cancellation on each pass and closes the stream
			// if the user cancels.
			while (!in.readyForDownload()) {
				if (monitor.isCanceled()) {
					in.close();
					LOGGER.info("Download to tmp location canceled by user. " + getFullName());
					return null;
				}
				Thread.sleep(500);
			}
			int kbyte = -1;
			long length = in.length();
			if (length >= 0) {
				// Bytes are converted to kilobytes so the total fits into the int that the
				// progress monitor expects. For example, 5 GiB gives 5,242,880 work units. An
				// unknown length (-1) keeps kbyte at -1, which the monitor reads as an unknown
				// amount of work.
				kbyte = (int)(length >> 10);
			}
    		progMsg = new StringBuilder("Downloading data file ");
    		progMsg.append(getFullName());
    		// kbyte >> 10 gives whole megabytes, so 2,560 KB shows as "2MB". With an unknown
    		// length, -1 >> 10 stays -1 and the message shows "-1MB".
    		progMsg.append(" (" + (kbyte >> 10) + "MB).");
			monitor.setTaskName(progMsg.toString());
			monitor.beginTask(progMsg.toString(), kbyte);

			LOGGER.debug("Receiving '" + this.toString() 
				+ "', storing it at '" + tmpLoc.getAbsolutePath() + "'");
			
			
			BufferedInputStream inStream = null;
			FileOutputStream outStream = null;
			try {
				inStream = new BufferedInputStream(in, 1024*1024);
				outStream = new FileOutputStream(tmpLoc);
				byte[] buffer = new byte[1024*1024];
				int bytesRead;
				while ((bytesRead = inStream.read(buffer)) >= 0) {
					outStream.write(buffer, 0, bytesRead);
					// Progress is reported in the same kilobyte unit used for the task total.
					// Reads shorter than 1024 bytes therefore add 0.
					monitor.worked(bytesRead >> 10);
					if (monitor.isCanceled()) {
						LOGGER.info("Download to tmp location canceled by user. " + getFullName());
						// A cancelled download removes the partial file and returns null instead
						// of throwing. Callers of resolveToLocalFile must handle a null result.
						tmpLoc.delete();
						return null;
					}
				}
				return tmpLoc;
				
			} finally {
				try { if (inStream != null) {
					inStream.close();}} catch (Exception e) { }
				try { if (outStream != null) {
					outStream.close();}} catch (Exception e) { }
				monitor.done();
			}
		} catch (CoreException ex) {
			throw ex;
		} catch (InterruptedException ex) {
			// An interrupt during polling is treated like a user cancel: the monitor is marked
			// cancelled and null is returned.
			monitor.setCanceled(true);
			LOGGER.info("Download of file to temp location canceled by user. " + getFullName());
			return null;
		} catch (Exception e) {
			String message = "Could not retrieve \"" + 
					getMountIDWithFullPath() + "\": " + e.getMessage();
			Status status = new Status(IStatus.ERROR,
					FrameworkUtil.getBundle(getClass()).getSymbolicName(), message, e);
			throw new CoreException(status);
		}
    }

    /**
     * Downloads the workflow pointed to by this store as archive into a
     * temporary location and extracts it there.
     * <p>
     * The caller is responsible for removing the file from time to time.
     * 
     * @param monitor
     *            the progress monitor
     * @return the extracted workflow directory, or <code>null</code> if the
     *         download was canceled
     * @throws CoreException 
     *             Any error, e.g. no connection to server available etc.
     */
    private File downloadWorkflowToTmpLocation(final IProgressMonitor monitor) 
    		throws CoreException {
    	
        File tmpDir = null;
        File tmpZip = null;
        try {
    		/** First download into the same directory where the workflow group is
    		 * expanded into - this avoid cross-filesystem hickups. */
    		tmpDir = FileUtil.createTempDir("MetaTemplateDownload_");
	    	tmpZip = File.createTempFile("KNIMEServerDownload_", ".zip", tmpDir);
    		StringBuilder progMsg = null;
    		progMsg = new StringBuilder("Compressing workflow ");
    		progMsg.append(getFullName());
    		progMsg.append(" on the server. ");
			monitor.setTaskName(progMsg.toString());
			monitor.beginTask(progMsg.toString(), IProgressMonitor.UNKNOWN);
	    	
			RemoteDownloadStream in = openDownloadStream();
			
			// Workflows are compressed on the server before the transfer starts, so polling here
			// uses a longer 1 s interval.
			while (!in.readyForDownload()) {
				if (monitor.isCanceled()) {
					in.close();
					LOGGER.info("Download to tmp location canceled by user. " + getFullName());
					return null;
				}
				Thread.sleep(1000);
			}
			
			int kbyte = -1;
			long length = in.length();
			if (length >= 0) {
				kbyte = (int)(length >> 10);
			}
    		progMsg = new StringBuilder("Downloading workflow ");
    		progMsg.append(getFullName());
    		progMsg.append(" (" + (kbyte >> 10) + "MB).");
			monitor.setTaskName(progMsg.toString());
			monitor.beginTask(progMsg.toString(), kbyte);
	
			LOGGER.debug("Receiving '" + this.toString() 
				+ "', storing it at '" + tmpZip.getAbsolutePath() + "'");
			
			BufferedInputStream inStream = null;
			FileOutputStream outStream = null;
			try {
				inStream = new BufferedInputStream(in, 1024*1024);
				outStream = new FileOutputStream(tmpZip);
				byte[] buffer = new byte[1024*1024];
				int bytesRead;
				while ((bytesRead = inStream.read(buffer)) >= 0) {
					outStream.write(buffer, 0, bytesRead);
					monitor.worked(bytesRead >> 10);
					if (monitor.isCanceled()) {
						LOGGER.info("Download to tmp location canceled by user. " + getFullName());
						tmpZip.delete();
						return null;
					}
				}
			} finally {
				try { if (inStream != null) {
					inStream.close();}} catch (Exception e) { }
				try { if (outStream != null) {
					outStream.close();}} catch (Exception e) { }
				monitor.done();
			}
	        
			monitor.subTask("Extracting downloaded workflow...");

			
			FileUtil.unzip(tmpZip, tmpDir);
	        
	        // Returns the first directory that the archive extracted into tmpDir, which is the
	        // downloaded workflow. The zip file itself is also in tmpDir but is skipped by the
	        // directory filter. If no directory was extracted, the [0] index throws and the
	        // generic handler reports it as a CoreException.
	        return new File(tmpDir, tmpDir.list(DirectoryFileFilter.DIRECTORY)[0]);
		} catch (CoreException ex) {
			throw ex;
		} catch (InterruptedException ex) {
			monitor.setCanceled(true);
			LOGGER.info("Download of flow to temp location canceled by user. " + getFullName());
			return null;	
		} catch (Exception e) {
			String message = "Could not retrieve \"" + 
					getMountIDWithFullPath() + "\": " + e.getMessage();
			Status status = new Status(IStatus.ERROR,
					FrameworkUtil.getBundle(getClass()).getSymbolicName(), message, e);
			throw new CoreException(status);
			
		} finally {
			// Runs on every exit path, including success and cancellation, so only the extracted
			// directory stays behind. The caller must remove that directory later.
			if (tmpZip != null) {
				tmpZip.delete();
			}
		}
    }

    /* ********************** Enabling/ disabling operations */


    @Override
    public boolean canCopy() {
    	ServerExplorerFileStore parent = getParent();
    	ServerExplorerFileInfo info = fetchInfo();
    	if (info.isReservedSystemItem()) {
    		return false;
    	} else if (info.exists() && parent != null && parent.fetchInfo().isReadable()) {
    		return true;
    	} 
    	return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean canRename() {
		ServerExplorerFileInfo info = fetchInfo();
    	if (info.isReservedSystemItem()) {
    		return false;
    	} else if (info.isWorkflowJob() || info.isScheduledFlow() || !super.canRename()) {
    		return false;
    	}
    	return true;
    }
    
    /** Jobs and system items can't be moved; otherwise moving is allowed if the
     * item can be deleted. */
    @Override
    public boolean canMove() {
        if (m_file instanceof KnimeRemoteWorkflowInMem) {
            return false;
        }
        if (this.fetchInfo().isReservedSystemItem()) {
            return false;
        }
        return canDelete();
    }

    /**
     * Jobs and scheduled flows can be deleted with write permission; system
     * items never.
     * {@inheritDoc}
     */
    @Override
    public boolean canDelete() {
    	ServerExplorerFileInfo info = fetchInfo();
		// Jobs and scheduled flows only need write permission to be deleted. These checks run
		// before the system-item check, so they take precedence over it.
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
    
    
    public ServerFeatures getServerFeatures() {
    	return ((KnimeRemoteFileSystem)m_file.getFileSystem()).getServerFeatures();
    }


	@Override
	public String createSnapshot(final String comment) throws CoreException {
		if (m_file instanceof KnimeRemoteFileStore) {
			return ((KnimeRemoteFileStore)m_file).createSnapshot(comment);
		} else {
			return null;
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public IFileStore getNativeFilestore() {
		return m_file;
	}


	@Override
	public void replaceWithSnapshot(final String snapshotName) throws CoreException {
		if (m_file instanceof KnimeRemoteFileStore) {
			((KnimeRemoteFileStore)m_file).replaceWithSnapshot(snapshotName);
		}
	}


	/**
	 * Get the default permission setting for the new item; i.e. the settings
	 * it should get after it has been uploaded to the server.
	 * <br />
	 * The owner is always the user of the server connection.
	 * - If the item already exists its permissions are copied.
	 * - If the server supports inheritance of permissions, the item inherits
	 *   the permissions from its parent.
	 * - Otherwise the permissions are copied from the parent.
	 * - If none of these apply, the owner gets all rights.
	 * @param newItem The item to create; may or may not exist, it's derived from
	 *   the new name and will be either a directory to be created or an archive
	 *   to be uploaded
	 * @return A permission suggestion summarized above
	 */
	public static WorkflowPermission getDefaultPermissionsForNewServerItem(
			final ServerExplorerFileStore newItem) {
		// The connection user always becomes the owner, whichever branch produces the rest of the
		// permissions.
		String owner = newItem.getUser();
		/** If the new item already exists we copy over the existing permissions 
		 * (otherwise we couldn't replace workflows without changing the permissions
		 * every time */
		if (newItem.fetchInfo().exists()) {
			WorkflowPermission destPerms = newItem.getPermissions();
			if (destPerms != null) {
				return new WorkflowPermission(owner, destPerms);
			}
		}
		// With inheritance enabled, no explicit rights are copied; the server derives them from
		// the parent.
		if (newItem.getServerFeatures().supportsPermissionInheritance()) {
			WorkflowPermission destPerms = new WorkflowPermission(owner);
			destPerms.setInheritPermissions(true);
			return destPerms;
		}
		// fall-back solution - we copy the settings from the parent, except the owner
		ServerExplorerFileStore parent = newItem.getParent();
		if (parent != null) {
			WorkflowPermission parentPerms = parent.getPermissions();
			if (parentPerms != null) {
				return new WorkflowPermission(owner, parentPerms);
			}
		}
		// Default - we assign ourselves all perms
		WorkflowPermission wp = new WorkflowPermission(owner);
		// The last resort when there is no parent or the parent has no permissions: the owner gets
		// every right.
		wp.setOwnerPermissions(new Permission(owner, Permission.ALL_RIGHTS));
		return wp;
	}
}
