package com.talbetia.explorer.server.view.actions;

import com.talbetia.explorer.server.ExplorerServerContentProvider;

import org.knime.workbench.explorer.view.ContentDelegator;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.ExplorerAction;

/**
 *
 * Action in explorer view to trigger the "login to server" function.
 *
 */
public class ExplorerServerLoginAction extends ExplorerAction {
    private final ExplorerServerContentProvider m_provider;
    private final String m_mountID;

    /**
     * @param viewer the explorer view to manipulate
     * @param serverProvider the provider in question
     * @param mountID the mount ID
     */
    public ExplorerServerLoginAction(final ExplorerView viewer,
            final ExplorerServerContentProvider serverProvider,
            final String mountID) {
        super(viewer, "Login");
        m_provider = serverProvider;
        m_mountID = mountID;
    }

    /** {@inheritDoc} */
    @Override
    public String getId() {
        return ID;
    }

    /** ID used to register this action. */
    public static final String ID = "org.knime.explorer.server.action.login";

    /** {@inheritDoc} */
    @Override
    public void run() {
        m_provider.login();
        // This Runnable is called directly, not on a new thread, so the two-second sleep blocks
        // the caller before the refresh.
        new Runnable() {
            @Override
            public void run() {
                try {
                    // wait a moment before refreshing the view
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    // ignore thread interruption
                }
                getViewer().refresh(
                        ContentDelegator.getTreeObjectFor(m_mountID));
            }
        }.run();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEnabled() {
        // Enabled only when the selection belongs to exactly one content provider; the number of
        // selected files does not matter.
        if (getSelectedFiles().keySet().size() == 1) {
            return true;
        }
        return false;
    }

}
