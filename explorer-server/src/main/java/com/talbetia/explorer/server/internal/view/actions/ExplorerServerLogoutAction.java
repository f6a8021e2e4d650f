package com.talbetia.explorer.server.internal.view.actions;

import com.talbetia.explorer.server.ExplorerServerContentProvider;

import org.knime.workbench.explorer.view.ContentDelegator;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.ExplorerAction;

/**
 * Action that logs out from a server.
 */
public class ExplorerServerLogoutAction extends ExplorerAction {

    private final ExplorerServerContentProvider m_provider;
    /**
     * Action ID for the Logout action.
     */
    public static final String ID = "org.knime.explorer.server.action.logout";

    /**
     * Creates a server logout action. If enabled it logs the user
     * out.
     * 
     * @param viewer the explorer view
     * @param provider then content provider to disconnect from
     */
    public ExplorerServerLogoutAction(final ExplorerView viewer, 
            final ExplorerServerContentProvider provider) {
        super(viewer, "Logout");
        m_provider = provider;
    }

    /**
     * {@inheritDoc}
     *
     * Factory methdod.
     */
    @Override
    public String getId() {
        return ID;
    }

    /**
     * {@inheritDoc}
     * 
     * Disconnects from the given knime server.
     */
    @Override
    public void run() {
       m_provider.disconnect();
       // The node is found through the provider's mount ID so only that server's subtree is
       // refreshed.
       getViewer().refresh(ContentDelegator.getTreeObjectFor(m_provider.getMountID()));
    }
}
