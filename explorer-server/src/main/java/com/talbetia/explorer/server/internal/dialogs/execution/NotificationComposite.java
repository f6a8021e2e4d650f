package com.talbetia.explorer.server.internal.dialogs.execution;

import static com.talbetia.explorer.server.internal.dialogs.execution.NotificationTable.NotificationColumns.EMAIL;

import com.talbetia.enterprise.client.api.ExecutionInfo;
import com.talbetia.enterprise.client.api.NotificationSettings;
import com.talbetia.enterprise.client.api.jobactions.SendMailAction;
import com.talbetia.enterprise.client.api.jobactions.SendMailAction.MailActionBuilder;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.Notifications;
import com.talbetia.enterprise.server.rest.api.v4.schedule.ent.ScheduledJobInfo;
import com.talbetia.enterprise.utility.KnimeServerConstants;
import com.talbetia.explorer.server.ServerExplorerFileInfo;
import com.talbetia.explorer.server.ServerExplorerFileStore;
import com.talbetia.explorer.server.internal.dialogs.execution.NotificationTable.NotificationEntry;
import com.talbetia.explorer.server.internal.dialogs.execution.NotificationTable.TableContentProvider;
import com.talbetia.explorer.server.rest.RestServerExplorerFileStore;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.FontDescriptor;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.knime.core.util.Version;
import org.knime.core.util.report.ReportingConstants.RptOutputFormat;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;

/**
 * A wrapper composite for all the settings widgets in the 'Notification' tab.
 */
public class NotificationComposite extends Composite implements SelectionListener {

    /** Report formats offered for workflows on a REST server. */
    private static final String[] REST_EXPLORER_FORMATS = {"pdf", "html", "docx", "xlsx", "pptx"};

    /**
     * Regex for splitting the different mails in the table<br />
     * Splits at commas, semicolons and newLines
     */
    static final String SPLIT_MAILS_REGEX = "\\s*[,;\\r\\n]+\\s*";

    /** Whether or not the server supports the new SendMailAction feature. */
    private final boolean m_supportsSendMailAction;

    private Button m_notifyUI;

    private NotificationTable m_notifyTable;

    private Button m_clearTableUI;

    private Button m_appendNodeMessagesUI;

    private Button m_notifyOnDiscardUI;

    private final Map<String, Button> m_reportFormatsUI = new HashMap<>();

    private Group m_reportFormatsGroupUI;

    private boolean m_notify;

    private final RemoteExplorerFileStore m_workflow;

    private final Version m_serverVersion;

    /** Whether the server supports the SaveReportAction */
    private final boolean m_supportsReportAction;

    /**
     * Creates a new notification tab which displays all the notification settings.
     *
     * @param parent The parent composite.
     * @param style SWT constant for styling
     * @param workflow The workflow relevant to the current settings.
     */
    public NotificationComposite(final Composite parent, final int style, final RemoteExplorerFileStore workflow) {
        super(parent, style);
        m_workflow = workflow;
        // REST and plain server stores expose version and features through different objects; any
        // other store type fails the cast with ClassCastException.
        m_serverVersion = workflow instanceof RestServerExplorerFileStore
            ? ((RestServerExplorerFileStore)workflow).getRemoteFileSystem()
                .getAuthenticator().getServerInformation().getVersion()
            : ((ServerExplorerFileStore)workflow).getServerFeatures().serverVersion();
        m_supportsSendMailAction = workflow instanceof RestServerExplorerFileStore
            ? ((RestServerExplorerFileStore)workflow).getServerFeatures().supportsSendMailAction()
            : ((ServerExplorerFileStore)workflow).getServerFeatures().supportsSendMailAction();
        m_supportsReportAction = m_workflow instanceof RestServerExplorerFileStore
            ? ((RestServerExplorerFileStore)m_workflow).getServerFeatures().supportsSaveReportAction()
            : ((ServerExplorerFileStore)m_workflow).getServerFeatures().supportsSaveReportAction();

        GridLayout layout = new GridLayout(1, false);
        this.setLayout(layout);
        createNotificationOptions(this);
    }

    private void createNotificationOptions(final Composite parent) {
        m_notifyUI = new Button(parent, SWT.CHECK);
        m_notifyUI.setText("Notify upon completion");
        m_notifyUI.setToolTipText("If this option is checked, an email notification is "
            + "sent to the specified email addresses after the workflow is executed. "
            + "Multiple email addresses must be separated by comma or semicolon.");

        createNotificationPanel(parent);

        m_appendNodeMessagesUI = new Button(parent, SWT.CHECK);
        m_appendNodeMessagesUI.setText("Append node messages to notifications");
        m_appendNodeMessagesUI.setEnabled(false);
        // Selected without SendMailAction support because the old server behaviour always appends
        // node messages; the box stays disabled there.
        m_appendNodeMessagesUI.setSelection(!m_supportsSendMailAction); // select by default without SendMailAction support

        m_notifyOnDiscardUI = new Button(parent, SWT.CHECK);
        m_notifyOnDiscardUI.setText("Notify if job is discarded due to inactivity");
        m_notifyOnDiscardUI.setEnabled(false);
        // Selected without SendMailAction support because the old server behaviour always notifies
        // on discard; the box stays disabled there.
        m_notifyOnDiscardUI.setSelection(!m_supportsSendMailAction); // select by default without SendMailAction support

        // The format group is only created for report workflows; elsewhere m_reportFormatsGroupUI
        // stays null and m_reportFormatsUI stays empty.
        if (m_workflow.fetchInfo().isReportWorkflow()) {// only valid for reports
            m_reportFormatsGroupUI = new Group(parent, SWT.NONE);
            RowLayout reportFormatGroupLayout = new RowLayout();
            reportFormatGroupLayout.wrap = true;
            m_reportFormatsGroupUI.setLayout(reportFormatGroupLayout);
            m_reportFormatsGroupUI.setText("Report formats to attach");

            // Plain server stores ask the server for formats; REST stores use the fixed
            // REST_EXPLORER_FORMATS list.
            String[] availableReportFormats = m_workflow instanceof ServerExplorerFileStore
                ? ((ServerExplorerFileStore)m_workflow).getServerFeatures().supportedReportFormats()
                : REST_EXPLORER_FORMATS;
            List<String> reportFormatList = Arrays.asList(availableReportFormats);
            // Formats are sorted by name ignoring case, then PDF is moved to the front, so
            // checkboxes appear as PDF first and the rest alphabetically.
            List<RptOutputFormat> allReportFormats = new ArrayList<>(Arrays.asList(RptOutputFormat.values()));
            Collections.sort(allReportFormats, (a, b) -> a.name().compareToIgnoreCase(b.name())); // sort alphabetically
            if (allReportFormats.remove(RptOutputFormat.PDF)) {
                allReportFormats.add(0, RptOutputFormat.PDF); // always put pdf at the front
            }

            for (RptOutputFormat format : allReportFormats) {
                // CSV is never offered, and a format only gets a checkbox if its extension is in
                // the list the server supports.
                if (!RptOutputFormat.CSV.equals(format) && reportFormatList.contains(format.getExtension())) {
                    final Button button = new Button(m_reportFormatsGroupUI, SWT.CHECK);
                    final String extension = format.getExtension();
                    button.setText(extension);
                    button.setToolTipText(new StringBuilder("Include the report in ").append(extension)
                        .append("-Format in the email.").toString());
                    if (RptOutputFormat.PDF.equals(format)) {
                        button.setSelection(true); // PDF is always selected by default
                    }
                    // m_notify is still false while the dialog is built, so the boxes start
                    // disabled until toggleNotify runs.
                    button.setEnabled(m_notify);
                    // Keyed by enum name, which extractReportFormats turns back with
                    // RptOutputFormat.valueOf and the loaders match by upper-casing.
                    m_reportFormatsUI.put(format.name(), button);
                }
            }
            m_reportFormatsGroupUI.setEnabled(m_notify);
        }

        // add listeners

        // Clear table and validate --> Reset fields
        m_clearTableUI.addSelectionListener(new SelectionAdapter() {
            /** resets entries in the table. */
            @Override
            public void widgetSelected(final SelectionEvent e) {
                final TableContentProvider tableProv = m_notifyTable.getContentProvider();
                tableProv.removeAllEntries();
                // Validation runs after clearing so the table state matches the now empty content.
                tableProv.validate();
            }
        });
        m_notifyUI.addSelectionListener(new SelectionAdapter() {
            /**
             * Enables or disables all notify-related ui components
             */
            @Override
            public void widgetSelected(final SelectionEvent e) {
                toggleNotify();
            }
        });
        m_appendNodeMessagesUI.addSelectionListener(new SelectionAdapter() {
            /**
             * If this appendNodeMessages has been selected the notification email(s) will be enhanced by any messages
             * from nodes in the workflow.
             */
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // nothing to do here - getter method will read the value when the job is submitted.
            }
        });
        m_notifyOnDiscardUI.addSelectionListener(new SelectionAdapter() {
            /**
             * If this notifyOnDiscard has been selected a email message is send when the job has been discarded due to
             * inactivity.
             */
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // nothing to do here - getter method will read the value when the job is submitted.
            }
        });
    }

    private void createNotificationPanel(final Composite parent) {
        final Composite overall = new Composite(parent, SWT.FILL);
        overall.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        overall.setLayout(new GridLayout());
        final Composite tableComp = new Composite(overall, SWT.FILL);
        tableComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        m_notifyTable = new NotificationTable(tableComp,
            SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL, this);

        // button and version info composite
        Composite composite = new Composite(overall, SWT.NONE);
        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.verticalSpacing = 0;
        gridLayout.horizontalSpacing = 0;
        composite.setLayout(gridLayout);

        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        gridData.heightHint = 30;
        composite.setLayoutData(gridData);

        // The version hint is only shown when the server lacks SendMailAction support.
        if (!m_supportsSendMailAction) { // only print something in old mode
            gridData = new GridData(360, SWT.DEFAULT);
            gridData.verticalAlignment = SWT.TOP;
            Label oldVersionInfoLabelUI = new Label(composite, SWT.WRAP);
            oldVersionInfoLabelUI.setEnabled(false);

            FontDescriptor italicDescriptor =
                FontDescriptor.createFrom(oldVersionInfoLabelUI.getFont()).setHeight(8).setStyle(SWT.ITALIC);
            // The created font is never disposed here.
            Font italicFont = italicDescriptor.createFont(oldVersionInfoLabelUI.getDisplay());
            oldVersionInfoLabelUI.setFont(italicFont);
            oldVersionInfoLabelUI
                .setText(new StringBuilder("Some features require KNIME Server ")
                    .append(KnimeServerConstants.VERSION_49)
                    .append(" or higher. Current version is ").append(m_serverVersion).toString());
            oldVersionInfoLabelUI.setLayoutData(gridData);
        }

        // button is always on the right side
        gridData = new GridData(SWT.RIGHT, SWT.TOP, true, false);
        gridData.heightHint = 25;
        m_clearTableUI = new Button(composite, SWT.PUSH);
        m_clearTableUI.setText("Clear all");
        m_clearTableUI.setLayoutData(gridData);
        m_clearTableUI.setEnabled(false);
    }

    void loadNotificationSettings(final ServerExplorerFileStore scheduledJob) {
        final ServerExplorerFileInfo info = scheduledJob.fetchInfo();
        final ExecutionInfo execInfo = info.getExecutionInfo();
        final NotificationSettings ns = execInfo.getNotificationSettings();
        final TableContentProvider tcProv = m_notifyTable.getContentProvider();
        // Clears the default PDF selection first so only the formats stored with the job end up
        // selected.
        m_reportFormatsUI.values().stream().forEach(b -> b.setSelection(false)); // deselect all report formats

        if (m_supportsSendMailAction && execInfo.getActions().isPresent()) { // get the SendMailActions instead
            List<SendMailAction> sendMailActions = execInfo.getActions().get().stream().filter(e -> e instanceof SendMailAction)
                .map(e -> (SendMailAction)e).collect(Collectors.toList());
            // Returning here skips toggleNotifyAfterLoading, so the notify checkbox and dependent
            // widgets keep their current state.
            if (sendMailActions.isEmpty()) {
                return; // nothing to do here
            }

            // the same report formats are used for all the send mail actions -> only parse them once
            HashSet<RptOutputFormat> reportFormats = new HashSet<RptOutputFormat>();
            for (SendMailAction action : sendMailActions) {
                tcProv.addEntry(new NotificationEntry(action.getRecipients().stream().map(InternetAddress::getAddress)
                    .collect(Collectors.joining(", ")), action.isOnSuccess(), action.isOnFailure()));
                reportFormats.addAll(action.getReportFormats());

                // The discard and node-message checkboxes are global, not per action: if any
                // action has the flag, the box ends up selected.
                if (!m_notifyOnDiscardUI.getSelection() && action.isOnInactivityDiscard()) {
                    m_notifyOnDiscardUI.setSelection(true);
                }
                if (!m_appendNodeMessagesUI.getSelection() && action.isAppendNodeMessages()) {
                    m_appendNodeMessagesUI.setSelection(true);
                }
            }

            // Keys of m_reportFormatsUI are enum names, so each format is upper-cased to match
            // them; formats without a checkbox on this dialog (CSV, or ones the server does not
            // offer) are dropped by the filter.
            reportFormats.stream().map(f -> f.toString().toUpperCase()).filter(m_reportFormatsUI::containsKey)
                .forEach(f -> m_reportFormatsUI.get(f).setSelection(true));
        } else {
            if (ns != null && ns.hasEmails()) {
                // Old settings hold one list of mails with no per-entry conditions, so they load
                // as a single row that notifies on both success and failure.
                tcProv.addEntry(new NotificationEntry(String.join(", ", ns.getEmails()), true, true));
                Stream.of(ns.getReportFormats()).map(String::toUpperCase).filter(m_reportFormatsUI::containsKey)
                    .forEach(f -> m_reportFormatsUI.get(f).setSelection(true));
                m_notifyOnDiscardUI.setSelection(true); // old execution always notifies on discard
                m_appendNodeMessagesUI.setSelection(true); // old execution always appends node messages
            }
        }

        // file locations are always added -> there can be multiple
        if (!m_supportsReportAction && ns != null && ns.getReportLocation() != null) {
            tcProv.addEntry(new NotificationEntry(ns.getReportLocation().toString(), true, true));
            Stream.of(ns.getReportFormats()).map(String::toUpperCase).filter(m_reportFormatsUI::containsKey)
                .forEach(f -> m_reportFormatsUI.get(f).setSelection(true));
        }
        toggleNotifyAfterLoading();
    }

    void loadNotificationSettings(final RestServerExplorerFileStore scheduledJob) {
        // Only scheduled jobs carry notification settings here; anything else is rejected with
        // IllegalArgumentException.
        if (scheduledJob.fetchInfo().isScheduledFlow()) {
            ScheduledJobInfo execInfo;
            try {
                execInfo = scheduledJob.getScheduledJob();
            } catch (CoreException e) {
                // A failed fetch is rethrown unchecked, so callers of this loader get no partial
                // state besides what the widgets held before.
                throw new IllegalArgumentException(
                    new StringBuilder("Error occurred while retrieving scheduled job: ").append(scheduledJob)
                        .toString(),
                    e);
            }
            final Notifications ns = execInfo.getNotifications();
            final TableContentProvider tcProv = m_notifyTable.getContentProvider();
            // Clears the default PDF selection first so only the formats stored with the job end
            // up selected.
            m_reportFormatsUI.values().stream().forEach(b -> b.setSelection(false)); // deselect all report formats

            if (m_supportsSendMailAction && execInfo.getActions().isPresent()) { // get the SendMailActions instead
                List<com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions.SendMailAction> sendMailActions =
                    execInfo.getActions().get().stream()
                        .filter(e -> e instanceof com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions.SendMailAction)
                        .map(e -> (com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions.SendMailAction)e)
                        .collect(Collectors.toList());
                // Returning here skips the report-location entry and toggleNotifyAfterLoading
                // below, leaving the notify state unchanged.
                if (sendMailActions.isEmpty()) {
                    return; // nothing to do here
                }
                loadSettingsFromActions(sendMailActions);
            } else if (ns != null && !ns.getRecipients().isEmpty()) {
                // Old notifications have no per-recipient conditions, so all recipients form one
                // row notifying on both success and failure.
                tcProv.addEntry(new NotificationEntry(ns.getRecipients().stream().map(InternetAddress::getAddress)
                    .collect(Collectors.joining(", ")), true, true));
                ns.getReportFormats().stream().map(f -> f.toString().toUpperCase())
                    .filter(m_reportFormatsUI::containsKey)
                    .forEach(f -> m_reportFormatsUI.get(f).setSelection(true));
                m_notifyOnDiscardUI.setSelection(true); // old execution always notifies on discard
                m_appendNodeMessagesUI.setSelection(true); // old execution always appends node messages
            }

            // file locations are always added -> there can be multiple
            if (!m_supportsReportAction && ns != null && ns.getLocalReportLocation() != null) {
                tcProv
                    .addEntry(new NotificationEntry(ns.getLocalReportLocation().toString(), true, true));
                ns.getReportFormats().stream().map(f -> f.toString().toUpperCase())
                    .filter(m_reportFormatsUI::containsKey)
                    .forEach(f -> m_reportFormatsUI.get(f).setSelection(true));
            }
            toggleNotifyAfterLoading();
        } else {
            throw new IllegalArgumentException(new StringBuilder("The selected item is not a scheduled job: ")
                .append(scheduledJob).toString());
        }

    }

    /**
     * Reads and loads the settings from the provided REST SendMailActions
     *
     * @param sendMailActions
     */
    void loadSettingsFromActions(
        final List<com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions.SendMailAction> sendMailActions) {
        // the same report formats are used for all the send mail actions -> only parse them once
        HashSet<RptOutputFormat> reportFormats = new HashSet<RptOutputFormat>();
        TableContentProvider tcProv = m_notifyTable.getContentProvider();
        for (com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions.SendMailAction action : sendMailActions) {
            tcProv.addEntry(new NotificationEntry(action.getRecipients().stream().map(InternetAddress::getAddress)
                .collect(Collectors.joining(", ")), action.isOnSuccess(), action.isOnFailure()));
            reportFormats.addAll(action.getReportFormats());

            // These two checkboxes are shared by all actions; one action with the flag is enough
            // to select them.
            if (!m_notifyOnDiscardUI.getSelection() && action.isOnInactivityDiscard()) {
                m_notifyOnDiscardUI.setSelection(true);
            }
            if (!m_appendNodeMessagesUI.getSelection() && action.isAppendNodeMessages()) {
                m_appendNodeMessagesUI.setSelection(true);
            }
        }
        // Upper-casing maps each format to the enum-name keys of m_reportFormatsUI; formats with
        // no checkbox are silently ignored.
        reportFormats.stream().map(f -> f.toString().toUpperCase()).filter(m_reportFormatsUI::containsKey)
            .forEach(f -> m_reportFormatsUI.get(f).setSelection(true));
    }

    /**
     * Any loaded row turns notify on; with no rows the checkbox keeps its current value.
     * toggleNotify then syncs the widgets either way.
     */
    void toggleNotifyAfterLoading() {
        if (!m_notifyTable.getContentProvider().getAllEntries().isEmpty()) {
            m_notifyUI.setSelection(true);
        }
        toggleNotify();
    }

    /**
     * Same as {@link #getSendMailActions()}, but builds the SendMailActions of the REST API.
     *
     * @return A non-null list of REST SendMailActions
     */
    List<com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions.SendMailAction> getSendMailActionsREST() {
        if (m_notify && m_supportsSendMailAction) {
            final boolean notifyOnDiscard = getNotifyOnDiscard();
            final boolean appendNodeMessages = getAppendNodeMessages();
            final Collection<RptOutputFormat> reportFormats = extractReportFormats();
            final TableContentProvider tcProv = m_notifyTable.getContentProvider();
            final List<com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions.SendMailAction> sendMailActions =
                new ArrayList<>();
            // A builder per table entry, so each action carries only its own entry's recipients.
            for (NotificationEntry entry : tcProv.getAllEntries()) {
                final com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions.SendMailAction.MailActionBuilder
                    builder = com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions.SendMailAction.builder();
                for (String mail : entry.getEmailsAsList()) {
                    try {
                        // When the server saves reports itself, report file locations live in the
                        // same table as addresses; entries starting with "file:/" are skipped so
                        // they never reach InternetAddress parsing.
                        if (m_supportsReportAction && mail.startsWith("file:/")) {
                            continue; // It's a file --> don't add it to the builder
                        } else {
                            builder.addRecipient(new InternetAddress(mail));
                        }
                    } catch (AddressException e) {
                        // mark entry as invalid
                        entry.setValid(false);
                        // The entry is marked invalid and refreshed in the EMAIL column before
                        // throwing, so the table shows the bad entry to the user when the submit
                        // fails.
                        tcProv.update(entry, EMAIL.name());
                        throw new IllegalStateException("Could not parse email: " + mail, e);
                    }
                }
                reportFormats.stream().forEach(builder::addReportFormats);
                builder//
                    .appendNodeMessages(appendNodeMessages)//
                    .onInactivityDiscard(notifyOnDiscard)//
                    .onSuccess(entry.isOnSuccess())//
                    .onFailure(entry.isOnFailure());
                sendMailActions.add(builder.build());
            }
            return sendMailActions;
        }
        return Collections.emptyList();
    }

    /**
     * Gets or builds the SendMailActions based on the data found in the notification table, the selected report formats
     * and whether notifyOnDiscard and appendNodeMessages are selected. An empty list is returned:<br />
     * <li>If we create a job for a server without support for SendMailActions
     * <li>if the global notify is disabled
     * <li>if there are no entries in the table
     * <br />An {@link IllegalStateException} is thrown if an email address cannot be parsed.
     *
     * @return A non-null list of SendMailActions
     */
    List<SendMailAction> getSendMailActions() {
        if (m_notify && m_supportsSendMailAction) {
            final boolean notifyOnDiscard = getNotifyOnDiscard();
            final boolean appendNodeMessages = getAppendNodeMessages();
            final Collection<RptOutputFormat> reportFormats = extractReportFormats();
            final TableContentProvider tcProv = m_notifyTable.getContentProvider();
            final List<SendMailAction> sendMailActions = new ArrayList<>();
            // A builder per table entry, so each action carries only its own entry's recipients
            // with its success and failure flags.
            for (NotificationEntry entry : tcProv.getAllEntries()) {
                final MailActionBuilder builder = SendMailAction.builder();
                for (String mail : entry.getEmailsAsList()) {
                    try {
                        // only use valid emails
                        if (m_supportsReportAction && mail.startsWith("file:/")) {
                            continue; // It's a file --> don't add it to the builder
                        } else {
                            builder.addRecipient(new InternetAddress(mail));
                        }
                    } catch (AddressException e) {
                        // mark entry as invalid
                        entry.setValid(false);
                        // Marking and refreshing the entry first keeps the failure visible in the
                        // table after the exception aborts building.
                        tcProv.update(entry, EMAIL.name());
                        // this should not happen, because the field is validated.
                        throw new IllegalStateException("Could not parse email: " + mail, e);
                    }
                }
                reportFormats.stream().forEach(builder::addReportFormats);
                builder//
                    .appendNodeMessages(appendNodeMessages)//
                    .onInactivityDiscard(notifyOnDiscard)//
                    .onSuccess(entry.isOnSuccess())//
                    .onFailure(entry.isOnFailure());
                sendMailActions.add(builder.build());
            }
            return sendMailActions;
        }
        return Collections.emptyList();
    }

    /**
     * @return the selected {@link RptOutputFormat RptOutputFormats}.
     */
    private Set<RptOutputFormat> extractReportFormats() {
        // Only checked boxes count; with no report workflow the map is empty and an empty set
        // results.
        return m_reportFormatsUI.entrySet().stream().filter(e -> e.getValue().getSelection())
            .map(e -> RptOutputFormat.valueOf(e.getKey())).collect(Collectors.toSet());
    }

    /**
     * Toggles whether or not the user wants to be notified. If set to true, all ui components related to notification
     * will be enabled. Otherwise they will be disabled.
     */
    private void toggleNotify() {
        // m_notify is the cached state that all getters read, so it must only change here, in step
        // with the checkbox.
        m_notify = m_notifyUI.getSelection();
        m_notifyTable.getTable().setEnabled(m_notify);
        if (m_reportFormatsGroupUI != null) { // reports only
            m_reportFormatsGroupUI.setEnabled(m_notify);
            for (final Control c : m_reportFormatsGroupUI.getChildren()) {
                c.setEnabled(m_notify);
            }
        }
        m_clearTableUI.setEnabled(m_notify);
        // Without SendMailAction support these two checkboxes stay disabled and preselected, since
        // the old server behaviour always includes both.
        if (m_supportsSendMailAction) {
            // there is only valid state if SendMailAction is supported
            m_appendNodeMessagesUI.setEnabled(m_notify);
            m_notifyOnDiscardUI.setEnabled(m_notify);
        }
        final TableContentProvider tcProv = m_notifyTable.getContentProvider();
        // The DUMMY entry is present exactly while notification is on; it is added and removed
        // here, and validate runs afterwards on the changed content.
        if (m_notify) {
            tcProv.addEntry(NotificationEntry.DUMMY);
        } else {
            tcProv.removeEntry(NotificationEntry.DUMMY);
        }
        tcProv.validate();
    }

    /**
     * Does nothing; the error message is ignored.
     *
     * @param errMsg The error message.
     */
    void setError(final String errMsg) {
    }

    /**
     * @param mail A string which should correspond to an email
     * @return Whether or not the provided email is valid.
     */
    static boolean isValidMail(final String mail) {
        if (mail == null) {
            return false;
        }
        // The constructor alone accepts addresses without a domain, so validate() adds the
        // stricter check; any AddressException means invalid.
        try {
            final InternetAddress addr = new InternetAddress(mail);
            // the constructor accepts addresses without domain etc., so we'd like to be more strict:
            addr.validate();
            return true;
        } catch (AddressException e) {
            return false;
        }
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        // not needed

    }

    @Override
    public void widgetDefaultSelected(final SelectionEvent e) {
        // not needed
    }

    boolean isSupportsSendMailAction() {
        return m_supportsSendMailAction;
    }

    /**
     * Only necessary for servers without SendMailAction support
     *
     * @return the notification emails
     */
    String[] getNotificationEmails() {
        final Set<String> notificationMails = m_notifyTable.getContentProvider().getNotificationMails();
        // With SendMailAction support the mails travel inside the actions, so an empty array is
        // returned here.
        return m_notify && !m_supportsSendMailAction ? notificationMails.toArray(new String[notificationMails.size()])
            : new String[0]; // either not notify or get the mails from the actions -> no need here
    }

    /**
     * Only necessary for servers without SendMailAction or SaveReportAction support
     *
     * @return the report formats
     */
    Collection<RptOutputFormat> getReportFormats() {
        // Formats are needed here if either the mail or the report action is missing on the
        // server, since the formats then can't travel in those actions.
        return m_notify && (!m_supportsSendMailAction || !m_supportsReportAction) ? extractReportFormats()
            : Collections.emptyList(); // either not notify or get the formats from the actions -> no need here
    }

    /**
     * Only necessary for servers without SaveReportAction support
     *
     * @return the report location
     */
    URL getReportLocation() {
        // Null whenever notify is off or the server saves reports via SaveReportAction.
        return m_notify && !m_supportsReportAction ? m_notifyTable.getContentProvider().getReportLocation() : null;
    }

    boolean getNotifyOnDiscard() {
        return m_notifyOnDiscardUI.getSelection();
    }

    boolean getAppendNodeMessages() {
        return m_appendNodeMessagesUI.getSelection();
    }

    boolean isSupportsReportAction() {
        return m_supportsReportAction;
    }

    boolean isNotify() {
        return m_notify;
    }

}
