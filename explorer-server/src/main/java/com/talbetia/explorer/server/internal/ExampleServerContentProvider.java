package com.talbetia.explorer.server.internal;

import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;
import com.talbetia.explorer.server.ExplorerServerContentProvider;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;
import org.knime.core.node.NodeLogger;

/**
 * ContentProvider for EXAMPLES-Mountpoint. Allows users without explicit permissions to access examples offered on
 * public server.
 */
public class ExampleServerContentProvider extends ExplorerServerContentProvider
        implements KnimeRemoteFileSystem.InfoChangeListener {
    /**
     * The system property for the public example server address.
     */
    private static final String EXAMPLESERVER_DEFAULT_ADDRESS_PROP = "com.talbetia.server.example_server_address";

    /**
     * The system property for the public example server port number.
     */
    private static final String EXAMPLESERVER_DEFAULT_PORT_PROP = "com.talbetia.server.example_server_port";

    /**
     * @return hostname for public example server
     */
    public static String getPublicServerHostName() {
        // Only an unset property falls back to the built-in host; an empty value set via the
        // property is used as it is.
        String host = System.getProperty(EXAMPLESERVER_DEFAULT_ADDRESS_PROP);
        if (host == null) {
            host = "demo-server.example";
        }
        return host;
    }

    /**
     * @return port number for public example server
     */
    public static int getPublicServerPortNumber() {
        // Integer.getInteger yields null when the property is unset or not a valid integer, e.g.
        // "abc" gives 80 and "8080" gives 8080.
        Integer port = Integer.getInteger(EXAMPLESERVER_DEFAULT_PORT_PROP);
        // Zero and negative ports also fall back to 80, so the connection URL always carries a
        // positive port.
        if ((port == null) || (port <= 0)) {
            return 80;
        } else {
            return port.intValue();
        }
    }

    /**
     * @return name of guest username
     */
    public static String getPublicServerUserName() {
        return "guest-user";
    }

    /**
     * @return password of guest user
     */
    public static String getPublicServerPassword() {
        return "<GUEST_PASSWORD>";
    }

    /** {@inheritDoc} */
    @Override
    public boolean canHostMetaNodeTemplates() {
        return false;
    }

    /**
     * Constructor for the example server content provider. The storage data is ignored.
     *
     * @param factory the factory object responsible for creating the provider
     * @param mountID the user visible ID of the mount point
     * @param storage the data to be loaded from an external storage source
     */
    public ExampleServerContentProvider(final ExplorerExampleServerContentProviderFactory factory, final String mountID,
        final String storage) {
        // The stored data is dropped, so a restored mount point always connects to the public
        // server as the guest user.
        this(factory, mountID);
    }

    /**
     * Constructor for the example server content provider.
     *
     * @param factory the factory object responsible for creating the provider
     * @param mountID the user visible ID of the mount point
     */
    public ExampleServerContentProvider(final ExplorerExampleServerContentProviderFactory factory,
        final String mountID) {
        // Call the super constructor with the correct properties for connecting
        // to the example server.
        super(factory, mountID, "http://" + getPublicServerHostName() + ":" + getPublicServerPortNumber() + "/tomee/ejb",
            "/com.talbetia.enterprise.server/rest", getPublicServerUserName(), null, true);
    }

    @Override
    public void login() {
        // The provider registers itself as listener on a successful login even when no extra
        // listener is given.
        login(null);
    }

    @Override
    protected String getLoginMessage() {
        return "Double-click to see the examples";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLoginActionMessage() {
        return "Show examples";
    }

    @Override
    public boolean login(final KnimeRemoteFileSystem.InfoChangeListener infoListener) {
        try {
            // The constructor passes null where a password would go, so the guest password is
            // supplied only here at login time.
            if (!loginWithPassword(getPublicServerPassword())) {
                return false;
            }
            // Listeners are registered only after a successful login; a false result leaves
            // nothing registered.
            getKnimeServerFileSystem().addCacheUpdateListener(this);
            if (infoListener != null) {
                getKnimeServerFileSystem().addCacheUpdateListener(infoListener);
            }
            return true;
        } catch (Exception e) {
            // Every exception ends in a logged error, a dialog and a false result, so callers only
            // see the boolean.
            Status status = new Status(IStatus.ERROR, "com.talbetia.explorer.server", e.getMessage());
            NodeLogger.getLogger(ExampleServerContentProvider.class).error(
                "Login to public example server failed:" + e.getMessage(), e);

            // Display.getCurrent() is null off the UI thread, so this error path must run on the
            // UI thread.
            ErrorDialog.openError(Display.getCurrent().getActiveShell(), "Login failed",
                "Could not login on server " + getKnimeServerFileSystem().getServerAddress(), status);
            return false;
        }
    }

    @Override
    public void disconnect() {
        // Unregisters the listener added in login before the superclass tears down the connection.
        getKnimeServerFileSystem().removeCacheUpdateListener(this);
        super.disconnect();
    }

    @Override
    public void dispose() {
        // Same unregistration as in disconnect, since disposal can happen without a prior
        // disconnect.
        getKnimeServerFileSystem().removeCacheUpdateListener(this);
        super.dispose();
    }

    /** {@inheritDoc} */
    @Override
    public void infoChanged(final String fileStoreName) {
        // The file store name is ignored; any info change refreshes the whole provider.
        refresh();
    }

}
