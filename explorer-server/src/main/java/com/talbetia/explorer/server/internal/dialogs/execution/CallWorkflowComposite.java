/*
 * Builds the section of the remote execute dialog where a user lists workflows to call once the
 * executed workflow finishes, and converts between scheduled-job actions and table rows. The
 * constructor reads the server version, whether the server supports call-workflow actions and
 * whether the store is hub content, then builds a checkbox, a CallWorkflowTable and a "Clear all"
 * button. loadDialogSettings fills the table from a scheduled job's CallWorkflowActions and their
 * SendMailActions, and getCallWorkflowActions turns the rows back into actions. The checkbox
 * state, kept in m_callWorkflow, gates the table, the clear button and the returned actions, and
 * validation errors go to the parent dialog so it can update its OK button.
 */
package com.talbetia.explorer.server.internal.dialogs.execution;

import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions.Action;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions.CallWorkflowAction;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions.CallWorkflowAction.WorkflowActionBuilder;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions.SendMailAction;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;
import com.talbetia.enterprise.server.rest.api.v4.schedule.ent.ScheduledJobInfo;
import com.talbetia.enterprise.utility.KnimeServerConstants;
import com.talbetia.explorer.server.ServerExplorerFileStore;
import com.talbetia.explorer.server.internal.dialogs.execution.CallWorkflowTable.TableContentProvider;
import com.talbetia.explorer.server.internal.dialogs.execution.CallWorkflowTable.WorkflowEntry;
import com.talbetia.explorer.server.rest.RestServerExplorerFileStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.knime.core.util.Version;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;

@SuppressWarnings("javadoc")
public class CallWorkflowComposite extends Composite implements SelectionListener {

    private Button m_callWorkflowsUI;

    private Button m_clearTableUI;

    private CallWorkflowTable m_callWorkflowTable;

    /**
     * Mirrors the checkbox; it is only written in toggleCallWorkflow, and getCallWorkflowActions
     * returns an empty list while it is false.
     */
    private boolean m_callWorkflow;

    private final RemoteExplorerFileStore m_workflow;

    private final Version m_serverVersion;

    /**
     * When false, no entries are loaded from a scheduled job and no actions are returned, whatever
     * the table holds.
     */
    private final boolean m_supportsAction;

    private final RemoteExecuteDialog m_parentDialog;

    private final boolean m_isHub;

    public CallWorkflowComposite(final Composite parent, final int style, final RemoteExplorerFileStore workflow,
        final RemoteExecuteDialog parentDialog) {

        super(parent, style);
        m_workflow = workflow;
        m_parentDialog = parentDialog;
        // The store must be a RestServerExplorerFileStore or a ServerExplorerFileStore; any other
        // RemoteExplorerFileStore makes the cast throw ClassCastException, and the same holds for
        // the next field.
        m_serverVersion = workflow instanceof RestServerExplorerFileStore
                ? ((RestServerExplorerFileStore)workflow).getRemoteFileSystem().getAuthenticator()
                    .getServerInformation().getVersion()
                : ((ServerExplorerFileStore)workflow).getServerFeatures().serverVersion();
        m_supportsAction = workflow instanceof RestServerExplorerFileStore
                ? ((RestServerExplorerFileStore)workflow).getServerFeatures().supportsCallWorkflowAction()
                : ((ServerExplorerFileStore)workflow).getServerFeatures().supportsCallWorkflowAction();
        // Only a REST store whose file system reports hub content sets this flag; it decides in
        // addLocation whether an action gets a workflow URI or a plain location, and it is also
        // handed to the table.
        m_isHub = workflow instanceof RestServerExplorerFileStore
                && ((RestServerExplorerFileStore)workflow).getRemoteFileSystem().isHubServerContent();

        final GridLayout layout = new GridLayout(1, false);
        setLayout(layout);

        // Call workflow section
        createCallWorkflowOptions(this);
    }

    /**
     * Create UI elements for the call workflow option panel.
     *
     * @param optionPanel the parent composite, the UI elements belong to
     */
    private void createCallWorkflowOptions(final Composite optionPanel) {
        /**
         * The workflow call section is disabled if • The server does not support call workflow actions • The
         * workflow is not accessed via REST.
         */
        boolean disabled = false;
        // Two cases disable the section: a server without call-workflow support, which is checked
        // first and shows the version message, and otherwise any store that is not accessed over
        // REST.
        if (!m_supportsAction) {
            final Version serverVersion = m_workflow instanceof RestServerExplorerFileStore
                    ? ((RestServerExplorerFileStore)m_workflow).getRemoteFileSystem().getAuthenticator()
                        .getServerInformation().getVersion()
                    : ((ServerExplorerFileStore)m_workflow).getServerFeatures().serverVersion();
            final String message = new StringBuilder("This feature requires KNIME Server ")//
                .append(KnimeServerConstants.VERSION_410)//
                .append(" or higher. Current version is ")//
                .append(serverVersion)//
                .append(" ").toString();//
            disablePanel(optionPanel, message);
            disabled = true;
        } else if (!(m_workflow instanceof RestServerExplorerFileStore)) {
            disablePanel(optionPanel, "The feature requires that REST is used!");
            disabled = true;
        }
        // checkbox for enabling the workflow option
        m_callWorkflowsUI = new Button(optionPanel, SWT.CHECK);
        m_callWorkflowsUI.setText("Call workflows upon completion");
        m_callWorkflowsUI.setEnabled(!disabled);
        m_callWorkflowsUI.setToolTipText("If this option is checked," //
            + " the specified workflows are executed after the workflow is executed.");

        // Must run before the listener below is attached, since m_clearTableUI is only created
        // inside createCallWorkflowPanel and would still be null here.
        createCallWorkflowPanel(optionPanel);

        m_clearTableUI.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // Empties the table's content provider; the checkbox and m_callWorkflow keep their
                // state.
                m_callWorkflowTable.getContentProvider().removeAllEntries();
            }

        });

        m_callWorkflowsUI.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(final SelectionEvent e) {
                toggleCallWorkflow();
            }
        });

    }

    /**
     * Disables the whole given composite and adds a wrapping italic label in 8 pt, indented 5
     * pixels, that shows why.
     */
    private static void disablePanel(final Composite optionPanel, final String message) {
        optionPanel.setEnabled(false);
        GridData gridData = new GridData(SWT.LEFT, SWT.NONE, true, false);
        gridData.horizontalIndent = 5;
        Label disableLabelUI = new Label(optionPanel, SWT.WRAP);
        disableLabelUI.setEnabled(false);
        FontDescriptor italicDescriptor = FontDescriptor.createFrom(disableLabelUI.getFont()).setHeight(8)
            .setStyle(SWT.ITALIC);
        Font italicFont = italicDescriptor.createFont(disableLabelUI.getDisplay());
        disableLabelUI.setFont(italicFont);
        disableLabelUI.setText(message);
        disableLabelUI.setLayoutData(gridData);
    }

    /**
     * Create UI elements for the call workflow panel.
     *
     * @param optionPanel the parent composite, the UI elements belong to
     */
    private void createCallWorkflowPanel(final Composite optionPanel) {
        // The whole part is enclosed in a composite which contains the table, which displays all call
        // workflow actions, and a bar below it, which contains the button for clearing the table.
        final Composite overall = new Composite(optionPanel, SWT.FILL);
        overall.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        overall.setLayout(new GridLayout());

        final Composite tableComp = new Composite(overall, SWT.FILL);
        tableComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // The table lives in its own composite that grows in both directions; it receives this
        // composite and the hub flag.
        m_callWorkflowTable = new CallWorkflowTable(tableComp, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION
            | SWT.V_SCROLL, this, m_isHub);

        // Bottom bar with two columns and no margins or spacing, fixed at 450 pixels wide: an
        // optional version notice on the left and the clear button pushed to the right.
        final Composite composite = new Composite(overall, SWT.NONE);
        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.verticalSpacing = 0;
        gridLayout.horizontalSpacing = 0;
        composite.setLayout(gridLayout);
        GridData gridData = new GridData(450, SWT.DEFAULT);
        gridData.heightHint = 30;
        composite.setLayoutData(gridData);
        // When actions are unsupported, the version notice is repeated under the table, here using
        // the version stored by the constructor.
        if (!m_supportsAction) {
            gridData = new GridData(360, SWT.DEFAULT);
            gridData.verticalAlignment = SWT.TOP;
            Label oldVersionInfoLabelUI = new Label(composite, SWT.WRAP);
            oldVersionInfoLabelUI.setEnabled(false);
            FontDescriptor italicDescriptor = FontDescriptor.createFrom(oldVersionInfoLabelUI.getFont()).setHeight(8)
                .setStyle(SWT.ITALIC);
            Font italicFont = italicDescriptor.createFont(oldVersionInfoLabelUI.getDisplay());
            oldVersionInfoLabelUI.setFont(italicFont);
            oldVersionInfoLabelUI.setText(new StringBuilder("This feature requires KNIME Server ")//
                .append(KnimeServerConstants.VERSION_410).append(" or higher. Current version is ")//
                .append(m_serverVersion).append(" ").toString());
            oldVersionInfoLabelUI.setLayoutData(gridData);
        }
        gridData = new GridData(SWT.RIGHT, SWT.TOP, true, false);
        gridData.heightHint = 25;
        m_clearTableUI = new Button(composite, SWT.PUSH);
        m_clearTableUI.setText("Clear all");
        m_clearTableUI.setLayoutData(gridData);
        // Starts disabled; toggleCallWorkflow enables it together with the table whenever the
        // checkbox is ticked.
        m_clearTableUI.setEnabled(false);
    }

    /**
     * Load dialog settings from file store.
     *
     * @param scheduledJob the remote explorer file store containing the scheduled job
     *
     */
    void loadDialogSettings(final RestServerExplorerFileStore scheduledJob) {
        // Without action support the table stays empty and the checkbox untouched.
        if (!m_supportsAction) {
            return;
        }
        final TableContentProvider prov = m_callWorkflowTable.getContentProvider();
        // Only scheduled jobs are accepted; anything else raises IllegalArgumentException in the
        // else branch, and a CoreException while fetching the job is wrapped in one as well.
        if (scheduledJob.fetchInfo().isScheduledFlow()) {
            final ScheduledJobInfo execInfo;
            try {
                execInfo = scheduledJob.getScheduledJob();
            } catch (CoreException e) {
                throw new IllegalArgumentException(
                    "Error occurred while retrieving scheduled job: " + scheduledJob, e);
            }
            // Actions of other types are ignored; if there are no CallWorkflowActions the method
            // returns early, so the checkbox, the error state and the toggle are left unchanged.
            if (execInfo.getActions().isPresent()) {
                // collect all CallWorkflowActions
                final List<CallWorkflowAction> callWorkflowActions = execInfo.getActions().get().stream()
                    .filter(item -> item instanceof CallWorkflowAction).map(item -> (CallWorkflowAction)item)
                    .collect(Collectors.toList());
                if (callWorkflowActions.isEmpty()) {
                    return;
                }
                // iterate over all call workflow actions
                for (final CallWorkflowAction action : callWorkflowActions) {
                    // Only the SendMailActions nested in each call action are kept for the row;
                    // other nested action types are dropped.
                    final List<SendMailAction> mailActions = action.getActions().stream()
                        .filter(item -> (item instanceof SendMailAction))
                        .map(item -> (SendMailAction)item).collect(Collectors.toList());
                    // The row's name is the last path segment of the location, so
                    // "/team/flows/Report" is shown as "Report".
                    final String location = extractLocation(action);
                    prov.addEntry(new WorkflowEntry(getWorkflowName(location), location, action.isOnSuccess(),
                        action.isOnFailure(), action.isDiscardAfterSuccessfulExec(), action.isDiscardAfterFailedExec(),
                        mailActions, action.getConfiguration(), action.isReset()));
                }
            }
            // Ticking the checkbox here does not fire its listener, so toggleCallWorkflow is
            // called explicitly below to enable the table and add the dummy row.
            if (!prov.getAllEntries().isEmpty()) {
                m_callWorkflowsUI.setSelection(true);
            }
            // Each message from validateEntries is joined with ", "; any non-empty result leads
            // setError to show one generic message.
            final String errMsg = String.join(", ", m_callWorkflowTable.validateEntries());
            setError(errMsg);
            toggleCallWorkflow();
        } else {
            throw new IllegalArgumentException("The selected item is not a scheduled job: " + scheduledJob);
        }
    }

    /**
     * Without a workflow URI the action's stored location is used as is; otherwise the URI's last
     * segment is taken as an ID and resolved through the REST file system to the item's path,
     * falling back to the ID itself when nothing is found, so "a/b/id42" resolves to the item's
     * path or stays "id42".
     */
    private String extractLocation(final CallWorkflowAction action) {
        final String workflowUri = action.getWorkflowUri();
        if (StringUtils.isEmpty(workflowUri)) {
            return action.getLocation();
        } else {
            final String wfName = getWorkflowName(workflowUri);
            final Optional<RepositoryItem> wf =
                ((RestServerExplorerFileStore)m_workflow).getRemoteFileSystem().getRepositoryItemById(wfName);
            return wf.map(RepositoryItem::getPath).orElse(wfName);
        }
    }

    /**
     * Set error for missing workflows
     *
     * @param errMsg error message
     */
    void setError(final String errMsg) {
        // The detail text is dropped: any non-empty input shows one fixed sentence, while an empty
        // or null input clears the error, and the parent then re-evaluates its OK button.
        m_parentDialog.setCallWorkflowErrorMessage(StringUtils.isEmpty(errMsg) ? ""
                : "Some workflow actions do not contain valid workflows anymore.");
        m_parentDialog.toggleOKButton();
    }

    /**
     * Returns a list of all call workflow actions.
     *
     * @return a list of all call workflow actions
     */
    List<CallWorkflowAction> getCallWorkflowActions() {
        // Returns an empty list while the checkbox is off or the server lacks support; otherwise
        // one action per table entry, in the provider's order.
        if (!m_callWorkflow || !m_supportsAction) {
            return Collections.emptyList();
        }
        final List<WorkflowEntry> entries = m_callWorkflowTable.getContentProvider().getAllEntries();

        final ArrayList<CallWorkflowAction> actions = new ArrayList<>();
        for (final WorkflowEntry entry : entries) {
            actions.add(createActionFromEntry(entry));
        }
        return actions;
    }

    private CallWorkflowAction createActionFromEntry(final WorkflowEntry entry) {
        // The entry's mail actions are copied into a fresh List<Action> and passed to setActions,
        // together with the success, failure, discard and reset flags and the JSON configuration.
        final List<Action> mailActions = new ArrayList<>();
        mailActions.addAll(entry.getMailActions());
        final WorkflowActionBuilder builder = CallWorkflowAction.builder()//
            .onSuccess(entry.isOnSuccess())//
            .onFailure(entry.isOnFailure())//
            .discardAfterSuccessfulExec(entry.isDiscardOnSuccess())//
            .discardAfterFailedExec(entry.isDiscardOnFailure())//
            .setActions(mailActions)//
            .configuration(entry.getConfiguration())//
            .reset(entry.isReset());
        addLocation(entry, builder);
        return builder.build();
    }

    private void addLocation(final WorkflowEntry entry, final WorkflowActionBuilder builder) {
        // Non-hub servers get the path as location; hub servers get a workflow URI made from the
        // entry's workflow ID, or from its path when the ID is null or empty.
        if (! m_isHub) {
            builder.location(entry.getLocation());
        } else {
            builder.workflowUri(
                StringUtils.isEmpty(entry.getWorkflowId()) ? entry.getLocation() : entry.getWorkflowId());
        }
    }

    /**
     * Enables or disables the call worfklow panel
     */
    private void toggleCallWorkflow() {
        // Called both by the checkbox listener and at the end of loadDialogSettings; ticking adds
        // WorkflowEntry.DUMMY to the provider and unticking removes it again.
        m_callWorkflow = m_callWorkflowsUI.getSelection();
        m_callWorkflowTable.getTable().setEnabled(m_callWorkflow);
        m_clearTableUI.setEnabled(m_callWorkflow);
        final TableContentProvider tcProv = m_callWorkflowTable.getContentProvider();
        if (m_callWorkflow) {
            tcProv.addEntry(WorkflowEntry.DUMMY);
        } else {
            tcProv.removeEntry(WorkflowEntry.DUMMY);
        }
    }

    /**
     * Both SelectionListener callbacks do nothing; the checkbox and the clear button are handled
     * by their own anonymous adapters.
     */
    @Override
    public void widgetSelected(final SelectionEvent e) {
        // nothing to do
    }

    @Override
    public void widgetDefaultSelected(final SelectionEvent e) {
        // nothing to do
    }

    /**
     * Return {@code true}, if server supports new support for workflow actions.
     *
     * @return {@code true}, if server supports new support for workflow actions.
     */
    boolean isSupportsAction() {
        return m_supportsAction;
    }

    RemoteExplorerFileStore getWorkflow() {
        return m_workflow;
    }

    /**
     * Return the workflow name from a path
     *
     * @param path the path of the workflow
     *
     * @return the workflow name
     */
    static String getWorkflowName(final String path) {
        // Keeps the text after the last slash, or the whole string when there is none: "/a/b/Flow"
        // gives "Flow", "Flow" stays "Flow", and "a/" gives an empty name; a null path throws
        // NullPointerException.
        return path.substring(path.contains("/") ? path.lastIndexOf('/') + 1 : 0);
    }
}
