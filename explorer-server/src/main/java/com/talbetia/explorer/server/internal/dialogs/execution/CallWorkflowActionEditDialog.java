/*
 * A modal dialog that creates or edits one call-workflow action entry: the target workflow path,
 * whether it runs on success or failure, discard and reset flags, mail notifications and an
 * optional workflow configuration JSON. The edit constructor takes an existing entry and its
 * configuration. The create constructor builds a default entry from the server information.
 * createDialogArea builds the header, path field, execute-on group and collapsible advanced
 * options in that order, then create() validates the initial path. Two error labels, one for the
 * path and one for notifications, must both be empty for OK to be enabled. okPressed writes the
 * widget states back into the entry, which callers then read through getEntry.
 */
package com.talbetia.explorer.server.internal.dialogs.execution;

import com.talbetia.enterprise.server.rest.api.ent.ServerInformation;
import com.talbetia.enterprise.utility.KnimeServerConstants;
import com.talbetia.explorer.server.ExplorerServerContentProvider;
import com.talbetia.explorer.server.rest.RestServerExplorerFileInfo;
import com.talbetia.explorer.server.rest.RestServerExplorerFileStore;

import javax.json.Json;
import javax.json.JsonObject;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ExpandEvent;
import org.eclipse.swt.events.ExpandListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.explorer.dialogs.SpaceResourceSelectionDialog;
import org.knime.workbench.explorer.dialogs.Validator;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;
import org.knime.workbench.explorer.view.ContentObject;

/**
 * Workflow Execution Dialog to modify or adds its configuration.
 *
 */
public class CallWorkflowActionEditDialog extends Dialog {
    /**
     * Shared icon for the workflow configuration button, looked up once when the class loads.
     */
    private static final Image CONFIG =
            ImageRepository.getImage(ImageRepository.SharedImages.WorkflowConfiguration);

    private Button m_successUI;

    private Button m_failureUI;

    /**
     * Set only for servers older than the version checked in createAdvancedSettingsUI; otherwise
     * it stays null, and okPressed uses that null to pick which discard checkboxes to read.
     */
    private Button m_discardAfterExecutionUI;

    /**
     * Created only on newer servers, together with m_discardAfterFailedExecutionUI; null
     * otherwise.
     */
    private Button m_discardAfterSuccessfulExecutionUI;

    private Button m_discardAfterFailedExecutionUI;

    private Button m_resetUI;

    /**
     * Workflow that owns this action. Its content provider resolves and validates typed paths, and
     * its mount ID limits the selection dialog. It is cast to RestServerExplorerFileStore for
     * server features and to ExplorerServerContentProvider for server information, so it must be
     * of those types.
     */
    private final RemoteExplorerFileStore m_workflow;

    private Label m_errMsg;

    private Text m_workflowPathUI;

    private NotificationComposite m_notificationPanel;

    /**
     * Entry edited in place: okPressed mutates this object rather than creating a new one.
     */
    private final CallWorkflowTable.WorkflowEntry m_entry;

    private Label m_notifErrMsg;

    /**
     * Starts as an empty JSON object, so a new action has an empty configuration until the
     * configuration dialog returns one.
     */
    private JsonObject m_configuration = Json.createObjectBuilder().build();

    private Button m_workflowConfigUI;

    /**
     * Workflow Execution Dialog to modify an existing configuration.
     *
     * @param parent parent shell
     * @param workflow remote workflow
     * @param entry old workflow configuration
     */
    protected CallWorkflowActionEditDialog(final Shell parent,
        final RemoteExplorerFileStore workflow,
        final CallWorkflowTable.WorkflowEntry entry) {
        super(parent);
        m_workflow = workflow;
        m_entry = entry;
        // Reuse the entry's stored configuration so the configuration dialog opens with the
        // previous values.
        m_configuration = entry.getConfiguration();
    }

    /**
     * Workflow Execution Dialog to create a new configuration.
     *
     * @param parent parent shell
     * @param workflow remote workflow
     */
    protected CallWorkflowActionEditDialog(final Shell parent,
        final RemoteExplorerFileStore workflow) {
        super(parent);
        m_workflow = workflow;
        // The default entry depends on server-wide settings, and m_configuration keeps its empty
        // initial value.
        m_entry = CallWorkflowTable.WorkflowEntry.createDefault(
            ((ExplorerServerContentProvider)m_workflow.getContentProvider()).getServerInformation());
    }

    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Workflow Action");
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        final Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
        composite.setLayout(new GridLayout());
        // Order matters: the path field must exist before the advanced options, because the config
        // button reads its text when it is created.
        createHeader(composite);
        createWorkflowPathUI(composite);
        createExecuteOnUI(composite);
        createAdvancedSettingsUI(composite);
        return composite;
    }

    private void createAdvancedSettingsUI(final Composite composite) {
        final ExpandBar bar = new ExpandBar(composite, SWT.NONE);
        final GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, false);
        bar.setLayoutData(gridData);
        final Composite advancedSettings = new Composite(bar, SWT.NONE);
        advancedSettings.setLayout(new GridLayout());
        GridData data = new GridData(GridData.FILL, GridData.FILL, true, false);
        advancedSettings.setLayoutData(data);
        final ExpandItem expandItem = new ExpandItem(bar, SWT.NONE, 0);
        expandItem.setText("Advanced Options");
        // just the header should show during creation.
        expandItem.setExpanded(false);
        expandItem.setControl(advancedSettings);

        // The config button comes first inside the advanced area and depends on m_workflowPathUI
        // already holding the entry's location.
        createWorkflowConfigUI(advancedSettings);

        // Older servers get a single discard checkbox, ticked if either stored flag is set; on OK
        // its value is written to both the success and the failure flag.
        if (!((RestServerExplorerFileStore)m_workflow).getServerFeatures().serverVersion()
            .isSameOrNewer(KnimeServerConstants.VERSION_412)) {
            m_discardAfterExecutionUI = new Button(advancedSettings, SWT.CHECK);
            m_discardAfterExecutionUI.setText("Discard Workflow Job after Execution");
            m_discardAfterExecutionUI
                .setToolTipText("If not checked, an instance of the executed flow is kept on the server, until manually discarded");
            m_discardAfterExecutionUI.setSelection(m_entry.isDiscardOnFailure() || m_entry.isDiscardOnSuccess());
            data = new GridData();
            data.horizontalIndent = 5;
            m_discardAfterExecutionUI.setLayoutData(data);
        } else {
            // Newer servers get separate success and failure checkboxes whose state depends on
            // server information.
            final ServerInformation info = ((ExplorerServerContentProvider)m_workflow.getContentProvider()).getServerInformation();
            m_discardAfterSuccessfulExecutionUI = new Button(advancedSettings, SWT.CHECK);
            m_discardAfterSuccessfulExecutionUI.setText("Discard Workflow Job after successful Execution");
            m_discardAfterSuccessfulExecutionUI.setToolTipText(
                "If not checked, an instance of the executed flow is kept on the server, until manually discarded");
            // If the server allows the user to choose, the box shows the entry's flag and is
            // editable. If not, it is disabled and shows the server's forced value, e.g.
            // enabled=false with forced-on-success=true gives a ticked, greyed box.
            m_discardAfterSuccessfulExecutionUI.setSelection(
                (info.isDiscardAfterCallWorkflowEnabled() && m_entry.isDiscardOnSuccess())
                    || (!info.isDiscardAfterCallWorkflowEnabled() && info.isForceDiscardAfterSuccessfulCallWorkflow()));
            m_discardAfterSuccessfulExecutionUI.setEnabled(info.isDiscardAfterCallWorkflowEnabled());
            data = new GridData();
            data.horizontalIndent = 5;
            m_discardAfterSuccessfulExecutionUI.setLayoutData(data);
            m_discardAfterFailedExecutionUI = new Button(advancedSettings, SWT.CHECK);
            m_discardAfterFailedExecutionUI.setText("Discard Workflow Job after failed Execution");
            m_discardAfterFailedExecutionUI.setToolTipText(
                "If not checked, an instance of the executed flow is kept on the server, until manually discarded");
            m_discardAfterFailedExecutionUI.setSelection(
                (info.isDiscardAfterCallWorkflowEnabled() && m_entry.isDiscardOnFailure())
                    || (!info.isDiscardAfterCallWorkflowEnabled() && info.isForceDiscardAfterFailedCallWorkflow()));
            m_discardAfterFailedExecutionUI.setEnabled(info.isDiscardAfterCallWorkflowEnabled());
            data = new GridData();
            data.horizontalIndent = 5;
            m_discardAfterFailedExecutionUI.setLayoutData(data);
        }
        m_resetUI = new Button(advancedSettings, SWT.CHECK);
        m_resetUI.setText("Reset before Execution");
        m_resetUI.setToolTipText("If checked the workflow is reset before it is executed");
        m_resetUI.setSelection(m_entry.isReset());
        data = new GridData();
        data.horizontalIndent = 5;
        m_resetUI.setLayoutData(data);

        // Notification errors are shown only while notifications are enabled; an empty text here
        // lets OK be enabled again, so toggleOKButton runs after each update.
        m_notificationPanel = new NotificationComposite(advancedSettings, SWT.FILL, m_workflow) {

            @Override
            void setError(final String errMsg) {
                m_notifErrMsg.setText(m_notificationPanel.isNotify() ? errMsg : "");
                toggleOKButton();
            }

        };
        // Existing mail actions are loaded before the notify toggle is applied, so the toggle
        // reflects the loaded settings.
        m_notificationPanel.loadSettingsFromActions(m_entry.getMailActions());
        m_notificationPanel.toggleNotifyAfterLoading();
        data = new GridData(GridData.FILL, GridData.FILL, true, false);
        // Fixed height keeps the notification panel from setting the size of the expanded area.
        data.heightHint = 250;
        m_notificationPanel.setLayoutData(data);

        bar.addExpandListener(new ExpandListener() {

            @Override
            public void itemExpanded(final ExpandEvent e) {
                // resize the item and the bar to fit the advanced settings
                expandItem.setHeight(advancedSettings.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
                // Bar height is header plus content plus a 10-pixel margin. Without this the
                // GridData would keep the collapsed height and clip the contents.
                gridData.heightHint =
                        expandItem.getHeaderHeight() + advancedSettings.computeSize(SWT.DEFAULT, SWT.DEFAULT).y + 10;
                gridData.widthHint = advancedSettings.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;

                composite.layout(true, true);
                // Packing the shell grows or shrinks the dialog window to the new bar size; the
                // relayout alone would leave the window size unchanged.
                composite.getShell().pack();
            }

            @Override
            public void itemCollapsed(final ExpandEvent e) {
                // shrink the bar back to the header only
                gridData.heightHint = expandItem.getHeaderHeight() + 10;

                composite.layout(true, true);
                composite.getShell().pack();
            }
        });
    }

    @Override
    public void create() {
        // super.create builds the dialog area and the button bar, so the OK button exists only
        // after this call and the initial validation can enable or disable it.
        super.create();
        m_workflowPathUI.setToolTipText(m_workflowPathUI.getText());
        // validatePath returns an error message; the empty string means the path is valid, which
        // is the convention every check in this class relies on.
        m_errMsg.setText(CallWorkflowTable.validatePath(m_workflow.getContentProvider(), m_workflowPathUI.getText()));
        toggleOKButton();
    }

    private void toggleOKButton() {
        final Button okButton = getButton(IDialogConstants.OK_ID);
        // getButton returns null until the button bar exists, e.g. when the notification panel
        // reports an error while createDialogArea is still running.
        if (okButton != null) {
            okButton.setEnabled(m_errMsg.getText().isEmpty() && m_notifErrMsg.getText().isEmpty());
        }
    }

    private void createHeader(final Composite parent) {
        // Header on a white background with two columns: the bold title and the execute icon on
        // the first row, then the two error labels, each spanning both columns.
        final Composite header = new Composite(parent, SWT.FILL);
        final Color white = (Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
        header.setBackground(white);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        header.setLayoutData(gridData);
        header.setLayout(new GridLayout(2, false));

        final Label exec = new Label(header, SWT.NONE);
        exec.setBackground(white);
        // An empty location is taken to mean a new action, which sets the title wording.
        exec.setText(m_entry.getLocation().isEmpty() ? "Create workflow action" : "Edit workflow action");
        // Each FontData entry is made bold and two points larger than the parent font before a new
        // Font is built from the array.
        FontData[] fd = parent.getFont().getFontData();
        for (final FontData fontData : fd) {
            fontData.setStyle(SWT.BOLD);
            fontData.setHeight(fontData.getHeight() + 2);
        }
        exec.setFont(new Font(parent.getDisplay(), fd));
        exec.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

        final Label execIcon = new Label(header, SWT.NONE);
        execIcon.setBackground(white);
        execIcon.setImage(ImageRepository.getImage(ImageRepository.SharedImages.Execute));
        execIcon.setLayoutData(new GridData(SWT.END, SWT.BEGINNING, true, true));

        createError(header);
        createNotificationError(header);
    }

    private void createNotificationError(final Composite parent) {
        // Notification error label, kept apart from m_errMsg so the path and notification panels
        // can set and clear their own messages separately.
        m_notifErrMsg = new Label(parent, SWT.LEFT | SWT.WRAP);
        GridData gridData = new GridData(GridData.FILL_BOTH);
        gridData.horizontalSpan = 2;
        m_notifErrMsg.setLayoutData(gridData);
        m_notifErrMsg.setText("");
        m_notifErrMsg.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_RED));
        m_notifErrMsg.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));

    }

    private void createError(final Composite parent) {
        // Path error label; its text is the last result of validatePath, and any non-empty value
        // disables OK.
        m_errMsg = new Label(parent, SWT.LEFT | SWT.WRAP);
        GridData gridData = new GridData(GridData.FILL_BOTH);
        gridData.horizontalSpan = 2;
        m_errMsg.setLayoutData(gridData);
        m_errMsg.setText("");
        m_errMsg.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_RED));
        m_errMsg.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));

    }

    private void createWorkflowConfigUI(final Composite composite) {
        m_workflowConfigUI = new Button(composite, SWT.PUSH);
        m_workflowConfigUI.setText("Workflow configuration");
        m_workflowConfigUI.setImage(CONFIG);
        // The configuration dialog needs a resolvable workflow, so the button is enabled only
        // while the typed path validates.
        m_workflowConfigUI
            .setEnabled(CallWorkflowTable.validatePath(m_workflow.getContentProvider(), m_workflowPathUI.getText()).isEmpty());
        GridData gridData = new GridData();
        gridData.horizontalIndent = 5;
        m_workflowConfigUI.setLayoutData(gridData);
        m_workflowConfigUI.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                openWorkflowConfigDialog();
            }
        });
    }

    private void openWorkflowConfigDialog() {
        // Resolves the path currently typed in the field, not m_workflow itself. A result that is
        // not a remote file store opens no dialog and leaves the configuration unchanged.
        final AbstractExplorerFileStore workflow =
                m_workflow.getContentProvider().getFileStore(m_workflowPathUI.getText());
        if (workflow instanceof RemoteExplorerFileStore) {
            final com.talbetia.explorer.server.internal.dialogs.execution.CallWorkflowConfigurationDialog dlg =
                    new CallWorkflowConfigurationDialog(getShell(), (RemoteExplorerFileStore)workflow);
            // create builds the dialog's widgets, which loadConfiguration then fills with the
            // current JSON.
            dlg.create();
            dlg.loadConfiguration(m_configuration);
            try {
                // Cancelling keeps the previous m_configuration. The finally block calls
                // cleanNodeContext whether the dialog was confirmed or cancelled.
                if (dlg.open() != Window.OK) {
                    return;
                }
            } finally {
                dlg.cleanNodeContext();
            }
            // The new configuration is only held here until okPressed stores it in the entry.
            m_configuration = dlg.getConfiguration();
        }
    }

    private void createExecuteOnUI(final Composite composite) {
        final Group executeOn = new Group(composite, SWT.SHADOW_NONE);
        executeOn.setLayoutData(new GridData());
        executeOn.setLayout(new GridLayout());
        executeOn.setText("Execute on");

        // Success and failure are independent checkboxes, so both, either or neither may be
        // selected and each is stored as its own flag.
        m_successUI = new Button(executeOn, SWT.CHECK);
        m_successUI.setText("Success");
        m_successUI.setSelection(m_entry.isOnSuccess());

        m_failureUI = new Button(executeOn, SWT.CHECK);
        m_failureUI.setText("Failure");

        m_failureUI.setSelection(m_entry.isOnFailure());

    }

    private void createWorkflowPathUI(final Composite parent) {
        final Group group = new Group(parent, SWT.SHADOW_NONE);
        group.setLayoutData(new GridData());
        group.setLayout(new GridLayout());
        group.setText("Workflow path");

        final Composite composite = new Composite(group, SWT.NONE);
        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.verticalSpacing = 0;
        gridLayout.horizontalSpacing = 0;
        composite.setLayout(gridLayout);
        composite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
        GridData gridData = new GridData(SWT.FILL, SWT.NONE, false, false);
        // Fixed hints give the path field a steady width, e.g. 375 pixels wide, however long the
        // stored location is.
        gridData.heightHint = 15;
        gridData.widthHint = 375;
        m_workflowPathUI = new Text(composite, SWT.BORDER);
        m_workflowPathUI.setLayoutData(gridData);
        m_workflowPathUI.setEnabled(true);
        // The initial text is set before the listener is added, so it does not trigger the
        // listener, which uses m_workflowConfigUI before that button exists.
        m_workflowPathUI.setText(m_entry.getLocation());
        m_workflowPathUI.setToolTipText(m_workflowPathUI.getText());
        // On every edit the tooltip is updated to the full path, the path is revalidated, the
        // config button and OK are enabled to match, and the error label shows the message.
        m_workflowPathUI.addModifyListener(event -> {
            m_workflowPathUI.setToolTipText(m_workflowPathUI.getText());
            final String errMsg =
                CallWorkflowTable.validatePath(m_workflow.getContentProvider(), m_workflowPathUI.getText());
            m_errMsg.setText(errMsg);
            m_workflowConfigUI.setEnabled(errMsg.isEmpty());
            toggleOKButton();
        });
        final Button selectWorkflowUI = new Button(composite, SWT.PUSH);
        selectWorkflowUI.setText("Select workflow");
        gridData = new GridData(SWT.FILL, SWT.FILL, false, true);
        gridData.heightHint = 15;
        selectWorkflowUI.setLayoutData(gridData);
        selectWorkflowUI.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // Browsing is limited to the mount ID of m_workflow, with no initial selection;
                // the dialog's validator accepts only executable workflows.
                final DestinationSelectionDialog dialog = new DestinationSelectionDialog(
                    Display.getDefault().getActiveShell(), new String[]{m_workflow.getMountID()}, null);
                if (dialog.open() != Window.OK) {
                    return;
                }
                // setText triggers the modify listener, so a chosen workflow is validated the same
                // way as a typed path.
                m_workflowPathUI.setText(dialog.getSelection().getFullName());
            }
        });
    }

    @Override
    protected void okPressed() {
        // An empty path closes the dialog with CANCEL and leaves the entry unchanged.
        if (m_workflowPathUI.getText().isEmpty()) {
            setReturnCode(CANCEL);
            close();
            return;
        }
        m_entry.setOnSuccess(m_successUI.getSelection());
        m_entry.setOnFailure(m_failureUI.getSelection());
        m_entry.setLocation(m_workflowPathUI.getText());
        // A null single checkbox means the newer two-checkbox layout is in use; otherwise both
        // discard flags take the single box's value.
        m_entry.setDiscardOnSuccess(m_discardAfterExecutionUI == null ? m_discardAfterSuccessfulExecutionUI.getSelection()
                        : m_discardAfterExecutionUI.getSelection());
        m_entry.setDiscardOnFailure(m_discardAfterExecutionUI == null ? m_discardAfterFailedExecutionUI.getSelection()
                        : m_discardAfterExecutionUI.getSelection());
        m_entry.setReset(m_resetUI.getSelection());
        m_entry.setMailActions(m_notificationPanel.getSendMailActionsREST());
        // The workflow name is derived from the location just stored, so it always matches the
        // saved path.
        m_entry.setWorkflow(CallWorkflowComposite.getWorkflowName(m_entry.getLocation()));
        m_entry.setConfiguration(m_configuration);

        setReturnCode(OK);
        close();
    }

    /**
     * Returns the same entry object passed in or created by the constructor; after OK it holds the
     * edited values.
     */
    CallWorkflowTable.WorkflowEntry getEntry() {
        return m_entry;
    }

    /**
     * Workflow picker whose validator rejects anything that is not a workflow the user can
     * execute.
     */
    static final class DestinationSelectionDialog extends SpaceResourceSelectionDialog {

        /**
         * Opens a SpaceResourceSelectionDialog that only accepts workflows the user is allowed to execute.
         *
         * @param parentShell parent shell
         * @param acceptedMountIDs the mount ids to be included in the tree
         * @param initialSelection the initial selection to be opened or <code>null</code>
         */
        public DestinationSelectionDialog(final Shell parentShell, final String[] acceptedMountIDs,
                final ContentObject initialSelection) {
            super(parentShell, acceptedMountIDs, initialSelection);
            setValidator(new Validator() {

                /**
                 * {@inheritDoc}
                 */
                @Override
                public String validateSelectionValue(final AbstractExplorerFileStore sel, final String currentName) {
                    // The workflow check runs first, so fetchInfo and the cast to
                    // RestServerExplorerFileInfo are reached only for workflows.
                    if (!AbstractExplorerFileStore.isWorkflow(sel)) {
                        return "The destination must be a workflow.";
                    }
                    // check whether we have execute permissions
                    final RestServerExplorerFileInfo selGroupInfo = (RestServerExplorerFileInfo)sel.fetchInfo();
                    if (!selGroupInfo.isExecutable()) {
                        return "Cannot execute workflow: No execute permissions.";
                    }
                    // null tells the selection dialog the choice is valid; any string is shown as
                    // the error.
                    return null;
                }
            });
            setTitle("Workflow");
            setHeader("Execute workflow...");
            setDescription("Select a workflow.");
        }

        /**
         * Returns the same value as getSelection.
         */
        AbstractExplorerFileStore getSelectedDestination() {
            return getSelection();
        }

    }
}
