package com.talbetia.explorer.server.internal.dialogs;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Error dialog with a custom OK button label, a cancel button, a details button and an optional checkbox.
 *
 */
public class DialogWithDetails extends ErrorDialog {

    private boolean m_option = false;
    private String m_optionLabel = null;
    private final String m_okLabel;

    /**
     * @param parentShell the parent shell
     * @param dialogTitle the dialog title
     * @param msg the message shown in the dialog
     * @param okButt the label of the OK button
     * @param status the status whose details are shown
     */
    public DialogWithDetails(final Shell parentShell, final String dialogTitle, final String msg, final String okButt,
        final IStatus status) {
        // The mask makes error, warning and info children all appear in the details list, not just
        // errors.
        super(parentShell, dialogTitle, msg, status, IStatus.ERROR | IStatus.WARNING | IStatus.INFO);
        m_okLabel = okButt;
    }

    /**
     * @param optionText the label of the checkbox
     * @param defaultValue the initial checkbox value
     */
    public void addCheckbox(final String optionText, final boolean defaultValue) {
        // Only stores the values; the checkbox is created later in createDialogArea, so this must
        // be called before the dialog is opened.
        m_option = defaultValue;
        m_optionLabel = optionText;
    }

    public boolean getCheckboxValue() {
        return m_option;
    }

    /**
     * @see org.eclipse.jface.dialogs.ErrorDialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        // Both OK and cancel are passed as default buttons; the one created last ends up as the
        // shell default.
        createButton(parent, IDialogConstants.OK_ID, m_okLabel, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, true);
        createDetailsButton(parent);
    }

    /**
     * @see org.eclipse.jface.dialogs.ErrorDialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea(final Composite parent) {
        Composite result = (Composite)super.createDialogArea(parent);
        // Without a label the checkbox is never built and getCheckboxValue returns false, its
        // initial value.
        if (m_optionLabel != null) {
            // The empty label only fills the first grid cell, so the checkbox lands in the second
            // column under the message.
            Label spacer = new Label(result, SWT.NO_FOCUS | SWT.SHADOW_OUT);
            spacer.setBackground(result.getBackground());
            Button check = new Button(result, SWT.CHECK);
            check.setText(m_optionLabel);
            check.setSelection(m_option);
            check.addSelectionListener(new SelectionListener() {
                @Override
                public void widgetSelected(final SelectionEvent e) {
                    // The value is copied into the field on every toggle because the widget is
                    // disposed once the dialog closes.
                    m_option = check.getSelection();
                }

                @Override
                public void widgetDefaultSelected(final SelectionEvent e) {
                    // A default selection resets the option to false rather than reading the
                    // widget.
                    m_option = false;
                }
            });
        }
        return result;
    }
}
