/*
 * Lets the user edit a list of workflow variables in a table and hands the edited list back. The
 * constructor copies the given variables, and createDialogArea turns each String, Double or
 * Integer value into a FlowVariable row. The Edit button or a double-click opens a separate edit
 * dialog whose result replaces the selected row. On OK, okPressed turns every table row back into
 * a WorkflowVariable and refills the same list that getVariables returns, so callers should read
 * it after open() returns OK.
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
 * A dialog that shows a table to the user so workflow variables
 * can be edited.
 * The {@link WorkflowVariable}s are converted to FlowVariables first.
 * For OK pressed, all the FlowVariables are converted back to
 * WorkflowVariables and provided back by a getter method.
 *
 */
public class WorkflowVariablesDialog extends Dialog {

    /**
     * Holds the editable rows and is the source okPressed reads the final values from; it is null
     * until createDialogArea has run.
     */
    private WorkflowVariableTable m_table;

    /**
     * Push button in the right-hand column that edits the selected row, or warns when no row is
     * selected.
     */
    private Button m_editVarBtn;

    /**
     * Red label spanning the full width below the table; it starts with empty text.
     */
    private Label m_warningLabel;

    // stores the variables that are being edited from the table
    private List<WorkflowVariable> m_vars = null;

    /***
     * Constructs an instance, providing the variables to be set.
     * @param variables
     */
    public WorkflowVariablesDialog(final Shell shell, final Collection<WorkflowVariable> variables) {
        super(shell);
        // The variables are copied into a new list, so clearing and refilling it in okPressed
        // never changes the caller's collection.
        m_vars = new LinkedList<WorkflowVariable>(variables);
    }


    /**
     * Creates the okay button.
     *
     * @param parent the parent composite
     */
    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        // create OK button
        createButton(parent, IDialogConstants.OK_ID, "OK", true);
    }

    /**
     * Resizing is allowed, and the table area uses FILL_BOTH, so it grows with the window.
     */
    @Override
    protected boolean isResizable() {
        return true;
    }


    @Override
    protected Control createDialogArea(final Composite parent) {
        parent.getShell().setText("Set Workflow Variable Values");

        // composite with grid layout and two rows
        Composite composite = new Composite(parent, SWT.NONE);
        // One column: the table-and-buttons row on top and the warning label below it.
        composite.setLayout(new GridLayout(1, false));
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        // Workflow Variable Table
        Composite tableAndBtnsComp = new Composite(composite, SWT.NONE);
        tableAndBtnsComp.setLayoutData(new GridData(GridData.FILL_BOTH));
        // Two columns: the table on the left and the button column on the right.
        tableAndBtnsComp.setLayout(new GridLayout(2, false));
        Composite tableComp = new Composite(tableAndBtnsComp, SWT.NONE);
        GridData gridData = new GridData(GridData.FILL_BOTH);
        gridData.grabExcessHorizontalSpace = true;
        tableComp.setLayout(new FillLayout());
        tableComp.setLayoutData(gridData);
        m_table = new WorkflowVariableTable(tableComp);
        // Each value is converted by its runtime type; a variable whose value is not a String,
        // Double or Integer gets no row in the table.
        for (WorkflowVariable var : m_vars) {
            Object value = var.getValue();
            if (value instanceof String) {
                m_table.add(new FlowVariable(var.getName(), (String)var.getValue()));
            } else if (value instanceof Double) {
                m_table.add(new FlowVariable(var.getName(), (Double)var.getValue()));
            } else if (value instanceof Integer) {
                m_table.add(new FlowVariable(var.getName(), (Integer)var.getValue()));
            }
        }
        // Refresh so the viewer shows the rows just added.
        m_table.getViewer().refresh();

        // A double-click on a row edits it the same way as the Edit button, using the row's index
        // in the table.
        m_table.getViewer().addDoubleClickListener(new IDoubleClickListener() {
            @Override
            public void doubleClick(final DoubleClickEvent event) {
                Table table = m_table.getViewer().getTable();
                int index = table.getSelectionIndex();
                FlowVariable var = m_table.get(index);
                editWorkflowVariable(var, index);
            }
        });

        // Button section
        Composite btnsComp = new Composite(tableAndBtnsComp, SWT.NONE);
        btnsComp.setLayout(new GridLayout(1, false));
        gridData = new GridData();
        gridData.verticalAlignment = SWT.FILL;
        btnsComp.setLayoutData(gridData);

        // Edit Button
        gridData = new GridData();
        gridData.widthHint = 80;
        m_editVarBtn = new Button(btnsComp, SWT.PUSH);
        m_editVarBtn.setText("Edit");
        m_editVarBtn.setLayoutData(gridData);
        m_editVarBtn.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(final SelectionEvent event) {
                // getSelectionIndex returns -1 when no row is selected, and the check below turns
                // that case into a warning instead of a row lookup.
                int selectionIdx = m_table.getViewer().getTable().getSelectionIndex();
                if (selectionIdx < 0) {
                    MessageDialog.openWarning(getShell(),
                        "Empty selection", "Please select the parameter you want to edit.");
                    return;
                }
                FlowVariable selectedVar = m_table.get(selectionIdx);
                editWorkflowVariable(selectedVar, selectionIdx);
            }

            @Override
            public void widgetDefaultSelected(final SelectionEvent event) {
                // Default selection, such as pressing Enter on the button, behaves like a click.
                widgetSelected(event);
            }
        });

        // Warning Label
        m_warningLabel = new Label(composite, SWT.NONE);
        m_warningLabel.setText("");
        m_warningLabel.setForeground(Display.getDefault()
                .getSystemColor(SWT.COLOR_RED));
        m_warningLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        return composite;
    }


    /**
     * Brings up the edit dialog, initialized with the selected variable
     * @param selectedVar
     * @param selectionIdx
     */
    private void editWorkflowVariable(final FlowVariable selectedVar, final int selectionIdx) {
        // Global constants are refused with an error, and the edit dialog is never opened for
        // them.
        if (selectedVar.isGlobalConstant()) {
            MessageDialog.openError(getParentShell(), "Global Constant",
                selectedVar.getName() + " is a global constant "
                + "and cannot be modified!");
            return;
        }
        WorkflowVariablesEditDialog dialog = new WorkflowVariablesEditDialog();
        // create() builds the edit dialog's controls before loadFrom fills them from the selected
        // variable.
        dialog.create();
        dialog.loadFrom(selectedVar);
        // Cancel leaves the table row unchanged.
        if (dialog.open() == Window.CANCEL) {
            return;
        }
        FlowVariable var = dialog.getScopeVariable();
        // A null result also leaves the row unchanged; otherwise the new variable replaces the old
        // one at the same index, which keeps the row order.
        if (var != null) {
            m_table.replace(selectionIdx, var);
            m_table.getViewer().refresh();
        }
    }


    /**
     * Transfers the edited FlowVariables back to WorkflowVariable instances and stores them.
     */
    @Override
    protected void okPressed() {
        // The list is rebuilt from the table rows in their displayed order, so rows replaced by
        // editing carry their new values.
        List<FlowVariable> fvs = m_table.getVariables();
        m_vars.clear();
        for (FlowVariable fv : fvs) {
            WorkflowVariable wv;
            // DOUBLE and INTEGER rows keep their numeric value, and every other type is stored as
            // its string value; for example, an INTEGER row named n with value 5 becomes a
            // WorkflowVariable named n holding 5.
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
        // The list is refilled before super.okPressed closes the dialog with OK, so getVariables
        // already reflects the edits when open() returns.
        super.okPressed();
    }
    /**
     * The workflow variables that have been modified in this dialog.
     */
    public List<WorkflowVariable> getVariables() {
        // Returns the internal list itself; until OK is pressed it still holds the copy of the
        // variables given to the constructor.
        return m_vars;
    }


}
