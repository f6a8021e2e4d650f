/*
 * Adds an explorer action that opens a MetaInfoDialog for a single selected server item. It is
 * enabled only when exactly one item is selected, that item is a ServerExplorerFileStore, and its
 * fetched info marks it as a workflow or workflow group. run reads the selection through
 * DragAndDropUtils and repeats the single-item and type checks. It then opens the dialog for that
 * item.
 */
package com.talbetia.explorer.server.view.actions;

import com.talbetia.explorer.server.ServerExplorerFileInfo;
import com.talbetia.explorer.server.ServerExplorerFileStore;
import com.talbetia.explorer.server.dialogs.MetaInfoDialog;

import java.util.List;

import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.core.util.ImageRepository.SharedImages;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.ExplorerAction;
import org.knime.workbench.explorer.view.dnd.DragAndDropUtils;

/**
 * An action that opens the {@link MetaInfoDialog} for the given
 * {@link ServerExplorerFileStore}.
 */
public class OpenMetaInfoAction extends ExplorerAction {

    private static final String ID =
            "com.talbetia.explorer.server.OpenMetaInfo";

    /**
     *
     * @param viewer the explorer view to manipulate
     * @param provider the provider
     */
    public OpenMetaInfoAction(final ExplorerView viewer, final AbstractContentProvider provider) {
        super(viewer, "Show Meta Information");
        setImageDescriptor(ImageRepository
                .getImageDescriptor(SharedImages.ServerEditMetaInfo));
    }

    /** {@inheritDoc} */
    @Override
    public String getId() {
        return ID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEnabled() {
        List<AbstractExplorerFileStore> selFiles = getAllSelectedFiles();
        // A null list, zero or several items, or an item of another store type all disable the
        // action.
        if (selFiles == null || selFiles.size() != 1
                || !(selFiles.get(0) instanceof ServerExplorerFileStore)) {
            return false;
        }
        ServerExplorerFileStore selFile =
                (ServerExplorerFileStore)selFiles.get(0);
        // The info from fetchInfo_2 decides; an item that is neither a workflow nor a workflow
        // group leaves the action disabled.
        ServerExplorerFileInfo info = selFile.fetchInfo_2();
        return info.isWorkflow() || info.isWorkflowGroup();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        List<AbstractExplorerFileStore> selFiles =
                DragAndDropUtils.getExplorerFileStores(getSelection());
        // The guard is repeated because run reads the selection through a different helper; unlike
        // isEnabled, it does not recheck the workflow or group kind.
        if (selFiles == null || selFiles.size() != 1
            || !(selFiles.get(0) instanceof ServerExplorerFileStore)) {
            return;
        }
        ServerExplorerFileStore selFile =
                (ServerExplorerFileStore)selFiles.get(0);
        // The dialog is opened on the view's parent shell, and the return value of open() is not
        // used.
        MetaInfoDialog mid = new MetaInfoDialog(getParentShell(), selFile);
        mid.open();
    }

}
