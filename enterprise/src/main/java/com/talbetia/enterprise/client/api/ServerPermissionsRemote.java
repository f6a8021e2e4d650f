package com.talbetia.enterprise.client.api;

/** Remote bean that tells the calling user's server-wide rights. */
public interface ServerPermissionsRemote {

    /** @return whether the calling user is a server administrator */
    boolean isAdmin();
}
