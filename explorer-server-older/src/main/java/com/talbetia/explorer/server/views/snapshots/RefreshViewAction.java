package com.talbetia.explorer.server.views.snapshots;

import org.eclipse.jface.action.Action;
import org.knime.workbench.core.util.ImageRepository;

/**
 * Action that refreshes the snapshots view.
 *
 */
class RefreshViewAction  extends Action {

    private final SnapshotView m_view;

    /**
     * Creates a new refresh view action.
     * @param view  the view
     */
    RefreshViewAction(final SnapshotView view) {
        m_view = view;

        setDescription("Refresh the snapshots");
        setToolTipText(getDescription());
        setImageDescriptor(ImageRepository.getImageDescriptor(ImageRepository.SharedImages.Refresh));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        // Re-reads the snapshot list from the table's content provider for the current input.
        m_view.getTableViewer().refresh();
    }
}
