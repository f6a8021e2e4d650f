/*
 * Connects a desktop client to a remote EJB server through the OpenEJB client and hands out remote
 * bean proxies once login has succeeded. Instances are shared per server URL and user through a
 * static registry. Each one is created unconnected and becomes usable only after login has checked
 * reachability, built the JNDI context with credentials, compared versions, passed the welcome
 * license check and queried admin rights. Each bean getter checks the logged-in state, then looks
 * the bean up by its interface's simple name. HTTPS servers get a hostname verifier and, when
 * needed, a bundled trust store, and logout clears the session state so login can run again.
 */
package com.talbetia.enterprise.client.openejb;

import com.talbetia.enterprise.client.api.AbstractServerContext;
import com.talbetia.enterprise.client.api.FileDownloadBeanRemote;
import com.talbetia.enterprise.client.api.GoodbyeRequest;
import com.talbetia.enterprise.client.api.IServerContext;
import com.talbetia.enterprise.client.api.IWelcomeResponse;
import com.talbetia.enterprise.client.api.MountPointRequest;
import com.talbetia.enterprise.client.api.ServerFeatures;
import com.talbetia.enterprise.client.api.ServerPermissionsRemote;
import com.talbetia.enterprise.client.api.VersionCheckerBeanRemote;
import com.talbetia.enterprise.client.api.WelcomeRequest;
import com.talbetia.enterprise.client.api.WorkflowDownloadBeanRemote;
import com.talbetia.enterprise.client.api.execbean.ExecutorBeanRemote;
import com.talbetia.enterprise.client.api.filebean.FileUploadBeanRemote;
import com.talbetia.enterprise.client.api.poolbean.WorkflowPoolManagerBeanRemote;
import com.talbetia.enterprise.client.api.repositorybean.Server2RepositoryBeanRemote;
import com.talbetia.enterprise.client.api.schedulerbean.SchedulerBeanRemote;
import com.talbetia.enterprise.client.api.servercontrolbean.ServerControllerTestBeanRemote;
import com.talbetia.enterprise.client.api.trashbean.TrashBeanRemote;
import com.talbetia.enterprise.client.api.versioning.VersioningBeanRemote;
import com.talbetia.enterprise.client.api.workflowuploadbean.Server2WorkflowUploadBeanRemote;
import com.talbetia.enterprise.server.rest.client.auth.JwtClient;
import com.talbetia.enterprise.server.rest.client.auth.SessionClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.naming.AuthenticationException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.ws.rs.core.Cookie;

import org.apache.commons.lang3.StringUtils;
import org.apache.openejb.client.Client;
import org.apache.openejb.client.ClientRuntimeException;
import org.apache.openejb.client.event.Observes;
import org.apache.openejb.client.event.RequestFailed;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.knime.core.node.NodeLogger;
import org.knime.core.util.KNIMEServerHostnameVerifier;
import org.knime.core.util.Version;
import org.osgi.framework.FrameworkUtil;

/** Server context implementation based on OpenEJB. */
public final class ServerContext extends AbstractServerContext {
    private static final NodeLogger LOGGER = NodeLogger.getLogger(ServerContext.class);

    /**
     * JNDI context built by login. It is null before login, after logout and after a failed or
     * cancelled login, and login refuses to run while it is set.
     */
    private InitialContext m_ctx;

    private final URL m_serverUrl;
    private final String m_user;
    /**
     * Stored only by a successful login, for the REST clients used in createJWT and
     * getSessionCookie.
     */
    private String m_password;
    private boolean m_isAdmin = false;
    /**
     * Fetched lazily from the server and cached by getServerFeatures_private; reset to null on
     * logout and on a failed login.
     */
    private ServerFeatures m_serverFeatures;

    /**
     * Computed once in the constructor; it is null when the network interfaces can't be queried.
     */
    private final String m_localIP;

    /**
     * Set true only at the very end of login; checkLoggedIn and isLoggedIn require it together
     * with a non-null context.
     */
    private boolean m_loggedIn;
    /**
     * Registry keyed by equals/hashCode, that is URL string plus user, so the key and the value
     * are the same instance.
     */
    private static final Map<ServerContext, ServerContext> m_serverContexts = new ConcurrentHashMap<>();
    /**
     * Last OpenEJB request failure for this server, recorded by handleOpenEJBClientEvent and used
     * by getBean to build a more specific login error.
     */
    private RequestFailed m_lastFailedRequest;

    /**
     * Creates a new server context without actually connecting to the server. Call
     * {@link #login(String, AtomicBoolean)} to establish a connection once the password has been provided.
     *
     * @param serverUrl complete server URL (e.g. <code>http://server.example:8080/miniee/ejb</code> or
     *            <code>https://server.example:8443/knime-server/ejb</code>)
     * @param user user name, must not be <b>null</b> or empty
     * @return new server context
     * @throws IllegalArgumentException if one of the given parameters are invalid
     * @throws MalformedURLException if serverUrl is invalid
     */
    public static ServerContext getServerContext(final String serverUrl, final String user)
        throws IllegalArgumentException, MalformedURLException {
        // A fresh candidate is built only to serve as the lookup key. If a context for the same
        // URL and user already exists, the candidate is dropped and the existing one is returned.
        ServerContext sc = new ServerContext(serverUrl, user);
        ServerContext existing = m_serverContexts.get(sc);
        if (existing != null) {
            return existing;
        } else {
            m_serverContexts.put(sc, sc);
            return sc;
        }
    }

    private ServerContext(final String serverUrl, final String user)
        throws IllegalArgumentException, MalformedURLException {

        if (serverUrl == null) {
            throw new IllegalArgumentException("No server URL given");
        }
        // The URL is parsed before the user is checked, so an invalid URL is reported even when
        // the user is also missing.
        m_serverUrl = new URL(serverUrl);

        if (user == null || user.isEmpty()) {
            throw new IllegalArgumentException("The user must be specified");
        }

        m_user = user;
        m_localIP = guessLocalIP();

        // Registers this instance so that OpenEJB delivers RequestFailed events to
        // handleOpenEJBClientEvent.
        Client.addEventObserver(this);
    }

    private void
        createInitialContext(final String password) throws AuthenticationException, KeyStoreException, NoSuchAlgorithmException, IOException {

        // For HTTPS this may return the URL with trust store query parameters appended, and that
        // string becomes the provider URL.
        String serverUrl = prepareHttpsConnection(m_serverUrl);

        Properties p = new Properties();
        p.put("java.naming.factory.initial", "org.apache.openejb.client.RemoteInitialContextFactory");
        p.put("java.naming.provider.url", serverUrl);
        p.put("java.naming.security.principal", m_user);
        p.put("java.naming.security.credentials", password);

        try {
            m_ctx = new InitialContext(p);
            LOGGER.info("Created initial context for server " + m_serverUrl);
        } catch (AuthenticationException ex) {
            throw ex; // probably the password is wrong, it will be handled above
        } catch (NamingException ex) {
            // Example: a message "timeout" gives "Unable to connect to <url>: timeout"; a null
            // message leaves just the URL.
            String msg = ex.getMessage();
            if (msg == null) {
                msg = "";
            } else {
                msg = ": " + msg;
            }

            throw new IllegalArgumentException("Unable to connect to " + m_serverUrl + msg, ex);
        }
    }

    private String prepareHttpsConnection(final URL serverUrl) throws AuthenticationException, KeyStoreException, NoSuchAlgorithmException, IOException {

        HttpURLConnection conn = (HttpURLConnection)serverUrl.openConnection();
        // Plain HTTP needs no trust store, so the URL is used as it is.
        if (!(conn instanceof HttpsURLConnection)) {
            return serverUrl.toString();
        }

        // Set up hostname name verifier that is more robust against
        // different hostnames in the original url and the server's certificate.
        HttpsURLConnection.setDefaultHostnameVerifier(KNIMEServerHostnameVerifier.getInstance());
        ((HttpsURLConnection)conn).setConnectTimeout(CONNECT_TIMEOUT);

        // we need a HTTPS trust store, here's the connection that reveals whether we need it or not
        try {
            // A successful handshake with the default JVM trust means the server certificate is
            // already trusted, so no trust store is added. Any IOException, including a
            // certificate failure, falls through to the trust store branch.
            conn.connect();
            conn.disconnect();
            return serverUrl.toString();
        } catch (IOException e) {
            // fall through and try with certificate
        }

        try {
            String server = serverUrl.toString();
            // Locates the trust store file inside this OSGi bundle and converts it to a file URL
            // so its path can be passed on in the provider URL.
            URL keystoreUrl = FileLocator.find(FrameworkUtil.getBundle(getClass()), new Path("knime-keystore.jks"), null);
            keystoreUrl = FileLocator.toFileURL(keystoreUrl);
            // append trust store details to server string
            if (serverUrl.getQuery() == null) {
                server += "?";
            } else {
                server += "&";
            }
            // escape plus signs and spaces in the trust store path
            server += "sslTrustStore=" + keystoreUrl.getPath().replace("+", "%252B").replace(" ", "+")
                    + "&sslTrustStorePassword=knimeknime";
            // Example: a trust store path "/opt/my dir/a+b.jks" becomes "/opt/my+dir/a%252Bb.jks".
            // Plus signs are escaped first so the spaces turned into plus signs are not escaped
            // again.
            return server;
        } catch (IOException ex) {
            // Thrown as javax.naming.AuthenticationException, which login catches in its
            // authentication branch.
            AuthenticationException aex =
                new AuthenticationException("Could not set up encrypted https connection: " + ex.getMessage());
            aex.initCause(ex);
            throw aex;
        }
    }

    @Override
    public Server2RepositoryBeanRemote getRemoteRepository() {
        // Every bean getter checks the login first, because getBean dereferences m_ctx without a
        // null check.
        checkLoggedIn();
        return getBean(Server2RepositoryBeanRemote.class);
    }

    private void checkLoggedIn() {
        // Both conditions are needed: login clears m_ctx on failure and sets m_loggedIn last, and
        // logout clears both.
        if (!m_loggedIn || m_ctx == null) {
            throw new IllegalStateException("Not logged in to server " + m_serverUrl);
        }
    }

    @Override
    public WorkflowDownloadBeanRemote getWorkflowDownloadBean() {
        checkLoggedIn();
        return getBean(WorkflowDownloadBeanRemote.class);
    }

    @Override
    public Server2WorkflowUploadBeanRemote getWorkflowUploadBean() {
        checkLoggedIn();
        return getBean(Server2WorkflowUploadBeanRemote.class);
    }

    @Override
    public FileDownloadBeanRemote getFileDownloadBean() {
        checkLoggedIn();
        return getBean(FileDownloadBeanRemote.class);
    }

    @Override
    public FileUploadBeanRemote getFileUploadBean() {
        checkLoggedIn();
        // Reading the features may make a remote call here the first time, since they are fetched
        // lazily.
        if (!getServerFeatures().canHostDataFiles()) {
            throw new UnsupportedOperationException(
                "Can't get FileUploadBean: Server does not support file upload.");
        }

        return getBean(FileUploadBeanRemote.class);
    }

    @Override
    public ExecutorBeanRemote getExecutorBean() {
        checkLoggedIn();
        return getBean(ExecutorBeanRemote.class);
    }

    @Override
    public SchedulerBeanRemote getSchedulerBean() {
        checkLoggedIn();
        return getBean(SchedulerBeanRemote.class);
    }

    @Override
    public WorkflowPoolManagerBeanRemote getWorkflowPoolBean() {
        checkLoggedIn();
        // Unlike the file upload check, this signals IllegalStateException, so callers must catch
        // a different type.
        if (!getServerFeatures().canProvideJobInfo()) {
            throw new IllegalStateException(
                "The connected server can't provide the requested job information");
        }

        return getBean(WorkflowPoolManagerBeanRemote.class);
    }

    @Override
    public ServerPermissionsRemote getPermissionsBean() {
        checkLoggedIn();
        return getBean(ServerPermissionsRemote.class);
    }

    @Override
    public TrashBeanRemote getTrashBean() {
        checkLoggedIn();
        return getBean(TrashBeanRemote.class);
    }

    @Override
    public VersionCheckerBeanRemote getVersionCheckerBean() {
        checkLoggedIn();
        return getBean(VersionCheckerBeanRemote.class);
    }

    /** {@inheritDoc} */
    @Override
    public VersioningBeanRemote getVersioningBean() {
        checkLoggedIn();
        return getBean(VersioningBeanRemote.class);
    }

    @Override
    public ServerControllerTestBeanRemote getServerControllerTestBeanRemote() {
        checkLoggedIn();
        return getBean(ServerControllerTestBeanRemote.class);
    }

    /**
     * Lookups use the interface's simple name as the JNDI name; for example, TrashBeanRemote.class
     * looks up "TrashBeanRemote".
     */
    private <T> T getBean(final Class<T> beanInterface) {
        // The saved context class loader is restored in the finally block, so the calling thread
        // keeps its loader whatever the lookup does.
        ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
        try {
            @SuppressWarnings("unchecked")
            T bean = (T)m_ctx.lookup(beanInterface.getSimpleName());
            return bean;
        } catch (NamingException e) {
            // Naming errors become unchecked, so the bean getters need no throws clause.
            throw new RuntimeException(e.getMessage(), e);
        } catch (ClientRuntimeException ex) {
            String msg = "Login failed for user '" + m_user + "': ";
            // A message ending in ": -1" gets a fixed explanation about non-server or redirected
            // endpoints. Otherwise the recorded failure's message is preferred over the client
            // exception's own.
            if (ex.getMessage().endsWith(": -1")) {
                msg +=
                    " Unexpected response from server. "
                    + "This can occur when the entered address is not a KNIME Server, "
                    + "your connection is redirected to a different page (e.g. by a proxy, firewall, or hotspot system), "
                    + "or the server isn't reachable any more.";
            } else if (m_lastFailedRequest != null) {
                msg += m_lastFailedRequest.getThrowable().getMessage();
            } else {
                msg += ex.getMessage();
            }
            // When a failure was recorded, it becomes the logged and wrapped cause instead of the
            // client exception.
            if (m_lastFailedRequest != null) {
                LOGGER.error(msg, m_lastFailedRequest.getThrowable());
                throw new ClientRuntimeException(msg, m_lastFailedRequest.getThrowable());
            } else {
                LOGGER.error(msg, ex);
                throw new ClientRuntimeException(msg, ex);
            }
        } finally {
            Thread.currentThread().setContextClassLoader(oldCl);
        }
    }

    /**
     * Returns the first address that is not wildcard, loopback or link-local, checking each
     * interface's sub-interfaces before its own addresses. It falls back to the local host address
     * and returns null if querying fails.
     */
    private static String guessLocalIP() {
        try {
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (NetworkInterface viface : Collections.list(iface.getSubInterfaces())) {
                    for (InetAddress vaddr : Collections.list(viface.getInetAddresses())) {
                        if (!isLocalAddress(vaddr)) {
                            return vaddr.getHostAddress();
                        }
                    }
                }

                for (InetAddress raddr : Collections.list(iface.getInetAddresses())) {
                    if (!isLocalAddress(raddr)) {
                        return raddr.getHostAddress();
                    }
                }
            }

            // Reached when every interface has only local addresses; this fallback may itself be a
            // loopback address.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (SocketException | UnknownHostException ex) {
            LOGGER.debug("Error while querying host address: " + ex.getMessage(), ex);
        }

        return null;
    }

    private static boolean isLocalAddress(final InetAddress address) {
        if (address.isAnyLocalAddress()
                || address.isLoopbackAddress()
                || address.isLinkLocalAddress()) {
            return true;
        }
        return false;
    }

    /**
     * Synchronized so two logins can't build contexts concurrently. The order is reachability
     * check, initial context, version check, welcome license check and admin lookup; only then are
     * the password and the logged-in flag stored.
     */
    @Override
    public synchronized void login(final String password, final AtomicBoolean cancelFlag)
    throws Exception {
        if (m_ctx != null) {
            throw new IllegalStateException("Already logged in to server " + m_serverUrl
                    + ". Can't login again.");
        }

        try {
            // Only ConnectException is rewrapped with a hint; other IOExceptions, such as the
            // non-2xx response error, propagate unchanged.
            checkConnection();
        } catch (ConnectException ex) {
            ConnectException newEx =
                new ConnectException("Login failed, probably because the server is not reachable: " + ex.getMessage());
            newEx.initCause(ex);
            throw newEx;
        }

        // Reset first so that a previous session's admin flag can't carry over.
        m_isAdmin = false;
        LOGGER.info("Login request for user '" + m_user + "'");

        // check password and login
        try {
            createInitialContext(password);
            // Cancelling after the context is built discards it and returns normally with
            // m_loggedIn still false, so the caller sees no exception.
            if (cancelFlag.get()) {
                m_ctx = null;
                return;
            }

            // Runs before the welcome request so an unsupported client version fails early; its
            // UnsupportedOperationException is reported through the generic catch.
            checkVersion();

            // getBean is called directly because checkLoggedIn would still fail here: m_loggedIn
            // is set only at the end of login.
            final IWelcomeResponse welcome =
                getBean(VersionCheckerBeanRemote.class).welcomeLicenseCheck(
                    new WelcomeRequest(getVersionString(), new IServerContext() {

                        @Override
                        public ServerFeatures getServerFeatures() {
                            // Uses the private variant, since getServerFeatures calls
                            // checkLoggedIn, which fails during login.
                            return ServerContext.this.getServerFeatures_private();
                        }

                        @Override
                        public String getLocalIPAddress() {
                            return ServerContext.this.getLocalIPAddress();
                        }

                        @Override
                        public ClientType getClientType() {
                            return ClientType.Desktop;
                        }
                    }));

            // A refused welcome aborts login with the server's message, and the generic catch
            // below then clears the context.
            if (!welcome.success()) {
                LOGGER.error(welcome.getServerMessage().getMessage());
                throw new Exception(welcome.getServerMessage().getMessage());
            }

            LOGGER.info(welcome.getServerMessage().getMessage());
        } catch (javax.naming.AuthenticationException ex) {
            m_ctx = null;
            m_serverFeatures = null;
            String msg = "User '" + m_user + "' cannot be authenticated, probably the password is wrong";
            LOGGER.info(msg, ex);
            throw new AuthenticationException(msg);
        } catch (ClientRuntimeException ex) {
            m_ctx = null;
            m_serverFeatures = null;
            throw ex; // don't modify this exception, it has all the possible information
        } catch (Exception e) {
            m_ctx = null;
            m_serverFeatures = null;
            // The wrapped exception keeps e as its cause, and the text appends the message of
            // getCauseThrowable(e).
            throw new Exception(
                "Login failed for user '" + m_user + "': " + getCauseThrowable(e).getMessage(), e);
        }

        // A second cancel check after the handshake: the context is dropped, although the welcome
        // request has already been sent.
        if (cancelFlag.get()) {
            m_ctx = null;
            return;
        }

        // set isAdmin
        try {
            // A failure to read permissions is not fatal: the user is treated as non-admin and
            // login still succeeds.
            m_isAdmin = getBean(ServerPermissionsRemote.class).isAdmin();
        } catch (Exception e) {
            LOGGER.warn("Failed to retrieve ServerPermission bean for user " + m_user + ". Assuming 'not admin'!");
        }

        // Stored only here, so a failed or cancelled login doesn't store the password.
        m_password = password;
        m_loggedIn = true;
    }

    /**
     * Any failure while asking the server returns silently, so the client is then treated as
     * supported. Only an explicit "not supported" answer throws.
     */
    private void checkVersion() throws IllegalStateException {
        String clientVersion = getVersionString();
        Version serverVersion = new Version(0, 0, 0);
        boolean supported = false;

        try {
            VersionCheckerBeanRemote versionChecker = getBean(VersionCheckerBeanRemote.class);
            supported = versionChecker.supportsVersion(clientVersion);
            serverVersion = new Version(versionChecker.getVersion());
        } catch (Exception e) {
            LOGGER.debug("Could not retrieve server version.");
            return;
        }

        if (!supported) {
            throw new UnsupportedOperationException("Client version " + clientVersion
                + " is not supported by the server (" + serverVersion + ").");
        }
    }

    private String getVersionString() {
        // Example: a bundle version "4.7.1.v202301" becomes "4.7.1", dropping everything from the
        // last dot.
        String version = FrameworkUtil.getBundle(getClass()).getVersion().toString();
        version = version.substring(0, version.lastIndexOf('.'));
        return version;
    }

    @Override
    public String getLocalIPAddress() {
        return m_localIP;
    }

    @Override
    public String getServerAddress() {
        return m_serverUrl.toExternalForm();
    }

    @Override
    public String getUser() {
        return m_user;
    }

    @Override
    public ServerFeatures getServerFeatures() {
        checkLoggedIn();
        return getServerFeatures_private();
    }

    /**
     * Skips checkLoggedIn so that login can use it. The first call fetches from the server, and
     * later calls return the cache until logout or a failed login resets it.
     */
    private ServerFeatures getServerFeatures_private() {
        if (m_serverFeatures == null) {
            m_serverFeatures = getBean(VersionCheckerBeanRemote.class).getServerFeatures();
        }
        return m_serverFeatures;
    }

    @Override
    public boolean isAdmin() {
        checkLoggedIn();
        return m_isAdmin;
    }

    /**
     * Checks whether user is logged in to valid server connection.
     *
     * @return <code>true</code> if user is logged in to valid server connection, <code>false</code> otherwise.
     */
    public boolean isLoggedIn() {
        if (!m_loggedIn || m_ctx == null) {
            return false;
        }

        return true;
    }

    /** Disconnects from the server and performs on logout on the server side. */
    @Override
    public void logout() {
        // Throws IllegalStateException if there is no current login.
        checkLoggedIn();

        // contact server to do fast session termination handling
        try {
            // The goodbye call runs on a separate thread so a slow or unreachable server can delay
            // logout by only about three seconds.
            Thread byebye = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        getBean(VersionCheckerBeanRemote.class).goodBye(new GoodbyeRequest(ServerContext.this));
                    } catch (Exception e) {
                        LOGGER.info("Unable to contact server " + m_serverUrl
                            + " to logout. Disconnecting anyway...");
                    }
                }
            });
            byebye.start();
            // Waits at most 3000 ms; local state is cleared afterwards whether or not the goodbye
            // call has finished.
            byebye.join(3000);
        } catch (Exception e) {
            LOGGER.info("Couldn't contact server " + m_serverUrl + " to logout. Disconnecting anyway...");
        }

        m_loggedIn = false;
        m_ctx = null;
        m_isAdmin = false;
        m_serverFeatures = null;
        LOGGER.info("Successfully logged out from server " + m_serverUrl + " as user \"" + m_user + "\"");
    }

    /**
     * Asks the server for the default mount ID if the server supports it. Otherwise the first block of the host name
     * (up to the first dot) is taken as default ID; for plain IP addresses there is no default.
     */
    @Override
    public String getDefaultMountPointID() {
        // getServerFeatures requires a login, so this method throws IllegalStateException when not
        // logged in.
        if (getServerFeatures().supportsDefaultMountIDs()) {
            // take default from server
            return getVersionCheckerBean()
                .getDefaultMountPointID(new MountPointRequest(this)).getDefaultMountPointID();
        } else {
            // guess default based on host name
            String standardDefault = m_serverUrl.getHost();
            Pattern ipPattern = Pattern.compile("^(?:[0-9]{1,3}\\.){3}[0-9]{1,3}$");
            if (ipPattern.matcher(standardDefault).matches()) {
                // There IS no default mount point
                return null;
            }
            int firstDot = standardDefault.indexOf('.');
            // Example: the host "server.example" yields "server"; a host without a dot, such as
            // "localhost", is returned whole.
            if (firstDot > 0) {
                standardDefault = standardDefault.substring(0, firstDot);
            }
            return standardDefault;
        }
    }


    /** Two server contexts are equal if they have the same (server-) url and the same user name.
     *
     * {@inheritDoc} */
    @Override
    public boolean equals(final Object obj) {

        if (!(obj instanceof ServerContext)) {
            return false;
        }

        final ServerContext sc = (ServerContext)obj;

        // URLs are compared by their external-form string, so different spellings of the same
        // address count as different contexts.
        if (!m_serverUrl.toExternalForm().equals(sc.m_serverUrl.toExternalForm())) {
            return false;
        }

        // The constructor rejects a null user, so for constructed instances this compares the user
        // names.
        if (sc.m_user != null && !sc.m_user.equals(m_user)) {
            return false;
        }

        return true;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // XOR of the URL string hash and the user hash, matching the two fields that equals
        // compares.
        int h = m_serverUrl.toExternalForm().hashCode();
        if (m_user != null) {
            h ^= m_user.hashCode();
        }
        return h;
    }

    /** {@inheritDoc} */
    @Override
    public ClientType getClientType() {
        return ClientType.Desktop;
    }

    @Override
    public String getHost() {
        return m_serverUrl.getHost();
    }

    @Override
    public int getPort() {
        return m_serverUrl.getPort() > 0 ? m_serverUrl.getPort() : m_serverUrl.getDefaultPort();
    }

    /**
     * Checks that the server's EJB endpoint answers with a success response code.
     *
     * @throws IOException if the server can't be reached or the endpoint does not respond successfully
     */
    @Override
    public void checkConnection() throws IOException {
        URL url = m_serverUrl;

        if (StringUtils.isEmpty(url.getPath())) {
            // without a path, check the default EJB endpoint instead
            url = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/tomee/ejb");
        }

        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        // HTTPS connections get the hostname verifier and, when the bundled trust store is found,
        // an SSL socket factory built from it together with the JVM's default trust.
        if (conn instanceof HttpsURLConnection) {
            ((HttpsURLConnection) conn).setHostnameVerifier(KNIMEServerHostnameVerifier.getInstance());
            URL keystoreUrl = FileLocator.find(FrameworkUtil.getBundle(getClass()), new Path("knime-keystore.jks"), null);
            if (keystoreUrl != null) {
                try {
                    keystoreUrl = FileLocator.toFileURL(keystoreUrl);
                    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    try (InputStream is = keystoreUrl.openStream()) {
                        keyStore.load(is, "knimeknime".toCharArray());
                    }

                    TrustManagerFactory localTrustManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    localTrustManager.init(keyStore);
                    TrustManagerFactory publicTrustManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    // Initializing with a null KeyStore loads the platform's default trusted
                    // certificates.
                    publicTrustManager.init((KeyStore) null);
                    // Both factories go to DelegatingX509TrustManager, with the public one passed
                    // first.
                    DelegatingX509TrustManager delegator = new DelegatingX509TrustManager(publicTrustManager, localTrustManager);
                    SSLContext ctx = SSLContext.getInstance("TLS");
                    ctx.init(null, new TrustManager[] {delegator}, null);
                    ((HttpsURLConnection)conn).setSSLSocketFactory(ctx.getSocketFactory());
                } catch (IOException | KeyStoreException | NoSuchAlgorithmException | KeyManagementException | CertificateException ex) {
                    // A setup failure is only logged, and the connection then proceeds with the
                    // default SSL settings.
                    LOGGER.warn("Could not set up SSL connection parameters, connection to server may fail: " + ex.getMessage(), ex);
                }

            }
        }
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setRequestMethod("GET");
        conn.connect();
        conn.disconnect();

        int resp = conn.getResponseCode();
        // Only 200 to 299 is accepted; for example, a 404 throws.
        if (resp < 200 || resp >= 300) {
            throw new IOException("No EJB endpoint found");
        }
    }

    @Override
    public Optional<String> createJWT() throws IOException {

        // Without REST support, an empty Optional is returned and no REST client is created.
        if (getServerFeatures().supportsREST()) {

            String restPath = getVersionCheckerBean().getRESTPath();

            URI serverAddress;
            try {
                serverAddress = new URI(getServerAddress());
                URI restUri = new URI(serverAddress.getScheme(), serverAddress.getAuthority(), restPath, null, null);

                // Uses the password stored at the last successful login.
                return Optional.of(new JwtClient(restUri, m_user, m_password).createJWT());
            } catch (InstantiationException | IllegalAccessException | URISyntaxException ex) {
                 // These checked exceptions are wrapped as IOException to fit the declared
                 // signature.
                 throw new IOException(ex);
            }
        } else {
            return Optional.empty();
        }
    }

    @Override
    public Optional<Cookie> getSessionCookie() throws IOException {

        // Builds the REST URI the same way as createJWT and asks the session client for a cookie.
        if (getServerFeatures().supportsREST()) {

            String restPath = getVersionCheckerBean().getRESTPath();

            URI serverAddress;
            try {
                serverAddress = new URI(getServerAddress());
                URI restUri = new URI(serverAddress.getScheme(), serverAddress.getAuthority(), restPath, null, null);

                return new SessionClient(restUri, m_user, m_password).getSessionCookie();
            } catch (InstantiationException | IllegalAccessException | URISyntaxException ex) {
                 throw new IOException(ex);
            }
        } else {
            return Optional.empty();
        }
    }

    /**
     * Open EJB client observer to record the last exception.
     * @param event to handle
     */
    public void handleOpenEJBClientEvent(@Observes final RequestFailed event) {
        // Events whose server string differs from this context's URL string are ignored, so only
        // failures for this server are kept.
        if (event.getServer().toString().equals(m_serverUrl.toString())) {
            m_lastFailedRequest = event;
        }
    }
}
