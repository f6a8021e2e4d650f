package com.talbetia.explorer.server;

import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;
import org.knime.core.node.NodeLogger;

/** The content provider for the EXAMPLES on the KNIME public server.
 *
 */
public class ExampleServerContentProvider extends ExplorerServerContentProvider implements KnimeRemoteFileSystem.InfoChangeListener {
    // allow overriding default public server config
    private static final String EXAMPLESERVER_DEFAULT_ADDRESS_PROP =
            "com.talbetia.server.example_server_address";
    /**
     * Read through Integer.getInteger, so a value that is not a decimal int counts as unset, just
     * like a missing property.
     */
    private static final String EXAMPLESERVER_DEFAULT_PORT_PROP =
            "com.talbetia.server.example_server_port";

    public static String getPublicServerHostName() {
        // A set but empty property is kept as it is; only a missing property falls back to the
        // built-in host.
        String host = System.getProperty(EXAMPLESERVER_DEFAULT_ADDRESS_PROP);
        if (host == null) {
            host = "publicserver.example";
        }
        return host;
    }
    public static int getPublicServerPortNumber() {
        Integer port = Integer.getInteger(EXAMPLESERVER_DEFAULT_PORT_PROP);
        // Zero and negative ports from the property are ignored, so the result is always a
        // positive port number.
        if (port != null && port > 0) {
            return port;
        } else {
            return 47037;
        }
    }
    public static String getPublicServerUserName() {
        return "guest";
    }
    public static String getPublicServerPassword() {
        return "guest";
    }

    /**
     * {@inheritDoc}
     * @return false
     */
    @Override
    public boolean canHostMetaNodeTemplates() {
        return false;
    }

    /**
     * Create a new content provider for a remote KNIME server instance.
     *
     * @param mountID The ID of the mount point where the remote KNIME server
     *      is attached to.
     * @param factory The provider's factory.
     * @param storage is ignored
     */
    public ExampleServerContentProvider(ExplorerExampleServerContentProviderFactory factory, final String mountID,
        final String storage) {
        this(factory, mountID);
    }

    /**
     * Create a new content provider for a remote KNIME server instance.
     *
     * @param mountID The ID of the mount point where the remote KNIME server
     *      is attached to.
     * @param factory The provider's factory.
     */
    public ExampleServerContentProvider(ExplorerExampleServerContentProviderFactory factory,
        final String mountID) {
        // The address is always "host:port", for example "publicserver.example:47037" when neither
        // property is set. The password is passed as null here and is only supplied later in
        // login().
        super(factory, mountID,
                getPublicServerHostName() +":"+ getPublicServerPortNumber(),
                getPublicServerUserName(), null, true);
    }

    /**
     * Initiates the login to the ExampleServer instance with the guest/guest credentials.
     */
    @Override
    public void login() {
        try {
            // The cache listener is registered only after a successful login, so a failed or
            // refused login leaves nothing to remove later.
            boolean logSuccess = loginWithPassword(getPublicServerPassword());
            if (logSuccess) {
                getKnimeServerFileSystem().addCacheUpdateListener(this);
            }
        } catch (Exception e) {
            // The exception message may be null, and the status and the log line then carry no
            // detail.
            Status status = new Status(IStatus.ERROR, "com.talbetia.explorer.server", e.getMessage());
            NodeLogger.getLogger(ExampleServerContentProvider.class).error("Login to public example server failed:"
                + e.getMessage(), e);
            // Display.getCurrent() is null off the UI thread, so this error path expects login()
            // to be called on the SWT thread.
            ErrorDialog.openError(Display.getCurrent().getActiveShell(), "Login failed",
                "Could not login on server " + getKnimeServerFileSystem().getServerAddress(), status);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void disconnect() {
        // Removing the listener before the superclass disconnects stops refreshes from arriving
        // while the connection is torn down.
        getKnimeServerFileSystem().removeCacheUpdateListener(this);
        super.disconnect();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        // The same unregistration as in disconnect(), so a provider disposed without a disconnect
        // still does not keep receiving cache events.
        getKnimeServerFileSystem().removeCacheUpdateListener(this);
        super.dispose();
    }

    /**
     * Any change reported by the server's cache triggers a full refresh, whatever file name is
     * passed.
     */
    @Override
    public void infoChanged(final String filename) {
        refresh();
    }

 }
