package com.talbetia.explorer.server.internal.view.actions.rest;

import com.talbetia.explorer.server.internal.dialogs.CreateSpaceDialog;
import com.talbetia.explorer.server.rest.RestServerExplorerFileStore;

import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.core.util.ImageRepository.SharedImages;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.MessageFileStore;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.ExplorerAction;
import org.knime.workbench.explorer.view.dnd.DragAndDropUtils;

/**
 * Create a space on the Hub.
 */
public class CreateSpaceAction extends ExplorerAction {

    /** The action ID. */
    public static final String ACTION_ID = "com.talbetia.explorer.server.view.actions.rest.createSpaceAction";

    /** The icon. */
    private static final ImageDescriptor ICON
        = ImageRepository.getIconDescriptor(SharedImages.HubSpacePublic);

    /** Constructor.
     * @param parentViewer to reference to the explorer view calling this action
     */
    public CreateSpaceAction(final ExplorerView parentViewer) {
        super(parentViewer, "Create new Space...");
        setImageDescriptor(ICON);
    }

    @Override
    public String getId() {
        return ACTION_ID;
    }

    @Override
    public void run() {
        // Only the first selected item is used; isEnabled guarantees exactly one is selected.
        run(DragAndDropUtils.getExplorerFileStores(getSelection()).get(0));
    }

    private static void run(final AbstractExplorerFileStore selection) {
        // in case the item selected is not a fileStore for
        // an existing item (like "connecting" for server)
        // we need an existing item to be able to mount the
        // server and fetch the info on the mountID..
        AbstractExplorerFileStore tmpFS;
        // A message placeholder has no server item behind it, so the mount's root store stands in
        // to reach the server.
        if (selection instanceof MessageFileStore) {
            // that is safe..
            tmpFS = selection.getContentProvider().getRootStore();
        } else {
            tmpFS = selection;
        }
        // Anything other than a REST store cannot host a space, so the action quietly does
        // nothing.
        if (!(tmpFS instanceof RestServerExplorerFileStore)) {
            // should not happen
            return;
        }
        RestServerExplorerFileStore fileStore = (RestServerExplorerFileStore)tmpFS;
        Shell shell = Display.getDefault().getActiveShell();
        // The dialog starts with an empty space name for the user to fill in.
        CreateSpaceDialog spaceDialog = new CreateSpaceDialog(shell, fileStore, "");
        spaceDialog.open();
    }

    @Override
    public boolean isEnabled() {
        List<AbstractExplorerFileStore> selection = DragAndDropUtils.getExplorerFileStores(getSelection());
        // Exactly one item must be selected; the item type is not checked here but in run.
        if (selection.size() != 1) {
           return false;
        }
        return true;
    }


}
