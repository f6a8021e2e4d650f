/*
 * Lets a user view and edit the REST permissions of one server repository item, filling the
 * checkboxes and fields inherited from AbstractPermissionsDialog. The constructor starts a
 * background thread. That thread loads the item's permissions, decides whether editing is allowed,
 * climbs the parents to the nearest one that does not inherit, and then calls permissionsFetched
 * on the UI thread. displayPermissions copies the loaded object into the owner and world
 * checkboxes and into working group and user lists, and the group listener replaces those lists
 * from a sub-dialog. okPressed builds a new object from the widgets for getPermissions to return,
 * and cancelBackgroundWork interrupts the loader.
 */
package com.talbetia.explorer.server.internal.dialogs;

import com.talbetia.enterprise.server.rest.api.KnimeRelations;
import com.talbetia.enterprise.server.rest.api.v4.repository.permissions.ent.Permission;
import com.talbetia.enterprise.server.rest.api.v4.repository.permissions.ent.Permission.Right;
import com.talbetia.enterprise.server.rest.api.v4.repository.permissions.ent.RepositoryItemPermissions;
import com.talbetia.enterprise.server.rest.api.v4.repository.permissions.ent.RepositoryItemPermissions.RepositoryItemPermissionsBuilder;
import com.talbetia.explorer.server.rest.RestServerExplorerFileStore;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.knime.core.util.Version;

/**
 * Dialog to edit the permissions of an item on the KNIME server. (REST version)
 */
public class RepositoryItemPermissionsDialog extends AbstractPermissionsDialog {

    private final RestServerExplorerFileStore m_fileStore;
    /**
     * Written by the loader thread, the inheritance listener and okPressed; it is null until the
     * server answers, which displayPermissions, getOwner and isInheritedPermissions check for.
     */
    private RepositoryItemPermissions m_permissions;
    /**
     * Working list of group permissions, rebuilt by each displayPermissions call and replaced by
     * the group sub-dialog's result; okPressed passes it to the builder.
     */
    private List<Permission> m_groupRights;
    private final Thread m_fetchingThread;
    /**
     * User permissions, kept the same way as m_groupRights.
     */
    private List<Permission> m_userRights;

    /**
     * Creates a new {@link RepositoryItemPermissionsDialog}.
     *
     * @param parentShell parent shell
     * @param serverItem Server item for which the permissions are to be edited.
     * @param readOnly <code>true</code> if the dialog is to be read-only
     */
    public RepositoryItemPermissionsDialog(final Shell parentShell, final RestServerExplorerFileStore serverItem,
        final boolean readOnly) {
        super(parentShell, serverItem);
        m_fileStore = serverItem;
        // Set on the caller's thread before the loader starts, unlike m_allowEdit and
        // m_ancestorWithOriginalPermissions, which the loader sets later.
        m_isAdmin = m_fileStore.getRemoteFileSystem().isAdmin();
        // fetch the permissions in the background
        m_fetchingThread = new Thread(() -> fetchPermissions(readOnly));
        m_fetchingThread.start();
    }

    private void fetchPermissions(final boolean readOnly) {
        m_permissions = m_fileStore.getPermissions();
        // Editing needs both a writable dialog and the CHANGE_PERMISSIONS control in the server's
        // reply for this item.
        m_allowEdit = !readOnly && m_permissions.getControls().containsKey(KnimeRelations.CHANGE_PERMISSIONS);
        RestServerExplorerFileStore parentStore = m_fileStore.getParent();
        // An item without a parent starts the search from itself.
        if (parentStore == null) {
            parentStore = m_fileStore;
        }
        // Thread.interrupted also clears the flag; returning here means permissionsFetched is not
        // called.
        if (Thread.interrupted()) {
            return;
        }
        RepositoryItemPermissions permissions = parentStore.getPermissions();
        RestServerExplorerFileStore tempParent = parentStore;
        // Climbs while the current ancestor inherits, and stops at the topmost item.
        while ((tempParent != null) && permissions.isInheritPermissions()) {
            if (Thread.interrupted()) {
                return;
            }
            // Trace for item /a/b/c where /a/b inherits and /a does not: the loop moves to /a and
            // stops there. If every ancestor inherits, the root's null parent ends the loop with
            // the root chosen.
            RestServerExplorerFileStore next = tempParent.getParent();
            if (next == null) {
                break;
            }
            tempParent = next;
            parentStore = tempParent;
            permissions = tempParent.getPermissions();
        }
        m_ancestorWithOriginalPermissions = parentStore.getFullName();
        // syncExec blocks this thread until the UI thread has handled the update, so the
        // fields set above are visible to it. The UI thread skips it once the dialog is closed.
        Display.getDefault().syncExec(() -> {
            if (getShell() != null && !getShell().isDisposed()) {
                permissionsFetched();
            }
        });
    }

    /**
     * @return the permissions set up in the dialog, null if the permissions were not returned by the server yet
     */
    public RepositoryItemPermissions getPermissions() {
        // After OK this is the object okPressed built from the widgets, not the one loaded from
        // the server.
        return m_permissions;
    }

    /** {@inheritDoc} */
    @Override
    protected void displayPermissions() {
        // The dialog can be drawn before the loader finishes, and nothing is shown until then.
        if (m_permissions == null) {
            return;
        }
        // Fresh lists on each call, so edits made in the group sub-dialog are dropped when the
        // inheritance toggle redisplays.
        m_groupRights = new ArrayList<>();
        m_userRights = new ArrayList<>();

        m_oRbox.setSelection(m_permissions.getOwnerPermissions().can(Right.READ));
        m_oWbox.setSelection(m_permissions.getOwnerPermissions().can(Right.WRITE));
        m_oXbox.setSelection(m_permissions.getOwnerPermissions().can(Right.EXECUTE));

        // The sub-dialog and okPressed work on these copies, not on the loaded object's lists.
        m_groupRights.addAll(m_permissions.getGroupPermissions());
        m_userRights.addAll(m_permissions.getUserPermissions());
        m_wRbox.setSelection(m_permissions.getWorldPermissions().can(Right.READ));
        m_wWbox.setSelection(m_permissions.getWorldPermissions().can(Right.WRITE));
        m_wXbox.setSelection(m_permissions.getWorldPermissions().can(Right.EXECUTE));
    }

    /** Creates a permission object depending on the buttons at world. */
    private Permission createWorldPermission() {
        // Rights are added in READ, WRITE, EXECUTE order. With only R and X ticked the result is
        // [READ, EXECUTE], and with none ticked it is empty.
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

        // The name comes from the owner field, so an edited owner name is carried into the result.
        return new Permission(m_ownerName.getText(), rights);
    }

    /** {@inheritDoc} */
    @Override
    protected void okPressed() {
        // read the user preferences from dialog
        m_applyRecursively = m_applyRecursivelyButton != null && m_applyRecursivelyButton.getSelection();
        // The owner changes when its name changed, or recursively when asked for; non-admins always get false.
        m_recChangeOwner = m_isAdmin && (!m_ownerName.getText().equals(m_permissions.getOwnerName())
            || (m_applyRecursively && m_recChangeOwnerButton != null && m_recChangeOwnerButton.getSelection()));

        // create the permissions object
        final RepositoryItemPermissionsBuilder builder = RepositoryItemPermissions.builder(createOwnerPermission());
        // The builder starts from the checkbox owner permission and takes the working group and
        // user lists as they are, whether or not inheritance is ticked. The owner test above reads
        // m_permissions, so this expects the load to have finished.
        builder.inheritPermissions(m_inheritPermissions.getSelection()).groupPermissions(m_groupRights)
            .userPermissions(m_userRights).worldPermission(createWorldPermission());
        // m_permissions is replaced before super.okPressed, so getPermissions returns the edited
        // state once the dialog closes.
        m_permissions = builder.build();

        super.okPressed();
    }

    /** {@inheritDoc} */
    @Override
    protected String getOwner() {
        // Can be asked before the loader finishes, while m_permissions is still null.
        return m_permissions == null ? "??" : m_permissions.getOwnerName();
    }

    /** {@inheritDoc} */
    @Override
    protected Listener getInheritanceChangedListener() {
        return new Listener() {
            @Override
            public void handleEvent(final Event event) {
                // Input fields are refreshed first, then the shown permissions are swapped.
                updateInputFields();
                if (m_inheritPermissions.getSelection()) {
                    // Ticking inheritance shows the direct parent's permissions. The owner name
                    // typed in the dialog is kept, but with the parent owner's rights.
                    final RepositoryItemPermissions parentPermissions =
                        m_fileStore.getParent().getPermissions();
                    final RepositoryItemPermissionsBuilder builder =
                        RepositoryItemPermissions.builder(parentPermissions);
                    builder.ownerPermission(new Permission(m_ownerName.getText(), parentPermissions
                        .getOwnerPermissions().getRights()));
                    m_permissions = builder.build();
                } else {
                    // Unticking asks the server again for the item's own permissions, so unsaved
                    // checkbox and list changes are lost.
                    m_permissions = m_fileStore.getPermissions();
                }

                displayPermissions();
            }
        };
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isInheritedPermissions() {
        // False while nothing is loaded.
        if (m_permissions != null && m_permissions.isInheritPermissions()) {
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
                // The sub-dialog is editable only when editing is allowed and inheritance is off.
                final boolean enable = m_allowEdit && (!m_inheritPermissions.getSelection());
                boolean supportUserPerms = m_fileStore.getServerFeatures().supportsUserPermissions();
                final Version serverVersion = m_fileStore.getRemoteFileSystem().getAuthenticator()
                        .getServerInformation().getVersion();
                // Server features and version are passed on to the sub-dialog; the last argument
                // is false for scheduled flows.
                final GroupPermissionDialog dlg = new GroupPermissionDialog(getParentShell(), m_groupRights,
                    m_userRights, enable, supportUserPerms, serverVersion, !m_fileStore.fetchInfo().isScheduledFlow());
                if (dlg.open() == Window.OK) {
                    // Copies of the sub-dialog's results become the new working lists; on cancel
                    // the old ones stay.
                    m_groupRights = new ArrayList<>(dlg.getGroupPermissionsREST());
                    m_userRights = new ArrayList<>(dlg.getUserPermissionsREST());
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
