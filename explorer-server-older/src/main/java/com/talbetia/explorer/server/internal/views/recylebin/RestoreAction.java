/*
 * Restores the single item selected in the recycle bin view to a place the user picks. RestoreJob
 * takes the selection when it is created; its run checks the server with
 * RecycleBinUtil.serverStatus, asks on the UI thread for the target group and name and for any
 * overwrite, and only then calls restoreTrashItem with the destination and name those dialogs
 * stored in its fields. The view is reloaded after every run, whether or not anything was
 * restored.
 */
package com.talbetia.explorer.server.internal.views.recylebin;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.serveritem.RecycleBinItem;
import com.talbetia.enterprise.client.api.serveritem.ServerItem;
import com.talbetia.enterprise.client.api.serveritem.ServerItemType;
import com.talbetia.enterprise.client.api.serveritem.WorkflowGroupItem;
import com.talbetia.enterprise.client.filesystem.AKnimeRemoteFileInfo;
import com.talbetia.enterprise.client.filesystem.FileSystemCoreException;
import com.talbetia.explorer.server.ExplorerServerContentProvider;
import com.talbetia.explorer.server.ServerExplorerFileStore;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.explorer.dialogs.SaveAsValidator;
import org.knime.workbench.explorer.dialogs.SpaceResourceSelectionDialog;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.view.ContentObject;
import org.knime.workbench.explorer.view.ExplorerJob;

/**
 * Action that restores the item selected in the {@link RecycleBinView}
 * to a location selected by the user.
 *
 */
@SuppressWarnings("restriction")
public class RestoreAction extends Action {
    private static final NodeLogger LOGGER = NodeLogger.getLogger(RestoreAction.class);

    private class RestoreJob extends ExplorerJob {
        /**
         * Null when the selection did not hold exactly one item; run then restores nothing.
         */
        private RecycleBinItem m_item;

        /**
         * Destination and target name are set by askForLocation and read by run, so they only hold
         * values after the dialog was confirmed.
         */
        private WorkflowGroupItem m_destination;

        private String m_targetName;

        RestoreJob() {
            super("Restoring item");

            // The selection is read when the job is built, on the thread that schedules it, so
            // later selection changes do not affect what is restored; the job name then includes
            // the item's name.
            List<RecycleBinItem> items = m_view.getSelectedItems();
            if (items.size() == 1) {
                m_item = items.get(0);
                setName(new StringBuilder("Restoring item ").append(RecycleBinUtil.getMainItem(m_item).getName())
                        .toString());
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected IStatus run(final IProgressMonitor monitor) {
            ExplorerServerContentProvider server = RecycleBinUtil.findServer();
            IStatus status = RecycleBinUtil.serverStatus(server, m_view.getServerID());

            // restore(server) opens dialogs, so it is only reached once the server check passed
            // and an item exists.
            if (status.equals(Status.OK_STATUS) && m_item != null && restore(server)) {
                try {
                    server.getKnimeServerFileSystem().restoreTrashItem(m_item, m_destination, m_targetName);
                } catch (FileSystemCoreException e) {
                    status = e.getStatus();
                }
            }

            // The view is reloaded after a cancel or a failure too.
            m_view.refresh();

            return status;
        }

        /**
         * Asks the user for the restore destination using SWT dialogs.
         * @param server the server the item is restored on
         *
         * @return true if the restore should be performed
         */
        private boolean restore(final ExplorerServerContentProvider server) {
            // Dialogs need the UI thread but run executes on a job thread; syncExec blocks until
            // the user is done and the AtomicBoolean carries the answer out of the runnable.
            final AtomicBoolean result = new AtomicBoolean(false);

            Display.getDefault().syncExec(new Runnable() {
                @Override
                public void run() {
                    // Select target location and name
                    AbstractExplorerFileStore fs = askForLocation(server, m_item.getOriginalPath());
                    // A cancelled location dialog gives null, and the short-circuit then skips the
                    // overwrite check.
                    if (fs != null && askForOverwrite(server, fs)) {
                        result.set(true);
                    }
                }
            });

            return result.get();
        }

        /**
         * Prompt for target location
         *
         * @param server the server the item is restored on
         * @param preselectedPath the path preselected in the dialog
         * @return the file store of the restore target, or null if the dialog was cancelled
         */
        private AbstractExplorerFileStore askForLocation(final ExplorerServerContentProvider server, final String preselectedPath) {
            // The dialog opens at the item's original path, offers only this server's mount and
            // proposes the item's own name.
            ContentObject contentObject = ContentObject.forFile(server.getFileStore(preselectedPath));
            SpaceResourceSelectionDialog dialog = new SpaceResourceSelectionDialog(
                    m_view.getSite().getShell(), new String[]{server.getMountID()}, contentObject);
            dialog.setTitle("Restore deleted item(s)");
            dialog.setDescription("Select the destination workflow group for the restored item(s).");
            dialog.setValidator(new SaveAsValidator(dialog, null));
            dialog.setNameFieldEnabled(true);
            dialog.setNameFieldDefaultValue(RecycleBinUtil.getMainItem(m_item).getName());
            dialog.open();

            if (dialog.getReturnCode() == IDialogConstants.OK_ID) {
                AbstractExplorerFileStore selection = dialog.getSelection();
                // The destination is a WorkflowGroupItem built from the selected path, with an
                // empty second field and a permission granting all rights.
                m_destination = new WorkflowGroupItem(selection.getFullName(), "", new Permission("", Permission.ALL_RIGHTS));
                m_targetName = dialog.getNameFieldValue();
                // The child of the chosen group under the entered name is the would-be target,
                // which askForOverwrite checks for conflicts.
                return selection.getChild(m_targetName);
            } else {
                return null;
            }
        }

        /**
         * @param server the server the item is restored on
         * @param target the restore target
         * @return true if user is asked and gave overwrite permission OR if no overwrite needed
         */
        private boolean askForOverwrite(final ExplorerServerContentProvider server, final AbstractExplorerFileStore target) {
            // Only a target that is a server file store, exists, has the same type as the restored
            // item and is not a workflow group reaches the confirmation question; a missing or
            // absent target needs no overwrite.
            if (target == null) {
                return true;
            }
            if (! (target instanceof ServerExplorerFileStore)) {
                MessageDialog.openError(m_view.getSite().getShell(),
                        "Can't overwrite destination",
                        "Can't restore item: a different item with the same name already exists\n" +
                        "Please select a different destination name");
                return false;
            }
            // fetchInfo asks the server whether the target exists and of what type it is.
            AKnimeRemoteFileInfo info = (AKnimeRemoteFileInfo)target.getNativeFilestore().fetchInfo();
            if (!info.exists()) {
                // Target does not exist yet - no overwrite necessary
                return true;
            }

            ServerItem sourceItem = RecycleBinUtil.getMainItem(m_item);
            if (!sourceItem.getType().equals(info.getServerItemType())) {
                MessageDialog.openError(m_view.getSite().getShell(),
                        "Can't overwrite items of different types",
                        "Can only restore items of the same type.\n" +
                        "You are trying to overwrite an existing item of different type.\n" +
                        "Please select a new destination name.");
                return false;
            }

            if (ServerItemType.WorkflowGroup.equals(sourceItem.getType())) {
                MessageDialog.openError(m_view.getSite().getShell(),
                        "Can't overwrite existing groups",
                        "Workflow groups can't be overwritten when restoring deleted items.\n" +
                        "Please select a different destination name.");
                return false;
            }

            // Returns the user's answer, true for yes.
            return MessageDialog.openQuestion(
                    m_view.getSite().getShell(),
                    "Overwrite existing file?",
                    new StringBuilder("Do you want to overwrite the existing file ")
                    .append(target.getFullName()).append("?").toString());
        }
    }

    private RecycleBinView m_view;

    /**
     * @param view the recycle bin view whose selected item is restored
     */
    public RestoreAction(final RecycleBinView view) {
        m_view = view;
        setDescription("Restore selected item");
        setImageDescriptor(ImageRepository.getImageDescriptor(ImageRepository.SharedImages.ServerReplaceHead));
        setToolTipText(getDescription());
    }

    /**
     * Schedules a job that restores the selected item.
     */
    @Override
    public void run() {
        // Building the job here takes the current selection of the view.
        new RestoreJob().schedule();
    }

}
