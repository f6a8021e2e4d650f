/*
 * Reloads the recycle bin view from the server in an Eclipse job: the job finds the server,
 * subscribes the view to cache updates, fetches the trash items and passes them, or null when
 * there is no usable server or the fetch fails, to RecycleBinView.setItems. The toolbar button
 * runs it as a user job, while the view's own refresh runs it in the background.
 */
package com.talbetia.explorer.server.internal.views.recylebin;

import com.talbetia.enterprise.client.filesystem.FileSystemCoreException;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;
import com.talbetia.explorer.server.ExplorerServerContentProvider;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.explorer.view.ExplorerJob;

/**
 * Action that refreshes the items in the {@link RecycleBinView}.
 *
 */
public class RefreshAction extends Action {
    private class RefreshJob extends ExplorerJob {
        RefreshJob(final boolean inBackground) {
            super("Refreshing the recycle bin");
            // A user job may show the user a progress dialog, so only explicit refreshes are user
            // jobs and background refreshes stay quiet.
            setUser(!inBackground);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected IStatus run(final IProgressMonitor monitor) {
            ExplorerServerContentProvider server = RecycleBinUtil.findServer();
            IStatus status = Status.OK_STATUS;
            // With no server or a read-only one, the view is cleared and its empty-bin action
            // disabled, and the job still ends with OK.
            if (server == null || !server.isWritable()) {
                m_view.setItems(null, null);
            } else {
                // Register for listening for changes on the trash
                server.getKnimeServerFileSystem().addCacheUpdateListener(m_view);

                // Set up connection listener to stop listening to the recycle bin when the server disconnects
                server.addConnectionChangeListener(new ExplorerServerContentProvider.ConnectionChangeListener() {
                    @Override
                    public void connectionChanged(final ExplorerServerContentProvider changedServer,
                            final ExplorerServerContentProvider.ConnectionStatus newStatus) {
                        // Only a disconnect acts: it detaches the view from the file system's
                        // cache updates, skipping a file system that is already null. A new
                        // listener of this kind is added on every refresh of a writable server.
                        if (newStatus == ExplorerServerContentProvider.ConnectionStatus.DISCONNECTED) {
                            KnimeRemoteFileSystem fileSystem = changedServer.getKnimeServerFileSystem();
                            if (fileSystem != null) {
                                fileSystem.removeCacheUpdateListener(m_view);
                            }
                        }
                    }
                });

                try {
                    // The mount ID becomes the view's server ID, which RestoreAction compares with
                    // the current server before restoring.
                    m_view.setItems(server.getKnimeServerFileSystem().getTrashItems(), server.getMountID());
                } catch (FileSystemCoreException e) {
                    // A failed fetch clears the view and returns the exception's status, so the
                    // job reports the error.
                    m_view.setItems(null, null);
                    status = e.getStatus();
                }
            }
            return status;
        }
    }

    private RecycleBinView m_view;

    /**
     * @param view the recycle bin view to refresh
     */
    public RefreshAction(final RecycleBinView view) {
        m_view = view;
        setDescription("Refresh the recycle bin");
        setImageDescriptor(ImageRepository.getImageDescriptor(ImageRepository.SharedImages.Refresh));
        setToolTipText(getDescription());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        // The toolbar runs it as a user job.
        run(false);
    }

    /**
     * @param inBackground true to run the action in the background
     */
    public void run(final boolean inBackground) {
        new RefreshJob(inBackground).schedule();
    }

}
