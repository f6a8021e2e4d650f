/*
 * Runs a browser-based OAuth 2.0 authorization-code login with PKCE and then supplies bearer
 * headers for REST calls to the server. login builds a code verifier and its SHA-256 challenge,
 * starts an embedded Jetty server on a loopback port and opens the system browser. It then polls
 * until the nested redirect handler either stores the token response in the outer instance fields
 * or records an error status. The handler and the refresh path both post to the token endpoint
 * through createAuthorizedClient. Each authorize method compares the access token's expiry with
 * now plus a one-minute buffer and refreshes under the instance lock when needed; logout clears
 * m_tokens, which ends authentication.
 */
package com.talbetia.explorer.server.rest;

import com.talbetia.enterprise.client.rest.RestServerContent;
import com.talbetia.enterprise.client.rest.RestTokenAuthenticator;
import com.talbetia.enterprise.server.rest.api.Util;
import com.talbetia.enterprise.server.rest.api.ent.OAuthAuthenticationInformation;
import com.talbetia.enterprise.server.rest.api.ent.ServerInformation;
import com.talbetia.enterprise.server.rest.providers.json.MasonDeserializer;
import com.talbetia.enterprise.server.util.ClientTypeHeader;
import com.talbetia.explorer.server.ExplorerServerContentProvider;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.Jwts;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.json.JsonObject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.cxf.jaxrs.client.Client;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.jaxrs.utils.HttpUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.swt.widgets.Display;
import org.knime.core.node.NodeLogger;
import org.knime.core.ui.util.SWTUtilities;
import org.knime.core.util.DesktopUtil;
import org.knime.core.util.auth.CouldNotAuthorizeException;
import org.knime.json.util.JSONUtil;

/**
 * REST token authenticator for authenticate with OAuth.
 *
 * For OAuth we need to open the browser for user interactions and listen for
 * redirects with the data at the end.
 *
 * This authenticator contains the complete login and logout process as well
 * as keeping the logic for sending authorization headers for every request
 */
@SuppressWarnings("restriction")
public class OAuthAuthenticator implements RestTokenAuthenticator {

    /**
     * Listener for the redirect call of the OAuth2.0 authentication process.
     *
     * /oauthredirectlistener is the redirect endpoint, at which the OAuth server
     * redirects to. The authorization code is read from the parameters and
     * exchanged for the access and refresh tokens at the OAuth server token endpoint
     */
    private class OAuthRedirectHandler extends AbstractHandler {

        /**
         * Flips to true on the first request that passes the path check, even one that carries a
         * provider error. Any later redirect is then answered with the outcome page instead of
         * exchanging another code.
         */
        private final AtomicBoolean m_receivedData = new AtomicBoolean();

        /**
         * The exact redirect URI that was sent in the browser request; the token exchange repeats
         * it as redirect_uri.
         */
        private final String m_redirectAddress;

        /**
         * PKCE code verifier whose SHA-256 challenge went to the authorization endpoint; the
         * exchange sends it as code_verifier.
         */
        private final String m_verifier;

        /**
         * Set only after tokens were stored, so a repeated redirect (for example a browser reload)
         * gets the success page rather than the error page.
         */
        private boolean m_showSuccessPage;

        /**
         * Error statuses from the handler thread; login stops polling as soon as this list is
         * non-empty and returns its first entry.
         */
        private final List<IStatus> m_status = new ArrayList<>();

        public OAuthRedirectHandler(final String redirectAddress, final String verifier) {
            m_redirectAddress = redirectAddress;
            m_verifier = verifier;
        }

        public List<IStatus> getStatus() {
            return m_status;
        }

        /**
         * getAndSet makes the claim atomic, so of two concurrent redirects only one goes on to the
         * exchange. Example: if the first redirect stored tokens, a reload gets 200 with the
         * success page; if it failed, it gets 400 with the error page.
         */
        private boolean dataAlreadyReceived(final HttpServletResponse response) throws IOException {
            if (m_receivedData.getAndSet(true)) {
                response.setContentType("text/html");
                if (m_showSuccessPage) {
                    response.setStatus(HttpServletResponse.SC_OK);
                    response.getOutputStream().write(
                        LoginRedirectPageUtil.getSuccessPage(m_isWorkflowHub).getBytes(StandardCharsets.UTF_8));
                } else {
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    response.getOutputStream().write(
                        LoginRedirectPageUtil.getErrorPage(m_isWorkflowHub).getBytes(StandardCharsets.UTF_8));
                }
                response.getOutputStream().flush();
                return true;
            }
            return false;
        }

        /**
         * The error parameter is recorded as a status so the login loop returns, and it is echoed
         * back to the browser as plain text with status 400.
         */
        private boolean checkProviderError(final HttpServletRequest request, final HttpServletResponse response)
            throws IOException {
            final String error = request.getParameter("error");
            if (!StringUtils.isEmpty(error)) {
                m_status.add(new Status(IStatus.ERROR, PLUGIN_ID//
                    , "Login failed: " + error));
                response.setContentType("text/plain");
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                response.getOutputStream()
                    .write(new StringBuilder("Unexpected error: ").append(error).toString().getBytes(
                        StandardCharsets.UTF_8));
                response.getOutputStream().flush();
                return true;
            }
            return false;
        }

        /**
         * Posts the authorization code to the token endpoint and returns the raw body on a 2xx
         * status. Otherwise it records the provider's body as an error, writes the error page and
         * returns empty. The provider response is closed in finally on both paths.
         */
        @SuppressWarnings("resource")
        private Optional<String> requestTokenFromProvider(final HttpServletRequest request,
            final HttpServletResponse response) throws IOException {
            final String authCode = request.getParameter("code");
            final Form form = new Form();
            // The form must exist before the client is built, because createAuthorizedClient may
            // add client_id and client_secret to it before the grant parameters are added here.
            final WebClient client = createAuthorizedClient(m_tokenAddress, form);

            form.param("grant_type", "authorization_code") //
                .param("redirect_uri", m_redirectAddress) //
                .param("code", authCode) //
                .param("code_verifier", m_verifier);
            Response providerResponse = null;
            try {
                providerResponse = client.form(form);
                if (providerResponse.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                    m_status.add(new Status(IStatus.ERROR, PLUGIN_ID//
                        , "Login failed: " + providerResponse.readEntity(String.class)));

                    response.setContentType("text/html");
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    response.getOutputStream()
                        .write(LoginRedirectPageUtil.getErrorPage(m_isWorkflowHub).getBytes(StandardCharsets.UTF_8));
                    response.getOutputStream().flush();
                    return Optional.empty();
                }
                return Optional.of(providerResponse.readEntity(String.class));
            } finally {
                if (providerResponse != null) {
                    providerResponse.close();
                }
            }
        }

        private boolean extractUserInformation(final HttpServletResponse response, final JsonObject tokens)
            throws IOException {
            // Cutting the access token after its last '.' leaves "header.payload.", which the
            // parser accepts as an unsigned token, so no signing key is needed. The parser still
            // checks exp with no clock-skew allowance here, so an expired token throws and
            // handleRequest reports a login error.
            final Object accessBody = Jwts.parser()//
                .parse(tokens.getString(ACCESS_TOKEN_KEY)
                    .substring(0, tokens.getString(ACCESS_TOKEN_KEY).lastIndexOf('.') + 1))//
                .getBody();
            if (!(accessBody instanceof Claims)) {
                m_status.add(new Status(IStatus.ERROR, PLUGIN_ID//
                    , "Cannot extract necessary information from tokens."));

                response.setContentType("text/html");
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                response.getOutputStream()
                    .write(LoginRedirectPageUtil.getErrorPage(m_isWorkflowHub).getBytes(StandardCharsets.UTF_8));
                response.getOutputStream().flush();
                return false;
            }
            // Only hub logins reach this, so for other servers the name is resolved later by
            // getUser.
            m_userName = ((Claims) accessBody).get("preferred_username", String.class);

            @SuppressWarnings("unchecked")
            final List<String> tmpGroups = ((Claims)accessBody).get("groups", List.class);
            m_isAdmin = tmpGroups != null && tmpGroups.contains("admin");
            return true;
        }

        /**
         * Both tokens are required. Otherwise the message names what is missing; for example, a
         * response with only an access token gives "no refresh token provided!".
         */
        private boolean checkToken(final HttpServletResponse response, final JsonObject tokens) throws IOException {
            if (tokens.containsKey(ACCESS_TOKEN_KEY) && tokens.containsKey(REFRESH_TOKEN_KEY)) {
                return true;
            }

            final String message;
            if (!tokens.containsKey(ACCESS_TOKEN_KEY) && !tokens.containsKey(REFRESH_TOKEN_KEY)) {
                message = "no access and refresh token provided!";
            } else if (!tokens.containsKey(ACCESS_TOKEN_KEY)) {
                message = "no access token provided!";
            } else {
                message = "no refresh token provided!";
            }
            m_status.add(new Status(IStatus.ERROR, PLUGIN_ID//
                , new StringBuilder(
                    "Invalid response from authentication server: ").append(message).toString()));

            response.setContentType("text/html");
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getOutputStream()
                .write(LoginRedirectPageUtil.getErrorPage(m_isWorkflowHub).getBytes(StandardCharsets.UTF_8));
            response.getOutputStream().flush();
            return false;
        }

        /**
         *
         * @see org.eclipse.jetty.server.handler.AbstractHandler#handle(java.lang.String,
         *      org.eclipse.jetty.server.Request, javax.servlet.http.HttpServletRequest,
         *      javax.servlet.http.HttpServletResponse)
         */
        @Override
        public void handle(final String target, final Request baseRequest, final HttpServletRequest request,
            final HttpServletResponse response) throws IOException, ServletException {
            // Logs and rethrows, so Jetty still sees the failure while the log keeps the cause.
            try {
                handleRequest(target, baseRequest, request, response);
            } catch (final Exception e) {
                LOGGER.error("Error while retrieving tokens: " + e.getMessage(), e);
                throw e;
            }
        }

        public void handleRequest(final String target, final Request baseRequest, final HttpServletRequest request,
            final HttpServletResponse response) throws IOException, ServletException {
            // Only the listener path is served. Any other request, such as a browser's favicon
            // fetch, gets 404 without touching the claim flag.
            if (!OAUTH_LISTENER_PATH.equals(target)) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());

            // A provider error is answered only if no redirect was processed before. An error sent
            // by the provider in the redirect records an error status, so login stops waiting.
            if (dataAlreadyReceived(response) || checkProviderError(request, response)) {
                return;
            }

            final Optional<String> token = requestTokenFromProvider(request, response);
            if (token.isEmpty()) {
                // error already handled in request method
                return;
            }

            try {
                // The cast expects a JSON object. Any other JSON value throws here and is turned
                // into an error status by the catch below.
                final JsonObject tokens = (JsonObject)JSONUtil.parseJSONValue(token.get());

                LOGGER.debug("Tokens acquired.");
                if (!checkToken(response, tokens)) {
                    return;
                }

                // Non-hub servers skip claim extraction; their admin flag is later probed by
                // isAdmin.
                if (m_isWorkflowHub && !extractUserInformation(response, tokens)) {
                    return;
                }

                // Storing m_tokens is what ends the polling loop in login and makes
                // isAuthenticated true.
                m_tokens = tokens;
                if (tokens.containsKey(REFRESH_TOKEN_KEY)) {
                    m_refreshToken = tokens.getString(REFRESH_TOKEN_KEY);
                }
                // This is the reference time from which getExpiration adds the refresh rate or
                // expires_in for non-JWT access tokens.
                m_receivedTokensAt = LocalDateTime.now();

                m_showSuccessPage = true;
                response.setContentType("text/html");
                response.setStatus(HttpServletResponse.SC_OK);
                response.getOutputStream()
                    .write(LoginRedirectPageUtil.getSuccessPage(m_isWorkflowHub).getBytes(StandardCharsets.UTF_8));
            } catch (final Exception e) {
                m_status.add(new Status(IStatus.ERROR, PLUGIN_ID//
                    , "Error occurred during login.",
                    e));
                response.setContentType("text/html");
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                response.getOutputStream()
                    .write(LoginRedirectPageUtil.getErrorPage(m_isWorkflowHub).getBytes(StandardCharsets.UTF_8));
            }
            response.getOutputStream().flush();
        }
    }

    private static final NodeLogger LOGGER = NodeLogger.getLogger(OAuthAuthenticator.class);

    private static final String PLUGIN_ID = "com.talbetia.explorer.server";

    private static final String ACCESS_TOKEN_KEY = "access_token";

    private static final String REFRESH_TOKEN_KEY = "refresh_token";

    /**
     * Lifetime field of the token response; it is used only when the access token is not a JWT and
     * the refresh rate is 0.
     */
    private static final String EXPIRES_IN = "expires_in";

    /**
     * Buffer before access token expiration in milliseconds. (1 minute)
     */
    private static final long REFRESH_BUFFER = 1_000 * 60;

    /**
     * Client id used when the authentication information supplies none.
     */
    private static final String OAUTH_CLIENT_ID = "analytics-platform";

    /**
     * The only path the redirect handler answers; it is also appended to the redirect URI.
     */
    private static final String OAUTH_LISTENER_PATH = "/oauthredirectlistener";

    private static final String LOOPBACK_URI = "http://127.0.0.1:";

    private static final String LOCALHOST_LOOPBACK_URI = "http://localhost:";

    /**
     * Whether the localhost (unsafe) loopback should be used instead of the recommended 127.0.0.1 loopback
     */
    private static final boolean USE_LOCALHOST_LOOPBACK = DefaultScope.INSTANCE.getNode(PLUGIN_ID)
        .getBoolean("UNSAFE_localhostLoopback", false);

    /**
     * Appended to the REST address for the request whose KNIME-Is-Admin response header decides
     * isAdmin.
     */
    private static final String AUTH_BILLBOARD = "/v4/";

    /**
     * Client type name passed with CLIENT_KEY to ClientTypeHeader for the X-KNIME-Client-Type
     * header.
     */
    private static final String CLIENT_TYPE = "Explorer01";

    /**
     * Key bytes decoded once at class load and passed with every client-type header.
     */
    private final static byte[] CLIENT_KEY = Base64.getDecoder().decode("nXNc6+rPTlgg6ZvjvlpfvQ==");

    private final String m_serverAddress;

    private final String m_restPath;

    /**
     * Set through setLogoutAddress; while empty, logout only clears local state.
     */
    private String m_oAuthLogoutEndpoint;

    /**
     * Token endpoint of the last login, used for both the code exchange and every refresh.
     */
    private String m_tokenAddress;

    private final ExplorerServerContentProvider m_serverContentProvider;

    /**
     * The whole token response; null means not logged in. A refresh replaces it with the new
     * response.
     */
    private JsonObject m_tokens;

    /**
     * Cached after the first fetch in getServerInformation and not reset by logout.
     */
    private ServerInformation m_serverInformation;

    /**
     * Empty means not yet known; getUser fills it lazily and logout resets it.
     */
    private String m_userName = "";

    /**
     * Null means not yet determined, which lets isAdmin ask the server once.
     */
    private Boolean m_isAdmin;

    private String m_clientId;

    /**
     * Null when no secret was configured; a non-public client then sends no Basic header.
     */
    private String m_clientSecret;

    private boolean m_isWorkflowHub;

    /**
     * Time the current tokens were received; non-JWT expiry is counted from here.
     */
    private LocalDateTime m_receivedTokensAt;

    /**
     * Kept apart from m_tokens so that a refresh response without a new refresh token keeps using
     * the old one.
     */
    private String m_refreshToken;

    /**
     * Fixed access-token lifetime in milliseconds, and 0 selects expires_in instead. With the
     * default Long.MAX_VALUE, a non-JWT access token expires about 292 million years after
     * receipt, so it is never refreshed.
     */
    private long m_tokenRefreshRate = Long.MAX_VALUE;

    /**
     * For public clients, the client id travels in the form and no Basic authorization header is
     * sent.
     */
    private boolean m_publicClient;

    /**
     * Only with a public client: also puts the client secret into the form.
     */
    private boolean m_compatibilityMode;

    /**
     * Seconds of clock-skew tolerance for parseToken.
     */
    private long m_allowedTokenClockSkew;

    /**
     * Constructor
     *
     * @param serverAddress the base address of the server.
     * @param restPath the path to the rest resources.
     * @param contentProvider the server content provider
     */
    public OAuthAuthenticator(final String serverAddress, final String restPath, final ExplorerServerContentProvider contentProvider) {
        m_serverAddress = serverAddress;
        m_restPath = restPath;
        m_serverContentProvider = contentProvider;
    }

    /**
     * Use the given URL to initialize the OAuth2 login procedure
     *
     * @param authInfo the information required for authenticating.
     * @param isWorkflowHub whether this is regarding on a workflow hub (set <code>false</code> for KNIME Server)
     *
     * @return A status implying if the login failed or succeeded.
     */
    public synchronized IStatus login(final OAuthAuthenticationInformation authInfo, final boolean isWorkflowHub) {
        // synchronized shares the monitor with refreshAccessToken, so a refresh on this instance
        // waits while a login is polling.
        final Optional<URL> authorizationEndpoint = authInfo.getAuthorizationEndpoint();
        final Optional<URL> tokenEndpoint = authInfo.getTokenEndpoint();
        // Both endpoints are checked before any field changes, so a rejected call leaves the
        // previous configuration in place.
        if (authorizationEndpoint.isEmpty()) {
            return new Status(IStatus.ERROR, PLUGIN_ID//
                , "Error occurred during login: no authorization endpoint provided. "
                    + "Please contact your KNIME Server admin.");
        }
        if (tokenEndpoint.isEmpty()) {
            return new Status(IStatus.ERROR, PLUGIN_ID//
                , "Error occurred during login: no token endpoint provided. "
                    + "Please contact your KNIME Server admin.");
        }

        m_isWorkflowHub = isWorkflowHub;
	
        Server server = null;
        OAuthRedirectHandler handler = null;

        m_clientId = authInfo.getClientId().orElse(OAUTH_CLIENT_ID);
        m_clientSecret = authInfo.getClientSecret().orElse(null);
        m_tokenAddress = tokenEndpoint.get().toString();
		// A negative rate means no fixed lifetime; for example, -1 becomes Long.MAX_VALUE.
		m_tokenRefreshRate =
			authInfo.getTokenRefreshRate() < 0 ? Long.MAX_VALUE : authInfo.getTokenRefreshRate();
        m_publicClient = authInfo.isPublicClient();
        m_compatibilityMode = authInfo.isCompatibilityMode();
        // Integer division truncates: 1500 ms becomes 1 s, and 999 ms becomes 0 s.
        m_allowedTokenClockSkew = authInfo.getAllowedTokenClockSkew() / 1000; // Setting interface for Clockskew has millis.
        LOGGER.debugWithFormat("Setting allowed clock skew for token parsing to %ds", m_allowedTokenClockSkew);

        final String oAuthInitAddress = authorizationEndpoint.get().toString();
        final String scope = authInfo.getAuthorizationScope().orElse("");
        final String additionalQueryParams = authInfo.getAuthorizationAddiotionalQueryParams().orElse("");

        try {
            LOGGER.debug("Login to '" + m_serverAddress + "'.");

            // PKCE S256: 32 random bytes become a 43-character URL-safe Base64 verifier without
            // padding. The challenge is the same encoding of the SHA-256 digest of the verifier's
            // ASCII bytes, which is also 43 characters.
            final SecureRandom sr = new SecureRandom();
            final byte[] code = new byte[32];
            sr.nextBytes(code);
            final String verifier = Base64.getUrlEncoder().withoutPadding().encodeToString(code);
            final byte[] bytes = verifier.getBytes("US-ASCII");
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(bytes, 0, bytes.length);
            final byte[] digest = md.digest();
            final String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(digest);

            // Each listed port is probed by binding and closing a ServerSocket, and port ends as
            // the last one that bound. For example, with [8080, 8081] both free, 8081 is used; if
            // none bind, an error lists them all.
            int port = -1;
            if (!authInfo.getRedirectPorts().isEmpty()) {
                for (final Integer redirectPort : authInfo.getRedirectPorts()) {
                    try (ServerSocket socket = new ServerSocket(redirectPort)) {
                        port = socket.getLocalPort();
                    } catch (final Exception e) {
                        // do nothing
                    }
                }
                if (port == -1) {
                    return new Status(IStatus.ERROR, PLUGIN_ID//
                        , "Error occurred during login: couldn't open any of the provided ports for authentication, "
                            + "please contact your KNIME Server admin: " //
                            + authInfo.getRedirectPorts().stream()//
                                .map(e -> e.toString())//
                                .collect(Collectors.joining(", ")));
                }
            } else {
                // Port 0 lets the operating system pick a free port, which is read back and
                // released for Jetty.
                try (ServerSocket socket = new ServerSocket(0)) {
                    port = socket.getLocalPort();
                }
            }
            // own server for redirect data
            final String redirectAddress = ((USE_LOCALHOST_LOOPBACK && !isWorkflowHub) ? LOCALHOST_LOOPBACK_URI : LOOPBACK_URI)
                + port + OAUTH_LISTENER_PATH;
            handler = new OAuthRedirectHandler(redirectAddress, verifier);

            // The listener is started before the browser opens, so the provider's redirect always
            // finds it.
            server = new Server(port);
            server.setHandler(handler);
            server.start();

            final StringBuilder authURIBuilder = new StringBuilder(oAuthInitAddress)//
                .append("?response_type=code")//
                .append("&client_id=").append(m_clientId)//
                .append("&redirect_uri=").append(redirectAddress)//
                .append("&code_challenge_method=S256")//
                .append("&code_challenge=").append(challenge);
            // Scopes are comma-separated, each one is query-encoded, and they are joined by '+'
            // (an encoded space); "openid,profile" becomes "&scope=openid+profile".
            if (!StringUtils.isEmpty(scope)) {
                final String scopes = Arrays.stream(scope.split(",")).map(e -> HttpUtils.queryEncode(e))
                    .collect(Collectors.joining("+"));
                authURIBuilder.append("&scope=").append(scopes);
            }
            // Parameters are split on '&' and then on the first '='. Only the value is encoded,
            // and an entry without '=' is dropped: "prompt=login&foo" adds only "&prompt=login".
            if (!StringUtils.isEmpty(additionalQueryParams)) {
                for (final String param : StringUtils.split(additionalQueryParams, "&")) {
                    final String[] split = param.split("=", 2);
                    if (split.length != 1) {
                        authURIBuilder.append("&").append(split[0]).append("=")
                            .append(HttpUtils.queryEncode(split[1]));
                    }
                }
            }
            final String authURI = authURIBuilder.toString();
            LOGGER.info("Opening browser to perform authentication for '" + m_serverAddress + "'.");
            try {
                // Only a malformed URL is mapped here; other failures to open the browser reach
                // the outer catch.
                DesktopUtil.browse(new URL(authURI));
            } catch (final MalformedURLException e) {
                return new Status(IStatus.ERROR, PLUGIN_ID//
                    , "Cannot access default system browser to initialize login.");
            }

            try {
                // Checks every 500 ms; the loop ends only when tokens are stored, an error is
                // recorded or the thread is interrupted.
                while (m_tokens == null && handler.getStatus().isEmpty()) {
                    Thread.sleep(500);
                }
            } catch (final InterruptedException e) {
                // An interrupt while waiting is reported as a cancelled login rather than an
                // error.
                return new Status(IStatus.CANCEL, PLUGIN_ID//
                    , "Login has been canceled.");
            }

        } catch (final Exception e) {
            return new Status(IStatus.ERROR, PLUGIN_ID//
                , "Error occurred during login.",
                e);
        } finally {
            // On failure the listener stops at once. On success it keeps running for 5 s on a
            // background thread, during which repeated redirects still get the success page.
            final Server serv = server;
            if (server != null) {
                if (m_tokens == null) {
                    stopServer(server);
                } else {
                    new Thread(() -> {
                        try {
                            Thread.sleep(5_000);
                        } catch (final InterruptedException e) {
                            Thread.currentThread().interrupt();
                        } finally {
                            stopServer(serv);
                        }
                    }).start();
                }
            }
        }

        /**
         * forcing KNIME Analytics Platform to the front
         */
        try {
            // asyncExec queues the focus change on the UI thread, so login does not block on it;
            // failures are only logged.
            Display.getDefault().asyncExec(() -> SWTUtilities.getKNIMEWorkbenchShell().forceActive());
        } catch (final Exception e) {
            LOGGER.debug("Error while bringing KNIME Analytics Platform back to front: " + e.getMessage(), e);
        }

        // The first recorded error wins, such as a provider error or a failed exchange.
        if (!handler.getStatus().isEmpty()) {
            return handler.getStatus().get(0);
        }

        return new Status(IStatus.OK, PLUGIN_ID//
            , "Login successful");
    }

    private static void stopServer(final Server server) {
        try {
            server.stop();
        } catch (final Exception ex) {
            LOGGER.warn("Could not stop OAuth redirect listener: " + ex.getMessage(), ex);
        }
    }

    @Override
    public ServerInformation getServerInformation() {
        // Fetched lazily, once per instance, without an authorization header; the client-type
        // header is derived from the path of the REST URI.
        if (m_serverInformation == null) {
            WebClient client = null;
            try {
                client = WebClient.create(getRestAddress(),
                    Arrays.asList(new MasonDeserializer()));
                Util.configureSSLOnClient(client);
                client.header("X-KNIME-Client-Type", getClientTypeHeader(client.getCurrentURI().getPath()));
                m_serverInformation = client.get(ServerInformation.class);
            } finally {
                if (client != null) {
                    client.close();
                }
            }
        }
        return m_serverInformation;
    }

    /**
     * @return The path to the rest resources.
     */
    public String getRestPath() {
        return m_restPath;
    }

    /**
     * @return The base address of the server.
     */
    public String getServerAddress() {
        return m_serverAddress;
    }

    /**
     * @return Whether the logged in user is an admin
     */
    public boolean isAdmin() {
        // Asked only when still unknown and logged in. The flag is set to false before the
        // request, so a failing request leaves false and is not retried; only the exact header
        // value "true" grants admin.
        if (m_isAdmin == null && isAuthenticated()) {
            m_isAdmin = false;
            WebClient client = null;
            Response response = null;
            try {
                client = RestServerContent.createClient(getRestAddress() + AUTH_BILLBOARD,
                    this);
                response = client.get();
                m_isAdmin = "true".equals(response.getHeaderString("KNIME-Is-Admin"));
            } finally {
                if (client != null) {
                    client.close();
                }
                if (response != null) {
                    response.close();
                }
            }
        }
        return m_isAdmin == null ? false : m_isAdmin.booleanValue();
    }

    /**
     * Reset authentication information and log out from server.
     */
    @Override
    public void logout() {
        LOGGER.info("Logout from '" + m_serverAddress + "'.");

        // Posts the current refresh token, with client credentials, to the logout endpoint; any
        // failure is ignored.
        if (!StringUtils.isEmpty(m_oAuthLogoutEndpoint)) {
            WebClient client = null;
            try {
                final Form form = new Form();
                client = createAuthorizedClient(m_oAuthLogoutEndpoint, form);
                form.param(REFRESH_TOKEN_KEY, m_refreshToken);
                client.form(form);
            } catch (final Exception e) {
                // don't bother the user about any logout problems
            } finally {
                if (client != null) {
                    client.close();
                }
            }
        }
        // Clearing m_tokens is enough to make isAuthenticated false and authorize calls throw; the
        // refresh token and cached server information stay as they are.
        m_tokens = null;
        m_userName = "";
        m_isAdmin = null;

    }

    @Override
    public String getRestAddress() {
        return m_serverAddress.endsWith("/")
            ? m_serverAddress.substring(0, m_serverAddress.length() - 1) + m_restPath
            : m_serverAddress + m_restPath;
    }

    /**
     * @return Whether this instance is authenticated.
     */
    @Override
    public boolean isAuthenticated() {
        return m_tokens != null;
    }

    /**
     * Authorize a client. This writes an authorization header.
     *
     * @param client the client that should be authorized with the header
     * @throws CouldNotAuthorizeException if any error occurred during the login process
     */
    @Override
    public void authorizeClient(final Client client) throws CouldNotAuthorizeException {
        // All three authorize methods follow the same order: require tokens, refresh if the token
        // expires within a minute, then write the current access token. The expiry check outside
        // the lock is repeated inside refreshAccessToken.
        checkConnected();
        if (isExpired()) {
            refreshAccessToken();
        }
        client.authorization("Bearer " + m_tokens.getString(ACCESS_TOKEN_KEY));
    }

    /**
     * Returns the authorization header, if available.
     *
     * @return the authorization header
     * @throws CouldNotAuthorizeException if any error occurred during the login process
     */
    public String getAuthorization() throws CouldNotAuthorizeException {
        checkConnected();
        if (isExpired()) {
            refreshAccessToken();
        }
        return "Bearer " + m_tokens.getString(ACCESS_TOKEN_KEY);
    }

    /**
     * Authorize a URL connection. This writes an authorization header.
     *
     * @param client the client that should be authorized with the header
     * @throws CouldNotAuthorizeException if any error occurred during the login process
     */
    @Override
    public void authorizeClient(final URLConnection client) throws CouldNotAuthorizeException {
        checkConnected();
        if (isExpired()) {
            refreshAccessToken();
        }
        client.addRequestProperty("Authorization", "Bearer " + m_tokens.getString(ACCESS_TOKEN_KEY));
    }

    /**
     * A null m_tokens, before login or after logout, makes every authorize call fail with a
     * request to log in.
     */
    private void checkConnected() throws CouldNotAuthorizeException {
        if (m_tokens == null) {
            throw new CouldNotAuthorizeException(
                "Not connected to '" + m_serverAddress + "', please login and try again.");
        }
    }

    /**
     * Double-checked under the lock: the first waiting thread refreshes, and the rest see the new
     * expiry and return.
     */
    @SuppressWarnings("resource")
    private synchronized void refreshAccessToken() throws CouldNotAuthorizeException {
        if (!isExpired()) {
            // after having waited for the lock the token may have been recreated/ updated
            // by another thread
            return;
        }

        LOGGER.debug("Refreshing access token.");
        // For hubs, the refresh token's own expiry is checked first; when it has passed, the
        // provider is disconnected and refreshed and the call fails. A non-JWT refresh token
        // always reports now plus two hours, so it never fails this check.
        if (m_isWorkflowHub && getExpiration(REFRESH_TOKEN_KEY).isBefore(LocalDateTime.now())) {
            m_serverContentProvider.disconnect();
            m_serverContentProvider.refresh();
            throw new CouldNotAuthorizeException(
                "Unable to authorize client:\nRefresh token expired, please login again.");
        }
        if (m_refreshToken == null) {
            throw new CouldNotAuthorizeException(
                "Unable to authorize client:\n" + "No refresh token provided. Please contact your KNIME Server admin.");
        }

        final Form form = new Form();
        // Uses the same client-authentication rules as the code exchange during login.
        final WebClient client = createAuthorizedClient(m_tokenAddress, form);

        form.param("grant_type", "refresh_token") //
            .param("refresh_token", m_refreshToken);

        try (final Response response = client.form(form)) {
            if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                final String error = response.readEntity(String.class);
                // A rejected refresh disconnects the content provider so the user must log in
                // again.
                m_serverContentProvider.disconnect();
                m_serverContentProvider.refresh();
                throw new CouldNotAuthorizeException(
                    "Unable to authorize client:\nError occurred while fetching new access token: " + error);
            }

            try {
                // Replaces the whole token set. The refresh token is updated only if the response
                // carries one, and the receive time is reset for non-JWT expiry.
                m_tokens = (JsonObject)JSONUtil.parseJSONValue(response.readEntity(String.class));
                if (m_tokens.containsKey(REFRESH_TOKEN_KEY)) {
                    m_refreshToken = m_tokens.getString(REFRESH_TOKEN_KEY);
                }
                m_receivedTokensAt = LocalDateTime.now();
            } catch (final IOException e) {
                // An unparsable body also disconnects, leaving the old tokens in place.
                m_serverContentProvider.disconnect();
                m_serverContentProvider.refresh();
                throw new CouldNotAuthorizeException("Response cannot be parsed correctly. Please login again.");
            }
        }
    }

    public String getUser() {
        // Resolved once, lazily, from the subject of a JWT created by the remote file system.
        // "<unknown>" is set first, so any failure keeps it and the lookup is not repeated until
        // logout.
        if (StringUtils.isEmpty(m_userName) && isAuthenticated()) {
            m_userName = "<unknown>";
            try {
                final Jwt<?, ?> jwt = parseToken(m_serverContentProvider.getRemoteFileSystem().createJWT().orElse(""));
                if (jwt.getBody() instanceof Claims && ((Claims)jwt.getBody()).getSubject() != null) {
                    m_userName = ((Claims)jwt.getBody()).getSubject();
                }
            } catch (final Exception e) {
                // nothing to do here.
            }
        }
        return m_userName;
    }

    /**
     * Converts the string representation of the token into JWT and checks the expiration date.
     *
     * @param tokenAccessKey "access_token" or "refresh_token"
     * @throws CouldNotAuthorizeException when tokens cannot be parsed
     * @return the expiration date in the system's local time.
     */
    private LocalDateTime getExpiration(final String tokenAccessKey) throws CouldNotAuthorizeException {
        // There are three sources of expiry: the JWT exp claim, two hours from now for a non-JWT
        // refresh token, and for a non-JWT access token either the fixed refresh rate or
        // expires_in.
        try {
            final String token = tokenAccessKey.equals(REFRESH_TOKEN_KEY) ? m_refreshToken
                : m_tokens.getString(tokenAccessKey);
            // A JWT has exactly two dots (header.payload.signature); any other count is treated as
            // an opaque token.
            if (StringUtils.countMatches(token, ".") != 2) {
                if (tokenAccessKey.equals(REFRESH_TOKEN_KEY)) {
                    return LocalDateTime.now().plusHours(2);
                } else {
                    // Example: a rate of 300000 with tokens received at 10:00:00 gives an expiry
                    // of 10:05:00.
                    if (m_tokenRefreshRate != 0) {
                        return m_receivedTokensAt.plus(m_tokenRefreshRate, ChronoUnit.MILLIS);
                    } else {
                        if (m_tokens.containsKey(EXPIRES_IN)) {
                            long expires = m_tokens.getJsonNumber(EXPIRES_IN).longValue();
                            // Values above 60000 are taken as milliseconds, and anything else as
                            // seconds: 3600 becomes 3,600,000 ms (one hour), while 120000 stays
                            // 120000 ms (two minutes).
                            expires = expires > REFRESH_BUFFER ? expires : expires * 1_000;
                            return m_receivedTokensAt.plus(expires, ChronoUnit.MILLIS);
                        } else {
                            throw new CouldNotAuthorizeException(
                                "No expiration date for access token found. "
                                    + "Please contact your server administrator.");
                        }
                    }
                }
            }

            final Object body = parseToken(token).getBody();
            if (!(body instanceof Claims)) {
                throw new CouldNotAuthorizeException("Cannot get claims from token '" + tokenAccessKey + "'.");
            }
            // exp is converted to local time in the system zone so it can be compared with
            // LocalDateTime.now.
            return ((Claims)body).getExpiration().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        } catch (final ExpiredJwtException e) {
            // Token has expired - there is no need to log it as this may be expected
            return LocalDateTime.MIN;
        }
    }

    /**
     * Parse Token, with clockskew handling.
     *
     * @param token the token string
     * @return the parsed token without its signature
     * @throws ExpiredJwtException if the token has expired
     */
    private Jwt parseToken(final String token) throws ExpiredJwtException {
        // Drops the signature the same way as at login, but allows m_allowedTokenClockSkew
        // seconds. With a 30 s skew, a token that expired 20 s ago still parses; beyond that,
        // ExpiredJwtException is thrown.
        return Jwts.parser()//
            .setAllowedClockSkewSeconds(m_allowedTokenClockSkew)//
            .parse(token.substring(0, token.lastIndexOf('.') + 1));
    }

    /**
     * The user name comes from the tokens, so an externally set name is ignored.
     */
    @Override
    public void setUser(final String user) {
        // Do nothing when setting user
    }

    /**
     * Set the address that should be called to perform a logout.
     *
     * @param logoutEndpoint the logout endpoint address.
     */
    public void setLogoutAddress(final String logoutEndpoint) {
        m_oAuthLogoutEndpoint = logoutEndpoint;
    }

    /**
     * Checks whether the access token in the header for the given client is expired.
     *
     * @param client check header of this client.
     * @return <code>true</code> if the access token expired, <code>false</code> if the token is still valid or cannot
     *         be checked
     */
    public boolean checkExpiredAccessToken(final WebClient client) {
        // Only an expired token gives true. A missing header (which fails on null and is caught),
        // another scheme or a malformed token all give false.
        final String authorization = (String)client.getHeaders().getFirst("Authorization");
        try {
            parseToken(authorization.replace("Bearer ", ""));
        } catch (final ExpiredJwtException e) {
            return true;
        } catch (final Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Return an encoded client-type header string
     *
     * @param path the client path
     * @return client-type header field value
     */
    public String getClientTypeHeader(final String path) {
        // Takes the path from its "/rest/" segment, or from a trailing "/rest". For example,
        // "/app/rest/v4/repo" gives "/rest/v4/repo", "/app/rest" gives "/rest", and a path without
        // either is used whole.
        int idx = (path.indexOf("/rest/") < 0 && path.endsWith("/rest")) ? path.indexOf("/rest") : path.indexOf("/rest/");
        idx = idx < 0 ? 0 : idx;
        return ClientTypeHeader.getClientTypeHeader(CLIENT_TYPE, path.substring(idx), CLIENT_KEY);
    }

    /**
     * Create a web client that is authorized for a specific OAuth provider.
     *
     * Adds necessary information to the form such as client id and secret.
     *
     * @param address the address to add to the client.
     * @param form the form to add client info to.
     * @return a web client with authorization.
     */
    private WebClient createAuthorizedClient(final String address, final Form form) {
        // Client authentication has three modes: form credentials for public clients, no
        // credentials when the secret is missing, and a Basic header otherwise.
        final WebClient client = WebClient.create(address);

        // no authorization header for public clients - add client id and client secret (compatibility mode) to form
        if (m_publicClient) {
            form.param("client_id", m_clientId);
            if (m_compatibilityMode) {
                form.param("client_secret", m_clientSecret);
            }
            return client;
        }

        // if client secret is missing, return the client without authorization
        if (m_clientSecret == null) {
            // A confidential client without a secret sends neither header nor form credentials, so
            // the provider decides whether to accept it.
            LOGGER.warn("No client secret set! Skipping authorization.");
            return client;
        }

        // use client id and client secret for authorization header
        final String token = m_clientId + ":" + m_clientSecret;
        // The Basic credential is the standard Base64 of the UTF-8 string "id:secret".
        final String authorization = "Basic "
            + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8));
        return client.authorization(authorization);
    }

    private boolean isExpired() throws CouldNotAuthorizeException {
        // A token counts as expired one minute early: one expiring at 10:00:30 and checked at
        // 09:59:45 is already refreshed.
        return getExpiration(ACCESS_TOKEN_KEY)
            .isBefore(LocalDateTime.now().plus(REFRESH_BUFFER, ChronoUnit.MILLIS));
    }
}
