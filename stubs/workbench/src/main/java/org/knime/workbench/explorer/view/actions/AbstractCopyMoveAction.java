// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.view.actions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileInfo;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.LocalExplorerFileStore;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.ExplorerView;

/**
 * Copies or moves items into a workflow group. Within one mount point (or between a server's mount points) the
 * item's own copy or move does it; from the local disk to a server the target's provider uploads, from a server to
 * the local disk the target's provider downloads (both in the background).
 */
public abstract class AbstractCopyMoveAction extends ExplorerAction {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(AbstractCopyMoveAction.class);

    private final List<AbstractExplorerFileStore> m_sources;

    private final AbstractExplorerFileStore m_target;

    private final boolean m_performMove;

    private boolean m_success;

    /**
     * @param view the explorer view
     * @param menuText the text of the menu entry
     * @param sources the items to copy or move
     * @param target the target workflow group
     * @param performMove true to move, false to copy
     */
    protected AbstractCopyMoveAction(final ExplorerView view, final String menuText,
        final List<AbstractExplorerFileStore> sources, final AbstractExplorerFileStore target,
        final boolean performMove) {
        super(view, menuText);
        m_sources = (sources == null) ? Collections.emptyList() : new ArrayList<>(sources);
        m_target = target;
        m_performMove = performMove;
    }

    /** @return true if the last run copied or moved (or started the transfer of) every item */
    public boolean isSuccessful() {
        return m_success;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEnabled() {
        return !isRO() && !m_sources.isEmpty() && (m_target != null);
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        String op = m_performMove ? "move" : "copy";
        List<String> errors = new ArrayList<>();
        List<AbstractExplorerFileStore> done = new ArrayList<>();
        if ((m_target == null) || !AbstractExplorerFileStore.isWorkflowGroup(m_target)) {
            errors.add("The target is not a workflow group.");
        } else {
            for (AbstractExplorerFileStore src : m_sources) {
                if (src == null) {
                    errors.add("Nothing to " + op + ".");
                    continue;
                }
                try {
                    AbstractExplorerFileStore dest = transfer(src);
                    if (dest != null) {
                        done.add(dest);
                    }
                } catch (CoreException | RuntimeException e) {
                    LOGGER.error("Cannot " + op + " " + src.getMountIDWithFullPath() + " to "
                        + m_target.getMountIDWithFullPath() + ": " + e.getMessage(), e);
                    errors.add(src.getMountIDWithFullPath() + ": " + e.getMessage());
                }
            }
            m_target.refresh();
        }
        m_success = errors.isEmpty() && !done.isEmpty();
        if (!errors.isEmpty() && (getParentShell() != null)) {
            MessageDialog.openError(getParentShell(), "Cannot " + op, String.join("\n", errors));
        }
        if ((getView() != null) && !done.isEmpty()) {
            getView().setNextSelection(done);
        }
    }

    /**
     * @param src an item
     * @return the new item, or null if the user skipped it
     * @throws CoreException if it cannot be copied or moved
     */
    private AbstractExplorerFileStore transfer(final AbstractExplorerFileStore src) throws CoreException {
        Shell shell = getParentShell();
        AbstractExplorerFileStore dest = m_target.getChild(src.getName());
        if (dest.equals(src)) {
            throw new IllegalArgumentException("Source and target are the same.");
        }
        boolean sameMount = (src.getMountID() != null) && src.getMountID().equals(m_target.getMountID());
        if (sameMount && (m_target.getFullName() + "/").startsWith(src.getFullName() + "/")) {
            throw new IllegalArgumentException("An item cannot be put into itself.");
        }
        AbstractContentProvider targetProvider = m_target.getContentProvider();
        AbstractExplorerFileInfo destInfo = dest.fetchInfo();
        boolean overwrite = destInfo.exists();
        if (overwrite) {
            if (shell == null) {
                throw new IllegalArgumentException(dest.getMountIDWithFullPath() + " already exists.");
            }
            if (!MessageDialog.openQuestion(shell, "Item exists",
                dest.getMountIDWithFullPath() + " already exists. Overwrite it?")) {
                return null;
            }
            if ((targetProvider != null) && destInfo.isWorkflow()) {
                AtomicBoolean ok = targetProvider.confirmOverwrite(shell, Collections.singletonList(dest));
                if ((ok != null) && !ok.get()) {
                    return null;
                }
            }
        }
        AbstractContentProvider srcProvider = src.getContentProvider();
        if (m_performMove && (srcProvider != null) && AbstractExplorerFileStore.isWorkflow(src)) {
            AtomicBoolean ok = srcProvider.confirmMove(shell, Collections.singletonList(src));
            if ((ok != null) && !ok.get()) {
                return null;
            }
        }
        if ((src instanceof LocalExplorerFileStore) && (m_target instanceof RemoteExplorerFileStore)) {
            requireProvider(targetProvider).performUploadAsync((LocalExplorerFileStore)src,
                (RemoteExplorerFileStore)dest, m_performMove, false, t -> refreshViewer());
        } else if ((src instanceof RemoteExplorerFileStore) && (m_target instanceof LocalExplorerFileStore)) {
            requireProvider(targetProvider).performDownloadAsync((RemoteExplorerFileStore)src,
                (LocalExplorerFileStore)dest, m_performMove, t -> refreshViewer());
        } else if (sameMount || bothLocal(src) || sameServer(src)) {
            int options = overwrite ? EFS.OVERWRITE : EFS.NONE;
            if (m_performMove) {
                src.move(dest, options, null);
                AbstractExplorerFileStore parent = src.getParent();
                if (parent != null) {
                    parent.refresh();
                }
            } else {
                src.copy(dest, options, null);
            }
        } else {
            throw new IllegalArgumentException("Items cannot be transferred from " + src.getMountID() + " to "
                + m_target.getMountID() + " directly.");
        }
        return dest;
    }

    private boolean bothLocal(final AbstractExplorerFileStore src) {
        return (src instanceof LocalExplorerFileStore) && (m_target instanceof LocalExplorerFileStore);
    }

    private boolean sameServer(final AbstractExplorerFileStore src) {
        return (src instanceof RemoteExplorerFileStore) && (m_target instanceof RemoteExplorerFileStore)
            && ((RemoteExplorerFileStore)src).getRemoteHostID()
                .equals(((RemoteExplorerFileStore)m_target).getRemoteHostID());
    }

    private AbstractContentProvider requireProvider(final AbstractContentProvider provider) {
        if (provider == null) {
            throw new IllegalStateException(m_target.getMountID() + " is not mounted.");
        }
        return provider;
    }
}
