/*
 * Offers an explorer action that opens the execute dialog prefilled from a selected scheduled job
 * and writes the edited settings back to that job. getSelectedInfo and getFileStore re-derive the
 * target from the current selection on each call. The action needs a single
 * RestServerExplorerFileStore whose info marks a scheduled flow. run() builds the dialog for the
 * job's parent workflow and loads the existing schedule into it. When the dialog is confirmed with
 * a schedule, run() passes the values to schedule(). schedule() rebuilds a ScheduledJobInfo and
 * updates the job synchronously, and it shows an error dialog on failure.
 */
package com.talbetia.explorer.server.internal.view.actions.rest;

import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.Notifications;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions.Action;
import com.talbetia.enterprise.server.rest.api.v4.schedule.ent.JobSchedule;
import com.talbetia.enterprise.server.rest.api.v4.schedule.ent.ScheduledJobInfo;
import com.talbetia.enterprise.server.rest.api.v4.schedule.ent.ScheduledJobInfo.ScheduledJobInfoBuilder;
import com.talbetia.explorer.server.hub.HubExecuteDialog;
import com.talbetia.explorer.server.hub.HubExplorerFileStore;
import com.talbetia.explorer.server.internal.dialogs.execution.RemoteExecuteDialog;
import com.talbetia.explorer.server.rest.RestServerExplorerFileStore;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.json.JsonObject;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.knime.core.node.NodeLogger;
import org.knime.core.util.report.ReportingConstants.RptOutputFormat;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.core.util.ImageRepository.SharedImages;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileInfo;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.ExplorerAction;
import org.knime.workbench.explorer.view.dnd.DragAndDropUtils;

/** Action to show a dialog with the schedule of a scheduled REST Job. */
public class RestShowScheduleInfoAction extends ExplorerAction {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(RestShowScheduleInfoAction.class);

    private static final String ID = "com.talbetia.explorer.server.showScheduleInfo";

    /**
     * Create a new action to show schedule information for the given viewer.
     *
     * @param viewer the viewer for this action.
     */
    public RestShowScheduleInfoAction(final ExplorerView viewer) {
        super(viewer, "Show/Edit Schedule...");
        setImageDescriptor(ImageRepository.getImageDescriptor(SharedImages.ServerShowScheduleInfo));
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public boolean isEnabled() {
        // Delegates to getSelectedInfo, so enablement and run() share one test of what counts as a
        // valid selection.
        return !(getSelectedInfo() == null);
    }

    /**
     * Returns the fetched info only for a single selected REST store marked as a scheduled flow;
     * every other case gives null.
     */
    private RemoteExplorerFileInfo getSelectedInfo() {
        IStructuredSelection selection = getSelection();
        if (selection.size() != 1) {
            return null;
        }
        final RestServerExplorerFileStore fs = getFileStore();
        if (fs != null) {
            RemoteExplorerFileInfo info = fs.fetchInfo();
            if (info.isScheduledFlow()) {
                return info;
            }
        }
        return null;
    }

    private RestServerExplorerFileStore getFileStore() {
        final AbstractExplorerFileStore fs = DragAndDropUtils.getFileStore(getSelection().getFirstElement());
        // Stores of other types, or a null store, map to null instead of failing a cast.
        return fs instanceof RestServerExplorerFileStore ? (RestServerExplorerFileStore)fs : null;
    }


    @Override
    public void run() {
        final RemoteExplorerFileInfo info = getSelectedInfo();
        if (info == null) {
            LOGGER.debug("Action is run but is disabled! Doing nothing.");
            return;
        }
        RestServerExplorerFileStore scheduledJob = getFileStore();
        // The dialog is built for the parent workflow, as for a fresh execution, while the
        // scheduled job supplies the values to prefill.
        RestServerExplorerFileStore workflow = scheduledJob.getParent();
        final RemoteExecuteDialog dlg = (workflow instanceof HubExplorerFileStore)
            ? new HubExecuteDialog(getParentShell(), workflow)
            : new RemoteExecuteDialog(getParentShell(), workflow);
        // create() is called first so the dialog already exists when loadSchedule reads the
        // scheduled job into it; open() then shows that dialog without building it again.
        dlg.create();
        dlg.loadSchedule(scheduledJob);

        try {
            if (dlg.open() != Window.OK) {
                return;
            }
        } finally {
            dlg.cleanup();
        }

        // Without a schedule there is nothing to update, so confirming with no schedule leaves the
        // job unchanged.
        Optional<JobSchedule> schedule = dlg.getScheduleREST();
        if (!schedule.isPresent()) {
            return;
        }
        boolean reset = dlg.isResetBeforeExecution();
        boolean discardAfterSuccessfulExec = dlg.isRemoveAfterSuccessfulExecution();
        boolean discardAfterFailedExec = dlg.isRemoveAfterFailedExecution();
        String customName = dlg.getJobName();
        String[] emails = dlg.getNotificationEmails();
        RptOutputFormat[] reportFormats = dlg.getReportFormats();
        URL reportLocation = dlg.getReportLocation();
        List<Action> actions = dlg.getActionsREST();
        JsonObject configuration = dlg.getConfiguration();
        // A hub's dialog also names the execution context and the space version that the jobs run with.
        HubExecuteDialog hubDlg = (dlg instanceof HubExecuteDialog) ? (HubExecuteDialog)dlg : null;
        String executionContext = (hubDlg == null) ? null
            : Optional.ofNullable(hubDlg.getExecutionContext()).map(c -> c.getString("id")).orElse(null);
        String spaceVersion =
            (hubDlg == null) ? null : hubDlg.getSpaceVersion().map(v -> Integer.toString(v.getVersion())).orElse(null);

        // Runs on the calling thread rather than in a background job, so the update and refresh
        // complete before run() returns.
        schedule(scheduledJob, reset, discardAfterSuccessfulExec, discardAfterFailedExec,
            customName, schedule.get(), emails, reportFormats, reportLocation, actions, configuration,
            dlg.getExecutionRetries(), executionContext, spaceVersion);
    }

    /**
     * Builds the ScheduledJobInfo the same way as for a new schedule, sends it as an update to
     * this job, then refreshes the job and reselects it.
     */
    private void schedule(final RestServerExplorerFileStore scheduledJob,
        final boolean reset, final boolean discardAfterSuccessfulExec, final boolean discardAfterFailedExec,
        final String customName, final JobSchedule schedule, final String[] emails,
        final RptOutputFormat[] reportFormats, final URL reportLocation, final List<Action> actions,
        final JsonObject configuration, final int retries, final String executionContext, final String spaceVersion) {
        try {
            ScheduledJobInfoBuilder builder = ScheduledJobInfo.builder();

            Notifications notifications = new Notifications();
            for (final String email : emails) {
                notifications.addRecipient(new InternetAddress(email));
            }
            notifications.setReportFormats(Arrays.asList(reportFormats));
            notifications.setLocalReportLocation(reportLocation);
            builder.notifications(notifications);
            actions.stream().forEach(builder::addAction);
            // The fallback for a blank custom name here is the scheduled job's own name rather
            // than the workflow's.
            final String name = StringUtils.isEmpty(StringUtils.trim(customName)) ? scheduledJob.getName() : customName;
            builder.targetName(name);
            builder.discardAfterFailedExec(discardAfterFailedExec);
            builder.discardAfterSuccessfulExec(discardAfterSuccessfulExec);
            builder.reset(reset);
            builder.schedule(schedule);
            builder.configuration(configuration);
            builder.retries(retries);
            // A context id not in UUID form throws IllegalArgumentException here and ends in the
            // error dialog below.
            builder.executionContext((executionContext == null) ? null : UUID.fromString(executionContext));
            builder.spaceVersion(spaceVersion);

            scheduledJob.updateScheduledJob(builder.build());
            scheduledJob.refresh();

            getView().setNextSelection(scheduledJob);
        } catch (Exception e) {
            String msg = e.getMessage();
            if (msg == null) {
                msg = "<no details>";
            }
            LOGGER.debug(
                "Scheduling request failed for flow '" + scheduledJob.getParent().getName() + "'. Reason: " + msg, e);
            MessageDialog.openError(getParentShell(), "Remote Scheduling Error",
                "Scheduling failed for workflow: " + scheduledJob.getParent().getName() + "\nReason: " + msg);
        }
    }
}
