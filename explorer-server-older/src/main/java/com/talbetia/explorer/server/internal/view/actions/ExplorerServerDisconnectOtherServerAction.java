/*
 * Offers to log out from one authenticated server mount. The constructor scans the mounted content
 * once and keeps the first server content provider whose file system reports being authenticated.
 * isEnabled depends only on that result, and run asks for confirmation before disconnecting that
 * provider. Because the choice is fixed at construction, this instance does not see logins or
 * logouts that happen later.
 */
package com.talbetia.explorer.server.internal.view.actions;

import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;
import com.talbetia.explorer.server.ExplorerServerContentProvider;

import org.eclipse.jface.dialogs.MessageDialog;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.ExplorerAction;

/** Action to log out from other connected servers.
 * 
 * 
 */
public class ExplorerServerDisconnectOtherServerAction extends ExplorerAction {
    
    /**
     * The server found at construction, or null when none was authenticated; run relies on
     * isEnabled having ruled out null.
     */
    private final ExplorerServerContentProvider m_otherServer;
    
    /**
     * Factor ID of this action.
     */
    public static final String ID = "org.knime.explorer.server.action.message"; 
    /**
     * Creates a new sever related action, which logs out from another server.
     * 
     * @param viewer the explorer view
     */
    public ExplorerServerDisconnectOtherServerAction(final ExplorerView viewer) {
        super(viewer, "Logout from other servers");
        
        ExplorerServerContentProvider otherServer = null;
        // Non-server providers are skipped, and the loop stops at the first authenticated server,
        // so when several are logged in only one is offered.
        for (AbstractContentProvider cp : ExplorerMountTable.getMountedContent().values()) {
            if (!(cp instanceof ExplorerServerContentProvider)) {
                continue;
            }
            
            KnimeRemoteFileSystem otherFS = ((ExplorerServerContentProvider)cp).getKnimeServerFileSystem();
            if (otherFS.isAuthenticated()) {
                otherServer = (ExplorerServerContentProvider)cp;
                break;   
            }
        }
        m_otherServer = otherServer;
            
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
     * Enabled if an authenticated server was found.
     */
    @Override
    public boolean isEnabled() {
        // True exactly when the constructor found an authenticated server.
        if (m_otherServer != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void run() {
        StringBuilder str = new StringBuilder();
        str.append("Do you want to disconnect from this server now?");
        str.append("\n\tMount ID: " + m_otherServer.getMountID());
        str.append("\n\tUser name: " + m_otherServer.getUser());
        str.append("\n\tHost name: " + m_otherServer.getHost());
        str.append("\n\nClick 'OK' to logout now.");
        // The confirmation shows the mount ID, user and host so the user can tell which server
        // will be logged out.
        boolean ok = MessageDialog.openConfirm(getParentShell(),
                "Confirm Logout",  str.toString());
        if (ok) {
            m_otherServer.disconnect();
            // The provider's subtree is refreshed so the view shows its logged-out state.
            getViewer().refresh(m_otherServer, true);
        }

    }
}
