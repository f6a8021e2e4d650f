/*
 * Runs a selected server workflow either as a job right away or under a schedule. isEnabled
 * requires a writable view and exactly one selected server workflow with execute permission. run
 * opens RemoteExecuteDialog, then loadWorkflow loads the workflow on the server as a job.
 * Follow-up dialogs collect workflow variables and credentials, and notification settings are
 * built from the first dialog. With a schedule, the freshly loaded job is deleted and schedule
 * creates a scheduled entry from the original workflow; otherwise execute configures and starts
 * the loaded job. The early exits that follow a successful load delete the loaded job again before
 * returning.
 */
package com.talbetia.explorer.server.internal.view.actions;

import com.talbetia.enterprise.client.api.NotificationSettings;
import com.talbetia.enterprise.client.api.Permission;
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

/**
 * Action implementation to execute or schedule the selected workflow on the
 * server. The workflow is loaded on the server first, then executed as a job
 * or, if a schedule was chosen, scheduled.
 */
public class ServerExecuteAction extends ExplorerAction {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(ServerExecuteAction.class);

    private static final String ID = "com.talbetia.explorer.server.execute";

    /**
     * @param viewer the explorer viewer
     */
    public ServerExecuteAction(final ExplorerView viewer) {
        super(viewer, "Execute...");
        setImageDescriptor(ImageRepository.getImageDescriptor(
                ImageRepository.SharedImages.Execute));
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public boolean isEnabled() {
        // Read-only views never offer the action.
        if (isRO()) {
            return false;
        }
        // Exactly one selected element is required, and its first element is the target in run as
        // well.
        if (getSelection().size() != 1) {
            return false;
        }
        AbstractExplorerFileStore fs =
                DragAndDropUtils.getFileStore(getSelection()
                .getFirstElement());
        // fetchInfo is cast only once the store is known to be a server store; any other store
        // falls through to false.
        if (fs instanceof ServerExplorerFileStore) {
            ServerExplorerFileInfo info =
                    (ServerExplorerFileInfo)fs.fetchInfo();
            if (info.isWorkflow() && info.can(Permission.Right.EXECUTE)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void run() {
        // run can be invoked while the action is disabled; in that case only a debug line is
        // logged.
        if (!isEnabled()) {
            LOGGER.debug("Action is run but is disabled! Doing nothing.");
            return;
        }
        ServerExplorerFileStore fs =
                (ServerExplorerFileStore)DragAndDropUtils.getFileStore(
                getSelection().getFirstElement());
        RemoteExecuteDialog dlg = new RemoteExecuteDialog(getParentShell(), fs);
        // Canceling here happens before anything is loaded on the server, so there is nothing to
        // clean up.
        if (dlg.open() != Window.OK) {
            LOGGER.debug("User canceled exec dialog on "
                + fs.getMountIDWithFullPath());
            return;
        }
        final boolean reset = dlg.isResetBeforeExecution();
        final boolean discardAfterExec = dlg.isRemoveAfterExecution();
        final String customName = dlg.getJobName();
        // An empty Optional means immediate execution; a present one selects the scheduling branch
        // at the end of run.
        final Optional<JobSchedule> schedule = dlg.getSchedule();

        ServerExplorerFileStore job = null;
        try {
            // Loading creates a job on the server; the later exits after credential errors or a
            // cancel delete it again.
            job = this.loadWorkflow(fs, customName);
        } catch (InvocationTargetException e) {
            // busyCursorWhile wraps an unchecked exception thrown inside the runnable in
            // InvocationTargetException; it is only logged, and no dialog is shown.
            LOGGER.error("Load workflow task threw exception: "
                    + e.getMessage(), e);
            return;
        } catch (InterruptedException e) {
            // An interruption means the progress operation was canceled, so it is logged at info
            // level rather than as an error.
            LOGGER.info("Loading of workflow "
                    + fs.getFullName() + " was canceled", e);
            return;
        } catch (Exception e) {
            // The FileSystemCoreException rethrown by loadWorkflow is handled here and shown to
            // the user in an error dialog.
            LOGGER.error(e.getMessage(), e);
            MessageDialog.openError(getParentShell(),
                    "Execution Error", e.getMessage());
            return;
        }
        // Variables come from the loaded job; when there are any, the dialog's list replaces them.
        // The dialog's return code is not checked, so closing it still continues with
        // getVariables.
        List<WorkflowVariable> variables = job.getWorkflowVariables();
        if (!variables.isEmpty()) {
            WorkflowVariablesDialog varDialog = new WorkflowVariablesDialog(
                    getParentShell(), variables);
            varDialog.open();
            variables = varDialog.getVariables();
        }
        Map<String, WorkflowCredentials> credentials = null;
        try {
            credentials = job.getCredentials();
        } catch (FileSystemCoreException re) {
            String msg = "Unable to retrieve workflow credentials from server.";
            // The status message is logged, and the full status is shown in the ErrorDialog below.
            LOGGER.debug(msg + ": " + re.getStatus().getMessage(), re);
            ErrorDialog.openError(
                    getParentShell(), "Execution Error", msg, re.getStatus());
            try {
                // The job loaded above is removed before returning; if that fails too, the failure
                // is only logged.
                job.delete(0, null);
            } catch (CoreException e) {
                LOGGER.error("Deleting loaded workflow after the above error did not "
                        + "succeed either: " + e.getMessage(), e);
            }
            return;
        }
        // The user is prompted only when the server returned a non-empty map; a null or empty map
        // is passed on to schedule or execute unchanged.
        if (credentials != null && !credentials.isEmpty()) {
            // we open another dialog, enter credentials
            List<Credentials> creds = new ArrayList<Credentials>();
            // Converts the server credential records into the workbench Credentials type the
            // dialog expects, keeping name, user name and password.
            for (WorkflowCredentials c : credentials.values()) {
                creds.add(new Credentials(c.getName(), c.getUsername(),
                        c.getPassword()));
            }
            CredentialVariablesDialog credDlg =
                    new CredentialVariablesDialog(getParentShell(), creds);
            // Canceling the credential prompt abandons the run, so the loaded job is deleted as
            // well.
            if (credDlg.open() != Window.OK) {
                LOGGER.debug("User canceled credential dialog on "
                    + fs.getMountIDWithFullPath());
                try {
                    job.delete(0, null);
                } catch (CoreException e) {
                    LOGGER.error("Deleting loaded workflow after dialog cancel did not "
                            + "succeed: " + e.getMessage(), e);
                }
                return;
            }
            // overwrite previous credentials (with new ones entered by user)
            credentials.clear();
            // The same map object returned by job.getCredentials is refilled, keyed by credential
            // name, with the values the user entered.
            for (Credentials c : credDlg.getCredentials()) {
                credentials.put(c.getName(), new WorkflowCredentials(
                        c.getName(), c.getLogin(), c.getPassword()));
            }
        }
        // Settings are built even when emails and formats are empty; execute applies them only
        // when they have emails or report file settings, while schedule passes them on as they
        // are.
        final String[] emails = dlg.getNotificationEmails();
        final ReportingConstants.RptOutputFormat[] reportFormats = dlg.getReportFormats();
        final URL reportLocation = dlg.getReportLocation();
        NotificationSettings settings = new NotificationSettings(emails,
                reportFormats, reportLocation);
        if (schedule.isPresent()) {
            try {
                // Scheduling works from the original workflow fs rather than from the loaded job,
                // so the job is deleted first; a failed delete is logged and scheduling continues
                // anyway.
                job.delete(0, null);
            } catch (CoreException e) {
                LOGGER.error("Deleting loaded workflow did not succeed: "
                        + e.getMessage(), e);
            }
            // no input parameters are passed when scheduling from here
            schedule(fs, reset, discardAfterExec, variables, credentials,
                    customName, schedule.get(), settings, null);
        } else {
            // Immediate execution reuses the job that was already loaded, with the edited
            // variables and credentials.
            execute(job, reset, discardAfterExec, variables, credentials,
                    settings);
        }
    }

    /**
     * Loads the selected workflow on the server, shows a wait cursor while
     * the server loads the workflow.
     *
     * @param selectedFilestore The selected workflow.
     * @param customName The name for the job.
     * @return The loaded workflow job
     * @throws Exception if loading the workflow failed
     */
    private ServerExplorerFileStore loadWorkflow(
            final ServerExplorerFileStore selectedFilestore, final String customName)
            throws InvocationTargetException, InterruptedException, Exception {
        // The runnable runs under busyCursorWhile, so the loaded store and the checked
        // FileSystemCoreException come back through AtomicReferences rather than as a return value
        // or a throw.
        final AtomicReference<ServerExplorerFileStore> loadedExec =
                new AtomicReference<ServerExplorerFileStore>(null);
        final AtomicReference<Exception> thrownExeption =
                new AtomicReference<Exception>(null);
        // busyCursorWhile blocks until the runnable finishes, showing a busy cursor and, if the
        // work takes a while, a progress dialog.
        PlatformUI.getWorkbench().getProgressService().busyCursorWhile(
                new IRunnableWithProgress() {
                    @Override
                    public void run(final IProgressMonitor monitor)
                            throws InvocationTargetException,
                            InterruptedException {
                        try {
                            // The 100 work units are never reported as worked, so the monitor only
                            // shows the task name.
                            monitor.beginTask("Waiting for the server to load the workflow", 100);

                            loadedExec.set(
                                    selectedFilestore.loadWorkflow(customName));
                        } catch (FileSystemCoreException e) {
                            thrownExeption.set(e);
                        }
                    }
                });

        // A captured server exception is rethrown on the caller's thread, where run turns it into
        // an error dialog.
        if (thrownExeption.get() != null) {
            throw thrownExeption.get();
        }
        final ServerExplorerFileStore exec = loadedExec.get();
        return exec;
    }

    /**
     * Creates a new scheduled entry for the selected workflow and configures it in one call. Any
     * exception is shown in an error dialog instead of being thrown, so run ends normally either
     * way.
     */
    private void schedule(final ServerExplorerFileStore selectedFilestore,
            final boolean reset, final boolean discardAfterExec,
            final List<WorkflowVariable> variables,
            final Map<String, WorkflowCredentials> credentials,
            final String customName,
            final JobSchedule schedule,
            final NotificationSettings settings,
            final Map<String, ExternalNodeData> inputParameters) {
        try {
            final ServerExplorerFileStore sched = selectedFilestore.scheduleWorkflow();
            // A null or whitespace-only customName falls back to the workflow name: "  " gives
            // getName(), while "Nightly" is kept.
            String name = customName != null && !customName.trim().isEmpty()
                    ? customName : selectedFilestore.getName();
            sched.scheduleExecution(schedule, variables, credentials, reset,
                    discardAfterExec, name, settings, inputParameters);
            // The new schedule is marked for selection, then the workflow node is refreshed.
            getView().setNextSelection(sched);
            selectedFilestore.refresh();
        } catch (Exception e) {
            String msg = e.getMessage();
            // A null exception message is replaced with a placeholder so the dialog text stays
            // readable.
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
     * Applies variables, credentials, optional notification settings, reset and the discard flag
     * to the loaded job, then starts it; all settings are sent before execute is called.
     */
    private void execute(final ServerExplorerFileStore workflowJob,
            final boolean reset, final boolean discardAfterExec,
            final List<WorkflowVariable> variables,
            final Map<String, WorkflowCredentials> credentials,
            final NotificationSettings settings) {
        try {
            workflowJob.setWorkflowVariables(
                    variables.toArray(new WorkflowVariable[variables.size()]));
            workflowJob.setWorkflowCredentials(credentials);
            // Settings are sent only when they carry emails or report file settings; an all-empty
            // settings object is skipped.
            if (settings != null
                    && (settings.hasEmails() || settings.hasReportFileSettings())) {
                workflowJob.setNotificationSettings(settings);
            }
            if (reset) {
                workflowJob.reset();
            }
            // Only a true flag is sent; with false, no discard call is made at all.
            if (discardAfterExec) {
                workflowJob.setDiscardAfterExec(discardAfterExec);
            }
            LOGGER.debug("Execute request on workflow '" + workflowJob
                + "' sent to server...");
            workflowJob.execute();
            // refresh the workflow so the job's new state is shown
            workflowJob.getParent().refresh();
            getView().setNextSelection(workflowJob);
        } catch (Exception e) {
            // Failures are shown against the parent workflow's name, since the job itself may have
            // a generated name.
            String msg = e.getMessage();
            if (msg == null) {
                msg = "<no details>";
            }
            LOGGER.debug("Sending execution request failed for flow '"
                + workflowJob.getParent() + "'. Reason: " + msg, e);
            MessageDialog.openError(getParentShell(), "Remote Execute Error",
                "Execution failed for workflow: "
                    + workflowJob.getParent().getName() + "\nReason:" + msg);
        }
    }


}
