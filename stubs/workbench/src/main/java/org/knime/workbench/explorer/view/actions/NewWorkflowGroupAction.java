// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.view.actions;

import java.util.List;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.ExplorerFileSystem;
import org.knime.workbench.explorer.view.ExplorerView;

/**
 * Creates a workflow group in the selected group (or in the group of the selected item).
 */
public class NewWorkflowGroupAction extends ExplorerAction {

    /** The ID of the action. */
    public static final String ID = "org.knime.explorer.view.actions.newgroup";

    private static final NodeLogger LOGGER = NodeLogger.getLogger(NewWorkflowGroupAction.class);

    /** @param view the explorer view */
    public NewWorkflowGroupAction(final ExplorerView view) {
        super(view, "New Workflow Group...");
        setId(ID);
    }

    private AbstractExplorerFileStore getTarget() {
        List<AbstractExplorerFileStore> files = getAllSelectedFiles();
        if (files.size() != 1) {
            return null;
        }
        AbstractExplorerFileStore f = files.get(0);
        return AbstractExplorerFileStore.isWorkflowGroup(f) ? f : f.getParent();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEnabled() {
        AbstractExplorerFileStore target = getTarget();
        return !isRO() && (target != null) && AbstractExplorerFileStore.isWorkflowGroup(target)
            && target.fetchInfo().isModifiable();
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        AbstractExplorerFileStore target = getTarget();
        if (target == null) {
            return;
        }
        InputDialog dlg = new InputDialog(getParentShell(), "New Workflow Group",
            "Enter the name of the new workflow group in " + target.getMountIDWithFullPath(), "", name -> {
                String err = ExplorerFileSystem.validateFilename(name);
                if ((err == null) && target.getChild(name).fetchInfo().exists()) {
                    err = "An item with this name already exists.";
                }
                return err;
            });
        if (dlg.open() != Window.OK) {
            return;
        }
        AbstractExplorerFileStore group = target.getChild(dlg.getValue());
        try {
            group.mkdir(EFS.NONE, null);
            LOGGER.debug("Created workflow group " + group.getMountIDWithFullPath());
        } catch (CoreException e) {
            LOGGER.error("Cannot create " + group.getMountIDWithFullPath() + ": " + e.getMessage(), e);
            MessageDialog.openError(getParentShell(), "New Workflow Group failed", e.getMessage());
        }
        target.refresh();
        if (getView() != null) {
            getView().setNextSelection(group);
        }
    }
}
