/*
 * Runs a selected server workflow remotely after a chain of dialogs. isEnabled allows the action
 * only for one selected server workflow that the user may execute, in a view that is not
 * read-only. run opens the execution dialog, then loadWorkflow has the server create a temporary
 * job from that workflow under a busy cursor, and the user may then edit the job's workflow
 * variables and credentials. After that, either the job is deleted and schedule asks the original
 * workflow for a separate scheduled item, or execute pushes all settings onto the job and starts
 * it. Both early returns that follow loading delete the job again.
 */
package com.talbetia.explorer.server.internal.view.actions;

import com.talbetia.enterprise.client.api.NotificationSettings;
import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.jobactions.Action;
import com.talbetia.enterprise.client.api.scheduled.JobSchedule;
import com.talbetia.enterprise.client.filesystem.FileSystemCoreException;
import com.talbetia.enterprise.utility.WorkflowCredentials;
import com.talbetia.enterprise.utility.WorkflowVariable;
import com.talbetia.explorer.server.ServerExplorerFileInfo;
import com.talbetia.explorer.server.ServerExplorerFileStore;
import com.talbetia.explorer.server.internal.dialogs.execution.RemoteExecuteDialog;
import com.talbetia.explorer.server.internal.dialogs.execution.WorkflowVariablesDialog;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.PlatformUI;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.dialog.ExternalNodeData;
import org.knime.core.node.workflow.Credentials;
import org.knime.core.util.report.ReportingConstants;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.ExplorerAction;
import org.knime.workbench.explorer.view.dnd.DragAndDropUtils;
import org.knime.workbench.ui.masterkey.CredentialVariablesDialog;

/** Action to execute workflows on the server.
 * @noinstantiate This class is not intended to be instantiated by clients.
 */
public class ServerExecuteAction extends ExplorerAction {

    private static final NodeLogger LOGGER =
            NodeLogger.getLogger(ServerExecuteAction.class);

    private static final String ID =
            "com.talbetia.explorer.server.execute";

    /** Constructor: Setting label and image.
     * @param viewer the explorer view this action belongs to
     */
    public ServerExecuteAction(final ExplorerView viewer) {
        super(viewer, "Execute...");
        setImageDescriptor(ImageRepository.getImageDescriptor(
                ImageRepository.SharedImages.Execute));
    }

    /** {@inheritDoc} */
    @Override
    public String getId() {
        return ID;
    }

    /** Executable iff the view is not read-only and a single server workflow
     * is selected that the user has the right to execute.
     * {@inheritDoc} */
    @Override
    public boolean isEnabled() {
        // The action is disabled when isRO() reports true, and also for an empty or multiple
        // selection.
        if (isRO()) {
            return false;
        }
        if (getSelection().size() != 1) {
            return false;
        }
        // Only server file stores qualify. Any other store kind, or a null from the lookup, fails
        // the instanceof test and ends at the final false.
        AbstractExplorerFileStore fs =
                DragAndDropUtils.getFileStore(getSelection().getFirstElement());
        if (fs instanceof ServerExplorerFileStore) {
            // fetchInfo is cast without a check, so a ServerExplorerFileStore must return
            // ServerExplorerFileInfo. Both the workflow flag and the EXECUTE right are required.
            ServerExplorerFileInfo info = (ServerExplorerFileInfo)fs.fetchInfo();
            if (info.isWorkflow() && info.can(Permission.Right.EXECUTE)) {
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
        // Repeating the isEnabled test means the unchecked cast below only happens on a single
        // executable server workflow.
        if (!isEnabled()) {
            LOGGER.debug("Action is run but is disabled! Doing nothing.");
            return;
        }
        ServerExplorerFileStore fs = (ServerExplorerFileStore)
                DragAndDropUtils.getFileStore(getSelection().getFirstElement());
        RemoteExecuteDialog dlg;
        dlg = new RemoteExecuteDialog(getParentShell(), fs);
        // Cancelling the first dialog returns before anything is created on the server.
        if (dlg.open() != Window.OK) {
            LOGGER.debug("User canceled exec dialog on "
                    + fs.getMountIDWithFullPath());
            return;
        }
        // These four choices control loading and the schedule-or-execute branch. The notification
        // and action getters of the same dialog are read later, after the job exists.
        boolean reset = dlg.isResetBeforeExecution();
        boolean discardAfterExec = dlg.isRemoveAfterExecution();
        String customName = dlg.getJobName();
        Optional<JobSchedule> schedule = dlg.getSchedule();

        ServerExplorerFileStore job = null;
        // There are three failure paths. A wrapped task failure is only logged, and a cancel is
        // logged at info level. Any other exception, including the FileSystemCoreException that
        // loadWorkflow rethrows, is logged and also shown in an error dialog.
        try {
            job = loadWorkflow(fs, customName);
        } catch (InvocationTargetException ite) {
            LOGGER.error( "Load workflow task threw exception: "
                    + ite.getMessage(), ite);
            return;
        } catch (InterruptedException ie) {
            LOGGER.info("Loading of workflow " + fs.getFullName()
                        + " was canceled", ie);
            return;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            MessageDialog.openError(getParentShell(), "Execution Error",
                    e.getMessage());
            return;
        }

        // Variables come from the loaded job, not from the selected workflow. An empty list skips
        // the dialog.
        List<WorkflowVariable> variables = job.getWorkflowVariables();
        if (!variables.isEmpty()) {
            WorkflowVariablesDialog varDialog =
                    new WorkflowVariablesDialog(getParentShell(), variables);
           // The dialog's return code is not checked, so getVariables is used however the dialog
           // was closed.
           varDialog.open();
           variables = varDialog.getVariables();
        }

        Map<String, WorkflowCredentials> credentials = null;
        try {
            // If the credentials cannot be read, the run is aborted. The status is shown to the
            // user and the freshly loaded job is deleted.
            credentials = job.getCredentials();
        } catch (FileSystemCoreException re) {
            String msg = "Unable to retrieve workflow credentials from server.";
            LOGGER.debug(msg + ": " + re.getStatus().getMessage(), re);
            ErrorDialog.openError(getParentShell(), "Execution Error", msg,
                    re.getStatus());
            try {
                // delete(0, null) passes no option flags and no progress monitor. A failure here
                // is only logged.
                job.delete(0, null);
            } catch (CoreException ce) {
                LOGGER.error("Deleting loaded workflow after the above error did"
                        + " not succeed either: " + ce.getMessage(), ce);
            }
            return;
        }
        // A null or empty map skips the credential dialog and is passed unchanged to schedule or
        // execute.
        if (credentials != null && !credentials.isEmpty()) {
            // Each server credential is converted into the workbench Credentials type that the
            // dialog edits, keeping its name, user name and password.
            List<Credentials> creds = new ArrayList<Credentials>();
            for (WorkflowCredentials c : credentials.values()) {
                creds.add(new Credentials(c.getName(), c.getUsername(), c.getPassword()));
            }
            CredentialVariablesDialog credDlg =
                    new CredentialVariablesDialog(getParentShell(), creds);
            // Unlike the variables dialog, cancelling here aborts the run and removes the loaded
            // job.
            if (credDlg.open() != Window.OK) {
                LOGGER.debug("User canceled credential dialog on "
                        + fs.getMountIDWithFullPath());
                try {
                    job.delete(0, null);
                } catch (CoreException ce) {
                    LOGGER.error("Deleting loaded workflow after dialog cancel"
                            + " did not succeed: " + ce.getMessage(), ce);
                }
                return;
            }

            // The map returned by getCredentials is refilled in place with the edited values,
            // keyed by credential name. A credential the dialog does not return is dropped, and if
            // two share a name the later one wins.
            credentials.clear();
            for (Credentials c : credDlg.getCredentials()) {
                credentials.put(c.getName(), new WorkflowCredentials(c.getName(), c.getLogin(), c.getPassword()));
            }
        }

        String[] emails = dlg.getNotificationEmails();
        ReportingConstants.RptOutputFormat[] reportFormats = dlg.getReportFormats();
        URL reportLocation = dlg.getReportLocation();

        // The emails, report formats and report location are bundled together. execute applies
        // them only when emails or report file settings are present, while schedule passes them on
        // unconditionally.
        NotificationSettings settings
        = new NotificationSettings(emails, reportFormats, reportLocation);

        Collection<Action> actions = dlg.getActions();

        // A scheduled run does not use the loaded job. The job is deleted first, and schedule
        // creates its own item from the original workflow fs. A failed delete is only logged, and
        // scheduling still goes ahead.
        if (schedule.isPresent()) {
            try {
                // discard job that is stemming from loading a workflow
                // without executing it
                job.delete(0, null);
            } catch (CoreException ce) {
                LOGGER.error("Deleting loaded workflow did not succeed: "
                                + ce.getMessage(), ce);
            }
            // null is passed for the external input parameters, since this dialog flow collects
            // none.
            schedule(fs, reset, discardAfterExec, variables, credentials,
                       customName, schedule.get(), settings, null, actions);
        } else {
            // Without a schedule, the loaded job itself is configured and started at once.
            execute(job, reset, discardAfterExec, variables, credentials, settings, actions);
        }

    }

    /**
     * Loads the workflow on the server while the workbench shows a busy
     * cursor.
     *
     * @param selectedFilestore workflow to load/copy on the server as a
     *            temporary workflow
     * @param customName the name of the loaded workflow or <code>null</code> if
     *            the original name should be used.
     * @return the new filestore representing the loaded workflow.
     * @throws InvocationTargetException if the load task failed
     * @throws InterruptedException if the load operation was canceled
     * @throws Exception if a load operation error occurs.
     */
    private ServerExplorerFileStore loadWorkflow(final ServerExplorerFileStore selectedFilestore,
                                                  final String customName)
        throws InvocationTargetException, InterruptedException, Exception {
        // The anonymous runnable cannot assign local variables, so these AtomicReferences carry
        // the loaded store and any caught exception back out of busyCursorWhile.
        final AtomicReference<ServerExplorerFileStore> loadedExec =
                new AtomicReference<ServerExplorerFileStore>(null);
        final AtomicReference<Exception> thrownException =
                new AtomicReference<Exception>(null);
        // busyCursorWhile blocks until the runnable finishes, showing a busy cursor meanwhile. Its
        // own InvocationTargetException and InterruptedException propagate to run.
        PlatformUI.getWorkbench().getProgressService()
                .busyCursorWhile(new IRunnableWithProgress() {
                    @Override
                    public void run(final IProgressMonitor monitor)
                            throws InvocationTargetException, InterruptedException {
                        try {
                            // Only the task label is reported; no work units are ever consumed.
                            monitor.beginTask("Waiting for the server to load the workflow", 100);
                            loadedExec.set(selectedFilestore
                                    .loadWorkflow(customName));
                        } catch (FileSystemCoreException cse) {
                            thrownException.set(cse);
                        }
                    }
                });
        // Rethrowing the stored exception unwrapped lets run show its own message directly.
        if (thrownException.get() != null) {
            throw thrownException.get();
        }
        return loadedExec.get();
    }

    /** Schedules the execution of the selected workflow on the server. */
    private void schedule(final ServerExplorerFileStore selectedFilestore,
            final boolean reset, final boolean discardAfterExec,
            final List<WorkflowVariable> variables, final Map<String, WorkflowCredentials> credentials, final String customName,
            final JobSchedule schedule, NotificationSettings settings, Map<String, ExternalNodeData> inputParameters, Collection<Action> actions) {
        try {
            // scheduleWorkflow yields a new store for the scheduled item. The execution settings
            // are attached to that store, not to the selected workflow.
            ServerExplorerFileStore sched = selectedFilestore.scheduleWorkflow();
            String name = customName;
            // A null, empty or whitespace-only custom name falls back to the workflow's own name,
            // so "  " becomes the selected workflow's name.
            if (name == null || name.trim().isEmpty()) {
                name = selectedFilestore.getName();
            }
            sched.scheduleExecution(schedule, variables, credentials, reset, discardAfterExec, name, settings, inputParameters, actions);
            // The new scheduled item becomes the next selection, and the source workflow is
            // refreshed.
            getView().setNextSelection(sched);
            selectedFilestore.refresh();
        } catch (Exception e) {
            // Every failure is logged at debug level and reported in a dialog, never rethrown. A
            // null message is shown as "<no details>".
            String msg = e.getMessage();
            if (msg == null) {
                msg = "<no details>";
            }
            LOGGER.debug("Scheduling request failed for flow '"
                    + selectedFilestore + "'. Reason: " + msg, e);
            MessageDialog.openError(getParentShell(), "Remote Scheduling Error",
                    "Scheduling failed for workflow: "
                    + selectedFilestore.getName() + "\nReason:" + msg);
        }
    }
    /**
     * Sends a job to the server.
     *
     * @param workflowJob the job to execute
     * @param reset If true, the workflow is reset before execution.
     * @param discardAfterExec If true the workflow is removed from the server after
     *            it has been executed.
     * @param variables every variable will be applied to the temporary copy of the workflow
     * @param credentials every credential will be applied to the temporary copy of the workflow
     * @param settings the notification settings for the workflow
     * @param actions Any actions to run after workflow completion.
     */
    private void execute(final ServerExplorerFileStore workflowJob, final boolean reset,
            final boolean discardAfterExec, final List<WorkflowVariable> variables,
            final Map<String, WorkflowCredentials> credentials,
            NotificationSettings settings,
            Collection<Action> actions) {
        try {
            // The variables are copied into an array sized exactly to the list.
            workflowJob.setWorkflowVariables(variables.toArray(
                    new WorkflowVariable[variables.size()]));
            workflowJob.setWorkflowCredentials(credentials);
            // An empty or null settings object is not sent at all.
            if ((settings != null) && (settings.hasEmails() || settings.hasReportFileSettings())) {
                workflowJob.setNotificationSettings(settings);
            }
            // Post-completion actions are sent only when the server's features report support for
            // the send-mail action. Otherwise the collection is skipped without notice.
            if (workflowJob.getServerFeatures().supportsSendMailAction()) {

                workflowJob.setActions(actions);
            }
            // The reset is requested after configuration and before execute. The discard flag is
            // only sent when it is true, so false sends nothing.
            if (reset) {
                workflowJob.reset();
            }
            if (discardAfterExec) {
                workflowJob.setDiscardAfterExec(discardAfterExec);
            }
            LOGGER.debug("Execute request on workflow '" + workflowJob + "' sent to server...");
            workflowJob.execute();
            // After the request, the parent folder is refreshed and the job is queued as the next
            // selection.
            workflowJob.getParent().refresh();
            getView().setNextSelection(workflowJob);
        } catch (Exception e) {
            String msg = e.getMessage();
            if (msg == null) {
                msg = "<no details>";
            }
            // The failure is reported against the job's parent and the parent's name.
            LOGGER.debug("Sending execution request failed for flow '"
                    + workflowJob.getParent() + "'. Reason: " + msg, e);
            MessageDialog.openError(getParentShell(), "Remote Execute Error",
                    "Execution failed for workflow: "
                    + workflowJob.getParent().getName() + "\nReason:" + msg);
        }
    }


}
