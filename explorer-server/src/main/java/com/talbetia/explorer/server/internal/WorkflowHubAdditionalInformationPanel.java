package com.talbetia.explorer.server.internal;

import com.google.common.net.InetAddresses;
import com.talbetia.enterprise.server.rest.api.ent.ServerInformation;
import com.talbetia.enterprise.server.rest.client.auth.InvalidServerConfigurationException;
import com.talbetia.explorer.server.AbstractServerContentProviderFactory;
import com.talbetia.explorer.server.ServerAdditionalInformationPanel;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.knime.core.node.NodeLogger;
import org.knime.core.util.Pair;
import org.knime.core.util.Version;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.AbstractContentProviderFactory;

/**
 * In addition to the information provided by the basic
 * {@link AbstractContentProviderFactory.AdditionalInformationPanel}, this panel allows the user to provide the URL to
 * the KNIME Workflow Hub server instead of just the host name.
 *
 */
public class WorkflowHubAdditionalInformationPanel extends AbstractContentProviderFactory.AdditionalInformationPanel{

    private static final NodeLogger LOGGER = NodeLogger.getLogger(WorkflowHubAdditionalInformationPanel.class);

    private static final String MOUNT_ID_HEADER_TEXT = "Enter the name of KNIME Hub (Mount ID).\n\n"
        + "A default is fetched from the server.";


    private static final String API_PREFIX = "api.";

    private final AbstractServerContentProviderFactory m_factory;

    /**
     * The server address parsed from the user input.
     */
    private String m_serverAddress = "";

    /**
     * The REST path to use for REST-client based communication, as calculated by
     * {@link ServerAdditionalInformationPanel#checkConnection(String)}
     */
    private String m_restPath = "";

    private Text m_serverAddressGUI;

    private String m_defaultMountID;

    private String m_errMsg;

    /**
     * Mount ID value that has been successfully retrieved from the server. Reset in {@link #validate()} once the
     * current mount ID differs from it.
     */
    private String m_lastSucceededMountID;

    /**
     * Indicates whether mount ID check has been successfully performed.
     * If <code>true</code> no more tests should be performed.
     */
    private boolean m_checkedMountId = false;

    private String m_loadingMessage;

    private Thread m_basicConnectionThread;

    /**
     * Create a new information panel for the WorkflowHub mount type.
     * @param factory corresponding factory instance
     * @param parent a composite parent
     * @param mountIDField the mountID input field to initialize with
     */
    public WorkflowHubAdditionalInformationPanel(final AbstractServerContentProviderFactory factory,
        final Composite parent,
        final Text mountIDField) {

        super(parent, mountIDField);
        m_factory = factory;
    }

    /**
     * Creates the panel for a new server. Either with default values (= {@code content == null}) or the values of the
     * content provider for an existing mountpoint.
     *
     * @param content the content of a connected mountpoint or null if non-existing server
     */
    public void createPanel(final String content) {
        createTextPanel(getParent());
        if (content != null) {
            setContent(content);
        }
    }

    /**
     * Creates a new content provider with the information from this panel.
     *
     * @return a new content provider with the information from this panel
     */
    @Override
    public AbstractContentProvider createContentProvider() {
        return new WorkflowHubContentProvider(m_factory, getMountIDValue(), m_serverAddress, m_restPath, "", "",
            false, null);
    }


    /**
     * Parses the provided URL and augments the host with the API prefix, unless it is an IP address.
     *
     * @param address the URL to parse
     * @return the new URL
     */
    private static String parseServerAddress(final String address) {
        if (address == null) {
            return "";
        }
        String serverAddress = address;

        try {
            URI uri = new URI(address.trim());
            // Input without a host, such as a bare name with no scheme, is kept as typed.
            if (uri.getHost() != null) {
                String host;
                if (!InetAddresses.isInetAddress(uri.getHost())
                    && !uri.getHost().startsWith(API_PREFIX)) {
                    host = API_PREFIX + uri.getHost();
                } else {
                    host = uri.getHost();
                }
                // Path, query and fragment are dropped; the port is kept only when given
                // explicitly, since getPort is -1 otherwise.
                serverAddress = uri.getScheme() + "://" + host + (uri.getPort() > 0 ? (":" + uri.getPort()) : "");
            }
        } catch (URISyntaxException ex) {
            // do nothing, the address is used as entered
        }
        return serverAddress;
    }

    /** Sets the REST path to use for REST-client based communication.
     * @param restPath the path to set, may be an empty string. */
    public void setRESTPath(final String restPath) {
        m_restPath = restPath != null ? restPath : "";
    }

    /** Sets the default mount ID to display in the input field.
     * @param defaultMountID value to set
    */
    public void setDefaultMountID(final String defaultMountID) {
        m_defaultMountID = defaultMountID;
    }

    /**
     * Creates the text panel for the WorkflowHub server address and mount ID.
     *
     * @param parent the parent composite
     */
    private void createTextPanel(final Composite parent) {
        Group hostGroup = new Group(parent, SWT.SHADOW_IN);
        hostGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        hostGroup.setLayout(new GridLayout(1, true));
        hostGroup.setText("KNIME Hub address:");

        Composite hostPanel = new Composite(hostGroup, SWT.NONE);
        hostPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        hostPanel.setLayout(new GridLayout(2, false));

        Label label = new Label(hostPanel, SWT.NONE);
        label.setText("Hub address:");

        m_serverAddressGUI = new Text(hostPanel, SWT.SINGLE | SWT.BORDER);
        m_serverAddressGUI.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        m_serverAddressGUI.setText(m_serverAddress);

        // Listeners are attached only for an enabled field; a disabled one never reparses the
        // address or starts a check.
        if (m_serverAddressGUI.isEnabled()) {
            m_serverAddressGUI.addListener(SWT.Modify, event -> {
                m_serverAddress = parseServerAddress(m_serverAddressGUI.getText());
                notifyValidationListeners();
            });

            m_serverAddressGUI.addFocusListener(new FocusAdapter() {

                @Override
                public void focusGained(final FocusEvent e) {
                    m_serverAddressGUI.selectAll();
                }

                @Override
                public void focusLost(final FocusEvent e) {
                    // Each focus loss starts a new check; an earlier one still running is
                    // interrupted so its result does not notify listeners.
                    if (m_basicConnectionThread != null && m_basicConnectionThread.isAlive()) {
                        m_basicConnectionThread.interrupt();
                    }

                    m_basicConnectionThread = new Thread(() -> {
                        try {
                           checkBasicConnection();
                        } catch (URISyntaxException ex) {
                            // Runs on the background thread; validate on the UI thread reads this
                            // message later.
                            m_errMsg = "Could not resolve KNIME Hub address " + ex.getMessage();
                        }
                    });
                    m_basicConnectionThread.start();
                }
            });
        }


        setMountIDLabel(MOUNT_ID_HEADER_TEXT);
        setMountIDValue(m_defaultMountID);

    }


    /**
     * Sets the content of the input fields for an existing content provider.
     *
     * @param content the content of the connected mountpoint
     */
    private void setContent(final String content) {
        WorkflowHubContentProvider provider =
            new WorkflowHubContentProvider(m_factory, getMountIDValue(), content);
        final URI restAddress = provider.getRESTAddress().orElse(null);
        if (restAddress == null) {
            return; // we don't have any info on the server
        }
        setRESTPath(restAddress.getPath());

        String restAddressString = restAddress.toString();
        int idx = restAddressString.lastIndexOf("/rest");
        // setText fires the Modify listener, which refills m_serverAddress from this text.
        m_serverAddressGUI.setText(restAddressString.substring(0, idx));
        m_basicConnectionThread = new Thread( () -> {
            try {
                checkBasicConnection();
            } catch (URISyntaxException e) {
                m_errMsg = "Could not resolve KNIME Hub address " + e.getMessage();
            }
        });
        m_basicConnectionThread.start();
        notifyValidationListeners();
    }


    /**
     * Check if form is valid.
     *
     * @return empty string or String containing error message.
     */
    public String validate() {
        // Cleared once the user edits the mount ID away from the value last fetched from the
        // server.
        if (m_lastSucceededMountID != null && !m_lastSucceededMountID.isEmpty()
            && !m_lastSucceededMountID.equals(getCurrentMountID())) {
            m_lastSucceededMountID = null;
        }

        // A connection error outranks the empty-address check.
        if (!StringUtils.isEmpty(m_errMsg)) {
            return m_errMsg;
        }

        String errMsg = "";
        if (m_serverAddress.isEmpty()) {
            errMsg = "Please enter a server hostname or address.";
        }

        return errMsg;
    }

    private void checkBasicConnection() throws URISyntaxException {
        // Set on the background thread and shown via getLoadMessage while the check runs; cleared
        // when it ends.
        m_loadingMessage =
            "Checking Server connection...\nMay take some time in case of slow Server response.";
        m_errMsg = null;

        // read the server address from the text box
        final StringBuilder builder = new StringBuilder();
        // The SWT text widget may only be read on the UI thread, so the address is fetched there
        // via syncExec.
        Display.getDefault().syncExec(
            () -> builder.append(parseServerAddress(m_serverAddressGUI.getText())));
        Display.getDefault().syncExec(() -> notifyValidationListeners());

        String serverAddress = builder.toString();
        Pair<String, ServerInformation> pair = null;
        Exception checkConnectionException = null;
        try {
            // check the server address with the help of the ServerAdditionalInformationPanel
            pair = ServerAdditionalInformationPanel.checkConnection(serverAddress);
        } catch (Exception e) {
            checkConnectionException = e;
        }

        if (Thread.currentThread() != m_basicConnectionThread) {
            return;
        }
        m_loadingMessage = null;
        if (pair != null) {
            // A redirect is rejected so the stored address is the HTTPS one.
            if (ServerAdditionalInformationPanel.isHttpToHttpsRedirect(serverAddress, pair.getSecond())) {
                m_errMsg = "Hub address is redirected from HTTP to HTTPS.\nPlease provide the HTTPS address.";
            } else {
                // all good, check the server info
                checkServerInformation(pair, serverAddress);
            }
        } else {
            if (checkConnectionException instanceof InvalidServerConfigurationException) {
                LOGGER.info("Connection test to " + m_serverAddress + " failed.", checkConnectionException);
                m_errMsg = checkConnectionException.getMessage();
            } else if (checkConnectionException instanceof TimeoutException) {
                m_errMsg = "Server is not reachable. Try again later or contact your Server administrator.";
            } else {
                m_errMsg = "No REST endpoint found.\nPlease enter address to KNIME Hub."; // generic error
            }
        }

        // An interrupted check skips the final notification; Thread.interrupted also clears the
        // flag.
        if (!(checkConnectionException instanceof InterruptedException) && !Thread.interrupted()) {
            // notify the listener about the results
            Display.getDefault().syncExec(() -> notifyValidationListeners());
        }

    }

    private void checkServerInformation(final Pair<String, ServerInformation> suffixInfoPair,
                final String serverAddress) throws URISyntaxException {

        final String suffix = suffixInfoPair.getFirst();
        final ServerInformation info = suffixInfoPair.getSecond();

        // The REST path is the path of address plus the suffix found by the connection check.
        m_restPath =  new URI(serverAddress + suffix).getPath();
        // Servers older than 4.11.0 are rejected, and no mount ID is fetched from them.
        if (!info.getVersion().isSameOrNewer(new Version(4, 11, 0))) {
            m_errMsg = "KNIME Hub requires version " + new Version(4, 11, 0)
                + " or higher.\n" + "Current version: " + info.getVersion() + ".";
        } else {
            // The server mount ID is taken over only once per panel, so later checks keep what the
            // user typed.
            if (!m_checkedMountId) {

                // take over the mount ID reported by the server
                String currentlyFetchedMountID = info.getMountId();
                // Checked before syncExec so a cancelled check does not overwrite the mount ID
                // field.
                if (Thread.interrupted()) {
                    return;
                }
                Display.getDefault().syncExec(() -> {
                    setMountIDValue(currentlyFetchedMountID);
                    m_lastSucceededMountID = getCurrentMountID();
                });
                m_checkedMountId = true;
            }
        }
    }

    @Override
    public String getLoadMessage() {
        return m_loadingMessage;
    }

    @Override
    public void cancelBackgroundWork() {
        if (m_basicConnectionThread != null  && m_basicConnectionThread.isAlive()) {
            m_basicConnectionThread.interrupt();
        }
    }

    @Override
    public boolean waitForBackgroundWork() {
        if (m_basicConnectionThread != null && m_basicConnectionThread.isAlive()) {
            try {
                m_basicConnectionThread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller, then reports the work as unfinished.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // True only when no check thread exists or it has finished.
        return m_basicConnectionThread == null || !m_basicConnectionThread.isAlive();
    }
}
