/*
 * Restores one recycle bin item from the view's selection onto the server. The action only
 * schedules a background job. The job checks the server status and then blocks on the UI thread to
 * ask for a destination group, a new name and, if something already sits at that path, whether it
 * may be overwritten. Only when every prompt is accepted does it call the remote file system's
 * restore with the chosen group and name. The view is refreshed after every job run, and a server
 * failure becomes the job's returned status.
 */
package com.talbetia.explorer.server.views.recylebin;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.serveritem.RecycleBinItem;
import com.talbetia.enterprise.client.api.serveritem.ServerItem;
import com.talbetia.enterprise.client.api.serveritem.ServerItemType;
import com.talbetia.enterprise.client.api.serveritem.WorkflowGroupItem;
import com.talbetia.enterprise.client.filesystem.AKnimeRemoteFileInfo;
import com.talbetia.enterprise.client.filesystem.FileSystemCoreException;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileStore;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;
import com.talbetia.explorer.server.ExplorerServerContentProvider;
import com.talbetia.explorer.server.ServerJob;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.explorer.dialogs.SpaceResourceSelectionDialog;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileInfo;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.view.ContentObject;

/**
 * Action that asks for a destination and triggers the restore of a recycle
 * bin item.
 *
 */
public class RestoreAction extends Action {

    /**
     * Used only to report a URI that cannot be built from the chosen destination path and name.
     */
    private static final NodeLogger LOGGER =
            NodeLogger.getLogger(RestoreAction.class);

    /**
     * Supplies the selection, the server ID, the shell for every dialog and the refresh after a
     * restore.
     */
    private RecycleBinView m_view;

    /**
     * Creates a new restore action.
     *
     * @param view the view
     */
    public RestoreAction(final RecycleBinView view) {
        m_view = view;
        this.setDescription("Restore selected item");
        this.setImageDescriptor(
                ImageRepository.getImageDescriptor(ImageRepository.SharedImages.ServerReplaceHead));
        // The tooltip copies the description, so it has to be set after setDescription.
        this.setToolTipText(this.getDescription());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        // The job reads the selection in its constructor, so it captures what was selected when
        // the action ran. All server work and prompts happen inside the job.
        new RestoreJob().schedule();
    }

    /**
     * Carries the state of one restore. The destination and target name fields are written by the
     * UI-thread prompts in restore and read afterwards by run on the job thread.
     */
    private class RestoreJob extends ServerJob {

        /**
         * Stays null unless exactly one item was selected, in which case run skips the restore and
         * only refreshes the view.
         */
        private RecycleBinItem m_item;
        private WorkflowGroupItem m_destination;
        private String m_targetName;

        RestoreJob() {
            super("Restoring item");
            List<RecycleBinItem> items = m_view.getSelectedItems();
            if (items.size() == 1) {
                m_item = items.get(0);
                // The job is named after the main item, whose name is also the default offered in
                // the name prompt.
                setName("Restoring item " + RecycleBinUtil.getMainItem(m_item).getName());
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected IStatus run(final IProgressMonitor monitor) {
            ExplorerServerContentProvider server = RecycleBinUtil.findServer();
            // Any status other than OK_STATUS for this server and the view's server ID is returned
            // as the job result without restoring.
            IStatus status = RecycleBinUtil.serverStatus(server, m_view.getServerID());
            if (status.equals(Status.OK_STATUS) && m_item != null) {
                // restore returns false when a prompt is cancelled, the URI cannot be built or
                // overwriting is refused. In each of those cases the job still returns the OK
                // status.
                if (restore(server)) {
                    try {
                        // Both fields are set at this point because restore finished its syncExec
                        // and returned true only after both prompts succeeded.
                        server.getKnimeServerFileSystem().restoreTrashItem(m_item, m_destination, m_targetName);
                    } catch (FileSystemCoreException e) {
                        // A server-side failure is returned as the job status instead of being
                        // thrown.
                        status = e.getStatus();
                    }
                }
            }
            // Runs on every path, including a skipped, cancelled or failed restore.
            m_view.refresh();
            return status;
        }

        private boolean restore(final ExplorerServerContentProvider server) {
            // Holder the anonymous Runnable can set, since it cannot assign a captured local
            // boolean. Starting at false makes every early return inside mean "do not restore".
            final AtomicBoolean result = new AtomicBoolean(false);
            // syncExec runs the prompts on the UI thread and blocks the job thread until they
            // finish, so the result and both fields are settled before this method reads them.
            Display.getDefault().syncExec(new Runnable() {
                @Override
                public void run() {
                    // Preselecting the item's original path opens the dialog where the item was
                    // deleted from.
                    m_destination = askForLocation(server, m_item.getOriginalPath());
                    if (m_destination == null) {
                        return;
                    }
                    m_targetName = askForName(RecycleBinUtil.getMainItem(m_item).getName());
                    // Cancelling here leaves m_destination set but result false, so run does not
                    // restore.
                    if (m_targetName == null) {
                        return;
                    }
                    URI uri;
                    try {
                        // This three-argument constructor quotes illegal characters in the
                        // scheme-specific part. For example, destination path "/Team" and name
                        // "Flow" give knimefs:/Team/Flow.
                        uri = new URI("knimefs",
                                m_destination.getPath() + "/"
                                        + m_targetName, null);
                    } catch (URISyntaxException e) {
                        // The failure is only logged. The user sees no message, and the job ends
                        // as if the prompts were cancelled.
                        LOGGER.error("Problem while constructing URI to remote file", e);
                        return;
                    }
                    // Only a free path or a confirmed overwrite enables the restore.
                    if (askForOverwrite(server, uri)) {
                        result.set(true);
                    }
                }
            });
            return result.get();
        }

        /**
         * Shows a selection dialog limited to this server's mount ID. Returns the chosen store
         * wrapped as a group item, or null on cancel.
         */
        private WorkflowGroupItem askForLocation(final ExplorerServerContentProvider server, final String preselectedPath) {
            WorkflowGroupItem destination = null;
            ContentObject contentObject =
                    ContentObject.forFile(server.getFileStore(preselectedPath));
            SpaceResourceSelectionDialog dialog =
                    new SpaceResourceSelectionDialog(
                            m_view.getSite().getShell(),
                            new String[] {server.getMountID()},
                            contentObject);
            // The validator rejects any selection that is not a workflow group, so a non-null
            // destination always names a group.
            dialog.setValidator(new SpaceResourceSelectionDialog.SelectionValidator() {

                @Override
                public String isValid(
                        final AbstractExplorerFileStore selection) {
                    AbstractExplorerFileInfo info = selection.fetchInfo();
                    if (info.isWorkflowGroup()) {
                        return null;
                    }
                    return "Only workflow groups can be selected.";
                }
            });
            dialog.open();
            if (dialog.getReturnCode() == Window.OK) {
                AbstractExplorerFileStore selection = dialog.getSelection();
                // The group item is built locally from the selection's full name with all-rights
                // permission rather than fetched from the server.
                destination =
                        new WorkflowGroupItem(selection.getFullName(), "",
                                new Permission("", Permission.ALL_RIGHTS));
            }
            return destination;
        }

        /**
         * Returns null on cancel. Otherwise it keeps asking until the remote file system accepts
         * the name.
         */
        private String askForName(final String defaultName) {
            //enter new name dialog
            InputDialog nameDialog =
                    new InputDialog(m_view.getSite().getShell(), "New name",
                            "Please input the new name for the restored item",
                            defaultName, null);
            nameDialog.open();
            if (nameDialog.getReturnCode() != Window.OK) {
                return null;
            } else {
                String name = nameDialog.getValue();
                // Each retry opens a new dialog that names the rejected input but is prefilled
                // with the original default. Cancelling any retry returns null.
                while (!KnimeRemoteFileSystem.isValidFilename(name)) {
                    //validate name
                    nameDialog =
                            new InputDialog(m_view.getSite().getShell(), "New name",
                                    "The name '" + name
                                            + "' is not a valid file name.\n"
                                            + "Please input the new name for the restored item",
                                            defaultName, null);
                    nameDialog.open();
                    if (nameDialog.getReturnCode() != Window.OK) {
                        return null;
                    }
                    name = nameDialog.getValue();
                }
                return name;
            }
        }

        /**
         * Returns true when nothing exists at the URI, or when the user confirms replacing an
         * existing non-group item of the same type. Returns false after an error dialog or when
         * the user declines.
         */
        private boolean askForOverwrite(final ExplorerServerContentProvider server, final URI fileURI) {
            IFileStore target =
                    server.getKnimeServerFileSystem().getStore(fileURI);
            // A null store is taken to mean nothing exists at that path.
            if (target == null) {
                return true;
            }
            // A store of any other class counts as a different item that cannot be replaced.
            if (!(target instanceof KnimeRemoteFileStore)) {
                MessageDialog
                        .openError(
                                m_view.getSite().getShell(),
                                "Can't overwrite destination",
                                "Can't restore item: a different item with the same name already exists\n"
                                        + "Please select a different destination name");
                return false;
            }
            AKnimeRemoteFileInfo info =
                    ((KnimeRemoteFileStore) target).fetchInfo();
            // A target store without an existing item behind it needs no prompt.
            if (!info.exists()) {
                return true;
            }
            ServerItem sourceItem = RecycleBinUtil.getMainItem(m_item);
            //only overwrite files of the same type (don't overwrite group with a node)
            if (!sourceItem.getType().equals(info.getServerItemType())) {
                MessageDialog
                        .openError(
                                m_view.getSite().getShell(),
                                "Can't overwrite items of different types",
                                "Can only restore items of the same type.\n"
                                        + "You are trying to overwrite an existing item of different type.\n"
                                        + "Please select a new destination name.");
                return false;
            }
            // This is reached only when both types match, so it blocks a restored group from
            // replacing an existing group.
            if (ServerItemType.WorkflowGroup.equals(sourceItem.getType())) {
                MessageDialog.openError(m_view.getSite().getShell(),
                        "Can't overwrite existing groups",
                        "Workflow groups can't be overwritten when restoring deleted items.\n"
                                + "Please select a different destination name.");
                return false;
            }
            // The user's answer alone decides the remaining case. Declining makes run skip the
            // restore.
            return MessageDialog.openConfirm(m_view.getSite().getShell(),
                    "Overwrite existing file?",
                    "Do you want to overwrite the existing file "
                            + fileURI.getPath() + "?");
        }
    }

}
