/*
 * Opens the web page of a selected KNIME Hub item and provides the address builder that the
 * copy-URL action also uses. getHubURL derives the address from the mount's server address and the
 * store's controls full name. It turns a name of the form /Users/user/space/path into
 * user/spaces/space/latest/path. run takes the first selected store and offers its address to
 * HubLinkHandlerExtension, opening the desktop browser only when no handler takes it. isEnabled
 * requires exactly one selected, non-reserved workflow, workflow group or component template.
 */
package com.talbetia.explorer.server.internal.view.actions.rest;

import com.talbetia.explorer.server.internal.WorkflowHubContentProvider;
import com.talbetia.explorer.server.rest.RestServerExplorerFileStore;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.cxf.jaxrs.utils.HttpUtils;
import org.knime.core.node.NodeLogger;
import org.knime.core.util.DesktopUtil;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileInfo;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.ExplorerAction;
import org.knime.workbench.explorer.view.dnd.DragAndDropUtils;
import org.knime.workbench.ui.hub.HubLinkHandlerExtension;

/**
 * Open the KNIME Hub item in the browser.
 *
 */
public class OpenInKnimeHubAction extends ExplorerAction {

    private static final String ACTION_ID = "com.talbetia.explorer.server.actions.rest.ShowOnWorkflowHubAction";

    private static final NodeLogger LOGGER = NodeLogger.getLogger(OpenInKnimeHubAction.class);

    /**
     * Path pieces for getHubURL: USERS_PREFIX is only stripped by its length, while the other two
     * are inserted into the built path.
     */
    private static final String USERS_PREFIX = "/Users/";

    private static final String KNIME_SPACES = "/spaces/";

    private static final String LATEST = "/latest/";

    /**
     * Constructor
     *
     * @param parentViewer viewer for the Action
     */
    public OpenInKnimeHubAction(final ExplorerView parentViewer) {
        super(parentViewer, "in KNIME Hub");
    }

    @Override
    public String getId() {
        return ACTION_ID;
    }

    @Override
    public void run() {
        List<AbstractExplorerFileStore> selected = DragAndDropUtils.getExplorerFileStores(getSelection());
        String address = getHubURL(selected.get(0));
        // handleLink returning true means a registered handler consumed the address and no browser
        // is opened.
        if (!HubLinkHandlerExtension.handleLink(address)) {
            try {
                LOGGER.debug("Opening browser with URL: " + address);
                // A malformed address is only logged; the user sees no dialog.
                DesktopUtil.browse(new URL(address));
            } catch (MalformedURLException e) {
                LOGGER.error("Invalid url could not be opened: " + address, e);
            }
        }
    }

    /**
     * Obtain the KNIME Hub URL for the passed file store
     */
    public static String getHubURL(final AbstractExplorerFileStore fileStore) throws IllegalArgumentException {
        AbstractContentProvider contentProvider = fileStore.getContentProvider();
        if (!(contentProvider instanceof WorkflowHubContentProvider)) {
            throw new IllegalArgumentException(
                "Cannot obtain URL for '" + fileStore.getFullName() + "': selected file is not part of "
                    + "KNIME Hub mount point.");
        }
        WorkflowHubContentProvider prov = (WorkflowHubContentProvider)contentProvider;
        String serverAddress = prov.getRemoteFileSystem().getServerAddress();
        // The trailing slash is ensured here because the path appended later never starts with
        // one.
        serverAddress = serverAddress.endsWith("/") ? serverAddress : serverAddress + "/";
        serverAddress = serverAddress.replaceFirst("https://api.", "https://");

        // The cast expects every store of a WorkflowHubContentProvider to be a
        // RestServerExplorerFileStore. Stripping USERS_PREFIX by length expects the name to start
        // with "/Users/".
        String controlName = ((RestServerExplorerFileStore)fileStore).getControlsFullName();
        controlName = controlName.substring(USERS_PREFIX.length());
        int idx = controlName.indexOf('/');
        if (idx < 0) {
            // the user folder itself, no space below it
            idx = controlName.length();
        }
        // Split rest in parts: 0 = empty, 1 = space name, 2 = rest of path
        String[] fileStoreParts = controlName.substring(idx).split("/", 3);

        // Example: "/Users/u1/s1/dir/wf" gives controlName "u1/s1/dir/wf", idx 2, parts ["", "s1",
        // "dir/wf"] and "u1/spaces/s1/latest/dir/wf". "/Users/u1/s1" gives "u1/spaces/s1/latest/",
        // and "/Users/u1" gives parts [""] and "u1/spaces/".
        String fullName =
            controlName.substring(0, idx) // username
                + KNIME_SPACES
                + (fileStoreParts.length > 1 ? fileStoreParts[1] + LATEST : "")
                + (fileStoreParts.length > 2 ? fileStoreParts[2] : ""); // rest of path

        // Only the built path goes through HttpUtils.pathEncode; the server address is prepended
        // as is.
        return serverAddress + HttpUtils.pathEncode(fullName);
    }

    @Override
    public boolean isEnabled() {
        List<AbstractExplorerFileStore> selected = DragAndDropUtils.getExplorerFileStores(getSelection());
        if (selected.size() != 1) {
            return false;
        }
        // Only one item is allowed here because run opens just the first selected store.
        AbstractExplorerFileStore fs = selected.get(0);
        final AbstractExplorerFileInfo fsInfo = fs.fetchInfo();
        // except for reserved system items (otherwise, this would
        // appear opening the folder on the server...
        if (!fsInfo.isReservedSystemItem()
                && (fsInfo.isWorkflow() || fsInfo.isWorkflowGroup() || fsInfo.isComponentTemplate())) {
            return true;
        }
        return false;
    }
}
