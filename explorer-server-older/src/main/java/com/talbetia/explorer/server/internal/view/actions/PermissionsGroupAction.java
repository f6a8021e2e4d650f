/*
 * Lets the user edit the permissions of a single server item and applies them while a busy cursor
 * is shown. isEnabled admits exactly one selected item whose info is a ServerExplorerFileInfo and
 * that is not a reserved system item, a workflow job or a scheduled flow. run opens
 * ServerItemPermissionsDialog, passing the isRO flag. On OK it reads the permission, recursive and
 * owner-change choices, then applies them either recursively or to the item alone inside the
 * workbench progress service. A failure is kept in an AtomicReference and reported afterwards to
 * the log and in an error dialog.
 */
package com.talbetia.explorer.server.internal.view.actions;

import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.client.filesystem.FileSystemCoreException;
import com.talbetia.explorer.server.ServerExplorerFileInfo;
import com.talbetia.explorer.server.ServerExplorerFileStore;
import com.talbetia.explorer.server.internal.dialogs.ServerItemPermissionsDialog;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.PlatformUI;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileInfo;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.ExplorerAction;

/**
 * An action used to change permissions on a workflow group.
 */
public class PermissionsGroupAction extends ExplorerAction {

    private static final NodeLogger LOGGER =
            NodeLogger.getLogger(PermissionsGroupAction.class);

    private static final String ID = "com.talbetia.explorer.server.groupPerms";

    /**
     * Create a new action.
     *
     * @param viewer the view for this action (to get informed about the
     *            selection and get hold of the parent shell)
     *
     */
    public PermissionsGroupAction(final ExplorerView viewer) {
        super(viewer, "Permissions...");
        setImageDescriptor(ImageRepository
                .getImageDescriptor(ImageRepository.SharedImages.ServerPermissions));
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
        List<AbstractExplorerFileStore> stores = getAllSelectedFiles();
        // Enablement needs a selection of exactly one item; an empty or multi-item selection
        // disables the action.
        if (stores.size() != 1) {
            return false;
        }
        AbstractExplorerFileInfo fetchInfo =
                stores.get(0).fetchInfo();
        // Any info that is not a ServerExplorerFileInfo disables the action and keeps the cast
        // below from failing.
        if (!(fetchInfo instanceof ServerExplorerFileInfo)) {
            return false;
        }
        ServerExplorerFileInfo serverInfo =
                (ServerExplorerFileInfo)fetchInfo;
        if (serverInfo.isReservedSystemItem()) {
            return false;
        }

        // Jobs and scheduled flows are excluded; every other non-reserved server item, such as a
        // workflow or a group, enables the action.
        return !serverInfo.isWorkflowJob()
            && !serverInfo.isScheduledFlow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        List<AbstractExplorerFileStore> selectedItems =
                getAllSelectedFiles();
        // This size check guards the get(0) below; the item itself is then cast directly to
        // ServerExplorerFileStore without a type test.
        if (selectedItems.size() != 1) {
            return; // should not happen
        }

        final ServerExplorerFileStore fs =
                (ServerExplorerFileStore)selectedItems.get(0);

        ServerItemPermissionsDialog dlg =
                new ServerItemPermissionsDialog(getParentShell(), fs, isRO());
        // Cancelling the dialog returns before any server call, so the permissions stay unchanged.
        if (dlg.open() != Window.OK) {
            return;
        }
        // The dialog values are copied into final locals so that the anonymous runnable can
        // capture them after the dialog has closed.
        final WorkflowPermission newWP = dlg.getWorkflowPermission();
        final boolean recursive = dlg.getRecursive();
        final boolean ownerChange = dlg.getRecChangeOwner();
        // Carries a failure out of the runnable, whose run signature cannot throw
        // FileSystemCoreException. It also takes the exceptions thrown by busyCursorWhile; a later
        // set replaces an earlier one.
        AtomicReference<Exception> thrownExeption =
                new AtomicReference<>(null);
        try {
            // busyCursorWhile runs the task while showing a busy cursor and reports failures of
            // the task as InvocationTargetException or InterruptedException.
            PlatformUI.getWorkbench().getProgressService().busyCursorWhile(
                    new IRunnableWithProgress() {
                        @Override
                        public void run(final IProgressMonitor monitor)
                                throws InvocationTargetException,
                                    InterruptedException {

                            try {
                                if (recursive) {
                                    // UNKNOWN total work gives an indeterminate progress display,
                                    // because no step count is reported.
                                    monitor.beginTask(
                                            "Setting permissions on "
                                            + fs.getFullName()
                                            + " and all groups contained within"
                                            , IProgressMonitor.UNKNOWN);
                                    // Starts from the dialog's permission and is replaced below
                                    // only when the owner must be kept.
                                    WorkflowPermission wp = newWP;
                                    if (!ownerChange) {
                                        // don't use new permissions as the
                                        // owner
                                        wp = new WorkflowPermission(
                                                null, newWP);
                                    }
                                    fs.recursivelyChangePermissions(wp);
                                } else {
                                    monitor.beginTask(
                                            "Setting permissions on "
                                            + "workflow group "
                                            + fs.getFullName()
                                            , IProgressMonitor.UNKNOWN);
                                    // The non-recursive path always applies newWP as it is, so the
                                    // owner-change flag has no effect here.
                                    fs.changePermissions(newWP);
                                }
                            } catch (FileSystemCoreException e) {
                                // Caught inside the runnable so that it is reported below, like
                                // the exceptions from busyCursorWhile.
                                thrownExeption.set(e);
                            }
                        }
                });
        } catch (InvocationTargetException e) {
            thrownExeption.set(e);
        } catch (InterruptedException e) {
            thrownExeption.set(e);
        }
        // Reporting happens only after busyCursorWhile has returned, so both the log entry and the
        // error dialog come after the task ends; the exception's message is appended after
        // "Reason:".
        if (thrownExeption.get() != null) {
            String msg = "Unable to change permissions on the workflow groups"
                + " in " + fs.getName()
                + "\nReason:" + thrownExeption.get().getMessage();
            LOGGER.error(msg, thrownExeption.get());
            MessageDialog.openError(getParentShell(), "Change Permission Error",
                    msg);
        }
    }
}
