/*
 * Toolbar or menu action for the recycle bin view that opens a dialog listing a deleted workflow
 * group's content, but only when exactly one item is selected and that item's main item is a
 * workflow group.
 */
package com.talbetia.explorer.server.internal.views.recylebin;

import com.talbetia.enterprise.client.api.serveritem.RecycleBinItem;
import com.talbetia.enterprise.client.api.serveritem.WorkflowGroupItem;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Shell;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.core.util.ImageRepository.SharedImages;

public class ShowGroupContentAction extends Action {

    private RecycleBinView m_view;

    /**
     * @param m_view the there shown recycle bin view
     */
    public ShowGroupContentAction(final RecycleBinView m_view) {
        this.m_view = m_view;
        setDescription("Show group content");
        setImageDescriptor(ImageRepository.getImageDescriptor(SharedImages.WorkflowGroup));
        setToolTipText(getDescription());
    }


    /**
     * {@inheritDoc}
     */
    public void run() {
        List<RecycleBinItem> items = m_view.getSelectedItems();

        if (items.size() == 1) {
            RecycleBinItem item = items.get(0);

            // The type check runs on the main item resolved by RecycleBinUtil, yet the dialog
            // receives the selected recycle bin item itself; selections of zero, several or
            // non-group items do nothing.
            if (RecycleBinUtil.getMainItem(item).getType().equals(WorkflowGroupItem.TYPE)) {
                Shell shell = m_view.getSite().getShell();
                new GroupContentDialog(shell, item).open();
            }

        }
    }

}
