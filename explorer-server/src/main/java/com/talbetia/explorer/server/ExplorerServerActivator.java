package com.talbetia.explorer.server;

import org.apache.cxf.jaxrs.client.spec.ClientBuilderImpl;
import org.apache.cxf.jaxrs.impl.RuntimeDelegateImpl;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the KNIME enterprise plug-in lifecycle.
 */
public class ExplorerServerActivator extends AbstractUIPlugin {

    /** The plugin id of the KNIME enterprise plugin. */
    public static final String PLUGIN_ID = "com.talbetia.explorer.server";

    // The shared instance
    private static ExplorerServerActivator plugin;

    /**
     * The constructor.
     */
    public ExplorerServerActivator() {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void start(final BundleContext context) throws Exception {
        super.start(context);
        // The CXF classes are named through system properties so that JAX-RS lookups inside OSGi
        // find this implementation rather than searching the bundle's class loader.
        initializeJaxRSRuntime();

        // The shared instance is published only after the JAX-RS setup, so getDefault() never
        // returns a plugin whose runtime is still unset.
        plugin = this;
    }

    /** Explicitly set the CXF implementations of the JAX-RS client builder and runtime delegate. */
    private static void initializeJaxRSRuntime() {
        System.setProperty("javax.ws.rs.client.ClientBuilder", ClientBuilderImpl.class.getName());
        System.setProperty("javax.ws.rs.ext.RuntimeDelegate", RuntimeDelegateImpl.class.getName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop(final BundleContext context) throws Exception {
        // Cleared before the superclass stops, so getDefault() returns null from then on.
        plugin = null;
        super.stop(context);
    }

    /**
     * Returns the shared instance.
     *
     * @return the shared instance.
     */
    public static ExplorerServerActivator getDefault() {
        return plugin;
    }
}
