/*
 * Offers an explorer action that runs or schedules one selected remote workflow. run() checks the
 * selection and opens an execute dialog, using the hub variant for hub stores. It copies every
 * dialog setting into final locals and hands them to a background ExplorerJob. With a schedule,
 * the job calls scheduleJob, which builds a ScheduledJobInfo and creates it on the server. Without
 * one, it calls execute, which loads the workflow into a job, rebuilds that job with the chosen
 * options and starts it. Both paths refresh the store and mark the new job or the workflow for
 * selection, and they report failure as an ERROR status instead of throwing.
 */
package com.talbetia.explorer.server.internal.view.actions.rest;

import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.Notifications;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.WorkflowJob;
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
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.knime.core.node.NodeLogger;
import org.knime.core.util.report.ReportingConstants.RptOutputFormat;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.core.util.ImageRepository.SharedImages;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileInfo;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;
import org.knime.workbench.explorer.view.ExplorerJob;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.ExplorerAction;
import org.knime.workbench.explorer.view.dnd.DragAndDropUtils;
import org.osgi.framework.FrameworkUtil;

/**
 * Action to execute a workflow on the server.
 */
public class RestServerExecuteAction extends ExplorerAction {

    /**
     * Create a new execute action for the given viewer.
     *
     * @param viewer the viewer for this action.
     */
    public RestServerExecuteAction(final ExplorerView viewer) {
        super(viewer, "Execute...");
        setImageDescriptor(ImageRepository.getImageDescriptor(SharedImages.Execute));
    }

    private static final NodeLogger LOGGER = NodeLogger.getLogger(RestServerExecuteAction.class);

    /**
     * The bundle's symbolic name serves both as this action's id and as the plugin id of the error
     * statuses the background jobs return.
     */
    private static final String PLUGIN_ID = FrameworkUtil.getBundle(RestServerExecuteAction.class).getSymbolicName();


    @Override
    public String getId() {
        return PLUGIN_ID;
    }

    /**
     * Enabled only when isRO() reports false and exactly one element is selected. That element's
     * file store must be remote, and its freshly fetched info must report an executable workflow.
     */
    @Override
    public boolean isEnabled() {
        if (isRO()) {
            return false;
        }

        IStructuredSelection selection = getSelection();
        if (selection.size() != 1) {
            return false;
        }

        // A null store fails the instanceof test as well, so an element without a file store
        // disables the action.
        final AbstractExplorerFileStore fs = DragAndDropUtils.getFileStore(selection.getFirstElement());
        if (fs instanceof RemoteExplorerFileStore) {
            RemoteExplorerFileInfo info = (RemoteExplorerFileInfo)fs.fetchInfo();
            if (info.isWorkflow() && info.isExecutable()) {
                return true;
            } else {
                return false;
            }
        } else  {
            return false;
        }
    }

    @Override
    public void run() {
        // Guards against run() being invoked after the selection has changed, so the steps below
        // can count on one selected executable remote workflow.
        if (!isEnabled()) {
            LOGGER.debug("Action is run but is disabled! Doing nothing.");
            return;
        }
        final RestServerExplorerFileStore fs = (RestServerExplorerFileStore)DragAndDropUtils
            .getFileStore(getSelection().getFirstElement());
        // The dialog type follows the store type, and the instanceof test on the dialog further
        // down depends on this choice.
        final RemoteExecuteDialog dlg = (fs instanceof HubExplorerFileStore)
            ? new HubExecuteDialog(getParentShell(), fs) : new RemoteExecuteDialog(getParentShell(), fs);
        // cleanup runs whether the dialog is confirmed, cancelled or throws; any result other than
        // OK leaves without starting a job.
        try {
            if (dlg.open() != Window.OK) {
                LOGGER.debug("User canceled exec dialog on " + fs.getMountIDWithFullPath());
                return;
            }
        } finally {
            dlg.cleanup();
        }
        // The values are captured as finals so that the anonymous job classes below can still use
        // them after run() has returned.
        final boolean reset = dlg.isResetBeforeExecution();
        final boolean discardAfterSuccessfulExec = dlg.isRemoveAfterSuccessfulExecution();
        final boolean discardAfterFailedExec = dlg.isRemoveAfterFailedExecution();
        final String customName = dlg.getJobName();
        final Optional<JobSchedule> schedule = dlg.getScheduleREST();
        final String[] emails = dlg.getNotificationEmails();
        final RptOutputFormat[] reportFormats = dlg.getReportFormats();
        final URL reportLocation = dlg.getReportLocation();
        final List<Action> actions = dlg.getActionsREST();
        final JsonObject configuration = dlg.getConfiguration();
        // A hub's dialog also names the execution context and the space version that the job runs with.
        final HubExecuteDialog hubDlg = (dlg instanceof HubExecuteDialog) ? (HubExecuteDialog)dlg : null;
        // The context becomes the "id" string of the chosen context JSON object, or null when the
        // dialog is not a hub dialog or returns no context object.
        final String executionContext = (hubDlg == null) ? null
            : Optional.ofNullable(hubDlg.getExecutionContext()).map(c -> c.getString("id")).orElse(null);
        // The space version number is turned into its decimal string, so version 3 becomes "3"; an
        // empty Optional or a non-hub dialog gives null.
        final String spaceVersion =
            (hubDlg == null) ? null : hubDlg.getSpaceVersion().map(v -> Integer.toString(v.getVersion())).orElse(null);
        // A present schedule chooses the path: a scheduled job is created on the server instead of
        // running the workflow at once.
        if (schedule.isPresent()) {
            new ExplorerJob("Schedule job for '" + fs.getName() + "'") {
                @Override
                protected IStatus run(final IProgressMonitor monitor) {
                    return scheduleJob(monitor, fs, reset, discardAfterSuccessfulExec, discardAfterFailedExec,
                        customName, schedule.get(), emails, reportFormats, reportLocation, actions, configuration,
                        dlg.getExecutionRetries(), executionContext, spaceVersion);
                }
            }.schedule();
        } else {
            new ExplorerJob("Execute workflow '" + fs.getName() + "'") {
                @Override
                protected IStatus run(final IProgressMonitor monitor) {
                    return execute(monitor, fs, reset, discardAfterSuccessfulExec, discardAfterFailedExec, customName,
                        emails, reportFormats, reportLocation, actions, configuration, executionContext, spaceVersion);
                }
            }.schedule();
        }
    }

    /**
     * Builds one ScheduledJobInfo from the dialog values, creates it through the workflow store,
     * refreshes the store and asks the view to select the new schedule's job store. Any exception
     * becomes an ERROR status with the message "<no details>" when the exception has none. This
     * includes a bad address, a malformed context id or a server failure.
     */
    private IStatus scheduleJob(final IProgressMonitor monitor, final RestServerExplorerFileStore workflowStore,
        final boolean reset, final boolean discardAfterSuccessfulExec, final boolean discardAfterFailedExec,
        final String customName, final JobSchedule schedule, final String[] emails,
        final RptOutputFormat[] reportFormats, final URL reportLocation, final List<Action> actions,
        final JsonObject configuration, final int retries, final String executionContext, final String spaceVersion) {
        try {
            ScheduledJobInfoBuilder builder = ScheduledJobInfo.builder();

            Notifications notifications = new Notifications();
            // Each address is parsed by InternetAddress; one unparsable entry throws
            // AddressException, which the catch turns into an error before anything is created.
            for (final String email : emails) {
                notifications.addRecipient(new InternetAddress(email));
            }
            notifications.setReportFormats(Arrays.asList(reportFormats));
            notifications.setLocalReportLocation(reportLocation);
            builder.notifications(notifications);
            actions.stream().forEach(builder::addAction);
            // A null, empty or whitespace-only name falls back to the workflow's name; "  "
            // becomes the store name, while " Nightly " is kept untrimmed.
            final String name = StringUtils.isEmpty(StringUtils.trim(customName)) ? workflowStore.getName() : customName;
            builder.targetName(name);
            builder.discardAfterFailedExec(discardAfterFailedExec);
            builder.discardAfterSuccessfulExec(discardAfterSuccessfulExec);
            builder.reset(reset);
            builder.schedule(schedule);
            builder.configuration(configuration);
            builder.retries(retries);
            // The context id must be in UUID form; any other string makes UUID.fromString throw
            // IllegalArgumentException, which ends in the catch below.
            builder.executionContext((executionContext == null) ? null : UUID.fromString(executionContext));
            builder.spaceVersion(spaceVersion);


            // Progress is reported as UNKNOWN work, since the server call gives no partial steps.
            monitor.beginTask("Create schedule", IProgressMonitor.UNKNOWN);

            ScheduledJobInfo createdSchedule = workflowStore.createScheduledJob(builder.build());
            monitor.done();

            monitor.beginTask("Refresh repository", IProgressMonitor.UNKNOWN);
            workflowStore.refresh();
            monitor.done();

            // When the refreshed store has no child for the new id, the empty Optional makes the
            // workflow itself the next selection.
            getView().setNextSelection(workflowStore.getJobStore(createdSchedule.getId()).orElse(workflowStore));
            return Status.OK_STATUS;
        } catch (Exception e) {
            String msg = e.getMessage();
            if (msg == null) {
                msg = "<no details>";
            }
            LOGGER.debug("Scheduling request failed for flow '" + workflowStore + "'. Reason: " + msg, e);
            return new Status(IStatus.ERROR, PLUGIN_ID,
                "Scheduling failed for workflow: " + workflowStore.getName() + "\nReason:" + msg);
        }
    }

    /**
     * Loads the workflow on the server into a job, using the configuration, context and space
     * version. It then builds a new WorkflowJob with the same id, state and name, adds
     * notifications, an optional custom name, the discard flags and the actions, and submits it
     * with the reset flag. A CoreException is logged as an error and other exceptions only at
     * debug level. Both return an ERROR status that carries the cause.
     */
    private IStatus execute(final IProgressMonitor monitor, final RestServerExplorerFileStore workflowStore,
        final boolean reset, final boolean discardAfterSuccessfulExec, final boolean discardAfterFailedExec,
        final String customName, final String[] emails, final RptOutputFormat[] reportFormats,
        final URL reportLocation, final List<Action> actions, final JsonObject configuration,
        final String executionContext, final String spaceVersion) {
        try {
            monitor.beginTask("Load '" + workflowStore.getName() + "' into memory.", IProgressMonitor.UNKNOWN);
            WorkflowJob job = workflowStore.loadWorkflow(configuration, executionContext, spaceVersion);
            WorkflowJob.JobBuilder builder = WorkflowJob.builder(job.getId());
            // A null outdated flag counts as not outdated, so the Boolean is never unboxed while
            // null.
            builder.state(job.getState()).name(job.getName()).isOutdated((job.isOutDated() != null && job.isOutDated()));

            Notifications notifications = new Notifications();
            for (final String email : emails) {
                notifications.addRecipient(new InternetAddress(email));
            }
            notifications.setReportFormats(Arrays.asList(reportFormats));
            notifications.setLocalReportLocation(reportLocation);
            builder.notifications(notifications);
            // Only a non-blank custom name replaces the name copied from the loaded job; a blank
            // one keeps the server's name.
            if (!StringUtils.isEmpty(StringUtils.trim(customName))) {
                builder.name(customName);
            }
            builder.discardAfterFailedExec(discardAfterFailedExec);
            builder.discardAfterSuccessfulExec(discardAfterSuccessfulExec);
            actions.stream().forEach(builder::addAction);

            LOGGER.debug("Execute request on workflow '" + workflowStore.getFullName() + "' sent to server...");
            WorkflowJob updatedJob = builder.build();
            monitor.beginTask("Start execution of job", IProgressMonitor.UNKNOWN);
            // The reset flag is passed with the execute call rather than set on the job builder.
            workflowStore.getRemoteFileSystem().executeWorkflowJob(updatedJob, reset);
            monitor.beginTask("Refresh repository.", IProgressMonitor.UNKNOWN);
            workflowStore.refresh();
            // As in scheduleJob, the new job is selected if the refreshed store lists it, and the
            // workflow otherwise.
            getView().setNextSelection(workflowStore.getJobStore(updatedJob.getId()).orElse(workflowStore));
            monitor.done();
            return Status.OK_STATUS;

        } catch (CoreException e) {
            LOGGER.error(e.getMessage(), e);
            return new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage(), e);
        } catch (Exception e) {
            String msg = e.getMessage();
            if (msg == null) {
                msg = "<no details>";
            }
            LOGGER.debug("Sending execution request failed for flow '" + workflowStore.getName() + "'. Reason: " + msg,
                e);
            return new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage(), e);
        }
    }
}
