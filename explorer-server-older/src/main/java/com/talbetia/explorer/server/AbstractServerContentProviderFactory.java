package com.talbetia.explorer.server;

import org.knime.workbench.explorer.view.AbstractContentProviderFactory;

/**
 * Base class for content provider factories of server mount points.
 */
public abstract class AbstractServerContentProviderFactory extends AbstractContentProviderFactory {

    /**
     * @return The ID of this factory
     */
    public abstract String getID();

    /**
     * @return A default host to be displayed on the first page
     */
    protected abstract String getDefaultHost();

    /**
     * @return The default port the server listens on (or 0 for n/a)
     */
    protected int getDefaultPort() {
        // Subclasses without a fixed port keep this 0, meaning no default port applies.
        return 0;
    }

}
