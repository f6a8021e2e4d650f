package com.talbetia.explorer.server.internal.views.snapshots;

import com.talbetia.explorer.server.rest.RestServerExplorerFileStore;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TreeViewer;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.core.util.ImageRepository.SharedImages;

/**
 * Action to refresh the snapshot view.
 *
 */
class RefreshViewAction extends Action {

    private final SnapshotView m_view;

    /**
     * Creates a new action.
     *
     * @param view the snapshot view
     */
    RefreshViewAction(final SnapshotView view) {
        m_view = view;
        setText("Refresh the snapshots");
        setDescription("Refresh the snapshots");
        setToolTipText(getDescription());
        setImageDescriptor(ImageRepository.getImageDescriptor(SharedImages.Refresh));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        TreeViewer viewer = m_view.getTreeViewer();
        // Only REST file stores cache snapshots that need an explicit reload; other inputs are
        // just refreshed.
        if (viewer.getInput() instanceof RestServerExplorerFileStore) {
            // make sure to reload the snapshots from the server
            try {
                ((RestServerExplorerFileStore)viewer.getInput()).loadSnapshots();
            } catch (CoreException ignored) {
                // errors are ignored, the viewer is refreshed anyway
            }
        }
        // The refresh always runs, even if the reload failed.
        viewer.refresh();
    }
}
