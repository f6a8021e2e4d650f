package com.talbetia.enterprise.client.api.servercontrolbean;

/** Remote bean of the server's control functions; the client looks it up only. */
public interface ServerControllerTestBeanRemote {
}
