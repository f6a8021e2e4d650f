// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.view.actions;

import java.util.List;

import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.view.ExplorerView;

/**
 * Copies items into a workflow group.
 */
public class GlobalCopyAction extends AbstractCopyMoveAction {

    /**
     * @param view the explorer view
     * @param sources the items to copy
     * @param target the target workflow group
     */
    public GlobalCopyAction(final ExplorerView view, final List<AbstractExplorerFileStore> sources,
        final AbstractExplorerFileStore target) {
        super(view, "Copy", sources, target, false);
    }
}
