/*
 * Shows a resizable dialog where the user reviews and changes a workflow's variable values before
 * execution. The constructor copies the given variables into m_vars. createDialogArea turns each
 * String, Double or Integer value into a FlowVariable row of the table. Double-click and the Edit
 * button both send the selected row to editWorkflowVariable, which opens a
 * WorkflowVariablesEditDialog and replaces that row in place. okPressed rebuilds m_vars from the
 * table rows, so getVariables returns edited values only after OK; before that it returns the
 * constructor's copy.
 */
package com.talbetia.explorer.server.dialogs.execution;

import com.talbetia.enterprise.utility.WorkflowVariable;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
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
 * Allows to set the flow variables in the file explorer server tree view when
 * executing a workflow on the server. The dialog contains a table with all the
 * workflow variables of the workflow and the <code>Edit</code> button allows to
 * edit them. The variables can then be edited using the
 * {@link WorkflowVariablesEditDialog} dialog.
 *
 */
public class WorkflowVariablesDialog extends Dialog {
    /**
     * Holds one FlowVariable per row; both edit paths use the viewer's selection index directly as
     * the index into this table.
     */
    private WorkflowVariableTable m_table;
    private Button m_editVarBtn;
    private Label m_warningLabel;
    /**
     * The working list: the constructor's copy until OK is pressed, then rebuilt from the table
     * rows by okPressed.
     */
    private List<WorkflowVariable> m_vars = null;

    /**
     * Creates new instance of <code>WorkflowVariablesDialog</code> with the
     * given workflow variables.
     *
     * @param shell the parent shell of the dialog
     * @param variables the list of workflow variables
     */
    public WorkflowVariablesDialog(final Shell shell,
            final Collection<WorkflowVariable> variables) {
        super(shell);
        // Copies into a new list so that clearing and refilling it in okPressed never touches the
        // caller's collection; a null collection fails here.
        m_vars = new LinkedList<WorkflowVariable>(variables);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        // Only an OK button is created; closing the dialog any other way skips okPressed and
        // leaves m_vars as given.
        createButton(parent, Window.OK, "OK",
                true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isResizable() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Control createDialogArea(final Composite parent) {
        parent.getShell().setText("Set Workflow Variable Values");
        // main composite
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(1, false));
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // composite containing table and button
        Composite tableAndBtnsComp = new Composite(composite, SWT.NONE);
        tableAndBtnsComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
                true));
        // Two columns: the table composite on the left takes the extra space, and the button
        // column sits on the right.
        tableAndBtnsComp.setLayout(new GridLayout(2, false));

        // composite containing the table
        Composite tableComp = new Composite(tableAndBtnsComp, SWT.NONE);
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        gridData.grabExcessHorizontalSpace = true;
        tableComp.setLayout(new FillLayout());
        tableComp.setLayoutData(gridData);

        m_table = new WorkflowVariableTable(tableComp);
        // fill the table with variables
        for (WorkflowVariable var : m_vars) {
            // Values of any other type get no row, so they are dropped from the table and, after
            // OK, from getVariables as well.
            Object value = var.getValue();
            if (value instanceof String) {
                m_table.add(new FlowVariable(var.getName(),
                        (String)var.getValue()));
            } else if (value instanceof Double) {
                m_table.add(new FlowVariable(var.getName(),
                        (Double)var.getValue()));
            } else if (value instanceof Integer) {
                m_table.add(new FlowVariable(var.getName(),
                        (Integer)var.getValue()));
            }
        }
        // Refreshes once after all rows are added so the viewer shows them.
        m_table.getViewer().refresh();
        m_table.getViewer().addDoubleClickListener(new IDoubleClickListener() {
            @Override
            public void doubleClick(final DoubleClickEvent event) {
                final Table table = m_table.getViewer().getTable();
                // The table's selection index is used unchanged as the row index into m_table.
                final int index = table.getSelectionIndex();
                final FlowVariable var = m_table.get(index);

                editWorkflowVariable(var, index);
            }
        });

        // buttons
        Composite btnsComp = new Composite(tableAndBtnsComp, SWT.NONE);
        btnsComp.setLayout(new GridLayout(1, false));
        gridData = new GridData();
        gridData.verticalAlignment = SWT.FILL;
        btnsComp.setLayoutData(gridData);

        gridData = new GridData();
        gridData.widthHint = 80;

        m_editVarBtn = new Button(btnsComp, SWT.PUSH);
        m_editVarBtn.setText("Edit");
        m_editVarBtn.setLayoutData(gridData);
        m_editVarBtn.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetDefaultSelected(final SelectionEvent arg0) {
                // Default selection of the button is handled exactly like a click.
                widgetSelected(arg0);
            }

            @Override
            public void widgetSelected(final SelectionEvent arg0) {
                final int selectionIdx =
                        m_table.getViewer().getTable().getSelectionIndex();
                // getSelectionIndex returns -1 when no row is selected, so the user is warned
                // instead of an edit being attempted.
                if (selectionIdx < 0) {
                    MessageDialog.openWarning(getShell(), "Empty selection",
                            "Please select the parameter you want to edit.");
                    return;
                }
                final FlowVariable selectedVar = m_table.get(selectionIdx);
                editWorkflowVariable(selectedVar, selectionIdx);
            }
        });

        // Red, initially empty label spanning the full width below the table and button area.
        m_warningLabel = new Label(composite, SWT.NONE);
        m_warningLabel.setText("");
        m_warningLabel.setForeground(Display.getDefault().getSystemColor(
                SWT.COLOR_RED));
        m_warningLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        return composite;
    }

    private void editWorkflowVariable(final FlowVariable selectedVar,
            final int selectionIdx) {
        // Global constants are refused with an error message before any edit dialog is built.
        if (selectedVar.isGlobalConstant()) {
            MessageDialog.openError(getParentShell(), "Global Constant",
                    selectedVar.getName() + " is a global constant "
                            + "and can not be modified!");
            return;
        }
        // edit variable
        WorkflowVariablesEditDialog dialog =
                new WorkflowVariablesEditDialog();
        // create() builds the edit dialog's widgets first, so loadFrom has controls to fill before
        // open() shows them.
        dialog.create();
        // fill the dialog with values of the selected variable
        dialog.loadFrom(selectedVar);
        // On cancel the row is left exactly as it was.
        if (dialog.open() == Window.CANCEL) {
            return;
        }
        // replace the variable with a possibly modified one
        FlowVariable var = dialog.getScopeVariable();
        // A null result also leaves the row unchanged; otherwise the row at the same index is
        // replaced and the viewer refreshed to show the new value.
        if (var != null) {
            m_table.replace(selectionIdx, var);
            m_table.getViewer().refresh();
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void okPressed() {
        // get the result from table
        List<FlowVariable> fvs = m_table.getVariables();
        // Rebuilt in table row order, so every accepted edit ends up in the result.
        m_vars.clear();
        for (FlowVariable fv : fvs) {
            WorkflowVariable wv;
            // The FlowVariable type picks the WorkflowVariable value: DOUBLE and INTEGER keep
            // their numbers, and every other type is stored through getStringValue.
            switch (fv.getType()) {
            case DOUBLE:
                wv = new WorkflowVariable(fv.getName(), fv.getDoubleValue());
                break;
            case INTEGER:
                wv = new WorkflowVariable(fv.getName(), fv.getIntValue());
                break;
            default:
                wv = new WorkflowVariable(fv.getName(), fv.getStringValue());
            }
            m_vars.add(wv);
        }
        // Called last, so the dialog closes with the OK code only after m_vars has been filled.
        super.okPressed();
    }

    /**
     * Returns the list of modified workflow variables.
     *
     * @return the list of modified workflow variables
     */
    public List<WorkflowVariable> getVariables() {
        // Returns the live list, not a copy.
        return m_vars;
    }
}
