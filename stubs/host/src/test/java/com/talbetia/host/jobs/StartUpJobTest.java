// Test of the host example: bundle start-up.
package com.talbetia.host.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.ext.RuntimeDelegate;

import org.apache.cxf.jaxrs.client.spec.ClientBuilderImpl;
import org.apache.cxf.jaxrs.impl.RuntimeDelegateImpl;
import org.junit.jupiter.api.Test;
import org.knime.workbench.osgi.HostFramework;
import org.osgi.framework.FrameworkUtil;

import com.talbetia.explorer.server.ExplorerServerActivator;
import com.talbetia.explorer.server.ExplorerServerContentProvider;
import com.talbetia.host.HostFixture;

/** The activator sets the JAX-RS runtime before it publishes itself, and REST calls then work. */
class StartUpJobTest {

    @Test
    void activatorSetsJaxRsRuntimeBeforeRestCalls() throws Exception {
        HostFixture host = HostFixture.get();
        System.clearProperty("javax.ws.rs.client.ClientBuilder");
        System.clearProperty("javax.ws.rs.ext.RuntimeDelegate");
        ExplorerServerActivator activator = new ExplorerServerActivator();
        activator.start(HostFramework.contextFor(FrameworkUtil.getBundle(ExplorerServerActivator.class)));

        assertSame(activator, ExplorerServerActivator.getDefault());
        assertEquals(ClientBuilderImpl.class.getName(), System.getProperty("javax.ws.rs.client.ClientBuilder"));
        assertEquals(RuntimeDelegateImpl.class.getName(), System.getProperty("javax.ws.rs.ext.RuntimeDelegate"));
        assertEquals(ClientBuilderImpl.class, ClientBuilder.newBuilder().getClass());
        assertEquals(RuntimeDelegateImpl.class, RuntimeDelegate.getInstance().getClass());
        // a REST call of the plug-in against the server stand-in
        assertNotNull(ExplorerServerContentProvider.fetchServerInformation(host.serverAddress() + "/rest")
            .getVersion());
    }
}
