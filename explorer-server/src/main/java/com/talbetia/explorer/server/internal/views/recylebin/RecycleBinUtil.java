package com.talbetia.explorer.server.internal.views.recylebin;

import com.talbetia.enterprise.client.api.serveritem.RecycleBinItem;
import com.talbetia.enterprise.client.api.serveritem.ServerItem;
import com.talbetia.enterprise.client.api.serveritem.ServerItemType;
import com.talbetia.enterprise.client.filesystem.RemoteFileSystem;
import com.talbetia.explorer.server.ExplorerServerContentProvider;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.graphics.Image;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.core.util.ImageRepository.SharedImages;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.osgi.framework.FrameworkUtil;

/**
 * Util class for the RecycleBinView.
 *
 */
public class RecycleBinUtil {

    /** Prevent this Util class from being instanciated. */
    private RecycleBinUtil() {
        // nothing to do
    }

    /**
     * Bundle symbolic name, used as the plugin id on every Status built here and in the delete
     * job.
     */
    public static final String PLUGIN_ID = FrameworkUtil.getBundle(RecycleBinUtil.class).getSymbolicName();
    
    /** register an EC listener for all mounted servers plus to the MountTable for mounting and un-mounting 
     * of servers.
     * @param l the listener to be registered */
    public static void registerConnectionListener(final RecycleBinView l) {
        // Only server content providers get a connection listener; other mounted content is
        // ignored.
        for (AbstractContentProvider contentProvider : ExplorerMountTable.getMountedContent().values()) {
            if (contentProvider instanceof ExplorerServerContentProvider) {
                ExplorerServerContentProvider currentServer = (ExplorerServerContentProvider)contentProvider;
                currentServer.addConnectionChangeListener(l);
            }
        }
        // The mount table listener lets the view react to servers being mounted or unmounted after
        // registration.
        ExplorerMountTable.addPropertyChangeListener(l);
    }
    
    /** unregister an EC listener.
     * @param l the listener to be unregistered */
    public static void unregisterListeners(final RecycleBinView l) {
        for (AbstractContentProvider contentProvider : ExplorerMountTable.getMountedContent().values()) {
            if (contentProvider instanceof ExplorerServerContentProvider) {
                ExplorerServerContentProvider currentServer = (ExplorerServerContentProvider)contentProvider;
                currentServer.removeConnectionChangeListener(l);
                // The file system can be null, so the cache listener is removed only when one
                // exists; registration here never adds it.
                RemoteFileSystem fs = currentServer.getRemoteFileSystem();
                if (fs != null) {
                    fs.removeCacheUpdateListener(l);
                }
            }
        }
        ExplorerMountTable.removePropertyChangeListener(l);
    }
    
    /**
     * returns the status of the server
     * @param server to check
     * @param serverID to check
     * @return OK status or ERROR status with message if a problem was found with the server 
     */
    public static IStatus serverStatus(final ExplorerServerContentProvider server,
                    final String serverID) {
        IStatus status = Status.OK_STATUS;
        // A null server and a different mount id both yield an ERROR status; callers compare
        // against OK_STATUS to decide whether to go on.
        if (server == null) {
            status = new Status(IStatus.ERROR, PLUGIN_ID, "No server connected");
        } else if (!server.getMountID().equals(serverID)) {
            status = new Status(IStatus.ERROR, PLUGIN_ID, "Connected to a different server than before");
        }
        return status;
    }
    
    /** Gets the server item from the deleted item.
     * @param item the deleted item
     * @return the server item that was deleted */
    public static ServerItem getMainItem(final RecycleBinItem item) {
        // Assumes the deleted item has at least one root element and that the first one is a
        // ServerItem.
        return item.getDeletedServerItem().getRootElements().get(0);
    }
    
    /** Gets the image to be used depending on the ServerItemType
     * @param type of item
     * @return the image for this type */
    public static Image imageForType(final ServerItemType type) {
        // Types not listed here give null, so callers must handle a missing image.
        Image image = null;
        if (ServerItemType.Workflow == type) {
            image = ImageRepository.getIconImage(SharedImages.Workflow);
        } else if (ServerItemType.WorkflowGroup == type) {
            image = ImageRepository.getIconImage(SharedImages.WorkflowGroup);
        } else if (ServerItemType.Data == type) {
            image = ImageRepository.getIconImage(SharedImages.File);
        } else if (ServerItemType.WorkflowTemplate == type) {
            image = ImageRepository.getIconImage(SharedImages.MetaNodeTemplate);
        }
        return image;
    }
    

}
