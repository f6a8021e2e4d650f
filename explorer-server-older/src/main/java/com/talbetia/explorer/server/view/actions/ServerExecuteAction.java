/*
 * Starts a server workflow either now or on a schedule, after collecting the user's choices
 * through a chain of dialogs. run() opens the execution dialog, then has the server load the
 * workflow as a job so its variables and credentials can be read and edited, and builds
 * notification settings. For a scheduled run the loaded job is deleted and schedule() registers a
 * schedule on the original workflow; otherwise execute() applies the choices to the loaded job and
 * starts it. A failed credential lookup or a cancelled credential dialog also deletes the loaded
 * job before returning. Errors are logged and, in most paths, shown in dialogs.
 */
package com.talbetia.explorer.server.view.actions;

import com.talbetia.enterprise.client.api.NotificationSettings;
import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.filesystem.FileSystemCoreException;
import com.talbetia.enterprise.utility.WorkflowCredentials;
import com.talbetia.enterprise.utility.WorkflowVariable;
import com.talbetia.enterprise.utility.oda.ReportingConstants;
import com.talbetia.explorer.server.ServerExplorerFileInfo;
import com.talbetia.explorer.server.ServerExplorerFileStore;
import com.talbetia.explorer.server.dialogs.execution.RemoteExecuteScheduledDialog;
import com.talbetia.explorer.server.dialogs.execution.WorkflowVariablesDialog;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.PlatformUI;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.workflow.Credentials;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.ExplorerAction;
import org.knime.workbench.explorer.view.dnd.DragAndDropUtils;
import org.knime.workbench.ui.masterkey.CredentialVariablesDialog;

/**
 * Action to execute a workflow on the server.
 *
 */
@SuppressWarnings("restriction")
public class ServerExecuteAction extends ExplorerAction {

    private static final NodeLogger LOGGER =
        NodeLogger.getLogger(ServerExecuteAction.class);

    private static final String ID = "com.talbetia.explorer.server.execute";

    /**
     * @param viewer the viewer this action is operating with
     */
    public ServerExecuteAction(final ExplorerView viewer) {
        super(viewer, "Execute...");
        setImageDescriptor(ImageRepository
                .getImageDescriptor(ImageRepository.SharedImages.Execute));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getId() {
        return ID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEnabled() {
        // A read-only view disables the action whatever is selected.
        if (isRO()) {
            return false;
        }
        if (getSelection().size() != 1) {
            return false;
        }
        AbstractExplorerFileStore fs = DragAndDropUtils
                .getFileStore(getSelection().getFirstElement());
        if (fs instanceof ServerExplorerFileStore) {
            ServerExplorerFileInfo info =
                    (ServerExplorerFileInfo)fs.fetchInfo();
            // Enabled only for a single server workflow the user may execute.
            if (info.isWorkflow()
                    && info.can(Permission.Right.EXECUTE)) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void run() { // NO_UCD
        // Checked again because run() can be reached without the enabled state being honoured;
        // then it does nothing.
        if (!isEnabled()) {
            LOGGER.debug("Action is run but is disabled! Doing nothing.");
            return;
        }
        ServerExplorerFileStore fs =
            (ServerExplorerFileStore)DragAndDropUtils.getFileStore(
                getSelection().getFirstElement());
        RemoteExecuteScheduledDialog dlg =
                new RemoteExecuteScheduledDialog(getParentShell(), fs);

        int returnCode = dlg.open();
        if (returnCode != Window.OK) {
            LOGGER.debug("User canceled exec dialog on "
                + fs.getMountIDWithFullPath());
            return;
        }
        boolean reset = dlg.isReset();
        boolean discardAfterExec = dlg.isRemove();
        String customName = dlg.displayName();
        boolean scheduled = dlg.isScheduled();

        // need to load the workflow now because we need to know the variables:
        ServerExplorerFileStore job = null;
        try {
            // Creates a job on the server under the custom name; from here on that job exists and
            // must be deleted if it will not run.
            job = loadWorkflow(fs, customName);
        } catch (InvocationTargetException e) {
            LOGGER.error("Load workflow task threw exception: "
                + e.getMessage(), e);
            return;
        } catch (InterruptedException e) {
            LOGGER.info("Loading of workflow "  + fs.getFullName()
                + " was canceled", e);
            return;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            MessageDialog.openError(getParentShell(),
                    "Execution Error", e.getMessage());
            return;
        }

        // displays a dialog to configure the workflow variables if there are
        // any
        List<WorkflowVariable> variables = job.getWorkflowVariables();
        // The variables dialog only opens when the job has variables, and the list read back is
        // used however the dialog was closed.
        if (!variables.isEmpty()) {
        WorkflowVariablesDialog varDialog = new WorkflowVariablesDialog(
                getParentShell(), variables);
            varDialog.open();
            variables = varDialog.getVariables();
        }
        Map<String, WorkflowCredentials> credentials = null;
        try {
            // Failure here deletes the loaded job, since nothing will run it.
            credentials = job.getCredentials();
        } catch (FileSystemCoreException ex) {
            String msg = "Unable to retrieve workflow credentials from server.";
            LOGGER.debug(msg + ": " + ex.getStatus().getMessage(), ex);
            ErrorDialog.openError(getParentShell(), "Execution Error", msg,
                    ex.getStatus());
            try {
                // Passes option flags 0 and no progress monitor; a failed delete is only logged.
                job.delete(0, null);
            } catch (CoreException ecd) {
                LOGGER.error(
                        "Deleting loaded workflow after the above error did not " +
                        "succeed either: " + ecd.getMessage(), ecd);
            }
            return;
        }
        // Server credentials are converted to workbench Credentials for the dialog and converted
        // back after OK.
        if (credentials != null && !credentials.isEmpty()) {
            List<Credentials> creds = new ArrayList<Credentials>();
            for (WorkflowCredentials c : credentials.values()) {
                creds.add(new Credentials(c.getName(), c.getUsername(),
                        c.getPassword()));
            }
            CredentialVariablesDialog credDlg =
                    new CredentialVariablesDialog(getParentShell(), creds);
            int ret = credDlg.open();
            // Cancelling the credential dialog aborts the whole run and deletes the loaded job.
            if (ret != Window.OK) {
                LOGGER.debug("User canceled credential dialog on "
                    + fs.getMountIDWithFullPath());
                try {
                    job.delete(0, null);
                } catch (CoreException e) {
                    LOGGER.error(
                            "Deleting loaded workflow after dialog cancel did not " +
                            "succeed: " + e.getMessage(), e);
                }
                return;
            }
            // The map is emptied and refilled from the dialog's result, keyed by credential name,
            // so only the values returned by the dialog are sent.
            credentials.clear();
            for (Credentials c : credDlg.getCredentials()) {
                credentials.put(c.getName(), new WorkflowCredentials(
                        c.getName(), c.getLogin(), c.getPassword()));
            }
        }

        String[] emails = dlg.getNotificationEmails();
        ReportingConstants.RptOutputFormat[] reportFormats = dlg.getReportFormats();
        URL reportLocation = dlg.getReportLocation();
        // Built for both paths; execute() applies it only when it holds emails or report file
        // settings.
        NotificationSettings settings = new NotificationSettings(
                emails, reportFormats, reportLocation);
        if (scheduled) {
            // the loaded workflow job is of no use since we're just scheduling
            try {
                // The schedule is made on the original workflow, so the loaded job is removed; if
                // removal fails, scheduling still continues.
                job.delete(0, null);
            } catch (CoreException e) {
                LOGGER.error(
                        "Deleting loaded workflow did not " +
                        "succeed: " + e.getMessage(), e);
            }
            Date scheduledDate = dlg.getScheduledDate();
            boolean repeat = dlg.isRepeated();
            long interval = dlg.getRepeatInterval();
            schedule(fs, reset, discardAfterExec, variables, credentials,
                    customName, scheduledDate, repeat, interval, settings);
        } else {
            // The immediate path reuses the job already loaded, with the edited variables and
            // credentials.
            execute(job, reset, discardAfterExec, variables, credentials, settings);
        }

    }

    /**
     * Runs the server load under a busy cursor and returns the loaded job; a
     * FileSystemCoreException from the load is captured and rethrown here on the calling thread.
     */
    private ServerExplorerFileStore loadWorkflow(
            final ServerExplorerFileStore selectedFilestore,
            final String customName)
    throws InvocationTargetException, InterruptedException, Exception {
        final AtomicReference<ServerExplorerFileStore> loadedExec =
            new AtomicReference<ServerExplorerFileStore>(null);
        final AtomicReference<Exception> thrownExeption =
            new AtomicReference<Exception>(null);

        PlatformUI.getWorkbench().getProgressService().busyCursorWhile(
            new IRunnableWithProgress() {
            @Override
            public void run(
                    final IProgressMonitor monitor) throws
                        InvocationTargetException, InterruptedException {
                try {
                    monitor.beginTask(
                            "Waiting for the server to load the workflow", 100);
                    loadedExec.set(
                            selectedFilestore.loadWorkflow(customName));
                } catch (FileSystemCoreException fsce) {
                    thrownExeption.set(fsce);
                }
            }
            });
        // Rethrowing after busyCursorWhile returns lets run() report a load failure through its
        // generic Exception branch.
        if (thrownExeption.get() != null) {
            throw thrownExeption.get();
        } else {
            ServerExplorerFileStore exec = loadedExec.get();
            return exec;
        }
    }

    /**
     * Creates a schedule store for the selected workflow and registers the execution on it; any
     * failure is logged and shown as a scheduling error.
     */
    private void schedule(final ServerExplorerFileStore selectedFilestore,
            final boolean reset, final boolean discardAfterExec,
            final List<WorkflowVariable> variables,
            final Map<String, WorkflowCredentials> credentials,
            final String customName, final Date scheduledDate,
            final boolean repeat, final long interval, final NotificationSettings settings) {
        try {
            ServerExplorerFileStore sched = selectedFilestore.scheduleWorkflow();
            String name = customName;
            // A blank custom name falls back to the workflow's name: "  " for a workflow named
            // Sales gives Sales.
            if (name == null || name.trim().isEmpty()) {
                name = selectedFilestore.getName();
            }
            // A repeating schedule uses the overload that also takes the repeat interval;
            // otherwise the single-run overload is used.
            if (repeat) {
                sched.scheduleExecution(scheduledDate, interval, variables,
                        credentials, reset, discardAfterExec, name, settings);
            } else {
                sched.scheduleExecution(scheduledDate, variables, credentials,
                        reset, discardAfterExec, name, settings);
            }
            // The new schedule is selected and the source workflow refreshed only after scheduling
            // succeeded.
            getView().setNextSelection(sched);
            selectedFilestore.refresh();
        } catch (Exception e) {
            String msg = e.getMessage();
            if (msg == null) {
                msg = "<no details>";
            }
            LOGGER.debug("Scheduling request failed for flow '"
                + selectedFilestore + "'. Reason: " + msg, e);
            MessageDialog.openError(
                    getParentShell(), "Remote Scheduling Error",
                    "Scheduling failed for workflow: "
                    + selectedFilestore.getName()
                    + "\nReason:" + msg);
        }
    }

    /**
     * Applies every choice to the loaded job before execute(), so the server starts the job with
     * them; any failure is caught and shown in a dialog.
     */
    private void execute(final ServerExplorerFileStore workflowJob,
            final boolean reset, final boolean discardAfterExec,
            final List<WorkflowVariable> variables,
            final Map<String, WorkflowCredentials> credentials,
            final NotificationSettings settings) {
        try {
            workflowJob.setWorkflowVariables(variables.toArray(
                    new WorkflowVariable[variables.size()]));
            workflowJob.setWorkflowCredentials(credentials);
            // Settings without emails and without report file settings are not sent.
            if (settings != null
                    && (settings.hasEmails() || settings.hasReportFileSettings())) {
                workflowJob.setNotificationSettings(settings);
            }
            if (reset) {
                // Reset happens after variables and credentials are set and before execution
                // starts.
                workflowJob.reset();
            }
            if (discardAfterExec) {
                // The discard flag is sent only when true; false leaves the job's setting
                // untouched.
                workflowJob.setDiscardAfterExec(discardAfterExec);
            }
            LOGGER.debug("Execute request on workflow '"
                + workflowJob + "' sent to server...");
            workflowJob.execute();
            // The parent is refreshed and the job selected only after the execute request was
            // accepted.
            workflowJob.getParent().refresh();
            getView().setNextSelection(workflowJob);
        } catch (Exception e) {
            String msg = e.getMessage();
            if (msg == null) {
                msg = "<no details>";
            }
            LOGGER.debug("Sending execution request failed for flow '"
                + workflowJob.getParent() + "'. Reason: " + msg, e);
            MessageDialog.openError(
                    getParentShell(), "Remote Execute Error",
                    "Execution failed for workflow: "
                    + workflowJob.getParent().getName()
                    + "\nReason:" + msg);
        }
    }

}
