package com.talbetia.explorer.server.dialogs;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.core.util.ImageRepository;

/**
 * Dialog for capturing login credentials to a KNIME Server.
 *
 */
public class ServerLoginDialog extends Dialog {

    private static final NodeLogger LOGGER =
            NodeLogger.getLogger(ServerLoginDialog.class);

    private String m_serverAddress = "";

    private String m_username = "";

    private String m_password = "";

    // widgets
    private Text m_hostnameGUI;

    private Text m_usernameGUI;

    private Text m_passwordGUI;

    // flags to disable certain text fields
    private boolean m_hostnameEnabled = true;

    private boolean m_usernameEnabled = true;

    private boolean m_usernameOptional = false;

    private boolean m_passwordOptional = false;

    private boolean m_passwordVisible = true;

    // error messages
    private Label m_errMsg;

    // header text
    private String m_headerText = null;

    /**
     * Creates an empty server login dialog.
     *
     * @param parentShell the parent shell
     */
    public ServerLoginDialog(final Shell parentShell) {
        super(parentShell);
    }

    /**
     * Display the server login dialog with the host name pre-filled and
     * disabled and the user name pre-filled.
     *
     * @param parentShell the parent shell
     * @param hostname the server host name
     * @param username the user name
     */
    public ServerLoginDialog(final Shell parentShell, final String hostname,
            final String username) {
        // The host is fixed and the user name stays editable.
        this(parentShell);
        setServerAddress(hostname);
        enableHostname(false);
        setUsername(username);
        enableUsername(true);
    }

    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Server Login Information");
    }

    /**
     * @param serverAddress the server address, trimmed; <code>null</code> is
     *            treated as empty
     */
    public void setServerAddress(final String serverAddress) {
        // A null address becomes empty, so isEmpty() checks elsewhere need no null test.
        if (serverAddress == null) {
            m_serverAddress = "";
        } else {
            m_serverAddress = serverAddress.trim();
        }
    }

    /**
     * @param username the user name, trimmed; <code>null</code> is treated as
     *            empty
     */
    public void setUsername(final String username) {
        // A null user name becomes empty, for the same reason.
        if (username == null) {
            m_username = "";
        } else {
            m_username = username.trim();
        }
    }

    /**
     * @param password the password
     */
    public void setPassword(final String password) {
        // Stored as given, without the trimming applied to host and user name.
        m_password = password;
    }

    /**
     * @param isOptional <code>true</code> if the username is optional
     */
    public void setUsernameOptional(final boolean isOptional) {
        m_usernameOptional = isOptional;
    }

    /**
     * @param isOptional <code>true</code> if the password is optional
     */
    public void setPasswordOptional(final boolean isOptional) {
        m_passwordOptional = isOptional;
    }

    /**
     * @param enableIt <code>true</code> if the hostname field should be enabled
     */
    public void enableHostname(final boolean enableIt) {
        m_hostnameEnabled = enableIt;
    }

    /**
     * @param enableIt <code>true</code> if the username field should be enabled
     */
    public void enableUsername(final boolean enableIt) {
        m_usernameEnabled = enableIt;
    }

    /**
     * @param showIt <code>true</code> if the password should be visible
     */
    public void showPassword(final boolean showIt) {
        m_passwordVisible = showIt;
    }

    /**
     * A null header text makes createHeader fall back to createDefaultHeaderText().
     */
    public void setHeaderText(final String text) {
        m_headerText = text;
    }

    /**
     * @return the server address as entered
     */
    public String getServerAddress() {
        return m_serverAddress;
    }

    /**
     * @return the username as entered
     */
    public String getUsername() {
        return m_username;
    }

    /**
     * @return the password as entered
     */
    public String getPassword() {
        return m_password;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Control createDialogArea(final Composite parent) {
        Composite overall = new Composite(parent, SWT.NONE);
        GridData fillBoth =
                new GridData(GridData.FILL_BOTH);
        overall.setLayoutData(fillBoth);
        overall.setLayout(new GridLayout(1, true));

        createHeader(overall);
        createTextPanel(overall);

        createError(overall);

        return overall;
    }

    /**
     * Creates the header panel with title, logo and description.
     * @param parent parent Composite
     */
    private void createHeader(final Composite parent) {
        // parent panel
        Composite header = new Composite(parent, SWT.SHADOW_IN);
        Color white = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
        header.setBackground(white);
        GridData gridData =
                new GridData(GridData.FILL_HORIZONTAL);
        header.setLayoutData(gridData);
        // Two columns put the title and logo on the first row, and the description wraps to the
        // second.
        header.setLayout(new GridLayout(2, false));

        // first row
        Label title = new Label(header, SWT.NONE);
        title.setBackground(white);
        title.setText("Enter server login information");

        // make the title bold and a bit larger
        FontData[] fd = parent.getFont().getFontData();
        for (FontData f : fd) {
            f.setStyle(SWT.BOLD);
            f.setHeight(f.getHeight() + 2);
        }
        title.setFont(new Font(parent.getDisplay(), fd));
        title.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

        Label logo = new Label(header, SWT.NONE);
        logo.setBackground(white);
        logo.setLayoutData(
                new GridData(SWT.END, SWT.BEGINNING, true, true));
        logo.setImage(ImageRepository.getImage(
                ImageRepository.SharedImages.ServerSpaceServerLogo));

        Label txt = new Label(header, SWT.NONE);
        txt.setBackground(white);
        // set the dialog text
        String txtText = m_headerText;
        // The default text is built at creation time from the enable flags and the preset address,
        // so setters must be called before the dialog opens.
        if (txtText == null) {
            txtText = createDefaultHeaderText();
        }
        txt.setText(txtText);
        txt.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
    }

    /**
     * @return the header text used when none was set
     */
    private String createDefaultHeaderText() {
        StringBuilder s = new StringBuilder("Please enter ");
        // With host and user both fixed, only the password is asked for.
        if (!m_hostnameEnabled && !m_usernameEnabled) {
            s.append(" a password for the user to login to the server.");
        } else {
            // The hostname is requested only if it is empty and editable. A preset address is
            // named as the target server instead.
            if (m_serverAddress.isEmpty() && m_hostnameEnabled) {
                s.append("the hostname and ");
            } else if (!m_serverAddress.isEmpty()) {
                s.append("for the server ");
            }
            if (m_usernameEnabled) {
                s.append("a username with ");
            } else {
                s.append("for this user ");
            }
            s.append(" a password.");
        }
        return s.toString();
    }

    /**
     * Creates the input panels (two).
     *
     * @param parent the parent composite
     */
    private void createTextPanel(final Composite parent) {
        // upper part aka host
        Group hostGroup = new Group(parent, SWT.SHADOW_IN);
        hostGroup.setLayoutData(new GridData(
                SWT.FILL, SWT.FILL, false, false));
        hostGroup.setLayout(new GridLayout(1, true));
        hostGroup.setText("Server name or address:");
        Composite hostPanel = new Composite(hostGroup, SWT.NONE);
        hostPanel.setLayoutData(
                new GridData(GridData.FILL_HORIZONTAL));
        hostPanel.setLayout(new GridLayout(2, false));
        Label label = new Label(hostPanel, SWT.NONE);
        label.setText("Server name:");
        m_hostnameGUI =
                new Text(hostPanel, SWT.SINGLE | SWT.BORDER);
        m_hostnameGUI.setLayoutData(
                new GridData(GridData.FILL_HORIZONTAL));
        m_hostnameGUI.setText(m_serverAddress);
        m_hostnameGUI.setEnabled(m_hostnameEnabled);
        // Listeners are only added to an enabled field. A disabled field keeps the preset address
        // and never revalidates on edits.
        if (m_hostnameGUI.isEnabled()) {
            // Listeners are added after the initial setText, so no validate() runs before m_errMsg
            // and the OK button exist.
            m_hostnameGUI.addListener(SWT.Modify, new Listener() {
                @Override
                public void handleEvent(final Event event) {
                    // Keeps the whole trimmed text, so m_serverAddress holds any port as entered.
                    // validate() checks the port separately from the widget text through
                    // getPortEntered().
                    m_serverAddress = m_hostnameGUI.getText().trim();
                    validate();
                }
            });
            m_hostnameGUI.addFocusListener(new FocusAdapter() {
                @Override
                public void focusGained(final FocusEvent e) {
                    m_hostnameGUI.selectAll();
                }
                @Override
                public void focusLost(final FocusEvent e) {
                    // test whether the entered server can be reached
                    Socket socket = new Socket();
                    try {
                        String hostname;
                        int port;
                        if (m_serverAddress.startsWith("http://")
                                || m_serverAddress.startsWith("https://")) {
                            URL url = new URL(m_serverAddress);
                            hostname = url.getHost();
                            // URL.getPort() is -1 when no port is given, so the scheme default
                            // applies, 80 for http and 443 for https.
                            port = url.getPort() > 0
                                    ? url.getPort()
                                    : url.getDefaultPort();
                        } else {
                            int index = m_serverAddress.indexOf(':');
                            // Requires index > 0, so an address starting with a colon, such as
                            // ":80", is taken whole as the host name with port 3700.
                            if (index > 0) {
                                hostname =
                                        m_serverAddress.substring(0, index);
                                port = Integer.parseInt(m_serverAddress.substring(index + 1));
                            } else {
                                hostname = m_serverAddress;
                                port = 3700;
                            }
                        }
                        socket.connect(new InetSocketAddress(
                                InetAddress.getByName(hostname), port),
                                10000);
                        socket.close();
                    } catch (Exception ex) {
                        LOGGER.info(
                                "Connection test to "
                                        + m_hostnameGUI.getText()
                                        + "failed.", ex);
                        m_errMsg.setText("Warning: Could not connect the server. "
                                + "Please verify the server name!");
                    }
                }
            });

        }

        // lower part aka credentials
        Group credentialGroup = new Group(parent, SWT.SHADOW_IN);
        credentialGroup.setLayoutData(
                new GridData(SWT.FILL, SWT.FILL, false, false));
        credentialGroup.setLayout(new GridLayout(1, true));
        credentialGroup.setText("Server login credentials:");
        // username
        Composite userPanel = new Composite(credentialGroup, SWT.NONE);
        userPanel.setLayoutData(
                new GridData(GridData.FILL_HORIZONTAL));
        userPanel.setLayout(new GridLayout(2, false));
        Label userLabel = new Label(userPanel, SWT.NONE);
        // "(optional)" is shown only for an editable field. A disabled name is fixed, so marking
        // it optional would not apply.
        if (m_usernameEnabled && m_usernameOptional) {
            userLabel.setText("Username (optional):");
        } else {
            userLabel.setText("Username:");
        }
        m_usernameGUI =
                new Text(userPanel, SWT.SINGLE | SWT.BORDER);
        m_usernameGUI.setLayoutData(
                new GridData(GridData.FILL_HORIZONTAL));
        m_usernameGUI.setText(m_username);
        m_usernameGUI.setEnabled(m_usernameEnabled);
        // A disabled username field keeps the preset name and is not checked by validate().
        if (m_usernameGUI.isEnabled()) {
            m_usernameGUI.addListener(SWT.Modify, new Listener() {
                @Override
                public void handleEvent(final Event event) {
                    m_username = m_usernameGUI.getText().trim();
                    validate();
                }
            });
                m_usernameGUI.addFocusListener(new FocusAdapter() {
                @Override
                public void focusGained(final FocusEvent e) {
                    m_usernameGUI.selectAll();
                }
            });
        }
        // password
        Composite passPanel = new Composite(credentialGroup, SWT.NONE);
        passPanel.setLayoutData(
                new GridData(GridData.FILL_HORIZONTAL));
        passPanel.setLayout(new GridLayout(2, false));
        Label passLabel = new Label(passPanel, SWT.NONE);
        if (m_passwordOptional) {
            passLabel.setText("Password (optional):");
        } else {
            passLabel.setText("Password:");
        }
        m_passwordGUI =
                new Text(passPanel, SWT.SINGLE | SWT.BORDER | SWT.PASSWORD);
        m_passwordGUI.setLayoutData(
                new GridData(GridData.FILL_HORIZONTAL));
        // The real password is never written into the widget. Only a fixed placeholder shows that
        // one is set.
        if (!m_password.isEmpty()) {
            // The Modify listener is attached only after this placeholder is set, so the preset
            // password stays in m_password and is not replaced by the placeholder. Any edit to the
            // field replaces m_password with the field text.
            m_passwordGUI.setText("secret");
        }
        m_passwordGUI.addListener(SWT.Modify, new Listener() {
            @Override
            public void handleEvent(final Event event) {
                m_password = m_passwordGUI.getText();
                validate();
            }
        });
        m_passwordGUI.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(final FocusEvent e) {
                m_passwordGUI.selectAll();
            }
        });
        // Hiding the panel also removes the password check in validate().
        passPanel.setVisible(m_passwordVisible);
    }

    /**
     * Creates the label showing error messages.
     *
     * @param parent the parent composite
     */
    private void createError(final Composite parent) {
        m_errMsg = new Label(parent, SWT.LEFT | SWT.WRAP);
        m_errMsg.setLayoutData(new GridData(GridData.FILL_BOTH));
        m_errMsg.setText("");
        m_errMsg.setForeground(
                Display.getDefault().getSystemColor(SWT.COLOR_RED));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        // The superclass creates the OK button first, because validate() below needs
        // getButton(Dialog.OK) to be non-null.
        super.createButtonsForButtonBar(parent);
        // Focus goes to the first field that is editable and still empty, in the order host, user,
        // password.
        if (m_hostnameEnabled && m_serverAddress.isEmpty()) {
            m_hostnameGUI.setFocus();
        } else if (m_usernameEnabled && m_username.isEmpty()) {
            m_usernameGUI.setFocus();
        } else {
            m_passwordGUI.setFocus();
        }
        validate();
    }

    /**
     * Validates the input for hostname, username and password. Sets the
     * error panel and the ok button enabled or disabled.
     */
    private void validate() {
        // Starts non-null so every early return leaves OK disabled. Only reaching the end of the
        // checks clears it. A Throwable without a message keeps "unknown error".
        String errMsg = "unknown error";
        try {
            if (m_hostnameEnabled) {
                if (m_serverAddress.isEmpty()) {
                    errMsg = "Please enter a server hostname or address.";
                    return;
                } else {
                    try {
                        // Reads the raw widget text, not m_serverAddress. "srv:8080" passes, "srv"
                        // gives 0 and passes, while "srv:" and "srv:abc" throw and disable OK; full
                        // URLs are not split at the colon.
                        if (!m_serverAddress.startsWith("http://") && !m_serverAddress.startsWith("https://")) {
                            getPortEntered();
                        }
                    } catch (Exception e) {
                        errMsg =
                                "Please enter a valid port number after the colon";
                                return;
                    }
                }
            }
            if (m_usernameEnabled && !m_usernameOptional && m_username.isEmpty()) {
                errMsg = "Please enter a username to login with.";
                return;
            }
            // A password is required only when it is visible and not optional. A hidden panel
            // skips the check.
            if (!m_passwordOptional && m_passwordVisible
                    && m_password.isEmpty()) {
                errMsg = "Please enter a password.";
                return;
            }
            errMsg = null;
        } catch (Throwable t) {
            if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                errMsg = t.getMessage();
            }
        } finally {
            // Runs on every return path, so the label and the OK button always reflect the last
            // check.
            if (errMsg != null && !errMsg.isEmpty()) {
                m_errMsg.setText(errMsg);
                getButton(Dialog.OK).setEnabled(false);
            } else {
                m_errMsg.setText("");
                getButton(Dialog.OK).setEnabled(true);
            }
        }
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    private String getHostnameEntered() {
        return getHostFromHostAndPort(m_hostnameGUI.getText().trim());
    }

    private int getPortEntered() throws NumberFormatException {
        return getPortFromHostAndPort(m_hostnameGUI.getText().trim());
    }

    /**
     * @param hostAndPort host name, optionally followed by a colon and a port
     * @return the port after the colon, or 0 if there is no colon
     */
    private static int getPortFromHostAndPort(final String hostAndPort)
            throws NumberFormatException {
        int colIdx = hostAndPort.indexOf(':');
        // Without a colon the port is 0, which validate() accepts.
        if (colIdx < 0) {
            return 0;
        }
        String port = hostAndPort.substring(colIdx + 1);
        // Everything after the first colon must parse as an int. "h:" gives "" and "h:1:2" gives
        // "1:2", and both throw NumberFormatException.
        return Integer.parseInt(port);
    }

    /**
     * @param hostAndPort host name, optionally followed by a colon and a port
     * @return the part before the colon, or the whole input if there is none
     */
    private static String getHostFromHostAndPort(final String hostAndPort) {
        // Splits at the first colon only. "a:b:c" yields host "a".
        int colIdx = hostAndPort.indexOf(':');
        if (colIdx < 0) {
            return hostAndPort;
        }
        return hostAndPort.substring(0, colIdx);
    }

}
