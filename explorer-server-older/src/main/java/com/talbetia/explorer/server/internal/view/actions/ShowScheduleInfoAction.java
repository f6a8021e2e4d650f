/*
 * Lets the user view and change the schedule of a selected scheduled job. run opens
 * RemoteExecuteDialog for the job's parent workflow, prefilled from the job. On confirmation it
 * creates a new schedule from the dialog's timing, name, flags and notification settings, while
 * keeping the old job's variables, credentials and input parameters. The new schedule is created
 * first, and the old scheduled job is deleted only after that succeeds, so a failed reschedule
 * leaves the original in place. getSelectedInfo is the selection check shared by isEnabled and
 * run.
 */
package com.talbetia.explorer.server.internal.view.actions;

import com.talbetia.enterprise.client.api.NotificationSettings;
import com.talbetia.enterprise.client.api.scheduled.JobSchedule;
import com.talbetia.enterprise.client.filesystem.FileSystemCoreException;
import com.talbetia.enterprise.utility.WorkflowCredentials;
import com.talbetia.enterprise.utility.WorkflowVariable;
import com.talbetia.explorer.server.ServerExplorerFileInfo;
import com.talbetia.explorer.server.ServerExplorerFileStore;
import com.talbetia.explorer.server.internal.dialogs.execution.RemoteExecuteDialog;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.dialog.ExternalNodeData;
import org.knime.core.util.report.ReportingConstants;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.ExplorerAction;
import org.knime.workbench.explorer.view.dnd.DragAndDropUtils;

/**
 * Shows the schedule of the selected scheduled job and lets the user edit it.
 */
public class ShowScheduleInfoAction extends ExplorerAction {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(ShowScheduleInfoAction.class);

    private static final String ID = "com.talbetia.explorer.server.showScheduleInfo";

    /**
     * @param viewer
     *            the explorer viewer
     */
    public ShowScheduleInfoAction(final ExplorerView viewer) {
        super(viewer, "Show/Edit Schedule...");
        setImageDescriptor(ImageRepository.getImageDescriptor(
                ImageRepository.SharedImages.ServerShowScheduleInfo));
    }

    /** {@inheritDoc} */
    @Override
    public String getId() {
        return ID;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEnabled() {
        if (getSelectedInfo() != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns info only for a single selected server store that is a scheduled flow; in every
     * other case it returns null, which disables the action.
     */
    private ServerExplorerFileInfo getSelectedInfo() {
        if (getSelection().size() != 1) {
            return null;
        }
        ServerExplorerFileStore fs = getFileStore();
        if (fs != null) {
            ServerExplorerFileInfo info = fs.fetchInfo();
            if (info.isScheduledFlow()) {
                return info;
            }
        }
        return null;
    }

    /**
     * Stores that are not server stores map to null instead of causing a failed cast.
     */
    private ServerExplorerFileStore getFileStore() {
        AbstractExplorerFileStore fs =
                DragAndDropUtils.getFileStore(getSelection()
                        .getFirstElement());
        return fs instanceof ServerExplorerFileStore ? (ServerExplorerFileStore)fs : null;
    }



    /** {@inheritDoc} */
    @Override
    public void run() {
        // The same check as isEnabled runs again, since run can be invoked while the action is
        // disabled.
        ServerExplorerFileInfo info = getSelectedInfo();
        if (info == null) {
            LOGGER.debug("Action is run but is disabled! Doing nothing.");
            return;
        }
        ServerExplorerFileStore scheduledJob = getFileStore();
        // The parent is the workflow that the dialog shows and that the new schedule is created
        // for.
        ServerExplorerFileStore workflow = scheduledJob.getParent();

        // create dialog, prefill inputs fields.
        RemoteExecuteDialog dlg =
            new RemoteExecuteDialog(getParentShell(), workflow);
        // create must run before loadSchedule so the dialog's widgets exist to be filled; open
        // then shows the dialog that was already created.
        dlg.create();
        dlg.loadSchedule(scheduledJob);
        if (dlg.open() != Window.OK) {
            return;
        }
        // collect user input
        Optional<JobSchedule> schedule = dlg.getSchedule();
        // If the dialog returns no schedule, nothing changes and the old job stays.
        if (!schedule.isPresent()) {
            return;
        }
        boolean reset = dlg.isResetBeforeExecution();
        boolean discardAfterExec = dlg.isRemoveAfterExecution();
        String customName = dlg.getJobName();
        // get the variable values from the selected schedule
        final List<WorkflowVariable> variables =
                info.getExecutionInfo().getFlowVar();
        // Variables and credentials come from the old schedule's execution info, not from the
        // dialog, so they carry over unchanged.
        Map<String, WorkflowCredentials> credentials =
            info.getExecutionInfo().getCredentials();
        final String[] emails = dlg.getNotificationEmails();
        final ReportingConstants.RptOutputFormat[] reportFormats = dlg.getReportFormats();
        final URL reportLocation = dlg.getReportLocation();
        final NotificationSettings notificationSettings =
                new NotificationSettings(emails, reportFormats, reportLocation);

        // Only FileSystemCoreException is caught; on failure the method returns before the old job
        // would be deleted.
        try {
            schedule(workflow, reset, discardAfterExec, variables,
                    credentials, customName, schedule.get(),
                    notificationSettings, info.getExecutionInfo().getInputParameters());
        } catch (FileSystemCoreException ex) {
            String msg = ex.getMessage();
            if (msg == null) {
                msg = "<no details>";
            }
            LOGGER.debug("Scheduling request failed for flow '" + workflow
                + "'. Reason: " + msg, ex);
            MessageDialog.openError(getParentShell(), "Remote Scheduling Error",
                "Scheduling failed for workflow: " + workflow.getName()
                    + "\nReason:" + msg);
            return;
        }
        try {
            // Deleting the old job after the new schedule exists makes this an edit rather than a
            // copy; a failed delete is only logged, leaving both schedules on the server.
            scheduledJob.delete(0, null);
        } catch (CoreException e) {
            LOGGER.error("Could not delete previous scheduled job: "
                    + e.getMessage(), e);
        }
    }

    /**
     * @throws FileSystemCoreException if scheduling fails
     */
    private void schedule(final ServerExplorerFileStore selectedFilestore,
            final boolean reset,
            final boolean discardAfterExec,
            final List<WorkflowVariable> variables,
            final Map<String, WorkflowCredentials> credentials,
            final String customName,
            final JobSchedule schedule,
            final NotificationSettings settings,
            final Map<String, ExternalNodeData> inputParameters)
                    throws FileSystemCoreException {
        // Unlike the variant in the execute action, this one lets FileSystemCoreException
        // propagate, so run decides whether the old job is deleted.
        final ServerExplorerFileStore sched = selectedFilestore.scheduleWorkflow();
        // StringUtils.isEmpty treats only null and "" as empty, so a whitespace-only name such as
        // "  " is kept as the job name.
        String name = StringUtils.isEmpty(customName)
                ? selectedFilestore.getName() : customName;
        sched.scheduleExecution(schedule, variables, credentials, reset,
                discardAfterExec, name, settings, inputParameters);
        // The new schedule is marked for selection before the workflow node is refreshed.
        getView().setNextSelection(sched);
        selectedFilestore.refresh();
    }

}
