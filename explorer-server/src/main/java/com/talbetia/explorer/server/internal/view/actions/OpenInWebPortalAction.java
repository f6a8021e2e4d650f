/*
 * Opens the selected server item in the WebPortal in the system browser. run builds the URL from
 * several parts in order: the scheme and host of the server address, the REST path up to "rest", a
 * prefix chosen by server version and the item's URL-encoded full name. An exec value from the
 * item's URI is appended when present. isEnabled rules out two address patterns, servers without a
 * REST path, selections that are not content objects, and reserved or vanished items.
 */
package com.talbetia.explorer.server.internal.view.actions;

import com.talbetia.enterprise.client.filesystem.RemoteFileSystem;
import com.talbetia.enterprise.utility.KnimeServerConstants;
import com.talbetia.enterprise.utility.QueryUtils;
import com.talbetia.explorer.server.ExplorerServerContentProvider;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.cxf.jaxrs.utils.HttpUtils;
import org.knime.core.node.NodeLogger;
import org.knime.core.util.DesktopUtil;
import org.knime.core.util.Version;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.core.util.ImageRepository.SharedImages;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileInfo;
import org.knime.workbench.explorer.view.ContentObject;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.ExplorerAction;
import org.osgi.framework.FrameworkUtil;

public class OpenInWebPortalAction extends ExplorerAction {

    static final String PLUGIN_ID = FrameworkUtil.getBundle(OpenInWebPortalAction.class).getSymbolicName();

    private static final NodeLogger LOGGER = NodeLogger.getLogger(OpenInWebPortalAction.class);

    private static final Version MINIMUM_WEBPORTAL_VERSION = KnimeServerConstants.VERSION_414;

    private static final String WEBPORTAL_URL_PREFIX = "webportal/space";

    private static final String LEGACY_WEBPORTAL_URL_PREFIX = "#";

    private final ExplorerServerContentProvider m_serverProvider;

    /**
     * @param viewer
     * @param serverProvider
     */
    public OpenInWebPortalAction(final ExplorerView viewer, final ExplorerServerContentProvider serverProvider) {
        super(viewer, "Open in WebPortal");
        setImageDescriptor(ImageRepository.getImageDescriptor(SharedImages.ServerOpenInWebPortal));
        m_serverProvider = serverProvider;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getId() {
        // The bundle's symbolic name serves as the action id.
        return PLUGIN_ID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        final StringBuilder urlBuilder = new StringBuilder();
        final RemoteFileSystem knimeServerFileSystem = m_serverProvider.getRemoteFileSystem();
        final Version serverVersion = m_serverProvider.getServerInformation().getVersion();
        final String serverAddress = knimeServerFileSystem.getServerAddress();
        int ordinalIndexOf = StringUtils.ordinalIndexOf(serverAddress, "/", 3);
        ordinalIndexOf = ordinalIndexOf > 0 ? ordinalIndexOf : serverAddress.length();
        urlBuilder.append(serverAddress.substring(0, ordinalIndexOf));

        final Optional<String> restPath = knimeServerFileSystem.getRESTPath();
        if (!restPath.isPresent()) {
            LOGGER.error("For the selected element there is no REST path available.");
            return;
        }
        // Adds the context path before the REST segment, e.g. /app/rest/v4 adds /app/.
        urlBuilder.append(restPath.get().substring(0, StringUtils.indexOf(restPath.get(), "rest")));
        // Servers at or above the minimum version get the webportal/space form, older ones the '#'
        // form.
        urlBuilder.append(serverVersion.isSameOrNewer(MINIMUM_WEBPORTAL_VERSION) ? WEBPORTAL_URL_PREFIX
                : LEGACY_WEBPORTAL_URL_PREFIX);
        final String workflowName = ((ContentObject)getFirstSelection()).getFileStore().getFullName();
        // Each segment is encoded separately so the '/' separators survive, e.g. /Users/my flow
        // becomes /Users/my%20flow; if encoding fails, the raw segment is used.
        urlBuilder.append(Arrays.stream(workflowName.split("/")).map(part -> {
            try {
                //The '+' will be transformed to '%20' in a valid URL
                return URLEncoder.encode(part, "UTF-8").replaceAll("\\+", "%20");
            } catch (UnsupportedEncodingException e) {
                LOGGER.error("The workflow name could not be encoded: " + workflowName);
            }
            return part;
        }).collect(Collectors.joining("/")));

        final URI selectionURI = ((ContentObject)getFirstSelection()).getFileStore().toURI();
        final String selectionQuery = selectionURI.getQuery();
        // Only the first exec value is forwarded, query-encoded.
        if (selectionQuery != null) {
            final Map<String, String[]> queries = QueryUtils.parseQueryParams(selectionURI.getQuery());
            if (queries.containsKey("exec")) {
                urlBuilder.append("?").append("exec").append("=")
                    .append(HttpUtils.queryEncode(queries.get("exec")[0]));
            }
        }

        try {
            // A malformed result is logged and nothing is opened.
            DesktopUtil.browse(new URL(urlBuilder.toString()));
        } catch (final MalformedURLException e) {
            LOGGER.error("Invalid URL could not be opened: " + urlBuilder.toString(), e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEnabled() {
        final String serverAddress = m_serverProvider.getRemoteFileSystem().getServerAddress();

        // Addresses containing either of these host fragments never enable the action.
        if (serverAddress.contains("://public-server.example") || serverAddress.contains("://publicserver.example")) {
            return false;
        }

        // The conditions are ordered so each one can rely on the one before it: the selection must
        // be a ContentObject before its file store is read, and the vanished check casts the info
        // to the remote type.
        if (!m_serverProvider.getRemoteFileSystem().getRESTPath().isPresent() || !(getFirstSelection() instanceof ContentObject)
            || ((ContentObject)getFirstSelection()).getFileStore().fetchInfo().isReservedSystemItem()
            || ((RemoteExplorerFileInfo)((ContentObject)getFirstSelection()).getFileStore().fetchInfo())
            .isVanished()) {
            return false;
        }

        return true;
    }
}
