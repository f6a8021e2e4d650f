package com.talbetia.explorer.server;

import org.knime.workbench.explorer.view.AbstractContentProviderFactory;

/**
 * {@link org.knime.workbench.explorer.view.ContentProviderFactory} base class for the KNIME server factory. Subclasses
 * may offer different implementations.
 */
public abstract class AbstractServerContentProviderFactory extends AbstractContentProviderFactory {
    /** {@inheritDoc} */
    @Override
    public abstract String getID();

    /**
     * @return The default host for connecting to the server.
     */
    protected abstract String getDefaultHost();

    /**
     * @return The default port for connecting to the server.
     */
    protected int getDefaultPort() {
        // Returns 0 unless overridden, so a subclass with a fixed server port must override this.
        return 0;
    }
}
