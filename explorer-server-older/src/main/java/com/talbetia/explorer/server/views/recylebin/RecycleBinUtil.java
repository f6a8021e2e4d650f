package com.talbetia.explorer.server.views.recylebin;

import com.talbetia.enterprise.client.api.serveritem.RecycleBinItem;
import com.talbetia.enterprise.client.api.serveritem.ServerItem;
import com.talbetia.enterprise.client.api.serveritem.ServerItemType;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;
import com.talbetia.explorer.server.ExplorerServerContentProvider;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.graphics.Image;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.osgi.framework.FrameworkUtil;

/**
 * Utility class for the <code>RecycleBinView</code>.
 *
 */
public class RecycleBinUtil {
    /**
     * Symbolic name of this plugin.
     */
    public static final String PLUGIN_ID = FrameworkUtil.getBundle(RecycleBinUtil.class).getSymbolicName();

    private RecycleBinUtil() {
        // hidden constructor of util class
    }

    /**
     * Registers the specified listener for connection changes of all mounted
     * <code>ExplorerServerContentProvider</code>s and for property changes of
     * the mount table.
     *
     * @see com.talbetia.explorer.server.ExplorerServerContentProvider#addConnectionChangeListener(PropertyChangeListener)
     * @see org.knime.workbench.explorer.ExplorerMountTable#addPropertyChangeListener(
     *         PropertyChangeListener)
     */
    public static void registerConnectionListener(final RecycleBinView listener) {
        // Listeners are added only to servers mounted at this moment. Later mounts are reported
        // through the mount table property listener.
        for (AbstractContentProvider contentProvider : ExplorerMountTable.getMountedContent().values()) {
            if (contentProvider instanceof ExplorerServerContentProvider) {
                ExplorerServerContentProvider currentServer = (ExplorerServerContentProvider)contentProvider;
                currentServer.addConnectionChangeListener(listener);
            }
        }
        ExplorerMountTable.addPropertyChangeListener(listener);
    }

    /**
     * Unregisters the specified <code>RecycleBinView</code> from all possible
     * listeners it may have registered when active last time.
     *
     * @see #registerConnectionListener(RecycleBinView)
     */
    public static void unregisterListeners(final RecycleBinView listener) {
        for (AbstractContentProvider contentProvider : ExplorerMountTable.getMountedContent().values()) {
            if (contentProvider instanceof ExplorerServerContentProvider) {
                ExplorerServerContentProvider currentServer = (ExplorerServerContentProvider)contentProvider;
                currentServer.removeConnectionChangeListener(listener);
                // The cache update listener is removed here but never added in
                // registerConnectionListener. A file system that is still null is skipped.
                KnimeRemoteFileSystem fileSystem = currentServer.getKnimeServerFileSystem();
                if (fileSystem != null) {
                    fileSystem.removeCacheUpdateListener(listener);
                }
            }
        }
        ExplorerMountTable.removePropertyChangeListener(listener);
    }

    /**
     * Finds the server from the mount table that is authenticated.
     * @return The authenticated server or <code>null</code> if there is none.
     */
    public static ExplorerServerContentProvider findServer() {
        ExplorerServerContentProvider server = null;
        // The first authenticated server in the mount table's iteration order wins, even if
        // several servers are authenticated.
        for (AbstractContentProvider contentProvider : ExplorerMountTable.getMountedContent().values()) {
            if (!(contentProvider instanceof ExplorerServerContentProvider)) {
                continue;
            }
            ExplorerServerContentProvider currentServer = (ExplorerServerContentProvider)contentProvider;
            // A server whose file system is still null is skipped.
            KnimeRemoteFileSystem fileSystem = currentServer.getKnimeServerFileSystem();
            if (fileSystem != null && fileSystem.isAuthenticated()) {
                server = currentServer;
                break;
            }
        }
        return server;
    }

    /**
     * Retrieves the status of the server by comparing the specified server's ID
     * with the given expectedServerID. If the server is <code>null</code> or
     * the IDs differ, an error status is returned.
     *
     * @param server
     *            The server to query the status.
     * @param expectedServerID
     *            The expected ID of the server (which was used at the last
     *            refresh for the presented list).
     * @return The status of the server.
     */
    public static IStatus serverStatus(final ExplorerServerContentProvider server, final String expectedServerID) {
        IStatus status = Status.OK_STATUS;
        if (server == null) {
            status = new Status(IStatus.ERROR, PLUGIN_ID, "No server connected");
        } else if (!server.getMountID().equals(expectedServerID)) {
            status = new Status(IStatus.ERROR, PLUGIN_ID, "Connected to a different server than before");
        }
        return status;
    }

    /**
     * Returns the main <code>ServerItem</code> for the specified
     * <code>RecycleBinItem</code> displayed in this viewer.
     * @param item
     *            The <code>RecycleBinItem</code> to query its main
     *            <code>ServerItem</code>.
     * @return The main <code>ServerItem</code> that is deleted.
     */
    public static ServerItem getMainItem(final RecycleBinItem item) {
        // The first root element is treated as the deleted item. An item without root elements
        // throws IndexOutOfBoundsException.
        return item.getDeletedServerItem().getRootElements().get(0);
    }

    /**
     * Retrieves an <code>Image</code> with the intend of displaying the type of
     * the <code>ServerItemType</code>.
     * @param type
     *            The type where an according <code>Image</code> is requested.
     * @return The <code>Image</code> for the specified type or <code>null</code>
     *            if no <code>Image</code> was defined for the specified type.
     */
    public static Image imageForType(final ServerItemType type) {
        Image image = null;
        // Types are compared by identity, so any type not listed, and also null, yields no image.
        if (ServerItemType.Workflow == type) {
            image = ImageRepository.getImage(ImageRepository.SharedImages.Workflow);
        } else if (ServerItemType.WorkflowGroup == type) {
            image = ImageRepository.getImage(ImageRepository.SharedImages.WorkflowGroup);
        } else if (ServerItemType.Data == type) {
            image = ImageRepository.getImage(ImageRepository.SharedImages.File);
        } else if (ServerItemType.WorkflowTemplate == type) {
            image = ImageRepository.getImage(ImageRepository.SharedImages.MetaNodeTemplate);
        }
        return image;
    }
}
