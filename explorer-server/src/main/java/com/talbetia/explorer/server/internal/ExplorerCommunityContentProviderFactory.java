/*
 * Creates content providers for one community server mount, either interactively through a login
 * dialog or from stored content. The default host comes from a system property or a built-in
 * address. Because the default port is -1, no port is appended to that host. The same host string
 * seeds both the login dialog and the additional-information panel used when mounting. The
 * username defaults to the current OS user, and the hostname field is disabled in both places.
 */
package com.talbetia.explorer.server.internal;

import com.talbetia.explorer.server.AbstractServerContentProviderFactory;
import com.talbetia.explorer.server.ExplorerServerContentProvider;
import com.talbetia.explorer.server.ServerAdditionalInformationPanel;
import com.talbetia.explorer.server.dialogs.ServerLoginDialog;

import org.apache.commons.lang.StringUtils;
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

/**
 * Implementation for creating new ContentProviders for general KNIME Community server, with additional login
 * credentials.
 */
public class ExplorerCommunityContentProviderFactory extends AbstractServerContentProviderFactory {
    /** The logger instance. */
    private static final NodeLogger LOGGER = NodeLogger.getLogger(ExplorerCommunityContentProviderFactory.class);

    /**
     * The system property for the community server address.
     */
    private static final String COMMSERVER_DEFAULT_ADDRESS_PROP = "com.talbetia.server.community_server_address";

    /**
     * {@inheritDoc}
     */
    @Override
    public String getID() {
        return "com.talbetia.explorer.server.community";
    }

    /**
     * @return community server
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
        return ImageRepository.getIconImage(ImageRepository.SharedImages.ServerSpaceIcon);
    }

    /**
     * @return false as there should only be one community server provider
     */
    @Override
    public boolean multipleInstances() {
        return false;
    }

    /**
     * @return address of KNIME Community server
     */
    @Override
    protected String getDefaultHost() {
        // System.getProperty returns null only when the property is unset; a property explicitly
        // set to an empty string is used as is.
        String host = System.getProperty(COMMSERVER_DEFAULT_ADDRESS_PROP);
        if (host == null) {
            host = "https://mount-server.example/tomee/ejb";
        }
        return host;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractContentProvider createContentProvider(final String mountID) {
        ServerLoginDialog login = new ServerLoginDialog(Display.getCurrent().getActiveShell());
        // With getDefaultPort returning -1, this branch always applies and gives the bare host. A
        // subclass returning a positive port, for example 8443, would get the host followed by
        // ":8443".
        if (getDefaultPort() <= 0) {
            login.setServerAddress(getDefaultHost());
        } else {
            login.setServerAddress(getDefaultHost() + ":" + getDefaultPort());
        }
        login.enableHostname(false);
        login.setUsername(System.getProperty("user.name"));
        login.showPassword(false);

        // Cancelling the dialog skips construction and falls through to return null.
        if (login.open() == Window.OK) {
            try {
                // The rest path argument is null here. Any Throwable from the constructor is
                // logged at debug level and shown in an error dialog, and null is returned, the
                // same result as a cancelled dialog.
                return new ExplorerServerContentProvider(this, mountID, login.getServerAddress(), null,
                    login.getUsername(), login.getPassword(), false);
            } catch (Throwable t) {
                LOGGER.debug("Unable to connect to KNIME's community server: " + t.getMessage(), t);
                MessageDialog.openError(null, "Error Mounting KNIME Community Server",
                    "Unable to connect to KNIME's community server:\n" + t.getMessage());
                return null;
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractContentProvider createContentProvider(final String mountID, final String content) {
        // StringUtils.isEmpty treats both null and "" as empty, so either case uses the
        // two-argument constructor; any other content is passed on for restoring.
        if (StringUtils.isEmpty(content)) {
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
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getDefaultPort() {
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractContentProviderFactory.AdditionalInformationPanel createAdditionalInformationPanel(
        final Composite parent, final Text mountIDInput) {
        ServerAdditionalInformationPanel panel = new ServerAdditionalInformationPanel(this, parent, mountIDInput);
        // This applies the same host-and-port rule as createContentProvider(String), so the panel
        // and the login dialog show the same address.
        if (getDefaultPort() <= 0) {
            panel.setEJBAddress(getDefaultHost());
        } else {
            panel.setEJBAddress(getDefaultHost() + ":" + getDefaultPort());
        }
        panel.enableHostname(false);
        panel.setUsername(System.getProperty("user.name"));
        panel.showPassword(false);
        panel.setDefaultMountID("COMMUNITY");
        return panel;
    }
}
