package com.talbetia.explorer.server.internal.views.recylebin;

import com.talbetia.enterprise.client.filesystem.RemoteFileSystem;
import com.talbetia.explorer.server.ExplorerServerContentProvider;
import com.talbetia.explorer.server.ExplorerServerContentProvider.ConnectionChangeListener;
import com.talbetia.explorer.server.ExplorerServerContentProvider.ConnectionStatus;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.explorer.view.ExplorerJob;

/**
 * Represents an action refreshing the content of the recycle bin view.
 *
 */
public class RefreshAction extends Action {

    /**
     * Job that loads the recycle bin items of the selected server.
     *
     */
    private class RefreshJob extends ExplorerJob {

        RefreshJob(final boolean inBackground) {
            super("Refreshing the recycle bin");
            // A background refresh is not marked as a user job, so it runs without a progress
            // dialog; a refresh from the toolbar is marked as one.
            setUser(!inBackground);
        }

        @Override
        protected IStatus run(final IProgressMonitor monitor) {
            ExplorerServerContentProvider server = m_view.getSelectedServer();
            IStatus status = Status.OK_STATUS;
            // Only writable servers are loaded; otherwise the table is cleared, as it is when no
            // server is selected.
            if (server != null && server.isWritable()) {
                server.getRemoteFileSystem().addCacheUpdateListener(m_view);
                // Every run registers another connection listener, and none is ever removed; when
                // the server disconnects, it detaches the view's cache listener.
                server.addConnectionChangeListener(
                        new ConnectionChangeListener() {

                    @Override
                    public void connectionChanged(
                            final ExplorerServerContentProvider changedServer,
                            final ConnectionStatus newStatus) {
                        if (newStatus
                                == ConnectionStatus.DISCONNECTED) {
                            RemoteFileSystem fileSystem =
                                changedServer.getRemoteFileSystem();
                            if (fileSystem != null) {
                                fileSystem.removeCacheUpdateListener(m_view);
                            }
                        }
                    }
                });
                try {
                    m_view.setItems(server.getRemoteFileSystem()
                            .getTrashItems(), server.getMountID());
                } catch (CoreException e) {
                    // On a load failure the table is cleared and the error status is returned from
                    // the job instead of being thrown.
                    m_view.setItems(null, null);
                    status = e.getStatus();
                }
            } else { // also clear table if no server is selected
                m_view.setItems(null, null);
            }
            return status;
        }
    }

    private RecycleBinView m_view;

    /**
     * Constructs and initializes a new action.
     *
     * @param view the recycle bin view to refresh
     */
    public RefreshAction(final RecycleBinView view) {
        m_view = view;
        this.setDescription("Refresh the recycle bin");
        this.setImageDescriptor(ImageRepository
                .getImageDescriptor(ImageRepository.SharedImages.Refresh));
        this.setToolTipText(this.getDescription());
    }

    @Override
    public void run() {
        // A toolbar click runs as a user job; automatic refreshes go through run(true).
        run(false);
    }

    /**
     * Refreshes the recycle bin view.
     *
     * @param inBackground <code>true</code> if the refresh job should run in
     *        the background, <code>false</code> if it is a user job
     */
    public void run(final boolean inBackground) {
        new RefreshJob(inBackground).schedule();
    }
}
