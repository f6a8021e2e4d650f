/*
 * Offers to log out from one authenticated server when several server connections exist. The
 * constructor picks the first mounted server content provider whose remote file system is
 * authenticated, and that choice stays fixed for the life of the action. isEnabled depends only on
 * that choice, and run asks for confirmation before disconnecting that provider and refreshing it
 * in the view.
 */
package com.talbetia.explorer.server.internal.view.actions;

import com.talbetia.enterprise.client.filesystem.RemoteFileSystem;
import com.talbetia.explorer.server.ExplorerServerContentProvider;

import org.eclipse.jface.dialogs.MessageDialog;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.ExplorerAction;

/**
 * An action to disconnect from a server, in case there are several connections.
 *
 */
@SuppressWarnings("serial")
public class ExplorerServerDisconnectOtherServerAction extends ExplorerAction {

    private final ExplorerServerContentProvider m_otherServer;

    /**
     * Unique identifier for this action.
     */
    public static final String ID = "org.knime.explorer.server.action.message";

    /**
     * @param viewer Underlying view - where the selection is obtained from.
     */
    public ExplorerServerDisconnectOtherServerAction(final ExplorerView viewer) {
        super(viewer, "Logout from other servers");
        ExplorerServerContentProvider otherServer = null;
        // Searched once here, so connections opened or closed later do not change m_otherServer.
        for (final AbstractContentProvider cp : ExplorerMountTable.getMountedContent().values()) {
            if (!(cp instanceof ExplorerServerContentProvider)) {
                continue;
            }
            final ExplorerServerContentProvider p = (ExplorerServerContentProvider)cp;
            final RemoteFileSystem otherFS = p.getRemoteFileSystem();
            // Stops at the first authenticated server in the mount table's iteration order.
            if (otherFS.isAuthenticated()) {
                otherServer = p;
                break;
            }
        }
        m_otherServer = otherServer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getId() {
        return ID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEnabled() {
        if (m_otherServer != null) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        StringBuilder str = new StringBuilder();
        str.append("Do you want to disconnect from this server now?");
        // The dialog names the mount ID, user and host so the user can see which connection will
        // be closed.
        str.append("\n\tMount ID: ").append(m_otherServer.getMountID());
        str.append("\n\tUser name: ").append(m_otherServer.getUser());
        str.append("\n\tHost name: ").append(m_otherServer.getHost());
        str.append("\n\nClick 'OK' to logout now.");

        boolean ok = MessageDialog.openConfirm(getParentShell(), "Confirm Logout", str.toString());
        if (ok) {
            m_otherServer.disconnect();
            // Refreshes that provider's subtree with label updates so the view shows the
            // logged-out state.
            getViewer().refresh(m_otherServer, true /* update labels */);
        }
    }

}
