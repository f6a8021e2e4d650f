/*
 * Creates Explorer content providers for KNIME ServerSpace mounts, either interactively through a
 * login dialog that asks for server address and credentials, or from a stored content string when
 * a mount is restored. The default server address comes from a system property, falling back to a
 * local address. It prefills both the login dialog and the additional-information panel used when
 * configuring a mount. Connection failures during interactive creation are logged and shown in an
 * error dialog, and no mount is created.
 */
package com.talbetia.explorer.server.serverspace;

import com.talbetia.explorer.server.AbstractServerContentProviderFactory;
import com.talbetia.explorer.server.ExplorerServerContentProvider;
import com.talbetia.explorer.server.ServerAdditionalInformationPanel;
import com.talbetia.explorer.server.dialogs.ServerLoginDialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.AbstractContentProviderFactory;

/**
 * Factory to create the KNIME ServerSpace content provider.
 *
 */
public class ExplorerServerSpaceContentProviderFactory extends AbstractServerContentProviderFactory {

    private static final NodeLogger LOGGER =
            NodeLogger.getLogger(ExplorerServerSpaceContentProviderFactory.class);

    /**
     * System property whose value, when set, replaces the built-in default server address.
     */
    private static final String SERVER_DEFAULT_ADDRESS_PROP = "com.talbetia.server.server_address";

    /**
     * {@inheritDoc}
     */
    @Override
    public String getID() {
        return "com.talbetia.explorer.server";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "KNIME ServerSpace";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Image getImage() {
        return ImageRepository.getIconImage(ImageRepository.SharedImages.ServerSpaceIcon);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean multipleInstances() {
        // Allows several mounts created by this factory to exist at the same time.
        return true;
    }

    /**
     * Returns the property value whenever it is set, even an empty one; only an unset property
     * falls back to the local address.
     */
    protected String getDefaultHost() {
        String host = System.getProperty(SERVER_DEFAULT_ADDRESS_PROP);
        if (host == null) {
            host = "http://localhost:8080/tomee/ejb";
        }
        return host;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractContentProvider createContentProvider(final String mountID) {
        // Show a dialog to get the server address and user credentials
        final ServerLoginDialog login = new ServerLoginDialog(Display.getCurrent().getActiveShell());
        login.setServerAddress(getDefaultHost());
        login.setUsername(System.getProperty("user.name"));
        login.showPassword(false);
        
        // Any result other than OK, such as cancelling or closing the dialog, makes the method
        // return null, meaning no mount.
        if (login.open() != Dialog.OK) {
            // user aborted the dialog, no mount
            return null;
        }
        
        // Catching Throwable means any failure while creating the provider, errors included, is
        // logged, reported to the user and turned into a null result rather than propagating.
        try {
            return new ExplorerServerContentProvider(this, mountID, login.getServerAddress(), null, 
                    login.getUsername(), login.getPassword(), false);
        } catch (Throwable t) {
            LOGGER.debug("Unable to connect to the KNIME server '" + login.getServerAddress() + "': "
                    + t.getMessage(), t);
            MessageDialog.openError(null, "Error Mounting KNIME Server",
                    "Unable to connect to the KNIME server '" + login.getServerAddress() + "'\n" + t.getMessage());
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractContentProvider createContentProvider(final String mountID, final String content) {
        // An empty stored string selects the mount-ID-only constructor. The content must not be
        // null, since isEmpty would then throw.
        if (content.isEmpty()) {
            return new ExplorerServerContentProvider(this, mountID);
        } else {
            return new ExplorerServerContentProvider(this, mountID, content);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAdditionalInformationNeeded() {
        // Returning true means mounting needs extra input, which is collected through the panel
        // created below.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractContentProviderFactory.AdditionalInformationPanel createAdditionalInformationPanel(
            final Composite parent, final Text mountIDInput) {
        ServerAdditionalInformationPanel panel = new ServerAdditionalInformationPanel(this, parent, mountIDInput);
        panel.setEJBAddress(getDefaultHost());
        panel.setUsername(System.getProperty("user.name"));
        // The password may be left blank in the panel, unlike the interactive path, which always
        // asks through the login dialog.
        panel.setPasswordOptional(true);
        // Presets the REST path next to the EJB address so both endpoints start with defaults.
        panel.setRESTPath("/knime/rest");
        return panel;
    }
}
