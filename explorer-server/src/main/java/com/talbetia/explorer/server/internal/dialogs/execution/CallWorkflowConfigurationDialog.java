/*
 * Shows a resizable dialog titled "Workflow Configuration" that wraps a
 * WorkflowConfigurationComposite for viewing and editing a called workflow's JSON configuration.
 * The panel is only created in createDialogArea, so loadConfiguration and getConfiguration work
 * after the dialog area exists, and both delegate to it.
 */
package com.talbetia.explorer.server.internal.dialogs.execution;

import java.awt.EventQueue;

import javax.json.JsonObject;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;

@SuppressWarnings("javadoc")
public class CallWorkflowConfigurationDialog extends Dialog {

    private WorkflowConfigurationComposite m_configPanel;

    private final RemoteExplorerFileStore m_workflow;

    protected CallWorkflowConfigurationDialog(final Shell parent, final RemoteExplorerFileStore workflow) {
        super(parent);
        // Sets the return code to CANCEL so the dialog reports cancel unless a button press
        // replaces it.
        setReturnCode(CANCEL);
        m_workflow = workflow;
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Workflow Configuration");
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        final Composite overall = new Composite(parent, SWT.FILL);
        // Asks for a 475 by 600 pixel area; the grid data still lets it fill and grow with the
        // shell.
        gridData.widthHint = 475;
        gridData.heightHint = 600;
        overall.setLayoutData(gridData);
        overall.setLayout(new GridLayout(1, false));
        createConfigurationOptions(overall);
        return overall;
    }

    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        super.createButtonsForButtonBar(parent);
        if (getButton(IDialogConstants.OK_ID) != null) {
            // As the pointer enters OK, the panel is told to give up focus, before any click on
            // the button registers.
            getButton(IDialogConstants.OK_ID).addListener(SWT.MouseEnter, ev -> m_configPanel.loseFocus());
        }
    }

    /**
     * Create UI elements for the configuration panel.
     *
     * @param optionPanel the parent panel, the configuration panel belongs to
     */
    private void createConfigurationOptions(final Composite optionPanel) {
       m_configPanel = new WorkflowConfigurationComposite(optionPanel, SWT.FILL, this, m_workflow);
    }

    /** Removes the node context of the configuration panel on the AWT event queue. */
    public void cleanNodeContext() {
        // The panel's node context is removed on the AWT event queue instead of the SWT UI thread,
        // and invokeLater returns before that work runs.
        EventQueue.invokeLater(() -> m_configPanel.removeNodeContext());
    }

    JsonObject getConfiguration() {
        return m_configPanel.getConfiguration();
    }

    void loadConfiguration(final JsonObject configuration) {
        // A null configuration is ignored and the panel keeps whatever it already shows.
        if (configuration == null) {
            return;
        }
        m_configPanel.loadConfiguration(configuration);
    }
}
