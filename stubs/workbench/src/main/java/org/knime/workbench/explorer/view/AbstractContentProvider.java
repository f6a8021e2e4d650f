// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.view;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.core.util.ImageRepository.SharedImages;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileInfo;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.ExplorerFileSystemUtils;
import org.knime.workbench.explorer.filesystem.LocalExplorerFileStore;
import org.knime.workbench.explorer.filesystem.MessageFileStore;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;
import org.knime.workbench.explorer.view.actions.AbstractCopyMoveAction;
import org.knime.workbench.explorer.view.actions.DownloadAndOpenWorkflowAction;
import org.knime.workbench.explorer.view.actions.GlobalCopyAction;
import org.knime.workbench.explorer.view.actions.GlobalMoveAction;
import org.knime.workbench.explorer.view.actions.WorkflowDownload;
import org.knime.workbench.ui.util.IRegisteredServerInfoService;
import org.osgi.service.prefs.Preferences;

/**
 * The content of one mount point of the explorer tree. It is the tree content provider, label provider and colour
 * provider of its items, and it decides what the explorer may do with them (context menu, drag and drop, copy,
 * move, delete, upload and download).
 */
public abstract class AbstractContentProvider extends LabelProvider implements ITreeContentProvider, IColorProvider {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(AbstractContentProvider.class);

    /** The empty array of children. */
    public static final AbstractExplorerFileStore[] NO_CHILD = new AbstractExplorerFileStore[0];

    /** Preference key of the state string in {@link #saveStateToPreferenceNode(IEclipsePreferences)}. */
    private static final String STATE_KEY = "state";

    /** Runs when an asynchronous upload or download has finished. */
    public interface AfterRunCallback {

        /** @param throwable the error the transfer ended with, or null on success */
        void afterCompletion(Throwable throwable);

        /**
         * Calls the callback in the display thread.
         *
         * @param callback the callback, may be null
         * @param throwable the error the transfer ended with, or null on success
         */
        static void callCallbackInDisplayThread(final AfterRunCallback callback, final Throwable throwable) {
            if (callback == null) {
                return;
            }
            Display display = ExplorerView.getUIDisplay();
            if ((display == null) || display.isDisposed() || (display.getThread() == Thread.currentThread())) {
                callback.afterCompletion(throwable); // no explorer display, or already in its thread
            } else {
                display.asyncExec(() -> callback.afterCompletion(throwable));
            }
        }
    }

    private final AbstractContentProviderFactory m_factory;

    private final String m_mountID;

    /**
     * @param factory the factory that created this provider
     * @param mountID the mount ID the provider is mounted with
     */
    protected AbstractContentProvider(final AbstractContentProviderFactory factory, final String mountID) {
        m_factory = factory;
        m_mountID = mountID;
    }

    /** @return the factory that created this provider */
    public AbstractContentProviderFactory getFactory() {
        return m_factory;
    }

    /** @return the mount ID */
    public String getMountID() {
        return m_mountID;
    }

    /** @return the icon of the mount point */
    public Image getImage() {
        return (m_factory == null) ? null : m_factory.getImage();
    }

    /**
     * @param fullPath a path within the mount, starting with "/"
     * @return the item at that path (it need not exist)
     */
    public abstract AbstractExplorerFileStore getFileStore(String fullPath);

    /**
     * @param uri a URI "knime://&lt;mount ID&gt;/&lt;path&gt;"
     * @return the item the URI names
     */
    public AbstractExplorerFileStore getFileStore(final URI uri) {
        return getFileStore(uri.getPath());
    }

    /** @return the root item of the mount */
    public AbstractExplorerFileStore getRootStore() {
        return getFileStore("/");
    }

    /** @return a string from which the factory can create an equal provider */
    public abstract String saveState();

    /**
     * Stores the state of the provider in a preference node.
     *
     * @param node the node of this mount point
     */
    public void saveStateToPreferenceNode(final IEclipsePreferences node) {
        node.put(STATE_KEY, saveState());
    }

    /**
     * Reads the state stored by {@link #saveStateToPreferenceNode(IEclipsePreferences)}.
     *
     * @param node the node of this mount point
     * @return the state string as {@link #saveState()} returns it
     */
    public String loadStateFromPreferenceNode(final Preferences node) {
        return node.get(STATE_KEY, "");
    }

    // tree content

    /** {@inheritDoc} */
    @Override
    public abstract AbstractExplorerFileStore[] getChildren(Object parentElement);

    /** {@inheritDoc} */
    @Override
    public abstract AbstractExplorerFileStore getParent(Object element);

    /** {@inheritDoc} */
    @Override
    public AbstractExplorerFileStore[] getElements(final Object inputElement) {
        return getChildren(inputElement);
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasChildren(final Object element) {
        return getChildren(element).length > 0;
    }

    /** {@inheritDoc} */
    @Override
    public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
        // the provider keeps no reference to the viewer
    }

    // labels

    /** {@inheritDoc} */
    @Override
    public String getText(final Object element) {
        if (element instanceof AbstractExplorerFileStore) {
            return ((AbstractExplorerFileStore)element).getName();
        }
        return String.valueOf(element);
    }

    /** {@inheritDoc} The icon of message items; other items have none unless a subclass gives one. */
    @Override
    public Image getImage(final Object element) {
        if (element instanceof MessageFileStore) {
            Image img = ((MessageFileStore)element).getImage();
            return (img != null) ? img : ImageRepository.getIconImage(SharedImages.InfoBalloon);
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public Color getForeground(final Object element) {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public Color getBackground(final Object element) {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return getMountID();
    }

    // capabilities

    /** @return true if the content is on a remote server */
    public boolean isRemote() {
        return false;
    }

    /** @return true if items may be added, changed or removed */
    public boolean isWritable() {
        return false;
    }

    /** @return true if metanode templates may be stored here */
    public boolean canHostMetaNodeTemplates() {
        return false;
    }

    /** @return true if component templates may be stored here */
    public boolean canHostComponentTemplates() {
        return canHostMetaNodeTemplates();
    }

    /** @return true if data files may be stored here */
    public boolean canHostDataFiles() {
        return false;
    }

    /** @return true if snapshots of items can be created */
    public boolean supportsSnapshots() {
        return false;
    }

    /** @return the largest upload (bytes) the mount accepts */
    public long getUploadLimit() {
        return Long.MAX_VALUE;
    }

    /** @return the address of the mount's content in a web browser, if it has one */
    public Optional<URI> getWebAddress() {
        return Optional.empty();
    }

    /** @return the versions of the server and its executors, if known */
    public Optional<IRegisteredServerInfoService.ServerAndExecutorVersions> getServerAndExecutorVersions() {
        return Optional.empty();
    }

    /**
     * @param remoteWorkflow a workflow on the server
     * @return comments of older versions of the workflow, or null if there are none
     * @throws CoreException if they cannot be read
     */
    protected String getLegacyComments(final RemoteExplorerFileStore remoteWorkflow) throws CoreException {
        return null;
    }

    // actions

    /** Connects to the content (e.g. logs in to a server). Content that needs no connection does nothing. */
    public void connect() {
        // nothing to connect
    }

    /** Re-reads the content and updates it in every open explorer view. */
    public void refresh() {
        AbstractExplorerFileStore root = getRootStore();
        if (root != null) {
            root.refresh();
        }
        ExplorerView.refreshAll(this);
    }

    /**
     * Adds the provider's entries to the context menu of its items.
     *
     * @param view the explorer view
     * @param manager the context menu
     * @param visibleIDs the IDs of the entries already in the menu
     * @param selection the selected items by provider
     */
    public void addContextMenuActions(final ExplorerView view, final IMenuManager manager,
        final Set<String> visibleIDs, final Map<AbstractContentProvider, List<AbstractExplorerFileStore>> selection) {
        // no own entries
    }

    /**
     * Handles a double-click on an item: a message item connects, a remote workflow is downloaded and opened, a
     * group is expanded or collapsed.
     *
     * @param fileStore the item
     * @param view the explorer view
     */
    protected void onDoubleClick(final AbstractExplorerFileStore fileStore, final ExplorerView view) {
        if (fileStore instanceof MessageFileStore) {
            connect();
            refresh();
            return;
        }
        AbstractExplorerFileInfo info = fileStore.fetchInfo();
        if ((fileStore instanceof RemoteExplorerFileStore) && (info.isWorkflow() || info.isWorkflowTemplate())) {
            new DownloadAndOpenWorkflowAction(((view == null) || (view.getSite() == null)) ? null
                : view.getSite().getPage(), List.of(fileStore)).run();
        } else if ((view != null) && (view.getViewer() != null)) {
            Object element = ContentDelegator.getTreeObjectFor(fileStore);
            view.getViewer().setExpandedState(element, !view.getViewer().getExpandedState(element));
        }
    }

    /**
     * @param fileStores the items the user starts to drag
     * @return true if they may be dragged
     */
    public boolean dragStart(final List<AbstractExplorerFileStore> fileStores) {
        return false;
    }

    /**
     * @param target the item under the mouse
     * @param operation the DND operation
     * @param transferType the type of the dragged data
     * @return true if the dragged data may be dropped on the target
     */
    public boolean validateDrop(final AbstractExplorerFileStore target, final int operation,
        final TransferData transferType) {
        return false;
    }

    /**
     * @param view the explorer view
     * @param data the dropped data (e.g. file names from outside the explorer)
     * @param target the item the data was dropped on
     * @param operation the DND operation
     * @return true if the drop was done
     */
    public boolean performDrop(final ExplorerView view, final Object data, final AbstractExplorerFileStore target,
        final int operation) {
        return false;
    }

    /**
     * Copies or moves items into a group of this provider.
     *
     * @param view the explorer view
     * @param fileStores the items
     * @param targetDir the target group
     * @param performMove true to move, false to copy
     * @return true if all items were copied or moved (or their transfer started)
     */
    public boolean copyOrMove(final ExplorerView view, final List<AbstractExplorerFileStore> fileStores,
        final AbstractExplorerFileStore targetDir, final boolean performMove) {
        AbstractCopyMoveAction action = performMove ? new GlobalMoveAction(view, fileStores, targetDir)
            : new GlobalCopyAction(view, fileStores, targetDir);
        action.run();
        return action.isSuccessful();
    }

    /**
     * Asks the user to confirm a deletion, if the provider has more to say than the explorer's own question.
     *
     * @param parentShell the shell
     * @param allFiles all items to delete
     * @param toDelWFs the workflows among them
     * @return the answer, or null to let the explorer ask its own question
     */
    public DeletionConfirmationResult confirmDeletion(final Shell parentShell,
        final Collection<AbstractExplorerFileStore> allFiles, final Collection<AbstractExplorerFileStore> toDelWFs) {
        return null;
    }

    /**
     * @param parentShell the shell
     * @param flowsToMove the workflows to move
     * @return the user's answer, or null if no question was needed
     */
    public AtomicBoolean confirmMove(final Shell parentShell, final Collection<AbstractExplorerFileStore> flowsToMove) {
        return null;
    }

    /**
     * @param parentShell the shell
     * @param flowsToOverWrite the workflows to overwrite
     * @return the user's answer, or null if no question was needed
     */
    public AtomicBoolean confirmOverwrite(final Shell parentShell,
        final Collection<AbstractExplorerFileStore> flowsToOverWrite) {
        return null;
    }

    /**
     * Downloads a remote item into this provider's (local) content, in the background.
     *
     * @param source the remote item
     * @param target the local item to create
     * @param deleteSource true to delete the source afterwards (a move)
     * @param afterRunCallback called when done, may be null
     */
    public void performDownloadAsync(final RemoteExplorerFileStore source, final LocalExplorerFileStore target,
        final boolean deleteSource, final AfterRunCallback afterRunCallback) {
        new WorkflowDownload(source, target, deleteSource, afterRunCallback).schedule();
    }

    /**
     * Uploads a local item into this provider's (remote) content, in the background.
     *
     * @param source the local item
     * @param target the remote item to create
     * @param deleteSource true to delete the source afterwards (a move)
     * @param excludeDataInWorkflows true to leave out the data of workflows
     * @param callback called when done, may be null
     * @throws CoreException if the upload cannot be started
     */
    public void performUploadAsync(final LocalExplorerFileStore source, final RemoteExplorerFileStore target,
        final boolean deleteSource, final boolean excludeDataInWorkflows, final AfterRunCallback callback)
        throws CoreException {
        throw new UnsupportedOperationException("Mount point " + getMountID() + " does not accept uploads.");
    }

    // saving metanode templates dropped from a workflow

    /**
     * Saves a metanode or component template at the target, as the workflow editor does when the user saves one:
     * the provider gives a temporary folder and checks the target, the template is written into the folder and the
     * provider stores it.
     *
     * @param template the folder of the template as the workflow editor writes it
     * @param target the item to store the template as
     * @return true if the template was handed to the provider, false if the provider refused it
     * @throws IOException if the template cannot be written to the temporary folder
     */
    public boolean saveMetaNodeTemplate(final File template, final AbstractExplorerFileStore target)
        throws IOException {
        if (!canHostMetaNodeTemplates() && !canHostComponentTemplates()) {
            return false;
        }
        File tmpDir = metaTemplateDropGetTempDir(target);
        if (tmpDir == null) {
            return false;
        }
        try {
            if (!metaTemplateDropPrepareForSave(target, tmpDir, target.fetchInfo().exists())) {
                return false;
            }
            FileUtils.copyDirectory(template, tmpDir);
            metaTemplateDropFinish(target, tmpDir);
            return true;
        } finally {
            metaTemplateDropCleanup(tmpDir);
        }
    }

    /**
     * @param target the target item of the template
     * @return a temporary directory to save the template into, or null if templates cannot be stored
     */
    protected File metaTemplateDropGetTempDir(final AbstractExplorerFileStore target) {
        return null;
    }

    /**
     * @param target the target item of the template
     * @param tmpDir the temporary directory
     * @param overwrite true if the target exists and is overwritten
     * @return true if the template may be saved
     */
    protected boolean metaTemplateDropPrepareForSave(final AbstractExplorerFileStore target, final File tmpDir,
        final boolean overwrite) {
        return false;
    }

    /**
     * Stores the template saved in the temporary directory at the target.
     *
     * @param target the target item of the template
     * @param tmpDir the temporary directory
     */
    protected void metaTemplateDropFinish(final AbstractExplorerFileStore target, final File tmpDir) {
        // nothing to store
    }

    /** @param tmpDir the temporary directory to remove */
    protected void metaTemplateDropCleanup(final File tmpDir) {
        // nothing to remove
    }

    // helpers

    /**
     * @param store an item
     * @return the workbench icon of the item's kind, or null for unknown kinds
     */
    public static Image getWorkspaceImage(final AbstractExplorerFileStore store) {
        AbstractExplorerFileInfo info = store.fetchInfo();
        if (info.isWorkflow()) {
            return ImageRepository.getIconImage(SharedImages.Workflow);
        } else if (info.isWorkflowTemplate() || info.isMetaNode()) {
            return ImageRepository.getIconImage(SharedImages.MetaNodeTemplate);
        } else if (info.isWorkflowGroup()) {
            return ImageRepository.getIconImage(SharedImages.WorkflowGroup);
        } else if (info.isFile()) {
            return ImageRepository.getIconImage(SharedImages.File);
        }
        return null;
    }

    /**
     * @param group a workflow group
     * @return its children (workflows, groups, templates and files)
     */
    public static AbstractExplorerFileStore[] getWorkflowgroupChildren(final AbstractExplorerFileStore group) {
        return children(group, false);
    }

    /**
     * @param workflow a workflow
     * @return the metanodes it contains
     */
    protected static AbstractExplorerFileStore[] getWorkflowChildren(final AbstractExplorerFileStore workflow) {
        return children(workflow, true);
    }

    /**
     * @param template a template
     * @return the metanodes it contains
     */
    protected static AbstractExplorerFileStore[] getWorkflowTemplateChildren(
        final AbstractExplorerFileStore template) {
        return children(template, true);
    }

    /**
     * @param metaNode a metanode
     * @return the metanodes it contains
     */
    protected static AbstractExplorerFileStore[] getMetaNodeChildren(final AbstractExplorerFileStore metaNode) {
        return children(metaNode, true);
    }

    private static AbstractExplorerFileStore[] children(final AbstractExplorerFileStore parent,
        final boolean metaNodesOnly) {
        try {
            List<AbstractExplorerFileStore> result = new ArrayList<>();
            for (AbstractExplorerFileStore child : parent.childStores(0, null)) {
                AbstractExplorerFileInfo info = child.fetchInfo();
                if (metaNodesOnly ? info.isMetaNode()
                    : (info.isWorkflow() || info.isWorkflowGroup() || info.isWorkflowTemplate() || info.isFile())) {
                    result.add(child);
                }
            }
            return result.toArray(NO_CHILD);
        } catch (CoreException e) {
            LOGGER.warn("Cannot list the content of " + parent.getMountIDWithFullPath() + ": " + e.getMessage(), e);
            return NO_CHILD;
        }
    }

    /**
     * Checks that the items can be copied or moved (none is open and locked elsewhere).
     *
     * @param fileStores the items
     * @param performMove true for a move
     * @return a message why they cannot, or null if they can
     */
    protected static String checkOpenEditors(final List<AbstractExplorerFileStore> fileStores,
        final boolean performMove) {
        return ExplorerFileSystemUtils.isLockable(fileStores, performMove);
    }
}
