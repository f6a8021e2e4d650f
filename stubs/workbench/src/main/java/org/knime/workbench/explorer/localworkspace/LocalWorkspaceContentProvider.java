// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.localworkspace;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.Image;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.core.util.ImageRepository.SharedImages;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileInfo;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.LocalExplorerFileStore;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.dnd.DragAndDropUtils;

/**
 * The content of the local workspace: workflows, groups, templates and data files in a local folder. Items can be
 * dragged to servers (upload) and remote items dropped here (download).
 */
public class LocalWorkspaceContentProvider extends AbstractContentProvider {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(LocalWorkspaceContentProvider.class);

    private final File m_root;

    /**
     * @param factory the factory
     * @param mountID the mount ID
     * @param root the workspace folder
     */
    LocalWorkspaceContentProvider(final LocalWorkspaceContentProviderFactory factory, final String mountID,
        final File root) {
        super(factory, mountID);
        m_root = root;
    }

    /** {@inheritDoc} */
    @Override
    public LocalExplorerFileStore getFileStore(final String fullPath) {
        String path = ((fullPath == null) || fullPath.isEmpty()) ? "/" : fullPath;
        String relative = path.replaceFirst("^/+", "");
        return new LocalExplorerFileStore(getMountID(), path, relative.isEmpty() ? m_root : new File(m_root, relative));
    }

    /** {@inheritDoc} */
    @Override
    public String saveState() {
        return m_root.getAbsolutePath();
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return "Local Workspace - " + m_root.getAbsolutePath();
    }

    /** {@inheritDoc} */
    @Override
    public AbstractExplorerFileStore[] getChildren(final Object parentElement) {
        if (!(parentElement instanceof LocalExplorerFileStore)) {
            return NO_CHILD;
        }
        AbstractExplorerFileStore parent = (AbstractExplorerFileStore)parentElement;
        AbstractExplorerFileInfo info = parent.fetchInfo();
        if (info.isWorkflowGroup()) {
            return getWorkflowgroupChildren(parent);
        } else if (info.isWorkflow()) {
            return getWorkflowChildren(parent);
        } else if (info.isWorkflowTemplate()) {
            return getWorkflowTemplateChildren(parent);
        } else if (info.isMetaNode()) {
            return getMetaNodeChildren(parent);
        }
        return NO_CHILD;
    }

    /** {@inheritDoc} */
    @Override
    public AbstractExplorerFileStore getParent(final Object element) {
        return (element instanceof AbstractExplorerFileStore) ? ((AbstractExplorerFileStore)element).getParent()
            : null;
    }

    /** {@inheritDoc} */
    @Override
    public Image getImage(final Object element) {
        Image img = super.getImage(element);
        if ((img == null) && (element instanceof AbstractExplorerFileStore)) {
            img = getWorkspaceImage((AbstractExplorerFileStore)element);
        }
        return (img != null) ? img : ImageRepository.getIconImage(SharedImages.File2);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isWritable() {
        return m_root.canWrite();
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
    public boolean dragStart(final List<AbstractExplorerFileStore> fileStores) {
        return (fileStores != null) && !fileStores.isEmpty() && (checkOpenEditors(fileStores, false) == null);
    }

    /** {@inheritDoc} Workflows, templates, groups and files, local or readable remote ones, onto a group. */
    @Override
    public boolean validateDrop(final AbstractExplorerFileStore target, final int operation,
        final TransferData transferType) {
        if (((operation != DND.DROP_COPY) && (operation != DND.DROP_MOVE))
            || !AbstractExplorerFileStore.isWorkflowGroup(target) || !target.fetchInfo().isModifiable()) {
            return false;
        }
        ISelection selection = LocalSelectionTransfer.getTransfer().getSelection();
        if (!(selection instanceof IStructuredSelection)) {
            return true; // files from outside the explorer
        }
        List<AbstractExplorerFileStore> stores =
            DragAndDropUtils.getExplorerFileStores((IStructuredSelection)selection);
        if ((stores == null) || stores.isEmpty()) {
            return false;
        }
        for (AbstractExplorerFileStore s : stores) {
            AbstractExplorerFileInfo info = s.fetchInfo();
            if (!(info.isWorkflow() || info.isWorkflowGroup() || info.isWorkflowTemplate() || info.isFile())) {
                return false;
            }
            if ((s instanceof RemoteExplorerFileStore)
                && !((RemoteExplorerFileStore)s).fetchInfo().isReadable()) {
                return false;
            }
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean performDrop(final ExplorerView view, final Object data, final AbstractExplorerFileStore target,
        final int operation) {
        ISelection selection = LocalSelectionTransfer.getTransfer().getSelection();
        if (selection instanceof IStructuredSelection) {
            List<AbstractExplorerFileStore> stores =
                DragAndDropUtils.getExplorerFileStores((IStructuredSelection)selection);
            return (stores != null) && copyOrMove(view, stores, target, operation == DND.DROP_MOVE);
        }
        if ((data instanceof String[]) && (target instanceof LocalExplorerFileStore)) {
            File dir = ((LocalExplorerFileStore)target).toLocalFile();
            try {
                for (String path : (String[])data) {
                    File src = new File(path);
                    if (src.isDirectory()) {
                        FileUtils.copyDirectoryToDirectory(src, dir);
                    } else {
                        FileUtils.copyFileToDirectory(src, dir);
                    }
                }
                return true;
            } catch (IOException e) {
                LOGGER.error("Cannot copy the dropped files into " + target.getMountIDWithFullPath() + ": "
                    + e.getMessage(), e);
            }
        }
        return false;
    }
}
