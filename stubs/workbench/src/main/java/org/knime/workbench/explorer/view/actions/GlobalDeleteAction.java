// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.view.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.DeletionConfirmationResult;
import org.knime.workbench.explorer.view.ExplorerJob;
import org.knime.workbench.explorer.view.ExplorerView;

/**
 * Deletes the selected items after the user confirmed it (through the items' content provider, or the explorer's
 * own question if the provider has none).
 */
public class GlobalDeleteAction extends ExplorerAction {

    /** The ID of the action. */
    public static final String ID = "org.knime.workbench.explorer.action.delete";

    private static final NodeLogger LOGGER = NodeLogger.getLogger(GlobalDeleteAction.class);

    /** @param view the explorer view */
    public GlobalDeleteAction(final ExplorerView view) {
        super(view, "Delete...");
        setId(ID);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEnabled() {
        List<AbstractExplorerFileStore> files = getAllSelectedFiles();
        if (isRO() || files.isEmpty()) {
            return false;
        }
        for (AbstractExplorerFileStore f : files) {
            if ((f.getParent() == null) || !f.fetchInfo().isModifiable() || f.fetchInfo().isReservedSystemItem()) {
                return false;
            }
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        Shell shell = getParentShell();
        for (Map.Entry<AbstractContentProvider, List<AbstractExplorerFileStore>> e : getSelectedFiles().entrySet()) {
            List<AbstractExplorerFileStore> toDel = topLevelOnly(e.getValue());
            if (toDel.isEmpty()) {
                continue;
            }
            List<AbstractExplorerFileStore> workflows = new ArrayList<>();
            for (AbstractExplorerFileStore f : toDel) {
                if (AbstractExplorerFileStore.isWorkflow(f)) {
                    workflows.add(f);
                }
            }
            DeletionConfirmationResult conf = e.getKey().confirmDeletion(shell, toDel, workflows);
            if (conf == null) {
                StringBuilder msg = new StringBuilder("Do you really want to delete the following items?\n");
                toDel.forEach(f -> msg.append("\n").append(f.getMountIDWithFullPath()));
                if (MessageDialog.openConfirm(shell, "Confirm Deletion", msg.toString())) {
                    schedule(e.getKey(), toDel, null); // the provider made no confirmation: none is handed on
                }
            } else if (conf.confirmed()) {
                schedule(e.getKey(), toDel, conf);
            }
        }
    }

    private void schedule(final AbstractContentProvider provider, final List<AbstractExplorerFileStore> toDel,
        final DeletionConfirmationResult conf) {
        new ExplorerJob("Deleting " + toDel.size() + " item(s) from " + provider.getMountID()) {
            @Override
            protected IStatus run(final IProgressMonitor monitor) {
                List<IStatus> errors = new ArrayList<>();
                for (AbstractExplorerFileStore f : toDel) {
                    try {
                        f.delete(conf, monitor);
                        LOGGER.debug("Deleted " + f.getMountIDWithFullPath());
                    } catch (CoreException ex) {
                        LOGGER.error("Cannot delete " + f.getMountIDWithFullPath() + ": " + ex.getMessage(), ex);
                        errors.add(ex.getStatus());
                    }
                    AbstractExplorerFileStore parent = f.getParent();
                    if (parent != null) {
                        parent.refresh();
                    }
                }
                provider.refresh();
                refreshViewer();
                if (errors.isEmpty()) {
                    return Status.OK_STATUS;
                }
                return (errors.size() == 1) ? errors.get(0) : new Status(IStatus.ERROR, "org.knime.workbench.explorer",
                    errors.size() + " items could not be deleted.");
            }
        }.schedule();
    }

    /**
     * @param stores items
     * @return the items that do not lie inside another of the items
     */
    static List<AbstractExplorerFileStore> topLevelOnly(final List<AbstractExplorerFileStore> stores) {
        List<AbstractExplorerFileStore> result = new ArrayList<>();
        for (AbstractExplorerFileStore s : stores) {
            boolean inside = false;
            for (AbstractExplorerFileStore o : stores) {
                if ((o != s) && s.getFullName().startsWith(o.getFullName().endsWith("/") ? o.getFullName()
                    : o.getFullName() + "/")) {
                    inside = true;
                }
            }
            if (!inside && (s.getParent() != null)) {
                result.add(s);
            }
        }
        return result;
    }
}
