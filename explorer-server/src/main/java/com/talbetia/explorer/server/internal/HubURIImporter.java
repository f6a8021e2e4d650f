package com.talbetia.explorer.server.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talbetia.enterprise.client.rest.RestServerContent;
import com.talbetia.enterprise.server.rest.api.Util;
import com.talbetia.enterprise.utility.KnimeServerConstants;
import com.talbetia.explorer.server.hub.KNIMEHubConstants;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.apache.cxf.jaxrs.client.WebClient;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.knime.core.node.NodeLogger;
import org.knime.core.ui.util.SWTUtilities;
import org.knime.core.util.URIUtil;
import org.knime.core.util.auth.CouldNotAuthorizeException;
import org.knime.workbench.core.imports.EntityImport;
import org.knime.workbench.core.imports.ExtensionImport;
import org.knime.workbench.core.imports.ImportForbiddenException;
import org.knime.workbench.core.imports.NodeImport;
import org.knime.workbench.core.imports.RepoObjectImport;
import org.knime.workbench.core.imports.URIImporter;
import org.knime.workbench.core.imports.UpdateSiteInfo;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.AbstractContentProviderFactory;
import org.knime.workbench.explorer.view.preferences.MountSettings;
import org.osgi.service.prefs.BackingStoreException;

/**
 * An {@link URIImporter} that handles hub URIs which comprises of knime hub short links and mount point web addresses.
 * Mount point IDs and mount point relative paths are not supported.
 *
 */
public class HubURIImporter implements URIImporter {
    /** Timeout in milliseconds when waiting for a repository connection. */
    private static final int HUB_CONNECT_AND_WAIT_FOR_REPO_TIMEOUT = 10_000;

    /** The logger. **/
    private static final NodeLogger LOGGER = NodeLogger.getLogger(HubURIImporter.class);

    /**
     * A pattern to match a KNIME hub short link (ignoring the schema, which is http(s)). E.g. kni.me and kni.me/e. Port
     * not supported (ie. kni.me:8100)
     */
    private static final Pattern HUB_SHORT_LINK = Pattern.compile("kni.me"); //NOSONAR

    /** The index in {@link #NODE} path where the node factory id is stored. **/
    private static final int NODE_FAC_PATH_IDX = 4;

    /** The index in {@link #EXTENSION} path where the extension id is stored. **/
    private static final int EXT_ID_PATH_IDX = 2;

    /**
     * The pattern used to match a repository object
     */
    private static final Pattern REPO_OBJECT = Pattern.compile( //
        // hub address
        "(/+[^/]++" //NOSONAR UNCLEAR
        // e.g. "/Users/john/mountpoint"
        // e.g. "/spaces/my-space/mountpoint"
        + "/spaces/([^/]++/)*[^/]++/{0,1})" // "latest/" is removed when building the repository path
        // or the short link format
        + "|(/w/.++)|(/c/.++)");

    /**
     * The pattern used to match a node
     */
    private static final Pattern NODE = Pattern.compile(
        // hub address
        "(/+[^/]++" //NOSONAR UNCLEAR
        + "/extensions/([^/]++/){2}[^/]++)"
        // or the short link format
        + "|(/n/.++)");

    /**
     * The pattern used to match an extension
     */
    private static final Pattern EXTENSION = Pattern.compile(
        // hub address
        "(/+[^/]++" //NOSONAR UNCLEAR
        + "/extensions/([^/]++/){0,1}[^/]++)"
        // or the short link format
        + "|(/e/.++)");

    /** Cache available hosts. */
    private static Map<String, String> allowedHubHosts = null;

    /** Has the property listener been registered after a new mount point has been added? Used for caching. */
    private static boolean mountPointChangeListenerRegistered = false;

    /**
     * Accepts a URI when its host is a mounted hub's web host (or the default hub host if none is
     * mounted) or the short-link host; a URI without a host is never handled.
     */
    @Override
    public boolean canHandle(final URI uri) {
        final String host = uri.getHost();
        if( host != null && (isHubLink(host) || isHubShortLink(host)) ) {
            return true;
        }
        return false;
    }

    private static boolean isHubShortLink(final String host) {
        return HUB_SHORT_LINK.matcher(host).matches();
    }

    /**
     * @param host
     * @return true when the host is a knime hub link
     */
    private static boolean isHubLink(final String host) {
        // The listener is registered lazily on first use and only once; it clears the host cache
        // whenever mount points change, so the next lookup rebuilds it.
        if(!mountPointChangeListenerRegistered) {
            registerMountPointChangeListener();
            mountPointChangeListenerRegistered = true;
        }

        final Map<String, String> availableHubHosts = getAvailableHubHosts();
        if( availableHubHosts.isEmpty() ) {
            return KNIMEHubConstants.HUB_ADDRESS.replace("https://", "").equals(host);
        }
        return availableHubHosts.keySet().stream().anyMatch(h -> h.equals(host));
    }

    @Override
    public Optional<Class<? extends EntityImport>> getEntityImportClass(final URI uri) {
        // The raw path is matched so percent-encoded characters stay encoded. Repository objects
        // are tested first; node and extension web addresses differ by segment count after
        // "extensions" (three vs. one or two), so at most one of those two matches.
        final String path = uri.getRawPath();
        if( REPO_OBJECT.matcher(path).matches() ) {
            return Optional.of(RepoObjectImport.class);
        } else if( NODE.matcher(path).matches() ) {
            return Optional.of(NodeImport.class);
        } else if( EXTENSION.matcher(path).matches() ) {
            return Optional.of(ExtensionImport.class);
        }
        return Optional.empty();
    }

    @Override
    public Optional<RepoObjectImport> createRepoObjectImport(final URI uri) throws ImportForbiddenException {
        // With no hub mounted, the user is asked to mount one; refusing, or a failed mount, yields
        // an empty result rather than an exception.
        if(getAvailableHubHosts().isEmpty() && !checkHubMountedAndAskToMount()) {
            LOGGER.warn("No hub mounted");
            return Optional.empty();
        }

        final String host = getHost(uri);
        final RestServerContent server = getHubRestServerContent(host);

        // If access is forbidden, offer a login and retry once
        JsonNode repoObjectEntityInfo = null;
        // Forbidden leads to at most one login and one retry; a second forbidden response
        // propagates to the caller.
        try {
            repoObjectEntityInfo = callHubApi(host, getRepoObjectPath(uri, false), server);
        } catch (final ImportForbiddenException e) {
            if( tryToLogin(uri, server) ) {
                repoObjectEntityInfo = callHubApi(host, getRepoObjectPath(uri, false), server);
            } else {
                throw e;
            }
        }

        // Null means the resource was not found or the request failed and was logged.
        return repoObjectEntityInfo == null ? Optional.empty()
            : Optional.of(createRepoObjectImport(uri, server, repoObjectEntityInfo) );
    }

    /**
     * Returns true only if the server is authenticated after connecting. A timeout throws instead
     * of returning false, and declining the dialog returns false.
     */
    private static boolean tryToLogin(final URI uri, final RestServerContent server) throws ImportForbiddenException {
        if( openQuestionDialog("Import not allowed", "You are not connected to your KNIME Hub. Do you want to login?") ) {
            final AtomicBoolean timeout = new AtomicBoolean(false);
            // Runs on the UI thread and blocks the caller for up to
            // HUB_CONNECT_AND_WAIT_FOR_REPO_TIMEOUT ms (10 s).
            Display.getDefault().syncExec(() -> { // NOSONAR
                try {
                    getHubContentProvider(getHost(uri)).connectAndWaitForRepository(HUB_CONNECT_AND_WAIT_FOR_REPO_TIMEOUT);
                } catch (final TimeoutException e) {    // NOSONAR
                    timeout.set(true);
                }
            });

            if(timeout.get()) {
                throw new ImportForbiddenException("Login failed (timeout)");
            }
            return server.isAuthenticated();
        } else {
            return false;
        }
    }

    private static RepoObjectImport createRepoObjectImport(final URI uri, final RestServerContent server, final JsonNode repoObjectEntityInfo) {
        return new RepoObjectImport() {
            @Override
            public RepoObjectType getType() {
                return HubURIImporter.getRepoObjectType(repoObjectEntityInfo);
            }

            @Override
            public String getName() {
                // The name is the last path segment; split drops trailing empty strings, so
                // "/Users/john/wf/" gives "wf".
                final String[] path = repoObjectEntityInfo.get("path").textValue().split("/");
                return path[path.length - 1];
            }

            @Override
            public URI getKnimeURI() {
                return HubURIImporter.getMountPointRelativeURI(uri, repoObjectEntityInfo.get("path").asText());
            }

            @Override
            public URI getDataURI() {
                // Same path as the entity query, plus the ":data" suffix.
                return HubURIImporter.getHubApiAddress(HubURIImporter.getHost(uri), HubURIImporter.getRepoObjectPath(uri, true));
            }

            @Override
            public HttpURLConnection getData() throws IOException {
                // openConnection does not connect, so the caller still controls the request. The
                // authorization header is added only when the server is logged in.
                return HubURIImporter.createHttpURLConnection(getDataURI(), server, true);
            }
        };
    }

    private static RepoObjectImport.RepoObjectType getRepoObjectType(final JsonNode repoObjectEntityInfo) {
        final String type = repoObjectEntityInfo.get("type").textValue();
        // Case-insensitive; "Component" is treated as a workflow template, and any unknown type
        // becomes Other.
        if( type.equalsIgnoreCase("WorkflowTemplate") || type.equalsIgnoreCase("Component") ) {
            return RepoObjectImport.RepoObjectType.WorkflowTemplate;
        } else if( type.equalsIgnoreCase("WorkflowGroup") ) {
            return RepoObjectImport.RepoObjectType.WorkflowGroup;
        } else if( type.equalsIgnoreCase("Workflow") ) {
            return RepoObjectImport.RepoObjectType.Workflow;
        } else if( type.equalsIgnoreCase("Data") ) {
            return RepoObjectImport.RepoObjectType.Data;
        } else {
            return RepoObjectImport.RepoObjectType.Other;
        }
    }

    private static URI getMountPointRelativeURI(final URI uri, final String path) {
        final WorkflowHubContentProvider cp = getHubContentProvider(getHost(uri));
        // Prefixes the repository path with the mount ID of the hub mount point
        return URIUtil.createEncodedURI("knime://" + cp.getMountID() + path).orElse(null);
    }

    /** Matches "/spaces/" . */
    private static final Pattern SPACES_PATTERN = Pattern.compile("/spaces/");
    /** Matches "/latest/" . */
    private static final Pattern LATEST_PATTERN = Pattern.compile("/latest/");

    /**
     * Only the first occurrence of each is removed, e.g. "/john/spaces/Public/latest/wf" becomes
     * "/john/Public/wf".
     */
    private static String removeSpacesAndLatestPathSegments(final String s) {
        return LATEST_PATTERN.matcher( SPACES_PATTERN.matcher(s).replaceFirst("/") ).replaceFirst("/");
    }

    private static boolean checkHubMountedAndAskToMount() {
        // Must equal the factory's default mount ID, otherwise the hub factory is never found.
        final String hubMPId = "My-KNIME-Hub";
        final Optional<AbstractContentProviderFactory> hubContentProviderfactory =
            ExplorerMountTable.getContentProviderFactories().values().stream()
                .filter(e -> hubMPId.equals(e.getDefaultMountID())).findFirst();

        if (!hubContentProviderfactory.isPresent()) {
            LOGGER.warn("No KNIME Hub mount point registered");
            return false;
        } else if (!ExplorerMountTable.isMounted(hubContentProviderfactory.get().getID())) {
            if (openQuestionDialog("Mount KNIME Hub",
                "Workflows and components can only be added when the KNIME Hub is mounted. Do you want to mount it?")) {

                final List<MountSettings> mountSettings;
                try {
                    mountSettings = new ArrayList<>(MountSettings.loadSortedMountSettingsFromPreferences());
                } catch (BackingStoreException e) {
                    LOGGER.error("Problem loading mount settings", e);
                    return false;
                }

                final Optional<MountSettings> existingHubSettings = mountSettings.stream()
                    .filter(ms -> ms.getMountID().equals(hubMPId)).findFirst();

                // Reactivates an existing hub entry instead of adding a duplicate mount ID; a new
                // entry goes first in the list.
                if (existingHubSettings.isPresent()) {
                    existingHubSettings.get().setActive(true);
                } else {
                    final MountSettings hubSettings = new MountSettings(hubContentProviderfactory.get().createContentProvider(hubMPId));
                    mountSettings.add(0, hubSettings);
                }

                MountSettings.saveMountSettings(mountSettings);
                // Rebuilds the host cache right after saving, so the caller's following lookups
                // see the hub.
                allowedHubHosts = createAvailableHostMap();
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public Optional<NodeImport> createNodeImport(final URI uri) throws ImportForbiddenException {
        // Unauthenticated request with details=full; a forbidden response becomes null here and
        // therefore an empty result.
        final JsonNode nodeInfo = callHubApi(getHost(uri), getNodePath(uri), "details", "full");
        if( nodeInfo == null ) {
            return Optional.empty();
        }

        final String factoryName = nodeInfo.get("factoryName").textValue();
        final JsonNode bundleInfo = nodeInfo.get("bundleInformation");
        return Optional.of(new NodeImport() {

            @Override
            public String getFeatureSymbolicName() {
                return bundleInfo.get("featureSymbolicName").textValue();
            }

            @Override
            public String getFeatureName() {
                return bundleInfo.get("featureName").textValue();
            }

            @Override
            public boolean isDynamicNode() {
                // A ':' in the factory name marks a dynamic node.
                if( factoryName.indexOf(':') >= 0 ) {
                    return true;
                }
                return false;
            }

            @Override
            public String getCanonicalNodeFactory() {
                // E.g. "a.b.MyFactory:x" gives "a.b.MyFactory"; a name without ':' is returned
                // unchanged.
                final int idx = factoryName.indexOf(':');
                if( idx >= 0 ) {
                    return factoryName.substring(0, idx);
                } else {
                    return factoryName;
                }
            }

            @Override
            public String getNodeName() {
                return nodeInfo.get("title").textValue();
            }

            @Override
            public UpdateSiteInfo getUpdateSiteInfo() {
                return HubURIImporter.createUpdateSiteInfo(nodeInfo.get("additionalSiteInformation"));
            }
        });
    }

    @Override
    public Optional<ExtensionImport> createExtensionImport(final URI uri) throws ImportForbiddenException {
        final JsonNode extInfo = callHubApi(getHost(uri), getExtensionPath(uri));
        if( extInfo == null ) {
            return Optional.empty();
        }

        return Optional.of(new ExtensionImport() {
            @Override
            public String getSymbolicName() {
                return extInfo.get("symbolicName").asText();
            }

            @Override
            public String getName() {
                return extInfo.get("name").asText();
            }

            @Override
            public UpdateSiteInfo getUpdateSiteInfo() {
                return HubURIImporter.createUpdateSiteInfo(extInfo.get("updateSite"));
            }
        });
    }

    private static UpdateSiteInfo createUpdateSiteInfo(final JsonNode info) {
        return new UpdateSiteInfo() {
            @Override
            public boolean isTrusted() {
                return info.get("trusted").asBoolean();
            }

            @Override
            public String getVersion() {
                return info.get("version").asText();
            }

            @Override
            public String getUrl() {
                return info.get("url").asText();
            }

            @Override
            public String getName() {
                return info.get("name").asText();
            }
        };
    }

    /**
     * @param webAddress the {@code URI} representing the web address of a repository object (e.g.: a workflow or a
     *            workflow group)
     * @param data if set {@code true} returns the path to access the data file of the object instead (not supported for
     *            workflow groups)
     * @return the path to query the object.
     * @throws {@link IllegalArgumentException} when the provided {@code URI} does not match the repository object web
     *             address format.
     */
    static String getRepoObjectPath(final URI webAddress, final boolean data) {
        // Throws IllegalArgumentException before any rewriting if the path is not a repository
        // object address.
        checkURIValidity(webAddress, REPO_OBJECT, "object");

        if(isHubShortLink(webAddress.getHost())) {
            return getPathFromShortLink(webAddress, data);
        }
        // E.g. "/john/spaces/Public/latest/wf" becomes
        // "/knime/rest/v4/repository/Users/john/Public/wf", with ":data" appended when requested.
        return "/knime/rest/v4/repository/Users" + removeSpacesAndLatestPathSegments(webAddress.getRawPath()) + (data ? ":data" : "");
    }

    private static String getHost(final URI uri) {
        if(isHubShortLink(uri.getHost())) {
            try {
                // Short links always resolve to the default hub host, whatever hubs are mounted.
                return new URI(KNIMEHubConstants.HUB_ADDRESS).getHost();
            } catch (URISyntaxException e) { //NOSONAR
                // That should never happen
                throw new IllegalStateException(e);
            }
        } else {
            return uri.getHost();
        }
    }

    /**
     * @param webAddress the {@code URI} reference of a node
     * @return the {@code String} used to query information about the node
     * @throws {@link IllegalArgumentException} when the provided {@code URI} does not match the node reference format.
     */
    static String getNodePath(final URI webAddress) {
        checkURIValidity(webAddress, NODE, "node");

        if(isHubShortLink(webAddress.getHost())) {
            return getPathFromShortLink(webAddress, false);
        }
        // "/hub/extensions/a/b/c" splits to [hub, extensions, a, b, c]; index 4 is "c".
        return "/nodes/" + splitPath(webAddress)[NODE_FAC_PATH_IDX];
    }

    /**
     * @param webAddress the {@code URI} reference of an extension
     * @return the {@code String} used to query information about the extension
     * @throws {@link IllegalArgumentException} when the provided {@code URI} does not match the extension reference format.
     */
    static String getExtensionPath(final URI webAddress) {
        checkURIValidity(webAddress, EXTENSION, "extension");

        if(isHubShortLink(webAddress.getHost())) {
            return getPathFromShortLink(webAddress, false);
        }
        // Index 2 is the first segment after "extensions", e.g. "ext" in "/hub/extensions/ext/x".
        return "/extensions/" + splitPath(webAddress)[EXT_ID_PATH_IDX];
    }

    /**
     * @return the path split into its segments where each segment stands for a different hierarchical level
     */
    private static String[] splitPath(final URI knimeURI) {
        String path = knimeURI.getRawPath();
        // Only one leading slash is dropped, so index 0 is the first real segment instead of an
        // empty string.
        path = path.startsWith("/") ? path.substring(1, path.length()) : path;
        return path.split("/");
    }

    private static RestServerContent getHubRestServerContent(final String webHost) {
        assert !getAvailableHubHosts().isEmpty();

        final WorkflowHubContentProvider cp = getHubContentProvider(webHost);
        return (RestServerContent) cp.getRemoteFileSystem();
    }

    private static WorkflowHubContentProvider getHubContentProvider(final String webHost) {
        assert !getAvailableHubHosts().isEmpty();

        final String mountId = getAvailableHubHosts().get(webHost);
        return (WorkflowHubContentProvider)ExplorerMountTable.getMountedContent().get(mountId);
    }


    private static void checkURIValidity(final URI knimeURI, final Pattern pattern, final String typeName) {
        if (!pattern.matcher(knimeURI.getRawPath()).matches()) {
            throw new IllegalArgumentException("The provided URI does not match the expected type of " + typeName);
        }
    }

    private static String getPathFromShortLink(final URI knimeURI, final boolean data) {
        final String[] splitPath = splitPath(knimeURI);
        final String id = splitPath[1];
        String path;
        if("n".equals(splitPath[0])) {
            path = "/nodes";
        } else if("e".equals(splitPath[0])) {
            path = "/extensions";
        } else { // "w" or "c"
            assert splitPath[0].equals("w") || splitPath[0].equals("c");
            path = "/repository";
        }
        path += "/*" + id;

        if (data) {
            path += ":data";
        }
        return path;
    }

    /**
     * Queries the given {@code path} using the KNIME REST API and converts the result to Java object. Use this method
     * when you expect the returned JSON to be a JSON object (as opposed to an array or literals).
     *
     * @param path
     * @return
     */
    static JsonNode callHubApi(final String webHost, final String path) {
        return callHubApi(webHost, path, null, null);
    }

    /**
     * Same as {@link #callHubApi(String, String)} with a additional query parameter.
     * @param path
     * @param value
     * @return resource at {@code path} as JSON tree structure (or a leaf node) or null, if the resource was not found
     */
    static JsonNode callHubApi(final String webHost, final String path, final String query, final String value) {
        try {
            Map<String, String> params;
            if( query != null ) {
                params = new HashMap<>();
                params.put(query, value);
            } else {
                params = Collections.emptyMap();
            }

             // No server and no authorization: the short-circuit in createWebClient means the null
             // server is never touched. A forbidden response is turned into null, so callers
             // cannot tell it from "not found".
             return callHubApi(webHost, path, null, params, false);
        } catch (final ImportForbiddenException e) {
            return null;
        }
    }

    private static JsonNode callHubApi(final String webHost, final String path, final RestServerContent server) throws ImportForbiddenException  {
        return callHubApi(webHost, path, server, Collections.emptyMap(), true);
    }
    /**
     * Returns null on any failure except forbidden or authorization errors. The
     * IllegalArgumentException for a non-200 status is caught below and logged too.
     */
    static JsonNode callHubApi(final String webHost, final String path, final RestServerContent server, final Map<String, String> queryParams, final boolean authorizeClient) throws ImportForbiddenException {
        final URI apiAddress = getHubApiAddress(webHost, path);

        try {
            final WebClient webClient = createWebClient(apiAddress, server, authorizeClient);
            for (final Map.Entry<String, String> entry : queryParams.entrySet()) {
                webClient.query(entry.getKey(), entry.getValue());
            }
            final Response response = webClient.get();
            try {
                if (response.getStatus() == Response.Status.FORBIDDEN.getStatusCode()) {
                    throw new ImportForbiddenException("Not allowed. Please log into the KNIME Hub.");
                }
                if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                    throw new IllegalArgumentException(
                            "Unexpected response code from Hub: " + response.getStatus() + " " + response.readEntity(String.class));
                }
                final String readEntity = response.readEntity(String.class);
                return new ObjectMapper().readerFor(JsonNode.class).readValue(readEntity);
            } finally {
                // Closed on every path, including the error paths that read the entity for the
                // message.
                response.close();
            }
        } catch (final ImportForbiddenException ex) {
            // Rethrown so the catch-all below does not turn it into null.
            throw ex;
        } catch(final CouldNotAuthorizeException e) {
            throw new ImportForbiddenException("Authorization failed", e);
        } catch (final Exception ex) {   //NOSONAR ignore exceptions and throw warning
            LOGGER.warn("Hub request failed", ex);
        }
        return null;
    }

    /** Resolves REST endpoint paths, e.g. "example_workflow", against the (mounted) hub address. */
    private static URI getHubApiAddress(final String webHost, final String path) {
        try {
            // With no hub mounted, webHost is ignored and the default server address is used.
            if(getAvailableHubHosts().isEmpty()) {
                return new URI(KNIMEHubConstants.SERVER_ADDRESS + path);
            } else {
                return new URI(getHubRestServerContent(webHost).getServerAddress() + path);
            }
        } catch (final URISyntaxException ex) {
            throw new RuntimeException(ex); //NOSONAR exception would only occur on programming error
        }
    }

    private static WebClient createWebClient(final URI apiAddress, final RestServerContent server, final boolean authorizeClient)
        throws CouldNotAuthorizeException {

        final WebClient client = WebClient.create(apiAddress);
        // Requests stay anonymous unless authorization is asked for and the server is logged in;
        // server may be null only when authorizeClient is false.
        if (authorizeClient && server.isAuthenticated()) {
            server.getAuthenticator().authorizeClient(client);
        }

        Util.configureSSLOnClient(client);
        //Always request an API the hub understands
        client.header(KnimeServerConstants.REST_API_VERSION_HEADER, "4.9.1");
        return client;
    }

    private static HttpURLConnection createHttpURLConnection(final URI apiAddress, final RestServerContent server, final boolean authorizeClient)
        throws IOException {

        final HttpURLConnection connection = (HttpURLConnection) apiAddress.toURL().openConnection();
        if (authorizeClient && server.isAuthenticated()) {
            try {
                server.getAuthenticator().authorizeClient(connection);
            } catch (final CouldNotAuthorizeException e) {
                throw new IOException("Authorization failed", e);
            }
        }

        return connection;
    }

    private static boolean openQuestionDialog(final String title, final String message) {
        final String[] dialogButtonLabels = { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL };
        final AtomicInteger dlgRes = new AtomicInteger();
        // Shown on the UI thread; the caller blocks until it closes. "Yes" is button index 0,
        // which equals MessageDialog.OK; "No" or closing the dialog gives false.
        Display.getDefault().syncExec(() -> {
            final MessageDialog dialog =
                new MessageDialog(SWTUtilities.getActiveShell(), title, null, message, MessageDialog.QUESTION,
                    dialogButtonLabels, MessageDialog.OK);
            dlgRes.set(dialog.open());
        });

        if (dlgRes.get() == MessageDialog.OK) {
            return true;
        } else {
            return false;
        }
    }

    /** @return maps host to mount point ID */
    private static Map<String, String> getAvailableHubHosts() {
        // Null marks the cache as stale, set by the mount point listener.
        if(allowedHubHosts == null) {
            allowedHubHosts = createAvailableHostMap();
        }
        return allowedHubHosts;
    }

    private static Map<String, String> createAvailableHostMap() {
        // Collectors.toMap throws IllegalStateException if two hub mount points have the same web
        // address.
        return ExplorerMountTable.getMountedContent().values().stream()
            .filter(cp -> cp instanceof WorkflowHubContentProvider)
            .map(cp -> (WorkflowHubContentProvider)cp)
            .filter(cp -> !cp.getMountID().equals("EXAMPLES")) // The EXAMPLES mount point must not be added to the map
            .filter(cp -> cp.getWebAddress().isPresent())
            // Only hub mount points with a web address are added
            .collect(Collectors.toMap(cp -> cp.getWebAddress().get().getHost(), AbstractContentProvider::getMountID));
    }

    private static void registerMountPointChangeListener() {
        ExplorerMountTable.addPropertyChangeListener(e -> {
            if("MOUNT_POINTS".equals(e.getProperty())) {
                allowedHubHosts = null;
            }
        });
    }
}
