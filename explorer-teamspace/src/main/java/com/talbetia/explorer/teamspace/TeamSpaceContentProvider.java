/*
 * Shows a local directory as a TeamSpace in the explorer tree: it supplies children, labels, icons
 * and parents for shared space file stores, and handles drags and drops into the space. One static
 * license-check result is shared by every instance and recomputed by a license store listener.
 * That result gates getChildren, which returns a single message entry while unlicensed, and it
 * gates validateDrop. Drops that come from the explorer's own selection run through copyOrMove
 * with the global copy or move actions. Dropped plain file paths are copied straight into the
 * target's local directory. saveState returns the root path that the factory turns back into a
 * provider.
 */
package com.talbetia.explorer.teamspace;

import com.talbetia.explorer.sharedspace.AbstractSharedSpaceContentProvider;
import com.talbetia.explorer.sharedspace.filesystem.SharedSpaceFileStore;
import com.talbetia.licenses.LicenseFeatures;
import com.talbetia.licenses.LicenseStore;
import com.talbetia.licenses.LicenseStoreListener;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.core.util.ImageRepository.SharedImages;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.ExplorerFileSystemUtils;
import org.knime.workbench.explorer.filesystem.LocalExplorerFileStore;
import org.knime.workbench.explorer.filesystem.MessageFileStore;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.AbstractCopyMoveAction;
import org.knime.workbench.explorer.view.actions.GlobalCopyAction;
import org.knime.workbench.explorer.view.actions.GlobalMoveAction;
import org.knime.workbench.explorer.view.actions.WorkflowDownload;
import org.knime.workbench.explorer.view.dnd.DragAndDropUtils;

/**
 * Provider of the content of a TeamSpace located in a local directory. If no
 * valid license is available a message object is returned as only child.
 *
 */
public class TeamSpaceContentProvider extends AbstractSharedSpaceContentProvider {
    /** The logger. */
    private static final NodeLogger LOGGER = NodeLogger.getLogger(TeamSpaceContentProvider.class);

    /**
     * A null value is treated as licensed. Any other value is shown as the only tree entry and
     * makes validateDrop reject every drop.
     */
    private static String licenseMessage = LicenseStore.getDefaultStore().checkLicense(LicenseFeatures.TeamSpace);

    static {
        // The listener is registered once, when the class loads, so every provider instance sees
        // the recomputed result after any license change.
        LicenseStore.getDefaultStore().addListener(new LicenseStoreListener() {
            @Override
            public void licensesChanged(final LicenseStore store) {
                licenseMessage = LicenseStore.getDefaultStore().checkLicense(LicenseFeatures.TeamSpace);
            }
        });
    }

    /** Directory containing the team space content. */
    private final File m_root;

    /**
     * Constructs a new content provider for the given root directory.
     *
     * @param factory The factory that created this.
     * @param mountID The mount id of this content provider.
     * @param root The root location of the TeamSpace
     */
    TeamSpaceContentProvider(final TeamSpaceContentProviderFactory factory, final String mountID, final File root) {
        super(factory, mountID);
        m_root = root;
    }

    /**
     * Constructs a new content provider for the given root directory path.
     *
     * @param factory The factory that created this.
     * @param mountID The mount id of this content provider.
     * @param dir The path of the root location of the TeamSpace
     */
    TeamSpaceContentProvider(final TeamSpaceContentProviderFactory factory, final String mountID, final String dir) {
        this(factory, mountID, new File(dir));
    }

    @Override
    public String toString() {
        return "KNIME TeamSpace - " + getRoot().getAbsolutePath(); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    @Override
    public boolean isWritable() {
        // The space stays writable only while the root exists as a directory; a root that is
        // deleted or replaced by a file makes it read-only.
        return getRoot().isDirectory();
    }

    /** {@inheritDoc} */
    @Override
    public boolean canHostMetaNodeTemplates() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean canHostDataFiles() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean copyOrMove(final ExplorerView view, final List<AbstractExplorerFileStore> fileStores,
        final AbstractExplorerFileStore targetDir, final boolean performMove) {

        // Only the action class differs between move and copy; both take the same stores and
        // target.
        AbstractCopyMoveAction action;
        if (performMove) {
            action = new GlobalMoveAction(view, fileStores, targetDir);
        } else {
            action = new GlobalCopyAction(view, fileStores,
                targetDir);
        }
        action.run();
        // The result is read back from the action after run returns, so a failed or cancelled
        // action reports false to the caller.
        return action.isSuccessful();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void performDownloadAsync(final RemoteExplorerFileStore source, final LocalExplorerFileStore parent,
        final boolean deleteSource, final AbstractContentProvider.AfterRunCallback afterRunCallback) {
        // The download is scheduled rather than run, so this returns at once and the callback is
        // handed to the download for when it finishes.
        new WorkflowDownload(source, parent, deleteSource, afterRunCallback).schedule(); // kick off the action
    }

    /** {@inheritDoc} */
    @Override
    public boolean performDrop(final ExplorerView view, final Object data,
        final AbstractExplorerFileStore target, final int operation) {
        // Drags from inside the explorer carry their items through LocalSelectionTransfer, so that
        // selection is checked before the data argument.
        ISelection selection = LocalSelectionTransfer.getTransfer().getSelection();

        if (selection instanceof IStructuredSelection) {
            IStructuredSelection ss = (IStructuredSelection) selection;
            List<AbstractExplorerFileStore> fileStores = DragAndDropUtils.getExplorerFileStores(ss);
            // Only DROP_MOVE moves; every other operation is treated as a copy, and validateDrop
            // has already narrowed the operation to copy or move.
            boolean performMove = (DND.DROP_MOVE == operation);
            // A non-null message aborts the drop before any file store is touched.
            String msg = checkOpenEditors(fileStores, performMove);
            if (msg != null) {
                LOGGER.warn(msg);
                return false;
            } else {
                return copyOrMove(view, fileStores, target, performMove);
            }
        }

        // File paths dropped from outside the explorer arrive as a String array.
        if (data instanceof String[]) {
            String[] files = (String[]) data;
            try {
                // All paths are checked before anything is copied, so one directory in the drop
                // rejects the whole drop: dropping a.txt and folder b copies nothing.
                for (String path : files) {
                    File src = new File(path);
                    if (!src.isFile()) {
                        LOGGER.error("Only files can be dropped. " + path + " doesn't denote a file.");
                        return false;
                    }
                }

                // The target is resolved to a local directory with no progress monitor; a failure
                // lands in the CoreException handler below.
                File targetDir = target.toLocalFile(EFS.NONE, null);
                for (String path : files) {
                    File src = new File(path);
                    // A file whose parent already is the target directory is skipped rather than
                    // copied onto itself: dropping /t/a.txt into /t copies nothing but still
                    // returns true.
                    if (src.exists() && !targetDir.equals(src.getParentFile())) {
                        FileUtils.copyFileToDirectory(src, targetDir);
                        LOGGER.debug("Copied file " + src.getAbsolutePath() + " to " + target
                                + "(" + targetDir.getAbsolutePath() + ").");

                    }
                }
                // The result is true even when every file was skipped.
                return true;
            } catch (IOException e) {
                // Files copied before the failing one stay in the target directory.
                LOGGER.error("An error occurred while copying files to the KNIME TeamSpace. Reason: "
                    + e.getMessage() + ".", e);
            } catch (CoreException e) {
                LOGGER.error("Could not get local file for item " + target.getFullName() + ".", e);
            }
        }
        // This is also reached for a non-structured selection whose data is not a String array.
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean validateDrop(final AbstractExplorerFileStore target, final int operation, final TransferData transferType) {
        // Only copy and move are accepted, and only while licensed; link and other operations are rejected.
        if ((licenseMessage != null) || ((DND.DROP_MOVE != operation) && (DND.DROP_COPY != operation))) {
            return false;
        }
        // writable?
        if (!target.fetchInfo().isModifiable()) {
            return false;
        }
        // a workflow group?
        if (!AbstractExplorerFileStore.isWorkflowGroup(target)) {
            return false;
        }
        // When there is no local selection, no item checks apply and the drop is accepted once the
        // target checks above pass.
        ISelection selection = LocalSelectionTransfer.getTransfer().getSelection();
        if (selection == null) {
            return true;
        }
        if (selection instanceof IStructuredSelection) {
            List<AbstractExplorerFileStore> fileStores =
                    DragAndDropUtils.getExplorerFileStores((IStructuredSelection)selection);
            // A null store list rejects the drop, unlike an empty list, which passes the loop and
            // is accepted.
            if (fileStores == null) {
                return false;
            }
            for (AbstractExplorerFileStore fs : fileStores) {
                // Only remote stores are inspected; local items are never rejected here.
                if (fs instanceof RemoteExplorerFileStore) {
                    RemoteExplorerFileStore rfs = (RemoteExplorerFileStore)fs;
                    // deny dragging a workflow job
                    if (rfs.fetchInfo().isWorkflowJob()) {
                        return false;
                    }
                    // An unreadable remote item rejects the whole drop, not just that item.
                    if (!rfs.fetchInfo().isReadable()) {
                        return false;
                    }
                }
            } // for all items
            return true;
        }
        // A selection that is not structured is accepted without inspecting its items.
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean dragStart(final List<AbstractExplorerFileStore> fileStores) {
        // Null or empty lists refuse to start a drag.
        if (fileStores == null || fileStores.isEmpty()) {
            return false;
        }
        // check whether the workflows in the items list are unlocked
        // if not warn the user
        String msg = ExplorerFileSystemUtils
                .isLockable(fileStores, true);
        // A non-null message means some item failed the lock check. The dialog needs
        // Display.getCurrent(), so this path must run on the UI thread.
        if (msg != null) {
            LOGGER.warn(msg);
            MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
            mb.setText("Dragging canceled");
            mb.setMessage(msg);
            mb.open();
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Image getImage(final Object element) {
        // An image from the superclass always wins; the type lookups below are fallbacks.
        Image img = super.getImage(element);
        if (img != null) {
            return img;
        }
        if (!(element instanceof AbstractExplorerFileStore)) {
            LOGGER.coding("Unexpected object in tree view! " + "(Should be ExplorerFileStore!) "
                + element + " of type " + element.getClass().getCanonicalName());
            return null;
        }
        AbstractExplorerFileStore e = (AbstractExplorerFileStore)element;

        // Workspace-specific images are tried before the generic folder or file icon.
        img = getWorkspaceImage(e);
        if (img != null) {
            return img;
        }

        IFileInfo info = e.fetchInfo();
        // Directories that matched no workspace type get the folder icon, and everything else gets
        // the plain file icon.
        if (info.isDirectory()) {
            return ImageRepository.getIconImage(SharedImages.Folder);
        }
        return ImageRepository.getIconImage(SharedImages.File2);
    }

    /** {@inheritDoc} */
    @Override
    public String saveState() {
        // This absolute path is the content string that the factory's createContentProvider(id,
        // content) turns back into a provider.
        return m_root.getAbsolutePath();
    }

    /**
     * {@inheritDoc}
     *
     * @return The parent of the element or <code>null</code> if the element is
     *         not a shared space file store.
     */
    @Override
    public AbstractExplorerFileStore getParent(final Object element) {
        // Elements that are not shared space stores are logged as coding errors, and the tree gets
        // no parent for them.
        if (!(element instanceof SharedSpaceFileStore)) {
            LOGGER.coding("Unexpected object in tree view! " + "(Should be TeamSpaceFileStore!) "
                + element + " of type " + element.getClass().getCanonicalName());
            return null;
        }
        SharedSpaceFileStore e = (SharedSpaceFileStore)element;
        return e.getParent();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractExplorerFileStore[] getChildren(final Object parentElement) {
        // Message entries are leaves. This check comes before the license check so the license
        // message entry does not produce another message beneath itself.
        if (parentElement instanceof MessageFileStore) {
            return NO_CHILD;
        }

        // While unlicensed, every other parent, including the tree input, gets one error entry in
        // place of its real content.
        if (licenseMessage != null) {
            return new AbstractExplorerFileStore[]{new MessageFileStore(getMountID(), licenseMessage,
                ImageRepository.getIconImage(SharedImages.Error))};
        }

        if (!(parentElement instanceof SharedSpaceFileStore)) {
            LOGGER.coding("Unexpected object in tree view! Should be TeamSpaceFileStore! "
                + parentElement + " of type " + parentElement.getClass().getCanonicalName());
            return NO_CHILD;
        }
        SharedSpaceFileStore parent = (SharedSpaceFileStore)parentElement;
        // Types are tested in the order group, workflow, template, metanode; nodes and
        // unrecognized stores have no children.
        if (AbstractExplorerFileStore.isWorkflowGroup(parent)) {
            return getWorkflowgroupChildren(parent);
        }
        if (AbstractExplorerFileStore.isWorkflow(parent)) {
            return getWorkflowChildren(parent);
        }
        if (AbstractExplorerFileStore.isWorkflowTemplate(parent)) {
            return getWorkflowTemplateChildren(parent);
        }
        if (AbstractExplorerFileStore.isMetaNode(parent)) {
            return getMetaNodeChildren(parent);
        }
        if (AbstractExplorerFileStore.isNode(parent)) {
            return NO_CHILD;
        }
        return NO_CHILD;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getText(final Object e) {
        if (!(e instanceof AbstractExplorerFileStore)) {
            LOGGER.coding("Unexpected object in tree view! " + "(Should be ExplorerFileStore! "
                + e + " of type " + e.getClass().getCanonicalName());
            return null;
        }
        AbstractExplorerFileStore f = (AbstractExplorerFileStore)e;
        // The label is just the store's name, with no mount ID or path.
        return f.getName();
    }

    @Override
    public AbstractExplorerFileStore[] getElements(final Object inputElement) {
        // Top-level elements use the same logic as children, so the license message also appears
        // at the root.
        return getChildren(inputElement);
    }

    /**
     * The root directory of the team space.
     *
     * @return the root file
     */
    protected File getRoot() {
        return m_root;
    }
}
