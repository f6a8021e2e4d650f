/*
 * Action that reloads the snapshot view's table by refreshing its viewer, which asks the content
 * provider again for the current rows.
 */
package com.talbetia.explorer.server.internal.views.snapshots;

import org.eclipse.jface.action.Action;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.core.util.ImageRepository.SharedImages;

class RefreshViewAction extends Action {

    private final SnapshotView m_view;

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
        // Refreshes the whole table, not only the selection.
        m_view.getTableViewer().refresh();
    }

}
