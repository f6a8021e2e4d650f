package com.talbetia.explorer.server.internal;

import com.talbetia.explorer.server.AbstractServerContentProviderFactory;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.AbstractContentProviderFactory;

/**
 * Implementation for creating new ServerContentProviders for EXAMPLES SERVER.
 */
public class ExplorerExampleServerContentProviderFactory extends AbstractServerContentProviderFactory {
    /** The logger instance. */
    private static final NodeLogger LOGGER = NodeLogger.getLogger(ExplorerExampleServerContentProviderFactory.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public String getID() {
        return "com.talbetia.explorer.server.examples";
    }

    /**
     * @return example server
     */
    @Override
    public String toString() {
        return "KNIME Example Server";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Image getImage() {
        return ImageRepository.getIconImage(ImageRepository.SharedImages.ServerSpaceIcon);
    }

    /**
     * @return false as there should only be one examples server provider
     */
    @Override
    public boolean multipleInstances() {
        return false;
    }

    /**
     * @return EXAMPLES-Mountpoint
     */
    @Override
    public String getDefaultMountID() {
        // The fixed mount ID of the example mount point.
        return "EXAMPLES";
    }

    /**
     * {@inheritDoc} Returns with the hostname of the public example server (taken from a system property or the
     * built-in default).
     */
    @Override
    protected String getDefaultHost() {
        // Delegating keeps the factory and the provider on the same host. The system property is
        // read again on every call.
        return ExampleServerContentProvider.getPublicServerHostName();
    }

    /**
     * {@inheritDoc} Returns with the port number of the public example server (taken from a system property or the
     * built-in default).
     */
    @Override
    protected int getDefaultPort() {
        // Same delegation as the host, so the port here always matches the port in the provider's
        // connection URL.
        return ExampleServerContentProvider.getPublicServerPortNumber();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractContentProvider createContentProvider(final String mountID) {
        try {
            // Any Throwable from construction is logged at debug level and shown in a dialog; the
            // caller then gets null.
            return new ExampleServerContentProvider(this, mountID);
        } catch (Throwable t) {
            LOGGER.debug("Unable to connect to KNIME's public example server: " + t.getMessage(), t);
            MessageDialog.openError(null, "Error Mounting KNIME Example Server",
                "Unable to connect to KNIME's public example server:\n" + t.getMessage());
            return null;
        }
    }

    /**
     * {@inheritDoc} The provided string is ignored.
     */
    @Override
    public AbstractContentProvider createContentProvider(final String mountID, final String content) {
        // Unlike the single-argument variant, nothing is caught here, so construction failures
        // reach the caller. The provider ignores the content.
        return new ExampleServerContentProvider(this, mountID, content);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAdditionalInformationNeeded() {
        // Nothing is asked from the user; host, port and guest credentials all come from
        // ExampleServerContentProvider.
        return false;
    }

    /**
     * {@inheritDoc} The creation of an additional information panel is disabled.
     */
    @Override
    public AbstractContentProviderFactory.AdditionalInformationPanel createAdditionalInformationPanel(
        final Composite parent, final Text mountIDInput) {
        // A null panel matches isAdditionalInformationNeeded returning false.
        return null;
    }
}
