/*
 * A JFace dialog that asks for a server address, a username and a password. Callers preset values
 * and choose which fields are editable, optional or shown through the setters before opening it.
 * createDialogArea then builds a header, the input groups and an error label from those flags.
 * Modify listeners copy each field's text back into the string fields and rerun validate, which
 * shows the first problem and enables OK only when there is none. When the address field loses
 * focus, a TCP connection test runs, but it only writes a warning and never changes the OK button.
 */
package com.talbetia.explorer.server.dialogs;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.Window;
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

public class ServerLoginDialog extends Dialog {
    /**
     * Used only to log the exception from a failed connection test in the address field's
     * focus-lost handler.
     */
    private static final NodeLogger LOGGER = NodeLogger.getLogger(ServerLoginDialog.class);

    /**
     * These hold the current values. The setters preset them, the Modify listeners overwrite them
     * as the user types, and the getters return them after the dialog closes. setServerAddress and
     * setUsername trim their input and turn null into the empty string.
     */
    private String m_serverAddress = "";
    private String m_username = "";
    private String m_password = "";
    
    /**
     * Created in createTextPanel. getPortEntered, and so validate while the hostname is enabled,
     * read m_hostnameGUI, so they work only once the dialog area exists.
     */
    private Text m_hostnameGUI;
    private Text m_usernameGUI;
    private Text m_passwordGUI;
    /**
     * These flags are applied to the widgets and labels once, when the dialog area is built;
     * validate and the default header text read them again later. Changing a flag after the dialog
     * is open does not re-enable, relabel or show any widget.
     */
    private boolean m_hostnameEnabled = true;
    private boolean m_usernameEnabled = true;
    private boolean m_usernameOptional = false;
    private boolean m_passwordOptional = false;
    /**
     * When false, the password row is hidden and validate skips the empty-password check.
     */
    private boolean m_passwordVisible = true;

    /**
     * A shared message line. Every validate run replaces its text, and a failed connection test
     * writes a warning into it, which stays until the next validate run.
     */
    private Label m_errMsg;
    
    /**
     * When null, createHeader uses createDefaultHeaderText instead.
     */
    private String m_headerText = null;

    public ServerLoginDialog(final Shell parentShell) {
        super(parentShell);
    }
    
    /**
     * Creates a dialog with a pre-set, non-editable server address and a pre-set username.
     */
    public ServerLoginDialog(final Shell parentShell, final String hostname, final String username) {
        // The preset values must be stored before the dialog opens, because createDialogArea reads
        // them to fill and enable the fields.
        this(parentShell);
        setServerAddress(hostname);
        enableHostname(false);
        setUsername(username);
        enableUsername(true);
    }
    
    /** {@inheritDoc} */
    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Server Login Information");
    }
    
    /**
     * The address field is filled from this value when the dialog area is built. A later call
     * changes what getServerAddress returns but not the text shown.
     */
    public void setServerAddress(final String serverAddress) {
        if (serverAddress == null) {
            m_serverAddress = "";
        } else {
            m_serverAddress = serverAddress.trim();
        }
    }
    
    public void setUsername(final String username) {
        if (username == null) {
            m_username = "";
        } else {
            m_username = username.trim();
        }
    }
    
    /**
     * Stored exactly as given, without the trimming that the address and username get.
     */
    public void setPassword(final String password) {
        m_password = password;
    }
    
    /**
     * Takes effect only while the username field is enabled: validate and the label text both
     * check m_usernameEnabled together with this flag.
     */
    public void setUsernameOptional(final boolean isOptional) {
        m_usernameOptional = isOptional;
    }
    
    /**
     * Makes validate accept an empty password and adds "(optional)" to the password label.
     */
    public void setPasswordOptional(final boolean isOptional) {
        m_passwordOptional = isOptional;
    }
    
    public void enableHostname(final boolean enableIt) {
        m_hostnameEnabled = enableIt;
    }
    
    public void enableUsername(final boolean enableIt) {
        m_usernameEnabled = enableIt;
    }
    
    public void showPassword(final boolean showIt) {
        m_passwordVisible = showIt;
    }
    
    /**
     * Sets text that appears in the dialog's header. If never set the header is generated from the various
     * setter methods. This method allows to set back to the standard text.
     * @param text the text, may be null to get back the default text.
     */
    public void setHeaderText(final String text) {
        m_headerText = text;
    }
    
    public String getServerAddress() {
        return m_serverAddress;
    }
    
    public String getUsername() {
        return m_username;
    }
    
    public String getPassword() {
        return m_password;
    }

    /** {@inheritDoc} */
    @Override
    protected Control createDialogArea(final Composite parent) {
        
        Composite overall = new Composite(parent, SWT.NONE);
        GridData fillBoth = new GridData(GridData.FILL_BOTH);
        overall.setLayoutData(fillBoth);
        overall.setLayout(new GridLayout(1, true));
        // createError runs last, so m_errMsg is still null while the input panels are built. The
        // listeners that write to it fire only after the whole area exists.
        createHeader(overall);
        createTextPanel(overall);
        createError(overall);
        return overall;        
    }

    private void createHeader(final Composite parent) {
        Composite header = new Composite(parent, SWT.SHADOW_IN);
        Color white = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
        header.setBackground(white);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        header.setLayoutData(gridData);
        // The header is a two-column grid. The bold title and the logo fill the first row, and the
        // header text goes into the first cell of the second row.
        header.setLayout(new GridLayout(2, false));
        
        Label exec = new Label(header, SWT.NONE);
        exec.setBackground(white);
        exec.setText("Enter server login information");
        FontData[] fd = parent.getFont().getFontData();
        // Each FontData entry is made bold and two points larger, for example 9 to 11. A new Font
        // is then built from the entries for the title.
        for (FontData f : fd) {
            f.setStyle(SWT.BOLD);
            f.setHeight(f.getHeight() + 2);
        }
        exec.setFont(new Font(parent.getDisplay(), fd));
        exec.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

        Label mkdirIcon = new Label(header, SWT.NONE);
        mkdirIcon.setBackground(white);
        mkdirIcon.setLayoutData(new GridData(16777224, SWT.BEGINNING, true, true));
        mkdirIcon.setImage(ImageRepository.getImage(ImageRepository.SharedImages.ServerSpaceServerLogo));

        Label txt = new Label(header, SWT.NONE);
        txt.setBackground(white);
        // An explicit setHeaderText value wins; otherwise the text is composed from the current
        // enabled flags and preset address.
        String txtText = m_headerText;
        if (txtText == null) {
            txtText = createDefaultHeaderText();
        }
        txt.setText(txtText);
        txt.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
    }
    
    private String createDefaultHeaderText() {
        StringBuilder s = new StringBuilder("Please enter ");
        // The sentence is assembled from fragments. With both fields disabled, only the password
        // request is added. With an empty, editable hostname and an enabled username, the
        // hostname, username and password fragments are appended in that order. A non-empty
        // address adds the server fragment instead of the hostname one.
        if (!m_hostnameEnabled && !m_usernameEnabled) {
            s.append(" a password for the user to login to the server.");
        } else {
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
    
    private void createTextPanel(final Composite parent) {
        
        Group hostGroup = new Group(parent, SWT.SHADOW_IN);
        hostGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        hostGroup.setLayout(new GridLayout(1, true));
        hostGroup.setText("Server name or address:");
        Composite hostPanel = new Composite(hostGroup, SWT.NONE);
        hostPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        hostPanel.setLayout(new GridLayout(2, false));
        Label label = new Label(hostPanel, SWT.NONE);
        label.setText("Server name:");
        m_hostnameGUI = new Text(hostPanel, SWT.SINGLE | SWT.BORDER);
        m_hostnameGUI.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        final String defHost = m_serverAddress;
        // The text is set before any listener is attached, so this initial text does not trigger
        // validate, which needs the OK button that is created later.
        m_hostnameGUI.setText(defHost);
        m_hostnameGUI.setEnabled(m_hostnameEnabled);
        // Listeners are added only to an editable field. A disabled field keeps the preset
        // address, which is never connection-tested and never rechecked for its port.
        if (m_hostnameGUI.isEnabled()) {
            m_hostnameGUI.addListener(SWT.Modify, new Listener() {
                /** {@inheritDoc} */
                @Override
                public void handleEvent(final Event event) {
                    // The whole trimmed text is kept, port or URL included; the port is checked
                    // separately by validate through getPortEntered.
                    m_serverAddress = m_hostnameGUI.getText().trim();
                    validate();
                }
            });
            m_hostnameGUI.addFocusListener(new FocusAdapter() {
                /** {@inheritDoc} */
                @Override
                public void focusGained(final FocusEvent e) {
                    m_hostnameGUI.selectAll();
                }                
                /** {@inheritDoc} */
                @Override
                public void focusLost(final FocusEvent e) {
                    Socket socket = new Socket();
                    try {
                        int port;
                        // split hostname into hostname and port if specified
                        String hostname;
                        if (m_serverAddress.startsWith("http://") || 
                                m_serverAddress.startsWith("https://")) {
                            URL url = new URL(m_serverAddress);
                            hostname = url.getHost();
                            port = url.getPort() > 0 ? url.getPort() : url.getDefaultPort();
                        } else if ((port = m_serverAddress.indexOf(':')) > 0) {
                            hostname = m_serverAddress.substring(0, port);
                            port = Integer.parseInt(m_serverAddress.substring(port + 1));
                        } else {
                            hostname = m_serverAddress;
                            // Without a colon, port 3700 is used.
                            port = 3700;
                        }
                        // The name lookup in getByName happens first, then the connect waits at
                        // most 10000 milliseconds on the UI thread.
                        socket.connect(new InetSocketAddress(InetAddress.getByName(hostname), port), 
                                10000);
                        socket.close();
                    } catch (Exception ex) {
                        LOGGER.info(new StringBuilder("Connection test to ")
                                .append(m_hostnameGUI.getText())
                                .append("failed.").toString(), ex);
                        m_errMsg.setText("Warning: Could not connect the server. Please verify the server name!");
                    }
                }
            });
        }
        
        Group credentialGroup = new Group(parent, SWT.SHADOW_IN);
        credentialGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        credentialGroup.setLayout(new GridLayout(1, true));
        credentialGroup.setText("Server login credentials:");
        Composite userPanel = new Composite(credentialGroup, SWT.NONE);
        userPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        userPanel.setLayout(new GridLayout(2, false));
        Label userLabel = new Label(userPanel, SWT.NONE);
        // "(optional)" is shown only when the field is also editable, matching the condition
        // validate uses.
        if (m_usernameEnabled && m_usernameOptional) {
            userLabel.setText("Username (optional):");
        } else {
            userLabel.setText("Username:");
        }
        m_usernameGUI = new Text(userPanel, SWT.SINGLE | SWT.BORDER);
        m_usernameGUI.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        m_usernameGUI.setText(m_username);
        m_usernameGUI.setEnabled(m_usernameEnabled);
        if (m_usernameGUI.isEnabled()) {
            m_usernameGUI.addListener(SWT.Modify, new Listener() {
                /** {@inheritDoc} */
                @Override
                public void handleEvent(final Event event) {
                    m_username = m_usernameGUI.getText().trim();
                    validate();
                }
            });
            m_usernameGUI.addFocusListener(new FocusAdapter() {
                /** {@inheritDoc} */
                @Override
                public void focusGained(final FocusEvent e) {
                    m_usernameGUI.selectAll();
                }
            });
        }
        
        Composite passPanel = new Composite(credentialGroup, SWT.NONE);
        passPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        passPanel.setLayout(new GridLayout(2, false));
        Label passLabel = new Label(passPanel, SWT.NONE);
        if (m_passwordOptional) {
            passLabel.setText("Password (optional):");
        } else {
            passLabel.setText("Password:");
        }
        m_passwordGUI = new Text(passPanel, SWT.PASSWORD | SWT.BORDER | SWT.SINGLE);
        m_passwordGUI.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // When a password was preset, the field shows fixed text instead of m_password. Because
        // the Modify listener is attached afterwards, m_password keeps the preset value until the
        // user edits the field, after which it holds whatever the field contains.
        if (!m_password.isEmpty()) {
            m_passwordGUI.setText("secret");
        }
        // Unlike the other two fields, the password listeners are attached without checking any
        // enabled flag.
        m_passwordGUI.addListener(SWT.Modify, new Listener() {
            /** {@inheritDoc} */
            @Override
            public void handleEvent(final Event event) {
                m_password = m_passwordGUI.getText();
                validate();
            }
        });
        m_passwordGUI.addFocusListener(new FocusAdapter() {
            /** {@inheritDoc} */
            @Override
            public void focusGained(final FocusEvent e) {
                m_passwordGUI.selectAll();
            }
        });
        // Hiding the row is paired with validate skipping the empty-password check when
        // m_passwordVisible is false.
        passPanel.setVisible(m_passwordVisible);
    }
    
    private void createError(final Composite parent) {
        m_errMsg = new Label(parent, SWT.LEFT | SWT.WRAP);
        m_errMsg.setLayoutData(new GridData(GridData.FILL_BOTH));
        m_errMsg.setText("");
        m_errMsg.setForeground(Display.getDefault().getSystemColor(3));
    }
            
    /** {@inheritDoc} */
    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        // super creates the OK and Cancel buttons first. validate calls getButton(Window.OK), so
        // it can run only after this point. Focus goes to the first editable field that is still
        // empty, otherwise to the password field.
        super.createButtonsForButtonBar(parent);
        if (m_hostnameEnabled && m_serverAddress.isEmpty()) {
            m_hostnameGUI.setFocus();
        } else if (m_usernameEnabled && m_username.isEmpty()) {
            m_usernameGUI.setFocus();
        } else {
            m_passwordGUI.setFocus();
        }
        validate();
    }
    
    private void validate() {
        // This default message remains if a Throwable without a message escapes the checks, so OK
        // stays disabled in that case too.
        String errMsg = "unknown error";
        // The checks run in order: hostname, username, then password. The first failure sets
        // errMsg and returns, and the finally block still applies it.
        try {
            if (m_hostnameEnabled) {
                if (m_serverAddress.isEmpty()) {
                    errMsg = "Please enter a server hostname or address.";
                    return;
                }
                try {
                    // Throws when the text after the colon is not a number, e.g. "host:abc"; full
                    // URLs are not split at the colon.
                    if (!m_serverAddress.startsWith("http://") && !m_serverAddress.startsWith("https://")) {
                        getPortEntered();
                    }
                } catch (Exception e) {
                    errMsg = "Please enter a valid port number after the colon";
                    return;
                }
            }
            // An empty username is rejected only when the field is editable and not optional.
            if (m_usernameEnabled && !m_usernameOptional) {
                if (m_username.isEmpty()) {
                    errMsg = "Please enter a username to login with.";
                    return;
                }
            }
            if (!m_passwordOptional && m_passwordVisible) {
                if (m_password.isEmpty()) {
                    errMsg = "Please enter a password.";
                    return;
                }
            }
            // Reaching this point means every check passed, and null tells the finally block to
            // clear the message.
            errMsg = null;
        } catch (Throwable t) {
            if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                errMsg = t.getMessage();
            }
        } finally {
            // A non-empty message disables OK and an empty one enables it, so the button state
            // always follows the last validate run.
            if (errMsg != null && !errMsg.isEmpty()) {
                m_errMsg.setText(errMsg);
                getButton(Window.OK).setEnabled(false);
            } else {
                m_errMsg.setText("");
                getButton(Window.OK).setEnabled(true);
            }
        }
    }
    
    /** {@inheritDoc} */
    @Override
    protected boolean isResizable() {
        return true;
    }
    
    /** The text in the hostname field minus an optionally specified port number which can be
     * retrieved by {@link #getPortEntered()}. Note though that
     * in this dialog the port is validated in the modify listener. */
    private String getHostnameEntered() {
        // Trimmed text up to the first colon: "srv:3708" gives "srv", and "srv" stays "srv".
        String newHost = m_hostnameGUI.getText().trim();
        return getHostFromHostAndPort(newHost);
    }
    
    /** The entered port number, 0 if none is given.
     * @throws NumberFormatException If the hostname field points to an invalid port number.
     */
    private int getPortEntered() throws NumberFormatException {
        String newHost = m_hostnameGUI.getText().trim();
        return getPortFromHostAndPort(newHost);
    }
    
    /** Gets port number given a hostname/port combo from e.g. the hostname GUI field (as plain String).
     * @param hostAndPort A string representing hostname and port, e.g. "server.example:3708".
     * @return the port number (or 0 if not specified).
     * @throws NumberFormatException If this is not a valid port number.
     */
    private static int getPortFromHostAndPort(final String hostAndPort) throws NumberFormatException {
        int colIdx = hostAndPort.indexOf(':');
        if (colIdx < 0) { // no port given
            return 0;
        }
        String port = hostAndPort.substring(colIdx + 1);
        return Integer.parseInt(port);
    }
    
    /** Gets hostname given a hostname/port combo from e.g. the hostname GUI field (as plain String).
     * @param hostAndPort A string representing hostname and port, e.g. "server.example:3708".
     * @return The hostname part of the input argument. */
    private static String getHostFromHostAndPort(final String hostAndPort) {
        // Only the first colon matters: "srv:3708" gives "srv", and "a:b:c" gives "a".
        int colIdx = hostAndPort.indexOf(':');
        if (colIdx < 0) {
            return hostAndPort;
        }
        return hostAndPort.substring(0, colIdx);
    }
}
