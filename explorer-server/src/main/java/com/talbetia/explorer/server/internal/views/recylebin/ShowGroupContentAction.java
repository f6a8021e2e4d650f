/*
 * Shows the contents of a deleted workflow group in a dialog when exactly one recycle-bin entry is
 * selected and its main item is a group; any other selection does nothing. On a REST-backed file
 * system the entry's content is first fetched from the server by its ID, and that fetched item
 * replaces the selected one in the dialog.
 */
package com.talbetia.explorer.server.internal.views.recylebin;

import com.talbetia.enterprise.client.api.serveritem.RecycleBinItem;
import com.talbetia.enterprise.client.api.serveritem.WorkflowGroupItem;
import com.talbetia.enterprise.client.filesystem.RemoteFileSystem;
import com.talbetia.enterprise.client.rest.RestServerContent;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.core.util.ImageRepository.SharedImages;

/**
 * Opens a dialog for showing the contents of a group of items in the recycle
 * bin.
 * 
 */
public class ShowGroupContentAction extends Action {

    /**
     * View that supplies the selection, the server and the shell for the dialog.
     */
    private RecycleBinView m_view;

    /**
     * Creates a new action.
     * 
     * @param view the recycle bin view
     */
    public ShowGroupContentAction(final RecycleBinView view) {
        m_view = view;
        setDescription("Show group content");
        setImageDescriptor(ImageRepository
                .getImageDescriptor(SharedImages.WorkflowGroup));
        setToolTipText(getDescription());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        List<RecycleBinItem> items = m_view.getSelectedItems();
        if (items.size() == 1) {
            RecycleBinItem item = items.get(0);
            // The type test uses the entry's main item, compared against WorkflowGroupItem.TYPE.
            if (RecycleBinUtil.getMainItem(item).getType()
                    .equals(WorkflowGroupItem.TYPE)) {
                RemoteFileSystem filesystem =
                        m_view.getSelectedServer().getRemoteFileSystem();
                // Other file systems pass the selected entry as is; only REST content is reloaded,
                // using the ID's string form.
                if (filesystem instanceof RestServerContent) {
                    item =
                            ((RestServerContent)filesystem)
                            .getTrashItemContent(item.getId()
                                    .toString());
                }
                new GroupContentDialog(m_view.getSite().getShell(), item)
                        .open();
            }
        }
    }

}
