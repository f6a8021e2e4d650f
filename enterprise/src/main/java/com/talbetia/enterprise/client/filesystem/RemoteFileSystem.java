package com.talbetia.enterprise.client.filesystem;

import com.talbetia.enterprise.client.api.ServerFeatures;
import com.talbetia.enterprise.client.api.serveritem.RecycleBinItem;
import com.talbetia.enterprise.client.api.serveritem.WorkflowGroupItem;

import java.util.List;
import java.util.Optional;

import org.eclipse.core.runtime.CoreException;

/** The connection to a server's repository, over remote EJB or over REST. */
public interface RemoteFileSystem {

    /** @return whether the user is logged in */
    boolean isAuthenticated();

    /** @return what the server supports */
    ServerFeatures getServerFeatures();

    /** @return the user, never <code>null</code> */
    String getUser();

    /** @return the address of the server */
    String getServerAddress();

    /** @return the path of the server's REST interface, if it has one */
    Optional<String> getRESTPath();

    /**
     * @return a token for the server's REST interface, if it has one
     * @throws CoreException if the token can't be created
     */
    Optional<String> createJWT() throws CoreException;

    /** Asks the server for changes; on a change the cache is reloaded and the listeners are informed. */
    void updateCacheOnNewContent();

    /**
     * @param listener informed when the cache changes; if it is also an
     *            {@link KnimeRemoteFileSystem.UpdateFailListener}, when an update fails
     */
    void addCacheUpdateListener(KnimeRemoteFileSystem.InfoChangeListener listener);

    /** @param listener the listener to remove */
    void removeCacheUpdateListener(KnimeRemoteFileSystem.InfoChangeListener listener);

    /**
     * @return the items in the recycle bin
     * @throws CoreException if the recycle bin can't be read
     */
    List<RecycleBinItem> getTrashItems() throws CoreException;

    /**
     * @param item the item to delete for good
     * @throws CoreException if it can't be deleted
     */
    void deleteTrashItem(RecycleBinItem item) throws CoreException;

    /**
     * @param item the item to restore
     * @param destination the group it is restored into
     * @param targetName its name there
     * @throws CoreException if it can't be restored
     */
    void restoreTrashItem(RecycleBinItem item, WorkflowGroupItem destination, String targetName)
        throws CoreException;
}
