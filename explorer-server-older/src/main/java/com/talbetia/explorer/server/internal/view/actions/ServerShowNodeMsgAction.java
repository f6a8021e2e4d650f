/*
 * Shows the node messages of one selected workflow job in an error dialog whose details pane is
 * already open. isEnabled requires a writable view, a single selected server workflow job with
 * execute permission, and at least one node message. run maps each message to an Eclipse Status
 * whose severity follows the message type, collects them in a MultiStatus titled with the job
 * name, and opens DetailErrorDialog so every message is listed without an extra click.
 */
package com.talbetia.explorer.server.internal.view.actions;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.utility.NodeMsg;
import com.talbetia.explorer.server.ServerExplorerFileInfo;
import com.talbetia.explorer.server.ServerExplorerFileStore;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Shell;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.ExplorerAction;
import org.knime.workbench.explorer.view.dnd.DragAndDropUtils;
import org.osgi.framework.FrameworkUtil;

/**
 * Shows the node messages of a workflow job.
 */
public class ServerShowNodeMsgAction extends ExplorerAction {

	/** The id of the action can be used for menu merging etc. */
	private static final String ID = "com.talbetia.explorer.server.showMsg";

	/**
	 * Create a new action with a name and an icon
	 *
	 * @param viewer
	 *            the explorer viewer
	 */
	public ServerShowNodeMsgAction(final ExplorerView viewer) {
		super(viewer, "Show workflow messages");
		setToolTipText("Shows the node messages of the workflow job");
		setImageDescriptor(ImageRepository
				.getImageDescriptor(ImageRepository.SharedImages.ServerShowNodeMsg));
	}

	/** {@inheritDoc} */
	@Override
	public String getId() {
		return ID;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isEnabled() {
		if (isRO()) {
			return false;
		}
		if (getSelection().size() != 1) {
			return false;
		}
		AbstractExplorerFileStore fs =
		        DragAndDropUtils.getFileStore(getSelection().getFirstElement());
		if (fs instanceof ServerExplorerFileStore) {
			ServerExplorerFileInfo info = (ServerExplorerFileInfo) fs.fetchInfo();
			// The non-empty check means the dialog is only offered when there is at least one
			// message to list.
			if (info.isWorkflowJob()
					&& info.can(Permission.Right.EXECUTE)
					&& !info.getNodeMessages().isEmpty()) {
				return true;
			}
		}
		return false;
	}

    /** {@inheritDoc} */
    @Override
    public void run() {
        // Info is fetched again at click time, so the messages shown are the current ones rather
        // than those seen when the menu was enabled.
        ServerExplorerFileStore fs =
            (ServerExplorerFileStore) DragAndDropUtils.getFileStore(getSelection()
                    .getFirstElement());
        ServerExplorerFileInfo info = fs.fetchInfo();
        Collection<NodeMsg> nodeMsg = info.getNodeMessages();
        ArrayList<IStatus> stati = new ArrayList<>();
        boolean hasError = false;
        boolean hasWarning = false;
        boolean hasInfo = false;
        // Each message's text is its toString, and the bundle's symbolic name serves as the plugin
        // id for every status.
        for (final NodeMsg m : nodeMsg) {
            String message = m.toString();
            Status status;
            if (m.getMessageType() == NodeMsg.MsgType.ERROR) {
                status = new Status(IStatus.ERROR, FrameworkUtil.getBundle(this.getClass()).getSymbolicName(), message);
                hasError = true;
            } else if (m.getMessageType() == NodeMsg.MsgType.WARNING) {
                status = new Status(IStatus.WARNING, FrameworkUtil.getBundle(this.getClass()).getSymbolicName(), message);
                hasWarning = true;
            } else {
                status = new Status(IStatus.INFO, FrameworkUtil.getBundle(this.getClass()).getSymbolicName(), message);
                hasInfo = true;
            }

            stati.add(status);
        }

        String servertiyMessage = null;
        if (hasError) {
            servertiyMessage = "error";
        }
        if (hasWarning) {
            if (servertiyMessage == null) {
                servertiyMessage = "warning";
            } else {
                servertiyMessage = ", warning";
            }
        }
        if (hasInfo) {
            if (servertiyMessage == null) {
                servertiyMessage = "info";
            } else {
                servertiyMessage = ", info";
            }
        }

        // MultiStatus takes its severity from the most severe child, so a single ERROR message
        // gives the dialog an error icon even among warnings.
        MultiStatus mstatus = new MultiStatus(FrameworkUtil.getBundle(this.getClass()).getSymbolicName(), 0,
                stati.toArray(new IStatus[0]), "There are messages for workflow \"" + fs.getName() + "\"", null);

        // With a null message, ErrorDialog uses the MultiStatus message as its header text.
        DetailErrorDialog dialog = new DetailErrorDialog(getParentShell(), "Workflow Messages", null, mstatus);
        dialog.open();
    }

	/**
	 * ErrorDialog subclass that opens with its details list already expanded.
	 */
	private static class DetailErrorDialog extends ErrorDialog {
		/**
		 * Creates an error dialog.
		 *
		 * @param parentShell
		 *            the parent shell
		 * @param dialogTitle
		 *            the title to use for this dialog
		 * @param message
		 *            the message to show in this dialog
		 * @param status
		 *            the status to be displayed in this dialog
		 */
		public DetailErrorDialog(Shell parentShell, String dialogTitle, String message, IStatus status) {
			// 65535 is the ErrorDialog display mask; its low bits cover ERROR, WARNING and INFO,
			// so no child status is filtered out.
			super(parentShell, dialogTitle, message, status, 65535);
		}

		/**
		 * Reveals the details area of the message dialog.
		 */
		@Override
		public void create() {
			super.create();
			// showDetailsArea needs the dialog's controls, so it runs only after super.create has
			// built them.
			showDetailsArea();
		}
	}
}
