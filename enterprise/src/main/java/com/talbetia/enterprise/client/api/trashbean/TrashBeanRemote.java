package com.talbetia.enterprise.client.api.trashbean;

import com.talbetia.enterprise.client.api.serveritem.RecycleBinItem;
import com.talbetia.enterprise.client.api.serveritem.WorkflowGroupItem;
import com.talbetia.enterprise.utility.PermissionException;

import java.io.IOException;
import java.util.List;

/** Remote bean for the recycle bin. */
public interface TrashBeanRemote {

    /**
     * @return the items in the recycle bin that the user may see
     * @throws IOException if the recycle bin can't be read
     */
    List<RecycleBinItem> getTrashItems() throws IOException;

    /**
     * @param item the item to delete for good
     * @throws IOException if it isn't in the recycle bin
     * @throws PermissionException if the user may not delete it
     */
    void deleteTrashItem(RecycleBinItem item) throws IOException, PermissionException;

    /**
     * @param item the item to restore
     * @param destination the group it is restored into
     * @param targetName its name there
     * @throws IOException if it isn't in the recycle bin or can't be restored
     * @throws PermissionException if the user may not write to the destination
     */
    void restoreTrashItem(RecycleBinItem item, WorkflowGroupItem destination, String targetName)
        throws IOException, PermissionException;
}
