/*
 * Lets a user view and edit a server item's WorkflowPermission, filling the checkboxes and fields
 * inherited from AbstractPermissionsDialog. A background thread started by the constructor decides
 * whether editing is allowed, loads the item's permissions and climbs the parents to the nearest
 * one that does not inherit. For an inheriting item it replaces the loaded object with the owner
 * name plus that ancestor's rights, then calls permissionsFetched on the UI thread.
 * displayPermissions copies the object into the widgets and into working group and user lists.
 * okPressed rebuilds the object for getWorkflowPermission, and cancelBackgroundWork interrupts the
 * loader.
 */
package com.talbetia.explorer.server.internal.dialogs;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.Permission.Right;
import com.talbetia.enterprise.client.api.ServerFeatures;
import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.explorer.server.ServerExplorerFileStore;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog to edit the permissions of an item on the KNIME server.
 */
public class ServerItemPermissionsDialog extends AbstractPermissionsDialog {
    private final ServerExplorerFileStore m_fs;
    /**
     * Working group list, rebuilt by each displayPermissions call and replaced by the sub-dialog's
     * result; it stays null before the first display, which okPressed allows for.
     */
    private List<Permission> m_groupRights;
    /**
     * Written by the loader thread, the inheritance listener and okPressed; null until loaded.
     */
    private WorkflowPermission m_workflowPermission;
    private final Thread m_fetchingThread;
    /**
     * User permissions, kept the same way as m_groupRights.
     */
    private List<Permission> m_userRights;

    /**
     * Creates a new ServerItemPermissionsDialog.
     *
     * @param parentShell parent shell
     * @param serverItem Server item for which the permissions are to be edited.
     * @param readOnly <code>true</code> if the dialog is to be read-only
     */
    public ServerItemPermissionsDialog(final Shell parentShell, final ServerExplorerFileStore serverItem,
        final boolean readOnly) {
        super(parentShell, serverItem);
        m_fs = serverItem;
        // Set on the caller's thread; m_allowEdit and the ancestor name are set later by the
        // loader.
        m_isAdmin = m_fs.isAdmin();
        // fetch the permissions in the background
        m_fetchingThread = new Thread(() -> fetchPermissions(readOnly));
        m_fetchingThread.start();
    }

    private void fetchPermissions(final boolean readOnly) {
        // Decided before any permissions are loaded, by asking the store; a read-only dialog never
        // allows edits.
        m_allowEdit = !readOnly && (m_fs.canChangePermissions());
        m_workflowPermission = m_fs.getPermissions();

        ServerExplorerFileStore parentWithRealPermissions = m_fs.getParent();
        // A parentless item starts the search from itself.
        if (parentWithRealPermissions == null) {
            parentWithRealPermissions = m_fs;
        }
        // Thread.interrupted also clears the flag; returning here means permissionsFetched is not
        // called.
        if (Thread.interrupted()) {
            return;
        }

        WorkflowPermission perm = parentWithRealPermissions.getPermissions();
        // Climbs while the current ancestor inherits, and stops at the topmost item.
        while (perm.isInheritPermissions()) {
            if (Thread.interrupted()) {
                return;
            }
            // Trace for /a/b/c where /a/b inherits and /a does not: the loop moves to /a and stops
            // there. When all ancestors inherit, the root's null parent ends the loop.
            ServerExplorerFileStore next = parentWithRealPermissions.getParent();
            if (next == null) {
                break;
            }
            parentWithRealPermissions = next;
            perm = parentWithRealPermissions.getPermissions();
        }
        m_ancestorWithOriginalPermissions = parentWithRealPermissions.getFullName();
        // An inheriting item is shown with the rights of the ancestor found above, under an owner
        // name taken from a second getPermissions call. The inherit flag is set again on the new
        // object.
        if (m_workflowPermission.isInheritPermissions()) {
            m_workflowPermission = new WorkflowPermission(m_fs.getPermissions().getOwnerName(), perm);
            m_workflowPermission.setInheritPermissions(true);
        }
        // syncExec blocks until the UI thread has handled the update; it skips it once the dialog is closed.
        Display.getDefault().syncExec(() -> {
            if (getShell() != null && !getShell().isDisposed()) {
                permissionsFetched();
            }
        });
    }

    /**
     * @return the permissions set up in the dialog, null if the permissions were not returned by the server yet
     */
    public WorkflowPermission getWorkflowPermission() {
        // After OK this is the object okPressed built, not the one from the server.
        return m_workflowPermission;
    }

    /** {@inheritDoc} */
    @Override
    protected void displayPermissions() {
        // Nothing to show until the loader finishes.
        if (m_workflowPermission == null) {
            return;
        }
        // Fresh lists on each call, so edits made in the group sub-dialog are dropped when the
        // inheritance toggle redisplays.
        m_groupRights = new ArrayList<>();
        m_userRights = new ArrayList<>();

        m_oRbox.setSelection(m_workflowPermission.getOwnerPermissions().can(Right.READ));
        m_oWbox.setSelection(m_workflowPermission.getOwnerPermissions().can(Right.WRITE));
        m_oXbox.setSelection(m_workflowPermission.getOwnerPermissions().can(Right.EXECUTE));

        m_groupRights.addAll(m_workflowPermission.getGroupPermissions());
        m_userRights.addAll(m_workflowPermission.getUserPermissions());
        m_wRbox.setSelection(m_workflowPermission.getWorldPermissions().can(Right.READ));
        m_wWbox.setSelection(m_workflowPermission.getWorldPermissions().can(Right.WRITE));
        m_wXbox.setSelection(m_workflowPermission.getWorldPermissions().can(Right.EXECUTE));
    }

    /** Creates a permission object depending on the buttons at world. */
    private Permission createWorldPermission() {
        // Order is READ, WRITE, EXECUTE. R and X ticked give [READ, EXECUTE], and none ticked give
        // an empty list.
        final ArrayList<Right> rights = new ArrayList<Right>();
        if (m_wRbox.getSelection()) {
            rights.add(Right.READ);
        }
        if (m_wWbox.getSelection()) {
            rights.add(Right.WRITE);
        }
        if (m_wXbox.getSelection()) {
            rights.add(Right.EXECUTE);
        }

        return new Permission("<world>", rights);
    }

    /** Creates a permission object depending on the buttons at owner. */
    private Permission createOwnerPermission() {
        final ArrayList<Right> rights = new ArrayList<Right>();
        if (m_oRbox.getSelection()) {
            rights.add(Right.READ);
        }
        if (m_oWbox.getSelection()) {
            rights.add(Right.WRITE);
        }
        if (m_oXbox.getSelection()) {
            rights.add(Right.EXECUTE);
        }

        // The name comes from the owner field, so a renamed owner is carried over.
        return new Permission(m_ownerName.getText(), rights);
    }

    /** {@inheritDoc} */
    @Override
    protected void okPressed() {
        // read the user preferences from dialog
        m_applyRecursively = m_applyRecursivelyButton != null && m_applyRecursivelyButton.getSelection();
        // Taken from the checkbox alone, with no admin or name-change test.
        m_recChangeOwner = m_recChangeOwnerButton != null && m_recChangeOwnerButton.getSelection();

        // create the permissions object
        m_workflowPermission = new WorkflowPermission(m_ownerName.getText());
        // With inheritance ticked, only the owner name and the flag are set, and no rights are set
        // here.
        if (m_inheritPermissions.getSelection()) {
            m_workflowPermission.setInheritPermissions(true);
        } else {
            m_workflowPermission.setOwnerPermissions(createOwnerPermission());
            // The lists are null if displayPermissions never ran, and are skipped then.
            if (m_groupRights != null) {
                m_workflowPermission.setGroupPermissions(m_groupRights);
            }
            if (m_userRights != null) {
                m_workflowPermission.setUserPermissions(m_userRights);
            }
            m_workflowPermission.setWorldPermissions(createWorldPermission());
        }

        // m_workflowPermission is replaced first, so getWorkflowPermission returns the edited
        // state after close.
        super.okPressed();
    }

    /** {@inheritDoc} */
    @Override
    protected String getOwner() {
        return m_workflowPermission == null ? "??" : m_workflowPermission.getOwnerName();
    }

    /** {@inheritDoc} */
    @Override
    protected Listener getInheritanceChangedListener() {
        return new Listener() {
            @Override
            public void handleEvent(final Event event) {
                // Input fields are refreshed before the shown permissions change.
                updateInputFields();
                if (m_inheritPermissions.getSelection()) {
                    // Ticking shows the direct parent's permissions under the owner name in the
                    // field, not those of the ancestor found by the loader.
                    m_workflowPermission =
                        new WorkflowPermission(m_ownerName.getText(), m_fs.getParent().getPermissions());
                } else {
                    // Unticking reloads the item's own permissions from the server, losing unsaved
                    // edits.
                    m_workflowPermission = m_fs.getPermissions();
                }
                displayPermissions();
            }
        };
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isInheritedPermissions() {
        // False while nothing is loaded.
        if (m_workflowPermission != null && m_workflowPermission.isInheritPermissions()) {
            return true;
        }

        return false;
    }

    /** {@inheritDoc} */
    @Override
    protected Listener getGroupPermissionsListener() {
        return new Listener() {
            @Override
            public void handleEvent(final Event event) {
                // Editable only when editing is allowed and inheritance is off; the last argument
                // below is false for scheduled flows.
                final boolean enable = m_allowEdit && (!m_inheritPermissions.getSelection());
                final ServerFeatures features = m_fs.getServerFeatures();
                final GroupPermissionDialog dlg = new GroupPermissionDialog(getParentShell(), m_groupRights,
                    m_userRights, enable, features.supportsUserPermissions(), features.serverVersion(),
                    !m_fs.fetchInfo().isScheduledFlow());
                if (dlg.open() == Window.OK) {
                    // Copies of the sub-dialog's results replace the working lists; on cancel the
                    // old ones stay.
                    m_groupRights = new ArrayList<>(dlg.getGroupPermissions());
                    m_userRights = new ArrayList<>(dlg.getUserPermissions());
                }
            }
        };
    }

    @Override
    protected void cancelBackgroundWork() {
        // The loader sees the interrupt at its next Thread.interrupted check and returns without
        // calling permissionsFetched.
        m_fetchingThread.interrupt();
    }
}
