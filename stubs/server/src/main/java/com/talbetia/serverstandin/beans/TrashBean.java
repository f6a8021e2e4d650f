// Stand-in for the workflow server: its recycle bin bean; not the server's code.
package com.talbetia.serverstandin.beans;

import com.talbetia.enterprise.client.api.serveritem.RecycleBinItem;
import com.talbetia.enterprise.client.api.serveritem.ServerItem;
import com.talbetia.enterprise.client.api.serveritem.ServerItemTree;
import com.talbetia.enterprise.client.api.serveritem.WorkflowGroupItem;
import com.talbetia.enterprise.client.api.trashbean.TrashBeanRemote;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.serverstandin.Repository;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ejb.Remote;
import javax.ejb.Stateless;

/** Lists, restores and empties the recycle bin of the calling user. */
@Stateless
@Remote(TrashBeanRemote.class)
public class TrashBean extends BeanSupport implements TrashBeanRemote {

    @Override
    public List<RecycleBinItem> getTrashItems() throws IOException {
        return repo().trash(user()).stream().map(TrashBean::toItem).collect(Collectors.toList());
    }

    static RecycleBinItem toItem(final Repository.Trash t) {
        List<ServerItem> items = t.m_items.stream()
            .map(i -> new ServerItem(i.m_path, RepositoryBean.typeOf(i.m_kind), i.m_owner))
            .collect(Collectors.toList());
        String group = Repository.parent(t.m_path);
        return new RecycleBinItem(UUID.fromString(t.m_id), "/".equals(group) ? "" : group, new Date(t.m_deleted),
            t.m_user, new ServerItemTree(items));
    }

    @Override
    public void deleteTrashItem(final RecycleBinItem item) throws IOException, PermissionException {
        repo().deleteTrash(user(), item.getId().toString());
    }

    @Override
    public void restoreTrashItem(final RecycleBinItem item, final WorkflowGroupItem destination,
        final String targetName) throws IOException, PermissionException {
        String target = null;
        if (destination != null) {
            String group = Repository.normalize(destination.getPath());
            target = ("/".equals(group) ? "" : group) + "/" + targetName;
        }
        repo().restoreTrash(user(), item.getId().toString(), target);
    }
}
