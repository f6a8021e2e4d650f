// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.view;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.part.ViewPart;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.view.actions.ExplorerAction;
import org.knime.workbench.explorer.view.actions.GlobalDeleteAction;
import org.knime.workbench.explorer.view.actions.GlobalRefreshAction;
import org.knime.workbench.explorer.view.actions.GlobalRenameAction;
import org.knime.workbench.explorer.view.actions.NewWorkflowGroupAction;
import org.knime.workbench.explorer.view.dnd.DragAndDropUtils;

/**
 * The explorer view: a tree of the mounted content, with a context menu (the explorer's own entries and those of
 * the content providers), double-click and drag and drop. It also works outside a workbench window: call
 * {@link #createPartControl(Composite)} with any composite.
 */
public class ExplorerView extends ViewPart {

    /** The ID of the view. */
    public static final String ID = "org.knime.workbench.explorer.view";

    private static final NodeLogger LOGGER = NodeLogger.getLogger(ExplorerView.class);

    private static final Set<ExplorerView> OPEN_VIEWS = new CopyOnWriteArraySet<>();

    private static volatile Display s_uiDisplay;

    private TreeViewer m_viewer;

    private Clipboard m_clipboard;

    private List<AbstractExplorerFileStore> m_nextSelection = Collections.emptyList();

    private final IPropertyChangeListener m_mountListener = e -> {
        if (ExplorerMountTable.MOUNT_POINTS.equals(e.getProperty())) {
            refreshLater(null);
        }
    };

    /** {@inheritDoc} */
    @Override
    public void createPartControl(final Composite parent) {
        s_uiDisplay = parent.getDisplay();
        m_viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        ContentDelegator delegator = new ContentDelegator();
        m_viewer.setContentProvider(delegator);
        m_viewer.setLabelProvider(delegator);
        m_viewer.setInput(ExplorerMountTable.class);
        m_clipboard = new Clipboard(parent.getDisplay());
        if (getSite() != null) {
            getSite().setSelectionProvider(m_viewer);
        }

        KNIMEMenuManager menu = new KNIMEMenuManager();
        menu.setRemoveAllWhenShown(true);
        menu.addMenuListener(this::fillContextMenu);
        Control tree = m_viewer.getControl();
        tree.setMenu(menu.createContextMenu(tree));

        m_viewer.addDoubleClickListener(e -> {
            Object element = ((IStructuredSelection)e.getSelection()).getFirstElement();
            AbstractExplorerFileStore store = DragAndDropUtils.getFileStore(element);
            AbstractContentProvider provider = (element instanceof ContentObject)
                ? ((ContentObject)element).getProvider() : null;
            if ((provider != null) && (store != null)) {
                provider.onDoubleClick(store, this);
            } else if (element != null) {
                m_viewer.setExpandedState(element, !m_viewer.getExpandedState(element));
            }
        });
        addDragAndDrop();
        ExplorerMountTable.addPropertyChangeListener(m_mountListener);
        OPEN_VIEWS.add(this);
    }

    private void fillContextMenu(final IMenuManager manager) {
        if (manager instanceof KNIMEMenuManager) {
            ((KNIMEMenuManager)manager).setAllowAddingActions(true);
        }
        IStructuredSelection selection = (IStructuredSelection)m_viewer.getSelection();
        manager.add(new NewWorkflowGroupAction(this));
        manager.add(new Separator());
        manager.add(new GlobalDeleteAction(this));
        manager.add(new GlobalRenameAction(this));
        manager.add(new Separator());
        manager.add(new GlobalRefreshAction(this));
        Set<String> visibleIDs = new LinkedHashSet<>();
        for (IContributionItem item : manager.getItems()) {
            if (item.getId() != null) {
                visibleIDs.add(item.getId());
            }
        }
        Map<AbstractContentProvider, List<AbstractExplorerFileStore>> selected =
            ExplorerAction.getSelectedFiles(selection);
        for (AbstractContentProvider provider : selected.keySet()) {
            try {
                provider.addContextMenuActions(this, manager, visibleIDs, selected);
            } catch (RuntimeException e) {
                LOGGER.error("The menu entries of " + provider.getMountID() + " failed: " + e.getMessage(), e);
            }
        }
    }

    private void addDragAndDrop() {
        int ops = DND.DROP_COPY | DND.DROP_MOVE;
        m_viewer.addDragSupport(ops, new Transfer[]{LocalSelectionTransfer.getTransfer()}, new DragSourceAdapter() {
            @Override
            public void dragStart(final DragSourceEvent event) {
                IStructuredSelection sel = (IStructuredSelection)m_viewer.getSelection();
                Map<AbstractContentProvider, List<AbstractExplorerFileStore>> selected =
                    ExplorerAction.getSelectedFiles(sel);
                boolean ok = !selected.isEmpty();
                for (Map.Entry<AbstractContentProvider, List<AbstractExplorerFileStore>> e : selected.entrySet()) {
                    ok &= e.getKey().dragStart(e.getValue());
                }
                event.doit = ok;
                LocalSelectionTransfer.getTransfer().setSelection(ok ? sel : null);
            }

            @Override
            public void dragSetData(final DragSourceEvent event) {
                event.data = LocalSelectionTransfer.getTransfer().getSelection();
            }

            @Override
            public void dragFinished(final DragSourceEvent event) {
                LocalSelectionTransfer.getTransfer().setSelection(null);
                refreshLater(null);
            }
        });
        m_viewer.addDropSupport(ops, new Transfer[]{LocalSelectionTransfer.getTransfer(), FileTransfer.getInstance()},
            new ViewerDropAdapter(m_viewer) {
                @Override
                public boolean validateDrop(final Object target, final int operation, final TransferData type) {
                    AbstractExplorerFileStore store = DragAndDropUtils.getFileStore(target);
                    AbstractContentProvider provider = (store == null) ? null : store.getContentProvider();
                    return (provider != null) && provider.validateDrop(store, operation, type);
                }

                @Override
                public boolean performDrop(final Object data) {
                    AbstractExplorerFileStore store = DragAndDropUtils.getFileStore(getCurrentTarget());
                    AbstractContentProvider provider = (store == null) ? null : store.getContentProvider();
                    boolean done = (provider != null)
                        && provider.performDrop(ExplorerView.this, data, store, getCurrentOperation());
                    refreshLater(null);
                    return done;
                }
            });
    }

    /** @return the tree viewer */
    public TreeViewer getViewer() {
        return m_viewer;
    }

    /** @return the clipboard of the view */
    public Clipboard getClipboard() {
        return m_clipboard;
    }

    /**
     * Selects the item once the tree was refreshed.
     *
     * @param store the item
     */
    public void setNextSelection(final AbstractExplorerFileStore store) {
        setNextSelection(Collections.singletonList(store));
    }

    /**
     * Selects the items once the tree was refreshed.
     *
     * @param stores the items
     */
    public void setNextSelection(final List<? extends AbstractExplorerFileStore> stores) {
        m_nextSelection = new ArrayList<>(stores);
        refreshLater(null);
    }

    /**
     * Refreshes the tree (or the element) in the display thread and then applies the next selection.
     *
     * @param element the element to refresh, or null for the whole tree
     */
    private void refreshLater(final Object element) {
        if ((m_viewer == null) || m_viewer.getControl().isDisposed()) {
            return;
        }
        m_viewer.getControl().getDisplay().asyncExec(() -> {
            if (m_viewer.getControl().isDisposed()) {
                return;
            }
            if (element == null) {
                m_viewer.refresh();
            } else {
                m_viewer.refresh(element);
            }
            if (!m_nextSelection.isEmpty()) {
                List<Object> elements = new ArrayList<>();
                for (AbstractExplorerFileStore s : m_nextSelection) {
                    Object o = ContentDelegator.getTreeObjectFor(s);
                    if (o != null) {
                        elements.add(o);
                    }
                }
                m_nextSelection = Collections.emptyList();
                m_viewer.setSelection(new StructuredSelection(elements), true);
            }
        });
    }

    /**
     * Refreshes the content of a mount point in every open explorer view.
     *
     * @param provider the content provider of the mount point
     */
    static void refreshAll(final AbstractContentProvider provider) {
        for (ExplorerView view : OPEN_VIEWS) {
            view.refreshLater(provider);
        }
    }

    /** @return the display of the explorer views (the UI thread's display), null before a view was created */
    static Display getUIDisplay() {
        return s_uiDisplay;
    }

    /** {@inheritDoc} */
    @Override
    public void setFocus() {
        if (m_viewer != null) {
            m_viewer.getControl().setFocus();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void dispose() {
        OPEN_VIEWS.remove(this);
        ExplorerMountTable.removePropertyChangeListener(m_mountListener);
        if (m_clipboard != null) {
            m_clipboard.dispose();
        }
        super.dispose();
    }
}
