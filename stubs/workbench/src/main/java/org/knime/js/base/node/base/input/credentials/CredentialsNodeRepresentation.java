// Stand-in for the host workbench; not the host's code.
package org.knime.js.base.node.base.input.credentials;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.knime.core.node.dialog.DialogNodePanel;
import org.knime.core.node.dialog.DialogNodeRepresentation;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Representation of a credentials input, read from JSON: a label and the default user name and password. Its panel
 * edits them as a {@link CredentialsNodeValue}.
 */
public class CredentialsNodeRepresentation implements DialogNodeRepresentation<CredentialsNodeValue> {

    @JsonProperty("label")
    private String m_label;

    @JsonProperty("username")
    private String m_username;

    @JsonProperty("password")
    private String m_password;

    @Override
    public DialogNodePanel<CredentialsNodeValue> createDialogPanel() {
        final JTextField username = new JTextField(m_username);
        final JPasswordField password = new JPasswordField(m_password);
        final DialogNodePanel<CredentialsNodeValue> panel = new DialogNodePanel<>() {

            private static final long serialVersionUID = 1L;

            @Override
            public CredentialsNodeValue getNodeValue() {
                return new CredentialsNodeValue(username.getText(), new String(password.getPassword()));
            }

            @Override
            public void loadNodeValue(final CredentialsNodeValue value) {
                username.setText(value.getUsername());
                password.setText(value.getPassword());
            }
        };
        panel.setLayout(new GridLayout(0, 2));
        panel.add(new JLabel(m_label));
        panel.add(new JLabel());
        panel.add(new JLabel("User name"));
        panel.add(username);
        panel.add(new JLabel("Password"));
        panel.add(password);
        return panel;
    }
}
