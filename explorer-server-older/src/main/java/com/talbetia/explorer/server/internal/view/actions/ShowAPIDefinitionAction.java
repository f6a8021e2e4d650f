/*
 * Opens the OpenAPI definition of a selected server workflow in the system browser. The URI
 * combines the scheme and authority of the server address, the server's REST path, a v4 repository
 * path made of the workflow's full name plus an :openapi suffix, and the query showInUI=true.
 * isEnabled hides the action for two public server hosts. Otherwise it requires a REST path,
 * OpenAPI support and a workflow as the first selection, so run treats a missing REST path as an
 * illegal state.
 */
package com.talbetia.explorer.server.internal.view.actions;

import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;
import com.talbetia.explorer.server.ExplorerServerContentProvider;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

import org.knime.core.node.NodeLogger;
import org.knime.core.util.DesktopUtil;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.explorer.view.ContentObject;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.ExplorerAction;

public class ShowAPIDefinitionAction extends ExplorerAction {
    /** the id of the action. */
    public static final String ACTION_ID = "com.talbetia.explorer.server.actions.ShowAPIDefinition";

    private static final NodeLogger LOGGER = NodeLogger.getLogger(ShowAPIDefinitionAction.class);


    /**
     * Supplies the remote file system that both isEnabled and run query for the server address,
     * REST path and features.
     */
    private final ExplorerServerContentProvider m_serverProvider;

    /**
     * @param viewer explorer viewver
     * @param serverProvider the content provider with the server space connection
     */
    public ShowAPIDefinitionAction(final ExplorerView viewer, final ExplorerServerContentProvider serverProvider) {
        super(viewer, "Show API definition");
        setImageDescriptor(ImageRepository.getImageDescriptor(ImageRepository.SharedImages.ServerShowAPI));
        m_serverProvider = serverProvider;
    }

    @Override
    public String getId() {
        return ACTION_ID;
    }

    @Override
    public void run() {
        final StringBuilder urlBuilder = new StringBuilder();
        final KnimeRemoteFileSystem knimeServerFileSystem = m_serverProvider.getKnimeServerFileSystem();
        try {
            // Only the scheme and authority of the server address are kept; any path it contains
            // is replaced by the REST path.
            final var serverAddress = new URI(knimeServerFileSystem.getServerAddress());
            final var workflowPath = ((ContentObject)getFirstSelection()).getFileStore().getFullName();
            // A missing REST path throws IllegalStateException, which the catch below does not
            // handle.
            final var restPath = knimeServerFileSystem.getRESTPath().orElseThrow(
                () -> new IllegalStateException("Action is run although no REST path is available"));
            final var targetUri = new URI(serverAddress.getScheme(), serverAddress.getAuthority(),
                restPath + "/v4/repository" + workflowPath + ":openapi", "showInUI=true", null);
            DesktopUtil.browse(targetUri.toURL());
        } catch (MalformedURLException | URISyntaxException e) {
            // An unparsable address is only logged; the user sees no dialog.
            LOGGER.error("Invalid URL could not be opened: " + urlBuilder.toString(), e);
        }
    }

    @Override
    public boolean isEnabled() {
        // The address is matched by substring, so any address containing either public host after
        // a scheme separator is excluded.
        final var serverAddress = m_serverProvider.getKnimeServerFileSystem().getServerAddress();
        // not available for the public servers
        if (serverAddress.contains("://public-hub.example")
                || serverAddress.contains("://public-repo.example")) {
            return false;
        }
        // The && chain short-circuits, so the selected file's info is fetched only when the server
        // has a REST path and supports OpenAPI.
        return m_serverProvider.getKnimeServerFileSystem().getRESTPath().isPresent()
                && m_serverProvider.getKnimeServerFileSystem().getServerFeatures().supportsOpenAPI()
                && ((ContentObject)getFirstSelection()).getFileStore().fetchInfo().isWorkflow();
    }
}
