// Stand-in for the workflow server: its snapshot bean; not the server's code.
package com.talbetia.serverstandin.beans;

import com.talbetia.enterprise.client.api.versioning.VersioningBeanRemote;
import com.talbetia.enterprise.utility.PermissionException;

import java.io.IOException;

import javax.ejb.Remote;
import javax.ejb.Stateless;

/** Creates, restores and deletes snapshots; a snapshot's name is its ID. */
@Stateless
@Remote(VersioningBeanRemote.class)
public class VersioningBean extends BeanSupport implements VersioningBeanRemote {

    @Override
    public String createSnapshot(final String path, final String comment) throws IOException, PermissionException {
        return repo().createSnapshot(user(), path, comment).m_id;
    }

    @Override
    public void replaceWithSnapshot(final String path, final String snapshotName) throws IOException,
        PermissionException {
        repo().restoreSnapshot(user(), path, snapshotName);
    }

    @Override
    public void deleteSnapshot(final String path, final String snapshotName) throws IOException,
        PermissionException {
        repo().deleteSnapshot(user(), path, snapshotName);
    }
}
