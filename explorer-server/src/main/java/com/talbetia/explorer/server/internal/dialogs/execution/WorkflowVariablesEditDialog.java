/*
 * Gives a modal JFace dialog that edits the value of one flow variable as text and returns a new
 * variable with the same name and type. The calls must come in this order: the constructor, then
 * `create()` so that `createDialogArea` builds the widgets, then `loadFrom` to fill the title and
 * text field, then the dialog is opened, and after it closes `getScopeVariable` returns the
 * outcome. `okPressed` parses the text according to the variable's type and shows parse errors in
 * a red label while the dialog stays open. `valueOf` formats a value both for display and for the
 * "unchanged" comparison.
 */
package com.talbetia.explorer.server.internal.dialogs.execution;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.knime.core.node.workflow.FlowVariable;

/**
 * Dialog to edit the value of one workflow variable. Name and type stay as they are.
 */
class WorkflowVariablesEditDialog extends Dialog {

    /**
     * Set only by `loadFrom`, and `okPressed` reads its name and type, so OK must not be reachable
     * before `loadFrom` has run.
     */
    private FlowVariable m_variable;

    private Text m_value;

    private Label m_error;

    /**
     * Stays null when the dialog is cancelled or the value did not change, so callers treat null
     * as "nothing to apply".
     */
    private FlowVariable m_result;

    /** Creates the dialog on the active shell. */
    WorkflowVariablesEditDialog() {
        // Starts without a parent and then takes the display's active shell if there is one, so
        // the dialog sits over the window the user is working in.
        super((Shell)null);
        setShellStyle(getShellStyle() | SWT.RESIZE);
        Display display = Display.getCurrent();
        if (display != null && display.getActiveShell() != null) {
            setParentShell(display.getActiveShell());
        }
    }

    /**
     * Loads the variable to edit. Call after {@link #create()}.
     *
     * @param variable the variable
     */
    void loadFrom(final FlowVariable variable) {
        m_variable = variable;
        getShell().setText("Edit workflow variable " + variable.getName());
        // Doubles are shown through `Double.toString`, so a stored 1 appears as "1.0".
        m_value.setText(valueOf(variable));
    }

    /** @return the changed variable, or null if nothing changed */
    FlowVariable getScopeVariable() {
        return m_result;
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        Composite composite = (Composite)super.createDialogArea(parent);
        composite.setLayout(new GridLayout(2, false));
        new Label(composite, SWT.NONE).setText("Value:");
        m_value = new Text(composite, SWT.BORDER);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.widthHint = 250;
        m_value.setLayoutData(gd);
        m_error = new Label(composite, SWT.NONE);
        m_error.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_RED));
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        m_error.setLayoutData(gd);
        return composite;
    }

    @Override
    protected void okPressed() {
        // Only the numeric branches use this trimmed text; the string branch further down takes
        // the raw field text, so a string value keeps any surrounding spaces.
        String text = m_value.getText().trim();
        String type = m_variable.getType().name();
        try {
            if ("DOUBLE".equals(type)) {
                m_result = new FlowVariable(m_variable.getName(), Double.parseDouble(text));
            } else if ("INTEGER".equals(type)) {
                m_result = new FlowVariable(m_variable.getName(), Integer.parseInt(text));
            } else {
                m_result = new FlowVariable(m_variable.getName(), m_value.getText());
            }
        } catch (NumberFormatException e) {
            // The message names the type in lower case, for example an INTEGER variable with text
            // "1.5" gives "Not a valid integer value: 1.5".
            m_error.setText("Not a valid " + type.toLowerCase() + " value: " + text);
            // The parent is laid out again so the label grows to fit the new message. Returning
            // without `super.okPressed()` keeps the dialog open for another try.
            m_error.getParent().layout();
            return;
        }
        // The comparison is made on formatted strings, not on the typed text: for an original
        // double 2.0, entering "2" parses to 2.0, formats as "2.0" and matches, so the result
        // becomes null; likewise "007" for an integer 7.
        if (valueOf(m_result).equals(valueOf(m_variable))) {
            m_result = null;
        }
        super.okPressed();
    }

    @Override
    protected void cancelPressed() {
        // Clears the result so that `getScopeVariable` reports no change after a cancel.
        m_result = null;
        super.cancelPressed();
    }

    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    /**
     * Picks the getter by the type's enum name; any type other than DOUBLE or INTEGER is read as a
     * string.
     */
    private static String valueOf(final FlowVariable variable) {
        String type = variable.getType().name();
        if ("DOUBLE".equals(type)) {
            return Double.toString(variable.getDoubleValue());
        } else if ("INTEGER".equals(type)) {
            return Integer.toString(variable.getIntValue());
        }
        return variable.getStringValue();
    }
}
