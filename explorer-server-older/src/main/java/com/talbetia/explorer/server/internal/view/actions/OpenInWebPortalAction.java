/*
 * Opens the first selected explorer item of a server mount in the web portal, using the system
 * browser. run builds the URL from the scheme and host of the server address, then the part of the
 * server's REST path before "rest", then "#" and the encoded full name of the item. The query of
 * the item's URI is appended when it has one. isEnabled keeps the action off for two public-server
 * hosts, when there is no REST path, and for reserved system items.
 */
package com.talbetia.explorer.server.internal.view.actions;

import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;
import com.talbetia.explorer.server.ExplorerServerContentProvider;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.knime.core.node.NodeLogger;
import org.knime.core.util.DesktopUtil;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.explorer.view.ContentObject;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.ExplorerAction;
import org.osgi.framework.FrameworkUtil;

/**
 * ExplorerAction which opens the current selection in the webportal.
 * It can be either a workflowgroup or a single workflow.
 *
 */
public class OpenInWebPortalAction extends ExplorerAction {

    /**
     * The bundle's symbolic name; getId returns it as this action's ID.
     */
    static final String PLUGIN_ID = FrameworkUtil.getBundle(OpenInWebPortalAction.class).getSymbolicName();

    private static final NodeLogger LOGGER = NodeLogger.getLogger(OpenInWebPortalAction.class);

    private final ExplorerServerContentProvider m_serverProvider;

    /**
     * @param view
     */
    public OpenInWebPortalAction(final ExplorerView view,
            final ExplorerServerContentProvider serverProvider) {
        super(view, "Open in WebPortal");
        setImageDescriptor(ImageRepository.getImageDescriptor(ImageRepository.SharedImages.ServerOpenInWebPortal));
        m_serverProvider = serverProvider;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getId() {
        return PLUGIN_ID;
    }

    /**
     * {@inheritDoc}
     *
     * Opens the selection in the webportal.
     */
    @Override
    public void run() {

        final StringBuilder urlBuilder = new StringBuilder();

        final KnimeRemoteFileSystem knimeServerFileSystem =
                m_serverProvider.getKnimeServerFileSystem();

        final String serverAddress = knimeServerFileSystem.getServerAddress();
        final int ordinalIndexOf = StringUtils.ordinalIndexOf(serverAddress, "/", 3);
        urlBuilder.append(serverAddress.substring(0, ordinalIndexOf));

        final Optional<String> restPath = knimeServerFileSystem.getRESTPath();
        // Without a REST path no URL is built; the error is logged and nothing opens.
        if (!restPath.isPresent()) {
            LOGGER.error("For the selected element there is no REST path available.");
            return;
        }
        // Keeps the REST path up to the first occurrence of "rest", so a path /app/rest/v4
        // contributes /app/.
        urlBuilder.append(restPath.get().substring(0, StringUtils.indexOf(restPath.get(), "rest")));
        urlBuilder.append("#");

        final String workflowName = ((ContentObject)getFirstSelection()).getFileStore().getFullName();
        // URLEncoder encodes for HTML forms, turning spaces into + and slashes into %2F; each + is
        // then replaced, so /Team/my flow becomes %2FTeam%2Fmy%20flow.
        try {
            // encode spaces as %20 instead of +
            urlBuilder.append(URLEncoder.encode(workflowName, "UTF-8").replaceAll("\\+", "%20"));
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch only logs and returns.
            LOGGER.error("The workflow name could not be encoded: " + workflowName);
            return;
        }

        // append the query of the selection's URI, if any
        final URI selectionURI = ((ContentObject)getFirstSelection()).getFileStore().toURI();
        // Only the query of the item's URI is carried over, prefixed with a question mark.
        final String selectionQuery = selectionURI.getQuery();
        if (selectionQuery != null) {
            urlBuilder.append("?" + selectionQuery);
        }

        try {
            // A URL that cannot be parsed is only logged, and no browser is opened.
            DesktopUtil.browse(new URL(urlBuilder.toString()));
        } catch (MalformedURLException e) {
            LOGGER.error("Invalid URL could not be opened: " + urlBuilder.toString(), e);
        }
    }

    /**
     * {@inheritDoc}
     *
     * Enabled if the server is not a public server, a REST path is available and the first selected
     * element is not a reserved system item.
     */
    @Override
    public boolean isEnabled() {
        // The public-server check is a substring match on the server address, so it applies
        // whatever port or path follows the host.
        final String serverAddress = m_serverProvider.getKnimeServerFileSystem().getServerAddress();

        // disabled if one of the public servers is selected
        if (serverAddress.contains("://public-server.talbetia.com") || serverAddress.contains("://publicserver.knime.org")) {
            return false;
        } else if (m_serverProvider.getKnimeServerFileSystem().getRESTPath().isPresent()
                && getFirstSelection() instanceof ContentObject) {
            // Only ContentObject selections reach this point, and a reserved system item keeps the
            // action disabled.
            return !((ContentObject)getFirstSelection()).getFileStore().fetchInfo().isReservedSystemItem();
        } else {
            return false;
        }
    }

}
