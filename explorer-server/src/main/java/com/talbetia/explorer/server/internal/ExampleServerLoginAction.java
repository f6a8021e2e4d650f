/*
 * Finds the first mounted example-server provider, logs it in, then expands its tree node by one
 * level in each explorer view of the active workbench page. The mount-table lookup yields both the
 * provider and its mount ID, and the ID is later used to resolve the tree object to expand.
 */
package com.talbetia.explorer.server.internal;

import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.PlatformUI;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.ContentDelegator;
import org.knime.workbench.explorer.view.ExplorerView;

/**
 * Action that connects the user to the available example workflows offered on the public server.
 */
public class ExampleServerLoginAction extends Action {

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        ExampleServerContentProvider exampleProvider = null;
        String exampleMountId = null;
        // The loop stops at the first example provider found; if none is mounted, the action does
        // nothing.
        for (Map.Entry<String, AbstractContentProvider> e : ExplorerMountTable.getMountedContent().entrySet()) {
            if (e.getValue() instanceof ExampleServerContentProvider) {
                exampleProvider = (ExampleServerContentProvider)e.getValue();
                exampleMountId = e.getKey();
                break;
            }
        }
        if (exampleProvider != null) {
            // The result of this login is not checked, so the view expansion below still runs
            // after a failed login.
            exampleProvider.login();
            for (IViewReference ref : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
                .getViewReferences()) {
                if ("org.knime.workbench.explorer.view".equals(ref.getId())) { //$NON-NLS-1$
                    // Passing true to getPart restores the view part if it is not yet created, so
                    // the cast and the viewer call have a part to work on.
                    ExplorerView view = (ExplorerView)ref.getPart(true);
                    AbstractContentProvider root = ContentDelegator.getTreeObjectFor(exampleMountId);
                    view.getViewer().expandToLevel(root, 1);
                }
            }
        }
    }

}
