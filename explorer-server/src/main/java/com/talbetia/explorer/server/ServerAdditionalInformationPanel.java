package com.talbetia.explorer.server;

import com.talbetia.enterprise.client.api.AbstractServerContext;
import com.talbetia.enterprise.client.filesystem.RemoteFileSystem;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.MasonObject;
import com.talbetia.enterprise.server.mason.Relation;
import com.talbetia.enterprise.server.rest.api.ent.ServerInformation;
import com.talbetia.enterprise.server.rest.client.auth.InvalidServerConfigurationException;
import com.talbetia.enterprise.utility.KnimeServerConstants.AuthenticationType;

import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.ws.rs.NotFoundException;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.knime.core.node.NodeLogger;
import org.knime.core.util.Pair;
import org.knime.core.util.Version;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.AbstractContentProviderFactory;

/**
 * An {@link AbstractContentProviderFactory.AdditionalInformationPanel} that can be used to edit the address of a
 * KNIME Server.
 */
public class ServerAdditionalInformationPanel extends AbstractContentProviderFactory.AdditionalInformationPanel {

	private static final String UNKNOWN_REST_ADDRESS = "<unknown>";

	private static final NodeLogger LOGGER = NodeLogger.getLogger(ServerAdditionalInformationPanel.class);

	private static final String MOUNT_ID_HEADER_TEXT = "Enter the name of the KNIME Server (Mount ID)."
			+ "\n\nA default is fetched from the server when \"Test Connection\" is pressed or 'Use REST' is selected.";

	/* REST suffixes that are checked when no REST address has been provided to the server */
	private static final String[] REST_SUFFIXES = { "/knime/rest", "/rest", "", "/knime/rest/v4" };

	private final AbstractServerContentProviderFactory m_factory;
	private String m_serverAddress = "";
	private String m_ejbPath = "/tomee/ejb";
	private String m_restPath = "";
	private String m_username = "";
	private String m_password = "";
	private AuthenticationType m_authType = AuthenticationType.Credentials;
	private Text m_serverAddressGUI;
	private Text m_usernameGUI;
	private Text m_passwordGUI;
	private boolean m_hostnameEnabled = true;
	private boolean m_usernameEnabled = true;
	private boolean m_usernameOptional = false;
	private boolean m_passwordOptional = false;
	private boolean m_passwordVisible = true;
	private boolean m_readOnlyServer = false;
	private String m_defaultMountID;
	private String m_errMsg;
	private Button m_connectButton;
	private boolean m_connectionSucceeded = false;
	private String m_lastSucceededMountID;
	private String m_currentlyFetchedMountID = null;
	private Button m_useRestCheckBox;
	private boolean m_checkedMountId = false;
	private boolean m_credentialError = false;
	private boolean m_newMountPoint;
	private String m_loadingMessage;
	private Thread m_basicConnectionThread;
	private Combo m_authenticationTypes;
	private Label m_useRestLabel;
	private Group m_credentialGroup;

	private final Map<String, Throwable> m_connectionExceptions = new HashMap<>();

	/**
	 * Creates a new {@link ServerAdditionalInformationPanel}.
	 * 
	 * @param factory
	 *            the factory creating the provider
	 * @param parent
	 *            the parent of the panel
	 * @param mountIDInput
	 *            Used to validation during editing
	 */
	public ServerAdditionalInformationPanel(final AbstractServerContentProviderFactory factory, final Composite parent,
			final Text mountIDInput) {
		super(parent, mountIDInput);
		m_factory = factory;
		m_newMountPoint = StringUtils.isEmpty(mountIDInput.getText());
	}

	/**
	 * Create this panel with the given content, i.e. the URL.
	 * 
	 * @param content
	 *            the content URL
	 */
	@Override
	public void createPanel(final String content) {
		createTextPanel(getParent());
		if (content != null) {
			setContent(content);
		}
	}

	/**
	 * Creates a new {@link ExplorerServerContentProvider} from the entered values.
	 * 
	 * @return the created provider
	 */
	public AbstractContentProvider createContentProvider() {
		// The REST path is passed as null when it is empty or still the "<unknown>" marker. REST
		// counts as used when the checkbox is ticked or hidden, so hiding the EJB options forces
		// REST.
		return new ExplorerServerContentProvider(m_factory, getMountIDValue(), m_serverAddress + m_ejbPath,
				UNKNOWN_REST_ADDRESS.equals(m_restPath) || m_restPath.isEmpty() ? null : m_restPath,
				m_username, m_password, m_readOnlyServer,
				m_useRestCheckBox.getSelection() || !m_useRestCheckBox.isVisible(), "",
				AuthenticationType.valueOf(m_authenticationTypes.getText()));
	}

	/**
	 * Set the mounted repository to be "read-only".
	 * 
	 * @param readOnlyServer
	 *            <code>true</code> if the server should be marked "read-only"
	 */
	public void setReadOnlyServer(final boolean readOnlyServer) {
		m_readOnlyServer = readOnlyServer;
	}

	/**
	 * @param type
	 *            AuthenticationType for the server
	 */
	public void setAuthenticationType(final AuthenticationType type) {
		m_authType = type;
	}

	/**
	 * Sets a new server address.
	 * 
	 * @param address
	 *            the new address
	 */
	public void setEJBAddress(final String address) {
		if (address == null) {
			m_serverAddress = "";
			m_restPath = "";
		} else {
			try {
				final URI uri = new URI(address.trim());
				m_serverAddress = parseServerAddress(address);
				// A string that parses as a URI but has no host, such as a bare word, keeps no EJB
				// path, so later concatenation with m_serverAddress adds nothing.
				if (uri.getHost() == null) {
					m_ejbPath = "";
				} else {
					m_ejbPath = uri.getPath();
					// Keeps only the part after the last "//" so a doubled slash inside the path
					// is dropped; with no "//" lastIndexOf gives -1 and the whole path is kept.
					m_ejbPath = m_ejbPath.substring(m_ejbPath.lastIndexOf("//") + 1);
				}
			} catch (final URISyntaxException ex) {
				// no URL, e.g., "Local workspace"
				m_serverAddress = address;
			}
		}
	}

	private static String parseServerAddress(final String address) {
		if (address == null) {
			return "";
		}
		try {
			final URI uri = new URI(address.trim());
			if (uri.getHost() == null) {
				return address;
			}
			return uri.getScheme()
					+ "://" + uri.getHost()
					+ (uri.getPort() > 0 ? ":" + uri.getPort() : "");
		} catch (final URISyntaxException ex) {
			// no URL, e.g., "Local workspace"
			return address;
		}
	}

	/**
	 * Sets a new username.
	 * 
	 * @param username
	 *            the new username
	 */
	public void setUsername(final String username) {
		if (username == null) {
			m_username = "";
		} else {
			m_username = username.trim();
		}
	}

	/**
	 * Sets a new password.
	 * 
	 * @param password
	 *            the new password
	 */
	public void setPassword(final String password) {
		m_password = password;
	}

	/**
	 * Sets a new REST path.
	 * 
	 * @param restPath
	 *            the new REST path
	 */
	public void setRESTPath(final String restPath) {
		m_restPath = restPath != null ? restPath : "";
	}

	/**
	 * Sets whether a username is optional.
	 * 
	 * @param isOptional
	 *            <code>true</code> if the username is optional
	 */
	public void setUsernameOptional(final boolean isOptional) {
		m_usernameOptional = isOptional;
	}

	/**
	 * Sets whether a password is optional.
	 * 
	 * @param isOptional
	 *            <code>true</code> if the password is optional
	 */
	public void setPasswordOptional(final boolean isOptional) {
		m_passwordOptional = isOptional;
	}

	/**
	 * Sets whether the hostname is displayed and editable in the panel.
	 * 
	 * @param enableIt
	 *            <code>true</code>: hostname field is displayed and editable
	 */
	public void enableHostname(final boolean enableIt) {
		m_hostnameEnabled = enableIt;
	}

	/**
	 * Sets whether the username is displayed and editable in the panel.
	 * 
	 * @param enableIt
	 *            <code>true</code>: username field is displayed and editable
	 */
	public void enableUsername(final boolean enableIt) {
		m_usernameEnabled = enableIt;
	}

	/**
	 * Sets whether the password is displayed and editable in the panel.
	 * 
	 * @param showIt
	 *            <code>true</code>: password field is displayed and editable
	 */
	public void showPassword(final boolean showIt) {
		m_passwordVisible = showIt;
	}

	/**
	 * Sets the default mount ID.
	 * 
	 * @param defaultMountID
	 *            the default mount ID
	 */
	public void setDefaultMountID(final String defaultMountID) {
		m_defaultMountID = defaultMountID;
	}

	private void createTextPanel(final Composite parent) {
		final Group hostGroup = new Group(parent, SWT.FILL);
		hostGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		hostGroup.setLayout(new GridLayout(1, true));
		hostGroup.setText("Server name or address:");

		final Composite hostPanel = new Composite(hostGroup, SWT.NONE);
		hostPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		hostPanel.setLayout(new GridLayout(2, false));

		final Label label = new Label(hostPanel, SWT.NONE);
		label.setText("Server address:");
		m_serverAddressGUI = new Text(hostPanel, SWT.SINGLE | SWT.BORDER);
		m_serverAddressGUI.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		m_serverAddressGUI.setText(m_serverAddress);
		m_serverAddressGUI.setEnabled(m_hostnameEnabled);

		final boolean newMountPoint = m_newMountPoint;

		if (m_serverAddressGUI.isEnabled()) {
			m_serverAddressGUI.addListener(SWT.Modify, new Listener() {
				@Override
				public void handleEvent(final Event event) {
					m_serverAddress = parseServerAddress(m_serverAddressGUI.getText());
					// re-login to the server when another server address is entered
					m_connectionSucceeded = false;
					notifyValidationListeners();
				}
			});

			// select all text on focus to allow simple overriding
			m_serverAddressGUI.addFocusListener(new FocusAdapter() {
				@Override
				public void focusGained(final FocusEvent e) {
					m_serverAddressGUI.selectAll();
				}

				@Override
				public void focusLost(final FocusEvent e) {
					// Any check still running for an earlier address is interrupted before a new
					// one starts, so only the latest address updates the UI; the old thread stops
					// at its next interrupt check.
					if (m_basicConnectionThread != null && m_basicConnectionThread.isAlive()) {
						m_basicConnectionThread.interrupt();
					}
					final boolean useRest = m_useRestCheckBox.getSelection();
					// The checkbox state is read here on the UI thread because
					// checkBasicConnection runs on a background thread and may not touch widgets
					// directly.
					m_basicConnectionThread = new Thread(() -> checkBasicConnection(useRest, newMountPoint));
					m_basicConnectionThread.start();
				}
			});
		}

		m_useRestLabel = new Label(hostPanel, SWT.NONE);
		m_useRestLabel.setText("Use REST:");
		m_useRestCheckBox = new Button(hostPanel, SWT.CHECK);
		m_useRestCheckBox.setSelection(true);
		m_useRestCheckBox.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(final Event event) {
				final boolean useRest = m_useRestCheckBox.getSelection();
				// Here the check passes false for usePrefAuthType, so the auth type already chosen
				// is kept if the server still allows it.
				m_basicConnectionThread = new Thread(() -> checkBasicConnection(useRest, false));
				m_basicConnectionThread.start();
			}
		});

		final Label authTypeLabel = new Label(hostPanel, SWT.NONE);
		authTypeLabel.setText("Authentication type:");
		m_authenticationTypes = new Combo(hostPanel, SWT.READ_ONLY);
		m_authenticationTypes
				.setItems(Arrays.stream(AuthenticationType.values())
						.map(e -> e.name())
						.toArray(i -> new String[i]));
		m_authenticationTypes.setEnabled(false);
		m_authenticationTypes.setText(m_authType.name());
		m_authenticationTypes.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				final boolean useOAuth = AuthenticationType.OAuth.name().equals(m_authenticationTypes.getText());

				// disable username/password fields
				m_usernameGUI.setEnabled(!useOAuth);
				m_passwordGUI.setEnabled(!useOAuth);

				// disable EJB option
				m_useRestCheckBox.setEnabled(!useOAuth);
				if (useOAuth) {
					m_useRestCheckBox.setSelection(true);
				}

				m_usernameEnabled = !useOAuth;

			}
		});

		m_credentialGroup = new Group(parent, SWT.FILL);
		m_credentialGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		m_credentialGroup.setLayout(new GridLayout(2, true));
		m_credentialGroup.setText("Server login credentials:");

		final Composite userPanel = new Composite(m_credentialGroup, SWT.NONE);
		userPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		userPanel.setLayout(new GridLayout(2, false));

		final Label userLabel = new Label(userPanel, SWT.NONE);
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
				@Override
				public void handleEvent(final Event event) {
					m_username = m_usernameGUI.getText().trim();
					// re-login to the server when another username is entered
					m_connectionSucceeded = false;
					notifyValidationListeners();
				}
			});
			// select all text on focus to allow simple overriding
			m_usernameGUI.addFocusListener(new FocusAdapter() {
				@Override
				public void focusGained(final FocusEvent e) {
					m_usernameGUI.selectAll();
				}
			});
		}

		final Composite passPanel = new Composite(m_credentialGroup, SWT.NONE);
		passPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		passPanel.setLayout(new GridLayout(2, false));

		final Label passLabel = new Label(passPanel, SWT.NONE);
		if (m_passwordOptional) {
			passLabel.setText("Password (optional):");
		} else {
			passLabel.setText("Password:");
		}

		m_passwordGUI = new Text(passPanel, SWT.SINGLE | SWT.PASSWORD | SWT.BORDER);
		m_passwordGUI.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		if (!m_password.isEmpty()) {
			// Shows a fixed placeholder rather than the stored password; m_password is only
			// replaced when the user edits this field.
			m_passwordGUI.setText("secret");
		}

		m_passwordGUI.addListener(SWT.Modify, new Listener() {
			@Override
			public void handleEvent(final Event event) {
				m_password = m_passwordGUI.getText();
				// re-login to the server when another password is entered
				m_connectionSucceeded = false;
				notifyValidationListeners();
			}
		});
		// select all text on focus to allow simple overriding
		m_passwordGUI.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(final FocusEvent e) {
				m_passwordGUI.selectAll();
			}
		});
		passPanel.setVisible(m_passwordVisible);

		setMountIDLabel(MOUNT_ID_HEADER_TEXT);

		m_connectButton = new Button(m_credentialGroup, SWT.NONE);
		m_connectButton.setText("Test Connection");
		m_connectButton.setToolTipText("Test connection and retrieve default mount ID.");
		m_connectButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(final MouseEvent e) {
				connectAndGetData();
			}
		});
		setMountIDValue(m_defaultMountID);

		showEJBOptions(false);
	}

	private void setContent(final String content) {

		final ExplorerServerContentProvider provider = new ExplorerServerContentProvider(m_factory, getMountIDValue(),
				content);
		final RemoteFileSystem fileSystem = provider.getRemoteFileSystem();
		if (fileSystem == null) {
			return;
		}
		setEJBAddress(fileSystem.getServerAddress());
		if (!fileSystem.getUser().isEmpty()) {
			setUsername(fileSystem.getUser());
		}
		if(fileSystem.isAuthenticated()) {
			setRESTPath(fileSystem.getRESTPath().orElse(""));
		} else if(provider.getRESTAddress().isPresent()){
			setRESTPath(provider.getRESTAddress().get().getPath());
		}
		if(provider.isUseRest()) {
			final String restAddress = provider.getRESTAddress().get().toString();
			final int idx = restAddress.lastIndexOf("/rest");
			m_serverAddressGUI.setText(restAddress.substring(0, idx));
		} else {
			m_serverAddressGUI.setText(m_serverAddress);
		}
		m_usernameGUI.setText(m_username != null ? m_username : "");
		m_useRestCheckBox.setSelection(provider.isUseRest());

		if(provider.getUsedAuthenticationType() == AuthenticationType.OAuth) {
			m_authenticationTypes.setText(AuthenticationType.OAuth.name());
			// Firing Selection by hand runs the listener that disables the credential fields and
			// locks the REST checkbox, as if the user had picked OAuth.
			m_authenticationTypes.notifyListeners(SWT.Selection, new Event());
		}

		// The connection check runs in the background so the dialog stays responsive; it reports
		// back through Display.syncExec.
		m_basicConnectionThread = new Thread(() -> checkBasicConnection(provider.isUseRest(), false));
		m_basicConnectionThread.start();

		notifyValidationListeners();
	}

	@Override
	public String validate() {
		// Editing the mount ID away from the one last fetched clears the success state, so the
		// connection must be tested again.
		if (m_lastSucceededMountID != null && !m_lastSucceededMountID.isEmpty() &&
				!m_lastSucceededMountID.equals(getCurrentMountID())) {
			m_connectionSucceeded = false;
			m_lastSucceededMountID = null;
		}
		// The test button is enabled only when address, username and password are all set, no test
		// has succeeded yet and no background check is running.
		if (m_connectButton != null && !m_connectButton.isDisposed()) {
			boolean enabled = !m_serverAddress.isEmpty();
			enabled &= !m_username.isEmpty();
			enabled &= !m_password.isEmpty();
			enabled &= !m_connectionSucceeded;
			enabled &= StringUtils.isEmpty(getLoadMessage());
			m_connectButton.setEnabled(enabled);
			if (m_connectionSucceeded) {
				m_connectButton.setText("Connection succeeded");
			} else {
				m_connectButton.setText("Test Connection");
			}
		}
		if (!StringUtils.isEmpty(m_errMsg)) {
			// A connection error from the background check disables the test button; a credential
			// error from a test leaves it enabled so the user can retry.
			if (!m_credentialError) {
				m_connectButton.setEnabled(false);
			}

			return m_errMsg;
		}

		String errMsg = "unknown error";
		try {
			if (m_hostnameEnabled && m_serverAddress.isEmpty()) {
				return "Please enter a server hostname or address.";
			}
			if (m_usernameGUI.isVisible() && m_usernameEnabled && !m_usernameOptional && m_username.isEmpty()) {
				return "Please enter a username to login with.";
			}
			if (m_passwordGUI.isVisible() && !m_passwordOptional && m_passwordVisible && m_password.isEmpty()) {
				return "Please enter a password.";
			}
		} catch (final Throwable t) {
			if (!StringUtils.isEmpty(t.getMessage())) {
				errMsg = t.getMessage();
			}
			m_connectButton.setEnabled(false);
			return errMsg;
		}
		errMsg = null;
		return errMsg;
	}

	/**
	 * Runs off the UI thread. Every widget access goes through Display.syncExec, and the finally
	 * block refreshes the UI only if the thread was not interrupted, so an abandoned check leaves
	 * the UI alone.
	 */
	private void checkBasicConnection(final boolean useRest, final boolean usePrefAuthType) {
		m_credentialError = false;
		m_loadingMessage = "Checking Server connection...";
		boolean rest = useRest;

		boolean interrupted = false;
		final AtomicBoolean showEJBUI = new AtomicBoolean(false);

		AbstractServerContext context = null;
		try {
			// Falls back to the OS user name when no username is entered, so a context can still
			// be created for the EJB probe.
			context = AbstractServerContext.createServerContext(m_serverAddress + m_ejbPath,
					m_username.isEmpty() ? System.getProperty("user.name") : m_username);
		} catch (final Exception e) {
			// ignore, hint to possible exception of the login routine
		}

		Exception checkConnectionException = null;
		Display.getDefault().syncExec(ServerAdditionalInformationPanel.this::notifyValidationListeners);
		try {
			if (useRest) {

				m_errMsg = null;
				final StringBuilder builder = new StringBuilder();
				Display.getDefault().syncExec(() -> {
					// A single trailing slash is removed so that appending a REST suffix such as
					// "/rest" doesn't produce a double slash.
					builder.append(m_serverAddressGUI.getText().endsWith("/")
							? m_serverAddressGUI.getText().substring(0,
							m_serverAddressGUI.getText().length() - 1)
							: m_serverAddressGUI.getText());
				});
				m_loadingMessage = "Checking Server connection...\n" +
						"May take some time in case of slow Server response.";
				Display.getDefault().syncExec(ServerAdditionalInformationPanel.this::notifyValidationListeners);

				final String serverAddress = builder.toString();
				Pair<String, ServerInformation> pair = null;
				try {
					pair = checkConnection(serverAddress);
				} catch (final InterruptedException e1) {
					interrupted = true;
					return;
				} catch (final Exception e) {
					checkConnectionException = e;
				}
				if (pair != null) {
					// A plain HTTP address whose self link is HTTPS is rejected, so the user has
					// to enter the HTTPS address directly.
					if (isHttpToHttpsRedirect(m_serverAddress, pair.getSecond())) {
						m_errMsg = "Server address is redirected from HTTP to HTTPS.\nPlease provide the HTTPS address.";
						return;
					}
					final String suffix = pair.getFirst();
					final ServerInformation info = pair.getSecond();
					m_restPath = new URI(serverAddress + suffix).getPath();
					// Mount ID and allowed auth types come from the REST info only from server
					// 4.8.0 on. Older servers make a new mount point fall back to EJB and give an
					// existing one an error.
					if (info.getVersion().isSameOrNewer(new Version(4, 8, 0))) {
						// The mount ID is fetched only once per panel, so later checks don't
						// overwrite a mount ID the user has edited.
						if (!m_checkedMountId) {
							m_currentlyFetchedMountID = info.getMountId();
							if (Thread.interrupted()) {
								interrupted = true;
								return;
							}
							Display.getDefault().syncExec(() -> {
								setMountIDValue(m_currentlyFetchedMountID);
								m_lastSucceededMountID = getCurrentMountID();
							});
							m_checkedMountId = true;
						}

						final List<AuthenticationType> allowedTypes = info.getAllowedAuthTypes();
						final AuthenticationType preferredType = info.getPreferredAuthType();
						Display.getDefault().syncExec(() -> {
							final String authType = m_authenticationTypes.getText();
							m_authenticationTypes.setItems(allowedTypes
									.stream()
									.map(e -> e.name())
									.toArray(i -> new String[i]));
							// Keeps the current auth type if the server still allows it and the
							// preferred type is not requested; otherwise switches to the server's
							// preferred type.
							m_authenticationTypes.setText(!authType.isEmpty() && !usePrefAuthType
									&& Arrays.asList(m_authenticationTypes.getItems()).contains(authType) ? authType
											: preferredType.name());
							m_authenticationTypes.setEnabled(allowedTypes.size() > 1);
							m_authenticationTypes.notifyListeners(SWT.Selection, new Event());
						});
					} else if (m_newMountPoint) {
						Display.getDefault().syncExec(() -> m_useRestCheckBox.setSelection(false));
						m_newMountPoint = false;
					} else {
						// REST without old EJB connection int the REST endpoint is only supported from 4.8
						// onwards
						m_errMsg = "Use REST option requires KNIME Server " + new Version(4, 8, 0)
								+ " or higher" + ".\nCurrent version: " + info.getVersion() + ".";
					}

					// From 4.11.0 on the EJB options appear only if an EJB connection works; older
					// servers always show them.
					if (info.getVersion().isSameOrNewer(new Version(4, 11, 0))) {
						if(context != null) {
							try {
								context.checkConnection();
								showEJBUI.set(true);
							} catch(final Exception e) {
								// no EJB support
							}
						}
					} else {
						showEJBUI.set(true);
					}

				} else {
					if (checkConnectionException instanceof InvalidServerConfigurationException) {
						LOGGER.error("Connection test to " + m_serverAddress + (useRest ? "" : m_ejbPath)
								+ " failed.", checkConnectionException);
						m_errMsg = ((InvalidServerConfigurationException) checkConnectionException).getMessage();
					} else if (checkConnectionException instanceof TimeoutException) {
						m_errMsg = "Server is not reachable. Try again later or contact your Server administrator.";
					} else {
						m_errMsg = "No REST endpoint found.\nPlease enter address to KNIME Webportal."
								+ "\nFor more information check the KNIME log.";
					}
				}
			}
			// Also clears the interrupt flag. The EJB check below runs only when REST was not
			// requested and no interrupt was seen.
			interrupted = Thread.interrupted();
			if (!rest && !interrupted) {
				if (context == null) {
					// should not happen unless you forget to deploy a connector
					m_errMsg = "No connector for this server type found. " + "Please check your installation!";
				} else {
					context.checkConnection();
					m_errMsg = null;
					showEJBUI.set(true);
				}
			}
		} catch (final Exception ex) {
			if(interrupted || Thread.interrupted()) {
				// exit method
				interrupted = true;
			} else if (!useRest) {
				// connection to REST failed, display at least EJB
				checkBasicConnection(true, usePrefAuthType);
			} else {
				LOGGER.info("Connection test to " + m_serverAddress + (useRest ? "" : m_ejbPath) + " failed.", ex);
				m_errMsg = "Warning: Server is not reachable, please verify the address!";
			}
		} finally {
			m_loadingMessage = null;
			if (!interrupted && !Thread.interrupted()) {
				Display.getDefault().syncExec(() -> notifyValidationListeners());
				Display.getDefault().syncExec(() -> showEJBOptions(showEJBUI.get()));
			}
		}
	}

	/**
	 * @param serverAddress
	 *            server address as entered by the user
	 * @param info
	 *            object from the REST API whose {@link Relation#SELF} link is checked
	 * @return Whether the entered server address seems to be an HTTP address that redirects to an HTTPS address
	 */
	public static boolean isHttpToHttpsRedirect(final String serverAddress, final MasonObject info) {
		if (StringUtils.startsWith(serverAddress, "https://")) {
			return false;
		}

		final Control self = info.getControls().get(Relation.SELF);
		if (self != null && StringUtils.startsWith(self.getHref(), "https://")) {
			return true;
		}

		return false;
	}

	/**
	 * @return {@code null} if REST endpoint has been queried (with or without success) and {@code NOT null}
	 *         otherwise
	 */
	public String getLoadMessage() {
		return m_loadingMessage;
	}

	/**
	 * Runs on the UI thread and blocks it while attemptLogin waits for the login thread, up to
	 * about 60 seconds.
	 */
	private void connectAndGetData() {
		try {
			m_currentlyFetchedMountID = null;
			m_connectionSucceeded = false;
			m_errMsg = null;
			m_credentialError = false;

			String address = m_serverAddressGUI.getText().trim();
			// Only http(s) URLs are split into server, EJB and REST paths. A path other than the
			// EJB path becomes the REST path, with "/rest" appended if missing, e.g. "/knime"
			// becomes "/knime/rest".
			if (address.matches("^https?://.+")) {
				try {
					final URI uri = new URI(address);
					m_serverAddress = parseServerAddress(address);
					m_serverAddressGUI.setText(m_serverAddress);
					if (StringUtils.length(uri.getPath()) > 1 && !uri.getPath().equals(m_ejbPath)) {
						if (uri.getPath().endsWith("/rest")) {
							m_restPath = uri.getPath();
						} else {
							m_restPath = uri.getPath() + "/rest";
						}
					} else if (StringUtils.isEmpty(uri.getPath()) && StringUtils.isEmpty(m_ejbPath)) {
						if (StringUtils.isEmpty(m_ejbPath)) {
							m_ejbPath = "/tomee/ejb";
						}
						if (StringUtils.isEmpty(m_restPath)) {
							m_restPath = "/knime/rest";
						}
					}
				} catch (final URISyntaxException ex) {
					m_errMsg = "Invalid server address: " + ex.getMessage();
					return;
				}
				address = m_serverAddress + m_ejbPath;
			} else {
				// e.g., "Local workspace" mode where no hostname is required
				m_ejbPath = "";
				m_restPath = "";
			}

			attemptLogin(address);

			if (!m_connectionSucceeded) {
				if (m_errMsg == null) {
					m_errMsg = "Connection not possible (due to timeout). "
							+ "Please check the entered values and your server configuration.";
				}
			} else {
				// After a successful connection, set the mount id based on what is specified
				if (!m_checkedMountId) {
					setMountIDValue(m_currentlyFetchedMountID);
					m_errMsg = null;
					m_lastSucceededMountID = getCurrentMountID();
					m_checkedMountId = true;
				}
			}
		} catch (final Exception ex) {
			m_errMsg = "Could not connect to server:\n" + ex.getMessage();
			m_connectionSucceeded = false;
		} finally {
			// Any error left after the test counts as a credential error, which keeps the test
			// button usable in validate().
			m_credentialError = !StringUtils.isEmpty(m_errMsg);
			notifyValidationListeners();
		}
	}

	private void attemptLogin(final String address) throws InterruptedException {
		// Set once the wait below ends; results the thread brings later are discarded.
		final AtomicBoolean abandoned = new AtomicBoolean();
		Thread loginThread = new Thread(new Runnable() {
			@Override
			public void run() {
				AbstractServerContext context = null;
				try {
					// refuse a second login to a server the user is already logged in to
					if (isLoggedIn(address)) {
						throw new IllegalStateException(
								"Already logged in to server " + address + ". Can't login again.");
					}

					context = AbstractServerContext.createServerContext(address, m_username);
				} catch (final Exception ex) {
					synchronized (abandoned) {
						if (!abandoned.get()) {
							m_errMsg = "Could not connect to server:\n" + ex.getMessage();
							m_connectionSucceeded = false;
						}
					}
				}

				if (context != null) {
					// Synchronizing on the context serializes this login with other code that
					// locks the same context object.
					synchronized (context) {
						if (Thread.currentThread().isInterrupted()) {
							return;
						}
						boolean succeeded = false;
						String mountID = m_currentlyFetchedMountID;
						String restPath = m_restPath;
						String errMsg = null;
						boolean alreadyLoggedIn = context.isLoggedIn();
						try {
							// login if the session is not active
							if (!alreadyLoggedIn) {
								context.login(m_password, new AtomicBoolean());
							}
							mountID = context.getDefaultMountPointID();
							if (context.getServerFeatures().supportsREST()) {
								restPath = context.getVersionCheckerBean().getRESTPath();
							} else if (StringUtils.isEmpty(restPath)) {
								restPath = UNKNOWN_REST_ADDRESS;
							}
							succeeded = true;
						} catch (final Exception ex) {
							errMsg = "Could not connect to server:\n" + ex.getMessage();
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
							// Logs out only a session this thread opened, so an existing session
							// is left running.
							if (succeeded && !alreadyLoggedIn) {
								context.logout();
							}
						}
					}
				}
			}
		}, "Server Login Thread");
		// 120 waits of 500 ms give the login about 60 seconds. If interrupted, the wait records
		// the message and keeps looping rather than giving up.
		int count = 120;
		final long checkIntervalInMS = 500;
		loginThread.start();
		do {
			try {
				loginThread.join(checkIntervalInMS);
			} catch (final InterruptedException e) {
				m_errMsg = e.getMessage();
			}
		} while (loginThread.isAlive() && --count > 0);

		// After the timeout the thread is only interrupted, not awaited, and m_connectionSucceeded
		// stays false; the thread's later results are discarded.
		synchronized (abandoned) {
			abandoned.set(true);
		}
		if (loginThread.isAlive()) {
			// seems to hang, tell thread to end
			loginThread.interrupt();
		}
	}

	private boolean isLoggedIn(final String address) {
		final String parsedAddress = parseServerAddress(address);
		for (final AbstractContentProvider contentProvider : ExplorerMountTable.getMountedContent().values()) {
			if (contentProvider instanceof ExplorerServerContentProvider) {
				final RemoteFileSystem fileSystem = ((ExplorerServerContentProvider)contentProvider).getRemoteFileSystem();
				// Addresses are compared after reduction to scheme, host and port, so different
				// paths on the same server match.
				if (parseServerAddress(fileSystem.getServerAddress()).equals(parsedAddress) && fileSystem.getUser().equals(m_username)
						&& fileSystem.isAuthenticated()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Interrupts the running connection check, if any.
	 */
	@Override
	public void cancelBackgroundWork() {
		if (m_basicConnectionThread != null && m_basicConnectionThread.isAlive()) {
			m_basicConnectionThread.interrupt();
		}
	}

	/**
	 * Waits for the running connection check, if any, to finish.
	 *
	 * @return <code>false</code> if waiting was interrupted
	 */
	@Override
	public boolean waitForBackgroundWork() {
		if (m_basicConnectionThread != null && m_basicConnectionThread.isAlive()) {
			try {
				m_basicConnectionThread.join();
			} catch (final InterruptedException e) {
				return false;
			}
		}
		// Still alive after join can only happen if join returned early; the result is then
		// reported as not finished.
		if (m_basicConnectionThread != null && m_basicConnectionThread.isAlive()) {
			return false;
		}

		return true;
	}

	private void showEJBOptions(final boolean show) {
		m_useRestLabel.setVisible(show);
		m_useRestCheckBox.setVisible(show);
		m_credentialGroup.setVisible(show);
	}

	/**
	 * Checks the connection to a given REST endpoint by probing all known REST suffixes in order. If a response can be
	 * received, this info, along with working REST suffix is returned.
	 *
	 * @param serverAddress
	 *            a server address
	 * @return the server info and, if any, the REST suffix that worked
	 * @throws InvalidServerConfigurationException
	 *             if connecting to the default path succeeded but the default path is not valid
	 * @throws InterruptedException
	 *             if the current thread was interrupted while checking the connection
	 * @throws TimeoutException
	 *             if all REST endpoints threw timeouts (which indicates that the server is not reachable)
	 */
	public static Pair<String, ServerInformation> checkConnection(final String serverAddress)
			throws InvalidServerConfigurationException, InterruptedException, TimeoutException {

		int timeouts = 0;

		Map<String, Throwable> exceptions = new HashMap<String, Throwable>();

		// Suffixes are tried in the order given and the first response wins; the empty suffix
		// tests the address exactly as entered.
		for (final String suffix : REST_SUFFIXES) {
			if (Thread.interrupted()) {
				throw new InterruptedException("Checking connection was interrupted");
			}
			try {
				final ServerInformation info = ExplorerServerContentProvider
						.fetchServerInformation(serverAddress + suffix);
				return new Pair<String, ServerInformation>(suffix, info);
			} catch (final InvalidServerConfigurationException e) {
				// if the given server is incorrect the user needs to be informed immediately
				throw e;
			} catch (final Exception e) {
				final Throwable cause = e.getCause();
				// Timeouts are counted. A NotFoundException cause means only that the suffix is
				// wrong and is not logged; other causes are kept for the log.
				if (cause instanceof SocketTimeoutException) {
					timeouts++;
				} else if (!(cause instanceof NotFoundException)){
					// it is likely that the connection worked if we get other errors
					exceptions.put(suffix, cause);
				}
			}
		}
		// TimeoutException is thrown only when all four suffixes timed out. A mix of timeouts and
		// other failures returns null after logging.
		if (timeouts == REST_SUFFIXES.length) {
			// if all REST paths timed out, the server is not reachable
			throw new TimeoutException("Server is not reachable. Try again later or contact your Server administrator.");
		}

		logConnectionExceptions(serverAddress, exceptions);

		return null;
	}

	private static void logConnectionExceptions(final String serverAddress, Map<String, Throwable> exceptions) {
		if (!exceptions.isEmpty()) {
			LOGGER.error("Could not connect to server at " + serverAddress + ": please check the following errors");
			for (final Entry<String, Throwable> entry : exceptions.entrySet()) {
				LOGGER.error("Failed attempted connection to " + serverAddress + entry.getKey() + ": "
						+ entry.getValue().getMessage(), entry.getValue());
			}
		} else {
			String checkedAddresses = Arrays.stream(REST_SUFFIXES).map(e -> serverAddress + e)
					.collect(Collectors.joining(", "));
			LOGGER.error("No valid REST endpoint found. "
					+ "The following addresses have been checked: '"
					+ checkedAddresses + "'. Please ensure that the REST endpoint is reachable.");
		}
	}
}
