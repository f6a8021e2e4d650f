/*
 * Adds an explorer action that logs out of a server connection that is currently authenticated.
 * The constructor picks the target once by scanning the mounted content for the first server
 * content provider whose file system reports being authenticated. That choice is kept for the
 * action's lifetime. isEnabled depends only on whether such a provider was found. run asks for
 * confirmation, showing mount ID, user and host, before disconnecting and refreshing that provider
 * in the view.
 */
package com.talbetia.explorer.server.view.actions;

import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;
import com.talbetia.explorer.server.ExplorerServerContentProvider;

import java.util.Collection;

import org.eclipse.jface.dialogs.MessageDialog;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.ExplorerAction;

/**
 * Action in explorer view to log out from another server that is currently
 * authenticated.
 */
public class ExplorerServerDisconnectOtherServerAction extends ExplorerAction {
    /**
     * Null when no authenticated server was mounted at construction; later logins or logouts do
     * not change it.
     */
    private final ExplorerServerContentProvider m_otherServer;

    /**
     * @param viewer the explorer view to manipulate
     *
     */
    public ExplorerServerDisconnectOtherServerAction(final ExplorerView viewer) {
        super(viewer, "Logout from other servers");
        ExplorerServerContentProvider otherServer = null;
        Collection<AbstractContentProvider> mountedContent = ExplorerMountTable
                .getMountedContent().values();
        // When several servers are authenticated, the iteration order of the mount table's values
        // decides which one is picked.
        for (AbstractContentProvider cp : mountedContent) {
            if (cp instanceof ExplorerServerContentProvider) {
                KnimeRemoteFileSystem otherFS =
                    ((ExplorerServerContentProvider)cp).getKnimeServerFileSystem();
                if (otherFS.isAuthenticated()) {
                    otherServer = (ExplorerServerContentProvider)cp;
                    break;
                }
            }
        }
        m_otherServer = otherServer;
    }

    /** {@inheritDoc} */
    @Override
    public String getId() {
        return ID;
    }

    /** ID used to register this action. */
    public static final String ID = "org.knime.explorer.server.action.message";

    /** {@inheritDoc} */
    @Override
    public boolean isEnabled() {
        if (m_otherServer != null) {
            return true;
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        StringBuilder message = new StringBuilder();
        message.append("Do you want to disconnect from this server now?");
        message.append("\n\tMount ID: " + m_otherServer.getMountID());
        message.append("\n\tUser name: " + m_otherServer.getUser());
        message.append("\n\tHost name: " + m_otherServer.getHost());
        message.append("\n\nClick 'OK' to logout now.");
        // Only a confirmed OK disconnects and then refreshes that server's node so the view
        // reflects the logout.
        boolean ok = MessageDialog.openConfirm(getParentShell(), "Confirm Logout", message.toString());
        if (ok) {
            m_otherServer.disconnect();
            getViewer().refresh(m_otherServer, true);
        }
    }
}
