package com.talbetia.explorer.server.view.actions;

import com.talbetia.explorer.server.ExplorerServerContentProvider;

import org.knime.workbench.explorer.view.ContentDelegator;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.ExplorerAction;

/**
 *
 * Action in explorer view to trigger the "logout from server" function.
 *
 */
public class ExplorerServerLogoutAction extends ExplorerAction {
    private final ExplorerServerContentProvider m_provider;

    /**
     * @param viewer the explorer view to manipulate
     * @param provider the provider in question
     */
    public ExplorerServerLogoutAction(final ExplorerView viewer,
            final ExplorerServerContentProvider provider) {
        super(viewer, "Logout");
        m_provider = provider;
    }

    /** {@inheritDoc} */
    @Override
    public String getId() {
        return ID;
    }

    /** ID used to register this action. */
    public static final String ID = "org.knime.explorer.server.action.logout";

    /** {@inheritDoc} */
    @Override
    public void run() {
        m_provider.disconnect();
        // The tree node is looked up by mount ID so the view shows the disconnected state.
        getViewer().refresh(
                ContentDelegator.getTreeObjectFor(m_provider.getMountID()));
    }
}
