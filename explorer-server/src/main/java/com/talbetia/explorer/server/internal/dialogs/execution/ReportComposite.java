/*
 * Builds the report tab of a remote-execution dialog, where the user can choose to save a
 * workflow's report on the server with a file name, a target workflow group and one or more output
 * formats. The constructor learns whether the server supports the save-report action and whether
 * the store is hub content, then builds every widget disabled. Ticking the save checkbox runs
 * toggleSaveReport, which copies the state into m_saveReport, enables the inputs and validates
 * them. The loadReportSettings overloads prefill the widgets from an existing scheduled job.
 * getSaveReportAction and getSaveReportActionREST turn the widget state into an action object, or
 * return null when saving is off.
 */
package com.talbetia.explorer.server.internal.dialogs.execution;

import com.talbetia.enterprise.client.api.ExecutionInfo;
import com.talbetia.enterprise.client.api.NotificationSettings;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.Notifications;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions.SaveReportAction;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;
import com.talbetia.enterprise.server.rest.api.v4.schedule.ent.ScheduledJobInfo;
import com.talbetia.enterprise.utility.KnimeServerConstants;
import com.talbetia.explorer.server.ServerExplorerFileInfo;
import com.talbetia.explorer.server.ServerExplorerFileStore;
import com.talbetia.explorer.server.rest.RestServerExplorerFileStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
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
import org.knime.core.util.Version;
import org.knime.core.util.report.ReportingConstants.RptOutputFormat;
import org.knime.workbench.explorer.dialogs.SpaceResourceSelectionDialog;
import org.knime.workbench.explorer.dialogs.Validator;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileInfo;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;
import org.knime.workbench.explorer.view.ContentObject;

/**
 * Defines behaviour for the "Report" tab in the executeRemoteWorkflow dialog
 *
 */
public class ReportComposite extends Composite implements SelectionListener {

    /**
     * Report format extensions offered for REST based explorer file stores.
     */
    private static final String[] REST_EXPLORER_FORMATS = {"pdf", "html", "docx", "xlsx", "pptx"};

    /**
     * Holds the target workflow group path. It starts as "/" and every edit, including one made by
     * the destination dialog, re-runs validate.
     */
    private Text m_reportLocationUI;

    /**
     * Optional report file name. When it is left empty, the getters use the workflow's name
     * instead.
     */
    private Text m_reportNameUI;

    /** Whether a report is saved to the server. */
    private Button m_saveReportUI; // whether a report is saved to the server

    /**
     * Mirrors the save checkbox, but only toggleSaveReport updates it. validate and both getters
     * read this field rather than the checkbox, so code that sets the checkbox must call
     * toggleSaveReport afterwards.
     */
    private boolean m_saveReport; // whether a report is saved to the server

    /**
     * Parent of the format checkboxes. toggleSaveReport enables and disables this group together
     * with its children.
     */
    private Group m_saveReportFormatsGroup;

    /** SaveReportAction is supported. */
    private final boolean m_supportsAction; // saving report is supported

    /** The workflow. */
    private final RemoteExplorerFileStore m_workflow;

    /** The select destination button. */
    private Button m_selectDestinationUI;

    /** The option to append current time to the report name. */
    private Button m_appendCreatedAtTime;

    /** The option to overwrite the report on the same destination. */
    private Button m_overwrite;

    /** The selected formats for the save scheduled report action. */
    private final Map<RptOutputFormat, Button> m_reportFormatsUI =
        new EnumMap<>(RptOutputFormat.class);

    /** The dialog this composite belongs to */
    private RemoteExecuteDialog m_parentDialog;

    /**
     * True only for a REST store whose remote file system reports hub content. Hub jobs keep the
     * location and the report name apart, while other jobs store one combined path.
     */
    private final boolean m_isHub;

    /** Create the dialog elements.
     * @param parent the parent panel
     * @param style the style
     * @param workflow the workflow
     * @param remoteExecuteDialog callback
     */
    public ReportComposite(final Composite parent, final int style,
        final RemoteExplorerFileStore workflow, final RemoteExecuteDialog remoteExecuteDialog) {
        // The fields are assigned before createReportOptions runs, because building the widgets
        // reads m_workflow and m_supportsAction.
        super(parent, style);
        m_parentDialog = remoteExecuteDialog;
        m_workflow = workflow;

        // Any store that is not a REST store is cast to ServerExplorerFileStore, so the
        // constructor only works for these two kinds of store; any other RemoteExplorerFileStore
        // fails with a ClassCastException.
        m_supportsAction = (m_workflow instanceof RestServerExplorerFileStore)
            ? ((RestServerExplorerFileStore) m_workflow).getServerFeatures().supportsSaveReportAction()
            : ((ServerExplorerFileStore)m_workflow).getServerFeatures().supportsSaveReportAction();

        GridLayout layout = new GridLayout(1, false);
        setLayout(layout);
        m_isHub = m_workflow instanceof RestServerExplorerFileStore &&
            ((RestServerExplorerFileStore)m_workflow).getRemoteFileSystem().isHubServerContent();

        // create the option segment
        createReportOptions(this);
    }

    /**
     * Create the report options segment
     * @param parent the parent
     */
    private void createReportOptions(final Composite parent) {

        // Every widget below goes into this panel, so disablePanel can grey out the whole tab and
        // append its explanatory label to it.
        Composite optionPanel = new Composite(parent, SWT.FILL);
        optionPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.horizontalSpacing = 0;
        optionPanel.setLayout(gridLayout);

        // Set when the tab cannot be used at all, either because the server is too old or because
        // the workflow has no report. It then keeps the save checkbox from ever being enabled.
        boolean disabled = false;

        // The server version is only looked up on this path, to show it in the message. REST
        // stores ask their authenticator's server information for it, while other stores ask their
        // server features.
        if (!m_supportsAction) {
            // the server does not support the save report action
            Version serverVersion = m_workflow instanceof RestServerExplorerFileStore
                    ? ((RestServerExplorerFileStore)m_workflow).getRemoteFileSystem()
                    .getAuthenticator().getServerInformation().getVersion()
                    : ((ServerExplorerFileStore)m_workflow).getServerFeatures()
                    .serverVersion();
            String message = new StringBuilder()
                    .append("This feature requires KNIME Server ")
                    .append(KnimeServerConstants.VERSION_49)
                    .append(" or higher. Current version is ")
                    .append(serverVersion)
                    .append(" ").toString();
            // The label is added before the save checkbox is created, so the reason appears at the
            // top of the panel.
            disablePanel(optionPanel, message);
            disabled = true;

        } else if (!m_workflow.fetchInfo().isReportWorkflow()) {
            // This check only runs when the action is supported, so at most one of the two
            // messages is ever shown.
            disablePanel(optionPanel, "The selected wokflow does not contain a report!");
            disabled = true;
        }

        // Every input below starts disabled, and only this checkbox can enable them, through
        // toggleSaveReport.
        m_saveReportUI = new Button(optionPanel, SWT.CHECK);
        m_saveReportUI.setText("Save report on server");
        m_saveReportUI.setEnabled(!disabled);

        Composite overall = new Composite(optionPanel, SWT.FILL);
        overall.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        gridLayout = new GridLayout();
        overall.setLayout(gridLayout);

        // name segment
        Group reportFileName = new Group(overall, SWT.CHECK);
        reportFileName.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        reportFileName.setLayout(new GridLayout(1, true));
        reportFileName.setText("Custom report file name (default: workflow name)");

        GridData txt = new GridData(SWT.FILL, SWT.NONE, true, false);
        m_reportNameUI = new Text(reportFileName, SWT.BORDER);
        m_reportNameUI.setToolTipText("The custom name of the report file. If the field is empty the workflow name "
            + "will be used");
        m_reportNameUI.setText("");
        // Gives the name field a fixed text height, matching the location field.
        txt.heightHint = 15;
        m_reportNameUI.setLayoutData(txt);
        m_reportNameUI.setEnabled(false);

        // Together with m_overwrite this forms a radio pair, so exactly one of the two is
        // selected. Appending the time is the default, and setData always selects the opposite of
        // appendTime on the overwrite button.
        m_appendCreatedAtTime = new Button(reportFileName, SWT.RADIO);
        m_appendCreatedAtTime.setText("Append \"Created At\" time");
        m_appendCreatedAtTime.setSelection(true);
        m_appendCreatedAtTime.setEnabled(false);

        m_overwrite = new Button(reportFileName, SWT.RADIO);
        m_overwrite.setText("Overwrite");
        m_overwrite.setEnabled(false);

        // Report location segment
        createReportLocationComposite(overall);

        // Report formats segment
        m_saveReportFormatsGroup = new Group(overall, SWT.NONE);
        // A RowLayout places the format checkboxes side by side and wraps them onto further lines
        // when needed.
        RowLayout reportFormatGroupLayout = new RowLayout();
        m_saveReportFormatsGroup.setLayout(reportFormatGroupLayout);
        m_saveReportFormatsGroup.setText("Report formats to save");

        //get the available report formats from the server.
        String[] availableReportFormats = m_workflow instanceof ServerExplorerFileStore
                ? ( (ServerExplorerFileStore) m_workflow).getServerFeatures()
                        .supportedReportFormats()
                : REST_EXPLORER_FORMATS;
        // Offered formats are matched against this list by file extension, not by enum name.
        List<String> reportFormatList = Arrays.asList(availableReportFormats);
        List<RptOutputFormat> allReportFormats =
            new ArrayList<>(Arrays.asList(RptOutputFormat.values()));
        // Sorts the formats by enum name, ignoring case, and then moves PDF to the front if it is
        // present. For example, with formats named XLSX, HTML and PDF, the sort gives HTML, PDF,
        // XLSX and the move gives PDF, HTML, XLSX, which is the order the checkboxes appear in.
        Collections.sort(allReportFormats, (a, b) -> a.name().compareToIgnoreCase(b.name()));
        if(allReportFormats.remove(RptOutputFormat.PDF)) {
            allReportFormats.add(0, RptOutputFormat.PDF);
        }

        for(RptOutputFormat format: allReportFormats) {
            if(RptOutputFormat.CSV.equals(format)) {
                //we don't support Reports that are CSVs.
                continue;
            }
            // A format gets a checkbox only when the server, or the fixed REST list, offers its
            // extension. m_reportFormatsUI therefore holds only the offered formats, and setData
            // silently drops any other format.
            if(reportFormatList.contains(format.getExtension())) {
                Button button = new Button(m_saveReportFormatsGroup, SWT.CHECK);
                String extension = format.getExtension();
                button.setText(extension);
                button.setToolTipText("Include the report in " + extension + "-Format in the email.");
                // PDF is preselected, so the format check in validate passes as soon as saving is
                // switched on.
                if (RptOutputFormat.PDF.equals(format)) {
                    button.setSelection(true);
                }
                // Starts disabled like the rest of the inputs. toggleSaveReport enables each child
                // of the group individually.
                button.setEnabled(false);
                // Changing a format re-checks the rule that at least one format must be chosen.
                button.addSelectionListener(new SelectionListener() {

                    @Override
                    public void widgetSelected(final SelectionEvent e) {
                        validate();
                    }

                    @Override
                    public void widgetDefaultSelected(final SelectionEvent e) {
                        validate();
                    }
                });
                // The EnumMap iterates in enum declaration order, so the getters list the chosen
                // formats in that order and not in the on-screen order.
                m_reportFormatsUI.put(format, button);
            }
        }
        // The group is enabled here, but each checkbox inside it stays disabled until
        // toggleSaveReport runs.
        m_saveReportFormatsGroup.setEnabled(true);

        m_saveReportUI.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(final SelectionEvent e) {
                toggleSaveReport();
            }
        });

        // The destination dialog only offers the workflow's own mount point. Its validator accepts
        // only writable workflow groups.
        m_selectDestinationUI.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {

                DestinationSelectionDialog dialog =
                        new DestinationSelectionDialog(Display.getDefault().getActiveShell(),
                            new String[] {m_workflow.getMountID()}, null);
                // If the dialog is cancelled, the location field keeps its current text.
                if (!(dialog.open() == Window.OK)) {
                    return; // cancelled
                }
                // on ok:
                m_reportLocationUI.setText(dialog.getSelection().getFullName());

            }
        });
    }

    /**
     * Disables the panel and adds a wrapping label that shows the message in an 8-point italic
     * version of the label's current font.
     */
    private static void disablePanel(Composite optionPanel, String message) {
        optionPanel.setEnabled(false);
        GridData gridData = new GridData(SWT.LEFT, SWT.NONE, true, false);
        gridData.horizontalIndent=5;
        Label disableLabelUI = new Label( optionPanel, SWT.WRAP);
        disableLabelUI.setEnabled(false);
        FontDescriptor italicDescriptor = FontDescriptor.createFrom(disableLabelUI.getFont()).setHeight(8)
            .setStyle(SWT.ITALIC);
        Font italicFont = italicDescriptor.createFont(disableLabelUI.getDisplay());
        disableLabelUI.setFont(italicFont);
        disableLabelUI.setText(message);
        disableLabelUI.setLayoutData(gridData);
    }

    /** create the report location segment.
     * @param overall the parent
     */
    private void createReportLocationComposite(final Composite overall) {
        // Holds one row with the location text field and the "Select destination" button, laid out
        // as two columns.
        Group reportLocation = new Group(overall, SWT.CHECK);
        reportLocation.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        reportLocation.setLayout(new GridLayout(1,true));
        reportLocation.setText("Report location");

        // Location
        Composite composite = new Composite(reportLocation, SWT.NONE);
        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.verticalSpacing = 0;
        gridLayout.horizontalSpacing = 0;
        composite.setLayout(gridLayout);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        GridData gridData = new GridData(SWT.FILL, SWT.NONE, true, false);
        gridData.heightHint = 15;

        // The location is typed as a plain path string. validate resolves this string through the
        // workflow's content provider to check that it is an existing workflow group.
        m_reportLocationUI = new Text(composite, SWT.BORDER);
        m_reportLocationUI.setToolTipText("The workflow group on the server where the report gets saved to.");
        m_reportLocationUI.setText("/");

        m_reportLocationUI.setLayoutData(gridData);
        m_reportLocationUI.setEnabled(false);

        m_reportLocationUI.addModifyListener(e -> validate());
        // Select Destination
        gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        gridData.heightHint = 15;

        // Disabled until saving is switched on. Its click handler is attached in
        // createReportOptions, after this method has returned.
        m_selectDestinationUI = new Button(composite, SWT.PUSH);
        m_selectDestinationUI.setText("Select destination");
        gridData = new GridData(SWT.FILL, SWT.FILL, false, true);
        gridData.heightHint = 15;
        m_selectDestinationUI.setLayoutData(gridData);
        m_selectDestinationUI.setEnabled(false);
    }

    /**
     * Validates the current input.
     */
    private void validate() {
        // The checks run in a fixed order, so a bad location message hides a missing format
        // message. For example, with location "/x" not being a group and no format ticked, only
        // the location error is shown. When saving is off, the error is always cleared.
        if (m_saveReport && !isWorkflowGroup(m_reportLocationUI.getText())) {
            m_parentDialog.setReportErrorMessage("The report location is not an existing workflow group.");
        } else if (m_saveReport && m_reportFormatsUI.values().stream()
            .noneMatch(Button::getSelection)) {
            m_parentDialog.setReportErrorMessage("Choose at least one single report format.");
        } else {
            // An empty message clears any earlier report error in the parent dialog.
            m_parentDialog.setReportErrorMessage("");
        }
        // Lets the parent dialog re-evaluate its OK button after each change of the report error
        // message.
        m_parentDialog.toggleOKButton();
    }

    /**
     * Toggles the Save Report segment
     */
    private void toggleSaveReport() {
        // This is the only place m_saveReport is set from the checkbox, so the enablement, the
        // getters and validate all follow the checkbox only after this call.
        m_saveReport = m_saveReportUI.getSelection();
        m_reportLocationUI.setEnabled(m_saveReport);
        m_selectDestinationUI.setEnabled(m_saveReport);
        m_saveReportFormatsGroup.setEnabled(m_saveReport);
        m_reportNameUI.setEnabled(m_saveReport);
        m_appendCreatedAtTime.setEnabled(m_saveReport);
        m_overwrite.setEnabled(m_saveReport);
        // Each format checkbox was disabled one by one when it was created, so enabling the group
        // alone is not enough.
        for (Control c : m_saveReportFormatsGroup.getChildren()) {
            c.setEnabled(m_saveReport);
        }
        // Validation runs last, so its message reflects the new save state. Callers that want a
        // different message must set it after this call.
        validate();
    }

    /** Auto fill fields if an existing scheduledJob is selected and the save report Action exists.
     * @param scheduledJob the job
     * @throws IllegalArgumentException */
    void loadReportSettings(final RestServerExplorerFileStore scheduledJob) {
        // Returns early when the server lacks the action, so the widgets keep their defaults.
        if (!m_supportsAction) {
            return; //saving the report is not supported
        }
        // Only scheduled jobs are accepted; any other item throws IllegalArgumentException. A
        // failure to fetch the job is rethrown as IllegalArgumentException, wrapping the
        // CoreException.
        if (scheduledJob.fetchInfo().isScheduledFlow()) {
            ScheduledJobInfo execInfo;
            try {
                execInfo = scheduledJob.getScheduledJob();
            } catch (CoreException e) {
                throw new IllegalArgumentException("Error occurred while retrieving scheduled job: " + scheduledJob, e);
            }
            Notifications notifications = execInfo.getNotifications();
            // Clears every format first, because setData only ticks formats and never unticks
            // them.
            m_reportFormatsUI.values().stream().forEach(b -> b.setSelection(false));
            // An action list takes priority over the notification settings. If the list exists but
            // holds no SaveReportAction, the widgets are left with no format ticked.
            if (execInfo.getActions().isPresent()) {
                Optional<SaveReportAction> optionalAction = execInfo.getActions().get().stream()
                    .filter(e -> e instanceof SaveReportAction)
                    .map(e -> ((SaveReportAction) e)).findAny();

                if (optionalAction.isPresent()) {
                    // a reportAction.
                    SaveReportAction saveReportAction = optionalAction.get();
                    if (m_isHub) {
                        // On hub content, a location starting with "*" is treated as a repository
                        // item id and resolved to its path. If it cannot be resolved, the raw id
                        // is kept. A missing report name becomes an empty field, which the getters
                        // then replace with the workflow name.
                        String location = saveReportAction.getLocation().startsWith("*")
                                ? scheduledJob.getRemoteFileSystem()
                                    .getRepositoryItemById(saveReportAction.getLocation())
                                    .map(RepositoryItem::getPath).orElse(saveReportAction.getLocation())
                                : saveReportAction.getLocation();
                        setData(true, saveReportAction.getReportName().orElse(""), saveReportAction.isAppendTimeStamp(),
                            location,
                            saveReportAction.getReportFormats());
                    } else {
                        // Other servers store the folder and the file name as one path. For
                        // example, "/reports/sales" becomes the name "sales" and the location
                        // "/reports/".
                        setData(true, getLastPathPart(saveReportAction.getLocation()),
                            saveReportAction.isAppendTimeStamp(),
                            getParentPath(saveReportAction.getLocation()), saveReportAction.getReportFormats());
                    }
                    // Syncs m_saveReport with the checkbox that setData just ticked, enables the
                    // inputs and validates them.
                    toggleSaveReport();
                } //else there is no SaveReportAction
            } else if(notifications != null && notifications.getLocalReportLocation() != null) {
                // the old report location.
                m_saveReportUI.setSelection(true);
                // Older jobs keep a report location inside their notifications. These settings are
                // loaded with time appending switched on.
                String location = notifications.getLocalReportLocation().toString();
                setData(true, getLastPathPart(location), true, getParentPath(location),
                        notifications.getReportFormats());
                toggleSaveReport();
                // This runs after toggleSaveReport so that its warning replaces whatever validate
                // reported, and the user is asked to pick a new location.
                setOldReportLocationMessage();
            }
        } else {
            throw new IllegalArgumentException("The selected item is not a scheduled job: " + scheduledJob);
        }
    }

    /** Auto fill fields if an existing scheduledJob is selected and the save report Action exists.
     * @param scheduledJob the JobInfo */
    @SuppressWarnings("deprecation")
    void loadReportSettings(final ServerExplorerFileStore scheduledJob) {
        // This overload does not check that the item is a scheduled job. It reads the execution
        // info straight from the file info.
        if (!m_supportsAction) {
            return; //saving the report is not supported
        }
        ServerExplorerFileInfo info = scheduledJob.fetchInfo();
        ExecutionInfo execInfo = info.getExecutionInfo();
        NotificationSettings notifications = execInfo.getNotificationSettings();
        // Clears every format first, for the same reason as in the REST overload.
        m_reportFormatsUI.values().stream().forEach(b -> b.setSelection(false));

        if (execInfo.getActions().isPresent()) {
            Optional<com.talbetia.enterprise.client.api.jobactions.SaveReportAction> optionalAction =
                    execInfo.getActions().get().stream()
                    .filter(e -> e instanceof com.talbetia.enterprise.client.api.jobactions.SaveReportAction)
                    .map(e -> (com.talbetia.enterprise.client.api.jobactions.SaveReportAction) e).findAny();

            // An action list that holds no SaveReportAction leaves every widget, except the
            // cleared formats, unchanged.
            if (!optionalAction.isPresent()) {
                //the saveReportAction does not exists.
                return;
            }
            // a reportAction.
            com.talbetia.enterprise.client.api.jobactions.SaveReportAction saveReportAction = optionalAction.get();
            // The combined path is split into name and folder. For example, "/a/b/rep" gives the
            // name "rep" and the location "/a/b/".
            setData(true, getLastPathPart(saveReportAction.getLocation()), saveReportAction.isAppendTimeStamp(),
                    getParentPath(saveReportAction.getLocation()), saveReportAction.getReportFormats());
            toggleSaveReport();
        } else if(notifications != null && notifications.getReportLocation() != null) {
            //the old ReportLocation
            m_saveReportUI.setSelection(true);
            String location = notifications.getReportLocation().toString();
            // The notification settings hold the formats as enum constant names. Enum.valueOf
            // throws IllegalArgumentException for any name that is not an RptOutputFormat
            // constant.
            List<RptOutputFormat> formats = Stream.of(notifications.getReportFormats())
                    .map(RptOutputFormat::valueOf).collect(Collectors.toList());

            setData(true, getLastPathPart(location), true, getParentPath(location), formats);
            toggleSaveReport();
            // Called after toggleSaveReport so this warning is the message left showing.
            setOldReportLocationMessage();
        }
    }

    /**
     * Sets the data in the {@link #m_reportLocationUI}, the {@link #m_reportNameUI}, the {@link #m_appendCreatedAtTime}
     * button, the {@link #m_saveReportUI} button and all buttons in the {@link #m_reportFormatsUI}.
     *
     * @param saveReport true if a report should be saved with the report options.
     * @param name the name of the report file.
     * @param appendTime true if the "creationAt" time is appended.
     * @param location the location where to save the report to.
     * @param formats the formats to create the report.
     */
    private void setData(final boolean saveReport, final String name, final boolean appendTime, final String location,
            final Collection<RptOutputFormat> formats) {
        // Only ticks the given formats that have a checkbox, and leaves the others as they are, so
        // callers clear the checkboxes first. It does not update m_saveReport; callers follow up
        // with toggleSaveReport.
        m_saveReportUI.setSelection(saveReport);
        m_reportNameUI.setText(name);
        m_appendCreatedAtTime.setSelection(appendTime);
        m_overwrite.setSelection(!appendTime);
        m_reportLocationUI.setText(location);
        formats.stream()
                .filter(m_reportFormatsUI::containsKey)
                .forEach(f -> m_reportFormatsUI.get(f).setSelection(true));

    }

    /**
     * Sets the message, the report location is from an old probably invalid location.
     */
    private void setOldReportLocationMessage() {
        // Replaces the report error with a prompt to choose a new location, then updates the OK
        // button.
        m_parentDialog.setReportErrorMessage("An old invalid report location was found. Please select a new one.");
        m_parentDialog.toggleOKButton();
    }

    /**
     * @return taken from the UI elements of this report settings
     */
    @SuppressWarnings({"deprecation"})
    com.talbetia.enterprise.client.api.jobactions.SaveReportAction getSaveReportAction() {
        // Returns null when saving is off or the server lacks the action, so callers must handle
        // null.
        if (m_saveReport && m_supportsAction) { // null if no save report has been selected
            List<RptOutputFormat> reportFormats =
                    m_reportFormatsUI.entrySet().stream().filter(e -> e.getValue().getSelection())
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());

            // Joins the folder and the name, falling back to the workflow name for an empty name.
            // For example, "/reports" and "Sales" give "/reports/Sales", and "/" with an empty
            // name and workflow "Flow" gives "/Flow".
            String location =
                    appendToPath(m_reportLocationUI.getText(),
                            m_reportNameUI.getText().isEmpty() ? m_workflow.getName() : m_reportNameUI.getText());
            // The first argument is always null here. The formats follow enum declaration order,
            // and the boolean is the state of the append-time radio button.
            return new com.talbetia.enterprise.client.api.jobactions.SaveReportAction(null,
                location, reportFormats,
                m_appendCreatedAtTime.getSelection());
        }
        return null;
    }

    /**
     * @return taken from the UI elements of this report settings
     */
    SaveReportAction getSaveReportActionREST() {
        // Same guard as the non-REST getter, so this method also returns null when saving is off.
        if (m_saveReport && m_supportsAction) { // null if no save report has been selected
            List<RptOutputFormat> reportFormats = m_reportFormatsUI.entrySet().stream()
                    .filter(e -> e.getValue().getSelection())
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
            // Hub actions get the location and the name as separate arguments. StringUtils.isEmpty
            // also treats a null name as empty and falls back to the workflow name.
            if(m_isHub) {
                return new SaveReportAction(null,
                        m_reportLocationUI.getText(),
                        reportFormats,
                        m_appendCreatedAtTime.getSelection(),
                        StringUtils.isEmpty(m_reportNameUI.getText()) ? m_workflow.getName() : m_reportNameUI.getText());
            } else {
                // Other REST servers get one combined path, built exactly as in
                // getSaveReportAction.
                String location =
                        appendToPath(m_reportLocationUI.getText(),
                                m_reportNameUI.getText().isEmpty() ? m_workflow.getName() : m_reportNameUI.getText());
                return new SaveReportAction(null, location, reportFormats,
                    m_appendCreatedAtTime.getSelection());
            }
        }
        return null;
    }

    /**
     * Destination Selection Dialog
     */
    static final class DestinationSelectionDialog extends SpaceResourceSelectionDialog {

        /**
         * A resource picker whose validator allows only writable workflow groups as a choice.
         */
        public DestinationSelectionDialog(final Shell parentShell, final String[] mountIDs,
            final ContentObject initialSelection) {

            super(parentShell, mountIDs, initialSelection);
            setValidator(new Validator() {
                @Override
                public String validateSelectionValue(final AbstractExplorerFileStore sel, final String currentName) {
                    // Checks the kind first, so permissions are only looked up for workflow
                    // groups. Returning null means the selection is valid.
                    if (!AbstractExplorerFileStore.isWorkflowGroup(sel)) {
                        return "The destination must be a workflow group.";
                    }
                    AbstractExplorerFileInfo selGroupInfo = sel.fetchInfo();
                    if (!selGroupInfo.isModifiable()) {
                        return "Cannot write to selected destination group: No write permissions.";
                    }
                    return null;
                }

            });

            setTitle("Destination");
            setHeader("Save report to...");
            setDescription("Select the destination workflow group.");
        }

        /**
         * Returns the same value as getSelection.
         */
        AbstractExplorerFileStore getSelectedDestination() {
            return getSelection();
        }
    }

    /**
     * Does nothing. All selection handling is done by listeners added to the individual widgets.
     */
    @Override
    public void widgetSelected(final SelectionEvent e) {
        // Do nothing
    }

    @Override
    public void widgetDefaultSelected(final SelectionEvent e) {
        // Do nothing
    }

    /**
     * Helper method to determine if a path is a workflow group.
     *
     * @param path the path to the workflow group
     * @return true if the path is a {@link RemoteExplorerFileInfo#isWorkflowGroup()}.
     */
    private boolean isWorkflowGroup(final String path) {
        // Resolves the typed path against the workflow's own content provider and asks whether it
        // names a workflow group.
        return m_workflow.getContentProvider().getFileStore(path).fetchInfo().isWorkflowGroup();
    }

    /**
     * Returns the text after the last '/'. For example, "/a/b/c" gives "c", and "/a/" gives an
     * empty string.
     */
    private static String getLastPathPart(final String path) {
        int index = path.lastIndexOf('/');
        // A path with no '/' is returned whole as the name, while an empty path gives null.
        if (index >= 0) {
            return path.substring(index + 1);
        }
        // no separator: the whole non-empty path is the name
        return !path.isEmpty() ? path : null;
    }

    /**
     * Keeps everything up to and including the last '/', for example "/a/b/c" gives "/a/b/". A
     * path with no '/' gives null.
     */
    private static String getParentPath(final String path) {
        int index = path.lastIndexOf('/');
        if (index >= 0) {
            return path.substring(0, index+1);
        }
        return null;
    }

    /**
     * Adds a '/' only when the path does not already end with one. For example, "/x" and "r" give
     * "/x/r", while "/" and "r" give "/r".
     */
    private static String appendToPath(String path, String child) {
        return path.endsWith("/") ? (path+child) : (path+"/"+child);
    }
}
