package com.talbetia.explorer.server.view.actions;

import com.talbetia.enterprise.client.api.poolbean.JobInfo;
import com.talbetia.enterprise.client.api.serveritem.ScheduledItem;
import com.talbetia.enterprise.client.filesystem.FileSystemCoreException;
import com.talbetia.explorer.server.ServerExplorerFileStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.GlobalDeleteAction;

public class ServerDeleteAction extends GlobalDeleteAction {
    private static final NodeLogger LOGGER = NodeLogger.getLogger(ServerDeleteAction.class);

    public ServerDeleteAction(final ExplorerView explorerView,
            final AbstractContentProvider contentProvider) {
        // The content provider argument is not used by this action.
        super(explorerView);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean confirmDeletion(final List<AbstractExplorerFileStore> toDel,
            final List<AbstractExplorerFileStore> toDelWFs) {
        // get MultiStati for executing jobs and scheduled jobs. May be null, if no such jobs exist.
        MultiStatus orphanedJobs = getJobOrphaningStatus(toDel, toDelWFs);
        MultiStatus schedJobs = getScheduledDeletionStatus(toDel, toDelWFs);

        // Both lookups returning null means no server jobs or schedules were found (or none could
        // be read), so the plain confirmation box is enough.
        if ((orphanedJobs == null) && (schedJobs == null)) {
            // no jobs left that are related to any of the trashed WFs. Return with usual confirmation.
            return confirmFlowDeletion(toDel, toDelWFs);
        }

        StringBuilder dlgMsg = new StringBuilder();

        // create info/warning messages
        if (schedJobs != null) {
            dlgMsg.append("WARNING:\n");
        } else {
            dlgMsg.append("INFORMATION:\n");
        }

        // Counts only workflows, so a selection of one workflow plus groups or files still uses
        // the singular text.
        if (toDelWFs.size() > 1) {
             dlgMsg.append("The workflows that will be deleted are still in use " +
                    "on the server (possibly by other users).");
        } else {
            dlgMsg.append("The workflow that will be deleted is still in use on " +
                    "the server (possibly by another user).");
        }
        if (orphanedJobs != null) {
            dlgMsg.append("\n\nThe execution of the flow(s) will NOT be affected by your deletion.\n");
            dlgMsg.append("The job(s) will continue their execution with a temporary " +
                    "copy of the deleted flow.");
        }
        if (schedJobs != null) {
            dlgMsg.append("\n\nThe scheduled executions of the flow(s) will also be deleted!\n");
            dlgMsg.append("The flows will not be executed at the scheduled time(s) anymore!");
        }

        // get severity of the dialog
        int code = (schedJobs != null) ? IStatus.WARNING : IStatus.INFO;

        // add MultiStati to get a tree-organized view in the details pane of the dialog
        ArrayList<MultiStatus> dlgStatus = new ArrayList<MultiStatus>();
        if (orphanedJobs != null) {
            dlgStatus.add(orphanedJobs);
        }
        if (schedJobs != null) {
            dlgStatus.add(schedJobs);
        }
        String reason;
        if ((orphanedJobs != null) && (schedJobs != null)) {
            reason = "Executing jobs and scheduled executions of the flow(s) exist on the server.";
        } else if (orphanedJobs != null) {
            reason = "Executing jobs of the flow(s) exist on the server.";
        } else {
            reason = "Scheduled executions of the flow(s) exist on the server.";
        }

        // create required objects to get the result status
        final MultiStatus resultStatus = new MultiStatus(
                "com.talbetia.explorer.server", code,
                dlgStatus.toArray(new MultiStatus[dlgStatus.size()]),
                reason, null);

        // Written inside the UI runnable and read after syncExec returns; holds false unless the
        // user pressed Delete.
        final AtomicBoolean confirmed = new AtomicBoolean(false);

        // The dialog must be created on the SWT UI thread; syncExec blocks the caller until the
        // user answers, so the result read below is final.
        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                ErrorDialogWithCancel dlg = new ErrorDialogWithCancel(getParentShell(),
                        "Workflows with Jobs", dlgMsg.toString(), resultStatus);
                int retVal = dlg.open();
                confirmed.set(retVal == Window.OK);
            }
        });

        // Closing the dialog by any means other than the Delete button yields false, so nothing is
        // deleted.
        return confirmed.get();
    }

    /**
     * Confirms the deletion of the local or remote flows. Uses a simple MessageBox.
     * @param toDel the list of items selected for deletion
     * @param toDelWFs the list of workflows from toDel
     * @return true if the user confirmed the deletion
     */
    private boolean confirmFlowDeletion(final List<AbstractExplorerFileStore> toDel,
            final List<AbstractExplorerFileStore> toDelWFs) {
        String msg = "";
        if (toDel.size() == 1) {
            // deleting one WF or group only...
            if (AbstractExplorerFileStore.isWorkflow(toDel.get(0))) {
                msg = "Do you want to delete the workflow ";
            } else if (AbstractExplorerFileStore.isWorkflowGroup(toDel.get(0))) {
                msg = "Do you want to delete the workflow group ";
            } else {
                msg = "Do you want to delete the file ";
            }
            msg += "\"" + toDel.get(0).getName() + "\"?\n";
            if (AbstractExplorerFileStore.isWorkflowGroup(toDel.get(0))) {
                if ((toDelWFs.size() > 0)) {
                    msg += "It contains " + toDelWFs.size() + " workflow";
                    if (toDelWFs.size() > 1) {
                        msg += "s";
                    }
                    msg += ".\n";
                }
            }
        } else {
            // deleting more than 1 item. Get info and number of workflows to provide
            // labels or warning for the user...
            int stuff = toDel.size() - toDelWFs.size();
            if (stuff == 0) {
                msg = "Do you want to delete all " + toDel.size()
                        + " selected workflows?\n";
            } else {
                if (stuff == 1) {
                    // Names the first selected item, which is not necessarily the single
                    // non-workflow item when workflows are also selected.
                    msg = "Do you want to delete the selected item \""
                            + toDel.get(0).getName() + "\"?\n";
                } else {
                    msg = "Do you want to delete all " + toDel.size()
                            + " selected items?\n";
                }
                if (toDelWFs.size() > 0) {
                    if (stuff == 1) {
                        msg += "It contains ";
                    } else {
                        msg += "They contain ";
                    }
                    msg += toDelWFs.size() + " workflow";
                    if (toDelWFs.size() > 1) {
                        msg += "s";
                    }
                    msg += ".\n";
                }
            }
        }
        msg += "\nPlease confirm the deletion.";

        MessageBox mb = new MessageBox(getParentShell(), SWT.OK | SWT.CANCEL
                | SWT.ICON_QUESTION);
        mb.setMessage(msg);
        mb.setText("Confirm Deletion");
        if (mb.open() != SWT.OK) {
            // Counts all selected items, not only workflows.
            LOGGER.debug("Deletion of " + toDel.size()
                    + " items canceled by user.");
            return false;
        }

        LOGGER.debug("Deletion of " + toDel.size()
                + " items confirmed by user.");

        return true;
    }


    /**
     * This method gets the job info from the server and returns a MultiStatus object for the
     * result dialog to inform the user if workflows still in use are about to be deleted.
     * @param toDel the list of items selected for deletion
     * @param toDelWFs the list of workflows from toDel
     * @return a MultiStatus informing about executing jobs or null if no jobs exist
     */
    private MultiStatus getJobOrphaningStatus(final List<AbstractExplorerFileStore> toDel,
            final List<AbstractExplorerFileStore> toDelWFs) {
        if (toDelWFs.size() < 1) {
            return null;
        }

        ArrayList<MultiStatus> details = new ArrayList<MultiStatus>();
        int jobCount = 0;
        for (AbstractExplorerFileStore wf : toDelWFs) {
            // Only server-side workflows can have jobs or schedules; local workflows in the same
            // selection are ignored here.
            if (!(wf instanceof ServerExplorerFileStore)) {
                continue;
            }

            Collection<JobInfo> wfJobInfos = null;
            try {
                wfJobInfos = ((ServerExplorerFileStore)wf).getWorkflowJobInfos();
            } catch (FileSystemCoreException e) {
                LOGGER.error("Error while retrieving job infos for " + wf.getFullName(), e);
                continue;
            }
            // A null job list from any single workflow drops the whole job report, including
            // details already collected for earlier workflows.
            if (wfJobInfos == null) {
                return null;
            }
            if (wfJobInfos.size() > 0) {
                jobCount += wfJobInfos.size();
                // Only workflows with at least one job get a child entry, so details.size() counts
                // workflows that have jobs, not all selected ones.
                details.add(createMultiStatus(wf.getFullName(), wfJobInfos));
            }
        }

        if (details.size() == 0) {
            return null;
        }

        StringBuilder msg = new StringBuilder();
        // Example: jobs on two workflows, 3 and 1, give "2 workflows with 4 jobs exist on the
        // server".
        if (details.size() > 1) {
            msg.append(details.size())
            .append(" workflows with ")
            .append(jobCount)
            .append(" jobs exist on the server");
        } else {
            msg.append("There are ")
            .append(jobCount)
            .append(" running jobs on the server for this workflow");
        }

        msg.append(" (the job(s) are not affected by the deletion)");

        final MultiStatus resultStatus = new MultiStatus(
                "com.talbetia.explorer.server", IStatus.INFO,
                details.toArray(new Status[details.size()]),
                msg.toString(), null);

        return resultStatus;
    }

    /**
     * This method gets the schedule info from the server and returns a MultiStatus object for
     * the result dialog to inform the user if workflows still in use AND have schedules associated
     * are about to be deleted.
     * @param toDel the list of items selected for deletion
     * @param toDelWFs the list of workflows from toDel
     * @return a MultiStatus informing about scheduled executions or null if none exist
     */
    private MultiStatus getScheduledDeletionStatus(final List<AbstractExplorerFileStore> toDel,
            final List<AbstractExplorerFileStore> toDelWFs) {
        if (toDelWFs.size() < 1) {
            return null;
        }

        ArrayList<MultiStatus> details = new ArrayList<MultiStatus>();
        int jobCount = 0;
        for (AbstractExplorerFileStore wf : toDelWFs) {
            if (!(wf instanceof ServerExplorerFileStore)) {
                continue;
            }

            Collection<ScheduledItem> wfSchedInfos = null;
            try {
                wfSchedInfos = ((ServerExplorerFileStore)wf).getScheduledJobInfos();
            } catch (FileSystemCoreException e) {
                LOGGER.error("Error while retrieving info about scheduled executions for " + wf.getFullName(), e);
                continue;
            }
            // As with executing jobs, one null answer discards all schedule details gathered so
            // far and the method reports no schedules.
            if (wfSchedInfos == null) {
                return null;
            }
            if (wfSchedInfos.size() > 0) {
                jobCount += wfSchedInfos.size();
                details.add(createMultiStatusForSchedules(wf.getFullName(), wfSchedInfos));
            }
        }

        if (details.size() == 0) {
            return null;
        }

        StringBuilder msg = new StringBuilder();
        if (details.size() > 1) {
            msg.append(details.size())
            .append(" workflows with ")
            .append(jobCount)
            .append(" scheduled executions exist on the server!");
        } else {
            msg.append("There are ")
            .append(jobCount)
            .append(" scheduled executions for the workflow!");
        }

        msg.append(" Scheduled Executions are also deleted!");

        final MultiStatus resultStatus = new MultiStatus(
                "com.talbetia.explorer.server", IStatus.WARNING,
                details.toArray(new Status[details.size()]),
                msg.toString(), null);

        return resultStatus;
    }

    /**
     * Create the MultiStatus with 1..n rows for each job wrapped in a MultiStatus.
     * @param workflow the full name of the workflow
     * @param jobInfos the jobs of the workflow
     * @return the MultiStatus describing the jobs
     */
    private MultiStatus createMultiStatus(final String workflow, final Collection<JobInfo> jobInfos) {
        // The array is sized from the collection, so one status row is made per job; an empty
        // collection never reaches here because callers skip it.
        Status[] jobStatus = new Status[jobInfos.size()];
        int idx = 0;
        for (JobInfo ji : jobInfos) {
            jobStatus[idx++] = new Status(IStatus.INFO, "com.talbetia.explorer.server", getJobMessage(ji), null);
        }

        StringBuilder msg = new StringBuilder();
        msg.append("There ");
        // Example: 3 jobs give "There are 3 jobs currently executing the flow ...", one job gives
        // "There is one job ...".
        if (jobStatus.length > 1) {
            msg.append("are ").append(jobStatus.length).append(" jobs");
        } else {
            msg.append("is one job");
        }
        msg.append(" currently executing the flow '")
        .append(workflow)
        .append("' in memory.");

        return new MultiStatus("com.talbetia.explorer.server", IStatus.INFO, jobStatus, msg.toString(), null);
    }

    /**
     * Gets a info message for the provided job.
     * @param info the job to get the information for
     * @return the info message
     */
    private String getJobMessage(final JobInfo info) {
        StringBuilder msg = new StringBuilder();
        msg.append("Job '").append(info.getJobCustomName()).append("', Owner: ").append(info.getJobOwner());
        msg.append(" - Status: ").append(info.getState());
        // getLastActivity is treated as epoch milliseconds and printed in the JVM's default time
        // zone and format.
        msg.append(" - last Activity: ")
        .append((new Date(info.getLastActivity())).toString());

        if (info.isOutDated()) {
            msg.append(" - The job uses an earlier version of the workflow");
        }

        return msg.toString();
    }

    /**
     * Create the MultiStatus with 1..n rows for each schedule wrapped in a MultiStatus.
     * @param workflow the full name of the workflow
     * @param infos the scheduled executions of the workflow
     * @return the MultiStatus describing the scheduled executions
     */
    private MultiStatus createMultiStatusForSchedules(final String workflow, final Collection<ScheduledItem> infos) {
        Status[] execStatus = new Status[infos.size()];
        int idx = 0;
        for (ScheduledItem ei : infos) {
            // Each schedule row is a WARNING because the schedule is removed together with the
            // workflow.
            execStatus[idx++] = new Status(IStatus.WARNING, "com.talbetia.explorer.server", getScheduledMessage(ei), null);
        }

        StringBuilder msg = new StringBuilder();
        msg.append("There ");
        if (execStatus.length > 1) {
            msg.append("are ").append(execStatus.length).append(" scheduled executions");
        } else {
            msg.append("is one scheduled execution");
        }
        msg.append(" for the flow '")
        .append(workflow)
        .append("'.");

        return new MultiStatus("com.talbetia.explorer.server", IStatus.WARNING, execStatus, msg.toString(), null);
    }

    /**
     * Gets a info message for the provided schedule.
     * @param info the schedule to get the information for
     * @return the info message
     */
    private String getScheduledMessage(final ScheduledItem info) {
        StringBuilder msg = new StringBuilder();
        msg.append("Sched Exec '").append(info.getName()).append("', Owner: ").append(info.getOwner());
        msg.append(" - Next execution: ").append(info.getNextDate());
        if (info.isRepeating()) {
            // The interval is divided by 1000, treating it as milliseconds; e.g. 3600000 prints
            // "every 3600 sec.", and fractions of a second are truncated.
            msg.append(" and every ").append(info.getInterval() / 1000L).append(" sec. thereafter");
        }

        return msg.toString();
    }

    /**
     * Error dialog whose OK button is relabelled "Delete" and which adds Cancel, so the status
     * tree can double as a confirmation prompt.
     */
    static class ErrorDialogWithCancel extends ErrorDialog {

        public ErrorDialogWithCancel(final Shell parentShell,
                final String dialogTitle, final String msg, final IStatus status) {
            // The mask lets INFO, WARNING and ERROR statuses all be shown; with the default mask
            // an INFO-only status could be filtered out of the details.
            super(parentShell, dialogTitle, msg, status,
                    IStatus.INFO | IStatus.WARNING | IStatus.ERROR);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void createButtonsForButtonBar(final Composite parent) {
            createButton(parent, Window.OK, "Delete", true);
            // Both buttons are created as default buttons; the last one created, Cancel, ends up
            // as the default, so pressing Enter cancels.
            createButton(parent, Window.CANCEL, IDialogConstants.CANCEL_LABEL, true);
            createDetailsButton(parent);
        }

    }
}
