// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.view.actions;

import java.util.List;
import java.util.Map;

import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.ExplorerView;

/**
 * Reloads the selected items (or all mount points if nothing is selected) and refreshes the tree.
 */
public class GlobalRefreshAction extends ExplorerAction {

    /** The ID of the action. */
    public static final String ID = "explorer.action.refresh";

    /** @param view the explorer view */
    public GlobalRefreshAction(final ExplorerView view) {
        super(view, "Refresh");
        setId(ID);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEnabled() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        Map<AbstractContentProvider, List<AbstractExplorerFileStore>> selected = getSelectedFiles();
        if (selected.isEmpty()) {
            ExplorerMountTable.getMountedContent().values().forEach(AbstractContentProvider::refresh);
        } else {
            selected.values().forEach(l -> l.forEach(AbstractExplorerFileStore::refresh));
        }
        refreshViewer();
    }
}
