/*
 * Opens a dialog showing the meta information of one selected server workflow or workflow group.
 * isEnabled and run both require exactly one selected item that is a RemoteExplorerFileStore, but
 * they read the selection in different ways. isEnabled uses getAllSelectedFiles and also checks
 * the item type and the reserved flag. run converts the raw selection with DragAndDropUtils and
 * checks only the count and the store type.
 */
package com.talbetia.explorer.server.internal.view.actions;

import com.talbetia.explorer.server.internal.dialogs.MetaInfoDialog;

import java.util.List;

import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.core.util.ImageRepository.SharedImages;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileInfo;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.ExplorerAction;
import org.knime.workbench.explorer.view.dnd.DragAndDropUtils;

/**
 * Context menu action for the Explorer to edit meta information.
 */
@SuppressWarnings("serial")
public class OpenMetaInfoAction extends ExplorerAction {

    /**
     * Unique identifier of this action.
     */
    private static final String ID = "com.talbetia.explorer.server.OpenMetaInfo";

    /**
     * @param viewer
     * @param provider
     */
    public OpenMetaInfoAction(final ExplorerView viewer, final AbstractContentProvider provider) {
        super(viewer, "Show Meta Information");
        setImageDescriptor(ImageRepository.getImageDescriptor(SharedImages.ServerEditMetaInfo));

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getId() {
        return ID;
    }

    /**
     * @see org.knime.workbench.explorer.view.actions.ExplorerAction#isEnabled()
     */
    @Override
    public boolean isEnabled() {
        List<AbstractExplorerFileStore> selFiles =
                getAllSelectedFiles();
        // A null list, more than one item or a non-remote store disables the action.
        if (selFiles != null && selFiles.size() == 1
                && selFiles.get(0) instanceof RemoteExplorerFileStore) {
            RemoteExplorerFileStore selFile = (RemoteExplorerFileStore)selFiles.get(0);
            RemoteExplorerFileInfo info =
                selFile.fetchInfo();
            // Only workflows and workflow groups qualify, and reserved system items never do.
            if (!(info.isWorkflow() || info.isWorkflowGroup())
                    || info.isReservedSystemItem()) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        List<AbstractExplorerFileStore> selFiles =
                DragAndDropUtils
                        .getExplorerFileStores(getSelection());
        // The same count and type check guards the cast below; if it fails, run does nothing.
        if (selFiles != null && selFiles.size() == 1
                && selFiles.get(0) instanceof RemoteExplorerFileStore) {
            RemoteExplorerFileStore selFile = (RemoteExplorerFileStore)selFiles.get(0);
            MetaInfoDialog mid = new MetaInfoDialog(getParentShell(), selFile);
            mid.open();
        }
    }
}
