package com.talbetia.explorer.server.internal.view.actions;

import com.talbetia.explorer.server.ExplorerServerContentProvider;

import org.knime.workbench.explorer.view.ContentDelegator;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.ExplorerAction;

/** 
 * Click events are handled by KNIME explorer, which checks whether the current selection should allow for login. 
 * -> split into: {@link ExplorerServerLoginAction} and {@link ExplorerServerLogoutAction}. 
 * 
 */
public class ExplorerServerLoginAction extends ExplorerAction {
    
        private final ExplorerServerContentProvider m_provider;
        private final String m_mountID;
    /**
     * Action ID for the login action.
     */
    public static final String ID = "org.knime.explorer.server.action.login";
    /**
     * Creates a new server login action.
     * 
     * @param viewer the explorer view
     * @param serverProvider the sever provider to log in to
     * @param mountID the mount ID of the server 
     */
    public ExplorerServerLoginAction(final ExplorerView viewer, 
            final ExplorerServerContentProvider serverProvider, final String mountID) {
        super(viewer, "Login");
        m_provider = serverProvider;
        m_mountID = mountID;
    }

    /**
     * {@inheritDoc}
     *
     * Factory method.
     */
    @Override
    public String getId() {
    	return ID;
    }

    /**
     * {@inheritDoc}
     *
     * Opens a login-dialog and reconnects to the server.
     */
    @Override
    public void run() {
        m_provider.login();
        // The runnable is called directly with run(), so the two-second sleep happens on the
        // calling thread and not in the background.
        new Runnable() {
            
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ie) {
                }
                // The tree node is looked up by mount ID after the wait, so the refresh shows the
                // new login state.
                getViewer().refresh(ContentDelegator.getTreeObjectFor(m_mountID));
            }
        }.run();
      
    }

    /**
     * {@inheritDoc}
     *
     * This action is enabled whenever the selection belongs to exactly one content provider.
     */
    @Override
    public boolean isEnabled() {
        // Enabled only when the selection covers exactly one content provider; an empty selection
        // or one spanning several providers disables it.
        if (getSelectedFiles().keySet().size() == 1) {
            return true;
        } else {
            return false;
        }
        
    }
}
