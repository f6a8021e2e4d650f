/*
 * Builds content providers for the community server. Interactive mounting opens a login dialog
 * preset with the server address, the local user name and a locked host field. Restoring a stored
 * mount passes the saved content straight to the provider. The address is the host from
 * getDefaultHost, which a system property can override, plus the fixed port from getDefaultPort.
 * The mount panel is preset the same way and proposes COMMUNITY as the mount ID.
 */
package com.talbetia.explorer.server;

import com.talbetia.explorer.server.dialogs.ServerLoginDialog;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.AbstractContentProviderFactory;

/** Factory used to create an instance of an content provider for the community server.
 *
 *
 */
public class ExplorerCommunityContentProviderFactory extends AbstractServerContentProviderFactory {
    /** Logger. */
    private static final NodeLogger LOGGER = NodeLogger.getLogger(ExplorerCommunityContentProviderFactory.class);

    /** Server ID. {@inheritDoc} */
    @Override
    public String getID() {
        return "com.talbetia.explorer.server.community";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "KNIME Community Server";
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
     * Name of the system property read by getDefaultHost; when it is not set, the fixed default
     * host is used instead.
     */
    private static final String COMMSERVER_DEFAULT_ADDRESS_PROP
             = "com.talbetia.server.community_server_address";

    /** {@inheritDoc} */
    @Override
    protected String getDefaultHost() {
        String host = System.getProperty(COMMSERVER_DEFAULT_ADDRESS_PROP);
        if (host == null) {
            host = "community.example";
        }
        return host;
    }

    /**
     * {@inheritDoc}
     * @param mountID {@inheritDoc}
     */
    @Override
    public AbstractContentProvider createContentProvider(final String mountID) {
        // open ServerLoginDialog
        ServerLoginDialog login = new ServerLoginDialog(Display.getCurrent().getActiveShell());
        // A port of zero or less leaves the address as the bare host. Since getDefaultPort returns
        // 8073 here, with no property set the dialog shows community.example:8073.
        if (getDefaultPort() <= 0) {
            login.setServerAddress(getDefaultHost());
        } else {
            login.setServerAddress(getDefaultHost() + ":" + getDefaultPort());
        }
        login.enableHostname(false);
        // Prefills the user name from the JVM user.name property; the host field was disabled just
        // above, so only the credentials can be edited.
        login.setUsername(System.getProperty("user.name"));
        login.showPassword(false);

        // Only OK creates a provider; cancelling falls through to the null return below.
        if (login.open() == Window.OK) {
            // create an ExplorerServerContentProvider
            try {
                // Any Throwable from building the provider is caught, logged at debug level with
                // its stack trace, and shown to the user in an error dialog, after which null is
                // returned.
                return new ExplorerServerContentProvider(
                        this, mountID, login.getServerAddress(),
                        login.getUsername(), login.getPassword(), false);
            } catch (Throwable t) {
                LOGGER.debug("Unable to connect to KNIME's community server: " + t.getMessage(), t);
                MessageDialog.openError(null, "Error Mounting KNIME Community Server",
                        "Unable to connect to KNIME's community server:\n" + t.getMessage());
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     * @param mountID {@inheritDoc}
     * @param content {@inheritDoc}
     */
    @Override
    public AbstractContentProvider createContentProvider(final String mountID, final String content) {
        // Restoring a stored mount needs no dialog; the saved content string is handed to the
        // provider as is.
        return new ExplorerServerContentProvider(this, mountID, content);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAdditionalInformationNeeded() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getDefaultPort() {
        return 8073;
    }

    /**
     * {@inheritDoc}
     * @param parent {@inheritDoc}
     * @param mountIdText {@inheritDoc}
     */
    @Override
    public AbstractContentProviderFactory.AdditionalInformationPanel createAdditionalInformationPanel(
            final Composite parent, final Text mountIdText) {
        ServerAdditionalInformationPanel panel = new ServerAdditionalInformationPanel(this, parent, mountIdText);
        // Same address rule as in the login dialog, so both show the same host and port.
        if (getDefaultPort() <= 0) {
            panel.setHostname(getDefaultHost());
        } else {
            panel.setHostname(getDefaultHost() + ":" + getDefaultPort());
        }
        panel.enableHostname(false);
        panel.setUsername(System.getProperty("user.name"));
        panel.showPassword(false);
        panel.setDefaultMountID("COMMUNITY");
        return panel;
    }
}
