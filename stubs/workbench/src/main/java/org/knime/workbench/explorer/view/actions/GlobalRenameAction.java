// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.view.actions;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.ExplorerFileSystem;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.ExplorerView;

/**
 * Renames the selected item (a move within its group).
 */
public class GlobalRenameAction extends ExplorerAction {

    /** The ID of the action. */
    public static final String ID = "org.knime.workbench.explorer.action.rename";

    private static final NodeLogger LOGGER = NodeLogger.getLogger(GlobalRenameAction.class);

    /** @param view the explorer view */
    public GlobalRenameAction(final ExplorerView view) {
        super(view, "Rename...");
        setId(ID);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEnabled() {
        List<AbstractExplorerFileStore> files = getAllSelectedFiles();
        if (isRO() || (files.size() != 1)) {
            return false;
        }
        AbstractExplorerFileStore f = files.get(0);
        return (f.getParent() != null) && f.fetchInfo().isModifiable() && !f.fetchInfo().isReservedSystemItem()
            && (!(f instanceof RemoteExplorerFileStore) || ((RemoteExplorerFileStore)f).canRename());
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        List<AbstractExplorerFileStore> files = getAllSelectedFiles();
        if (files.size() != 1) {
            return;
        }
        AbstractExplorerFileStore src = files.get(0);
        AbstractExplorerFileStore parent = src.getParent();
        if (parent == null) {
            return;
        }
        InputDialog dlg = new InputDialog(getParentShell(), "Rename", "Enter the new name of " + src.getName(),
            src.getName(), name -> {
                String err = ExplorerFileSystem.validateFilename(name);
                if ((err == null) && !name.equals(src.getName()) && parent.getChild(name).fetchInfo().exists()) {
                    err = "An item with this name already exists.";
                }
                return err;
            });
        if ((dlg.open() != Window.OK) || dlg.getValue().equals(src.getName())) {
            return;
        }
        AbstractContentProvider provider = src.getContentProvider();
        if ((provider != null) && AbstractExplorerFileStore.isWorkflow(src)) {
            AtomicBoolean ok = provider.confirmMove(getParentShell(), Collections.singletonList(src));
            if ((ok != null) && !ok.get()) {
                return;
            }
        }
        AbstractExplorerFileStore dest = parent.getChild(dlg.getValue());
        try {
            src.move(dest, EFS.NONE, null);
            LOGGER.debug("Renamed " + src.getMountIDWithFullPath() + " to " + dest.getName());
        } catch (CoreException e) {
            LOGGER.error("Cannot rename " + src.getMountIDWithFullPath() + ": " + e.getMessage(), e);
            MessageDialog.openError(getParentShell(), "Rename failed", e.getMessage());
        }
        parent.refresh();
        if (getView() != null) {
            getView().setNextSelection(dest);
        }
    }
}
