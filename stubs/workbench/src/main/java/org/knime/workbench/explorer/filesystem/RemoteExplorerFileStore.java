// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.filesystem;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * An item on a remote server. The server's plug-in implements the transfer, snapshot and job operations.
 */
public abstract class RemoteExplorerFileStore extends AbstractExplorerFileStore {

    /**
     * @param mountID the mount ID of the content provider the item belongs to
     * @param fullPath the path of the item on the server
     */
    protected RemoteExplorerFileStore(final String mountID, final String fullPath) {
        super(mountID, fullPath);
    }

    /** {@inheritDoc} */
    @Override
    public abstract RemoteExplorerFileInfo fetchInfo();

    /** @return an ID of the server and user, equal for items that can be copied or moved on the server */
    public abstract String getRemoteHostID();

    /**
     * @return a stream that delivers the item (a zipped workflow or group, or the file's bytes)
     * @throws CoreException if the download cannot be started
     */
    public abstract RemoteDownloadStream openDownloadStream() throws CoreException;

    /**
     * @return a stream that takes a zipped workflow and stores it as this item
     * @throws CoreException if the upload cannot be started
     */
    public abstract RemoteUploadStream openWorkflowUploadStream() throws CoreException;

    /**
     * @param isWorkflowGroup true if the zip holds a workflow group
     * @return a stream that takes a zipped workflow or group and stores it as this item
     * @throws CoreException if the upload cannot be started
     */
    public RemoteUploadStream openWorkflowUploadStream(final boolean isWorkflowGroup) throws CoreException {
        return openWorkflowUploadStream();
    }

    /**
     * @return a stream that takes the bytes of a data file and stores them as this item
     * @throws CoreException if the upload cannot be started
     */
    public abstract RemoteUploadStream openFileUploadStream() throws CoreException;

    /** {@inheritDoc} Remote items cache their state; implementations reload it. */
    @Override
    public abstract void refresh();

    /** @return true if the item may be copied */
    public boolean canCopy() {
        return fetchInfo().isReadable();
    }

    /** @return true if the item may be deleted */
    public boolean canDelete() {
        return fetchInfo().isModifiable() && !fetchInfo().isReservedSystemItem();
    }

    /** @return true if the item may be moved */
    public boolean canMove() {
        return canDelete();
    }

    /** @return true if the item may be renamed */
    public boolean canRename() {
        return canDelete();
    }

    /**
     * Cancels the execution of a job.
     *
     * @throws CoreException if the item is not a job or the server refuses
     */
    public void cancelExecution() throws CoreException {
        throw unsupported("cancel the execution of");
    }

    /**
     * Creates a snapshot of the item.
     *
     * @param comment the comment of the snapshot
     * @return the name of the new snapshot
     * @throws CoreException if the server does not support snapshots or refuses
     */
    public String createSnapshot(final String comment) throws CoreException {
        throw unsupported("create a snapshot of");
    }

    /**
     * Replaces the item with one of its snapshots.
     *
     * @param snapshotName the name of the snapshot
     * @throws CoreException if the server does not support snapshots or refuses
     */
    public void replaceWithSnapshot(final String snapshotName) throws CoreException {
        throw unsupported("replace with a snapshot");
    }

    /**
     * Stores the job as a workflow at the destination.
     *
     * @param destination the new workflow
     * @throws CoreException if the item is not a job or the server refuses
     */
    public void saveJobAsWorkflow(final RemoteExplorerFileStore destination) throws CoreException {
        throw unsupported("save as workflow");
    }

    private CoreException unsupported(final String what) {
        return new CoreException(new Status(IStatus.ERROR, "org.knime.workbench.explorer",
            "Cannot " + what + " " + getMountIDWithFullPath() + ": not supported by this server."));
    }
}
