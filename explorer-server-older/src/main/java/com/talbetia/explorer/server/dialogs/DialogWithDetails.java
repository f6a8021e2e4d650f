package com.talbetia.explorer.server.dialogs;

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
 * A dialog with a details area and an optional check box in the dialog area.
 *
 *
 */
@SuppressWarnings("restriction")
public class DialogWithDetails extends ErrorDialog {

    private boolean m_option = false;

    private String m_optionLabel = null;

    private final String m_okLabel;

    /**
     * The dialog shows two buttons. Use the label argument for the ok button.
     *
     * @param parentShell see {@link ErrorDialog}
     * @param dialogTitle see {@link ErrorDialog}
     * @param msg see {@link ErrorDialog}
     * @param okButtonLabel the label for the ok button
     * @param status see {@link ErrorDialog}
     */
    public DialogWithDetails(final Shell parentShell, final String dialogTitle,
            final String msg, final String okButtonLabel,
            final IStatus status) {
        // The mask makes the details area show status children whose severity is info, warning or
        // error; children of other severities are left out.
        super(parentShell, dialogTitle, msg, status, IStatus.INFO
                | IStatus.WARNING | IStatus.ERROR);
        m_okLabel = okButtonLabel;
    }

    /**
     * Optionally add a check box to the dialog area.
     *
     * @param label the label for the check box
     * @param defaultValue initial selection
     */
    public void addCheckbox(final String label, final boolean defaultValue) {
        // Call this before open, because the check box is only created when the dialog area is
        // built.
        m_option = defaultValue;
        m_optionLabel = label;
    }

    /**
     * @return the check box value
     */
    public boolean getCheckboxValue() {
        return m_option;
    }

    /**
     * {@inheritDoc}
     *
     * @see org.eclipse.jface.dialogs.ErrorDialog#createButtonsForButtonBar
     *           (org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        // Both buttons pass true as the default flag, but the shell has only one default button,
        // so the later call wins and Cancel ends up as the default.
        createButton(parent, IDialogConstants.OK_ID, m_okLabel, true);
        createButton(parent, IDialogConstants.CANCEL_ID,
                IDialogConstants.CANCEL_LABEL, true);
        createDetailsButton(parent);
    }

    /**
     * {@inheritDoc}
     *
     * @see org.eclipse.jface.dialogs.ErrorDialog
     *           #createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea(final Composite parent) {
        Composite result = (Composite)super.createDialogArea(parent);
        if (m_optionLabel != null) {
            // This empty label holds the first cell of the dialog area's layout row, so the check
            // box sits under the message and not beside the icon.
            Label foo = new Label(result, SWT.READ_ONLY | SWT.NO_FOCUS);
            foo.setBackground(result.getBackground());
            Button check = new Button(result, SWT.CHECK);
            check.setText(m_optionLabel);
            check.setSelection(m_option);
            check.addSelectionListener(new SelectionListener() {
                /** {@inheritDoc} */
                @Override
                public void widgetSelected(final SelectionEvent e) {
                    // m_option is updated only through this listener and keeps its last value
                    // after the dialog closes, so getCheckboxValue is valid after open returns.
                    m_option = check.getSelection();
                }
                /** {@inheritDoc} */
                @Override
                public void widgetDefaultSelected(final SelectionEvent e) {
                    // A default selection, for example Enter on the check box, clears the option
                    // whatever the box shows.
                    m_option = false;
                }

            });
        }
        return result;
    }
}
