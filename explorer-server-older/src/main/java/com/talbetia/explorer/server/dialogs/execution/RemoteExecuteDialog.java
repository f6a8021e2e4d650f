/*
 * Builds a modal options dialog for running a workflow remotely and keeps the user's choices in
 * fields that callers read through getters after it closes. createDialogArea lays out a header
 * holding the red error label, a second banner and then the options panel. createOptions adds
 * checkboxes for reset and discard, a notification box with an address field, format checkboxes
 * for report workflows only, and a job name field. Widget listeners copy each change into its
 * field at once, and validateEmails both checks the address list and stores the parsed addresses
 * and report path. The OK button is disabled while notification is on and the address text fails
 * validation.
 */
package com.talbetia.explorer.server.dialogs.execution;

import com.talbetia.enterprise.client.api.NotificationSettings;
import com.talbetia.enterprise.utility.oda.ReportingConstants.RptOutputFormat;
import com.talbetia.explorer.server.ServerExplorerFileStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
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
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.core.util.ImageRepository.SharedImages;

/** Dialog requesting additional settings when executing a flow on the server.
 */
public class RemoteExecuteDialog extends Dialog {
    /**
     * Server file whose info decides, in createOptions, whether report format choices are offered;
     * also returned by getWorkflow.
     */
    private final ServerExplorerFileStore m_workflow;

    private Button m_resetUI;
    /**
     * Mirror of the reset checkbox; false until createOptions sets it to true, so isReset reads
     * false if the dialog area was never built.
     */
    private boolean m_reset;
    private Button m_removeUI;
    /**
     * Mirror of the discard checkbox, false by default.
     */
    private boolean m_remove;
    private Text m_nameUI;
    /**
     * Job name as typed; null before createOptions runs, empty string when left blank.
     */
    private String m_name;
    
    private Button m_notifyUI;
    private Text m_notifyValueUI;
    /**
     * Addresses from the last list that passed validateEmails; null until one passes, and a
     * failing edit leaves the previous value in place.
     */
    private String[] m_notificationEmails;
    private String m_reportPath;
    private Group m_reportFormatsGroup;
    /**
     * Selected report formats; the TreeSet drops duplicates and keeps enum order, so
     * getReportFormats returns them sorted.
     */
    private final Collection<RptOutputFormat> m_reportFormats = new TreeSet<RptOutputFormat>();
    /**
     * Set only by the notify checkbox; it also gates the address field and the format group.
     */
    private boolean m_notify;
    
    /**
     * Created in createHeader; the email listeners write validation messages here.
     */
    private Label m_errMsg;
    
    private final static Pattern EMAIL_PATTERN = Pattern.compile("^[-\\.\\w]*[\\w]+@([\\w\\-]+\\.?)+$", Pattern.CASE_INSENSITIVE);
    
    
    /**
     * @param parentShell the parent shell, or <code>null</code> to create a top-level shell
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

    
    /** @return whether the flow should be reset before the remote execution. */
    public boolean isReset() {
        return m_reset;
    }
    
    /** @return whether the flow should be removed after the remote execution. */
    public boolean isRemove() {
        return m_remove;
    }
    
    /** @return the name of to be created job. */
    public String displayName() {
        return m_name;
    }
    

    /**
     * Create dialog header.
     * 
     * @param parent the parent component
     */
    protected void createHeader(final Composite parent) {
        // Header is a white two-column grid: title on the left, icon pushed to the right, and the
        // error label from createError in the row below.
        Composite header = new Composite(parent, SWT.FILL);
        Color white = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
        header.setBackground(white);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        header.setLayoutData(gridData);
        header.setLayout(new GridLayout(2, false));

        Label exec = new Label(header, SWT.NONE);
        exec.setBackground(white);
        exec.setText("Server Workflow Remote Execution ");
        // Title font is the parent's font made bold and two points larger; each FontData entry is
        // changed before the new Font is built from them.
        FontData[] fontData = parent.getFont().getFontData();
        for (FontData data : fontData) {
            data.setStyle(SWT.BOLD);
            data.setHeight(data.getHeight() + 2);
        }
        exec.setFont(new Font(parent.getDisplay(), fontData));
        exec.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

        Label execIcon = new Label(header, SWT.NONE);
        execIcon.setBackground(white);
        execIcon.setImage(
                ImageRepository.getImage(
                SharedImages.Execute));
        execIcon.setLayoutData(new GridData(SWT.END, SWT.BEGINNING, true, true));

        // m_errMsg must exist before any address edit, since the listeners wired in createOptions
        // write to it; createDialogArea builds this header first for that reason.
        createError(header);
    }

    /**
     * Stacks the header, a second white banner with icon and caption, and the options panel in one
     * single-column grid; createOptions is overridable, so subclasses can add panels below.
     */
    @Override
    protected Control createDialogArea(final Composite parent) {
        Composite overall = new Composite(parent, SWT.FILL);
        GridData fillBoth = new GridData(GridData.FILL_BOTH);
        overall.setLayoutData(fillBoth);
        overall.setLayout(new GridLayout(1, false));
        
        createHeader(overall);
        
        Composite header = new Composite(overall, SWT.FILL);
        Color white = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
        header.setBackground(white);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        header.setLayoutData(gridData);
        header.setLayout(new GridLayout(2, false));
        Label execIcon = new Label(header, SWT.NONE);
        execIcon.setBackground(white);
        execIcon.setImage(
                ImageRepository.getImage(
                SharedImages.Execute));
        Label exec = new Label(header, SWT.NONE);
        exec.setBackground(white);
        exec.setText("Execute Workflow on Server");        
        
        createOptions(overall);
        return overall;
    }

    /**
     * Builds three groups in a bordered single-column panel: run options, notification settings
     * and job name. Each listener copies its widget state into the matching field right away, so
     * the getters stay valid after the widgets are disposed.
     */
    protected void createOptions(final Composite parent) {
        Composite optionPanel = new Composite(parent, SWT.BORDER | SWT.FILL);
        GridData fillBoth = new GridData(GridData.FILL_BOTH);
        optionPanel.setLayoutData(fillBoth);
        optionPanel.setLayout(new GridLayout(1, false));
        
        Group options = new Group(optionPanel, SWT.SHADOW_IN);
        options.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        options.setLayout(new GridLayout(1, true));
        options.setText("Options");
        
        m_resetUI = new Button(options, SWT.CHECK);
        m_resetUI.setText("Reset before Execution");
        m_resetUI.setToolTipText("If checked the workflow is reset before it is executed");
        m_resetUI.addSelectionListener(new SelectionListener() {
            
            @Override
            public void widgetDefaultSelected(final SelectionEvent e) {
                // Default selection is forwarded so both kinds of selection event update the
                // field.
                widgetSelected(e);
            }
            
            @Override
            public void widgetSelected(final SelectionEvent e) {
                m_reset = m_resetUI.getSelection();
            }
        });
        // Reset defaults to on; the field is set before the checkbox, and setSelection fires no
        // listener, so both agree.
        m_reset = true;
        m_resetUI.setSelection(m_reset);
        
        m_removeUI = new Button(options, SWT.CHECK);
        m_removeUI.setText("Discard Workflow Job after Execution");
        m_removeUI.setToolTipText("If not checked, an instance of the executed flow is kept on the server, until manually discarded");
        m_removeUI.addSelectionListener(new SelectionListener() {
            
            @Override
            public void widgetSelected(final SelectionEvent e) {
                m_remove = m_removeUI.getSelection();
            }
           
            @Override
            public void widgetDefaultSelected(final SelectionEvent e) {
                widgetSelected(e);
            }
        });
        // Discard defaults to off, so the job stays on the server unless the user checks it.
        m_remove = false;
        m_removeUI.setSelection(m_remove);
        
        Group notifications = new Group(optionPanel, SWT.SHADOW_IN);
        notifications.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        notifications.setLayout(new GridLayout(1, true));
        notifications.setText("Notification Settings");
        
        m_notifyUI = new Button(notifications, SWT.CHECK);
        m_notifyUI.setText("Notify upon completion");
        m_notifyUI.setToolTipText("If this option is checked, an email notification is sent to the specified email addresses after the workflow is executed. Multiple email addresses must be separated by comma.");

        m_notifyValueUI = new Text(notifications, SWT.BORDER);
        GridData textData = new GridData(SWT.FILL, SWT.NONE, true, false);
        textData.horizontalIndent = 20;
        m_notifyValueUI.setLayoutData(textData);
        // Each edit revalidates the whole list; a non-empty message is shown and disables OK.
        // getButton is reached only on user edits, after the button bar exists.
        m_notifyValueUI.addModifyListener(new ModifyListener() {
            
            @Override
            public void modifyText(final ModifyEvent e) {
                String error = validateEmails(m_notifyValueUI.getText());
                m_errMsg.setText(error);
                getButton(Dialog.OK).setEnabled(error.isEmpty());
            }
        });
        m_notifyValueUI.setToolTipText("Please enter a comma separated list of notification email addresses.");
        // m_notify is still false here, so the address field starts disabled.
        m_notifyValueUI.setEnabled(m_notify);
        m_notifyValueUI.setVisible(true);
        
        // Format choices appear only when the workflow info says it is a report workflow;
        // otherwise m_reportFormatsGroup stays null and getReportFormats returns an empty array.
        if (m_workflow.fetchInfo_2().isReportWorkflow()) {
            m_reportFormatsGroup = new Group(notifications, SWT.NONE);
            m_reportFormatsGroup.setLayout(new RowLayout());
            m_reportFormatsGroup.setText("Report formats to include");
            
            for (final RptOutputFormat format : RptOutputFormat.values()) {
                final Button button = new Button(m_reportFormatsGroup, SWT.CHECK);
                String extension = format.getExtension();
                button.setText(extension);
                button.setToolTipText("Include the report in " + extension + "-Format in the email.");
                
                // PDF starts checked and pre-added, so a report workflow includes PDF unless the
                // user unchecks it.
                if (RptOutputFormat.PDF.equals(format)) {
                    button.setSelection(true);
                    m_reportFormats.add(RptOutputFormat.PDF);
                }
                
                button.addSelectionListener(new SelectionListener() {

                    @Override
                    public void widgetSelected(final SelectionEvent e) {
                        // Adds or removes according to the checkbox's new state; the set makes a
                        // repeated add harmless.
                        if (button.getSelection()) {
                            m_reportFormats.add(format);
                        } else {
                            m_reportFormats.remove(format);
                        }
                    }

                    @Override
                    public void widgetDefaultSelected(final SelectionEvent e) {
                        widgetSelected(e);
                    }
                });
            }
            // Format group starts disabled, matching the unchecked notify box.
            m_reportFormatsGroup.setEnabled(m_notify);
        }
        
        // Turning notification on revalidates the current text, so an empty field shows the prompt
        // and disables OK; turning it off re-enables OK and clears the message whatever the text
        // holds.
        m_notifyUI.addSelectionListener(new SelectionAdapter() {
            
            @Override
            public void widgetSelected(final SelectionEvent e) {
                m_notify = m_notifyUI.getSelection();
                m_notifyValueUI.setEnabled(m_notify);
                m_notifyValueUI.setFocus();
                // Null check because the format group exists only for report workflows.
                if (m_reportFormatsGroup != null) {
                    m_reportFormatsGroup.setEnabled(m_notify);
                }
                String errors = validateEmails(m_notifyValueUI.getText());
                getButton(Dialog.OK).setEnabled(m_notify ? errors.isEmpty() : true);
                m_errMsg.setText(m_notify ? errors : "");
            }
        });
        
        
        Group group = new Group(optionPanel, SWT.SHADOW_IN);
        group.setText("Name of Workflow Job (default: flow name plus exec time)");
        group.setLayoutData(fillBoth);
        group.setLayout(new GridLayout(1, true));
        m_nameUI = new Text(group, SWT.BORDER);
        m_nameUI.setToolTipText("Name of Workflow Job, leave empty for the default (i.e. flow name plus time stamp)");
        m_nameUI.setText("");
        m_nameUI.addListener(SWT.Modify, new Listener() {
           
            @Override
            public void handleEvent(final Event event) {
                m_name = m_nameUI.getText();
            }
        });
        GridData txt = new GridData(SWT.FILL, SWT.NONE, true, false);
        txt.heightHint = 15;
        m_nameUI.setLayoutData(txt);
        // Empty string rather than null, so displayName never returns null once the options are
        // built.
        m_name = "";
    }
    

    /**
     * Creates the error label.
     * 
     * @param parent the parent composite
     */
    protected void createError(final Composite parent) {
        // WRAP with FILL_BOTH lets long messages break across lines instead of widening the
        // header.
        m_errMsg = new Label(parent, SWT.LEFT | SWT.WRAP);
        m_errMsg.setLayoutData(new GridData(GridData.FILL_BOTH));
        m_errMsg.setText("");
        m_errMsg.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_RED));
        m_errMsg.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
    }
    
    
    private String validateEmails(final String emails) {
        // Whitespace-only text passes this check, then trims to an empty entry that fails the
        // pattern.
        if (emails.length() == 0) {
            return "Please provide a comma separated list of emails.";
        }
        List<String> email = new ArrayList<String>();
        String reportPath = null;
        for (String mail : emails.split(",")) {
            mail = mail.trim();
            if (mail.startsWith("file://")) {
                if (!NotificationSettings.validatePath(mail)) {
                    return "Invalid date pattern specified.";
                }
                // The report path is collected here and stored together with the emails, so it
                // is cleared once the entry is removed from the text.
                reportPath = mail;
            } else {
                Matcher matcher = EMAIL_PATTERN.matcher(mail);
                if (!matcher.matches()) {
                    return "Invalid notification emails.";
                }
                email.add(mail);
            }
        }
        m_notificationEmails = email.toArray(new String[0]);
        m_reportPath = reportPath;
        return "";  
    }

    /**
     * @return the m_workflow
     */
    public final ServerExplorerFileStore getWorkflow() {
        return m_workflow;
    }

    protected boolean isResizable() {
        // Returning false makes the shell a fixed size.
        return false;
    }
    
    
    /**
     * @return if email notifications have been requested.
     */
    public boolean hasNotifications() {
        // Follows the checkbox only; getNotificationEmails may still hold addresses validated
        // while it was on.
        return m_notify;
    }
    
    /**
     * @return the list of email addresses to send email to.
     */
    public String[] getNotificationEmails() {
        // Null if no list has ever passed validation.
        return m_notificationEmails;
    }
    
    /**
     * @return the path to save the generated report(s) to.
     */
    public String getReportPath() {
        return m_reportPath;
    }
    
    /**
     * @return the reports to include in the generated email.
     */
    public RptOutputFormat[] getReportFormats() {
        // A fresh array on each call, in enum order; empty when no format is selected.
        return m_reportFormats.toArray(new RptOutputFormat[0]);
    }
}
