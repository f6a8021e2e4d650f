/*
 * Shows a tree of snapshots for the remote item currently selected in the workbench and offers
 * refresh, delete, replace-head and download actions on them. createPartControl builds the viewer,
 * context menu, columns and toolbar, then reads the current page selection and registers for later
 * ones. selectionChanged rebinds the viewer input when a remote file, workflow, template or group
 * is selected and subscribes to the server file system's cache updates, whose infoChanged
 * callbacks refresh the viewer on the display thread. Double-clicking opens selected workflows or
 * snapshots, either locally or through a download, and otherwise toggles the clicked node's
 * expansion.
 */
package com.talbetia.explorer.server.internal.views.snapshots;

import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;
import com.talbetia.explorer.server.ExplorerServerContentProvider;
import com.talbetia.explorer.server.internal.views.snapshots.SnapshotContentProvider.SnapshotContentElement;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ViewPart;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileInfo;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;
import org.knime.workbench.explorer.view.ContentObject;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.IFileStoreProvider;
import org.knime.workbench.explorer.view.actions.DownloadAndOpenWorkflowAction;

/**
 * A view which shows the snapshots of a selected server item and provides
 * options/actions for the individual elements.
 *
 */
public class SnapshotView extends ViewPart implements ISelectionListener,
    KnimeRemoteFileSystem.InfoChangeListener {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(
            SnapshotView.class);

    /**
     * Created in createPartControl and set to null in dispose; infoChanged checks for null because
     * a queued refresh can run after disposal.
     */
    private TreeViewer m_treeViewer;

    /**
     * The four actions are created in createToolbar; the context menu reads these fields only when
     * it opens, so they are set by then even though hookContextMenu is called first.
     */
    private Action m_deleteAction;

    private Action m_refreshViewAction;

    private Action m_replaceHeadAction;

    private Action m_downloadSnapshotAction;

    /**
     * The explorer view the last remote selection came from; reset to null on every ContentObject
     * selection before it is possibly set again.
     */
    private ExplorerView m_explorerView;


    /**
     * Constructor.
     */
    public SnapshotView() {
        setPartName("File History");
        setTitleImage(ImageRepository.getIconImage(
            ImageRepository.SharedImages.History));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void createPartControl(final Composite parent) {
        // SWT.MULTI lets several snapshots be selected at once for delete and download.
        final Tree tree = new Tree(parent, SWT.FULL_SELECTION
                | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI
        | SWT.BORDER | SWT.FULL_SELECTION);

        m_treeViewer = new TreeViewer(tree);
        tree.setHeaderVisible(true);
        tree.setLinesVisible(true);

        // The label provider maps column indexes 0 to 2 onto the columns created later in
        // createTableColumns, so both must keep the same order.
        m_treeViewer.setContentProvider(new SnapshotContentProvider());
        m_treeViewer.setLabelProvider(new SnapshotLabelProvider());
        m_treeViewer.setComparator(new ViewerComparator() {

            /**
             * {@inheritDoc}
             */
            @Override
            public int compare(final Viewer viewer, final Object e1,
                    final Object e2) {

                if (e1 instanceof SnapshotContentElement
                        && e2 instanceof SnapshotContentElement) {

                    final SnapshotContentElement element1 =
                        (SnapshotContentElement)e1;
                    final SnapshotContentElement element2 =
                        (SnapshotContentElement)e2;
                    // Negating the date comparison sorts the newest snapshots first: if element1
                    // is dated after element2, compareTo is positive and the negated value puts
                    // element1 above it. Any pair that is not two snapshots, mixed pairs included,
                    // is ordered by toString.
                    return -element1.getSnapshotInfo().getDate().compareTo(
                            element2.getSnapshotInfo().getDate());
                } else {
                    return e1.toString().compareTo(e2.toString());
                }
            }

        });

        m_treeViewer.addDoubleClickListener(new IDoubleClickListener() {

            /**
             * {@inheritDoc}
             */
            @Override
            public void doubleClick(final DoubleClickEvent event) {
                // Runs the work on the same display thread after the current double-click event
                // has finished dispatching.
                Display.getCurrent().asyncExec(new Runnable() {

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void run() {
                        // openSelected returns true only when a local editor opened, so after a
                        // remote download or a cancelled confirmation the clicked node's expansion
                        // is toggled as well.
                        if (!openSelected()) {
                            onDoubleClickInTreeViewerInSWT();
                        }
                    }
                });
            }
        });

        hookContextMenu();

        createTableColumns(tree);
        createToolbar();

        // Fills the view from whatever is already selected before listening for further selection
        // changes.
        selectionChanged(getViewSite().getPart(), getViewSite().getPage().getSelection());
        getViewSite().getPage().addSelectionListener(this);

        // Publishes the viewer's selection to the workbench, which the registered context menu
        // contributions and other parts rely on.
        getSite().setSelectionProvider(m_treeViewer);
    }

    /**
     * Splits the selected workflows and snapshots into remote items and local items that resolve
     * to a local file; local items open in editors, remote ones go to
     * DownloadAndOpenWorkflowAction. Returns true only if at least one local editor opened.
     */
    private boolean openSelected() {

        final IStructuredSelection selection = (IStructuredSelection)m_treeViewer.getSelection();
        if (selection.isEmpty()) {
            return false;
        }

        final List<IFileStoreProvider> localWorkflowsToOpen = new ArrayList<IFileStoreProvider>();
        final List<IFileStoreProvider> remoteWorkflowsToOpen = new ArrayList<IFileStoreProvider>();

        @SuppressWarnings("rawtypes")
        final Iterator iter = selection.iterator();
        while (iter.hasNext()) {
            final Object sel = iter.next();
            if (sel instanceof IFileStoreProvider) {
                // A CoreException from any lookup skips only that item; the rest of the selection
                // is still processed.
                try {
                    final IFileStoreProvider co = (IFileStoreProvider)sel;
                    final AbstractExplorerFileStore fs = co.getFileStore();
                    if (fs.fetchInfo().isWorkflow() || fs.fetchInfo().isSnapshot()) {
                        if (fs instanceof RemoteExplorerFileStore) {
                            remoteWorkflowsToOpen.add(co);
                        } else {
                            // A null result means the store has no local file, so the item is left
                            // out of both lists.
                            final File f = co.getFileStore().toLocalFile(0, null);
                            if (f != null) {
                                localWorkflowsToOpen.add(co);
                            }
                        }
                    }
                } catch (CoreException e) {
                    // ignore
                }
            }
        }

        final int numOfFlows = remoteWorkflowsToOpen.size() + localWorkflowsToOpen.size();

        // More than five items asks for confirmation; for example 4 local plus 2 remote gives 6
        // and a prompt, and Cancel returns false before anything opens.
        if (numOfFlows > 5) {
            final MessageBox mb = new MessageBox(this.getViewSite().getShell(),
                                           SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);

            mb.setText("Confirm creation of multiple editors");
            mb.setMessage("Are you sure you want to open " + numOfFlows + " editor windows?");
            if (mb.open() != SWT.OK) {
                return false;
            }
        }

        // open local files
        boolean opened = false;
        for (final IFileStoreProvider co : localWorkflowsToOpen) {
            // The OR keeps the result true once any editor opened while still trying every
            // remaining item.
            opened |= openEditor(co);
        }

        // open remote files
        final List<RemoteExplorerFileStore> remotes = new LinkedList<RemoteExplorerFileStore>();
        for (final IFileStoreProvider co : remoteWorkflowsToOpen) {
            remotes.add(((RemoteExplorerFileStore)co.getFileStore()));
        }
        final DownloadAndOpenWorkflowAction downloadAction = new DownloadAndOpenWorkflowAction(
                getSite().getPage(), remotes);
        // The download action is built and run even when the remote list is empty.
        downloadAction.run();

        // Passing null properties makes the viewer fully update the labels of the local items.
        m_treeViewer.update(localWorkflowsToOpen.toArray(), null);

        return opened;
    }

    /**
     * Tries to open the editor for the given item.
     * @param co the item to open
     * @return <code>true</code> if an editor was successfully opened
     */
    private boolean openEditor(final IFileStoreProvider co) {

        AbstractExplorerFileStore fileStore = co.getFileStore();
        boolean opened = false;
        // A directory is opened through its workflow.knime child; a directory without that child
        // returns false and opens nothing.
        if (fileStore.fetchInfo().isDirectory()) {
            final AbstractExplorerFileStore workflowFile = fileStore.getChild("workflow.knime");
            if (workflowFile.fetchInfo().exists()){
                fileStore = workflowFile;
            } else {
                return opened;
            }
        }
        IEditorDescriptor editorDescriptor = null;
        try {
            // The editor is picked from the file name through the workbench editor registry; a
            // PartInitException is logged and leaves the result false.
            editorDescriptor = IDE.getEditorDescriptor(fileStore.getName());
            PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                    .getActivePage()
                    .openEditor(new FileStoreEditorInput(fileStore),
                                editorDescriptor.getId());
            opened = true;
        } catch (final PartInitException ex) {
            LOGGER.warn("Cannot open editor for " + fileStore + ": "
                        + ex.getMessage(), ex);
        }
        return opened;
    }

    private void onDoubleClickInTreeViewerInSWT() {
        final IStructuredSelection selection = (IStructuredSelection)m_treeViewer.getSelection();
        // Expansion is toggled only for exactly one selected element; zero or several selected
        // elements change nothing.
        if (selection.toList().size() != 1) {
            //do nothing
            return;
        }
        final Object firstElement = selection.getFirstElement();
        m_treeViewer.setExpandedState(firstElement, !m_treeViewer.getExpandedState(firstElement));
    }

    private void hookContextMenu() {
        final MenuManager menuMgr = new MenuManager("#PopupMenu");
        // Because the menu is emptied before each showing, menuAboutToShow re-adds every item each
        // time; the "additions" separator marks where contributions registered through
        // registerContextMenu are inserted.
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener() {
            @Override
            public void menuAboutToShow(final IMenuManager manager) {
                manager.add(m_refreshViewAction);
                manager.add(new Separator());
                manager.add(m_deleteAction);
                manager.add(new Separator());
                manager.add(m_replaceHeadAction);
                manager.add(new Separator());
                manager.add(m_downloadSnapshotAction);
                manager.add(new Separator());
                manager.add(new Separator("additions"));
            }
        });

        final Menu menu = menuMgr.createContextMenu(m_treeViewer.getControl());
        m_treeViewer.getControl().setMenu(menu);
        getSite().registerContextMenu(menuMgr, m_treeViewer);
    }

    private void createToolbar() {

        final IToolBarManager toolBarMgr =
                getViewSite().getActionBars().getToolBarManager();

        m_refreshViewAction = new RefreshViewAction(this);
        toolBarMgr.add(m_refreshViewAction);

        m_deleteAction = new DeleteSnapshotAction(this);
        // Delete, replace and download start disabled until the post-selection listener below
        // enables them; refresh is always enabled.
        m_deleteAction.setEnabled(false);
        toolBarMgr.add(m_deleteAction);

        m_replaceHeadAction = new ReplaceHeadAction(this);
        m_replaceHeadAction.setEnabled(false);
        toolBarMgr.add(m_replaceHeadAction);

        m_downloadSnapshotAction = new DownloadSnapshotAction(this);
        m_downloadSnapshotAction.setEnabled(false);
        toolBarMgr.add(m_downloadSnapshotAction);

        // Post-selection events are delayed during keyboard navigation, so the action states
        // update once the selection settles.
        m_treeViewer.addPostSelectionChangedListener(new ISelectionChangedListener() {

            /**
             * {@inheritDoc}
             */
            @Override
            public void selectionChanged(final SelectionChangedEvent event) {
                final IStructuredSelection selection = (IStructuredSelection)
                        event.getSelection();

                // An empty selection leaves the flag true, so each action also checks the size:
                // two snapshots enable delete and download but not replace, which needs exactly
                // one, and a snapshot together with a file store disables all three.
                boolean onlySnapshotsSelected = true;
                Iterator<?> it = selection.iterator();
                while (it.hasNext()) {
                    if (!(it.next() instanceof SnapshotContentElement)) {
                        onlySnapshotsSelected = false;
                        break;
                    }
                }

                m_deleteAction.setEnabled(!selection.isEmpty() && onlySnapshotsSelected);
                m_replaceHeadAction.setEnabled(selection.size() == 1 && onlySnapshotsSelected);
                m_downloadSnapshotAction.setEnabled(!selection.isEmpty() && onlySnapshotsSelected);
            }
        });
    }

    private void createTableColumns(final Tree tree) {
        // Moving a column changes only its display position; label provider indexes stay in this
        // creation order: 0 date or element name, 1 creator, 2 comment.
        final TreeColumn dateColumn = new TreeColumn(tree, SWT.LEFT);
        dateColumn.setText("Element/Creation date");
        dateColumn.setWidth(220);
        dateColumn.setResizable(true);
        dateColumn.setMoveable(true);

        final TreeColumn userColumn = new TreeColumn(tree, SWT.LEFT);
        userColumn.setText("Creator");
        userColumn.setWidth(120);
        userColumn.setResizable(true);
        userColumn.setMoveable(true);

        final TreeColumn commentColumn = new TreeColumn(tree, SWT.LEFT);
        commentColumn.setText("Comment");
        commentColumn.setWidth(150);
        commentColumn.setResizable(true);
        commentColumn.setMoveable(true);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFocus() {
        m_treeViewer.getControl().setFocus();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        // The viewer is nulled so that refreshes already queued by infoChanged find it gone and do
        // nothing.
        getViewSite().getPage().removeSelectionListener(this);
        m_treeViewer = null;
        super.dispose();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void selectionChanged(final IWorkbenchPart part,
            final ISelection selection) {

        // Only a ContentObject as first element changes the view; any other selection leaves the
        // current input in place.
        if (selection instanceof IStructuredSelection) {
            final Object first = ((IStructuredSelection)selection).getFirstElement();
            if (first instanceof ContentObject) {
                // Each ContentObject selection first clears the input, the description and the
                // remembered explorer view, so a local or unsupported item leaves the view empty.
                m_explorerView = null;
                m_treeViewer.setInput(null);
                setContentDescription("");
                final ContentObject co = (ContentObject)first;
                final AbstractExplorerFileStore fs = co.getObject();

                if (fs instanceof RemoteExplorerFileStore) {
                    final AbstractExplorerFileInfo info = fs.fetchInfo();
                    if (info.isFile() || info.isWorkflow()
                            || info.isWorkflowTemplate() || info.isWorkflowGroup()) {

                        // get notified when the server contents change
                        ((ExplorerServerContentProvider)fs.getContentProvider()).getKnimeServerFileSystem()
                            .addCacheUpdateListener(this);
                        if (info.isWorkflowGroup()) {
                            setContentDescription("Snapshots in " + fs.getFullName());
                        } else {
                            setContentDescription("Snapshots for " + fs.getFullName());
                        }
                        // Setting the input last makes the content provider load the snapshots for
                        // this store.
                        m_treeViewer.setInput(fs);
                    } else {
                        setContentDescription("No snapshots available");
                    }

                    // remember the explorer view the selection came from
                    if (part instanceof ExplorerView) {
                        m_explorerView = (ExplorerView)part;
                    }
                }
            }
        }
    }

    /**
     * Refreshes the tree viewer whenever the contents on the server change.
     *
     * {@inheritDoc}
     */
    @Override
    public void infoChanged(final String fileStoreName) {

        // Cache callbacks may arrive off the UI thread, so the refresh is posted to the display
        // thread and skipped if the view was disposed in between.
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                if (m_treeViewer != null) {
                    m_treeViewer.refresh();
                }
            }
        });
    }

    /**
     * Null when the last ContentObject selection was not remote or did not come from an
     * ExplorerView.
     */
    ExplorerView getExplorerView() {
        return m_explorerView;
    }

    /**
     * Returns the tree viewer, or null after dispose.
     */
    TreeViewer getTableViewer() {
        return m_treeViewer;
    }
}
