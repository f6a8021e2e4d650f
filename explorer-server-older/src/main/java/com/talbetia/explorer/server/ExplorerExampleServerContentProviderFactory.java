/*
 * Builds the content provider for the public example server. Host and port are taken from the
 * static getters of ExampleServerContentProvider, so the system-property overrides read there
 * apply here too. No login dialog or extra panel is used: isAdditionalInformationNeeded returns
 * false and createAdditionalInformationPanel returns null.
 */
package com.talbetia.explorer.server;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.AbstractContentProviderFactory;

/** Factory used to create an instance of an
 * {@link org.knime.workbench.explorer.view.AbstractContentProvider} for the examples server.
 *
 *
 */
public class ExplorerExampleServerContentProviderFactory extends AbstractServerContentProviderFactory {
    /** Logger. */
    private static final NodeLogger LOGGER = NodeLogger.getLogger(ExplorerExampleServerContentProviderFactory.class);

    /** Factory ID. {@inheritDoc} */
    @Override
    public String getID() {
        return "com.talbetia.explorer.server.examples";
    }

    /**
     * {@inheritDoc}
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
        return ImageRepository.getImage(ImageRepository.SharedImages.ServerSpaceIcon);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean multipleInstances() {
        return false;
    }


    /**
     * @return the default mount ID
     */
    @Override
    public String getDefaultMountID() {
        return "EXAMPLES";
    }

    /** {@inheritDoc} */
    @Override
    protected String getDefaultHost() {
        // Delegates to the provider's getter, which falls back to a fixed host when its system
        // property is unset.
        return ExampleServerContentProvider.getPublicServerHostName();
    }

    /** {@inheritDoc} */
    @Override
    protected int getDefaultPort() {
        // Delegates as well; a port property that is missing or not positive gives the fixed
        // default port.
        return ExampleServerContentProvider.getPublicServerPortNumber();
    }

    /**
     * {@inheritDoc}
     * @param mountID {@inheritDoc}
     */
    @Override
    public AbstractContentProvider createContentProvider(final String mountID) {
        // create an ExampleServerContentProvider
        try {
            // Any Throwable from the constructor is caught, logged at debug level and shown in an
            // error dialog, and null is returned to the caller instead of a provider.
            return new ExampleServerContentProvider(this, mountID);
        } catch (Throwable t) {
            LOGGER.debug("Unable to connect to KNIME's public example server: " + t.getMessage(), t);
            MessageDialog.openError(null, "Error Mounting KNIME Example Server",
                    "Unable to connect to KNIME's public example server:\n" + t.getMessage());
            return null;
        }
    }

    /**
     * {@inheritDoc}
     * @param mountID {@inheritDoc}
     * @param content {@inheritDoc}
     */
    @Override
    public AbstractContentProvider createContentProvider(final String mountID, final String content) {
        // The three-argument constructor ignores the content string and calls the two-argument
        // one, so a restored mount is built exactly like a new one.
        return new ExampleServerContentProvider(this, mountID, content);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAdditionalInformationNeeded() {
        // False, matching the null panel returned below.
        return false;
    }

    /**
     * {@inheritDoc}
     * @param parent {@inheritDoc}
     * @param mountIdText {@inheritDoc}
     */
    @Override
    public AbstractContentProviderFactory.AdditionalInformationPanel createAdditionalInformationPanel(
            final Composite parent, final Text mountIdText) {
        return null;
    }
}
