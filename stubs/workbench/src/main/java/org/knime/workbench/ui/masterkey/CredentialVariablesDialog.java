// Stand-in for the host workbench; not the host's code.
package org.knime.workbench.ui.masterkey;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.knime.core.node.workflow.Credentials;

/**
 * Asks for login and password of each of a workflow's credentials.
 */
public class CredentialVariablesDialog extends Dialog {

    private final List<Credentials> m_credentials;

    private final List<Text[]> m_fields = new ArrayList<>();

    /**
     * @param parent the parent shell
     * @param credentials the credentials to edit
     */
    public CredentialVariablesDialog(final Shell parent, final List<Credentials> credentials) {
        super(parent);
        m_credentials = new ArrayList<>(credentials);
    }

    @Override
    protected void configureShell(final Shell shell) {
        super.configureShell(shell);
        shell.setText("Workflow Credentials");
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        final Composite area = (Composite)super.createDialogArea(parent);
        final Composite c = new Composite(area, SWT.NONE);
        c.setLayout(new GridLayout(3, false));
        c.setLayoutData(new GridData(GridData.FILL_BOTH));
        for (final String h : new String[]{"Name", "Login", "Password"}) {
            new Label(c, SWT.NONE).setText(h);
        }
        for (final Credentials cred : m_credentials) {
            new Label(c, SWT.NONE).setText(cred.getName());
            final Text login = new Text(c, SWT.BORDER);
            login.setText(cred.getLogin() == null ? "" : cred.getLogin());
            login.setLayoutData(new GridData(150, SWT.DEFAULT));
            final Text password = new Text(c, SWT.BORDER | SWT.PASSWORD);
            password.setText(cred.getPassword() == null ? "" : cred.getPassword());
            password.setLayoutData(new GridData(150, SWT.DEFAULT));
            m_fields.add(new Text[]{login, password});
        }
        return area;
    }

    @Override
    protected void okPressed() {
        final List<Credentials> edited = new ArrayList<>();
        for (int i = 0; i < m_credentials.size(); i++) {
            edited.add(new Credentials(m_credentials.get(i).getName(), m_fields.get(i)[0].getText(),
                m_fields.get(i)[1].getText()));
        }
        m_credentials.clear();
        m_credentials.addAll(edited);
        super.okPressed();
    }

    /** @return the credentials, as entered if the dialog was confirmed */
    public List<Credentials> getCredentials() {
        return new ArrayList<>(m_credentials);
    }
}
