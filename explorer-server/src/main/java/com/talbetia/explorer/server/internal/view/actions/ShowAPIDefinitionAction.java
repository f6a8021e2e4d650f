/*
 * Opens the OpenAPI description of the selected server workflow in the desktop browser. isEnabled
 * requires three things: the server address must not match either of two public hosts, the remote
 * file system must report a REST path (and, for the server-specific file system type, OpenAPI
 * support), and the selection must be a workflow that is not a reserved system item. run then
 * builds the target URI from the server's scheme and authority, the REST path and the workflow's
 * full path, and passes it to DesktopUtil.browse.
 */
package com.talbetia.explorer.server.internal.view.actions;

import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;
import com.talbetia.enterprise.client.filesystem.RemoteFileSystem;
import com.talbetia.explorer.server.ExplorerServerContentProvider;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

import org.knime.core.node.NodeLogger;
import org.knime.core.util.DesktopUtil;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileInfo;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.view.ContentObject;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.ExplorerAction;

/**
 * Action that opens the OpenAPI definition of a server workflow in the browser.
 *
 */
public class ShowAPIDefinitionAction extends ExplorerAction {

    /** The Id. */
    public static final String ACTION_ID =
            "com.talbetia.explorer.server.actions.ShowAPIDefinition";

    private static final NodeLogger LOGGER =
            NodeLogger.getLogger(ShowAPIDefinitionAction.class);

    /**
     * Supplies the remote file system whose address, REST path and features both run and isEnabled
     * query.
     */
    private final ExplorerServerContentProvider m_serverProvider;

    /**
     * @param viewer the explorer view this action belongs to
     * @param serverProvider the provider that provides the server file store for a selected path in the explorer view
     */
    public ShowAPIDefinitionAction(final ExplorerView viewer, final ExplorerServerContentProvider serverProvider) {
        super(viewer, "Show API definition");
        setImageDescriptor(
            ImageRepository.getImageDescriptor(ImageRepository.SharedImages.ServerShowAPI));
        m_serverProvider = serverProvider;
    }

    /** {@inheritDoc} */
    @Override
    public String getId() {
        return ACTION_ID;
    }

    @Override
    public void run() {

        StringBuilder urlBuilder = new StringBuilder();
        // Opens the API definition in the browser.
        final RemoteFileSystem knimeServerFileSystem = m_serverProvider.getRemoteFileSystem();

        try {
            URI serverAddress = new URI(knimeServerFileSystem.getServerAddress());
            // build URI
            String workflowPath = ((ContentObject) getFirstSelection()).getFileStore().getFullName();
            // isEnabled requires a present REST path. If it is absent, the unchecked
            // IllegalStateException is not caught below.
            String restPath = knimeServerFileSystem.getRESTPath().orElseThrow(() ->
                                           new IllegalStateException("Action is run although no REST path is available"));
            // The five-argument URI constructor percent-encodes characters that are illegal in a
            // path or query, so a workflow named "my flow" appears as my%20flow.
            URI targetUri = new URI(
                    serverAddress.getScheme(),
                    serverAddress.getAuthority(),
                    restPath + "/v4/repository" +workflowPath+ ":openapi",
                    "showInUI=true",
                    null
                    );

                    DesktopUtil.browse(targetUri.toURL());
                } catch (MalformedURLException | URISyntaxException e) {
            LOGGER.error("Invalid URL could not be opened: "
                    + urlBuilder.toString(), e);
        }

    }

    /**
     * Enabled for workflows on servers (other than the public server) that provide a REST path and support
     * OpenAPI definitions.
     *
     * {@inheritDoc}
     */
    @Override
    public boolean isEnabled() {

        // Matching is by substring on the address, so any address containing either host fragment
        // after "://" disables the action.
        String serverAddress = m_serverProvider.getRemoteFileSystem().getServerAddress();
        if(serverAddress.contains("://public-server.talbetia.com") || serverAddress.contains("://publicserver.knime.org")) {
            return false;
        }

        final AbstractExplorerFileStore fStore =
                ((ContentObject)getFirstSelection()).getFileStore();

        AbstractExplorerFileInfo info = fStore.fetchInfo();
        // Any file system other than the server-specific type passes the feature test
        // automatically; only that type is asked about OpenAPI support. All four conditions must
        // hold.
        return m_serverProvider.getRemoteFileSystem().getRESTPath().isPresent() &&
                (!(m_serverProvider.getRemoteFileSystem() instanceof KnimeRemoteFileSystem) || ((KnimeRemoteFileSystem)
                m_serverProvider.getRemoteFileSystem()).getServerFeatures().supportsOpenAPI()) && info.isWorkflow() &&
                !info.isReservedSystemItem();

    }

}
