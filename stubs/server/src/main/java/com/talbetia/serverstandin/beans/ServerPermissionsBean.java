// Stand-in for the workflow server: its server permissions bean; not the server's code.
package com.talbetia.serverstandin.beans;

import com.talbetia.enterprise.client.api.ServerPermissionsRemote;
import com.talbetia.serverstandin.Users;

import javax.ejb.Remote;
import javax.ejb.Stateless;

/** Tells whether the calling user is an administrator. */
@Stateless
@Remote(ServerPermissionsRemote.class)
public class ServerPermissionsBean extends BeanSupport implements ServerPermissionsRemote {

    @Override
    public boolean isAdmin() {
        return Users.isAdmin(user());
    }
}
