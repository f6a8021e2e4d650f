package com.talbetia.explorer.server.internal.view.actions;

import com.talbetia.explorer.server.ExplorerServerContentProvider;

import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.ExplorerAction;

/**
 * Context menu action for the Explorer to start the login to the appropriate
 * server.
 *
 */
@SuppressWarnings("serial")
public class ExplorerServerLoginAction extends ExplorerAction {

    private final ExplorerServerContentProvider m_provider;

    private final String m_mountID; // a unique name used as display name

    /**
     * Unique identifier of this action.
     */
    public static final String ID = "org.knime.explorer.server.action.login";

    /**
     * @param viewer The underlying workbench.
     * @param serverProvider The provider backing content of this mount point.
     * @param mountID unique name of this view (for display only)
     */
    public ExplorerServerLoginAction(final ExplorerView viewer,
            final ExplorerServerContentProvider serverProvider, final String mountID) {
        super(viewer, serverProvider.getLoginActionMessage());
        m_provider = serverProvider;
        m_mountID = mountID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getId() {
        return ID;
    }

    /**
     * Starts connect.
     * @see ExplorerServerContentProvider#connect()
     * {@inheritDoc}
     */
    @Override
    public void run() {
        m_provider.connect();
    }

    /**
     * Only enabled if we have only files from within one mount point selected.
     * {@inheritDoc}
     */
    @Override
    public boolean isEnabled() {
        // The keys are mount points, so this is true only when the selection spans exactly one
        // mount point, regardless of how many files.
        if (getSelectedFiles().keySet().size() != 1) {
            return false;
        }
        return true;
    }

}
