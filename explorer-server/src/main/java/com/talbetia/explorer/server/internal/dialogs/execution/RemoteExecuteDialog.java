/*
 * Builds and runs a JFace dialog that gathers the options for executing a workflow on a server:
 * reset and discard flags, a job name, email, report and call-workflow actions, a schedule, and a
 * JSON configuration. createDialogArea builds a header with error labels, the default settings and
 * a tab folder whose panels own most inputs. okPressed copies widget state into plain fields, and
 * the getters read those fields only after OK, because until then they are unset or hold defaults.
 * The loadSchedule overloads prefill the widgets from an existing scheduled job, so they must run
 * after the dialog area exists. Client-API types and REST types are kept in parallel so either
 * kind of server can be served.
 */
package com.talbetia.explorer.server.internal.dialogs.execution;

import com.talbetia.enterprise.client.api.ExecutionInfo;
import com.talbetia.enterprise.client.api.jobactions.SaveReportAction;
import com.talbetia.enterprise.client.api.jobactions.SendMailAction;
import com.talbetia.enterprise.client.api.scheduled.JobSchedule;
import com.talbetia.enterprise.server.rest.api.ent.ServerInformation;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions.CallWorkflowAction;
import com.talbetia.enterprise.server.rest.api.v4.schedule.ent.ScheduledJobInfo;
import com.talbetia.enterprise.utility.KnimeServerConstants;
import com.talbetia.explorer.server.ExplorerServerContentProvider;
import com.talbetia.explorer.server.ServerExplorerFileInfo;
import com.talbetia.explorer.server.ServerExplorerFileStore;
import com.talbetia.explorer.server.rest.RestServerExplorerFileStore;

import java.awt.EventQueue;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import javax.json.JsonObject;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.knime.core.util.Version;
import org.knime.core.util.report.ReportingConstants;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;

/**
 * Dialog for inputs when a remote workflow shall be executed.
 *
 */
public class RemoteExecuteDialog extends Dialog {

    /**
     * The remote workflow the options apply to; its concrete type (ServerExplorerFileStore or
     * RestServerExplorerFileStore) decides which server queries and discard checkboxes are used.
     */
    private final RemoteExplorerFileStore m_workflow;
    private Button m_resetBeforeExecutionUI;
    /**
     * Starts as true, so the reset checkbox is checked unless loadSchedule overrides it; it is
     * overwritten by okPressed.
     */
    private boolean m_resetBeforeExecution = true;

    /**
     * Only one discard variant is created: this single checkbox for legacy servers, or the
     * successful/failed pair otherwise, so the unused fields stay null.
     */
    private Button m_discardAfterExecutionUI;
    private Button m_discardAfterSuccessfulExecutionUI;
    private Button m_discardAfterFailedExecutionUI;
    /**
     * These three flags are written only in okPressed; a flag whose checkbox was never created
     * ends up false.
     */
    private boolean m_discardAfterExecution;
    private boolean m_discardAfterSuccessfulExecution;
    private boolean m_discardAfterFailedExecution;
    private Text m_nameUI;
    /**
     * Stays empty until OK; an empty name is passed on as typed.
     */
    private String m_name = "";

    /**
     * Filled only in okPressed from the notification panel; null before that.
     */
    private String[] m_notificationEmails;
    private URL m_reportLocation;
    private List<SendMailAction> m_mailActions;
    private List<com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions.SendMailAction> m_mailActionsRest;
    private List<CallWorkflowAction> m_callWorkflowActions;
    private Optional<JobSchedule> m_schedule = Optional.empty();
    private Optional<com.talbetia.enterprise.server.rest.api.v4.schedule.ent.JobSchedule> m_scheduleRest =
        Optional.empty();
    /**
     * A TreeSet, so the formats come back sorted by natural order and without duplicates.
     */
    private final Set<ReportingConstants.RptOutputFormat> m_reportFormats = new TreeSet<>();
    /**
     * Set only when the workflow is a report workflow at OK time; otherwise it stays null and is
     * left out of the action lists.
     */
    private SaveReportAction m_saveReportActions;
    private com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions.SaveReportAction m_saveReportActionsRest;

    /** The schedule tab. */
    protected ScheduleComposite m_schedulePanel;
    private NotificationComposite m_notificationPanel;
    private ReportComposite m_reportPanel;
    private CallWorkflowComposite m_callWorkflowPanel;

    private WorkflowConfigurationComposite m_configPanel;
    /**
     * Red header labels; a non-empty mail or report text blocks OK through hasErrors.
     */
    private Label m_mailErrMsg, m_reportErrMsg, m_callWorkflowErrMsg;
    private JsonObject m_configuration;

    private int m_executionRetries;

    public RemoteExecuteDialog(final Shell parentShell, final RemoteExplorerFileStore workflow) {
        super(parentShell);
        // Makes closing the dialog by any path other than OK report CANCEL.
        setReturnCode(CANCEL);
        m_workflow = workflow;
    }

    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Server Execution Options");
    }

    public boolean isResetBeforeExecution() {
        return m_resetBeforeExecution;
    }

    @Deprecated
    public boolean isRemoveAfterExecution() {
        return m_discardAfterExecution;

    }

    /**
     * @return the value of the discard after <em>successful</em> execution checkbox
     */
    public boolean isRemoveAfterSuccessfulExecution() {
        // When the single legacy checkbox exists it answers both questions; e.g. legacy checkbox
        // checked gives true here and in isRemoveAfterFailedExecution, whatever the split flags
        // hold.
        return m_discardAfterExecutionUI == null ? m_discardAfterSuccessfulExecution : m_discardAfterExecution;
    }

    /**
     * @return the value of the discard after <em>failed</em> execution checkbox
     */
    public boolean isRemoveAfterFailedExecution() {
        return m_discardAfterExecutionUI == null ? m_discardAfterFailedExecution : m_discardAfterExecution;
    }


    public String getJobName() {
        return m_name;
    }

    private void createHeader(final Composite parent) {
        // A two-column white header: title on the left, icon on the right, and error labels below
        // spanning both columns.
        final Composite header = new Composite(parent, SWT.FILL);
        final Color white = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
        header.setBackground(white);
        final GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        header.setLayoutData(gridData);
        header.setLayout(new GridLayout(2, false));

        final Label exec = new Label(header, SWT.NONE);
        exec.setBackground(white);
        exec.setText("Execute workflow on server");
        // Each font data entry becomes bold and 2 points larger, e.g. 9 pt becomes 11 pt, before a
        // new Font is built from it.
        FontData[] fontData = parent.getFont().getFontData();
        for(FontData data : fontData) {
            data.setStyle(SWT.BOLD);
            data.setHeight(data.getHeight() + 2);
        }
        exec.setFont(new Font(parent.getDisplay(), fontData));
        exec.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

        final Label execIcon = new Label(header, SWT.NONE);
        execIcon.setBackground(white);
        execIcon.setImage(ImageRepository.getImage(ImageRepository.SharedImages.Execute));
        // Grabbing horizontal space with END alignment pushes the icon to the right edge.
        execIcon.setLayoutData(new GridData(SWT.END, SWT.BEGINNING, true, true));

        // The error labels are created last, so each spans a full row beneath the title and icon.
        createErrorHeaders(header);

    }

    /**
     * Creates the labels in the header that show errors.
     *
     * @param header the header
     */
    protected void createErrorHeaders(final Composite header) {
        // The labels stack in this order: mail, report, call workflow.
        createMailError(header);
        createReportError(header);
        createCallWorkflowError(header);
    }

    private void createCallWorkflowError(final Composite parent) {
        // Spanning 2 columns lets a wrapped message use the whole header width.
        m_callWorkflowErrMsg = new Label(parent, SWT.LEFT | SWT.WRAP);
        GridData gridData = new GridData(GridData.FILL_BOTH);
        gridData.horizontalSpan = 2;
        m_callWorkflowErrMsg.setLayoutData(gridData);
        m_callWorkflowErrMsg.setText("");
        m_callWorkflowErrMsg.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_RED));
        m_callWorkflowErrMsg.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        // The order here fixes the layout: header, default settings, then a tab folder with
        // Actions, Scheduling and Configuration tabs, whose indexes follow the creation order.
        Composite overall = new Composite(parent, SWT.FILL);
        GridData fillBoth = new GridData(GridData.FILL_BOTH);
        overall.setLayoutData(fillBoth);
        overall.setLayout(new GridLayout(1, false));
        createHeader(overall);
        createDefaultWorkflowSettings(overall);
        CTabFolder folder = new CTabFolder(overall, SWT.BORDER);
        folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        createActionOptions(folder);
        createScheduleOptions(folder);
        createConfigurationOptions(folder);
        // Index 0 is the Actions tab because createActionOptions ran first.
        folder.setSelection(0);
        new Label(overall, SWT.NONE);
        return overall;
    }

    private void createDefaultWorkflowSettings(final Composite parent) {
        Composite optionPanel = new Composite(parent, SWT.FILL);
        GridData fillBoth = new GridData(GridData.FILL_BOTH);
        optionPanel.setLayoutData(fillBoth);
        optionPanel.setLayout(new GridLayout(1, false));
        // A workflow reached through ServerExplorerFileStore counts as legacy; a REST store counts
        // as legacy only when its server version is older than VERSION_412.
        createDefaultExecutionSettings(m_workflow instanceof ServerExplorerFileStore
            || !((RestServerExplorerFileStore)m_workflow).getServerFeatures().serverVersion()
                .isSameOrNewer(KnimeServerConstants.VERSION_412), optionPanel);
    }

    /**
     * Creates the settings every execution has: reset, discard and job name.
     *
     * @param isLegacyServer whether the server is reached over EJB or is older than 4.12 (one discard checkbox)
     * @param optionPanel the panel
     */
    protected void createDefaultExecutionSettings(final boolean isLegacyServer, final Composite optionPanel) {
        // The checkbox starts from the field value, true unless changed.
        m_resetBeforeExecutionUI = new Button(optionPanel, SWT.CHECK);
        m_resetBeforeExecutionUI.setText("Reset before Execution");
        m_resetBeforeExecutionUI.setToolTipText("If checked the workflow is reset before it is executed");
        m_resetBeforeExecutionUI.setSelection(m_resetBeforeExecution);

        if (isLegacyServer) {
            m_discardAfterExecutionUI = new Button(optionPanel, SWT.CHECK);
            m_discardAfterExecutionUI.setText("Discard Workflow Job after Execution");
            m_discardAfterExecutionUI
                .setToolTipText("If not checked, an instance of the executed flow is kept on the server, until manually discarded");
            m_discardAfterExecutionUI.setSelection(m_discardAfterExecution);
        } else {

            m_discardAfterSuccessfulExecutionUI = new Button(optionPanel, SWT.CHECK);
            m_discardAfterSuccessfulExecutionUI.setText("Discard Workflow Job after successful Execution");
            m_discardAfterSuccessfulExecutionUI
                .setToolTipText("If not checked, an instance of the executed flow is kept on the server, until manually discarded");
            m_discardAfterSuccessfulExecutionUI.setSelection(m_discardAfterSuccessfulExecution);
            m_discardAfterFailedExecutionUI = new Button(optionPanel, SWT.CHECK);
            m_discardAfterFailedExecutionUI.setText("Discard Workflow Job after failed Execution");
            m_discardAfterFailedExecutionUI
                .setToolTipText("If not checked, an instance of the executed flow is kept on the server, until manually discarded");
            m_discardAfterFailedExecutionUI.setSelection(m_discardAfterFailedExecution);
            // Server policy wins over the stored flags: the pair is enabled only when the server
            // allows discarding, and their selection is replaced by the server's forced values.
            final ServerInformation info =
                ((ExplorerServerContentProvider)m_workflow.getContentProvider()).getServerInformation();
            m_discardAfterSuccessfulExecutionUI.setEnabled(info.isDiscardAfterExecEnabled());
            m_discardAfterFailedExecutionUI.setEnabled(info.isDiscardAfterExecEnabled());
            m_discardAfterSuccessfulExecutionUI.setSelection(info.isForceDiscardAfterSuccessfulExec());
            m_discardAfterFailedExecutionUI.setSelection(info.isForceDiscardAfterFailedExec());
        }

        Label label = new Label(optionPanel, SWT.NONE);
        label.setText("Custom job name (default: workflow name plus execution time)");
        // workflow job name
        m_nameUI = new Text(optionPanel, SWT.BORDER);
        m_nameUI.setToolTipText("Name of workflow job, leave empty for using the default name.");
        m_nameUI.setText("");
        GridData nameLayout = new GridData(SWT.FILL, SWT.NONE, true, false);
        // Fixes the text field's preferred height at 15 pixels while it fills the width.
        nameLayout.heightHint = 15;
        m_nameUI.setLayoutData(nameLayout);
    }

    @Override
    protected void initializeBounds() {
        // Setting the minimum to the initial size keeps the user from shrinking the resizable
        // dialog below its computed layout.
        super.initializeBounds();
        if (getShell() != null) {
            getShell().setMinimumSize(getInitialSize());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        super.createButtonsForButtonBar(parent);
        if (getButton(IDialogConstants.OK_ID) != null) {
            // Hovering over OK calls loseFocus on the configuration panel, which runs before
            // okPressed reads that panel's configuration.
            getButton(IDialogConstants.OK_ID).addListener(SWT.MouseEnter, ev -> {
                m_configPanel.loseFocus();
            });
        }
    }

    private void createConfigurationOptions(final CTabFolder parent) {
        // Passes this dialog into the panel, so the panel can reach the dialog's methods.
        m_configPanel = new WorkflowConfigurationComposite(parent, SWT.FILL, this, m_workflow);
        CTabItem tab = new CTabItem(parent, SWT.NONE);
        tab.setText("Configuration options");
        tab.setControl(m_configPanel);

        // Any tab change in the outer folder calls loseFocus on the configuration panel.
        parent.addListener(SWT.Selection, ev -> {
            m_configPanel.loseFocus();
        });

        // One-shot listener: on the first tab selection it sets the panel's initial scroll
        // position and then removes itself, so later switches keep the user's position.
        parent.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                m_configPanel.setInitialScrollPanePosition();
                parent.removeSelectionListener(this);
            }
        });
    }

    private void createScheduleOptions(final CTabFolder parent) {
        // REST stores keep true; only ServerExplorerFileStore asks its server features.
        boolean advancedScheduling = true;

        if (m_workflow instanceof ServerExplorerFileStore) {
            advancedScheduling = ((ServerExplorerFileStore)m_workflow).getServerFeatures().supportsAdvancedScheduling();
        }

        boolean timeFilter = m_workflow instanceof RestServerExplorerFileStore
            ? ((RestServerExplorerFileStore)m_workflow).getServerFeatures().supportsTimeScheduleFilter()
            : ((ServerExplorerFileStore)m_workflow).getServerFeatures().supportsTimeScheduleFilter();

        // The version comes from the authenticator's server information for REST stores and from
        // the server features otherwise.
        final Version serverVersion =
            m_workflow instanceof RestServerExplorerFileStore ? ((RestServerExplorerFileStore)m_workflow)
                .getRemoteFileSystem().getAuthenticator().getServerInformation().getVersion()
                : ((ServerExplorerFileStore)m_workflow).getServerFeatures().serverVersion();

        // Below VERSION_414 the skip option stays enabled and unset; from that version on, the
        // server information decides both.
        boolean enableSkip = true;
        boolean setSkip = false;

        if (serverVersion.isSameOrNewer(KnimeServerConstants.VERSION_414)) {
            final ServerInformation info =
                ((ExplorerServerContentProvider)m_workflow.getContentProvider()).getServerInformation();
            enableSkip = info.isEnableSkipExecution();
            setSkip = info.isForceSkipExecution();
        }
        m_schedulePanel = new ScheduleComposite(parent, SWT.FILL, advancedScheduling, timeFilter, serverVersion,
            setSkip, enableSkip);

        CTabItem tab = new CTabItem(parent, SWT.NONE);
        tab.setText("Scheduling options");
        tab.setControl(m_schedulePanel);
    }

    private void createActionOptions(final CTabFolder parent) {
        // The Actions tab holds a nested tab folder with email, report and call-workflow sub-tabs.
        Composite optionPanel = new Composite(parent, SWT.FILL);
        CTabItem tab = new CTabItem(parent, SWT.NONE);
        tab.setText("Actions");
        tab.setControl(optionPanel);
        GridData fillBoth = new GridData(GridData.FILL_BOTH);
        optionPanel.setLayoutData(fillBoth);
        optionPanel.setLayout(new GridLayout(1, false));

        CTabFolder actionFolder = new CTabFolder(optionPanel, SWT.BORDER);
        actionFolder.setLayoutData(fillBoth);

        // The override shows the message only while notifications are on, so an error in a
        // disabled email section never blocks OK; it then recomputes the OK state.
        m_notificationPanel = new NotificationComposite(actionFolder, SWT.FILL, m_workflow) {

            @Override
            void setError(final String errMsg) {
                m_mailErrMsg.setText(m_notificationPanel.isNotify() ? errMsg : "");
                toggleOKButton();
            }
        };
        CTabItem notificationTab = new CTabItem(actionFolder, SWT.NONE);
        notificationTab.setText("Email action");
        notificationTab.setControl(m_notificationPanel);
        // Selected after the first sub-tab exists, so the email action shows first.
        actionFolder.setSelection(0);

        m_reportPanel = new ReportComposite(actionFolder, SWT.FILL, m_workflow, this);
        CTabItem reportTab = new CTabItem(actionFolder, SWT.NONE);
        reportTab.setText("Report action");
        reportTab.setControl(m_reportPanel);

        m_callWorkflowPanel = new CallWorkflowComposite(actionFolder, SWT.FILL, m_workflow, this);
        CTabItem execWorkflowTab = new CTabItem(actionFolder, SWT.NONE);
        execWorkflowTab.setText("Call workflow action");
        execWorkflowTab.setControl(m_callWorkflowPanel);
    }

    private void createMailError(final Composite parent) {
        // Same layout as the report and call-workflow labels: red text on white, spanning both
        // header columns.
        m_mailErrMsg = new Label(parent, SWT.LEFT | SWT.WRAP);
        GridData gridData = new GridData(GridData.FILL_BOTH);
        gridData.horizontalSpan = 2;
        m_mailErrMsg.setLayoutData(gridData);
        m_mailErrMsg.setText("");
        m_mailErrMsg.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_RED));
        m_mailErrMsg.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
    }

    private void createReportError(final Composite parent) {
        m_reportErrMsg = new Label(parent, SWT.LEFT | SWT.WRAP);
        GridData gridData = new GridData(GridData.FILL_BOTH);
        gridData.horizontalSpan = 2;
        m_reportErrMsg.setLayoutData(gridData);
        m_reportErrMsg.setText("");
        m_reportErrMsg.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_RED));
        m_reportErrMsg.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
    }

    /** Enables OK if there are no errors (does nothing before the buttons are created). */
    protected void toggleOKButton() {
        if (getButton(IDialogConstants.OK_ID) != null) {
            getButton(IDialogConstants.OK_ID).setEnabled(!hasErrors());
        }
    }

    /** @return whether an error blocks OK */
    protected boolean hasErrors() {
        // Only the mail and report labels count, e.g. mail "" and report "Invalid path" gives true
        // and OK is disabled; the call-workflow label never affects this result.
        return !(m_mailErrMsg.getText().isEmpty() && m_reportErrMsg.getText().isEmpty());
    }

    /**
     * Only sets the text; the OK button follows once toggleOKButton runs.
     */
    void setMailErrorMessage(final String mailErrMsg) {
        m_mailErrMsg.setText(mailErrMsg);
    }

    void setReportErrorMessage(final String reportErrMsg) {
        m_reportErrMsg.setText(reportErrMsg);
    }

    /**
     * @param callWorkflowErrMsg the message shown for the call workflow action
     */
    public void setCallWorkflowErrorMessage(final String callWorkflowErrMsg) {
        // Setting the text alone does not change the OK state, since hasErrors ignores this label.
        m_callWorkflowErrMsg.setText(callWorkflowErrMsg);
    }

    /**
     * @return the workflow
     */
    public final RemoteExplorerFileStore getWorkflow() {
        return m_workflow;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isResizable() {
        return true;
    }

    /**
     * @return the notificationEmails
     */
    public String[] getNotificationEmails() {
        return m_notificationEmails;
    }

    /**
     * @return the reportLocation
     */
    public URL getReportLocation() {
        return m_reportLocation;
    }

    /**
     * @return the formats
     */
    public ReportingConstants.RptOutputFormat[] getReportFormats() {
        // Returns a new array in the set's sorted order; empty until OK has been pressed.
        return m_reportFormats.toArray(new ReportingConstants.RptOutputFormat[m_reportFormats.size()]);
    }

    /** @return The schedule information. */
    public Optional<JobSchedule> getSchedule() {
        return m_schedule;
    }

    /**
     * @return the schedule
     */
    public Optional<com.talbetia.enterprise.server.rest.api.v4.schedule.ent.JobSchedule> getScheduleREST() {
        return m_scheduleRest;
    }

    /**
     * @return configuration object for consecutive execution
     */
    public JsonObject getConfiguration() {
        return m_configuration;
    }

    /**
     * @return number of execution retries
     */
    public int getExecutionRetries() {
        return m_executionRetries;
    }

    /**
     * @return the mail actions and, if set, the save report action
     */
    public Collection<com.talbetia.enterprise.client.api.jobactions.Action> getActions() {
        // Valid after OK, because okPressed fills the mail actions; the client-API list has no
        // call-workflow actions.
        final ArrayList<com.talbetia.enterprise.client.api.jobactions.Action> actions = new ArrayList<>();
        actions.addAll(m_mailActions);
        if (m_saveReportActions != null) {
            actions.add(m_saveReportActions);
        }
        return actions;
    }

    /**
     * @return the mail actions, the call workflow actions and, if set, the save report action
     */
    public List<com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions.Action> getActionsREST() {
        // Valid after OK; the order is mail actions, call-workflow actions, then the save-report
        // action if one was read.
        final List<com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions.Action> actions = new ArrayList<>();
        actions.addAll(m_mailActionsRest);
        actions.addAll(m_callWorkflowActions);
        if (m_saveReportActionsRest != null) {
            actions.add(m_saveReportActionsRest);
        }
        return actions;
    }

    /**
     * Initializes the values in this dialog by inspecting the passed schedule.
     *
     * @param scheduledJob A schedule.
     */
    public void loadSchedule(final ServerExplorerFileStore scheduledJob) {

        // Rejects any store whose info is not a scheduled flow, before any widget is changed.
        final ServerExplorerFileInfo info = scheduledJob.fetchInfo();
        if (!info.isScheduledFlow()) {
            throw new IllegalArgumentException("The given file store is not a scheduled job: " + scheduledJob);
        }

        final ExecutionInfo execInfo = info.getExecutionInfo();

        // Fills the widgets, not the fields, so the values take effect only when the user presses
        // OK.
        m_nameUI.setText(execInfo.getTargetName());
        m_schedulePanel.loadSchedule(execInfo.getSchedule());
        m_resetBeforeExecutionUI.setSelection(execInfo.isReset());
        // we can't really differentiate between discarding after successful and/or failed execution with old versions
        m_discardAfterExecutionUI.setSelection(execInfo.isDiscardAfterSuccessfulExec() || execInfo.isDiscardAfterFailedExec());
        m_notificationPanel.loadNotificationSettings(scheduledJob);
        m_reportPanel.loadReportSettings(scheduledJob);

        // Jobs the user may not change are shown read-only.
        if (!info.isModifiable()) {
            disableEdit();
        }
    }

    /**
     * Removes the node context of the configuration panel and cancels its running jobs.
     */
    public void cleanup() {
        // The node-context removal is queued on the AWT event thread, while the job cancellation
        // below runs at once on the calling thread, so cancellation usually happens first.
        EventQueue.invokeLater(() -> {
            if (m_configPanel != null) {
                m_configPanel.removeNodeContext();
            }
        });
        m_configPanel.cancelJobs();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void okPressed() {
        // The schedule is read first; any exception ends the method early, keeping the dialog open
        // with every other result field unchanged.
        try {
            m_schedule = m_schedulePanel.getSchedule();
            m_scheduleRest = m_schedulePanel.getScheduleREST();
        } catch (Exception e) {
            return; // invalid schedule input, keep the dialog open
        }
        m_name = m_nameUI.getText();
        m_resetBeforeExecution = m_resetBeforeExecutionUI.getSelection();
        // Absent checkboxes give false, so only the discard variant that was shown contributes.
        m_discardAfterExecution = m_discardAfterExecutionUI != null && m_discardAfterExecutionUI.getSelection();
        m_discardAfterFailedExecution = m_discardAfterFailedExecutionUI != null && m_discardAfterFailedExecutionUI.getSelection();
        m_discardAfterSuccessfulExecution = m_discardAfterSuccessfulExecutionUI != null && m_discardAfterSuccessfulExecutionUI.getSelection();
        // Cleared first so the set holds only the formats of this submission.
        m_reportFormats.clear();
        m_notificationEmails = m_notificationPanel.getNotificationEmails();
        m_reportFormats.addAll(m_notificationPanel.getReportFormats());
        m_reportLocation = m_notificationPanel.getReportLocation();
        m_mailActions = m_notificationPanel.getSendMailActions();
        m_mailActionsRest = m_notificationPanel.getSendMailActionsREST();
        m_callWorkflowActions = m_callWorkflowPanel.getCallWorkflowActions();
        // For workflows that are not report workflows the save-report actions keep their previous
        // value, null at first, and are left out of the action lists.
        if (m_workflow.fetchInfo().isReportWorkflow()) {
            m_saveReportActions = m_reportPanel.getSaveReportAction();
            m_saveReportActionsRest = m_reportPanel.getSaveReportActionREST();
        }
        m_configuration = m_configPanel.getConfiguration();
        m_executionRetries = m_schedulePanel.getExecutionRetries();
        // Sets the OK return code and closes the dialog once every field above is filled.
        super.okPressed();
    }

    /**
     * Initializes the values in this dialog by inspecting the passed schedule.
     *
     * @param scheduledJob A schedule.
     */
    public void loadSchedule(final RestServerExplorerFileStore scheduledJob) {

        try {
            // getScheduledJob may throw CoreException, which is turned into the
            // IllegalArgumentException below.
            final ScheduledJobInfo execInfo = scheduledJob.getScheduledJob();

            m_nameUI.setText(execInfo.getTargetName());
            m_schedulePanel.loadSchedule(execInfo);
            // Unlike the legacy overload, this one also restores the JSON configuration and,
            // further down, the call-workflow settings.
            m_configPanel.loadConfiguration(execInfo.getConfiguration());
            m_resetBeforeExecutionUI.setSelection(execInfo.isReset());
            // From VERSION_412 on the split checkboxes exist; they take the job's values only when
            // the server allows discarding, otherwise they keep the forced values set at creation.
            if (scheduledJob.getServerFeatures().serverVersion().isSameOrNewer(KnimeServerConstants.VERSION_412)) {
                final ServerInformation info =
                    ((ExplorerServerContentProvider)m_workflow.getContentProvider()).getServerInformation();
                if (info.isDiscardAfterExecEnabled()) {
                    m_discardAfterFailedExecutionUI.setSelection(execInfo.isDiscardAfterFailedExec());
                    m_discardAfterSuccessfulExecutionUI.setSelection(execInfo.isDiscardAfterSuccessfulExec());
                }
            } else {
                // Older REST servers have only the single checkbox, checked if either discard flag
                // is set.
                m_discardAfterExecutionUI.setSelection(execInfo.isDiscardAfterFailedExec() || execInfo.isDiscardAfterSuccessfulExec());
            }
            m_notificationPanel.loadNotificationSettings(scheduledJob);
            m_reportPanel.loadReportSettings(scheduledJob);
            m_callWorkflowPanel.loadDialogSettings(scheduledJob);
            if (!scheduledJob.fetchInfo().isModifiable()) {
                disableEdit();
            }
        } catch (CoreException e) {
            throw new IllegalArgumentException("The given file store is not a scheduled job: " + scheduledJob, e);
        }
    }

    /** Makes the dialog read-only (for users who may only read a schedule). */
    protected void disableEdit() {
        // Disables each panel, then walks their widget trees, so the individual inputs show as
        // disabled too.
        m_callWorkflowPanel.setEnabled(false);
        m_configPanel.setEnabled(false);
        // only one variant of the discard checkboxes exists, depending on the server version
        if (m_discardAfterExecutionUI != null) {
            m_discardAfterExecutionUI.setEnabled(false);
        }
        if (m_discardAfterSuccessfulExecutionUI != null) {
            m_discardAfterSuccessfulExecutionUI.setEnabled(false);
        }
        if (m_discardAfterFailedExecutionUI != null) {
            m_discardAfterFailedExecutionUI.setEnabled(false);
        }
        m_nameUI.setEnabled(false);
        m_notificationPanel.setEnabled(false);
        m_reportPanel.setEnabled(false);
        m_resetBeforeExecutionUI.setEnabled(false);
        m_schedulePanel.setEnabled(false);
        disableControls(m_configPanel.getChildren());
        disableControls(m_reportPanel.getChildren());
        disableControls(m_callWorkflowPanel.getChildren());
        disableControls(m_schedulePanel.getChildren());
        // The OK button is disabled, so a read-only schedule cannot be submitted.
        getButton(IDialogConstants.OK_ID).setEnabled(false);
        // The call-workflow label is turned gray and reused for the read-only notice, which
        // hasErrors does not read.
        m_callWorkflowErrMsg.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY));
        setCallWorkflowErrorMessage("User is only allowed to read the scheduled job.");
    }

    /**
     * Recurses depth-first: composites are only descended into, never disabled themselves, and
     * every leaf control is disabled, e.g. panel, then group, then text field, where only the text
     * field is disabled.
     */
    private static void disableControls(final Control[] controls) {
        for (var control : controls) {
            if (control instanceof Composite) {
                disableControls(((Composite)control).getChildren());
            } else {
                control.setEnabled(false);
            }
        }
    }
}
