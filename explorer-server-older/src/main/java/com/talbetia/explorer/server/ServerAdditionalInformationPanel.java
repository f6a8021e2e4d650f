package com.talbetia.explorer.server;

import com.talbetia.enterprise.client.api.AbstractServerContext;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.AbstractContentProviderFactory;

/**
 * Panel to show contents specific to a server connection (KNIME server in this case)
 *
 *
 */
public class ServerAdditionalInformationPanel extends AbstractContentProviderFactory.AdditionalInformationPanel {
    private static final String UNKNOWN_REST_ADDRESS = "<unknown>";
    private static final NodeLogger LOGGER = NodeLogger.getLogger(ServerAdditionalInformationPanel.class);
    private static final String MOUNT_ID_HEADER_TEXT = "Enter the name of the KNIME Server (Mount ID).\n\n"
        + "A default is fetched from the server when \"Test Connection\" is pressed.";
    private final AbstractServerContentProviderFactory m_factory;

    private String m_serverAddress = "", m_ejbPath = "/tomee/ejb", m_restPath = "", m_username = "", m_password = "";
    private Text m_serverAddressGUI, m_usernameGUI, m_passwordGUI;
    private boolean m_hostnameEnabled = true, m_usernameEnabled = true, m_usernameOptional = false,
        m_passwordOptional = false, m_passwordVisible = true, m_readOnlyServer = false;
    private String m_defaultMountID, m_errMsg;
    /** The "Test Connection" button. */
    private Button m_connectButton;
    private boolean m_connectionSucceeded = false;
    private String m_lastSucceededMountID;
    private String m_currentlyFetchedMountID = null;

    /**
     * Creates a new panel.
     *
     * @param factory The factory creating the content providers
     * @param parent The parent component
     * @param mountIDInput The text box holding the mount ID
     */
    public ServerAdditionalInformationPanel(final AbstractServerContentProviderFactory factory, final Composite parent,
        final Text mountIDInput) {
        super(parent, mountIDInput);
        m_factory = factory;
    }

    /**
     * Creates the panel and fills it with the given content, if any.
     *
     * @param content The content to initialize the panel with (may be null)
     */
    public void createPanel(final String content) {
        createTextPanel(getParent());
        if (content != null) {
            setContent(content);
        }
    }

    /**
     *
     * @see AbstractContentProviderFactory.AdditionalInformationPanel#createContentProvider()
     */
    @Override
    public AbstractContentProvider createContentProvider() {
        // The EJB address is the server root plus the EJB path; an unknown or empty REST path is
        // passed as null.
        return new ExplorerServerContentProvider(m_factory, getMountIDValue(),
            m_serverAddress + m_ejbPath,
            (UNKNOWN_REST_ADDRESS.equals(m_restPath) || m_restPath.isEmpty()) ? null : m_restPath, m_username, m_password,
                m_readOnlyServer);
    }

    /**
     * Set whether the server is to be considered read only.
     *
     * @param readOnlyServer Whether the server is read only
     */
    public void setReadOnlyServer(final boolean readOnlyServer) {
        m_readOnlyServer = readOnlyServer;
    }

    /**
     * Sets the EJB address (used e.g. for browsing).
     *
     * @param address The server address, including an optional EJB path
     */
    public void setEJBAddress(final String address) {
        // A null address clears the address and REST path but keeps the EJB path.
        if (address == null) {
            m_serverAddress = "";
            m_restPath = "";
        } else {
            try {
                URI uri = new URI(address.trim());
                // Without a host, e.g. a value that is not a URL, the whole text is used as the
                // address and the EJB path is dropped.
                if (uri.getHost() == null) {
                    m_serverAddress = address;
                    m_ejbPath = "";
                } else {
                    m_serverAddress =
                        uri.getScheme() + "://" + uri.getHost() + (uri.getPort() > 0 ? (":" + uri.getPort()) : "")
                            + "/";
                    m_ejbPath = uri.getPath();
                }
            } catch (URISyntaxException ex) {
                // An unparseable address is kept as typed while the previous EJB path stays.
                m_serverAddress = address;
            }
        }
    }

    /**
     * Sets the username to be used.
     *
     * @param username The new user name
     */
    public void setUsername(final String username) {
        if (username == null) {
            m_username = "";
        } else {
            m_username = username.trim();
        }
    }

    /**
     * Sets the password.
     *
     * @param password The new password
     */
    public void setPassword(final String password) {
        // Null is stored as given here, although validate and createTextPanel call isEmpty on this
        // field.
        m_password = password;
    }

    /**
     * Sets the REST API's root path (used internally for invoking the REST API).
     *
     * @param restPath A string like "/knime/rest", or null if unknown
     */
    public void setRESTPath(final String restPath) {
        // Null is stored as empty so later isEmpty checks and string joins stay valid.
        m_restPath = restPath != null ? restPath : "";
    }

    /**
     * Set if the username is optional (not validated when empty).
     *
     * @param isOptional Whether it's optional
     */
    public void setUsernameOptional(final boolean isOptional) {
        m_usernameOptional = isOptional;
    }

    /**
     * Set if the password is optional (not validated when empty).
     *
     * @param isOptional Whether it's optional
     */
    public void setPasswordOptional(final boolean isOptional) {
        m_passwordOptional = isOptional;
    }

    /**
     * Enables/disables the text box asking for the hostname.
     *
     * @param enableIt Whether the text box should be enabled (and editable).
     */
    public void enableHostname(final boolean enableIt) {
        m_hostnameEnabled = enableIt;
    }

    /**
     * Enables/disables the text box asking for the username.
     *
     * @param enableIt Whether the text box should be enabled (and editable).
     */
    public void enableUsername(final boolean enableIt) {
        m_usernameEnabled = enableIt;
    }

    /**
     * Hides/shows the password text box.
     *
     * @param showIt Whether the text box should be visible (and editable).
     */
    public void showPassword(final boolean showIt) {
        m_passwordVisible = showIt;
    }

    /**
     * Sets a default mount ID to be displayed in the mount ID field.
     *
     * @param defaultMountID The ID of the default mount point
     */
    public void setDefaultMountID(final String defaultMountID) {
        m_defaultMountID = defaultMountID;
    }

    /**
     * Creates the dialog page.
     *
     * @param parent The parent component
     */
    private void createTextPanel(final Composite parent) {
        final Group mainPanel = new Group(parent, SWT.SHADOW_IN);
        mainPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        mainPanel.setLayout(new GridLayout(1, true));
        mainPanel.setText("Server name or address:");
        final Composite topPanel = new Composite(mainPanel, SWT.NONE);
        topPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        topPanel.setLayout(new GridLayout(2, false));
        final Label infoText1 = new Label(topPanel, SWT.NONE);
        infoText1.setText("Server address:");
        m_serverAddressGUI = new Text(topPanel, SWT.SINGLE | SWT.BORDER);
        m_serverAddressGUI.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        m_serverAddressGUI.setText(m_serverAddress);
        m_serverAddressGUI.setEnabled(m_hostnameEnabled);
        // Listeners are attached only to an enabled field, so a disabled host field never changes
        // m_serverAddress or triggers a reachability check.
        if (m_serverAddressGUI.isEnabled()) {
            m_serverAddressGUI.addListener(SWT.Modify, new Listener() {
                @Override
                public void handleEvent(final Event event) {
                    m_serverAddress = m_serverAddressGUI.getText();
                    m_connectionSucceeded = false;
                    notifyValidationListeners();
                }
            });
            m_serverAddressGUI.addFocusListener(new FocusAdapter() {
                @Override
                public void focusGained(final FocusEvent e) {
                    m_serverAddressGUI.selectAll();
                }

                @Override
                public void focusLost(final FocusEvent e) {
                    // Leaving the address field runs a reachability check on the UI thread,
                    // without testing the login.
                    checkBasicConnection();
                }
            });
        }

        // user name and password share the same group
        final Group credentialGroup = new Group(parent, SWT.SHADOW_IN);
        credentialGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        credentialGroup.setLayout(new GridLayout(2, true));
        credentialGroup.setText("Server login credentials:");
        final Composite userNamePanel = new Composite(credentialGroup, SWT.NONE);
        userNamePanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        userNamePanel.setLayout(new GridLayout(2, false));

        final Label infoText3 = new Label(userNamePanel, SWT.NONE);
        if (m_usernameEnabled && m_usernameOptional) {
            infoText3.setText("Username (optional):");
        } else {
            infoText3.setText("Username:");
        }
        m_usernameGUI = new Text(userNamePanel, SWT.SINGLE | SWT.BORDER);
        m_usernameGUI.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        m_usernameGUI.setText(m_username);
        m_usernameGUI.setEnabled(m_usernameEnabled);
        if (m_usernameGUI.isEnabled()) {
            m_usernameGUI.addListener(SWT.Modify, new Listener() {
                @Override
                public void handleEvent(final Event event) {
                    // Trimmed the same way as setUsername, so surrounding spaces never reach the
                    // login.
                    m_username = m_usernameGUI.getText().trim();
                    m_connectionSucceeded = false;
                    notifyValidationListeners();
                }
            });
            m_usernameGUI.addFocusListener(new FocusAdapter() {
                @Override
                public void focusGained(final FocusEvent e) {
                    m_usernameGUI.selectAll();
                }
            });
        }
        final Composite passWordPanel = new Composite(credentialGroup, SWT.NONE);
        passWordPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        passWordPanel.setLayout(new GridLayout(2, false));

        final Label infoText4 = new Label(passWordPanel, SWT.NONE);
        if (m_passwordOptional) {
            infoText4.setText("Password (optional):");
        } else {
            infoText4.setText("Password:");
        }
        m_passwordGUI = new Text(passWordPanel, SWT.SINGLE | SWT.BORDER | SWT.PASSWORD);
        m_passwordGUI.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // show a dummy password only
        if (!m_password.isEmpty()) {
            m_passwordGUI.setText("secret");
        }
        m_passwordGUI.addListener(SWT.Modify, new Listener() {
            @Override
            public void handleEvent(final Event event) {
                m_password = m_passwordGUI.getText();
                m_connectionSucceeded = false;
                notifyValidationListeners();
            }
        });
        m_passwordGUI.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(final FocusEvent e) {
                m_passwordGUI.selectAll();
            }
        });
        passWordPanel.setVisible(m_passwordVisible);
        setMountIDLabel(MOUNT_ID_HEADER_TEXT);

        // "Test Connection" button
        m_connectButton = new Button(credentialGroup, SWT.NONE);
        m_connectButton.setText("Test Connection");
        m_connectButton.setToolTipText("Test connection and retrieve default mount ID.");
        m_connectButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(final MouseEvent e) {
                connectAndGetData();
            }
        });
        // Runs after setMountIDLabel so the default mount ID appears in the field once the page is
        // built.
        setMountIDValue(m_defaultMountID);
    }

    /**
     * Fills the fields from a stored mount point definition; when it yields no file system, the
     * fields stay unchanged.
     */
    private void setContent(final String content) {
        ExplorerServerContentProvider provider = new ExplorerServerContentProvider(m_factory, getMountIDValue(), content);
        KnimeRemoteFileSystem fs = provider.getKnimeServerFileSystem();
        if (fs == null) {
            return;
        }
        setEJBAddress(fs.getServerAddress());
        m_serverAddressGUI.setText(m_serverAddress);

        setUsername(fs.getUser());
        m_usernameGUI.setText(m_username != null ? m_username : "");
        // An authenticated file system reports its REST path directly; otherwise the path of the
        // provider's REST address is used when one is known.
        if (fs.isAuthenticated()) {
            setRESTPath(fs.getRESTPath().orElse(""));
        } else {
            if (provider.getRESTAddress().isPresent()) {
                setRESTPath(provider.getRESTAddress().get().getPath());
            }
        }
        /* trigger revalidation (given the new initial data) */
        notifyValidationListeners();
    }

    /**
     *
     * @see AbstractContentProviderFactory.AdditionalInformationPanel#validate()
     */
    @Override
    public String validate() {
        // A successful test is tied to the mount ID shown at that moment; editing the mount ID
        // afterwards re-enables the "Test Connection" button.
        if ((m_lastSucceededMountID != null) && !m_lastSucceededMountID.isEmpty()
            && !m_lastSucceededMountID.equals(getCurrentMountID())) {
            m_connectionSucceeded = false;
            m_lastSucceededMountID = null;
        }
        // auto-enable connect button
        if ((m_connectButton != null) && !m_connectButton.isDisposed()) {
            boolean enabled = !m_serverAddress.isEmpty();
            enabled &= !m_username.isEmpty();
            enabled &= !m_password.isEmpty();
            // After a success the button stays disabled until an address, username or password
            // edit resets m_connectionSucceeded.
            enabled &= !m_connectionSucceeded; // don't allow reconnect when connection succeeded
            m_connectButton.setEnabled(enabled);
            if (m_connectionSucceeded) {
                m_connectButton.setText("Connection succeeded");
            } else {
                m_connectButton.setText("Test Connection");
            }
        }

        // A reachability or login error takes priority over the field checks, so it stays visible
        // until a new check or test clears it.
        if (!StringUtils.isEmpty(m_errMsg)) {
            return m_errMsg;
        }
        String errMsg = "unknown error";
        try {
            // Checks run in order: host, then username, then password, and only the first missing
            // field is reported.
            if (m_hostnameEnabled && m_serverAddress.isEmpty()) {
                return "Please enter a server hostname or address.";
            } else if (m_usernameEnabled && !m_usernameOptional && m_username.isEmpty()) {
                return "Please enter a username to login with.";
            } else if (!m_passwordOptional && m_passwordVisible && (m_password.isEmpty())) {
                return "Please enter a password.";
            }
        } catch (Throwable t) {
            if (!StringUtils.isEmpty(t.getMessage())) {
                errMsg = t.getMessage();
            }
            return errMsg;
        }
        errMsg = null;
        return null;
    }

    /** Check minimal connection details (not testing login). Sets {@link #m_errMsg} if connection fails. */
    private void checkBasicConnection() {
        AbstractServerContext serverContext = null;
        try {
            serverContext = AbstractServerContext.createServerContext(m_serverAddress + m_ejbPath, m_username);
            // A null context means no connector handles this address, which is different from an
            // unreachable server.
            if (serverContext == null) {
                m_errMsg = "No connector for this server type found. Please check your installation!";
            } else {
                serverContext.checkConnection();
                m_errMsg = null;
            }
        } catch (Exception ex) {
            LOGGER.info("Connection test to " + m_serverAddress + m_ejbPath + " failed.", ex);
            m_errMsg = "Warning: Server is not reachable, please verify the address!";
        } finally {
            // Runs on success and failure alike so the page always shows the new error state.
            notifyValidationListeners();
        }
    }

    /**
     * (Called from UI thread.) Attempts a connection to the server (<code>AbstractServerContext.login</code>), updates
     * the mount ID unless the connection fails (e.g. timeout or login failure).
     */
    private void connectAndGetData() {
        try {
            // Resets the result before the attempt so a late or failed login never reuses an
            // earlier mount ID or success.
            m_currentlyFetchedMountID = null;
            m_connectionSucceeded = false;
            m_errMsg = null;

            // may contain full server URL with custom installation path, get rid of the context path
            String address = m_serverAddressGUI.getText().trim();
            // Only http(s) URLs are split into host and context path; anything else is passed to
            // the login as typed, with the EJB and REST paths cleared.
            if (address.matches("^https?://.+")) {
                try {
                    URI uri = new URI(address);
                    m_serverAddress =
                        uri.getScheme() + "://" + uri.getHost() + (uri.getPort() > 0 ? (":" + uri.getPort()) : "");
                    m_serverAddressGUI.setText(m_serverAddress);

                    // A path of "/" or empty counts as no context path, so the REST path stays as
                    // it was.
                    if (StringUtils.length(uri.getPath()) > 1) {
                        // When the typed path equals the EJB path it names the EJB endpoint, not a
                        // REST root, so no REST path is derived from it.
                        if (!uri.getPath().equals(m_ejbPath)) {
                            if (uri.getPath().endsWith("/rest")) {
                                m_restPath = uri.getPath();
                            } else {
                                // A context path gets "/rest" appended unless it already ends with
                                // it, e.g. "/knime" becomes "/knime/rest" while "/knime/rest"
                                // stays unchanged.
                                m_restPath = uri.getPath() + "/rest";
                            }
                        }
                    }
                } catch (URISyntaxException ex) {
                    m_errMsg = "Invalid server address: " + ex.getMessage();
                    return;
                }
                // Here m_serverAddress has no trailing slash, unlike after setEJBAddress, so
                // m_ejbPath must start with "/" for the joined address to be well formed.
                address = m_serverAddress + m_ejbPath;
            } else {
                m_ejbPath = "";
                m_restPath = "";
            }

            attemptLogin(address);

            // No error message together with no success means the join returned before the login
            // thread finished.
            if (!m_connectionSucceeded) {
                if (m_errMsg == null) {
                    m_errMsg =
                        "Connection not possible (due to timeout). "
                            + "Please check the entered values and your server configuration.";
                }
            } else {
                // connection succeeded: store the server's default mount ID, clear the error message
                // and remember the successful connection
                setMountIDValue(m_currentlyFetchedMountID);
                m_errMsg = null;
                // Remembers the mount ID that belongs to this success; validate drops the success
                // flag once the user changes the mount ID.
                m_lastSucceededMountID = getCurrentMountID();
            }
        } catch (Exception ex) {
            m_errMsg = "Could not connect to server:\n" + ex.getMessage();
            m_connectionSucceeded = false;
        } finally {
            notifyValidationListeners();
        }
    }

    private void attemptLogin(final String address) throws InterruptedException {
        // this will run in a separate thread as the connection may time out
        final AtomicBoolean abandoned = new AtomicBoolean();
        Thread loginThread = new Thread(new Runnable() {
            @Override
            public void run() {
                AbstractServerContext serverContext = null;
                String mountID = null;
                String restPath = m_restPath;
                String errMsg = null;
                boolean succeeded = false;
                try {
                    serverContext = AbstractServerContext.createServerContext(address, m_username);
                    serverContext.login(m_password, new AtomicBoolean());
                    mountID = serverContext.getDefaultMountPointID();
                    if (serverContext.getServerFeatures().supportsREST()) {
                        restPath = serverContext.getVersionCheckerBean().getRESTPath();
                    } else if (StringUtils.isEmpty(restPath)) {
                        restPath = UNKNOWN_REST_ADDRESS;
                    }
                    succeeded = true;
                } catch (Exception ex) {
                    errMsg = "Could not connect to server:\n" + ex.getMessage();
                    succeeded = false;
                } finally {
                    synchronized (abandoned) {
                        if (!abandoned.get()) {
                            m_currentlyFetchedMountID = mountID;
                            m_restPath = restPath;
                            m_connectionSucceeded = succeeded;
                            if (errMsg != null) {
                                m_errMsg = errMsg;
                            }
                        }
                    }
                    // Logs out in every case once logged in, so a test connection never leaves a
                    // session open, even when reading the mount ID or REST path throws.
                    if ((serverContext != null) && serverContext.isLoggedIn()) {
                        serverContext.logout();
                    }
                }
            }
        }, "Server Login Thread");
        loginThread.start();
        // Waits at most the connect timeout plus 250 ms; if the thread is still running,
        // m_connectionSucceeded is still false and the caller reports a timeout, and the thread's
        // later results are discarded.
        loginThread.join(AbstractServerContext.CONNECT_TIMEOUT + 250);
        synchronized (abandoned) {
            abandoned.set(true);
        }
    }

}
