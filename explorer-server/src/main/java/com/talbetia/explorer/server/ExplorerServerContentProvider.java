package com.talbetia.explorer.server;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.poolbean.JobInfo;
import com.talbetia.enterprise.client.api.scheduled.RepeatingJobSchedule;
import com.talbetia.enterprise.client.api.serveritem.ScheduledItem;
import com.talbetia.enterprise.client.filesystem.FileSystemCoreException;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileStore;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem.InfoChangeListener;
import com.talbetia.enterprise.client.filesystem.RemoteFileSystem;
import com.talbetia.enterprise.client.rest.HubContent;
import com.talbetia.enterprise.client.rest.RestServerContent;
import com.talbetia.enterprise.server.rest.api.Util;
import com.talbetia.enterprise.server.rest.api.ent.OAuthAuthenticationInformation;
import com.talbetia.enterprise.server.rest.api.ent.ServerInformation;
import com.talbetia.enterprise.server.rest.client.auth.InvalidServerConfigurationException;
import com.talbetia.enterprise.server.rest.providers.json.MasonDeserializer;
import com.talbetia.enterprise.utility.KnimeServerConstants.AuthenticationType;
import com.talbetia.enterprise.utility.QueryUtils;
import com.talbetia.enterprise.utility.WorkflowState;
import com.talbetia.explorer.server.dialogs.EJBConnectionWarningDialog;
import com.talbetia.explorer.server.dialogs.ServerLoginDialog;
import com.talbetia.explorer.server.hub.HubExplorerFileStore;
import com.talbetia.explorer.server.internal.UpdateManager;
import com.talbetia.explorer.server.internal.dialogs.DialogWithDetails;
import com.talbetia.explorer.server.internal.dialogs.ServerDeletionConfirmation;
import com.talbetia.explorer.server.internal.view.actions.CreateSnapshotAction;
import com.talbetia.explorer.server.internal.view.actions.ExplorerServerLoginAction;
import com.talbetia.explorer.server.internal.view.actions.ExplorerServerLogoutAction;
import com.talbetia.explorer.server.internal.view.actions.OpenInWebPortalAction;
import com.talbetia.explorer.server.internal.view.actions.OpenMetaInfoAction;
import com.talbetia.explorer.server.internal.view.actions.PermissionsGroupAction;
import com.talbetia.explorer.server.internal.view.actions.SaveFlowInMemAction;
import com.talbetia.explorer.server.internal.view.actions.ServerCancelExecutionAction;
import com.talbetia.explorer.server.internal.view.actions.ServerExecuteAction;
import com.talbetia.explorer.server.internal.view.actions.ServerShowNodeMsgAction;
import com.talbetia.explorer.server.internal.view.actions.ShowAPIDefinitionAction;
import com.talbetia.explorer.server.internal.view.actions.ShowScheduleInfoAction;
import com.talbetia.explorer.server.internal.view.actions.ShowServerHistoryViewAction;
import com.talbetia.explorer.server.internal.view.actions.TmpTemplateUpload;
import com.talbetia.explorer.server.internal.view.actions.WorkflowUpload;
import com.talbetia.explorer.server.internal.view.actions.jobworkflow.JobWorkflowProvider;
import com.talbetia.explorer.server.internal.view.actions.jobworkflow.OpenJobWorkflowAction;
import com.talbetia.explorer.server.internal.view.actions.jobworkflow.ViewJobWorkflowAction;
import com.talbetia.explorer.server.internal.view.actions.rest.EditPropertyAction;
import com.talbetia.explorer.server.internal.view.actions.rest.ResetWorkflowAction;
import com.talbetia.explorer.server.internal.view.actions.rest.RestServerExecuteAction;
import com.talbetia.explorer.server.internal.view.actions.rest.RestShowScheduleInfoAction;
import com.talbetia.explorer.server.internal.view.actions.rest.ShowErrorMessageAction;
import com.talbetia.explorer.server.rest.CredentialsAuthenticator;
import com.talbetia.explorer.server.rest.ExampleServerAuthenticator;
import com.talbetia.explorer.server.rest.OAuthAuthenticator;
import com.talbetia.explorer.server.rest.OAuthLoginDialog;
import com.talbetia.explorer.server.rest.RestServerExplorerFileStore;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.transport.http.HTTPConduit;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.provider.FileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.knime.core.node.NodeLogger;
import org.knime.core.util.FileUtil;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.core.util.ImageRepository.ImgDecorator;
import org.knime.workbench.core.util.ImageRepository.SharedImages;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileInfo;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.LocalExplorerFileStore;
import org.knime.workbench.explorer.filesystem.MessageFileStore;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileInfo;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;
import org.knime.workbench.explorer.filesystem.TmpLocalExplorerFile;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.DeletionConfirmationResult;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.AbstractCopyMoveAction;
import org.knime.workbench.explorer.view.actions.ExplorerAction;
import org.knime.workbench.explorer.view.actions.GlobalCopyAction;
import org.knime.workbench.explorer.view.actions.GlobalMoveAction;
import org.knime.workbench.explorer.view.actions.imports.WorkflowImportAction;
import org.knime.workbench.explorer.view.dnd.DragAndDropUtils;
import org.knime.workbench.explorer.view.preferences.MountSettings;
import org.osgi.service.prefs.Preferences;

/**
 * The KNIME Server content provider on content in the KNIME Server Repository on a KNIME Server.
 */
@SuppressWarnings("restriction")
public class ExplorerServerContentProvider extends AbstractContentProvider {

    /** The default REST path of a KNIME Server:
     *  {@value}. **/
    public static final String DEFAULT_REST_PATH = "/com.talbetia.enterprise.server/rest";

    private static final String DEL_PERM_SYS_PROP = "com.talbetia.explorer.server.del_permanently_default";

    /** The path below the REST address of the API version used. */
    private static final String REST_VERSION_PATH = "/v4";

    /** Connection and read timeout when reading the server information, in milliseconds. */
    private static final int CONNECTION_TIMEOUT = 10_000;

    private static final String IGNORE_EJB_WARNING_PREF_KEY = "ignoreEJBWarning";

    /** Listener to react on connection and disconnection of the server. */
    public static interface ConnectionChangeListener {

        /** Called when a certain provider connects or disconnects.
         * @param provider The provider with changed status
         * @param status The new status.
         */
        void connectionChanged(ExplorerServerContentProvider provider, ConnectionStatus status);

    }

    /** Enumeration to describe the connection status.
     * @see ConnectionChangeListener */
    public static enum ConnectionStatus {
        /** The server has been connected. */
        CONNECTED,
        /** The server has been disconnected. */
        DISCONNECTED};


    private static final NodeLogger LOGGER = NodeLogger.getLogger(ExplorerServerContentProvider.class);

    /** The current client instance. */
    private final AtomicReference<KnimeRemoteFileSystem> m_remoteFileSystem;

    private boolean m_isRO;

    private String m_restPath;

    /** The connectionChangeListeners. */
    private CopyOnWriteArraySet<ConnectionChangeListener> m_connectionChangeListeners;

    private ConnectionStatus m_connectionStatus;

    /** The content of a REST mount (null for an EJB mount). */
    private final AtomicReference<RestServerContent> m_restContent = new AtomicReference<>(null);

    /** Whether the server is reached over REST (or over EJB). */
    private boolean m_useRest;

    /** How the user signs in. */
    private AuthenticationType m_authType = AuthenticationType.Credentials;

    /** The repository path shown as the root of a REST mount ("/" for the whole repository). */
    protected String m_mountPointRoot;

    /** The server information of an EJB mount, fetched once over REST. */
    private ServerInformation m_serverInformation;

    /**
     * @param factory
     * @param mountID
     * @param ejbAddress
     * @param restPath
     * @param user
     * @param password
     * @param readOnlyServer
     */
    public ExplorerServerContentProvider(final AbstractServerContentProviderFactory factory, final String mountID,
            final String ejbAddress, final String restPath,
            final String user, final String password, final boolean readOnlyServer) {
        super(factory, mountID);
        m_remoteFileSystem = new AtomicReference<>(null);
        m_isRO = false;
        m_connectionChangeListeners = new CopyOnWriteArraySet<ConnectionChangeListener>();
        m_connectionStatus = ConnectionStatus.DISCONNECTED;
        init(ejbAddress, restPath, user, password, readOnlyServer);
    }

    /** Initialize this provider.
     * @param ejbAddress the server address
     * @param restPath the REST path
     * @param user the user
     * @param password the password, may be null or empty
     * @param readOnlyServer enable R/O mode?
     */
    private void init(final String ejbAddress, final String restPath, final String user, final String password,
            final boolean readOnlyServer) {
        KnimeRemoteFileSystem fSystem = new KnimeRemoteFileSystem();
        fSystem.setRemoteLocation(ejbAddress, user);
        // A null or empty password leaves the file system unauthenticated; the user must then log
        // in through the dialog.
        if ((password != null) && (!password.isEmpty())) {
            fSystem.setPassword(password, new NullProgressMonitor());
        }
        m_restPath = restPath;
        // The file system is published only after address, user and password are set, so readers
        // of the reference never see a partly set up instance.
        m_remoteFileSystem.set(fSystem);
        m_isRO = readOnlyServer;
    }

    /** Creates a provider for a server reached over EJB or over REST.
     * @param factory the factory
     * @param mountID the mount ID
     * @param serverAddress the server address (for REST only its scheme, host and port are used)
     * @param restPath the REST path, may be null
     * @param user the user
     * @param password the password, may be null or empty
     * @param readOnlyServer enable R/O mode?
     * @param useRest whether the server is reached over REST
     * @param mountPointRoot the repository path shown as root of a REST mount, may be null or empty for the
     *            whole repository
     * @param authType how the user signs in
     */
    public ExplorerServerContentProvider(final AbstractServerContentProviderFactory factory, final String mountID,
            final String serverAddress, final String restPath, final String user, final String password,
            final boolean readOnlyServer, final boolean useRest, final String mountPointRoot,
            final AuthenticationType authType) {
        super(factory, mountID);
        m_remoteFileSystem = new AtomicReference<>(null);
        m_isRO = false;
        m_connectionChangeListeners = new CopyOnWriteArraySet<ConnectionChangeListener>();
        m_connectionStatus = ConnectionStatus.DISCONNECTED;
        m_useRest = useRest;
        m_mountPointRoot = mountPointRoot;
        if (authType != null) {
            m_authType = authType;
        }
        if (useRest) {
            initRest(serverAddress, restPath, user, password, readOnlyServer);
        } else {
            init(serverAddress, restPath, user, password, readOnlyServer);
        }
    }

    /** Creates a provider on an existing REST content.
     * @param factory the factory
     * @param mountID the mount ID
     * @param restContent the content of the server
     * @param readOnlyServer enable R/O mode?
     * @param authType how the user signs in
     */
    protected ExplorerServerContentProvider(final AbstractServerContentProviderFactory factory, final String mountID,
            final RestServerContent restContent, final boolean readOnlyServer, final AuthenticationType authType) {
        super(factory, mountID);
        m_remoteFileSystem = new AtomicReference<>(null);
        m_connectionChangeListeners = new CopyOnWriteArraySet<ConnectionChangeListener>();
        m_connectionStatus = ConnectionStatus.DISCONNECTED;
        m_useRest = true;
        m_authType = authType;
        m_isRO = readOnlyServer;
        m_mountPointRoot = restContent.getMountPointRoot();
        m_restPath = restContent.getRESTPath().orElse(null);
        m_restContent.set(restContent);
        setMountPointRoot();
    }

    /** Initialize this provider for REST.
     * @param serverAddress the server address
     * @param restPath the REST path, may be null
     * @param user the user
     * @param password the password, may be null or empty
     * @param readOnlyServer enable R/O mode?
     */
    private void initRest(final String serverAddress, final String restPath, final String user,
            final String password, final boolean readOnlyServer) {
        m_restPath = StringUtils.isEmpty(restPath) ? DEFAULT_REST_PATH : restPath;
        String address = getBaseAddress(serverAddress);
        OAuthAuthenticator authenticator = (m_authType == AuthenticationType.OAuth)
            ? new OAuthAuthenticator(address, m_restPath, this)
            : new CredentialsAuthenticator(address, m_restPath, this, user);
        m_restContent.set(createRestContent(address, m_restPath, (user == null) ? "" : user,
            StringUtils.isEmpty(m_mountPointRoot) ? "/" : m_mountPointRoot, authenticator));
        // as for EJB, a given password signs in at once; without one the user logs in through the dialog
        if ((authenticator instanceof CredentialsAuthenticator) && !StringUtils.isEmpty(password)) {
            ((CredentialsAuthenticator)authenticator).login(password);
        }
        m_isRO = readOnlyServer;
        setMountPointRoot();
    }

    /** Creates the content of a REST mount.
     * @param serverAddress the server's scheme, host and port
     * @param restPath the REST path
     * @param user the user, may be empty
     * @param mountPointRoot the repository path shown as root
     * @param authenticator signs the requests
     * @return the new content
     */
    protected RestServerContent createRestContent(final String serverAddress, final String restPath,
            final String user, final String mountPointRoot, final OAuthAuthenticator authenticator) {
        return new RestServerContent(serverAddress, restPath, user, mountPointRoot, authenticator);
    }

    /** @return scheme, host and port of the address (the address itself if it can't be parsed) */
    private static String getBaseAddress(final String address) {
        try {
            URI uri = new URI(address);
            if (uri.getScheme() == null || uri.getHost() == null) {
                return address;
            }
            return new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), null, null, null).toString();
        } catch (URISyntaxException e) {
            return address;
        }
    }

    /** @return the fileSystem */
    public KnimeRemoteFileSystem getKnimeServerFileSystem() {
        return m_remoteFileSystem.get();
    }

    /** Instantiates a new knime server content provider from the string representation returned
     * by this provider's {@link #saveState()} method.
     *
     * @param factory the factory this provider should use for creating a string representation
     * @param mountID the ID this provider should use to create unique Paths that can be resolved
     *            through methods like {@link AbstractExplorerFileStore#getContentProvider()}
     * @param storage the string representation to use to initialise this provider's content with
     */
    public ExplorerServerContentProvider(final AbstractServerContentProviderFactory factory, final String mountID,
            final String storage) {
        super(factory, mountID);
        m_remoteFileSystem = new AtomicReference<KnimeRemoteFileSystem>(null);
        m_isRO = false;
        m_connectionChangeListeners = new CopyOnWriteArraySet<ConnectionChangeListener>();
        m_connectionStatus = ConnectionStatus.DISCONNECTED;
        // The password is never part of the storage string, so a provider restored from it always
        // starts unauthenticated.
        String[] elements = StringUtils.isEmpty(storage) ? new String[0] : storage.split(";");
        if ((elements.length >= 6) && Boolean.parseBoolean(elements[4])) {
            m_useRest = true;
            m_authType = AuthenticationType.valueOf(elements[5]);
            initRest(getServerAddressFromStorageString(storage), getRESTPathFromStorageString(storage),
                getUserFromStorageString(storage), null, getROFromStorageString(storage));
            return;
        }
        init(getServerAddressFromStorageString(storage), getRESTPathFromStorageString(storage),
                getUserFromStorageString(storage), null, getROFromStorageString(storage));
    }

    /** Creates a provider without a remote file system.
     * @param factory0 the factory instance
     * @param mountID0 the mount ID
     */
    public ExplorerServerContentProvider(final AbstractServerContentProviderFactory factory0, final String mountID0) {
        super(factory0, mountID0);
        m_remoteFileSystem = new AtomicReference<KnimeRemoteFileSystem>(null);
        m_isRO = false;
        m_connectionChangeListeners = new CopyOnWriteArraySet<ConnectionChangeListener>();
        m_connectionStatus = ConnectionStatus.DISCONNECTED;
    }

    /**
     * @return the state as "address;user;readOnly;restPath", or the empty string if no server address is set
     */
    public String saveState() {
        RemoteFileSystem fSystem = getRemoteFileSystem();
        // An empty string means no server is set; the address parser then falls back to the
        // factory's default host.
        if (fSystem == null || StringUtils.isEmpty(fSystem.getServerAddress())) {
            return "";
        } else {
            return fSystem.getServerAddress() + ";"
                    + ((fSystem.getUser() == null) ? "" : fSystem.getUser())
                    + ";" + m_isRO + ";"
                    + ((m_restPath == null) ? "" : m_restPath)
                    + (m_useRest ? (";true;" + m_authType.name()) : "");
        }
    }

    /** The server adress from the storage string. Parsers the storage string.
     *
     * @param str a string previously returned by {@link #saveState() }
     * @return the adress or the factory's default host
     */
    protected String getServerAddressFromStorageString(final String str) {
        if ((str == null) || str.isEmpty()) {
            return (((AbstractServerContentProviderFactory) getFactory())).getDefaultHost();
        }
        String[] elements;
        elements = str.split(";");
        // An empty first field, as in ";bob;false;/rest", also falls back to the default host.
        if ((elements[0] == null) || elements[0].isEmpty()) {
            return (((AbstractServerContentProviderFactory) getFactory())).getDefaultHost();
        } else {
            return elements[0];
        }
    }

    /** The user from the storage string. Parsers the storage string.
    *
    * @param str a string previously returned by {@link #saveState() }
    * @return the user or the empty string
    */
   protected String getUserFromStorageString(final String str) {
       if ((str == null) || str.isEmpty()) {
           return "";
       }
       String[] elements;
       elements = str.split(";");
       if ((elements.length < 2) || (elements[1] == null) || elements[1].isEmpty()) {
           return "";
       } else {
           return elements[1];
       }
   }

   /** The status of the R/O flag from the storage string. Parsers the storage string.
    *
    * @param str a string previously returned by {@link #saveState() }
    * @return the status of the R/O flag from the storage string - default is <code>false</code>
    */
  protected boolean getROFromStorageString(final String str) {
      if ((str == null) || str.isEmpty()) {
          return false;
      }
      String[] elements;
      elements = str.split(";");
      if (elements.length < 3) {
          return false;
      } else {
          // Boolean.parseBoolean is true only for "true", ignoring case; any other text, including
          // a malformed field, reads as false.
          return Boolean.parseBoolean(elements[2]);
      }
  }

  /**
  *
  * @param str a string previously returned by {@link #saveState() }
  * @return the REST path or null
  */
  private String getRESTPathFromStorageString(final String str) {
      if (StringUtils.isEmpty(str)) {
          return null;
      }
      String[] elements = str.split(";");
      // The REST path is optional because older or partial storage strings may have fewer than
      // four fields; in that case null is returned and login may fill it in from the server.
      return ((elements.length >= 4) ? elements[3] : null);
  }


    /**
     * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
     */
    /** {@inheritDoc} */
    @Override
    public AbstractExplorerFileStore[] getElements(final Object inputElement) {
        return getChildren(inputElement);
    }

    /**
     * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object,
     *      java.lang.Object)
     */
    /** {@inheritDoc} */
    @Override
    public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
        // Ignore
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractExplorerFileStore[] getChildren(final Object parentElement) {
        // Non-store elements are logged as coding errors; note that a null element would throw
        // when its class is read in the log message.
        if (!(parentElement instanceof AbstractExplorerFileStore)) {
            LOGGER.coding("Unexpected object in tree view! (Should be ExplorerFileStore!) "
                    + parentElement + " of type " + parentElement.getClass().getCanonicalName());
            return NO_CHILD;
        }
        // Store types from other providers, such as message stores, never have children in this
        // tree.
        if (!(parentElement instanceof ServerExplorerFileStore)
                && !(parentElement instanceof RestServerExplorerFileStore)) {
            return NO_CHILD;
        }

        RemoteFileSystem fSystem = getRemoteFileSystem();
        if ((fSystem == null) || !fSystem.isAuthenticated()) {
            // When not logged in the tree shows a single cached message node in place of children.
            return getNotLoggedInMessageFileStore();
        }

        // While the server is still initialising, a busy placeholder node is returned so the tree
        // does not show an empty folder.
        if ((fSystem instanceof KnimeRemoteFileSystem) && ((KnimeRemoteFileSystem)fSystem).waitingForServerInit()) {
            return new AbstractExplorerFileStore[] {
                    new MessageFileStore(getMountID(), "Waiting...", ImageRepository.getIconImage(
                            ImageRepository.SharedImages.Busy))};
        }

        AbstractExplorerFileStore parent = ((AbstractExplorerFileStore) parentElement);
        @SuppressWarnings("null")
        AbstractExplorerFileStore[] stores = null;
        try {
            List<AbstractExplorerFileStore> children = new ArrayList<AbstractExplorerFileStore>();
            // childStores(EFS.NONE, null) fetches the children from the remote file system; a
            // CoreException turns the whole listing into no children, not a partial list.
            for (IFileStore child : parent.childStores(EFS.NONE, null)) {
                // snapshots are not shown in the tree
                if (child instanceof RemoteExplorerFileStore) {
                    // Remote snapshots are filtered out here, so snapshot entries never appear as
                    // tree nodes.
                    if (!((RemoteExplorerFileStore) child).fetchInfo().isSnapshot()) {
                        children.add((AbstractExplorerFileStore) child);
                    }
                }  else if (child instanceof AbstractExplorerFileStore)  {
                    children.add((AbstractExplorerFileStore) child);
                }
            }
            stores = children.toArray(new AbstractExplorerFileStore[children.size()]);
        } catch (CoreException ce) {
            stores = NO_CHILD;
        }
        return stores;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractExplorerFileStore getParent(final Object element) {
        if (!(element instanceof AbstractExplorerFileStore)) {
            LOGGER.coding("Unexpected object in tree view! (Should be ExplorerFileStore! "
                    + element + " of type " + element.getClass().getCanonicalName());
            return null;
        }
        if (element instanceof RestServerExplorerFileStore) {
            return ((RestServerExplorerFileStore)element).getParent();
        }
        if (!(element instanceof ServerExplorerFileStore)) {
            return null;
        }
        return ((ServerExplorerFileStore) element).getParent();
    }


    /**
     * {@inheritDoc}
     */
    public boolean hasChildren(final Object element) {
        //TODO -- should be cheaper !
        if (getChildren(element).length > 0) {
            return true;
        }
        return false;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Image getImage(final Object element) {
        if (!(element instanceof AbstractExplorerFileStore)) {
            LOGGER.coding("Unexpected object in tree view! (Should be ExplorerFileStore! "
                    + element + " of type " + element.getClass().getCanonicalName());
            return null;
        }
        if (element instanceof RestServerExplorerFileStore) {
            return getRestImage((RestServerExplorerFileStore)element);
        }
        if (!(element instanceof ServerExplorerFileStore)) {
            return ImageRepository.getIconImage(ImageRepository.SharedImages.InfoBalloon);
        }
        ServerExplorerFileStore store = (ServerExplorerFileStore) element;
        ServerExplorerFileInfo info = store.fetchInfo();
        if (info.isScheduledFlow()) {
            // A scheduled flow with a repeating schedule gets its own icon; every other schedule
            // type shares the one-shot icon.
            if (info.getExecutionInfo().getSchedule() instanceof RepeatingJobSchedule) {
                return ImageRepository.getIconImage(SharedImages.ServerScheduledPeriodicJob);
            }
            return ImageRepository.getIconImage(SharedImages.ServerScheduledJob);
        } else if (info.isWorkflowJob()) {
            // The decorators are computed once and shared by all known job states; the unknown
            // state gets none.
            ImgDecorator[] decorators = getDecorators(info);
            if (info.isExecuted()) {
                return ImageRepository.getIconImage(SharedImages.ServerJobExecuted, decorators);
            } else if (info.isExecuting()) {
                return ImageRepository.getIconImage(SharedImages.ServerJobExecuting, decorators);
            } else if (info.isConfigured()) {
                return ImageRepository.getIconImage(SharedImages.ServerJobConfigured, decorators);
            } else if (info.isIdle()) {
                return ImageRepository.getIconImage(SharedImages.ServerJobIdle, decorators);
            } else {
                // A job that is not executed, executing, configured or idle is shown with the
                // plain unknown-state icon.
                return ImageRepository.getIconImage(SharedImages.ServerJobUnknown);
            }
        } else if (info.isWorkflowGroup() && info.isReservedSystemItem()) {
            return ImageRepository.getIconImage(SharedImages.SystemFolder);
        } else if (info.isWorkflow() && info.isReservedSystemItem()) {
            return ImageRepository.getIconImage(SharedImages.SystemFlow);
        } else {
            return AbstractContentProvider.getWorkspaceImage(store);
        }
    }


    private static ImgDecorator[] getDecorators(final RemoteExplorerFileInfo workflowJobInfo) {
        // Returns null, meaning no decorators, for anything that is not a workflow job or has
        // neither node messages nor an outdated workflow.
        if (!workflowJobInfo.isWorkflowJob()) {
            return null;
        }

        if (workflowJobInfo.hasNodeMessages()) {
            if(workflowJobInfo.isOutDated()) {
                return new ImgDecorator[] { ImgDecorator.Message, ImgDecorator.Outdated};
            }
            return new ImgDecorator[] { ImgDecorator.Message};
        } else {
            if(workflowJobInfo.isOutDated()) {
                return new ImgDecorator[] { ImgDecorator.Outdated};
            } else {
                return null;
            }
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getText(final Object element) {
        if (!(element instanceof AbstractExplorerFileStore)) {
            LOGGER.coding("Unexpected object in tree view! (Should be ExplorerFileStore! "
                    + element + " of type " + element.getClass().getCanonicalName());
            return element.toString();
        }
        if ((element instanceof ServerExplorerFileStore)
                && (((ServerExplorerFileStore) element).fetchInfo().isReservedSystemItem())) {
            // remove everything that comes after the last * in the name of reserved system items
            @SuppressWarnings("null")
            String name = ((ServerExplorerFileStore) element).getName();
            // Reserved system item names are cut at their last '*'. For example, "Examples*abc"
            // shows as "Examples". When there is no '*' (-1) or it is the first character (0), the
            // full name is kept, so the result is never empty.
            int starIndex = name.lastIndexOf('*');
            if (starIndex <= 0) {
                return name;
            } else {
                return name.substring(0, starIndex);
            }
        }
        return ((AbstractExplorerFileStore) element).getName();
    }

    /** {@inheritDoc} */
    @Override
    public Color getForeground(final Object element) {
        if (element instanceof ServerExplorerFileStore) {
            @SuppressWarnings("null")
            ServerExplorerFileInfo info = ((ServerExplorerFileStore)element).fetchInfo();
            // Disabled scheduled executions are drawn dark gray; all other items use the default
            // colour.
            if (info.isScheduledFlow() && info.getExecutionInfo().getSchedule().isDisabled()) {
                return Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY);
            }
        }
        return super.getForeground(element);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        // Removes the provider from periodic updates before disposing the file system, so no
        // update runs against a disposed instance.
        UpdateManager.INSTANCE.removeServerFromUpdate(this);
        KnimeRemoteFileSystem fs = m_remoteFileSystem.get();
        if (fs != null) {
            fs.dispose();
        }
        RestServerContent content = m_restContent.get();
        if ((content != null) && content.isAuthenticated()) {
            content.getAuthenticator().logout();
        }
        // After disposal isAuthenticated() is expected to be false, so listeners are told about
        // the disconnect.
        notifyConnectionChangeListeners();
    }

    /** Returns always &lt;user&gt;@&lt;hostname&gt; (e.g. <i>user@server.example</i>).
     *
     * @return The user and hostname. */
    @Override
    public String toString() {
        RemoteFileSystem fs = getRemoteFileSystem();
        if (fs == null) {
            return "not_defined";
        }
        return fs.getUser() + "@" + fs.getServerAddress();
    }

    /**
     * @return the image of the factory
     */
    @Override
    public Image getImage() {
        return ((AbstractServerContentProviderFactory) getFactory()).getImage();
    }

    /**
     *
     *
     * @param fullPath the path of the item on the server
     * @return the file store for the given path
     * @see AbstractContentProvider#getFileStore(String)
     */
    @Override
    public AbstractExplorerFileStore getFileStore(final String fullPath) {
        RestServerContent content = m_restContent.get();
        if (m_useRest && (content != null)) {
            // the tree's root "/" is the mount point root of a REST mount
            String path = "/".equals(fullPath) ? content.getMountPointRoot() : fullPath;
            if (content instanceof HubContent) {
                return new HubExplorerFileStore(getMountID(), path, (HubContent)content, null);
            }
            return new RestServerExplorerFileStore(getMountID(), path, content, null);
        }
        // Assumes the file system is set; on a provider built without one, this dereference
        // throws.
        return new ServerExplorerFileStore(getMountID(), fullPath,
            (KnimeRemoteFileStore) m_remoteFileSystem.get().getStore(new Path(fullPath)));
    }

    /** Returns the file store of a given URI. URIs referencing a job or a scheduled execution are
     *  resolved against the root URI of the server.
     * {@inheritDoc}
     */
    @Override
    public AbstractExplorerFileStore getFileStore(final URI uri) {
        RestServerContent content = m_restContent.get();
        if (m_useRest && (content != null)) {
            if (content instanceof HubContent) {
                return new HubExplorerFileStore(getMountID(), uri, (HubContent)content);
            }
            return new RestServerExplorerFileStore(getMountID(), uri, content);
        }
        String execID = QueryUtils.getExecIDFromURI(uri);
        String schedID = QueryUtils.getScheduledIDFromURI(uri);
        // Only URIs with neither an execution ID nor a schedule ID resolve by path alone.
        if (((execID == null) || execID.isEmpty()) && ((schedID == null) || schedID.isEmpty())) {
            return getFileStore(uri.getPath());
        } else {
            // let's try to resolve the job
            try {
                // re-construct the URI as it was produced by ServerFileStore.toURI
                URI srvURI = m_remoteFileSystem.get().getStore(new Path("/")).toURI();
                URI oldURI = new URI(srvURI.getScheme(), srvURI.getUserInfo(), srvURI.getHost(),
                        srvURI.getPort(), uri.getPath(), uri.getQuery(), uri.getFragment());
                // The explorer store is named by the plain URI path, while the remote store is
                // resolved from the rebuilt URI that still carries the job query.
                return new ServerExplorerFileStore(getMountID(), uri.getPath(), (FileStore) m_remoteFileSystem.get()
                        .getStore(oldURI));
            } catch (URISyntaxException e) {
                LOGGER.error("Unable to create file store for url: " + uri + ": " + e.getMessage(), e);
                return null;
            }
        }
    }


    /** Opens a login dialog to demand username and password.
     *
     * @see #login(InfoChangeListener) */
    public void login() {
        login(null);
    }
    /**
     * Opens a login dialog and logs in with the entered credentials.
     * @param listener the listener to register with the update manager after a successful login, may be null
     * @return true if the login was successful
     */
    public boolean login(final InfoChangeListener listener) {
        if (m_useRest) {
            return loginRest(listener);
        }
        KnimeRemoteFileSystem fs = m_remoteFileSystem.get();

        // Needs a current Display with an active shell and an existing file system, so this must
        // run on the UI thread of a fully set up provider.
        ServerLoginDialog login = new ServerLoginDialog(Display.getCurrent().getActiveShell(),
                fs.getServerAddress(), fs.getUser());
        if (login.open() == org.eclipse.jface.window.Window.OK) {
            // Changing the user name replaces the whole file system, because the remote location
            // and user are fixed when it is set up; the old instance is disposed first.
            if (!login.getUsername().equals(fs.getUser())){
                // If username should be changed, create a new KnimeRemoteFileSystem.
                fs.dispose();
                fs = new KnimeRemoteFileSystem();
                // The new file system takes the address from the dialog, which may differ from the
                // old one.
                fs.setRemoteLocation(login.getServerAddress(), login.getUsername());
                m_remoteFileSystem.set(fs);
            }
            // The password is always applied to the current file system, whether it is the old one
            // or the one just created for the new user.
            if (loginWithPassword(login.getPassword())) {
                // retrieve REST path set (or not) on Workflow Server after login
                m_restPath = fs.getRESTPath().orElse(m_restPath);

                // if login is successful, add this provider to the update manager
                UpdateManager.INSTANCE.addServerToUpdate(this, listener);
                warnAboutEJB(fs);
                // false if the user moved the mount to REST, which ends this connection
                return isAuthenticated();
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }


    /**
     * @param password
     * @return true if the login was successful
     */
    protected boolean loginWithPassword(final String password) {
        final KnimeRemoteFileSystem fs = m_remoteFileSystem.get();

        final AtomicReference<IStatus> statusRef = new AtomicReference<>();
        IRunnableWithProgress r = new IRunnableWithProgress() {
            @Override
            public void run(final IProgressMonitor monitor) {
                // setPassword does the actual authentication; its status is passed out through the
                // reference because the runnable cannot return a value.
                statusRef.set(fs.setPassword(password, monitor));
            }
        };
        try {
            PlatformUI.getWorkbench().getProgressService().busyCursorWhile(r);
        } catch (Exception e) {
            // Any failure of the progress service is turned into an ERROR status, so the switch
            // below always has a non-null status to read.
            statusRef.set(new Status(IStatus.ERROR, "com.talbetia.explorer.server", e.getMessage()));
        }

        final IStatus status = statusRef.get();

        // ERROR and CANCEL both count as failed logins; any other severity, including WARNING,
        // counts as success and notifies listeners.
        switch (status.getSeverity()) {
            case Status.ERROR:
                MessageDialog.openError(Display.getCurrent().getActiveShell(), "Login failed",
                        (status.getException() != null) ? status.getException().getMessage() : status.getMessage());
                return false;
            case Status.CANCEL:
                MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Login canceled",
                        status.getMessage());
                return false;
            default:
                // Notification runs only on success, so listeners see CONNECTED right after a
                // successful login.
                notifyConnectionChangeListeners();
                return true;
        }
    }


    /**
     * Disconnects from the server and replaces the file system with a new, unauthenticated one.
     */
    public void disconnect() {
        // The provider is removed from updates before the file system is swapped, so no update
        // runs against the instance being disposed.
        UpdateManager.INSTANCE.removeServerFromUpdate(this);
        RestServerContent content = m_restContent.get();
        if ((content != null) && content.isAuthenticated()) {
            content.getAuthenticator().logout();
        }
        KnimeRemoteFileSystem fs = m_remoteFileSystem.get();
        if (fs != null) {
            String server = fs.getServerAddress();
            String user = fs.getUser();
            // Create a new instance with the same server address and user
            KnimeRemoteFileSystem newFs = new KnimeRemoteFileSystem();
            newFs.setRemoteLocation(server, user);
            m_remoteFileSystem.set(newFs);
            // The old instance is disposed only after the new one is published, so concurrent
            // readers of the reference never get a disposed file system.
            fs.dispose();
        }
        // The swapped-in file system is not authenticated, so this reports DISCONNECTED if the
        // provider was connected.
        notifyConnectionChangeListeners();
    }

    /**
     * @return the server address or null
     */
    public String getHost() {
        RemoteFileSystem fs = getRemoteFileSystem();
        if (fs != null) {
            return fs.getServerAddress();
        }
        return null;
    }

    /**
     * @return the user or null
     */
    public String getUser() {
        RemoteFileSystem fs = getRemoteFileSystem();
        if (fs != null) {
            return fs.getUser();
        }
        return null;
    }

    /** Not functional for this implementation.
     * @param file -- ignored
     * @return null
     */
    public LocalExplorerFileStore fromLocalFile(final File file) {
        return null;
    }

    /** Gives the KNIME Server Repository View instance a chance to alter the context menu.
     *
     * @param viewer the explorer view
     * @param manager the {@link org.eclipse.jface.action.IMenuManager IMenuManager} to register the context
     *            specific menu items
     * @param visibleIDs a set of currently visible menu item IDs
     * @param selection unsorted selection of this provider */
    @Override
    public void addContextMenuActions(final ExplorerView viewer, final IMenuManager manager,
            final Set<String> visibleIDs, final Map<AbstractContentProvider, List<AbstractExplorerFileStore>> selection) {
        // When not logged in, the whole menu is replaced by a single login entry.
        if (!isAuthenticated()) {
            manager.removeAll();
            manager.add(new ExplorerServerLoginAction(viewer, this, getMountID()));
            return;
        }

        // The selection map may hold items from several providers; only this provider's part is
        // used, and with none the logout entry is not added either.
        List<AbstractExplorerFileStore> mySelection = selection.get(this);

        if (mySelection == null) {
            return;
        }
        if ((mySelection.size() == 1) && (mySelection.get(0) instanceof RestServerExplorerFileStore)) {
            addRestContextMenuActions(viewer, manager, (RestServerExplorerFileStore)mySelection.get(0));
        }
        // Item-specific actions are offered only for a single selected server item;
        // multi-selections get just the logout entry and the read-only flags below.
        if ((mySelection.size() == 1) && (mySelection.get(0) instanceof ServerExplorerFileStore)) {
            ServerExplorerFileStore sel = (ServerExplorerFileStore) mySelection.get(0);
            ServerExplorerFileInfo selInfo = sel.fetchInfo();
            if (selInfo.isWorkflow()) {
                ExplorerAction a = new ServerExecuteAction(viewer);
                a.setReadOnly(isRO());
                // Actions anchored before the delete entry stack in call order, and those inserted
                // after it end up in reverse order, since each one goes straight after the anchor.
                manager.insertBefore("org.knime.workbench.explorer.action.delete", a);
                manager.insertBefore("org.knime.workbench.explorer.action.delete",
                        new OpenInWebPortalAction(viewer, this));
                manager.insertBefore("org.knime.workbench.explorer.action.delete",
                        new ShowAPIDefinitionAction(viewer, this));
                if (supportsSnapshots()) {
                    a = new CreateSnapshotAction(viewer);
                    a.setReadOnly(isRO());
                    manager.insertAfter("org.knime.workbench.explorer.action.delete", a);
                    a = new ShowServerHistoryViewAction(viewer);
                    a.setReadOnly(isRO());
                    manager.insertAfter("org.knime.workbench.explorer.action.delete", a);
                }
            } else if (selInfo.isWorkflowJob()) {
                ExplorerAction a = new ServerShowNodeMsgAction(viewer);
                a.setReadOnly(isRO());
                manager.insertBefore("org.knime.workbench.explorer.action.delete",
                        new OpenInWebPortalAction(viewer, this));
                manager.insertBefore("org.knime.workbench.explorer.action.delete", a);
                a = new ServerCancelExecutionAction(viewer);
                a.setReadOnly(isRO());
                manager.insertBefore("org.knime.workbench.explorer.action.delete", a);
                a = new SaveFlowInMemAction(viewer);
                manager.insertBefore("org.knime.workbench.explorer.action.delete", a);
                Optional<JobWorkflowProvider> jwp;
                if ((jwp = JobWorkflowProvider.getJobWorkflowProvider()).isPresent()) {
                    a = new ViewJobWorkflowAction(viewer, jwp.get());
                    manager.insertBefore("org.knime.workbench.explorer.action.delete", a);
                }

            } else if (selInfo.isScheduledFlow()) {
                ExplorerAction a = new ShowScheduleInfoAction(viewer);
                a.setReadOnly(isRO());
                manager.insertBefore("org.knime.workbench.explorer.action.delete", a);
            } else if (selInfo.isWorkflowTemplate()) {
                if (supportsSnapshots()) {
                    ExplorerAction a = new CreateSnapshotAction(viewer);
                    a.setReadOnly(isRO());
                    manager.insertAfter("org.knime.workbench.explorer.action.delete", a);
                    a = new ShowServerHistoryViewAction(viewer);
                    a.setReadOnly(isRO());
                    manager.insertAfter("org.knime.workbench.explorer.action.delete", a);
                }
            } else if (selInfo.isFile()) {
                if (supportsSnapshots()) {
                    ExplorerAction a = new CreateSnapshotAction(viewer);
                    a.setReadOnly(isRO());
                    manager.insertAfter("org.knime.workbench.explorer.action.delete", a);
                    a = new ShowServerHistoryViewAction(viewer);
                    a.setReadOnly(isRO());
                    manager.insertAfter("org.knime.workbench.explorer.action.delete", a);
                }
            } else if (selInfo.isWorkflowGroup()) {
                manager.insertBefore("org.knime.workbench.explorer.action.delete",
                        new OpenInWebPortalAction(viewer, this));
                if (supportsSnapshots()) {
                    ExplorerAction a = new ShowServerHistoryViewAction(viewer);
                    a.setReadOnly(isRO());
                    manager.insertAfter("org.knime.workbench.explorer.action.delete", a);
                }
            }

            // The permission, separator and meta-info entries are added for every single server
            // item, whatever its type.
            manager.insertBefore("org.knime.workbench.explorer.action.delete", new Separator());
            ExplorerAction a = new PermissionsGroupAction(viewer);
            a.setReadOnly(isRO());
            manager.add(a);
            manager.add(new Separator());
            manager.add(new OpenMetaInfoAction(viewer, this));
        }
        manager.add(new Separator());
        manager.add(new ExplorerServerLogoutAction(viewer, this));

        // REMOVE UNNECESSARY DEFAULT ACTIONS
        manager.remove("org.knime.explorer.view.actions.export");
        manager.remove("org.knime.explorer.view.actions.import");
        manager.remove("org.knime.workbench.explorer.action.execute-workflow");
        manager.remove("org.knime.workbench.explorer.action.credentials-dialog");
        manager.remove("org.knime.workbench.explorer.action.workflow-vars-dialog");
        manager.remove("org.knime.workbench.explorer.action.configure-workflow");
        manager.remove("org.knime.workbench.explorer.action.reset");
        manager.remove("org.knime.workbench.explorer.action.cancel");
        manager.remove("org.knime.explorer.view.actions.newflow");
        manager.remove("org.knime.workbench.explorer.action.openMetaInfo");
        manager.remove("org.knime.workbench.explorer.action.quickform-execute-workflow");

        // ENABLE/DISABLE Overwritten default items
        ActionContributionItem item =
            (ActionContributionItem)manager.find("org.knime.workbench.explorer.action.delete");
        ((ExplorerAction)item.getAction()).setReadOnly(isRO());

        item = (ActionContributionItem)manager.find("org.knime.workbench.explorer.action.rename");
        ((ExplorerAction)item.getAction()).setReadOnly(isRO());

        item = (ActionContributionItem)manager.find("org.knime.explorer.view.actions.newgroup");
        ((ExplorerAction)item.getAction()).setReadOnly(isRO());

    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean dragStart(final List<AbstractExplorerFileStore> fileStores) {
        // Only a single server item can be dragged from this provider.
        if (fileStores.size() != 1) {
            return false;
        }
        if (!(fileStores.get(0) instanceof RemoteExplorerFileStore)) {
            return false;
        }
        return true;
    }

    /** Accepts a single local workflow, template, group or (if supported by the server) data file, a single
     * server item, or files from outside the explorer, dropped on a modifiable server workflow group. */
    @Override
    public boolean validateDrop(final AbstractExplorerFileStore target, final int operation,
                                final TransferData transferType) {
        // A read-only server refuses all drops before the drop target or source is looked at.
        if (isRO()) {
            return false;
        }
        // create a copy
        if ((DND.DROP_COPY == operation) || (DND.DROP_MOVE == operation)) {
            Optional<RemoteExplorerFileStore> remoteTarget = getDropTarget(target, operation);
            if (remoteTarget.isEmpty() || (!remoteTarget.get().fetchInfo().isModifiable())) {
                return false;
            }

            LocalSelectionTransfer transfer = LocalSelectionTransfer.getTransfer();
            ISelection selection = transfer.getSelection();
            // A non-structured selection is taken to be files from outside the explorer and is
            // accepted here; performDrop checks them later.
            if ((selection instanceof IStructuredSelection)) {
                if (((IStructuredSelection)selection).size() != 1) {
                    return false;
                }
                AbstractExplorerFileStore store =
                        DragAndDropUtils.getFileStore(((IStructuredSelection)selection).getFirstElement());
                // check whether this is a valid source local!
                if (store instanceof LocalExplorerFileStore) {
                    AbstractExplorerFileInfo fetchInfo = ((LocalExplorerFileStore)store).fetchInfo();
                    if (fetchInfo.isWorkflow() || fetchInfo.isWorkflowTemplate() || fetchInfo.isWorkflowGroup()) {
                        return true;
                    }
                    else if (fetchInfo.isFile()) {
                        // data files can only be imported if the server can host them
                        boolean canHostDataFiles = getRemoteFileSystem().getServerFeatures().canHostDataFiles();
                        if (canHostDataFiles) {
                            return true;
                        }
                    }
                } else if (store instanceof RemoteExplorerFileStore) {
                    // remote is fine too
                    return true;
                }
            } else {
                // could be files from finder (or something similar)
                return true;
            }
        }
        return false;
    }

    /** @return either the target resource or empty if read-only, the operation is neither COPY nor MOVE, or the
     * target is not a server workflow group */
    protected Optional<RemoteExplorerFileStore> getDropTarget(final AbstractExplorerFileStore target,
        final int operation) {
        if (isRO()) {
            return Optional.empty();
        }
        if ((DND.DROP_COPY != operation) && (DND.DROP_MOVE != operation)) {
            return Optional.empty();
        }
        if(!(target instanceof ServerExplorerFileStore) && !(target instanceof RestServerExplorerFileStore)) {
            return Optional.empty();
        }
        RemoteExplorerFileStore remoteTarget = (RemoteExplorerFileStore)target;
        // Items can only be dropped onto a workflow group, never onto a workflow or file.
        if(!AbstractExplorerFileStore.isWorkflowGroup(target)) {
            return Optional.empty();
        }
        return Optional.of(remoteTarget);
    }

    private AbstractExplorerFileStore getDropSource(final AbstractExplorerFileStore target, final int operation) {
        if (isRO()) {
            return null;
        }
        if ((DND.DROP_COPY != operation) && (DND.DROP_MOVE != operation)) {
            return null;
        }
        LocalSelectionTransfer transfer = LocalSelectionTransfer.getTransfer();
        ISelection selection = transfer.getSelection();
        // A missing or non-structured selection yields null, which performDrop treats as an
        // external file drop.
        if ((selection == null) || (!(selection instanceof IStructuredSelection))) {
            return null;
        }
        if (((IStructuredSelection)selection).size() != 1) {
            return null;
        }
        AbstractExplorerFileStore ret =
                DragAndDropUtils.getFileStore(((IStructuredSelection)selection).getFirstElement());
        // check whether this is a valid source localRepository!
        if (ret instanceof LocalExplorerFileStore) {
            AbstractExplorerFileInfo fetchInfo = ((LocalExplorerFileStore)ret).fetchInfo();
            if (fetchInfo.isWorkflow() || fetchInfo.isWorkflowTemplate() || fetchInfo.isWorkflowGroup()) {
                return ret;
            }
            else if (fetchInfo.isFile()) {
                // data files can only be imported if the server can host them
                boolean canHostDataFiles = getRemoteFileSystem().getServerFeatures().canHostDataFiles();
                if (canHostDataFiles) {
                    return ret;
                }
            }
        } else if (ret instanceof RemoteExplorerFileStore) {
            // remote is fine too
            return ret;
        } else  {
            return null;
        }
        // Reached by local items that are neither importable types nor hostable data files.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public boolean performDrop(final ExplorerView view, final Object data, final AbstractExplorerFileStore target,
            final int operation) {
        if (isRO()) {
            return false;
        }

        Optional<RemoteExplorerFileStore> remoteTarget = getDropTarget(target, operation);
        if (remoteTarget.isEmpty()) {
            return false;
        }
        // find the source...
        Object dropSource = getDropSource(target, operation);
        if (dropSource == null) {
            if (data instanceof String[]) {
                String[] paths = (String[])data;

                // if you drop more than one workflow onto the server repository - we cannot really do this.
                if (paths.length != 1) {
                    LOGGER.warn("Only one item at a time can be dropped on the server.");
                    return false;
                }
                if (!new File(paths[0]).exists()) {
                    LOGGER.warn("Dropped file does not exist.");
                    return false;
                }
                // check if we have a file selected that is a zipped workflows
                if (paths[0].endsWith(".knar") || paths[0].endsWith(".knwf")) {
                    WorkflowImportAction importAction =
                        new WorkflowImportAction(view, remoteTarget.get(), paths[0]);
                    importAction.run();
                    return true;
                } else {
                    // Any other external file is wrapped as a temporary local explorer file so it
                    // can go through the normal copy path.
                    dropSource = new TmpLocalExplorerFile(new File(paths[0]));
                }
            }
        }
        // An archive import has already returned above; otherwise the drop result comes from the
        // copy or move call.
        return copyOrMove(view, Collections.singletonList((AbstractExplorerFileStore)dropSource),
            remoteTarget.get(), (DND.DROP_MOVE == operation));
    }

    /* (non-Javadoc)
     * @see org.knime.workbench.explorer.view.AbstractContentProvider#metaTemplateDropGetTempDir(org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore)
     */
    @Override
    protected File metaTemplateDropGetTempDir(final AbstractExplorerFileStore target) {
        try {
            // The temporary directory is named after the target; null on failure signals that it
            // could not be created.
            return FileUtil.createTempDir("MetaTemplateUpload_" + target.getName());
        } catch (IOException e) {
            return null;
        }
    }

    /* (non-Javadoc)
     * @see org.knime.workbench.explorer.view.AbstractContentProvider#metaTemplateDropPrepareForSave(org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore, java.io.File, boolean)
     */
    @Override
    protected boolean metaTemplateDropPrepareForSave(final AbstractExplorerFileStore target, final File tmpDir,
            final boolean overwrite) {
        if (target instanceof RestServerExplorerFileStore) {
            // a REST store tells whether it may be written
            RemoteExplorerFileStore parent = (RemoteExplorerFileStore)target.getParent();
            RemoteExplorerFileStore writeTarget =
                target.fetchInfo().exists() ? (RemoteExplorerFileStore)target : parent;
            if ((writeTarget != null) && !writeTarget.fetchInfo().isModifiable()) {
                MessageDialog.openError(Display.getDefault().getActiveShell(), "Can't write to destination",
                    "You don't have the permissions to store the template in the destination.\n"
                        + "Meta Node Template not saved.");
                return false;
            }
            return true;
        }
        if (!(target instanceof ServerExplorerFileStore)) {
            MessageDialog.openError(Display.getDefault().getActiveShell(), "Wrong destination type",
                    "The type of the destination is of unexpected type.\n" + "Can't save Meta Node Template.");
            return false;
        }
        ServerExplorerFileStore dest = (ServerExplorerFileStore)target;
        ServerExplorerFileStore parent = dest.getParent();
        ServerExplorerFileInfo destInfo = dest.fetchInfo();
        // Overwriting needs WRITE on the destination itself.
        if (overwrite) {
            if (!destInfo.can(Permission.Right.WRITE)) {
                MessageDialog.openError(Display.getDefault().getActiveShell(), "Can't overwrite destination",
                    "You don't have the permissions to overwrite the existing target location.\n"
                            + "Meta Node Template not saved.");
                return false;
            }
        }
        // Creating a new item needs WRITE on the parent; when the parent is null the permission
        // check is skipped.
        if (!destInfo.exists()) {
            if (parent != null) {
                if (!parent.fetchInfo().can(Permission.Right.WRITE)) {
                 MessageDialog.openError(Display.getDefault().getActiveShell(), "Can't write to destination",
                     "You don't have the permissions to store the template in the destination.\n"
                            + "Meta Node Template not saved.");
                    return false;
                }
            }
        }
        return true;
    }

    /* (non-Javadoc)
     * @see org.knime.workbench.explorer.view.AbstractContentProvider#metaTemplateDropFinish(org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore, java.io.File)
     */
    @Override
    protected void metaTemplateDropFinish(final AbstractExplorerFileStore target, final File tmpDir) {
        TmpTemplateUpload uploadAction = new TmpTemplateUpload(Display.getDefault().getActiveShell(),
                tmpDir, (RemoteExplorerFileStore)target);
        uploadAction.run();
    }

    /* (non-Javadoc)
     * @see org.knime.workbench.explorer.view.AbstractContentProvider#metaTemplateDropCleanup(java.io.File)
     */
    @Override
    protected void metaTemplateDropCleanup(final File tmpDir) {
        FileUtil.deleteRecursively(tmpDir);
    }

    /** {@inheritDoc} */
    @Override
    public boolean canHostMetaNodeTemplates() {
        RemoteFileSystem fs = getRemoteFileSystem();
        // Each capability also requires a writable, authenticated connection; the server feature
        // is read only after authentication is confirmed.
        if (isRO() || (!fs.isAuthenticated()) || (!fs.getServerFeatures().canHostMetanodeTemplates())) {
            return false;
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean canHostDataFiles() {
        RemoteFileSystem fs = getRemoteFileSystem();
        if (isRO() || (!fs.isAuthenticated()) || (!fs.getServerFeatures().canHostDataFiles())) {
            return false;
        }
        return true;
    }

    /** Return true iff this instance allows creating snapshots.
     * @return The snapshot / versioning capability. */
    @Override
    public boolean supportsSnapshots() {
        RemoteFileSystem fs = getRemoteFileSystem();
        if (isRO() || (!fs.isAuthenticated()) || (!fs.getServerFeatures().supportsSnapshots())) {
            return false;
        }
        return true;
    }

    /** Return true iff this content provider is not read-only and is authenticated. */
    @Override
    public boolean isWritable() {
        if (isRO() || (!isAuthenticated())) {
            return false;
        }
        return true;
    }

    /**  @return true */
    @Override
    public boolean isRemote() {
        return true;
    }

    /** Opens the login dialog if not authenticated yet and, after a successful login, waits up to 30 seconds
     * for the first info change of the file system.
     */
    @Override
    public void connect() {
        if (isAuthenticated()) {
            return;
        }
        // The latch lets the calling thread block until the first cache update after login, so the
        // tree can show server content right after connect().
        final CountDownLatch latch = new CountDownLatch(1);
        try {
            final InfoChangeListener listener = new InfoChangeListener() {
                /** {@inheritDoc} */
                @Override
                public void infoChanged(final String fileStoreName) {
                    // The listener removes itself on the first info change, so the latch is
                    // counted down at most once and the listener does not stay registered after
                    // connect() returns.
                    getRemoteFileSystem().removeCacheUpdateListener(this);
                    latch.countDown();
                }
            };
            // Only a successful login registers the listener with the update manager, so a failed
            // or cancelled login returns at once without waiting.
            if (login(listener)) {
                // The wait is bounded to 30 seconds; if no info change arrives in time, connect()
                // returns anyway and the tree may still show stale or waiting content.
                latch.await(30, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            // ignored.
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean copyOrMove(final ExplorerView view, final List<AbstractExplorerFileStore> fileStores,
            final AbstractExplorerFileStore targetDir, final boolean performMove) {
        // Exactly one source is supported; an empty or multi-item list is refused without running
        // an action.
        if ((fileStores == null) || (fileStores.size() != 1)) {
            return false;
        }
        if (!(targetDir instanceof ServerExplorerFileStore) && !(targetDir instanceof RestServerExplorerFileStore)) {
            return false;
        }
        AbstractCopyMoveAction action;
        if (performMove) {
            action = new GlobalMoveAction(view, fileStores, targetDir);
        } else {
            action = new GlobalCopyAction(view, fileStores, targetDir);
        }
        action.run();
        return action.isSuccessful();
    }

    private MultiStatus getDeletedItemsStatus(final Collection<AbstractExplorerFileStore> toDel) {
         if (toDel.size() < 1) {
             return null;
         }
         ArrayList<Status> stat = new ArrayList<Status>();
         for (AbstractExplorerFileStore store : toDel) {
             // Items from other providers and non-server stores are left out of the summary.
             if ((store.getContentProvider() != this)
                     || (!(store instanceof RemoteExplorerFileStore))) {
                 continue;
             }
             RemoteExplorerFileStore f = (RemoteExplorerFileStore)store;
             StringBuilder str = new StringBuilder();
             RemoteExplorerFileInfo info = f.fetchInfo();
             if (info.isWorkflow()) {
                 str.append("Workflow ");
             } else if (info.isWorkflowGroup()) {
                 str.append("Workflow group ");
             } else if (info.isFile()) {
                 str.append("Data file ");
            } else if (info.isWorkflowTemplate()) {
                str.append("Meta Node template ");
            } else {
                 // Items of any other type, such as jobs or schedules, are not listed as deleted.
                 continue;
             }
             str.append(store.getName());
             str.append(" (owner: ");
             str.append(info.getOwner());
             str.append(") will be deleted.");
             stat.add(new Status(Status.INFO, "com.talbetia.explorer.server", str.toString(), null));
         }

         // Returns null when nothing reportable is found, so the caller can tell that there is
         // nothing to confirm.
         if (stat.size() < 1) {
             return null;
         }

         return new MultiStatus("com.talbetia.explorer.server", Status.INFO, stat.toArray(new Status[stat.size()]),
                     "Items on the server that will be deleted", null);
    }

    /** Returns the status about jobs that still reference the given KNIME flows.
     * @param toDelWFs the resources being deleted
     * @return the multi status item or null if there are no such jobs or they can't be read */
    private MultiStatus getJobOrphaningStatus(final Collection<AbstractExplorerFileStore> toDelWFs) {
        if (toDelWFs.size() < 1) {
            return null;
        }
        ArrayList<MultiStatus> details = new ArrayList<MultiStatus>();
        int jobCount = 0;
        for (AbstractExplorerFileStore wf : toDelWFs) {
            if (!(wf instanceof ServerExplorerFileStore)) {
                continue;
            }
            Collection<JobInfo> wfJobInfos = null;
            try {
                wfJobInfos = ((ServerExplorerFileStore)wf).getWorkflowJobInfos();
            } catch (FileSystemCoreException e) {
                LOGGER.error("Error while retrieving job infos for " + wf.getFullName(), e);
                // An item whose jobs cannot be fetched is logged and skipped, but the others are
                // still checked.
                continue;
            }
            // A null result means the server gave no access to job information, and the whole
            // report is dropped, not just this item.
            if (wfJobInfos == null) {
                // can't read there - no point to continue
                return null;
            }
            if (wfJobInfos.size() > 0) {
                jobCount += wfJobInfos.size();
                // facilitate the dialog
                details.add(createMultiStatus(wf.getFullName(), wfJobInfos));
            }
        }

        if (details.size() == 0) {
            // no information to show.
            return null;
        }

        StringBuilder msg = new StringBuilder();
        // The summary's wording depends on how many workflows have jobs, while jobCount totals the
        // jobs across all of them.
        if (details.size() > 1) {
            msg.append(details.size()).append(" workflows with ").append(jobCount)
                    .append(" jobs exist on the server");
        } else {
            msg.append("There are ").append(jobCount).append(" running or executed jobs on the server for this workflow");
        }
        msg.append(" (the job(s) are not affected by the deletion)");

        // The details are MultiStatus objects stored in a Status array, which works because
        // MultiStatus is a Status.
        return new MultiStatus("com.talbetia.explorer.server", IStatus.INFO,
                details.toArray(new Status[details.size()]), msg.toString(), null);
    }

    private MultiStatus getScheduledDeletionStatus(final Collection<AbstractExplorerFileStore> toDelWFs) {
        if (toDelWFs.size() < 1) {
            return null;
        }
        ArrayList<MultiStatus> details = new ArrayList<MultiStatus>();
        int jobCount = 0;
        for (AbstractExplorerFileStore wf : toDelWFs) {
            if (!(wf instanceof ServerExplorerFileStore)) {
                continue;
            }
            Collection<ScheduledItem> wfSchedInfos = null;
            try {
                wfSchedInfos = ((ServerExplorerFileStore)wf).getScheduledJobInfos();
            } catch (FileSystemCoreException e) {
               LOGGER.error("Error while retrieving info about scheduled executions for " + wf.getFullName(), e);
               continue;
            }
            // A null schedule list drops the whole report, as in the job case above.
            if (wfSchedInfos == null) {
                // can't read there - no point to continue
                return null;
            }
            if (wfSchedInfos.size() > 0) {
                jobCount += wfSchedInfos.size();
                // facilitate the dialog
                details.add(createMultiStatusForSchedules(wf.getFullName(), wfSchedInfos));
            }
        }
        if (details.size() == 0) {
            // no information to show.
            return null;
        }
        StringBuilder msg = new StringBuilder();
        if (details.size() > 1) {
            msg.append(details.size()).append(" workflows with ").append(jobCount)
                    .append(" scheduled executions exist on the server!");
        } else {
            msg.append("There are ").append(jobCount)
                    .append(" scheduled executions for the workflow!");
        }
        msg.append(" Scheduled Executions are also deleted!");

        // Schedules are reported at WARNING severity because deleting the flow deletes them too.
        return new MultiStatus("com.talbetia.explorer.server", IStatus.WARNING,
                details.toArray(new Status[details.size()]), msg.toString(), null);
    }



    /** {@inheritDoc} */
    @Override
    public DeletionConfirmationResult
        confirmDeletion(final Shell parentShell, final Collection<AbstractExplorerFileStore> allFiles,
                final Collection<AbstractExplorerFileStore> toDelWFs) {
        MultiStatus orphanedJobs = getJobOrphaningStatus(toDelWFs);
        MultiStatus schedJobs = getScheduledDeletionStatus(toDelWFs);

        final StringBuilder dlgMsg = new StringBuilder();
        if (schedJobs != null) {
           dlgMsg.append("WARNING:\n");
        } else {
           dlgMsg.append("INFORMATION:\n");
        }
        // The plain confirmation text and the per-item list are used only when neither jobs nor
        // schedules are found.
        if ((orphanedJobs == null) && (schedJobs == null)) {
            if (allFiles.size() == 1) {
                dlgMsg.append("\n\nPlease confirm the deletion of the item on the server.");
            } else {
                dlgMsg.append("\n\nPlease confirm the deletion of items on the server");
                if (toDelWFs.size() > 0) {
                    dlgMsg.append(" containing ").append(toDelWFs.size()).append(" workflows.");
                } else {
                    dlgMsg.append(".");
                }
            }
        } else {
            if (toDelWFs.size() > 1) {
                dlgMsg.append("The workflows that will be deleted are still in use on the ");
                dlgMsg.append("server (possibly by other users).");
            } else  {
                dlgMsg.append("The workflow that will be deleted is still in use on the ");
                dlgMsg.append("server (possibly by another user).");
            }
            if (orphanedJobs != null) {
                dlgMsg.append("\n\nThe execution of the flow(s) will NOT be affected by your deletion.\n");
                dlgMsg.append("The job(s) will continue their execution with a temporary copy of the deleted flow.");
            }
            if (schedJobs != null) {
                dlgMsg.append("\n\nThe scheduled executions of the flow(s) will also be deleted!\n");
                dlgMsg.append("The flows will not be executed at the scheduled time(s) anymore!");
            }
        }
        int code = (schedJobs != null) ? IStatus.WARNING : IStatus.INFO;
        ArrayList<MultiStatus> dlgStatus = new ArrayList<MultiStatus>();
        if (orphanedJobs != null) {
            dlgStatus.add(orphanedJobs);
        }
        if (schedJobs != null) {
            dlgStatus.add(schedJobs);
        }
        if ((orphanedJobs == null) && (schedJobs == null)) {
            MultiStatus delStatus = getDeletedItemsStatus(allFiles);
            // A null item list returns null instead of a confirmation result, so callers must
            // handle a missing result.
            if (delStatus == null) {
                // this should never happen: If items are deleted, then the status
                // returns info about it
                return null;
            } else {
                dlgStatus.add(delStatus);
            }
        }
        String reason;
        if ((orphanedJobs != null) && (schedJobs != null)) {
            reason = "Executing or executed jobs and scheduled executions of the flow(s) exist on the server.";
        } else if (orphanedJobs != null) {
            reason = "Executing or executed jobs of the flow(s) exist on the server.";
        } else if (schedJobs != null) {
            reason = "Scheduled executions of the flow(s) exist on the server.";
        } else {
            reason = "Deletion of items on the server.";
        }

        final MultiStatus resultStatus = new MultiStatus("com.talbetia.explorer.server", code,
                dlgStatus.toArray(new MultiStatus[dlgStatus.size()]), reason, null);
        final AtomicBoolean confirmed = new AtomicBoolean(false);
        final AtomicBoolean delPermanently = new AtomicBoolean(false);
        // The dialog is opened through syncExec so this method can be called from a non-UI thread
        // and still block until the user answers.
        Display.getDefault().syncExec(new Runnable() {
            /** {@inheritDoc} */
            @Override
            public void run() {
                DialogWithDetails dlg =
                        new DialogWithDetails(parentShell, "Confirm Deletion", dlgMsg.toString(), "Delete", resultStatus);
                RemoteFileSystem fs = getRemoteFileSystem();
                // The permanent-delete checkbox is offered only when the server has a trash bin;
                // its default comes from the Java system property named in DEL_PERM_SYS_PROP and
                // is false unless that property is "true".
                if (fs.getServerFeatures().supportsTrashBin()) {
                    boolean defVal = Boolean.getBoolean(DEL_PERM_SYS_PROP);
                    dlg.addCheckbox("Delete permanently (don't move to recycle bin).", defVal);
                }
                int retVal = dlg.open();
                // Window.OK is returned by the confirm button; closing the dialog in any other way counts
                // as declined.
                confirmed.set(retVal == Window.OK);
                delPermanently.set(dlg.getCheckboxValue());
            }
        });
        ServerDeletionConfirmation delConf = new ServerDeletionConfirmation(confirmed.get());
        delConf.setDeletePermanently(delPermanently.get());
        return delConf;
    }



    /** {@inheritDoc} */
    @Override
    public AtomicBoolean confirmMove(final Shell parentShell, final Collection<AbstractExplorerFileStore> flowsToMove) {
        MultiStatus orphanedJobs = getJobOrphaningStatus(flowsToMove);
        MultiStatus schedJobs = getScheduledDeletionStatus(flowsToMove);
        // Returning null means no dialog was needed, which differs from a returned false meaning
        // the user declined.
        if ((orphanedJobs == null) && (schedJobs == null)) {
            return null;
        }
        final StringBuilder dlgMsg = new StringBuilder();
        dlgMsg.append("INFORMATION:\n");
        if (flowsToMove.size() > 1) {
            dlgMsg.append("The workflows that will be moved are still in use on the ");
            dlgMsg.append("server (possibly by other users).");
        } else  {
            dlgMsg.append("The workflow that is moved is still in use on the ");
            dlgMsg.append("server (possibly by another user).");
        }
        if (orphanedJobs != null) {
            dlgMsg.append("\n\nThe execution of the flow(s) will NOT be affected by your move.\n");
            dlgMsg.append("The job(s) will continue their execution with a temporary copy of the flow.");
        }
        if (schedJobs != null) {
            dlgMsg.append("\n\nThe scheduled executions of the flow(s) will also be moved!\n");
            dlgMsg.append("The flows will be executed at the scheduled time(s) in the new location!");
        }

        int code = (schedJobs != null) ? IStatus.WARNING : IStatus.INFO;
        ArrayList<MultiStatus> dlgStatus = new ArrayList<MultiStatus>();
        if (orphanedJobs != null) {
            dlgStatus.add(orphanedJobs);
        }
        if (schedJobs != null) {
            dlgStatus.add(schedJobs);
        }
        String reason;
        if ((orphanedJobs != null) && (schedJobs != null)) {
            reason = "Executing or executed jobs and scheduled executions of the flow(s) exist on the server.";
        } else if (orphanedJobs != null) {
            reason = "Executing or executed jobs of the flow(s) exist on the server.";
        } else {
            reason = "Scheduled executions of the flow(s) exist on the server.";
        }

        final MultiStatus resultStatus = new MultiStatus("com.talbetia.explorer.server", code,
                dlgStatus.toArray(new MultiStatus[dlgStatus.size()]), reason, null);
        final AtomicBoolean confirmed = new AtomicBoolean(false);
        Display.getDefault().syncExec(new Runnable() {
            /** {@inheritDoc} */
            @Override
            public void run() {
                DialogWithDetails dlg =
                          new DialogWithDetails(parentShell, "Confirm moving", dlgMsg.toString(), "Move", resultStatus);
                int retVal = dlg.open();
                confirmed.set(retVal == Window.OK);
            }
        });
        return confirmed;
    }

    /** {@inheritDoc} */
    @Override
    public AtomicBoolean confirmOverwrite(final Shell parentShell,
            final Collection<AbstractExplorerFileStore> flowsToOverWrite) {
        MultiStatus orphanedJobs = getJobOrphaningStatus(flowsToOverWrite);
        MultiStatus schedJobs = getScheduledDeletionStatus(flowsToOverWrite);
        // Returns null when nothing references the flows, so callers go ahead without a dialog.
        if ((orphanedJobs == null) && (schedJobs == null)) {
            return null;
        }
        final StringBuilder dlgMsg = new StringBuilder();
        dlgMsg.append("INFORMATION:\n");
        if (flowsToOverWrite.size() > 1) {
            dlgMsg.append("The workflows that will be overwritten are still in use on the ");
            dlgMsg.append("server (possibly by other users).");
        } else  {
            dlgMsg.append("The workflow that is overwritten is still in use on the ");
            dlgMsg.append("server (possibly by another user).");
        }
        if (orphanedJobs != null) {
            dlgMsg.append("\n\nThe execution of the flow(s) will NOT be affected by your overwriting.\n");
            dlgMsg.append("The job(s) will continue their execution with the old/previous version of the flow.");
        }
        if (schedJobs != null) {
            dlgMsg.append("\n\nThere are scheduled executions of the overwritten flow(s)!\n");
            dlgMsg.append("The new version of the flows will be executed at the scheduled time(s)!");
        }

        int code = (schedJobs != null) ? IStatus.WARNING : IStatus.INFO;
        ArrayList<MultiStatus> dlgStatus = new ArrayList<MultiStatus>();
        if (orphanedJobs != null) {
            dlgStatus.add(orphanedJobs);
        }
        if (schedJobs != null) {
            dlgStatus.add(schedJobs);
        }
        String reason;
        if ((orphanedJobs != null) && (schedJobs != null)) {
            reason = "Executing or executed jobs and scheduled executions of the flow(s) exist on the server.";
        } else if (orphanedJobs != null) {
            reason = "Executing or executed jobs of the flow(s) exist on the server.";
        } else {
            reason = "Scheduled executions of the flow(s) exist on the server.";
        }

        final MultiStatus resultStatus = new MultiStatus("com.talbetia.explorer.server", code,
                dlgStatus.toArray(new MultiStatus[dlgStatus.size()]), reason, null);
        final AtomicBoolean confirmed = new AtomicBoolean(false);
        Display.getDefault().syncExec(new Runnable() {
            /** {@inheritDoc} */
            @Override
            public void run() {
                DialogWithDetails dlg =
                          new DialogWithDetails(parentShell, "Confirm overwrite", dlgMsg.toString(),
                                  "Overwrite", resultStatus);
                int retVal = dlg.open();
                confirmed.set(retVal == Window.OK);
            }
        });
        return confirmed;
    }

    private MultiStatus createMultiStatus(final String workflow, final Collection<JobInfo> jobInfos) {
        Status[] jobStatus = new Status[jobInfos.size()];
        boolean allExecuted = true;
        int idx = 0;
        for (JobInfo ji : jobInfos) {
            // The header says "executed" only if every job is EXECUTED; for an empty collection
            // allExecuted stays true.
            allExecuted = allExecuted && WorkflowState.EXECUTED.equals(ji.getState());
            jobStatus[idx++] = new Status(IStatus.INFO, "com.talbetia.explorer.server", getJobMessage(ji), null);
        }
        StringBuilder msg = new StringBuilder();
        msg.append("There ");
        if (jobStatus.length > 1) {
            msg.append("are ").append(jobStatus.length).append(" jobs");
        } else {
            // The "one job" wording is also used when the collection is empty; callers only pass
            // non-empty collections.
            msg.append("is one job");
        }
        if (allExecuted) {
            msg.append(" marked as executed");
            msg.append(" for the flow ").append(workflow);
        } else {
            msg.append(" currently executing the flow '").append(workflow).append("' in memory.");
        }

        return new MultiStatus("com.talbetia.explorer.server", IStatus.INFO, jobStatus,
                msg.toString(), null);
    }

    private String getJobMessage(final JobInfo info) {
        StringBuilder msg = new StringBuilder();
        msg.append("Owner: ").append(info.getJobOwner());
        msg.append(", Job '").append(info.getJobCustomName()).append("'");
        msg.append(" - Status: ").append(info.getState());
        // The last activity is read as epoch milliseconds and formatted in the JVM default time
        // zone.
        msg.append(" - last Activity: ").append(new Date(info.getLastActivity()).toString());
        if (info.isOutDated()) {
            msg.append(" - The job uses an earlier version of the workflow");
        }
        return msg.toString();
    }

    private MultiStatus createMultiStatusForSchedules(final String workflow, final Collection<ScheduledItem> infos) {
        Status[] execStatus = new Status[infos.size()];
        int idx = 0;
        for (ScheduledItem ei : infos) {
            execStatus[idx++] =
                    new Status(IStatus.WARNING, "com.talbetia.explorer.server", getScheduledMessage(ei), null);
        }

        StringBuilder msg = new StringBuilder();
        msg.append("There ");
        if (execStatus.length > 1) {
            msg.append("are ").append(execStatus.length).append(" scheduled executions");
        } else {
            msg.append("is one scheduled execution");
        }
        msg.append(" for the flow '").append(workflow).append("'.");
        return new MultiStatus("com.talbetia.explorer.server", IStatus.WARNING, execStatus, msg.toString(), null);
    }

    private String getScheduledMessage(final ScheduledItem info) {
        StringBuilder msg = new StringBuilder();
        // The schedule's toString() is appended right after the owner with no separator.
        msg.append("Owner: ").append(info.getOwner()).append(info.getExecutionInfo().getSchedule());
        return msg.toString();
    }

    /** The message shown in the content explorer if not logged in(). */
    private MessageFileStore[] notLoggedIn;

    /** Gets the cached single element, lazy instantiations. The cached element has the text defined
     * by {@link #getLoginMessage()}.
     * @return cached, non-null array with one element. */
    private synchronized MessageFileStore[] getNotLoggedInMessageFileStore() {
        // Built lazily once and then shared by all calls; synchronized so concurrent tree requests
        // never create two copies.
        if (notLoggedIn == null) {
            notLoggedIn = new MessageFileStore[] { new MessageFileStore(getMountID(), getLoginMessage()) };
        }
        return notLoggedIn;
    }

    /** @return the message to show in the content explorer if not logged in. */
    protected String getLoginMessage() {
        return "Double-click to connect to server";
    }

    /** @return The text used in the context menu to open a connection to the server. */
    public String getLoginActionMessage() {
        return "Connect to server";
    }

    /** @return the isRO */
    protected boolean isRO() {
        return m_isRO;
    }

    /**
     * {@inheritDoc}
     * @throws UnsupportedOperationException As we don't support copying from one server to another.
     */
    @Override
    public void performDownloadAsync(final RemoteExplorerFileStore source, final LocalExplorerFileStore target,
        final boolean deleteSource, final AfterRunCallback afterRunCallback) {
        // Downloads through this provider are always refused.
        throw new UnsupportedOperationException("Downloading from other servers is not supported.");
    }

    /** {@inheritDoc} */
    @Override
    public void performUploadAsync(final LocalExplorerFileStore source, final RemoteExplorerFileStore target,
            final boolean deleteSource, final boolean excludeDataInWorkflows,
            final AfterRunCallback callback) throws CoreException {
        // The upload runs as a scheduled background job, so this returns before the upload
        // finishes and the callback reports the result.
        if (!(target instanceof ServerExplorerFileStore) && !(target instanceof RestServerExplorerFileStore)) {
            throw new IllegalArgumentException("Can only upload to a ServerExplorerFileStore.");
        }
        WorkflowUpload uploadAction = new WorkflowUpload(null, source,
                target, deleteSource, excludeDataInWorkflows, callback);
        uploadAction.schedule();
    }

    /** Add a new connection change listener.
     * @param listener the {@link ConnectionChangeListener} to add
     */
    public void addConnectionChangeListener(final ConnectionChangeListener listener) {
        m_connectionChangeListeners.add(listener);
    }

    /** Remove an existing connection change listener.
     * @param listener the {@link ConnectionChangeListener} to remove
     */
    public void removeConnectionChangeListener(final ConnectionChangeListener listener) {
        m_connectionChangeListeners.remove(listener);
    }

    /** Calls the registered {@link ConnectionChangeListener}s with this instance if it has
     * actually changed. */
    protected void notifyConnectionChangeListeners() {
        // Compares against the last reported status so listeners fire only on a real
        // CONNECTED/DISCONNECTED transition; repeated logins or disposals with no change are
        // silent.
        ConnectionStatus newStatus =  isAuthenticated() ? ConnectionStatus.CONNECTED : ConnectionStatus.DISCONNECTED;
        if (m_connectionStatus != newStatus) {
            // The status is updated before the listeners run, so a listener that calls back into
            // this provider already sees the new status.
            m_connectionStatus = newStatus;
            for (ConnectionChangeListener listener : m_connectionChangeListeners) {
                try {
                    // A failing listener must not stop the others from being notified, so every
                    // Throwable is swallowed here.
                    listener.connectionChanged(this, newStatus);
                } catch (Throwable e) {
                    // do nothing.
                }
            }
        }
    }

    /** Return the server address with its REST path (e.g.
     * <tt>"http://localhost:8080/com.talbetia.enterprise.server/rest"</tt>).
     * @return The REST address or empty Optional, if no REST path or host is set or the host can't be parsed.
     */
    public Optional<URI> getRESTAddress() {
        // A null REST path yields empty even when a host is set; the path is only known from
        // storage or after login.
        if (m_restPath == null) {
            return Optional.empty();
        }
        String host = getHost();

        if (host != null) {
            try {
                URI uri = new URI(host);
                return Optional.of(new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(),
                        uri.getPort(), m_restPath, null, null));
            } catch (URISyntaxException ex) {
                LOGGER.info("Could not parse server address '" + host + "': " + ex.getMessage(), ex);
                return Optional.empty();
            }
        } else {
            return Optional.empty();
        }
    }


    /**
     * Return the authentication status.
     * @return <code>true</code> if the client is logged in to the server
     */
    protected boolean isAuthenticated() {
        // The reference is read twice; the null check protects only if the file system is not
        // swapped to null in between, which no shown code does.
        if (getRemoteFileSystem() != null) {
            return getRemoteFileSystem().isAuthenticated();
        } else {
            return false;
        }
    }

    private static String ADDRESS_KEY = "address";
    private static String RESTPATH_KEY = "restPath";
    private static String USER_KEY = "user";
    private static String AUTH_TYPE_KEY = "restAuthType";

    /**
     * {@inheritDoc}
     */
    @Override
    public void saveStateToPreferenceNode(final IEclipsePreferences node) {
        // store server address, rest path and user name
        String state = saveState();
        // The preference node is filled by parsing saveState() with the same parsers, so an unset
        // address is stored as the factory's default host, not as an empty value.
        node.put(ADDRESS_KEY, getServerAddressFromStorageString(state));
        String restPath = getRESTPathFromStorageString(state);
        // An empty REST path is not written, so a later load reads the default "" and the path is
        // taken from the server after login.
        if (!StringUtils.isEmpty(restPath)) {
            node.put(RESTPATH_KEY, restPath);
        }
        // The user is stored even when empty; on load an empty user is replaced by the system user
        // name.
        node.put(USER_KEY, getUserFromStorageString(state));
        if (m_useRest) {
            node.put(AUTH_TYPE_KEY, m_authType.name());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String loadStateFromPreferenceNode(final Preferences node) {
        String serverAddress = node.get(ADDRESS_KEY, "");

        // rest path can be empty at this point (it is retrieved from the server after login)
        String restPath = node.get(RESTPATH_KEY, "");

        // if no user name is given, use the name of the currently logged-in system user
        String user = node.get(USER_KEY, "");
        if (StringUtils.isEmpty(user)) {
            // The Java system property "user.name" is the operating-system account running the
            // client.
            user = System.getProperty("user.name");
        }

        String authType = node.get(AUTH_TYPE_KEY, "");
        if (!StringUtils.isEmpty(authType)) {
            // a REST mount
            m_useRest = true;
            m_authType = AuthenticationType.valueOf(authType);
            initRest(serverAddress, restPath, user, null, m_isRO);
            return saveState();
        }

        KnimeRemoteFileSystem fSystem = new KnimeRemoteFileSystem();

        // the remote location is only set if a server address is given
        if (!StringUtils.isEmpty(serverAddress)) {
            // Without an address the file system keeps no remote location, so saveState() below
            // returns the empty string.
            fSystem.setRemoteLocation(serverAddress, user);
        }

        // Loading replaces the file system without disposing the previous one and without
        // notifying connection listeners.
        m_restPath = restPath;
        m_remoteFileSystem.set(fSystem);

        // return state string
        return saveState();
    }

    /** @return the file system of an EJB mount or the content of a REST mount (null if neither is set up) */
    public RemoteFileSystem getRemoteFileSystem() {
        return m_useRest ? m_restContent.get() : m_remoteFileSystem.get();
    }

    /** @return whether the server is reached over REST */
    public boolean isUseRest() {
        return m_useRest;
    }

    /** @return how the user signs in */
    public AuthenticationType getUsedAuthenticationType() {
        return m_authType;
    }

    /** Sets the mount point root of a REST mount on its content. Called when set up and after each login. */
    protected void setMountPointRoot() {
        RestServerContent content = m_restContent.get();
        if (content != null) {
            content.setMountPointRoot(StringUtils.isEmpty(m_mountPointRoot) ? "/" : m_mountPointRoot);
        }
    }

    /** @return the server information (read over REST), or null if it can't be read */
    public ServerInformation getServerInformation() {
        RestServerContent content = m_restContent.get();
        if (m_useRest && (content != null)) {
            return content.getAuthenticator().getServerInformation();
        }
        if ((m_serverInformation == null) && getRESTAddress().isPresent()) {
            try {
                m_serverInformation = fetchServerInformation(getRESTAddress().get().toString());
            } catch (Exception e) {
                LOGGER.debug("Could not read the server information of " + getMountID() + ": " + e.getMessage(), e);
            }
        }
        return m_serverInformation;
    }

    /** Reads the server information from a REST address.
     * @param restAddress the REST address of the server
     * @return the server information
     * @throws InvalidServerConfigurationException if the address answers, but not with server information
     */
    public static ServerInformation fetchServerInformation(final String restAddress)
            throws InvalidServerConfigurationException {
        WebClient client = WebClient.create(restAddress, Arrays.asList(new MasonDeserializer()));
        try {
            Util.configureSSLOnClient(client);
            HTTPConduit conduit = WebClient.getConfig(client).getHttpConduit();
            conduit.getClient().setConnectionTimeout(CONNECTION_TIMEOUT);
            conduit.getClient().setReceiveTimeout(CONNECTION_TIMEOUT);
            ServerInformation info = client.get(ServerInformation.class);
            if ((info == null) || (info.getVersion() == null)) {
                throw new InvalidServerConfigurationException(
                    "The address '" + restAddress + "' answers, but gives no valid server information.");
            }
            return info;
        } finally {
            client.close();
        }
    }

    /** @return the REST address with the API version (e.g. <tt>".../rest/v4"</tt>), or empty */
    public Optional<URI> getRESTAddressWithVersion() {
        return getRESTAddress().map(uri -> URI.create(uri.toString() + REST_VERSION_PATH));
    }

    /** Connects (opens the login) and waits until the repository has been read.
     * @param timeout the time to wait for the repository in milliseconds
     * @throws TimeoutException if the repository wasn't read in time
     */
    public void connectAndWaitForRepository(final int timeout) throws TimeoutException {
        if (isAuthenticated()) {
            return;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        final InfoChangeListener listener = new InfoChangeListener() {
            @Override
            public void infoChanged(final String fileStoreName) {
                getRemoteFileSystem().removeCacheUpdateListener(this);
                latch.countDown();
            }
        };
        if (login(listener)) {
            try {
                if (!latch.await(timeout, TimeUnit.MILLISECONDS)) {
                    throw new TimeoutException("The repository of " + getMountID() + " was not read in time.");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new TimeoutException("Interrupted while waiting for the repository of " + getMountID());
            }
        }
    }

    /** Signs in to a REST mount: in the browser, or with user and password.
     * @param listener the listener to register with the update manager after a successful login, may be null
     * @return true if the login was successful
     */
    private boolean loginRest(final InfoChangeListener listener) {
        RestServerContent content = m_restContent.get();
        Shell shell = Display.getCurrent().getActiveShell();
        IStatus status;
        if (content.getAuthenticator() instanceof CredentialsAuthenticator) {
            CredentialsAuthenticator authenticator = (CredentialsAuthenticator)content.getAuthenticator();
            ServerLoginDialog login = new ServerLoginDialog(shell, getHost(), authenticator.getUser());
            if (login.open() != Window.OK) {
                return false;
            }
            authenticator.setUser(login.getUsername());
            AtomicReference<IStatus> statusRef = new AtomicReference<>();
            BusyIndicator.showWhile(Display.getCurrent(), () -> statusRef.set(authenticator.login(login.getPassword())));
            status = statusRef.get();
        } else {
            OAuthAuthenticator authenticator = (OAuthAuthenticator)content.getAuthenticator();
            OAuthAuthenticationInformation authInfo = null;
            String noInfo = "The server at " + authenticator.getRestAddress() + " offers no sign-in in the browser.";
            try {
                // the server tells with its information how to sign in
                authInfo = authenticator.getServerInformation().getOAuthInformation().orElse(null);
            } catch (Exception e) {
                // the example server's authenticator needs no information
                LOGGER.debug("No sign-in information from " + authenticator.getRestAddress() + ": " + e.getMessage(),
                    e);
                noInfo = "Could not reach the server at " + authenticator.getRestAddress() + ": " + e.getMessage();
            }
            if ((authInfo == null) && !(authenticator instanceof ExampleServerAuthenticator)) {
                status = new Status(IStatus.ERROR, "com.talbetia.explorer.server", noInfo);
            } else {
                OAuthLoginDialog dialog = new OAuthLoginDialog(shell, authenticator, authInfo, getMountID(), isHub());
                dialog.open();
                status = dialog.getStatus();
            }
        }
        switch (status.getSeverity()) {
            case IStatus.ERROR:
                MessageDialog.openError(shell, "Login failed",
                    (status.getException() != null) ? status.getException().getMessage() : status.getMessage());
                return false;
            case IStatus.CANCEL:
                MessageDialog.openInformation(shell, "Login canceled", status.getMessage());
                return false;
            default:
                setMountPointRoot();
                UpdateManager.INSTANCE.addServerToUpdate(this, listener);
                notifyConnectionChangeListeners();
                return true;
        }
    }

    /** After an EJB login: offers to move the mount to REST if the server has REST, unless the user said no.
     * @param fs the file system just logged in
     */
    private void warnAboutEJB(final KnimeRemoteFileSystem fs) {
        Optional<String> restPath = fs.getRESTPath();
        if (restPath.isEmpty()) {
            return;
        }
        Preferences prefs =
            InstanceScope.INSTANCE.getNode(MountSettings.getMountpointPreferenceLocation()).node(getMountID());
        if (prefs.getBoolean(IGNORE_EJB_WARNING_PREF_KEY, false)) {
            return;
        }
        try {
            List<MountSettings> settings = MountSettings.loadSortedMountSettingsFromPreferences();
            EJBConnectionWarningDialog dialog = new EJBConnectionWarningDialog(Display.getCurrent().getActiveShell(),
                getMountID(), restPath, fs.getUser(), m_authType, fs.getServerAddress(), m_isRO,
                settings, true, false);
            int result = dialog.open();
            if (dialog.isIgnoreEJBWarning()) {
                prefs.putBoolean(IGNORE_EJB_WARNING_PREF_KEY, true);
            }
            if (result == Window.OK) {
                // the mount is now a REST mount: this EJB connection ends
                disconnect();
            }
        } catch (Exception e) {
            LOGGER.warn("Could not offer to update the connection of " + getMountID() + ": " + e.getMessage(), e);
        }
    }

    /** @return whether this mount's content is a hub */
    private boolean isHub() {
        RestServerContent content = m_restContent.get();
        return (content instanceof HubContent) || ((content != null) && content.isHubServerContent());
    }

    /** Adds the actions for a single selected item of a REST mount.
     * @param viewer the explorer view
     * @param manager the menu
     * @param sel the selected item
     */
    private void addRestContextMenuActions(final ExplorerView viewer, final IMenuManager manager,
            final RestServerExplorerFileStore sel) {
        final String delete = "org.knime.workbench.explorer.action.delete";
        RemoteExplorerFileInfo info = sel.fetchInfo();
        ExplorerAction a;
        if (info.isWorkflow()) {
            if (sel.getServerFeatures().supportsExecution()) {
                a = new RestServerExecuteAction(viewer);
                a.setReadOnly(isRO());
                manager.insertBefore(delete, a);
                a = new ResetWorkflowAction(viewer);
                a.setReadOnly(isRO());
                manager.insertBefore(delete, a);
            }
            manager.insertBefore(delete, new OpenInWebPortalAction(viewer, this));
            manager.insertBefore(delete, new ShowAPIDefinitionAction(viewer, this));
        } else if (info.isWorkflowJob()) {
            manager.insertBefore(delete, new OpenInWebPortalAction(viewer, this));
            a = new ServerShowNodeMsgAction(viewer);
            a.setReadOnly(isRO());
            manager.insertBefore(delete, a);
            if (((AbstractServerExplorerFileInfo)info).getMasonError().isPresent()) {
                a = new ShowErrorMessageAction(viewer);
                a.setReadOnly(isRO());
                manager.insertBefore(delete, a);
            }
            a = new ServerCancelExecutionAction(viewer);
            a.setReadOnly(isRO());
            manager.insertBefore(delete, a);
            manager.insertBefore(delete, new SaveFlowInMemAction(viewer));
            Optional<JobWorkflowProvider> jwp = JobWorkflowProvider.getJobWorkflowProvider();
            if (jwp.isPresent()) {
                a = new OpenJobWorkflowAction(viewer, jwp.get());
                a.setReadOnly(isRO());
                manager.insertBefore(delete, a);
            }
        } else if (info.isScheduledFlow()) {
            a = new RestShowScheduleInfoAction(viewer);
            a.setReadOnly(isRO());
            manager.insertBefore(delete, a);
        } else if (info.isWorkflowGroup()) {
            manager.insertBefore(delete, new OpenInWebPortalAction(viewer, this));
        }
        if ((info.isWorkflow() || info.isWorkflowTemplate() || info.isFile()) && supportsSnapshots()) {
            a = new CreateSnapshotAction(viewer);
            a.setReadOnly(isRO());
            manager.insertAfter(delete, a);
            a = new ShowServerHistoryViewAction(viewer);
            a.setReadOnly(isRO());
            manager.insertAfter(delete, a);
        }
        manager.insertBefore(delete, new Separator());
        a = new PermissionsGroupAction(viewer);
        a.setReadOnly(isRO());
        manager.add(a);
        a = new EditPropertyAction(viewer, this);
        a.setReadOnly(isRO());
        manager.add(a);
        manager.add(new Separator());
        manager.add(new OpenMetaInfoAction(viewer, this));
    }

    /** @return the icon of an item of a REST mount */
    private Image getRestImage(final RestServerExplorerFileStore store) {
        RemoteExplorerFileInfo info = store.fetchInfo();
        if (info.isScheduledFlow()) {
            return ImageRepository.getIconImage(SharedImages.ServerScheduledJob);
        } else if (info.isWorkflowJob()) {
            ImgDecorator[] decorators = getDecorators(info);
            if (info.isExecuted()) {
                return ImageRepository.getIconImage(SharedImages.ServerJobExecuted, decorators);
            } else if (info.isExecuting()) {
                return ImageRepository.getIconImage(SharedImages.ServerJobExecuting, decorators);
            } else if (info.isConfigured()) {
                return ImageRepository.getIconImage(SharedImages.ServerJobConfigured, decorators);
            } else if (info.isIdle()) {
                return ImageRepository.getIconImage(SharedImages.ServerJobIdle, decorators);
            }
            return ImageRepository.getIconImage(SharedImages.ServerJobUnknown);
        } else if (info.isWorkflowGroup() && info.isReservedSystemItem()) {
            return ImageRepository.getIconImage(SharedImages.SystemFolder);
        } else if (info.isWorkflow() && info.isReservedSystemItem()) {
            return ImageRepository.getIconImage(SharedImages.SystemFlow);
        }
        return AbstractContentProvider.getWorkspaceImage(store);
    }

}
