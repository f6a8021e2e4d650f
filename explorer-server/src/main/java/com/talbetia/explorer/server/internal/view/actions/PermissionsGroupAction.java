/*
 * Lets the user edit the permissions of one selected server item and apply them on the server.
 * isEnabled accepts exactly one selected item with remote info that is not a reserved system item
 * and not a workflow job; a scheduled flow also needs server support for scheduled-job
 * permissions. run dispatches on the store type to one of two runAction overloads. Each overload
 * opens a permissions dialog, applies the user's choices inside a busy-cursor runnable, and
 * collects any failure in an AtomicReference so it can be logged and shown once the runnable
 * returns.
 */
package com.talbetia.explorer.server.internal.view.actions;

import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.client.filesystem.FileSystemCoreException;
import com.talbetia.enterprise.server.rest.api.v4.repository.permissions.ent.RepositoryItemPermissions;
import com.talbetia.explorer.server.ExplorerServerContentProvider;
import com.talbetia.explorer.server.ServerExplorerFileStore;
import com.talbetia.explorer.server.internal.dialogs.RepositoryItemPermissionsDialog;
import com.talbetia.explorer.server.internal.dialogs.ServerItemPermissionsDialog;
import com.talbetia.explorer.server.rest.RestServerExplorerFileStore;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.PlatformUI;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileInfo;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileInfo;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.ExplorerAction;

/**
 * Action to change permissions on a group. Only one workflow/workflow group can
 * be selected at a time, however it is possible to set permissions on the
 * workflows contained within a selected group.
 */
public class PermissionsGroupAction extends ExplorerAction {
    /**
     * Logs failed permission changes together with their cause before the error dialog is shown.
     */
    private static final NodeLogger LOGGER = NodeLogger.getLogger(PermissionsGroupAction.class);

    /**
     * Identifier returned by getId.
     */
    private static final String ID = "com.talbetia.explorer.server.groupPerms";

    /**
     * Creates a new action on a certain group.
     *
     * @param viewer the viewer this action is created on
     */
    public PermissionsGroupAction(final ExplorerView viewer) {
        super(viewer, "Permissions...");
        setImageDescriptor(ImageRepository
                .getImageDescriptor(ImageRepository.SharedImages.ServerPermissions));
    }

    /**
     * {@inheritDoc}
     *
     * @see org.knime.workbench.explorer.view.actions.ExplorerAction#getId()
     */
    @Override
    public String getId() {
        return ID;
    }

    /**
     * {@inheritDoc}
     *
     * @see org.eclipse.jface.action.Action#isEnabled()
     */
    @Override
    public boolean isEnabled() {
        // The action handles exactly one item, so zero or several selected stores disable it.
        List<AbstractExplorerFileStore> stores = this.getAllSelectedFiles();
        if (stores.size() != 1) {
            return false;
        }
        // Only stores whose info is RemoteExplorerFileInfo carry server-side permissions; local
        // items fail here.
        AbstractExplorerFileInfo fetchInfo = stores.get(0).fetchInfo();
        if (!(fetchInfo instanceof RemoteExplorerFileInfo)) {
            return false;
        }
        RemoteExplorerFileInfo serverInfo = (RemoteExplorerFileInfo) fetchInfo;
        // Reserved system items on the server never get the permissions action.
        if (serverInfo.isReservedSystemItem()) {
            return false;
        }
        // The selected store's content provider is cast to ExplorerServerContentProvider to ask
        // the connected server whether it supports permissions on scheduled jobs.
        boolean supportsScheduledJobsPermission =
                ((ExplorerServerContentProvider)stores.get(0).getContentProvider()).
                getRemoteFileSystem().getServerFeatures().supportsScheduledJobsPermissions();
        // Jobs are always excluded. A scheduled flow passes only when the server feature is
        // present, and any other remote item passes regardless. For example, a workflow group on a
        // server without the feature yields true, while a scheduled flow on that server yields
        // false.
        return !serverInfo.isWorkflowJob()
                && (!serverInfo.isScheduledFlow() || supportsScheduledJobsPermission);
    }

    /**
     * {@inheritDoc}
     *
     * @see org.eclipse.jface.action.Action#run()
     */
    @Override
    public void run() {
        List<AbstractExplorerFileStore> selectedItems = this.getAllSelectedFiles();
        // The selection is checked again because run can be invoked without a prior isEnabled
        // check.
        if (selectedItems.size() != 1) {
            return;
        }
        AbstractExplorerFileStore fs = selectedItems.get(0);
        // Any store that is not a ServerExplorerFileStore is cast to RestServerExplorerFileStore,
        // so the selection must be one of these two types.
        if (fs instanceof ServerExplorerFileStore) {
            runAction((ServerExplorerFileStore)fs);
        } else {
            runAction((RestServerExplorerFileStore)fs);
        }

    }

    /**
     * Applies permissions through the older server file store, which has separate calls for one
     * item and for a whole subtree.
     */
    private void runAction(final ServerExplorerFileStore fs) {
        // isRO() is handed to the dialog so it can reflect whether the user may change anything.
        final ServerItemPermissionsDialog dlg =
                new ServerItemPermissionsDialog(this.getParentShell(), fs, isRO());
        // Cancelling the dialog leaves the server untouched.
        if (dlg.open() != Window.OK) {
            return;
        }
        // The dialog's choices are copied into final locals before the runnable starts, so the
        // anonymous class can capture them after the dialog has closed.
        final WorkflowPermission newWP = dlg.getWorkflowPermission();
        final boolean recursive = dlg.getRecursive();
        final boolean ownerChange = dlg.getRecChangeOwner();
        // Acts as a writable holder that the anonymous runnable can fill while the variable stays
        // final. A null value after the runnable means the change succeeded.
        final AtomicReference<Exception> thrownException = new AtomicReference<Exception>(null);
        try {
            // busyCursorWhile blocks this method until the runnable finishes and wraps exceptions
            // thrown out of run into InvocationTargetException.
            PlatformUI.getWorkbench().getProgressService().busyCursorWhile(
                    new IRunnableWithProgress() {

                        @Override
                        public void run(final IProgressMonitor monitor)
                                throws InvocationTargetException, InterruptedException {
                            try {
                                if (recursive) {
                                    // IProgressMonitor.UNKNOWN gives an indeterminate progress
                                    // display because the number of affected items is not known in
                                    // advance.
                                    monitor.beginTask("Setting permissions on "
                                            + fs.getFullName()
                                            + " and all groups contained within", IProgressMonitor.UNKNOWN);
                                    WorkflowPermission wp = newWP;
                                    // If the owner is not to change recursively, newWP is rebuilt
                                    // with null as the first constructor argument. Otherwise newWP
                                    // is passed unchanged to the recursive call.
                                    if (!ownerChange) {
                                        wp = new WorkflowPermission(null, newWP);
                                    }
                                    fs.recursivelyChangePermissions(wp);
                                } else {
                                    monitor.beginTask(
                                            "Setting permissions on workflow group "
                                                    + fs.getFullName(), IProgressMonitor.UNKNOWN);
                                    // The single-item path ignores the owner-change flag and
                                    // applies newWP directly.
                                    fs.changePermissions(newWP);
                                }
                            } catch (FileSystemCoreException e) {
                                // Only FileSystemCoreException is caught here; other exceptions
                                // leave run and reach the outer catch blocks as
                                // InvocationTargetException.
                                thrownException.set(e);
                            }
                        }

                    });
        } catch (InvocationTargetException e) {
            thrownException.set(e);
        } catch (InterruptedException e) {
            thrownException.set(e);
        }
        // The error is reported after busyCursorWhile returns, so the dialog opens against the
        // action's parent shell.
        if (thrownException.get() != null) {
            String msg =
                    "Unable to change permissions on the workflow groups in "
                            + fs.getName() + "\nReason:"
                            + thrownException.get().getMessage();
            LOGGER.error(msg, thrownException.get());
            MessageDialog.openError(this.getParentShell(), "Change Permission Error", msg);
        }

    }
    /**
     * Applies permissions through the REST file store, which takes the recursive and owner-change
     * flags itself, so there is no client-side rewrite of the permission object.
     */
    private void runAction(final RestServerExplorerFileStore fs) {
        RepositoryItemPermissionsDialog dlg =
                new RepositoryItemPermissionsDialog(this.getParentShell(), fs, isRO());
        // Cancelling the dialog leaves the server untouched.
        if (dlg.open() != Window.OK) {
            return;
        }
        // The dialog's values are read into finals so the anonymous runnable can capture them.
        final RepositoryItemPermissions newWP = dlg.getPermissions();
        final boolean recursive = dlg.getRecursive();
        final boolean ownerChange = dlg.getRecChangeOwner();
        final AtomicReference<Exception> thrownException = new AtomicReference<Exception>(null);
        try {
            PlatformUI.getWorkbench().getProgressService().busyCursorWhile(
                    new IRunnableWithProgress() {

                        @Override
                        public void run(final IProgressMonitor monitor)
                                throws InvocationTargetException, InterruptedException {
                            try {
                                // One call covers both the single-item case and the subtree case,
                                // depending on the recursive flag.
                                fs.changePermissions(newWP, recursive, ownerChange);
                            } catch (CoreException e) {
                                // A CoreException from the REST call is stored and reported after
                                // the busy cursor ends.
                                thrownException.set(e);
                            }
                        }

                    });
        } catch (InvocationTargetException e) {
            thrownException.set(e);
        } catch (InterruptedException e) {
            thrownException.set(e);
        }
        // Failure handling matches the other overload: the error is logged with its cause and then
        // shown in an error dialog naming the item.
        if (thrownException.get() != null) {
            String msg =
                    "Unable to change permissions on the workflow groups in "
                            + fs.getName() + "\nReason:"
                            + thrownException.get().getMessage();
            LOGGER.error(msg, thrownException.get());
            MessageDialog.openError(this.getParentShell(), "Change Permission Error", msg);
        }
    }
}
