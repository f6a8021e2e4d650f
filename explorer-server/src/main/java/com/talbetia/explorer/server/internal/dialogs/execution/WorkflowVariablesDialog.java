/*
 * Shows workflow variables in an editable table inside a JFace dialog and hands back the edited
 * values after OK. The constructor copies the incoming variables into m_vars, and createDialogArea
 * turns each one into a FlowVariable row. Double-clicking a row or pressing Edit sends the
 * selected row through editWorkflowVariable, which swaps in the edited variable at the same index.
 * okPressed then rebuilds m_vars from the table rows, and callers read that result through
 * getVariables after the dialog closes.
 */
package com.talbetia.explorer.server.internal.dialogs.execution;

import com.talbetia.enterprise.utility.WorkflowVariable;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.knime.core.node.workflow.FlowVariable;
import org.knime.workbench.ui.wfvars.WorkflowVariableTable;

/**
 * Dialog to enable the user to change workflow variable values during execution on server.
 */
public class WorkflowVariablesDialog extends Dialog {

    /** The workflow variable table. */
    private WorkflowVariableTable m_table;
    /** Button to edit a workflow variable. */
    private Button m_editVarBtn;
    /** Label to show warnings. */
    private Label m_warningLabel;
    /** Current list of variables to be displayed and edited. The variables of the table are written back into this
     * list when the user presses OK to close this dialog. */
    private List<WorkflowVariable> m_vars = null;

    /**
     * @param parentShell the parent shell
     * @param variables the workflow variables to display and edit
     */
    public WorkflowVariablesDialog(Shell parentShell, final Collection<WorkflowVariable> variables) {
        super(parentShell);
        // Copying into a new list means the clear and refill in okPressed never touch the caller's
        // collection.
        m_vars = new LinkedList<>(variables);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        // Only an OK button is created, so the dialog has no Cancel button of its own.
        createButton(parent, IDialogConstants.OK_ID, "OK", true);
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Control createDialogArea(final Composite parent) {

        // The widget tree is a one-column grid holding a two-column grid (table on the left,
        // buttons on the right), with the red warning label below it.
        parent.getShell().setText("Set Workflow Variable Values");
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(1, false));
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        Composite tableAndBtnsComp = new Composite(composite, SWT.NONE);
        tableAndBtnsComp.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout gridLayout = new GridLayout(2, false);
        tableAndBtnsComp.setLayout(gridLayout);

        Composite tableComp = new Composite(tableAndBtnsComp, SWT.NONE);

        GridData gridData = new GridData(GridData.FILL_BOTH);
        gridData.grabExcessHorizontalSpace = true;

        tableComp.setLayout(new FillLayout());
        tableComp.setLayoutData(gridData);

        m_table = new WorkflowVariableTable(tableComp);
        // fill in the table
        for (WorkflowVariable var : m_vars) {
            // Only String, Double and Integer values become table rows; a variable holding any
            // other value type is not added.
            Object t = var.getValue();
            if (t instanceof String) {
                m_table.add(new FlowVariable(var.getName(), (String)var.getValue()));
            } else if (t instanceof Double) {
                m_table.add(new FlowVariable(var.getName(), (Double)var.getValue()));
            } else if (t instanceof Integer) {
                m_table.add(new FlowVariable(var.getName(), (Integer)var.getValue()));
            }
        }
        // The viewer is refreshed once after all rows are added so it shows them.
        m_table.getViewer().refresh();

        m_table.getViewer().addDoubleClickListener(new IDoubleClickListener() {
            @Override
            public void doubleClick(final DoubleClickEvent event) {
                Table table = m_table.getViewer().getTable();
                // The index read from the SWT table is the same index used by m_table.get and
                // later by replace.
                int index = table.getSelectionIndex();
                FlowVariable var = m_table.get(index);
                // check if the variable is global constant
                editWorkflowVariable(var, index);
            }
        });

        Composite btnsComp = new Composite(tableAndBtnsComp, SWT.NONE);
        btnsComp.setLayout(new GridLayout(1, false));
        gridData = new GridData();
        gridData.verticalAlignment = SWT.FILL;
        btnsComp.setLayoutData(gridData);

        gridData = new GridData();
        // This GridData gives the Edit button a fixed width hint of 80 pixels.
        gridData.widthHint = 80;

        // button to edit a parameter
        m_editVarBtn = new Button(btnsComp, SWT.PUSH);
        m_editVarBtn.setText("Edit");
        m_editVarBtn.setLayoutData(gridData);
        m_editVarBtn.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(final SelectionEvent e) {
                int selectionIdx = m_table.getViewer().getTable().getSelectionIndex();
                // The table reports -1 when no row is selected, so a warning is shown instead of
                // editing.
                if (selectionIdx < 0) {
                    MessageDialog.openWarning(getShell(), "Empty selection", "Please select the parameter you want to edit.");
                    return;
                }
                FlowVariable selectedVar = m_table.get(selectionIdx);
                // check if the variable is global constant
                editWorkflowVariable(selectedVar, selectionIdx);
            }

            @Override
            public void widgetDefaultSelected(final SelectionEvent e) {
                // A default selection, such as pressing Enter on the button, does the same as a
                // click.
                widgetSelected(e);
            }
        });

        // label for warnings
        m_warningLabel = new Label(composite, SWT.NONE);
        m_warningLabel.setText("");
        m_warningLabel.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_RED));
        m_warningLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        return composite;
    }

    /**
     * Opens a dialog allowing to edit value of a workflow variable.
     *
     * @param selectedVar selected workflow variable
     * @param selectionIdx selected workflow variable index in the table
     */
    private void editWorkflowVariable(final FlowVariable selectedVar, final int selectionIdx) {
        // Rows that are global constants are refused with an error, and the table is left
        // unchanged.
        if (selectedVar.isGlobalConstant()) {
            MessageDialog.openError(getParentShell(), "Global Constant",
                    selectedVar.getName() + " is a global constant " +
                            "and cannot be modified!");
            return;
        } else {
            WorkflowVariablesEditDialog dialog =
                    new WorkflowVariablesEditDialog();
            dialog.create();
            dialog.loadFrom(selectedVar);
            // If the edit dialog is cancelled, the row is left as it was.
            if (dialog.open() == Window.CANCEL) {
                return;
            }
            FlowVariable var = dialog.getScopeVariable();
            // A null result leaves the row alone; otherwise the row at the same index is replaced,
            // so row order is kept.
            if (var != null) {
                m_table.replace(selectionIdx, var);
                m_table.getViewer().refresh();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void okPressed() {
        // fill in the current list of variables
        List<FlowVariable> fvs = m_table.getVariables();
        // m_vars is rebuilt only from the table rows, so after OK it holds exactly the variables
        // the table shows, in table order.
        m_vars.clear();
        WorkflowVariable wv;
        for (FlowVariable fv : fvs) {
            // DOUBLE and INTEGER keep their numeric values, and every other type is stored through
            // getStringValue.
            switch (fv.getType()) {
                case DOUBLE:
                    wv = new WorkflowVariable(fv.getName(), fv.getDoubleValue());
                    break;
                case INTEGER:
                    wv = new WorkflowVariable(fv.getName(), fv.getIntValue());
                    break;
                default:
                    wv = new WorkflowVariable(fv.getName(), fv.getStringValue());
                    break;
            }
            m_vars.add(wv);
        }
        // super.okPressed runs only after m_vars is refilled, so the list is complete by the time
        // the dialog closes.
        super.okPressed();
    }

    /**
     * @return the updated list of variables.
     */
    public List<WorkflowVariable> getVariables() {
        // This is the same list object the dialog edits; it holds the constructor's copy until OK
        // is pressed.
        return m_vars;
    }

}
