/*
 * Opens a dialog listing the content of a recycle bin entry, but only when exactly one entry is
 * selected and its main item is a workflow group. In every other case running the action does
 * nothing.
 */
package com.talbetia.explorer.server.views.recylebin;

import com.talbetia.enterprise.client.api.serveritem.RecycleBinItem;
import com.talbetia.enterprise.client.api.serveritem.WorkflowGroupItem;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.knime.workbench.core.util.ImageRepository;

/**
 * Action to show the content of a selected recycle bin group.
 *
 */
public class ShowGroupContentAction extends Action {

    private RecycleBinView m_view;

    /**
     * Creates a new show group content action.
     *
     * @param view the view
     */
    public ShowGroupContentAction(final RecycleBinView view) {
        m_view = view;
        this.setDescription("Show group content");
        this.setImageDescriptor(ImageRepository.getImageDescriptor(ImageRepository.SharedImages.WorkflowGroup));
        this.setToolTipText(this.getDescription());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        List<RecycleBinItem> items = m_view.getSelectedItems();
        if (items.size() == 1) {
            RecycleBinItem item = items.get(0);
            if (RecycleBinUtil.getMainItem(item).getType().equals(WorkflowGroupItem.TYPE)) {
                // The dialog receives the whole recycle bin entry, while the type test above looks
                // only at its main item.
                GroupContentDialog dialog = new GroupContentDialog(m_view.getSite().getShell(), item);
                dialog.open();
            }
        }
    }

}
