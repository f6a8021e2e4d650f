/*
 * Shows the snapshot history of the remote workflow, workflow template or file selected elsewhere
 * in the workbench, in a three-column tree sorted newest first. selectionChanged drives the view.
 * A structured selection whose first element is a ContentObject clears the view, and a remote
 * store then becomes the tree input, after the view registers as cache update listener on that
 * store's remote file system and loads snapshots for REST stores. infoChanged reloads and
 * refreshes on the UI thread when that file system reports changes. A part listener ties the cache
 * and selection listeners to the view's visibility. Double click opens workflows or snapshots,
 * while toolbar and context menu actions work on the selected snapshot entries and are enabled by
 * a post-selection listener.
 */
package com.talbetia.explorer.server.internal.views.snapshots;

import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;
import com.talbetia.enterprise.client.filesystem.RemoteFileSystem;
import com.talbetia.explorer.server.ExplorerServerContentProvider;
import com.talbetia.explorer.server.internal.views.snapshots.SnapshotContentProvider.SnapshotContentElement;
import com.talbetia.explorer.server.rest.RestServerExplorerFileStore;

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
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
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
 * Displays snapshots for selected workflow.
 *
 */
public class SnapshotView extends ViewPart implements ISelectionListener,
KnimeRemoteFileSystem.InfoChangeListener {
    /**
     * Used only by openEditor to report editors that fail to open.
     */
    private static final NodeLogger LOGGER = NodeLogger.getLogger(SnapshotView.class);

    /**
     * Created in createPartControl and set to null in dispose; the runnable queued by infoChanged
     * checks for null because it may run after disposal.
     */
    private TreeViewer m_treeViewer;

    /**
     * Created in createToolbar; the context menu listener reads these fields only when the menu is
     * about to show, by which time createToolbar has filled them even though hookContextMenu runs
     * first.
     */
    private Action m_deleteAction;
    private Action m_refreshViewAction;
    private Action m_replaceHeadAction;
    private Action m_downloadSnapshotAction;

    /**
     * Part the current input was selected in, when that part is an ExplorerView and the store is
     * remote; cleared on every accepted selection and handed out through getExplorerView.
     */
    private ExplorerView m_explorerView;

    /**
     * Remote file system this view is currently registered on as cache update listener; switched
     * in selectionChanged so that at most one file system holds this view, and re-added or removed
     * as the view is shown or hidden.
     */
    private RemoteFileSystem m_lastRemoteFileSystem;

    /**
     * Constructor.
     */
    public SnapshotView() {
        setPartName("File History");
        setTitleImage(ImageRepository.getIconImage(ImageRepository.SharedImages.History));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void createPartControl(final Composite parent) {
        // SWT.MULTI allows several rows to be selected, which openSelected and the action
        // enablement below both handle.
        Tree tree = new Tree(parent, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION
                | SWT.H_SCROLL | SWT.V_SCROLL);

        m_treeViewer = new TreeViewer(tree);
        tree.setHeaderVisible(true);
        tree.setLinesVisible(true);
        m_treeViewer.setContentProvider(new SnapshotContentProvider());
        m_treeViewer.setLabelProvider(new SnapshotLabelProvider());
        // Two snapshot elements are ordered by date, newest first; any other pair falls back to
        // ascending toString order.
        m_treeViewer.setComparator(new ViewerComparator() {
            @Override
            public int compare(final Viewer viewer, final Object e1, final Object e2) {
                if ((e1 instanceof SnapshotContentElement) && (e2 instanceof SnapshotContentElement)) {
                    SnapshotContentElement p1 = (SnapshotContentElement)e1;
                    SnapshotContentElement p2 = (SnapshotContentElement)e2;
                    // Negating compareTo reverses the order: if p1 is later, compareTo is
                    // positive, the negation is negative, and p1 is placed above p2.
                    return -p1.getDate().compareTo(p2.getDate());
                }

                return e1.toString().compareTo(e2.toString());
            }

        });

        // Open editor on double click; if nothing could be opened, toggle the expansion instead.
        m_treeViewer.addDoubleClickListener(new IDoubleClickListener() {

            @Override
            public void doubleClick(final DoubleClickEvent event) {
                // Deferring with asyncExec lets the double-click event finish before editors are
                // opened or the expansion state changes.
                Display.getCurrent().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        // (try to) open selected
                        if (!openSelected()) {
                            // open failed or nothing selected, toggle expansion
                            onDoubleClickInTreeViewerInSWT();
                        }
                    }

                });
            }
        });

        // The columns must exist before the tree shows content, and createToolbar creates the
        // actions that the menu and the enablement listener use.
        hookContextMenu();
        createTableColumns(tree);
        createToolbar();

        // register for selection changes in the explorer or snapshot view
        selectionChanged(getViewSite().getPart(), getViewSite().getPage().getSelection());
        // The call above fills the view from the current page selection once; this registration
        // keeps it following later selections until partHidden removes it.
        getViewSite().getPage().addSelectionListener(this);
        // Publishing the tree as selection provider lets menu contributions registered in
        // hookContextMenu see the selected rows.
        getSite().setSelectionProvider(m_treeViewer);

        // make cache listener active only if part is visible
        getSite().getPage().addPartListener(new IPartListener2() {
            @Override
            public void partVisible(final IWorkbenchPartReference partRef) {
                // Reacts only to this view; on becoming visible it re-registers both listeners and
                // re-reads the page selection, because changes made while hidden were not
                // received.
                if (partRef.getPart(false).equals(SnapshotView.this)) {
                    if (m_lastRemoteFileSystem != null) {
                        m_lastRemoteFileSystem.addCacheUpdateListener(SnapshotView.this);
                    }
                    getViewSite().getPage().addSelectionListener(SnapshotView.this);
                    selectionChanged(getViewSite().getPart(), getViewSite().getPage().getSelection());
                }
            }

            @Override
            public void partOpened(final IWorkbenchPartReference partRef) {
            }

            @Override
            public void partInputChanged(final IWorkbenchPartReference partRef) {
            }

            @Override
            public void partHidden(final IWorkbenchPartReference partRef) {
                // While hidden the view neither receives cache updates nor follows selection
                // changes.
                if (partRef.getPart(false).equals(SnapshotView.this)) {
                    if (m_lastRemoteFileSystem != null) {
                        m_lastRemoteFileSystem.removeCacheUpdateListener(SnapshotView.this);
                    }
                    getViewSite().getPage().removeSelectionListener(SnapshotView.this);
                }
            }

            @Override
            public void partDeactivated(final IWorkbenchPartReference partRef) {
            }

            @Override
            public void partClosed(final IWorkbenchPartReference partRef) {
            }

            @Override
            public void partBroughtToTop(final IWorkbenchPartReference partRef) {
            }

            @Override
            public void partActivated(final IWorkbenchPartReference partRef) {
            }
        });
    }


    /**
     * Attempts to open selected items which are workflows.
     * @return true if editors have been opened, false if nothing selected or no workflow items
     */
    private boolean openSelected() {
        // Returns false on an empty selection, so the double-click handler toggles expansion
        // instead.
        IStructuredSelection selection = (IStructuredSelection)m_treeViewer.getSelection();
        if(selection.isEmpty()) {
            return false;
        }
        // Items are split because local workflows open in an editor directly while remote ones go
        // through a download action.
        List<IFileStoreProvider> localWorkflowsToOpen = new ArrayList<IFileStoreProvider>();
        List<IFileStoreProvider> remoteWorkflowsToOpen = new ArrayList<IFileStoreProvider>();
        Iterator<?> iter = selection.iterator();
        while(iter.hasNext()) {
            Object sel = iter.next();
            if(!(sel instanceof IFileStoreProvider)) {
                continue;
            }
            try {
                IFileStoreProvider co = (IFileStoreProvider)sel;
                AbstractExplorerFileStore fs = co.getFileStore();
                // Only workflow or snapshot entries are opened; other items are skipped.
                if(!fs.fetchInfo().isWorkflow() && !fs.fetchInfo().isSnapshot()) {
                    continue;
                }
                if(fs instanceof RemoteExplorerFileStore) {
                    remoteWorkflowsToOpen.add(co);
                } else {
                    // A local entry is kept only if it resolves to a local file; a CoreException
                    // from this or from fetchInfo drops just that item.
                    File f = co.getFileStore().toLocalFile(0, null);
                    if(f != null) {
                        localWorkflowsToOpen.add(co);
                    }
                }
            } catch (CoreException ex) {
                // ignore and continue with next item
            }
        }

        // confirm opening of many editors
        int numOfFlows = remoteWorkflowsToOpen.size() + localWorkflowsToOpen.size();
        // More than five editors needs confirmation: three local plus three remote items give six
        // and a prompt, and cancelling returns false.
        if(numOfFlows > 5) {
            MessageBox mb =
                new MessageBox(getViewSite().getShell(), SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
            mb.setText("Confirm creation of multiple editors");
            mb.setMessage("Are you sure you want to open " + numOfFlows + " editor windows?");
            if(mb.open() != SWT.OK) {
                return false;
            }
        }

        // The result counts only local editors that opened; the remote download action does not
        // change it, so a selection of remote items alone still returns false.
        boolean opened = false;
        // open the workflows
        for(IFileStoreProvider co : localWorkflowsToOpen) {
            opened |= openEditor(co);
        }
        // download/open the workflows
        List<RemoteExplorerFileStore> remotes = new LinkedList<RemoteExplorerFileStore>();
        for(IFileStoreProvider co : remoteWorkflowsToOpen) {
            remotes.add((RemoteExplorerFileStore)co.getFileStore());
        }
        // Built and run for every call that gets this far, including when remotes is empty.
        DownloadAndOpenWorkflowAction downloadAction =
            new DownloadAndOpenWorkflowAction(getSite().getPage(), remotes);
        downloadAction.run();

        // update selected items to reflect changes in status
        m_treeViewer.update(localWorkflowsToOpen.toArray(), null);

        return opened;
    }

    /**
     * Returns true only if an editor was opened for the store.
     */
    private boolean openEditor(final IFileStoreProvider co) {
        AbstractExplorerFileStore filestore = co.getFileStore();
        // A workflow directory is opened through its workflow.knime child; without that child
        // nothing is opened and false is returned.
        if(filestore.fetchInfo().isDirectory()) {
            // in case the selected entry is a workflow, look inside the directory for workflow file
            AbstractExplorerFileStore workflowFile = filestore.getChild("workflow.knime");
            if(!workflowFile.fetchInfo().exists()) {
                // doesnt exist -> ignore
                return false;
            }
            filestore = workflowFile;
        }

        try {
            // The editor is picked from the file name, so the workflow.knime child selects the
            // workflow editor.
            IEditorDescriptor editorDescriptor = IDE.getEditorDescriptor(filestore.getName());
            // Opens in the active page of the active workbench window, not necessarily the page
            // hosting this view.
            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
                    .openEditor(new FileStoreEditorInput(filestore), editorDescriptor.getId());
        } catch (PartInitException ex) {
            // Failures are logged and reported as false so the caller can fall back to toggling
            // expansion.
            LOGGER.warn("Cannot open editor for " + filestore + ": " + ex.getMessage(), ex);
            return false;
        }
        return true;
    }



    /**
     * Toggles expansion only when exactly one element is selected; empty or multiple selections
     * are left unchanged.
     */
    private void onDoubleClickInTreeViewerInSWT() {
        IStructuredSelection selection = (IStructuredSelection)m_treeViewer.getSelection();
        if (selection.toList().size() == 1) {
            Object firstElement = selection.getFirstElement();
            m_treeViewer.setExpandedState(firstElement, !m_treeViewer.getExpandedState(firstElement));
        }
    }




    private void hookContextMenu() {
        MenuManager menuMgr = new MenuManager("#PopupMenu");
        // The menu is emptied before each showing and rebuilt by the listener, so the actions are
        // added fresh each time.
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

                // The named additions group is where contributions registered through
                // registerContextMenu are placed.
                manager.add(new Separator("additions"));
            }
        });

        Menu menu = menuMgr.createContextMenu(m_treeViewer.getControl());
        m_treeViewer.getControl().setMenu(menu);
        // Registering the menu with the site lets other plug-ins contribute entries for the tree's
        // selection.
        getSite().registerContextMenu(menuMgr, m_treeViewer);
    }

    private void createToolbar() {
        IToolBarManager toolBarMgr = getViewSite().getActionBars().getToolBarManager();

        m_refreshViewAction = new RefreshViewAction(this);
        toolBarMgr.add(m_refreshViewAction);

        m_deleteAction = new DeleteSnapshotAction(this);
        // The three snapshot actions start disabled until the selection listener below enables
        // them; refresh is always available.
        m_deleteAction.setEnabled(false);
        toolBarMgr.add(m_deleteAction);

        m_replaceHeadAction = new ReplaceHeadAction(this);
        m_replaceHeadAction.setEnabled(false);
        toolBarMgr.add(m_replaceHeadAction);

        m_downloadSnapshotAction = new DownloadSnapshotAction(this);
        m_downloadSnapshotAction.setEnabled(false);
        toolBarMgr.add(m_downloadSnapshotAction);

        // only enable the snapshot actions if only snapshot entries are selected
        m_treeViewer.addPostSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(final SelectionChangedEvent event) {
                IStructuredSelection selection = (IStructuredSelection) event.getSelection();

                // Starts true so an empty selection counts as only snapshots; emptiness is checked
                // separately in the setEnabled calls.
                boolean onlySnapshotsSelected = true;
                Iterator<?> it = selection.iterator();
                while(it.hasNext()) {
                    if(!(it.next() instanceof SnapshotContentElement)) {
                        onlySnapshotsSelected = false;
                        break;
                    }
                }
                m_deleteAction.setEnabled(!selection.isEmpty() && onlySnapshotsSelected);
                // Replacing the head needs exactly one snapshot: with two snapshots selected,
                // delete and download are enabled and replace head is not.
                m_replaceHeadAction.setEnabled(selection.size() == 1 && onlySnapshotsSelected);
                m_downloadSnapshotAction.setEnabled(!selection.isEmpty() && onlySnapshotsSelected);
            }
        });
    }


    private void createTableColumns(final Tree tree) {
        // Three columns with initial widths 220, 120 and 150 pixels; the user can resize and
        // reorder them.
        TreeColumn dateColumn = new TreeColumn(tree, SWT.LEFT);
        dateColumn.setText("Element/Creation date");
        dateColumn.setWidth(220);
        dateColumn.setResizable(true);
        dateColumn.setMoveable(true);
        TreeColumn userColumn = new TreeColumn(tree, SWT.LEFT);
        userColumn.setText("Creator");
        userColumn.setWidth(120);
        userColumn.setResizable(true);
        userColumn.setMoveable(true);
        TreeColumn commentColumn = new TreeColumn(tree, SWT.LEFT);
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
        // Focus goes straight to the tree control.
        m_treeViewer.getControl().setFocus();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        // Nulling the viewer after the listener is removed makes pending infoChanged runnables
        // skip their refresh.
        getViewSite().getPage().removeSelectionListener(this);
        m_treeViewer = null;
        super.dispose();
    }

    @Override
    public void selectionChanged(final IWorkbenchPart part, final ISelection selection) {
        // Non-structured selections and selections whose first element is not a ContentObject
        // leave the current content unchanged.
        if(!(selection instanceof IStructuredSelection)) {
            return;
        }

        Object first = ((IStructuredSelection) selection).getFirstElement();
        if(!(first instanceof ContentObject)) {
            return;
        }
        // Any accepted selection clears the view first, so a local store leaves an empty tree with
        // an empty description.
        m_explorerView = null;
        m_treeViewer.setInput(null);
        setContentDescription("");
        AbstractExplorerFileStore fs = ((ContentObject)first).getObject();
        if(fs instanceof RemoteExplorerFileStore) {
            AbstractExplorerFileInfo info = fs.fetchInfo();
            // Entries that are not files, workflows or workflow templates, such as folders, show
            // only a message.
            if(!info.isFile() && !info.isWorkflow() && !info.isWorkflowTemplate()) {
                setContentDescription("No snapshots available");
            } else {
                // Relies on the remote store's content provider being an
                // ExplorerServerContentProvider; the listener moves only when the file system
                // differs from the last one.
                RemoteFileSystem fileSystem = ((ExplorerServerContentProvider)fs.getContentProvider()).getRemoteFileSystem();
                if(fileSystem != m_lastRemoteFileSystem) {
                    // remove if different
                    if(m_lastRemoteFileSystem != null) {
                        m_lastRemoteFileSystem.removeCacheUpdateListener(this);
                    }
                    fileSystem.addCacheUpdateListener(this);
                    m_lastRemoteFileSystem = fileSystem;
                }
                setContentDescription("Snapshots for " + fs.getFullName());
                // Snapshots are loaded before the input is set; a failed load is ignored and the
                // tree shows whatever the content provider then yields.
                if(fs instanceof RestServerExplorerFileStore) {
                    try {
                        ((RestServerExplorerFileStore)fs).loadSnapshots();
                    } catch (CoreException ex) {
                        // ignore
                    }
                }
                m_treeViewer.setInput(fs);
            }
            // Recorded only for remote stores, so getExplorerView returns null for other
            // selections.
            if(part instanceof ExplorerView) {
                m_explorerView = (ExplorerView)part;
            }
        }
    }

    @Override
    public void infoChanged(final String fileStoreName) {
        // The callback may arrive off the UI thread, so the reload and refresh run on the default
        // display; fileStoreName is not used and any change reloads the current input.
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                if(m_treeViewer != null) {
                    // Only REST stores reload snapshots here; other inputs are just refreshed.
                    if(m_treeViewer.getInput() instanceof RestServerExplorerFileStore) {
                        try {
                            ((RestServerExplorerFileStore)m_treeViewer.getInput()).loadSnapshots();
                        } catch (CoreException ex) {
                            // ignore
                        }
                    }
                    m_treeViewer.refresh();
                }
            }
        });
    }

    /** @return the explorerView */
    ExplorerView getExplorerView() {
        // Null until a remote store is selected in an ExplorerView, and reset to null on each new
        // accepted selection.
        return m_explorerView;
    }

    /** @return the treeViewer */
    TreeViewer getTreeViewer() {
        // Null before createPartControl and after dispose.
        return m_treeViewer;
    }
}
