package com.talbetia.explorer.server.internal.dialogs.execution;

import com.talbetia.enterprise.client.api.ExecutionInfo;
import com.talbetia.enterprise.client.api.NotificationSettings;
import com.talbetia.enterprise.client.api.scheduled.JobSchedule;
import com.talbetia.explorer.server.ServerExplorerFileInfo;
import com.talbetia.explorer.server.ServerExplorerFileStore;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.knime.core.util.report.ReportingConstants;
import org.knime.core.util.report.ReportingConstants.RptOutputFormat;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.core.util.ImageRepository.SharedImages;

/**
 * Dialog implementation that allows to set various options like notification settings, job name, scheduling etc.
 */
@SuppressWarnings("javadoc")
public class RemoteExecuteDialog extends Dialog {

    /**
     * Set once in the constructor; supplies the server features and tells whether the workflow is
     * a report workflow.
     */
    private final ServerExplorerFileStore m_workflow;

    /** Whether to reset execution. */
    private Button m_resetBeforeExecutionUI;
    /**
     * Starts as true; copied into the checkbox when the tab is built and read back only in
     * okPressed.
     */
    private boolean m_resetBeforeExecution = true;

    /** Whether to discard/keep job. */
    private Button m_discardAfterExecutionUI;
    private boolean m_discardAfterExecution;

    /** The job name. */
    private Text m_nameUI;
    /**
     * Stays empty until okPressed copies the text field; a blank field keeps it empty.
     */
    private String m_name = "";

    /**
     * UI element to be notified upon job completion.
     */
    private Button m_notifyUI;

    private Text m_notifyValueUI;

    /**
     * Written only by validateEmails, and only when the whole text parses.
     */
    private String[] m_notificationEmails;

    private URL m_reportLocation;

    /**
     * Empty until okPressed reads the schedule panel.
     */
    private Optional<JobSchedule> m_schedule = Optional.empty();

    /** Panel that provides the scheduling options. */
    private ScheduleComposite m_schedulePanel;

    /**
     * Created only for report workflows and null otherwise, which is why toggleNotify checks it.
     */
    private Group m_reportFormatsGroup;

    /** Report format check boxes, keyed by the format's enum name. */
    private final Map<String, Button> m_reportFormatsUI = new HashMap<>();

    /**
     * A TreeSet of enum constants keeps the formats in declaration order without duplicates.
     */
    private final Collection<RptOutputFormat> m_reportFormats = new TreeSet<>();

    /**
     * Mirrors the notify checkbox through toggleNotify and gates every notification getter.
     */
    private boolean m_notify;

    /**
     * Created in createHeader; both validation paths write to it.
     */
    private Label m_errMsg;

    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[-\\.\\w]*[\\w]+@([\\w\\-]+\\.?)+$", Pattern.CASE_INSENSITIVE);

    /**
     * Create new dialog for the given workflow.
     *
     * @param parentShell the parent shell
     * @param workflow the workflow to execute
     */
    public RemoteExecuteDialog(final Shell parentShell, final ServerExplorerFileStore workflow) {
        super(parentShell);
        m_workflow = workflow;
    }

    /** {@inheritDoc} */
    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Server Execution Options");
    }

    /**
     * Returns the checkbox state captured at OK, or true before that.
     */
    public boolean isResetBeforeExecution() {
        return m_resetBeforeExecution;
    }

    /**
     * Returns the discard checkbox state captured at OK, or false before that.
     */
    public boolean isRemoveAfterExecution() {
        return m_discardAfterExecution;
    }

    /**
     * Returns the name captured at OK; empty when the field was left blank.
     */
    public String getJobName() {
        return m_name;
    }

    /**
     * Lays out a white two-column header with a bold title, the execute icon and the error label.
     */
    private void createHeader(final Composite parent) {
        Composite header = new Composite(parent, SWT.FILL);

        Color white = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
        header.setBackground(white);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        header.setLayoutData(gridData);
        header.setLayout(new GridLayout(2, false));

        Label exec = new Label(header, SWT.NONE);
        exec.setBackground(white);
        exec.setText("Execute workflow on server");
        // Set the font - it's the default but in a larger bold font
        FontData[] fd = parent.getFont().getFontData();
        // Each FontData entry becomes bold and two points larger than the parent font.
        for (FontData f : fd) {
            f.setStyle(SWT.BOLD);
            f.setHeight(f.getHeight() + 2);
        }
        exec.setFont(new Font(parent.getDisplay(), fd));
        exec.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

        Label execIcon = new Label(header, SWT.NONE);
        execIcon.setBackground(white);
        execIcon.setImage(ImageRepository.getImage(SharedImages.Execute));
        // Grabbing the spare horizontal space pushes the icon to the right edge.
        execIcon.setLayoutData(new GridData(SWT.END, SWT.BEGINNING, true, true));

        // As the third child of the two-column grid, the error label wraps onto a new row below
        // the title.
        createError(header);
    }

    /** {@inheritDoc} */
    @Override
    protected Control createDialogArea(final Composite parent) {
        Composite overall = new Composite(parent, SWT.FILL);
        GridData fillBoth = new GridData(GridData.FILL_BOTH);
        overall.setLayoutData(fillBoth);
        overall.setLayout(new GridLayout(1, false));

        // The header comes first because it creates m_errMsg, which the validation in the standard
        // tab writes to.
        createHeader(overall);

        CTabFolder folder = new CTabFolder(overall, SWT.BORDER);
        createDefaultOptions(folder);

        createScheduleOptions(folder);

        // Opens on the standard options tab.
        folder.setSelection(0);

        // Empty label that acts as a spacer below the tabs.
        new Label(overall, SWT.NONE);
        return overall;
    }

    private void createScheduleOptions(final CTabFolder parent) {
        // The server's advanced-scheduling flag decides which options the panel offers.
        m_schedulePanel = new ScheduleComposite(parent, SWT.FILL,
            m_workflow.getServerFeatures().supportsAdvancedScheduling());
        CTabItem tab = new CTabItem(parent, SWT.NONE);
        tab.setText("Scheduling options");
        tab.setControl(m_schedulePanel);
    }

    /**
     * Builds the standard tab: the reset and discard checkboxes, the notification group and the
     * job name.
     */
    private void createDefaultOptions(final CTabFolder parent) {
        Composite optionPanel = new Composite(parent, SWT.FILL);
        CTabItem tab = new CTabItem(parent, SWT.NONE);
        tab.setText("Standard job options");
        tab.setControl(optionPanel);

        GridData fillBoth = new GridData(GridData.FILL_BOTH);
        optionPanel.setLayoutData(fillBoth);
        optionPanel.setLayout(new GridLayout(1, false));

        m_resetBeforeExecutionUI = new Button(optionPanel, SWT.CHECK);
        m_resetBeforeExecutionUI.setText("Reset before Execution");
        m_resetBeforeExecutionUI.setToolTipText("If checked the workflow is reset before it is executed");
        // Shows the default of true.
        m_resetBeforeExecutionUI.setSelection(m_resetBeforeExecution);

        m_discardAfterExecutionUI = new Button(optionPanel, SWT.CHECK);
        m_discardAfterExecutionUI.setText("Discard Workflow Job after Execution");
        m_discardAfterExecutionUI
            .setToolTipText("If not checked, an instance of the executed flow is kept on the server, until manually discarded");
        m_discardAfterExecutionUI.setSelection(m_discardAfterExecution);

        Group notifications = new Group(optionPanel, SWT.CHECK);
        notifications.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        notifications.setLayout(new GridLayout(1, true));
        notifications.setText("Notification Settings");

        // To receive a notification upon job completion.
        m_notifyUI = new Button(notifications, SWT.CHECK);
        m_notifyUI.setText("Notify upon completion");
        m_notifyUI.setToolTipText(
            "If this option is checked, an email notification is sent to the specified email addresses after the workflow is executed. "
                + "Multiple email addresses must be separated by comma.");

        m_notifyValueUI = new Text(notifications, SWT.BORDER);
        GridData textData = new GridData(SWT.FILL, SWT.NONE, true, false);
        textData.horizontalIndent = 20;
        m_notifyValueUI.setLayoutData(textData);
        // Each edit revalidates, shows the message and enables OK only for a valid text. The
        // setText calls in loadSchedule fire this too, and its closing toggleNotify sets the final
        // state.
        m_notifyValueUI.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(final ModifyEvent e) {
                String error = validateEmails(m_notifyValueUI.getText());
                m_errMsg.setText(error);
                getButton(Dialog.OK).setEnabled(error.isEmpty());
            }
        });
        m_notifyValueUI.setToolTipText("Please enter a comma separated list of notification email addresses.");

        // Initially disabled
        m_notifyValueUI.setEnabled(m_notify);
        m_notifyValueUI.setVisible(true);

        // Report format choices appear only for report workflows.
        if (m_workflow.fetchInfo().isReportWorkflow()) {
            m_reportFormatsGroup = new Group(notifications, SWT.NONE);
            RowLayout reportFormatGroupLayout = new RowLayout();
            reportFormatGroupLayout.wrap = true;
            m_reportFormatsGroup.setLayout(reportFormatGroupLayout);
            m_reportFormatsGroup.setText("Report formats to include");

            String[] availableReportFormats = m_workflow.getServerFeatures().supportedReportFormats();
            List<String> reportFormatList = Arrays.asList(availableReportFormats);
            // Adds one checkbox for each enum constant except CSV whose extension the server
            // lists, with PDF preselected. Buttons are keyed by enum name so okPressed can turn
            // them back with valueOf.
            for (RptOutputFormat format : RptOutputFormat.values()) {
                if (!RptOutputFormat.CSV.equals(format) && reportFormatList.contains(format.getExtension())) {
                    Button button = new Button(m_reportFormatsGroup, SWT.CHECK);
                    String extension = format.getExtension();
                    button.setText(extension);
                    button.setToolTipText("Include the report in " + extension + "-Format in the email.");
                    if (RptOutputFormat.PDF.equals(format)) {
                        button.setSelection(true);
                    }

                    // Disabled to match the notify state, like the text field.
                    button.setEnabled(m_notify);
                    m_reportFormatsUI.put(format.name(), button);
                }
            }
            m_reportFormatsGroup.setEnabled(m_notify);
        }

        // The notify checkbox drives the enabled state and validation through toggleNotify.
        m_notifyUI.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                toggleNotify();
            }
        });

        final Label l = new Label(optionPanel, SWT.NONE);
        l.setText("Custom job name (default: workflow name plus execution time)");
        m_nameUI = new Text(optionPanel, SWT.BORDER);
        m_nameUI.setToolTipText("Name of workflow job, leave empty for using the default name.");
        m_nameUI.setText("");
        GridData txt = new GridData(SWT.FILL, SWT.NONE, true, false);
        // A fixed height hint for the single-line name field.
        txt.heightHint = 15;
        m_nameUI.setLayoutData(txt);
    }

    /**
     * A red, wrapping label on white, starting empty.
     */
    protected void createError(final Composite parent) {
        m_errMsg = new Label(parent, SWT.LEFT | SWT.WRAP);
        m_errMsg.setLayoutData(new GridData(GridData.FILL_BOTH));
        m_errMsg.setText("");
        m_errMsg.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_RED));
        m_errMsg.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
    }

    private String validateEmails(final String emails) {
        if (emails.length() == 0) {
            return "Please provide a comma separated list of emails.";
        }

        // Split into comma separated list of email addresses
        List<String> email = new ArrayList<>();
        URL reportLocation = null;
        for (String mail : emails.split(",")) {
            mail = mail.trim();
            if(mail.startsWith("file://")) {
                if(!NotificationSettings.validatePath(mail)) {
                    return "Invalid report location URL specified.";
                }
                try {
                    reportLocation = new URL(mail);
                } catch (MalformedURLException e) {
                    // can't happen, we checked before
                }
            } else {
                Matcher matcher = EMAIL_PATTERN.matcher(mail);
                if (!matcher.matches()) {
                    return "Invalid notification emails.";
                }
                email.add(mail);
            }
        }
        // Reached only when every entry was accepted.
        m_notificationEmails = email.toArray(new String[0]);
        m_reportLocation = reportLocation;
        return "";
    }

    /**
     * @return the workflow to execute
     */
    public final ServerExplorerFileStore getWorkflow() {
        return m_workflow;
    }

    @Override
    protected boolean isResizable() {
        return false;
    }

    public boolean hasNotifications() {
        return m_notify;
    }

    public String[] getNotificationEmails() {
        // Returns an empty array whenever notification is off, whatever was parsed.
        return m_notify ? m_notificationEmails : new String[0];
    }

    public URL getReportLocation() {
        // Returns null when notification is off.
        return m_notify ? m_reportLocation : null;
    }

    public RptOutputFormat[] getReportFormats() {
        // Reads the set filled at OK, or an empty array when notification is off.
        return m_notify ? m_reportFormats.toArray(new RptOutputFormat[m_reportFormats.size()])
            : new RptOutputFormat[0];
    }

    public Optional<JobSchedule> getSchedule() {
        return m_schedule;
    }

    /**
     * Refills the widgets from a stored scheduled job. It throws IllegalArgumentException if the
     * store is not a scheduled flow, and needs createDialogArea to have run so the widgets exist.
     */
    public void loadSchedule(final ServerExplorerFileStore scheduledJob) {
        ServerExplorerFileInfo info = scheduledJob.fetchInfo();

        if (!info.isScheduledFlow()) {
            throw new IllegalArgumentException("The given file store is not a scheduled job: " + scheduledJob);
        }

        ExecutionInfo execInfo = info.getExecutionInfo();

        m_schedulePanel.loadSchedule(execInfo.getSchedule());
        m_resetBeforeExecutionUI.setSelection(execInfo.isReset());
        m_discardAfterExecutionUI.setSelection(execInfo.isDiscard());
        NotificationSettings ns = execInfo.getNotificationSettings();
        // Notification counts as on if there are stored e-mails or report file settings.
        if (ns.hasEmails() || ns.hasReportFileSettings()) {
            m_notifyUI.setSelection(true);

            String mails = String.join(",", ns.getEmails());
            m_notifyValueUI.setText(mails);

            // first deselect, then select the formats
            m_reportFormatsUI.values().stream().forEach((b) -> b.setSelection(false));
            // Stored formats are upper-cased to match the enum-name keys, so "pdf" selects the PDF
            // box; formats with no checkbox are ignored.
            Stream.of(ns.getReportFormats()).map(f -> f.toUpperCase())
                .filter(f -> m_reportFormatsUI.containsKey(f))
                .forEach(f -> m_reportFormatsUI.get(f).setSelection(true));

            if(ns.getReportLocation() != null) {
                // Appends the location after the addresses, with a comma only when there are
                // addresses, so validateEmails parses it back as the report location.
                m_notifyValueUI.setText(mails + (mails.isEmpty() ? "" : ",") + ns.getReportLocation());
            }
        }
        m_nameUI.setText(execInfo.getTargetName());
        // Brings m_notify, the enabled states, the error label and the OK button in line with the
        // loaded values.
        toggleNotify();
    }

    /** {@inheritDoc} */
    @Override
    protected void okPressed() {
        // Copies the widget state into the fields before the dialog closes, after which the
        // widgets are gone.
        m_schedule = m_schedulePanel.getSchedule();
        m_name = m_nameUI.getText();
        m_resetBeforeExecution = m_resetBeforeExecutionUI.getSelection();
        m_discardAfterExecution = m_discardAfterExecutionUI.getSelection();
        // The set is rebuilt from the checked boxes on each OK.
        m_reportFormats.clear();

        m_reportFormatsUI.entrySet().stream()
            .filter(e -> e.getValue().getSelection())
            .forEach(e -> m_reportFormats.add(ReportingConstants.RptOutputFormat.valueOf(e.getKey())));

        // Closes the dialog with the OK return code.
        super.okPressed();
    }

    /**
     * Reads the checkbox into m_notify, enables or disables the text field and the format boxes,
     * moves focus to the field, then revalidates.
     */
    private void toggleNotify() {
        m_notify = m_notifyUI.getSelection();
        m_notifyValueUI.setEnabled(m_notify);
        m_notifyValueUI.setFocus();

        if (m_reportFormatsGroup != null) {
            m_reportFormatsGroup.setEnabled(m_notify);
            for (Control c : m_reportFormatsGroup.getChildren()) {
                c.setEnabled(m_notify);
            }
        }

        String errors = validateEmails(m_notifyValueUI.getText());
        // With notification off, OK is always enabled and the error label is cleared; with it on
        // and an empty field, the "Please provide" message shows and OK is disabled.
        getButton(Dialog.OK).setEnabled(m_notify ? errors.isEmpty() : true);
        m_errMsg.setText(m_notify ? errors : "");
    }
}
