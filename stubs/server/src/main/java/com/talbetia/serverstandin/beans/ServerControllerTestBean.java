// Stand-in for the workflow server: its (empty) server controller test bean; not the server's code.
package com.talbetia.serverstandin.beans;

import com.talbetia.enterprise.client.api.servercontrolbean.ServerControllerTestBeanRemote;

import javax.ejb.Remote;
import javax.ejb.Stateless;

/** Answers lookups; the interface has no methods. */
@Stateless
@Remote(ServerControllerTestBeanRemote.class)
public class ServerControllerTestBean implements ServerControllerTestBeanRemote {
}
