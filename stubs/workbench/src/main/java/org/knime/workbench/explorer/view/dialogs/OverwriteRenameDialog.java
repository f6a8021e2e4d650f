// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.view.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.ExplorerFileSystem;

/**
 * Asks what to do with an existing target: overwrite it (if allowed) or store under a new name.
 */
public class OverwriteRenameDialog extends Dialog {

    private final AbstractExplorerFileStore m_dest;

    private final boolean m_canWriteDest;

    private Button m_overwriteUI;

    private Text m_nameUI;

    private Label m_errorUI;

    private OverwriteAndMergeInfo m_info;

    /**
     * @param parentShell the shell
     * @param dest the existing target
     * @param canWriteDest true if the target may be overwritten
     */
    public OverwriteRenameDialog(final Shell parentShell, final AbstractExplorerFileStore dest,
        final boolean canWriteDest) {
        super(parentShell);
        m_dest = dest;
        m_canWriteDest = canWriteDest;
    }

    /** {@inheritDoc} */
    @Override
    protected void configureShell(final Shell shell) {
        super.configureShell(shell);
        shell.setText("Item exists");
    }

    /** {@inheritDoc} */
    @Override
    protected Control createDialogArea(final Composite parent) {
        Composite c = (Composite)super.createDialogArea(parent);
        c.setLayout(new GridLayout(2, false));
        Label msg = new Label(c, SWT.WRAP);
        msg.setText(m_dest.getMountIDWithFullPath() + " already exists.");
        msg.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        m_overwriteUI = new Button(c, SWT.RADIO);
        m_overwriteUI.setText(m_canWriteDest ? "Overwrite" : "Overwrite (no write permission)");
        m_overwriteUI.setEnabled(m_canWriteDest);
        m_overwriteUI.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
        Button rename = new Button(c, SWT.RADIO);
        rename.setText("New name:");
        m_nameUI = new Text(c, SWT.BORDER);
        m_nameUI.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        m_nameUI.setText(proposeName());
        m_errorUI = new Label(c, SWT.WRAP);
        m_errorUI.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        rename.setSelection(true);
        SelectionAdapter update = new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                validate();
            }
        };
        m_overwriteUI.addSelectionListener(update);
        rename.addSelectionListener(update);
        m_nameUI.addModifyListener(e -> validate());
        return c;
    }

    /** {@inheritDoc} */
    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        super.createButtonsForButtonBar(parent);
        validate();
    }

    private String proposeName() {
        AbstractExplorerFileStore parent = m_dest.getParent();
        String name = m_dest.getName();
        for (int i = 1; parent != null; i++) {
            String candidate = name + "(" + i + ")";
            if (!parent.getChild(candidate).fetchInfo().exists()) {
                return candidate;
            }
        }
        return name;
    }

    private void validate() {
        String err = null;
        if (!m_overwriteUI.getSelection()) {
            m_nameUI.setEnabled(true);
            String name = m_nameUI.getText();
            err = ExplorerFileSystem.validateFilename(name);
            AbstractExplorerFileStore parent = m_dest.getParent();
            if ((err == null) && (parent != null) && parent.getChild(name).fetchInfo().exists()) {
                err = "An item with this name already exists.";
            }
        } else {
            m_nameUI.setEnabled(false);
        }
        m_errorUI.setText((err == null) ? "" : err);
        Button ok = getButton(IDialogConstants.OK_ID);
        if (ok != null) {
            ok.setEnabled(err == null);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void okPressed() {
        boolean overwrite = m_overwriteUI.getSelection();
        m_info = new OverwriteAndMergeInfo(overwrite ? null : m_nameUI.getText(), overwrite);
        super.okPressed();
    }

    /** @return the user's choice, null if the dialog was cancelled */
    public OverwriteAndMergeInfo getInfo() {
        return m_info;
    }
}
