/*
 * Restores one recycle-bin entry selected in the view back onto its server, running the work as a
 * background job. The action's run schedules a job whose constructor captures the selection. The
 * job's run checks the server status, then on the UI thread asks the user for a destination group
 * and name and, if the target exists, whether to overwrite it. The dialog methods store the chosen
 * group and name in job fields that the later restoreTrashItem call reads, so the location prompt
 * must come before the restore. The view is refreshed at the end of each run, whether or not
 * anything was restored.
 */
package com.talbetia.explorer.server.internal.views.recylebin;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.serveritem.RecycleBinItem;
import com.talbetia.enterprise.client.api.serveritem.ServerItem;
import com.talbetia.enterprise.client.api.serveritem.ServerItemType;
import com.talbetia.enterprise.client.api.serveritem.WorkflowGroupItem;
import com.talbetia.enterprise.client.filesystem.AKnimeRemoteFileInfo;
import com.talbetia.explorer.server.ExplorerServerContentProvider;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.core.util.ImageRepository.SharedImages;
import org.knime.workbench.explorer.dialogs.SaveAsValidator;
import org.knime.workbench.explorer.dialogs.SpaceResourceSelectionDialog;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileInfo;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;
import org.knime.workbench.explorer.view.ContentObject;
import org.knime.workbench.explorer.view.ExplorerJob;

/**
 * Action to restore an item from the recycle bin.
 * 
 */
public class RestoreAction extends Action {
    private static final NodeLogger LOGGER = NodeLogger.getLogger(RestoreAction.class);
    /**
     * View that supplies the selection, the server, its ID and the shell for every dialog; it is
     * refreshed when a job run finishes.
     */
    private RecycleBinView m_view;

    /**
     * Background job for one restore; its fields are filled in two stages, the item in the
     * constructor and the destination and name by askForLocation on the UI thread.
     */
    private class RestoreJob extends ExplorerJob {
        /**
         * Stays null unless exactly one item was selected; in that case run skips the restore and
         * only refreshes the view.
         */
        private RecycleBinItem m_item;
        /**
         * Server-side group built from the folder picked in the location dialog; it is passed with
         * the target name to restoreTrashItem.
         */
        private WorkflowGroupItem m_destination;
        /**
         * Name typed in the dialog's name field, which can differ from the deleted item's name, so
         * a restore can also rename.
         */
        private String m_targetName;

        /**
         * Reads the selection when the job is created by the action, not later when the job runs
         * in the background.
         */
        RestoreJob() {
            super("Restoring item");
            List<RecycleBinItem> items = m_view.getSelectedItems();
            if (items.size() == 1) {
                m_item = items.get(0);
                // The job title shows the main item's name, e.g. "Restoring item Sales" for an
                // entry whose main item is named Sales.
                setName(new StringBuilder("Restoring item ").append(
                        RecycleBinUtil.getMainItem(m_item).getName())
                        .toString());
            }
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            ExplorerServerContentProvider server =
                    m_view.getSelectedServer();
            IStatus status =
                    RecycleBinUtil.serverStatus(server, m_view.getServerID());
            // Restoring needs a status equal to OK_STATUS and a captured item; any other status is
            // returned as is after the refresh.
            if (status.equals(Status.OK_STATUS) && m_item != null) {
                // Blocks until the user has answered the dialogs on the UI thread; false means the
                // dialog was cancelled or overwriting was refused.
                if (restore(server)) {
                    try {
                        server
                        .getRemoteFileSystem()
                        .restoreTrashItem(m_item, m_destination, m_targetName);
                    } catch (CoreException e) {
                        // A failed restore is reported through the job's returned status instead
                        // of being thrown.
                        status = e.getStatus();
                    }
                }
            }
            // Refresh runs after cancel and failure too, so the list matches the server's current
            // state.
            m_view.refresh();
            return status;
        }

        /**
         * @return true, if the item shall be restored
         */
        private boolean
                restore(final ExplorerServerContentProvider server) {
            // AtomicBoolean carries the answer out of the anonymous Runnable, whose captured
            // locals must be effectively final.
            final AtomicBoolean result = new AtomicBoolean(false);
            // run selection dialog and confirmation in the UI thread
            Display.getDefault().syncExec(new Runnable() {
                @Override
                public void run() {
                    // Besides returning the target store, this call fills m_destination and
                    // m_targetName when the user confirms.
                    AbstractExplorerFileStore fs =
                            askForLocation(server,
                                    m_item.getOriginalPath());

                    // A null store means the dialog was cancelled; the overwrite check is only
                    // consulted for a confirmed location.
                    if (fs != null && askForOverwrite(server, fs)) {
                        result.set(true);
                    }
                }
            });
            // Read after syncExec has returned, so the value reflects the user's answers.
            return result.get();
        }

        /**
         * Asks to overwrite existing files
         *
         * @param target
         * @return true if file shall be overwritten
         */
        private boolean askForOverwrite(
                final ExplorerServerContentProvider server,
                AbstractExplorerFileStore target) {
            // A null target is treated as having nothing to overwrite.
            if (target == null) {
                return true;
            } else if (!(target instanceof RemoteExplorerFileStore)) {
                MessageDialog
                        .openError(
                                m_view.getSite().getShell(),
                                "Can't overwrite destination",
                                "Can't restore item: a different item with the same name already exists\n" +
                                        "Please select a different destination name");
            }
            // else fall through and check if it is of a matching type.
            ServerItem sourceItem =
                    RecycleBinUtil.getMainItem(m_item);
            // The existing target's type is read from the native store's info on non-REST servers
            // and from the explorer store's own info on REST servers.
            if (!server.isUseRest()) {
                // check destination type
                AKnimeRemoteFileInfo info =
                        (AKnimeRemoteFileInfo)target.getNativeFilestore().fetchInfo();
                // A target that does not exist needs no confirmation, so the restore proceeds
                // without prompting.
                if (!info.exists()) {
                    return true;
                }
                // Types are compared directly; e.g. restoring a Workflow onto an existing item of
                // another type is refused.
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
            } else {
                // REST
                RemoteExplorerFileInfo info =
                        (RemoteExplorerFileInfo)target.fetchInfo();
                ServerItemType itemType = sourceItem.getType();
                // Existence is checked before type, so a free name skips the type table below.
                if (!info.exists()) {
                    return true;
                }
                // check destination type
                if (itemType == ServerItemType.Data && !info.isFile()
                        || itemType == ServerItemType.Workflow
                        && !info.isWorkflow()
                        || itemType == ServerItemType.WorkflowGroup
                        && !info.isWorkflowGroup()
                        || itemType == ServerItemType.Snapshot
                        && !info.isSnapshot()
                        || itemType == ServerItemType.WorkflowTemplate
                        && !info.isWorkflowTemplate()
                        || itemType == ServerItemType.ExecFlow
                        && !info.isWorkflowJob()
                        || itemType == ServerItemType.ScheduledExecFlow
                        && !info.isScheduledFlow()) {
                    // Each source type is paired with its info predicate, e.g. Workflow needs
                    // isWorkflow() and ExecFlow needs isWorkflowJob(); a type not listed passes
                    // this check.
                    MessageDialog
                            .openError(
                                    m_view.getSite().getShell(),
                                    "Can't overwrite items of different types",
                                    "Can only restore items of the same type.\n"
                                            + "You are trying to overwrite an existing item of different type.\n"
                                            + "Please select a new destination name.");
                    return false;
                }
            }
            // Reached only when the target exists with a matching type; an existing group is
            // refused even when its type matches.
            if (ServerItemType.WorkflowGroup.equals(sourceItem.getType())) {
                MessageDialog
                        .openError(
                                m_view.getSite().getShell(),
                                "Can't overwrite existing groups",
                                "Workflow groups can't be overwritten when restoring deleted items.\n"
                                        + "Please select a different destination name.");
                return false;
            }
            // Final confirmation for an existing same-type item that is not a group; the answer
            // becomes the restore decision.
            return MessageDialog.openQuestion(m_view.getSite().getShell(),
                    "Overwrite existing file?", new StringBuilder(
                            "Do you want to overwrite the existing file ")
                            .append(target.getFullName()).append("?")
                            .toString());
        }

        /**
         * Asks for restore location
         *
         * @param server
         * @param preselectedPath
         *
         * @return the target file store in the selected workflow group, or null if cancelled
         */
        private AbstractExplorerFileStore askForLocation(
                final ExplorerServerContentProvider server,
                String preselectedPath) {
            // Preselects the item's original path so the dialog opens at the location it was
            // deleted from.
            ContentObject contentObject =
                    ContentObject.forFile(server.getFileStore(preselectedPath));
            // Only the mount ID of the server being restored to is offered as a destination.
            SpaceResourceSelectionDialog dialog =
                    new SpaceResourceSelectionDialog(m_view.getSite()
                            .getShell(), new String[] { server.getMountID() },
                            contentObject);
            dialog.setTitle("Restore deleted item(s)");
            dialog.setDescription("Select the destination workflow group for the restored item(s).");
            dialog.setValidator(new SaveAsValidator(dialog, null));
            dialog.setNameFieldEnabled(true);
            // The name field defaults to the name of the deleted main item.
            dialog.setNameFieldDefaultValue(RecycleBinUtil
                    .getMainItem(m_item).getName());
            dialog.open();
            if (dialog.getReturnCode() == Window.OK) {
                AbstractExplorerFileStore selection = dialog.getSelection();
                // The group is built from the selected store's full path, with an empty second
                // argument and a Permission granting ALL_RIGHTS.
                m_destination =
                        new WorkflowGroupItem(selection.getFullName(), "",
                                new Permission("", Permission.ALL_RIGHTS));
                m_targetName = dialog.getNameFieldValue();
                // Returns the would-be child so askForOverwrite can check whether that name is
                // already taken.
                return selection.getChild(m_targetName);
            } else {
                // Cancel leaves m_destination and m_targetName untouched and makes restore return
                // false.
                return null;
            }

        }

    }

    /**
     * Creates a new action.
     *
     * @param view the recycle bin view
     */
    public RestoreAction(final RecycleBinView view) {
        m_view = view;
        setDescription("Restore selected item");
        setImageDescriptor(ImageRepository
                .getImageDescriptor(SharedImages.ServerReplaceHead));
        setToolTipText(getDescription());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        // The work runs in a job so server calls stay off the UI thread; dialogs are brought back
        // to it through syncExec.
        new RestoreJob().schedule();
    }
}
