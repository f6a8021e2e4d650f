/*
 * Connects the explorer view to a Hub server by building on the server content provider: it logs
 * in with OAuth, lists content through a HubContent whose mount root becomes /Users/<user> once
 * the user is known, and shapes the context menu around spaces, workflows and jobs. An empty space
 * or an empty root gets two-line MessageFileStore hints built per mount ID in the constructors.
 * getChildren, onDoubleClick, getDropTarget and getImage find these hints again by comparing their
 * text with the same line arrays, so the arrays must exist before any of those methods run. A
 * copy, move or drop onto the root goes through a create-space dialog, and an upload into a public
 * space goes through a warning dialog, before the superclass does the transfer. State is saved as
 * a "user,address" pair that the storage constructor parses back.
 */
package com.talbetia.explorer.server.internal;

import com.talbetia.enterprise.client.api.ServerFeatures;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;
import com.talbetia.enterprise.client.filesystem.RemoteFileSystem;
import com.talbetia.enterprise.client.rest.HubContent;
import com.talbetia.enterprise.client.rest.RestServerContent;
import com.talbetia.enterprise.utility.KnimeServerConstants;
import com.talbetia.explorer.server.AbstractServerContentProviderFactory;
import com.talbetia.explorer.server.AbstractServerExplorerFileInfo;
import com.talbetia.explorer.server.ExplorerServerContentProvider;
import com.talbetia.explorer.server.hub.KNIMEHubConstants;
import com.talbetia.explorer.server.internal.dialogs.CreateSpaceDialog;
import com.talbetia.explorer.server.internal.view.actions.ExplorerServerLoginAction;
import com.talbetia.explorer.server.internal.view.actions.ExplorerServerLogoutAction;
import com.talbetia.explorer.server.internal.view.actions.OpenMetaInfoAction;
import com.talbetia.explorer.server.internal.view.actions.SaveFlowInMemAction;
import com.talbetia.explorer.server.internal.view.actions.ServerCancelExecutionAction;
import com.talbetia.explorer.server.internal.view.actions.ServerShowNodeMsgAction;
import com.talbetia.explorer.server.internal.view.actions.jobworkflow.CreateAndOpenJobWorkflowAction;
import com.talbetia.explorer.server.internal.view.actions.jobworkflow.JobWorkflowProvider;
import com.talbetia.explorer.server.internal.view.actions.jobworkflow.OpenJobWorkflowAction;
import com.talbetia.explorer.server.internal.view.actions.rest.CopyKnimeHubURLAction;
import com.talbetia.explorer.server.internal.view.actions.rest.CreateSpaceAction;
import com.talbetia.explorer.server.internal.view.actions.rest.OpenInKnimeHubAction;
import com.talbetia.explorer.server.internal.view.actions.rest.ResetWorkflowAction;
import com.talbetia.explorer.server.internal.view.actions.rest.RestServerExecuteAction;
import com.talbetia.explorer.server.internal.view.actions.rest.RestShowScheduleInfoAction;
import com.talbetia.explorer.server.internal.view.actions.rest.ShowErrorMessageAction;
import com.talbetia.explorer.server.rest.ExampleServerAuthenticator;
import com.talbetia.explorer.server.rest.OAuthAuthenticator;
import com.talbetia.explorer.server.rest.RestMetaInfo;
import com.talbetia.explorer.server.rest.RestServerExplorerFileStore;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.knime.core.node.NodeLogger;
import org.knime.core.util.DesktopUtil;
import org.knime.core.util.HubStatistics;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.LocalExplorerFileStore;
import org.knime.workbench.explorer.filesystem.MessageFileStore;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileInfo;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.KNIMEMenuManager;
import org.knime.workbench.explorer.view.actions.AbstractCopyMoveAction;
import org.knime.workbench.explorer.view.actions.CopyMountpointRelativeURLAction;
import org.knime.workbench.explorer.view.actions.CopyURLAction;
import org.knime.workbench.explorer.view.actions.DownloadAndOpenWorkflowAction;
import org.knime.workbench.explorer.view.actions.ExplorerAction;
import org.knime.workbench.explorer.view.actions.GlobalCopyAction;
import org.knime.workbench.explorer.view.actions.GlobalDeleteAction;
import org.knime.workbench.explorer.view.actions.GlobalMoveAction;
import org.knime.workbench.explorer.view.actions.GlobalRefreshAction;
import org.knime.workbench.explorer.view.actions.GlobalRenameAction;
import org.knime.workbench.explorer.view.actions.NewWorkflowGroupAction;
import org.knime.workbench.explorer.view.preferences.MountSettings;
import org.knime.workbench.ui.util.IRegisteredServerInfoService;
import org.osgi.service.prefs.Preferences;

/**
 * The special ContentProvider to view content stored on the KNIME Hub (aka KNIME Community Hub, aka KNIME Workflow
 * Hub) It extends ExplorerServerContentProvider to recycle some functionality from its super class
 */
public class WorkflowHubContentProvider extends ExplorerServerContentProvider {

    /**
     * Shared logger for the address derivation, browser launch, child listing and statistics paths
     * below.
     */
    private static final NodeLogger LOGGER = NodeLogger.getLogger(WorkflowHubContentProvider.class);

    /**
     * Prefix of the per-user mount root; setMountPointRoot appends the user name to it.
     */
    private static final String USERS = "/Users/";

    /**
     * The REST path appended to the hub URL for HUB operations like login and listing.
     */
    protected static final String REST_PATH = "/knime/rest";

    /**
     * Part of the URL to visit the public information about the community hub.
     */
    private static final String ABOUT_SITE = "/site/about";

    /**
     * Messages shown in the root when no spaces are available.
     */
    private static final String[] EMPTY_ROOT_MESSAGES = {"No spaces are available. Please",
        "right click to create your first space!"};

    /**
     * The Preference key to control warning information at upload.
     */
    private static final String HIDE_PUBLIC_SPACE_UPLOAD_WARNING_PREF_KEY = "hidePublicSpaceUploadWarning";

    /**
     * The upload limit for the community hub is 50mb.
     */
    private static final long SINGLE_FILE_UPLOAD_LIMIT = (50 * 1024L * 1024L);

    /**
     * The message lines shown for an empty public space
     */
    private String[] m_emptyPublicSpaceMessage;

    /**
     * The message lines shown for an empty private space
     */
    private String[] m_emptyPrivateSpaceMessage;

    /**
     * Constructor when calling the community hub with additional MountID
     *
     * @param mountID the mount id to display in the warning message in the dialog
     */
    public WorkflowHubContentProvider(final AbstractServerContentProviderFactory factory, final String mountID,
        final String serverAddress, final String restPath, final String user, final String password,
        final boolean isRO, final String mountPointRoot) {
        // The OAuth authentication type is fixed here, so every Hub provider built through these
        // constructors logs in with OAuth whatever the factory is.
        super(factory, mountID, serverAddress, restPath, user, password, isRO, true, mountPointRoot,
            KnimeServerConstants.AuthenticationType.OAuth);
        // Builds the hint lines only after super returns; the hint-matching methods read these
        // fields later.
        createSpaceMessages(mountID);
    }

    /**
     * Constructor when calling the community hub with additional MountID
     *
     * @param mountID the mount id to display in the warning message in the dialog
     */
    public WorkflowHubContentProvider(final AbstractServerContentProviderFactory factory, final String mountID) {
        // Starts with no credentials and an empty mount point root on the community hub factory's (else the
        // default) Hub address. The real root is set by setMountPointRoot once the user is known.
        this(factory, mountID, (factory instanceof KNIMECommunityHubServerContentProviderFactory)
            ? ((KNIMECommunityHubServerContentProviderFactory)factory).getDefaultHost()
            : KNIMEHubConstants.SERVER_ADDRESS, REST_PATH, "", "", false, "");
    }

    /**
     * Constructor from settings file that is read at the beginning of a session to recreate remote /local connection.
     * This parses the KNIME Hub settings from a given String. The format is:
     * <p>
     * <code>[username],[KNIME Hub server address]</code>
     * </p>
     *
     * @param storage The string from the settings file.
     */
    public WorkflowHubContentProvider(final AbstractServerContentProviderFactory factory, final String mountID,
        final String storage) {
        // The user and address both come from the comma string that loadStateFromPreferenceNode
        // rebuilds; no password is stored, so the user logs in again. The mount point root is null
        // until setMountPointRoot sets it from the logged-in user.
        this(factory, mountID, getServerAddressFromStorage(storage), REST_PATH, getUserNameFromStorage(storage), "",
            false, null);
    }

    @Override
    public String getLoginActionMessage() {
        // Text of the login entry, distinct from the double-click hint in getLoginMessage.
        return "Connect to KNIME Hub";
    }

    @Override
    public Optional<URI> getWebAddress() {
        try {
            // String.replace removes every "api." occurrence, unlike getBrowserAddress, which
            // removes only the first.
            return Optional.of(new URI(getHost().replace("api.", "")));
        } catch (URISyntaxException e) {
            LOGGER.error("The web address couldn't be derived from the server address. The server address is: "
                + getHost(), e);

            // An unparseable host yields no web address rather than an exception.
            return Optional.empty();
        }
    }

    /**
     * Protected constructor for the workflow hub content provider created from a given rest server content.
     *
     * @param mountId mountId to display in the explorer header.
     * @param restContent An instance of a rest server content which represents the workflow hub.
     * @param readOnly Whether this WorkflowHubContentProvider shall provide read-only access or not
     */
    protected WorkflowHubContentProvider(final AbstractServerContentProviderFactory factory, final String mountId,
        final RestServerContent restContent, final boolean readOnly) {
        // Same fixed OAuth type as the public constructors, here over an already built rest
        // content.
        super(factory, mountId, restContent, readOnly, //
            KnimeServerConstants.AuthenticationType.OAuth);
        createSpaceMessages(mountId);
    }

    /**
     * Fills both empty-space hint arrays. Each holds exactly two lines, which the
     * create*MessageFileStore methods and getImage index directly.
     */
    private void createSpaceMessages(final String mountID) {
        // The mount ID "My-KNIME-Hub" is shown as "KNIME Community Hub"; any other mount ID is
        // shown as itself, so a mount "Team" yields "...privately on Team or double-click...".
        String hubName = "My-KNIME-Hub".equals(mountID) ? "KNIME Community Hub" : mountID;
        m_emptyPrivateSpaceMessage = new String[]{"Drag and drop your workflows here to store them",
            "privately on " + hubName + " or double-click to learn more."};
        m_emptyPublicSpaceMessage = new String[]{"Drag and drop your workflows here to share them",
            "publicly on " + hubName + " or double-click to learn more."};
    }

    @Override
    protected String getLoginMessage() {
        // Hint shown in the tree while logged out; double-clicking it starts the login.
        return "Double click to connect to KNIME Hub";
    }

    @Override
    public void
        addContextMenuActions(final ExplorerView viewer, final IMenuManager manager, final Set<String> visibleIDs,
            final Map<AbstractContentProvider, List<AbstractExplorerFileStore>> selection) {
        // The menu is rebuilt from scratch on every call, so nothing from a previous selection
        // carries over.
        manager.removeAll();

        // check to see if we are logged out.
        if (!getRemoteFileSystem().isAuthenticated()) {
            // Logged out, the menu holds only the login action; the menu is then locked so that
            // other contributors cannot add actions for this item.
            manager.add(new ExplorerServerLoginAction(viewer, this, getMountID()));

            // Disables all the other actions not used for that item.
            if (manager instanceof KNIMEMenuManager) {
                ((KNIMEMenuManager)manager).setAllowAddingActions(false);
            }

            return;
        }

        // this makes sure, that we don't include workflows from other
        // servers as well.
        List<AbstractExplorerFileStore> mySelection = selection.get(this);
        // Selections that hold only items of other providers get no entries from this provider.
        if (mySelection == null) {
            return;
        }

        // ID of the action that opens the create group, which later serves as the anchor for the
        // Open submenu and is looked up again to set its read-only flag.
        String createGroupID;
        // Offers Create Space only when the sole selection is the root, or one of the root's empty
        // hint lines, which stands in for the root.
        if (mySelection.size() == 1 && (Objects.equals(mySelection.get(0), getRootStore()) || //
            (mySelection.get(0) instanceof MessageFileStore && //
                messageEqualsOneOf((MessageFileStore)mySelection.get(0), EMPTY_ROOT_MESSAGES)))) {

            // only show the "create space" action when clicked on the root folder
            manager.add(new CreateSpaceAction(viewer));

            // Must equal the contribution ID under which CreateSpaceAction is registered, since
            // find and insertBefore look it up by this string.
            createGroupID = "com.talbetia.explorer.server.view.actions.rest.createSpaceAction";
        } else {
            // otherwise, or if more than one element are selected, create new group is as usual
            manager.add(new NewWorkflowGroupAction(viewer));
            // Must equal the contribution ID of NewWorkflowGroupAction for the same reason.
            createGroupID = "org.knime.explorer.view.actions.newgroup";
        }

        manager.add(new Separator());
        manager.add(new GlobalDeleteAction(viewer));
        manager.add(new GlobalRenameAction(viewer));
        manager.add(new Separator());
        manager.add(new GlobalRefreshAction(viewer));

        manager.add(new Separator());

        IMenuManager copyUrlSubmenu = new MenuManager("Copy Location", "copy-url");
        manager.add(copyUrlSubmenu);
        copyUrlSubmenu.add(new CopyURLAction(viewer, viewer.getClipboard()));
        copyUrlSubmenu.add(new CopyMountpointRelativeURLAction(viewer, viewer.getClipboard()));
        copyUrlSubmenu.add(new CopyKnimeHubURLAction(viewer, viewer.getClipboard()));

        ExplorerAction action;

        // Server features decide below whether execution-related actions (new job, execute, reset)
        // are offered.
        ServerFeatures serverFeatures = getRemoteFileSystem().getServerFeatures();

        // All item-specific actions apply only to a single selected remote item; multi-selections
        // get just the common entries.
        if (mySelection.size() == 1 && mySelection.get(0) instanceof RemoteExplorerFileStore) {
            RemoteExplorerFileStore sel = (RemoteExplorerFileStore)mySelection.get(0);
            // fetchInfo is called once here and its result drives every branch below.
            RemoteExplorerFileInfo selInfo = sel.fetchInfo();
            if (selInfo.isWorkflow() || selInfo.isWorkflowGroup() || selInfo.isComponentTemplate()) {

                IMenuManager openSubmenu = new MenuManager("Open", "open");
                // The Open submenu goes right before the create action so that it comes first
                // among the item actions.
                manager.insertBefore(createGroupID, openSubmenu);

                if (selInfo.isWorkflow() || selInfo.isComponentTemplate()) {

                    // Opening a workflow or component downloads a local copy and opens it in the
                    // workbench.
                    Action daowa =
                        new DownloadAndOpenWorkflowAction(viewer.getSite().getPage(), Arrays.asList(sel));
                    daowa.setText("as Local Copy");
                    daowa.setImageDescriptor(ImageRepository.getImageDescriptor(ImageRepository.SharedImages.Workflow));
                    openSubmenu.add(daowa);

                    // Execution actions appear only when the server reports that it supports
                    // execution.
                    if (serverFeatures.supportsExecution()) {
                        // Creating a job also needs a registered JobWorkflowProvider; without one
                        // only the execute action is added.
                        Optional<JobWorkflowProvider> jwp = JobWorkflowProvider.getJobWorkflowProvider();
                        if (jwp.isPresent()) {
                            // add create job action
                            action = new CreateAndOpenJobWorkflowAction(viewer, jwp.get());
                            action.setText("as new Job on KNIME Hub");
                            action.setReadOnly(isRO());
                            action.setImageDescriptor(
                                ImageRepository.getImageDescriptor(ImageRepository.SharedImages.ServerJob));
                            openSubmenu.add(action);
                        }

                        // add execute action
                        action = new RestServerExecuteAction(viewer);
                        action.setReadOnly(isRO());
                        // Placed before Delete, which is one of the anchor IDs used throughout
                        // this method.
                        manager.insertBefore("org.knime.workbench.explorer.action.delete", action);
                    }
                }

                // Reset applies to workflows only, not to groups or components, and only when
                // execution is supported.
                if (selInfo.isWorkflow() && serverFeatures.supportsExecution()) {
                    action = new ResetWorkflowAction(viewer);
                    action.setReadOnly(isRO());
                    action.setImageDescriptor(
                        ImageRepository.getImageDescriptor(ImageRepository.SharedImages.ResetWorkflow));
                    // insert after rename
                    manager.insertAfter("org.knime.workbench.explorer.action.rename", action);
                }

                // Every workflow, group or component gets an entry that opens the item on the Hub
                // website.
                action = new OpenInKnimeHubAction(viewer);
                action.setText("in KNIME Hub");
                action.setImageDescriptor(ImageRepository.getImageDescriptor(ImageRepository.SharedImages.WorkflowHub));
                openSubmenu.add(action);

                // Separates the Open submenu from the create and edit actions that follow.
                manager.insertBefore(createGroupID, new Separator());
            } else if (selInfo.isWorkflowJob()) {

                IMenuManager openSubmenu = new MenuManager("Open", "open");
                // Job items are never the root, so here the anchor is the new-group ID rather than
                // createGroupID.
                manager.insertBefore("org.knime.explorer.view.actions.newgroup", openSubmenu);

                // Opening a job needs a JobWorkflowProvider; without one the Open submenu stays
                // empty.
                Optional<JobWorkflowProvider> jwp = JobWorkflowProvider.getJobWorkflowProvider();
                if (jwp.isPresent()) {
                    action = new OpenJobWorkflowAction(viewer, jwp.get());
                    action.setReadOnly(isRO());
                    action.setText("Job");
                    action.setImageDescriptor(
                        ImageRepository.getImageDescriptor(ImageRepository.SharedImages.ServerJob));
                    openSubmenu.add(action);
                }

                manager.insertBefore("org.knime.explorer.view.actions.newgroup", new Separator());

                // add message
                action = new ServerShowNodeMsgAction(viewer);
                action.setReadOnly(isRO());
                manager.insertBefore("org.knime.workbench.explorer.action.delete", action);

                // add error message
                if (((AbstractServerExplorerFileInfo)selInfo).getMasonError().isPresent()) {
                    // The error-message action is only offered when the job info carries a present
                    // error value.
                    action = new ShowErrorMessageAction(viewer);
                    action.setReadOnly(isRO());
                    manager.insertBefore("org.knime.workbench.explorer.action.delete", action);
                }

                // add cancel job
                action = new ServerCancelExecutionAction(viewer);
                action.setReadOnly(isRO());
                manager.insertBefore("org.knime.workbench.explorer.action.delete", action);

                // add download workflow from memory
                action = new SaveFlowInMemAction(viewer);
                manager.insertBefore("org.knime.workbench.explorer.action.delete", action);

            } else if (selInfo.isScheduledFlow() && !selInfo.isReservedSystemItem()) {
                // Reserved system items get no schedule entry even when they are scheduled.
                action = new RestShowScheduleInfoAction(viewer);
                action.setReadOnly(isRO());
                manager.insertBefore("org.knime.workbench.explorer.action.delete", action);
            }
            // Closes the group of item actions inserted before Delete.
            manager.insertBefore("org.knime.workbench.explorer.action.delete", new Separator());
            manager.add(new Separator());
            // Metadata viewing is offered for any single remote item, whatever branch above was
            // taken.
            manager.add(new OpenMetaInfoAction(viewer, this));
        }

        manager.add(new Separator());

        // Logout always ends the menu of an authenticated provider.
        manager.add(new ExplorerServerLogoutAction(viewer, this));

        // re-set some of the actions as "allow while in read-only mode"
        // and prevent further actions from being added
        ActionContributionItem item =
            (ActionContributionItem)manager.find("org.knime.workbench.explorer.action.delete");
        ((ExplorerAction)item.getAction()).setReadOnly(isRO());

        // Like Delete above, Rename and the create action take the provider's read-only flag. The
        // casts rely on these IDs being present in the menu as ExplorerActions.
        item = (ActionContributionItem)manager
            .find("org.knime.workbench.explorer.action.rename");
        ((ExplorerAction)item.getAction()).setReadOnly(isRO());

        // createGroupID picks Create Space or New Workflow Group, whichever was added above.
        item = (ActionContributionItem)manager
            .find(createGroupID);
        ((ExplorerAction)item.getAction()).setReadOnly(isRO());

        // Locking the menu stops later contributors from adding entries to it.
        if (manager instanceof KNIMEMenuManager) {
            ((KNIMEMenuManager)manager).setAllowAddingActions(false);
        }
    }

    @Override
    protected void setMountPointRoot() {
        // The mount root is /Users/<user>, for example /Users/u1 for user u1. It is pushed into
        // the rest content together with the Hub flag, so calling this before login would take the
        // user from an unauthenticated file system.
        m_mountPointRoot = USERS + getRemoteFileSystem().getUser();
        ((RestServerContent)getRemoteFileSystem()).setMountPointRoot(m_mountPointRoot);
        ((RestServerContent)getRemoteFileSystem()).setIsHubServerContent(true);
    }

    @Override
    protected RestServerContent createRestContent(final String serverAddress, final String restPath,
        final String user, final String mountPointRoot, final OAuthAuthenticator authenticator) {
        // Each provider builds a HubContent rather than the plain server content, so Hub-specific
        // REST behaviour applies to every listing.
        return new HubContent(serverAddress, restPath, user, mountPointRoot, authenticator);
    }

    /**
     * A single file may be at most 50 MiB (52,428,800 bytes) on the mount "My-KNIME-Hub"; any
     * other mount has no practical limit.
     */
    @Override
    public long getUploadLimit() {
        // This is only set for the public hub
        return "My-KNIME-Hub".equals(getMountID()) ? SINGLE_FILE_UPLOAD_LIMIT : Long.MAX_VALUE;
    }

    @Override
    public String saveState() {
        // Produces the "user,address" format that the storage constructor parses.
        return getRemoteFileSystem().getUser() + "," + getRemoteFileSystem().getServerAddress();
    }

    private static String getUserNameFromStorage(final String storage) {
        // The -1 limit keeps empty fields, so ",addr" gives an empty user instead of shifting the
        // address into the user slot.
        return storage.split(",", -1)[0];
    }

    private static String getServerAddressFromStorage(final String storage) {
        String[] parts = storage.split(",", -1);

        // "u1,addr" gives addr; a string without a comma falls back to the default Hub address.
        return parts.length > 1 ? parts[1] : KNIMEHubConstants.SERVER_ADDRESS;
    }

    @Override
    public void saveStateToPreferenceNode(final IEclipsePreferences node) {
        // Saves the same two values as saveState, under separate keys.
        node.put("username", getRemoteFileSystem().getUser());
        node.put("serveraddress", getRemoteFileSystem().getServerAddress());
    }

    @Override
    public String loadStateFromPreferenceNode(final Preferences node) {
        // Rebuilds the comma string from the two keys. A missing user becomes empty and a missing
        // address becomes the default, so the storage constructor always receives two fields.
        return (node.get("username", "")) + "," + node.get("serveraddress", KNIMEHubConstants.SERVER_ADDRESS);
    }

    @Override
    public boolean canHostComponentTemplates() {
        // Components may be stored here, but metanode templates may not.
        return true;
    }

    @Override
    public boolean canHostMetaNodeTemplates() {
        return false;
    }

    @Override
    public AbstractExplorerFileStore[] getChildren(final Object parentElement) {
        // Listing comes from the superclass. Only an empty result is replaced with hint lines, so
        // a space or root that has content is returned unchanged.
        AbstractExplorerFileStore[] children = super.getChildren(parentElement);

        if (children.length == 0 && parentElement instanceof AbstractExplorerFileStore) {
            AbstractExplorerFileStore store = (AbstractExplorerFileStore)parentElement;

            // Items directly below the root are spaces. Hint lines under the root also have the
            // root as parent, and the MessageFileStore check keeps them from getting hint children
            // of their own.
            if (getRootStore().equals(store.getParent()) && !(store instanceof MessageFileStore)) {
                // The hint wording depends on whether the space is private.
                return store.fetchInfo().isPrivateSpace() ? createEmptyPrivateSpaceMessageFileStore(store)
                    : createEmptyPublicSpaceMessageFileStore(store);
            }

            // An empty root gets the create-space hint, which double-click and drop handle
            // specially.
            if (getRootStore().equals(store)) {
                return createEmptyRootMessageFileStore(getRootStore());
            }
        }
        return children;
    }

    @Override
    protected void onDoubleClick(final AbstractExplorerFileStore fileStore, final ExplorerView view) {
        // The hints of an empty space open the about page in the browser, for example <web
        // address>/site/about.
        if (fileStore instanceof MessageFileStore && //
            (messageEqualsOneOf((MessageFileStore)fileStore, m_emptyPrivateSpaceMessage)
                || messageEqualsOneOf((MessageFileStore)fileStore, m_emptyPublicSpaceMessage))) {
            String infoAddress = getBrowserAddress() + ABOUT_SITE;
            try {
                // A malformed address is only logged; the double-click then does nothing.
                DesktopUtil.browse(new URL(infoAddress));
            } catch (MalformedURLException e) {
                LOGGER.warn("Could not open Browser at " + infoAddress, e);
            }
        } else
           if (fileStore instanceof MessageFileStore && //
            (messageEqualsOneOf((MessageFileStore)fileStore, EMPTY_ROOT_MESSAGES))) {
            // The root hint opens the create-space dialog with an empty default name.
            CreateSpaceDialog dialog = new CreateSpaceDialog(Display.getDefault().getActiveShell(),
                (RestServerExplorerFileStore)getRootStore(), "");
            dialog.open();
        } else {
            // Every other item keeps the default double-click handling, such as the login hint or
            // opening a workflow.
            super.onDoubleClick(fileStore, view);
        }
    }

    private String getBrowserAddress() {
        // Removes only the first "api." from the address, giving the browser-facing host that is
        // used for the about page and the upload warning.
        return StringUtils.replaceOnce(getRemoteFileSystem().getServerAddress(), "api.", "");
    }

    @Override
    public String toString() {
        RemoteFileSystem system = getRemoteFileSystem();

        // Without a file system the label falls back to the default Hub address.
        String address = system == null ?
            KNIMEHubConstants.HUB_ADDRESS : system.getServerAddress();
        return system != null && !StringUtils.isEmpty(system.getUser()) ?
             (system.getUser() + "@" + address.replace("https://", "")) : //
            address.replace("https://", "");
    }

    /**
     * Hint items are recognised only by their text: the item's toString is compared with every
     * line of every given array, so a real item whose name equals a hint line would also match.
     */
    private static boolean messageEqualsOneOf(final MessageFileStore message, final String[]... arrs) {
        for (String[] arr : arrs) {
            // contentEquals compares exact characters; spacing or case differences do not match.
            if (Arrays.stream(arr).anyMatch(msg -> msg.contentEquals(message.toString()))) {
                return true;
            }
        }

        return false;
    }

    /**
     * The two lines appear as two sibling items under the empty public space.
     */
    private MessageFileStore[] createEmptyPublicSpaceMessageFileStore(final AbstractExplorerFileStore parent) {
        return new MessageFileStore[]{new MessageFileStore(getMountID(), m_emptyPublicSpaceMessage[0], parent),
            new MessageFileStore(getMountID(), m_emptyPublicSpaceMessage[1], parent),};
    }

    /**
     * Same layout as the public hint, using the private wording.
     */
    private MessageFileStore[] createEmptyPrivateSpaceMessageFileStore(final AbstractExplorerFileStore parent) {
        return new MessageFileStore[]{new MessageFileStore(getMountID(), m_emptyPrivateSpaceMessage[0], parent),
            new MessageFileStore(getMountID(), m_emptyPrivateSpaceMessage[1], parent)};
    }

    /**
     * Both root hint lines have the root as parent, which is why getChildren excludes message
     * stores before treating a root child as a space.
     */
    private MessageFileStore[] createEmptyRootMessageFileStore(final AbstractExplorerFileStore parent) {
        return new MessageFileStore[]{new MessageFileStore(getMountID(), EMPTY_ROOT_MESSAGES[0], parent),
            new MessageFileStore(getMountID(), EMPTY_ROOT_MESSAGES[1], parent)};
    }

    /**
     * Allows for drag and drop.
     *
     * {@inheritDoc}
     */
    @Override
    protected Optional<RemoteExplorerFileStore>
        getDropTarget(final AbstractExplorerFileStore target, final int operation) {

        // Dropping onto an empty-space hint line targets the space that holds it. The parent is
        // passed through the superclass check, and a non-remote parent falls through to
        // the default handling below.
        if (target instanceof MessageFileStore
            && messageEqualsOneOf((MessageFileStore)target, m_emptyPrivateSpaceMessage, m_emptyPublicSpaceMessage)) {
            AbstractExplorerFileStore parent = target.getParent();
            if (parent instanceof RemoteExplorerFileStore) {
                return super.getDropTarget(parent, operation);
            }
        }

        if (target instanceof MessageFileStore
            && messageEqualsOneOf((MessageFileStore)target, EMPTY_ROOT_MESSAGES)) {
            // Any root hint line stands in for the root, so the drop goes to the root and its
            // create-space handling.
            return super.getDropTarget(getRootStore(), operation);
        }

        // Real items, and space hints whose parent is not remote, use the default drop rules.
        return super.getDropTarget(target, operation);
    }

    @Override
    public boolean login(final KnimeRemoteFileSystem.InfoChangeListener listener) {
        // Login itself is done by the superclass; this only adds bookkeeping afterwards.
        boolean login = super.login(listener);

        if (login) {
            // A successful login records its time as a Hub statistic, unless the authenticator is
            // ExampleServerAuthenticator.
            if (!(((RestServerContent)getRemoteFileSystem()).getAuthenticator() instanceof ExampleServerAuthenticator)) {
                HubStatistics.storeKnimeHubStat(HubStatistics.LAST_KNIME_HUB_LOGIN, ZonedDateTime.now().toString());
            }
        }

        return login;
    }

    @Override
    public Image getImage(final Object element) {

        // Only the second line of each hint gets the empty icon; first lines keep the icon the
        // superclass gives them.
        String[] messages = new String[]{m_emptyPrivateSpaceMessage[1], m_emptyPublicSpaceMessage[1],
            EMPTY_ROOT_MESSAGES[1]};

        if (element instanceof MessageFileStore //
                && messageEqualsOneOf((MessageFileStore)element, messages)) {
            return ImageRepository.getIconImage(ImageRepository.SharedImages.EMPTY_ICON);
        }

        return super.getImage(element);
    }

    /**
     * Asks the user if he really wants to upload to a publicly accessible space, unless the user chose to hide this
     * warning.
     *
     * @return OK Status if the upload should proceed, CANCEL Status if the upload should be canceled
     */
    public IStatus showUploadWarning(final String uploadTargetName) {
        // arrays so that the lambda below can write the results
        int[] pressedButtonIndex = {-1};

        // check if we already told the user about the potentially public upload.
        Preferences hubPrefs = InstanceScope.INSTANCE.getNode(MountSettings.getMountpointPreferenceLocation())
            .node(getMountID());
        // The choice is stored per mount ID under the mount point preferences, so each Hub mount
        // asks separately.
        boolean hideWarning = hubPrefs.getBoolean(HIDE_PUBLIC_SPACE_UPLOAD_WARNING_PREF_KEY, false);
        // Starting from the stored value means that no preference is written when the dialog is
        // skipped.
        boolean[] hideWarningUserChoice = {hideWarning};

        // if not, ask them for it
        if (!hideWarning) {
            // The dialog must run on the display thread, and syncExec blocks until the user
            // answers, so the result is known before returning.
            Display.getDefault().syncExec(() -> {
                MessageDialogWithToggle dialog = createUploadWarningDialog(uploadTargetName);

                // store the users answer to the question
                pressedButtonIndex[0] = dialog.open();
                // Ticking "Do not show again" is stored even when the user cancels this upload.
                hideWarningUserChoice[0] = dialog.getToggleState();
            });
        }

        // store the new choice if changed
        if (hideWarning != hideWarningUserChoice[0]) {
            // Written only when the toggle changed, for example false to true after the first
            // warning.
            hubPrefs.putBoolean(HIDE_PUBLIC_SPACE_UPLOAD_WARNING_PREF_KEY, hideWarningUserChoice[0]);
        }

        // Only an explicit Cancel stops the upload; if the warning is hidden, the index stays -1
        // and the result is OK.
        if (pressedButtonIndex[0] == IDialogConstants.CANCEL_ID) {
            return Status.CANCEL_STATUS;
        }

        return Status.OK_STATUS;
    }

    private MessageDialogWithToggle createUploadWarningDialog(final String spaceName) {
        // Uses the same "My-KNIME-Hub" naming rule as createSpaceMessages.
        String hubName = "My-KNIME-Hub".equals(getMountID()) ? "KNIME Community Hub" : getMountID();

        String message = "Thank you for contributing to " + hubName + "! Please be " //
            + "aware you are uploading to " + spaceName + ", which is publicly accessible on " + getBrowserAddress();

        // A LinkedHashMap keeps OK before Cancel in the button bar; each label maps to the ID that
        // open returns.
        LinkedHashMap<String, Integer> buttons = new LinkedHashMap<>();
        buttons.put(IDialogConstants.OK_LABEL, IDialogConstants.OK_ID);
        buttons.put(IDialogConstants.CANCEL_LABEL, IDialogConstants.CANCEL_ID);

        // OK is the default button and the toggle starts unticked.
        return new MessageDialogWithToggle(Display.getDefault().getActiveShell(), null, null, message,
            MessageDialog.INFORMATION, buttons, IDialogConstants.OK_ID, "Do not show again", false);
    }

    /**
     * A copy or move onto the root goes into a new space (see {@link #checkCopyMoveDestination}).
     *
     * {@inheritDoc}
     */
    @Override
    public boolean copyOrMove(final ExplorerView view, final List<AbstractExplorerFileStore> fileStores,
        final AbstractExplorerFileStore targetDir, final boolean performMove) {
        // Nothing to transfer yields false without showing any dialog.
        if ((fileStores == null) || fileStores.isEmpty()) {
            return false;
        }
        // checkCopyMoveDestination may replace a group with its children in this list, so it works
        // on a copy and the caller's list stays unchanged.
        final List<AbstractExplorerFileStore> stores = new ArrayList<>(fileStores);
        // null means the user cancelled or space creation failed; nothing is copied or moved then.
        final AbstractExplorerFileStore target = checkCopyMoveDestination(targetDir, stores);
        if (target == null) {
            return false;
        }
        final AbstractCopyMoveAction action = performMove ? new GlobalMoveAction(view, stores, target)
            : new GlobalCopyAction(view, stores, target);
        action.run();
        // The result reflects the action run synchronously just above.
        return action.isSuccessful();
    }

    /**
     * Warns before an upload into a public space (see {@link #showUploadWarning(String)}).
     *
     * {@inheritDoc}
     */
    @Override
    public void performUploadAsync(final LocalExplorerFileStore source, final RemoteExplorerFileStore target,
        final boolean deleteSource, final boolean excludeDataInWorkflows, final AfterRunCallback callback)
        throws CoreException {
        // the space is the item directly below the root
        AbstractExplorerFileStore space = target;
        // Walks up from the target until its parent is the root, so the loop stops at the space.
        // It also stops at an item without a parent or at "/", so a target that is the root itself
        // never counts as a space.
        while ((space != null) && (space.getParent() != null) && !getRootStore().equals(space.getParent())
            && !"/".equals(space.getFullName())) {
            space = space.getParent();
        }
        // The warning appears only for a space directly under the root that is not private.
        if ((space != null) && getRootStore().equals(space.getParent()) && !space.fetchInfo().isPrivateSpace()
            && (showUploadWarning(space.getName()).getSeverity() == IStatus.CANCEL)) {
            // A cancelled upload still reports completion on the display thread, so callers
            // waiting for the callback are released.
            AfterRunCallback.callCallbackInDisplayThread(callback, null);
            return;
        }
        super.performUploadAsync(source, target, deleteSource, excludeDataInWorkflows, callback);
    }

    /**
     * A destination other than the root is returned unchanged. A root destination is replaced by a
     * newly created space, and null is returned if creation is cancelled or fails.
     */
    public AbstractExplorerFileStore checkCopyMoveDestination(final AbstractExplorerFileStore target,
        final List<AbstractExplorerFileStore> fileStores) {
        AbstractExplorerFileStore newTarget = target;
        // Space creation needs a rest root store and at least one source, whose name becomes the
        // suggested space name.
        if (target.equals(getRootStore()) && target instanceof RestServerExplorerFileStore && !fileStores.isEmpty()) {
            CreateSpaceDialog dialog = new CreateSpaceDialog(Display.getDefault().getActiveShell(),
                (RestServerExplorerFileStore)target, fileStores.get(0).getName());

            if (dialog.open() == Window.CANCEL) {
                return null;
            }

            // The dialog closing without cancel does not mean the space exists, so success is
            // checked separately.
            if (!dialog.isSuccess()) {
                return null;
            }

            // The new space is looked up by the name the user confirmed, which may differ from the
            // suggestion.
            newTarget = target.getChild(dialog.getName());

            // refresh the root, as it will not refresh otherwise.
            target.refresh();

            // A single folder dropped on the root becomes the new space itself: the list swaps the
            // folder for its children, so the space does not contain a nested copy of the folder.
            if (fileStores.size() == 1 && fileStores.get(0).fetchInfo().isWorkflowGroup()) {
                try {
                    AbstractExplorerFileStore store = fileStores.get(0);
                    fileStores.addAll(Arrays.asList(store.childStores(EFS.NONE, null)));
                    // The folder is removed after its children are added. If listing fails, the
                    // folder stays and is copied whole.
                    fileStores.remove(store);
                } catch (CoreException e) {
                    LOGGER.debug("Error while trying to fetch child names", e);
                }
            }
        }

        return newTarget;
    }

    @Override
    protected String getLegacyComments(final RemoteExplorerFileStore remoteWorkflow) throws CoreException {
        RestMetaInfo metadata = ((RestServerExplorerFileStore)remoteWorkflow).getMetaInfo();
        // A legacy description, when present, is returned as is.
        Optional<String> legacy = metadata.getLegacyDescription();
        if (legacy.isPresent()) {
            return legacy.get();
        }
        // Without a legacy text, an empty or missing description yields null.
        String description = metadata.getDescription().orElse(null);
        if (StringUtils.isEmpty(description)) {
            return null;
        }
        // Otherwise the name heads the text: name "Flow" and description "Reads data" give
        // "Flow\n\nReads data\n".
        StringBuilder sb = new StringBuilder(((RestServerExplorerFileStore)remoteWorkflow).fetchInfo().getName());
        sb.append("\n\n").append(description).append('\n');
        return sb.toString();
    }

    @Override
    public Optional<IRegisteredServerInfoService.ServerAndExecutorVersions> getServerAndExecutorVersions() {
        // Version information is never reported for Hub mounts.
        return Optional.empty();
    }

}
