/*
 * Looks up the mounted example-server content provider, logs it in, and then expands that mount's
 * root node by one level in each explorer view open on the active workbench page.
 */
package com.talbetia.explorer.server;

import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.PlatformUI;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.ContentDelegator;
import org.knime.workbench.explorer.view.ExplorerView;

/**
 * Action that logs into the KNIME Example server.
 *
 */
public class ExampleServerLoginAction extends Action {

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        ExampleServerContentProvider exampleProvider = null;
        String exampleMountId = null;
        // Scans the mount table and keeps the first example-server provider the iteration yields,
        // together with its mount ID; the mount ID is needed later to find the tree root to
        // expand.
        for (Map.Entry<String, AbstractContentProvider> e : ExplorerMountTable.getMountedContent().entrySet()) {
            if (e.getValue() instanceof ExampleServerContentProvider) {
                exampleProvider = (ExampleServerContentProvider) e.getValue();
                exampleMountId = e.getKey();
                break;
            }
        }
        // If no example server is mounted, the action does nothing.
        if (exampleProvider != null) {
            exampleProvider.login();
            for (IViewReference ref : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
                    .getViewReferences()) {
                if ("org.knime.workbench.explorer.view".equals(ref.getId())) {
                    ExplorerView view = (ExplorerView)ref.getPart(true);
                    AbstractContentProvider root = ContentDelegator.getTreeObjectFor(exampleMountId);
                    view.getViewer().expandToLevel(root, 1);
                }
            }
        }
    }
}
