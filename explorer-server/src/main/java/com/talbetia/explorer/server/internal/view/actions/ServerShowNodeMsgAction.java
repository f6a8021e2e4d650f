/*
 * Shows the node messages stored on a remote workflow job in an error dialog whose details area is
 * already open. isEnabled admits only a single selected remote store whose info marks it as a
 * workflow job with node messages. run reads the messages from the store's info, maps each one to
 * an Eclipse Status of matching severity, and wraps them in a MultiStatus shown by the nested
 * DetailErrorDialog.
 */
package com.talbetia.explorer.server.internal.view.actions;

import com.talbetia.enterprise.utility.NodeMsg;
import com.talbetia.explorer.server.AbstractServerExplorerFileInfo;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Shell;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileInfo;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.ExplorerAction;
import org.knime.workbench.explorer.view.dnd.DragAndDropUtils;
import org.osgi.framework.FrameworkUtil;

/**
 * Action that shows the node messages of a workflow job on the server.
 */
public class ServerShowNodeMsgAction extends ExplorerAction {

    private static final String ID =
            "com.talbetia.explorer.server.showMsg";

    /**
     * Constructor: Setting label and image.
     *
     * @param viewer the explorer view this action belongs to
     */
    public ServerShowNodeMsgAction(final ExplorerView viewer) {
        super(viewer, "Show workflow messages");
        setToolTipText("Shows the node messages of the workflow job");
        setImageDescriptor(ImageRepository.getImageDescriptor(
                ImageRepository.SharedImages.ServerShowNodeMsg));
    }

    /** {@inheritDoc} */
    @Override
    public String getId() {
        return ID;
    }

    @Override
    public boolean isEnabled() {
        // Read-only views, and any selection other than exactly one item, disable the action.
        if (isRO()) {
            return false;
        }
        if (getSelection().size() != 1) {
            return false;
        }
        AbstractExplorerFileStore fs =
                DragAndDropUtils.getFileStore(getSelection().getFirstElement());
        // Stores that are not remote, including a null from the lookup, fail the instanceof test
        // and disable the action.
        if (fs instanceof RemoteExplorerFileStore) {
            RemoteExplorerFileInfo info = (RemoteExplorerFileInfo)fs.fetchInfo();
            if (info.isWorkflowJob() && info.hasNodeMessages()) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        // run re-checks nothing. These casts rely on the conditions isEnabled tests, and also
        // expect the info to be an AbstractServerExplorerFileInfo.
        RemoteExplorerFileStore fs = (RemoteExplorerFileStore)
                DragAndDropUtils.getFileStore(getSelection().getFirstElement());
        AbstractServerExplorerFileInfo info = (AbstractServerExplorerFileInfo)fs.fetchInfo();
        Collection<NodeMsg> nodeMsg = info.getNodeMessages();
        ArrayList<IStatus> stati = new ArrayList<>();
        boolean hasError = false;
        boolean hasWarning = false;
        boolean hasInfo = false;

        // Each message's toString becomes the status text, tagged with this bundle's symbolic name
        // as the plug-in id. ERROR and WARNING keep their severity, and every other message type
        // becomes INFO.
        for (NodeMsg m : nodeMsg) {
            String message = m.toString();
            Status status;
            if (m.getMessageType() == NodeMsg.MsgType.ERROR) {
                status =
                    new Status(IStatus.ERROR, FrameworkUtil.getBundle(getClass()).getSymbolicName(), message);
                hasError = true;
            } else if (m.getMessageType() == NodeMsg.MsgType.WARNING) {
                status =
                    new Status(IStatus.WARNING, FrameworkUtil.getBundle(getClass()).getSymbolicName(), message);
                hasWarning = true;
            } else {
                status =
                    new Status(IStatus.INFO, FrameworkUtil.getBundle(getClass()).getSymbolicName(), message);
                hasInfo = true;
            }
            stati.add(status);
        }
        String severityMessage = null;
        if (hasError) {
            severityMessage = "error";
        }
        if (hasWarning) {
            if (severityMessage == null) {
                severityMessage = "warning";
            } else {
                severityMessage =  ", warning";
            }
        }
        if (hasInfo) {
            if (severityMessage == null) {
                severityMessage = "info";
            } else {
                severityMessage = ", info";
            }
        }
        // IStatus.OK fills the status code argument, not the severity. MultiStatus takes its
        // severity from the highest child, so one ERROR child makes the whole status an error.
        MultiStatus mstatus = new MultiStatus(FrameworkUtil.getBundle(getClass()).getSymbolicName(),
            IStatus.OK, stati.toArray(new IStatus[0]), "There are messages for workflow \"" + fs.getName() + "\"", null);
        // With a null message, ErrorDialog shows the MultiStatus message instead.
        ErrorDialog dialog = new DetailErrorDialog(getParentShell(), "Workflow Messages", null, mstatus);
        dialog.open();
    }

    /** Error dialog that opens with its details area already expanded. */
    private static class DetailErrorDialog extends ErrorDialog {

        public DetailErrorDialog(final Shell parentShell, final String dialogTitle, final String message,
            final IStatus status) {
            // 65535 is the display mask. It contains the INFO, WARNING and ERROR bits, so children
            // of every severity appear in the details list.
            super(parentShell, dialogTitle, message, status, 65535);
        }

        @Override
        public void create() {
            super.create();
            // Called after super.create() so the dialog's controls exist before the details area
            // is expanded.
            showDetailsArea();
        }

    }

}
