/*
 * Opens the permissions dialog for the selected server workflows or workflow templates and writes
 * the chosen permission to each of them. Both isEnabled and run depend on
 * getSelectedFlowsOrTemplates, so the action is offered only for selections it can actually
 * handle. The dialog is prefilled from the first selected item. Editing is allowed only when
 * isRO() is false and every item may have its permissions changed. The result is then applied item
 * by item inside a busy-cursor progress runnable.
 */
package com.talbetia.explorer.server.view.actions;

import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.client.filesystem.FileSystemCoreException;
import com.talbetia.enterprise.client.repositoryview.views.WorkflowPermissionsDialog;
import com.talbetia.explorer.server.ExplorerServerContentProvider;
import com.talbetia.explorer.server.ServerExplorerFileStore;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.PlatformUI;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.core.util.ImageRepository.SharedImages;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.ExplorerAction;

/**
 * Action to set the permissions on any number of selected workflows or workflow templates.
 *
 */
public class PermissionsSingleFlowAction extends ExplorerAction {
    private static final NodeLogger LOGGER =
            NodeLogger.getLogger(PermissionsSingleFlowAction.class);

    private static final String ID = "com.talbetia.explorer.server.flowPerms";

    private final ExplorerServerContentProvider m_provider;

    /**
     * @param viewer The viewer to ask for selection and to use as shell provider.
     * @param provider The provider holding the files and to know if the action should be enabled.
     */
    public PermissionsSingleFlowAction(final ExplorerView viewer, final ExplorerServerContentProvider provider) {
        super(viewer, "Permissions...");
        setImageDescriptor(ImageRepository.getImageDescriptor(SharedImages.ServerPermissions));
        m_provider = provider;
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
        return !getSelectedFlowsOrTemplates().isEmpty();
    }

    /**
     * Returns the empty list rather than null in every rejecting case, so callers only need
     * isEmpty. For example, two workflows plus one folder from this provider yield an empty list,
     * which disables the action.
     */
    private List<AbstractExplorerFileStore> getSelectedFlowsOrTemplates() {
        final Map<AbstractContentProvider, List<AbstractExplorerFileStore>> selectedFiles = getSelectedFiles();
        // A selection spanning two providers gives a map of size 2 and is rejected, even if this
        // provider's part alone would qualify.
        if (selectedFiles.size() != 1) {
            return Collections.emptyList();
        }
        final List<AbstractExplorerFileStore> mySel =
                selectedFiles.get(m_provider);
        if (mySel == null) {
            return Collections.emptyList();
        }
        for (final AbstractExplorerFileStore fs : mySel) {
            if (!(AbstractExplorerFileStore.isWorkflow(fs)
                    || AbstractExplorerFileStore.isWorkflowTemplate(fs))) {
                return Collections.emptyList();
            }
        }
        return mySel;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("synthetic-access")
    @Override
    public void run() {
        final List<AbstractExplorerFileStore> selectedFlows = getSelectedFlowsOrTemplates();
        if (selectedFlows.isEmpty()) {
            return;
        }
        // The first item supplies the default permissions, the user and the admin flag for the
        // dialog, so with several items the others' current permissions are not shown.
        final ServerExplorerFileStore firstFlow = (ServerExplorerFileStore)selectedFlows.get(0);
        final WorkflowPermission selPerms =
                firstFlow.getPermissions();
        final String currentUser = firstFlow.getUser();
        final boolean isAdmin = firstFlow.isAdmin();
        String flowName = firstFlow.getFullName();
        if (selectedFlows.size() > 1) {
            flowName = "<multiple selection>";
        }

        // Opening with allowEdit false still shows the permissions; only changing them is
        // prevented.
        boolean allowEdit = !isRO() && canChangeAllPermissions(selectedFlows);
        final WorkflowPermissionsDialog dlg = new WorkflowPermissionsDialog(
                getParentShell(),
                flowName,
                currentUser,
                allowEdit,
                false,
                isAdmin);
        dlg.setDefaultPermissions(selPerms);
        // Cancelling leaves every item unchanged; newWP is read only after OK.
        if (dlg.open() != Dialog.OK) {
            // canceled
            return;
        }

        // everything alright - set permissions
        final WorkflowPermission newWP = dlg.getWorkflowPermission();

        // and finally set the new permissions
        try {
            // Exceptions escaping the runnable, such as the wrapped InvocationTargetException or
            // an InterruptedException, are caught below and only logged; the user sees no error
            // dialog.
            PlatformUI.getWorkbench().getProgressService().busyCursorWhile(
                new IRunnableWithProgress() {
                    @SuppressWarnings("synthetic-access")
                    @Override
                    public void run(final IProgressMonitor monitor)
                                    throws InvocationTargetException,
                                    InterruptedException {
                        String msg = "Setting permissions on ";
                        if (selectedFlows.size() == 1) {
                            msg += firstFlow.getFullName();
                        } else {
                            msg += "all " + selectedFlows.size() + " flows";
                        }
                        try {
                            // Total work equals the item count, matching the single worked(1) per
                            // item, so three items advance the monitor in thirds.
                            monitor.beginTask(msg, selectedFlows.size());
                            LOGGER.debug("Changing permissions on "
                                    + selectedFlows.size() + " flow(s): " + newWP);
                            for (final AbstractExplorerFileStore fs : selectedFlows) {
                                // The catch is per item, so one failed change is logged and the
                                // loop continues with the remaining items.
                                try {
                                    ((ServerExplorerFileStore)fs).changePermissions(newWP);
                                    LOGGER.debug("Permissions changed on "
                                            + fs.getFullName());
                                } catch (FileSystemCoreException e) {
                                    LOGGER.error("Unable to change permissions on "
                                        + fs.getFullName(), e);
                                }
                                monitor.worked(1);
                                // Cancellation is checked only after an item is done, so the
                                // current item is always finished, and items already changed are
                                // not rolled back.
                                if (monitor.isCanceled()) {
                                    LOGGER.info("Canceling change of flow permissions.");
                                    break;
                                }
                            }
                        } finally {
                            // Runs even when an unchecked exception leaves the loop, so the
                            // monitor is always closed.
                            monitor.done();
                        }
                    }
                });
        } catch (Exception e) {
            LOGGER.error(
                    "Error during change of workflow permissions: " + e.getMessage(), e);
        }
    }



    /**
     * Stops at the first item that refuses permission changes. An empty list would return true,
     * but run never calls this with an empty list.
     */
    private boolean canChangeAllPermissions(final List<AbstractExplorerFileStore> selectedFlows) {
        for (final AbstractExplorerFileStore f : selectedFlows) {
            if (!((ServerExplorerFileStore)f).canChangePermissions()) {
                return false;
            }
        }
        return true;
    }
}
