/*
 * Lets the user view and edit the schedule of one selected scheduled job by reopening the remote
 * execution dialog on the job's parent workflow, filled in from that job. The action is enabled
 * only when exactly one item is selected and it resolves to a server file store whose info reports
 * a scheduled flow, and run checks this again. On confirmation a new scheduled job is created from
 * the dialog's settings plus the flow variables, credentials and input parameters of the old job.
 * Only after that succeeds is the old job deleted, so an edit replaces the job rather than
 * changing it in place.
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
import java.util.Collection;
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

@SuppressWarnings("javadoc")
public class ShowScheduleInfoAction extends ExplorerAction {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(ShowScheduleInfoAction.class);

    private static final String ID = "com.talbetia.explorer.server.showScheduleInfo";

    /**
     * New action.
     *
     * @param viewer explorer view
     */
    public ShowScheduleInfoAction(final ExplorerView viewer) {
        super(viewer, "Show/Edit Schedule...");

        setImageDescriptor(
                ImageRepository.getImageDescriptor(ImageRepository.SharedImages.ServerShowScheduleInfo));
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public String getId() {
        return ID;
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public boolean isEnabled() {
        // Enablement depends entirely on getSelectedInfo, which fetches the file info from the
        // store each time it is asked.
        return getSelectedInfo() != null;
    }

    private ServerExplorerFileInfo getSelectedInfo() {
        // An empty selection or several selected items give null before any info is fetched.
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

    private ServerExplorerFileStore getFileStore() {
        // Maps the first selected element to an explorer file store; a store of any other type, or
        // no store at all, gives null.
        AbstractExplorerFileStore fs = DragAndDropUtils.getFileStore(getSelection().getFirstElement());
        return fs instanceof ServerExplorerFileStore ? (ServerExplorerFileStore)fs : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        ServerExplorerFileInfo info = getSelectedInfo();
        // run can be invoked while the action is disabled, so the selection is checked again here.
        if (info == null) {
            LOGGER.debug("Action is run but is disabled! Doing nothing.");
            return;
        }

        final ServerExplorerFileStore scheduledJob = getFileStore();

        // The scheduled job is a child of its workflow, so the parent is the workflow that gets
        // rescheduled.
        final ServerExplorerFileStore workflow = scheduledJob.getParent();

        RemoteExecuteDialog dlg = new RemoteExecuteDialog(getParentShell(), workflow);
        // create builds the dialog's controls, which must exist before loadSchedule fills them
        // from the existing job.
        dlg.create();

        dlg.loadSchedule(scheduledJob);

        // Cancelling, or leaving the dialog without a schedule, keeps the existing job unchanged.
        if (dlg.open() != Window.OK) {
            return;
        }
        Optional<JobSchedule> schedule = dlg.getSchedule();
        if (!schedule.isPresent()) {
            return;
        }

        boolean reset = dlg.isResetBeforeExecution();
        boolean discardAfterExec = dlg.isRemoveAfterExecution();
        String customName = dlg.getJobName();
        // The dialog does not edit flow variables, credentials or input parameters; they are
        // carried over from the old job's execution info.
        List<WorkflowVariable> variables = info.getExecutionInfo().getFlowVar();
        Map<String, WorkflowCredentials> credentials = info.getExecutionInfo().getCredentials();
        String[] emails = dlg.getNotificationEmails();
        ReportingConstants.RptOutputFormat[] reportFormats = dlg.getReportFormats();
        URL reportLocation = dlg.getReportLocation();
        NotificationSettings settings = new NotificationSettings(emails, reportFormats, reportLocation);
        Collection<com.talbetia.enterprise.client.api.jobactions.Action> mailActions =
                dlg.getActions();

        try {
            schedule(workflow, reset, discardAfterExec,
                variables, credentials,
               customName,  schedule.get(), settings,
               info.getExecutionInfo().getInputParameters(), 
               mailActions
               );
        } catch (FileSystemCoreException ex) {
            // On failure the old job is kept and the error is shown; a null message is replaced so
            // the dialog always has some reason text.
            String msg = ex.getMessage();
            if (msg == null) {
                msg = "<no details>";
            }
            LOGGER.debug("Scheduling request failed for flow '" + workflow + "'. Reason: " + msg , ex);
            MessageDialog.openError(getParentShell(), "Remote Scheduling Error",
                "Scheduling failed for workflow: " + workflow.getName() + "\n" + "Reason:" + msg);
            return;
        }
        
     // delete this old job, there will be a new scheduled job created
        try {
            // Reached only after the new job has been scheduled; a failed delete is only logged,
            // so the old job stays next to the new one.
            scheduledJob.delete(0, null);
        } catch (CoreException e) {
            // delete did not work
            LOGGER.error("Could not delete previous scheduled job: " + e.getMessage(), e);
        }

    }

    /**
     * Creates a new scheduled-job store under the workflow, passes it the execution settings,
     * marks it as the view's next selection and refreshes the workflow so the new child appears.
     */
    private void schedule(final ServerExplorerFileStore selectedFilestore, final boolean reset,
        final boolean discardAfterExec, final List<WorkflowVariable> flowVar,
        final Map<String, WorkflowCredentials> credentials,
        final String customName, final JobSchedule deprecatedSchedule,
        final NotificationSettings settings, final Map<String, ExternalNodeData> inputParameters, final Collection<com.talbetia.enterprise.client.api.jobactions.Action> mailActions)
        throws FileSystemCoreException {
        final ServerExplorerFileStore sched = selectedFilestore.scheduleWorkflow();

        // A null or empty custom name falls back to the workflow's name; for example "" on a
        // workflow named Sales gives Sales.
        final String name = StringUtils.isEmpty(customName) ? selectedFilestore.getName() : customName;

        sched.scheduleExecution(deprecatedSchedule, flowVar, credentials, reset, discardAfterExec, name, settings, inputParameters, mailActions);

        getView().setNextSelection(sched);

        selectedFilestore.refresh();
    }


}
