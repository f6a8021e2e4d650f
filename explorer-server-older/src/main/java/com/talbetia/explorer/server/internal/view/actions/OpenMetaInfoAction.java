/*
 * Opens a meta information dialog for one server workflow or workflow group chosen in the
 * explorer. isEnabled reads the selection through getAllSelectedFiles and accepts exactly one
 * ServerExplorerFileStore whose fetched info reports a workflow or a workflow group. run reads the
 * selection again through DragAndDropUtils and opens MetaInfoDialog on the parent shell if it
 * again holds a single server file store. run checks only the count and the type, not the workflow
 * or group kind that isEnabled tests.
 */
package com.talbetia.explorer.server.internal.view.actions;

import com.talbetia.explorer.server.ServerExplorerFileInfo;
import com.talbetia.explorer.server.ServerExplorerFileStore;
import com.talbetia.explorer.server.internal.dialogs.MetaInfoDialog;

import java.util.List;

import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.ExplorerAction;
import org.knime.workbench.explorer.view.dnd.DragAndDropUtils;

/**
 * Opens the meta information dialog for a selected server workflow or
 * workflow group.
 */
public class OpenMetaInfoAction extends ExplorerAction {

    private static final String ID = "com.talbetia.explorer.server.OpenMetaInfo";

    /**
     * @param viewer the explorer view providing the selection
     * @param provider the content provider (not used)
     */
    public OpenMetaInfoAction(final ExplorerView viewer,
            final AbstractContentProvider provider) {
        // The provider argument is neither stored nor passed on; only the view and the label reach
        // the superclass.
        super(viewer, "Show Meta Information");
        setImageDescriptor(ImageRepository
                .getImageDescriptor(ImageRepository.SharedImages.ServerEditMetaInfo));
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public boolean isEnabled() {
        List<AbstractExplorerFileStore> selFiles = getAllSelectedFiles();
        // A null selection and a multi-item selection both disable the action, and the instanceof
        // test guards the cast below.
        if ((selFiles != null) && (selFiles.size() == 1)
                && (selFiles.get(0) instanceof ServerExplorerFileStore)) {
            ServerExplorerFileStore selFile =
                (ServerExplorerFileStore)selFiles.get(0);
            // The cast depends on fetchInfo of a ServerExplorerFileStore returning a
            // ServerExplorerFileInfo; any other info type would raise a ClassCastException here.
            ServerExplorerFileInfo info =
                (ServerExplorerFileInfo)selFile.fetchInfo();
            if (!info.isWorkflow() && !info.isWorkflowGroup()) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public void run() {
        // This reads the selection through DragAndDropUtils, not through getAllSelectedFiles as
        // isEnabled does.
        List<AbstractExplorerFileStore> selFiles =
            DragAndDropUtils.getExplorerFileStores(getSelection());
        if ((selFiles != null) && (selFiles.size() == 1)
                && (selFiles.get(0) instanceof ServerExplorerFileStore)) {
            ServerExplorerFileStore selFile =
                (ServerExplorerFileStore)selFiles.get(0);
            MetaInfoDialog mid =
                new MetaInfoDialog(getParentShell(), selFile);
            mid.open();
        }
    }
}
