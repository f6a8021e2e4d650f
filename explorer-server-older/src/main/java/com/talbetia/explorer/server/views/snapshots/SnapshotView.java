/*
 * Shows the snapshot history of the remote file, workflow or workflow template selected in an
 * explorer view, and offers toolbar actions on the chosen snapshots. createPartControl builds a
 * multi-select table fed by SnapshotContentProvider, sorts it newest first, adds three columns and
 * the toolbar, then loads the page's current selection and subscribes to later selections.
 * selectionChanged clears the table, and only for a suitable remote store sets it as input and
 * subscribes to the remote file system's cache updates. infoChanged then refreshes the table on
 * the UI thread. The actions reach the table and the originating explorer view through the two
 * package-private getters.
 */
package com.talbetia.explorer.server.views.snapshots;

import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteSnapshotInfo;
import com.talbetia.explorer.server.ExplorerServerContentProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.ViewPart;
import org.knime.core.util.Pair;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileInfo;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;
import org.knime.workbench.explorer.view.ContentObject;
import org.knime.workbench.explorer.view.ExplorerView;

/**
 *
 * A view for KNIME Server Snapshot management.
 */
public class SnapshotView extends ViewPart implements ISelectionListener, KnimeRemoteFileSystem.InfoChangeListener {
    /** The formatter used for displaying the snapshot dates. */
    final DateFormat m_dateFormatter = new SimpleDateFormat("EEE yyyy-MM-dd, HH:mm:ss'h'");

    /** The table viewer for the snapshots. */
    private TableViewer m_tableViewer;

    /** The explorer view the current selection came from. */
    private ExplorerView m_explorerView;

    /**
     * Name and title image are set here so the tab shows them before any control exists.
     */
    public SnapshotView() {
        setPartName("File History");
        setTitleImage(ImageRepository.getImage(ImageRepository.SharedImages.History));
    }

    @Override
    public void createPartControl(final Composite parent) {
        // SWT.MULTI allows several rows to be selected, which the delete and download actions
        // accept but the replace action does not.
        m_tableViewer = new TableViewer(parent,
            SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
        m_tableViewer.getTable().setLinesVisible(true);
        m_tableViewer.getTable().setHeaderVisible(true);

        m_tableViewer.setContentProvider(new SnapshotContentProvider());

        m_tableViewer.setComparator(new ViewerComparator() {
            @SuppressWarnings("unchecked")
            @Override
            public int compare(final Viewer viewer, final Object e1, final Object e2) {
                // These casts hold only because the content provider returns Pair elements.
                final Pair<AbstractExplorerFileStore, KnimeRemoteSnapshotInfo> p1 =
                    (Pair<AbstractExplorerFileStore, KnimeRemoteSnapshotInfo>)e1;
                final Pair<AbstractExplorerFileStore, KnimeRemoteSnapshotInfo> p2 =
                    (Pair<AbstractExplorerFileStore, KnimeRemoteSnapshotInfo>)e2;
                // Negating the date comparison puts later snapshots first. For example, if p1 is
                // one day newer than p2, compareTo gives a positive value, the negation makes it
                // negative, and p1 sorts above p2.
                return -p1.getSecond().getDate().compareTo(p2.getSecond().getDate());
            }
        });

        createTableColumns(m_tableViewer);

        createToolbar();

        // This call must come after the table and toolbar exist, because selectionChanged sets the
        // table's input. It shows snapshots for whatever was already selected when the view
        // opened.
        selectionChanged(getViewSite().getPart(), getViewSite().getPage().getSelection());
        // The listener is removed again in dispose.
        getViewSite().getPage().addSelectionListener(this);
    }

    /** Creates the tool bar for this view. */
    private void createToolbar() {
        final IToolBarManager toolBarMgr = getViewSite().getActionBars().getToolBarManager();

        final Action refresh = new RefreshViewAction(this);
        toolBarMgr.add(refresh);

        final Action delete = new DeleteSnapshotAction(this);
        // Delete, replace and download start disabled because the freshly created table has no
        // selection yet.
        delete.setEnabled(false);
        toolBarMgr.add(delete);

        final Action replace = new ReplaceHeadAction(this);
        replace.setEnabled(false);
        toolBarMgr.add(replace);

        final Action download = new DownloadSnapshotAction(this);
        download.setEnabled(false);
        toolBarMgr.add(download);

        // The post-selection listener keeps the action states in step with the table. With two
        // rows selected, delete and download are enabled but replace is not, since replace needs
        // exactly one row.
        m_tableViewer.addPostSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(final SelectionChangedEvent event) {
                final IStructuredSelection selection = (IStructuredSelection)event.getSelection();
                delete.setEnabled(!selection.isEmpty());
                replace.setEnabled(selection.size() == 1);
                download.setEnabled(!selection.isEmpty());
            }
        });
    }

    /**
     * Creates the columns in the table for each of the snapshots.
     *
     * @param viewer the table viewer to add the columns to
     */
    private void createTableColumns(final TableViewer viewer) {
        TableViewerColumn column = new TableViewerColumn(viewer, SWT.LEFT);
        column.getColumn().setText("Creation date");
        column.getColumn().setWidth(190);
        column.getColumn().setResizable(true);
        column.getColumn().setMoveable(true);

        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(final Object element) {
                // The cast names IFileStore although the provider builds pairs of
                // AbstractExplorerFileStore. Generic types are erased at run time, so the cast
                // succeeds, and only the info half is read.
                @SuppressWarnings("unchecked")
                final Pair<IFileStore, KnimeRemoteSnapshotInfo> p =
                (Pair<IFileStore, KnimeRemoteSnapshotInfo>)element;
                // The shared formatter prints the abbreviated weekday, the date as year-month-day,
                // 24-hour time, and a literal h.
                return m_dateFormatter.format(p.getSecond().getDate());
            }

            @Override
            public Image getImage(final Object element) {
                return ImageRepository.getImage(ImageRepository.SharedImages.ServerSnapshot);
            }
        });

        column = new TableViewerColumn(viewer, SWT.LEFT);
        column.getColumn().setText("Creator");
        column.getColumn().setWidth(80);
        column.getColumn().setResizable(true);
        column.getColumn().setMoveable(true);
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(final Object element) {
                @SuppressWarnings("unchecked")
                final Pair<IFileStore, KnimeRemoteSnapshotInfo> p =
                (Pair<IFileStore, KnimeRemoteSnapshotInfo>)element;
                return p.getSecond().getCreator();
            }
        });

        column = new TableViewerColumn(viewer, SWT.LEFT);
        column.getColumn().setText("Comment");
        column.getColumn().setWidth(150);
        column.getColumn().setResizable(true);
        column.getColumn().setMoveable(true);
        column.setLabelProvider(new ColumnLabelProvider() {
            @SuppressWarnings("unchecked")
            @Override
            public String getText(final Object element) {
                final Pair<IFileStore, KnimeRemoteSnapshotInfo> p =
                (Pair<IFileStore, KnimeRemoteSnapshotInfo>)element;
                final String comment = p.getSecond().getComment();
                // An empty comment is replaced by placeholder text, and getFont below renders that
                // placeholder in italics.
                if (comment.isEmpty()) {
                    return "no comment provided";
                }
                return comment;
            }

            @SuppressWarnings("unchecked")
            @Override
            public Font getFont(final Object element) {
                final Pair<IFileStore, KnimeRemoteSnapshotInfo> p =
                (Pair<IFileStore, KnimeRemoteSnapshotInfo>)element;
                final String comment = p.getSecond().getComment();
                if (comment.isEmpty()) {
                    // The italic variant from the JFace font registry sets the placeholder apart
                    // from real comment text.
                    return JFaceResources.getFontRegistry().getItalic("");
                }
                // Rows with a real comment keep the column's default font.
                return super.getFont(element);
            }

        });
    }

    @Override
    public void setFocus() {
        m_tableViewer.getControl().setFocus();
    }

    @Override
    public void dispose() {
        // Nulling the viewer after unsubscribing lets any refresh still queued by infoChanged see
        // null and do nothing.
        getViewSite().getPage().removeSelectionListener(this);
        m_tableViewer = null;
        super.dispose();
    }

    @Override
    public void selectionChanged(final IWorkbenchPart part, final ISelection selection) {

        // State is reset first, so any selection that fails the checks below leaves an empty
        // table, a blank description and no explorer view.
        m_explorerView = null;
        m_tableViewer.setInput(null);
        setContentDescription("");

        if (selection instanceof IStructuredSelection) {
            // Only the first selected element is used, even when several are selected.
            final Object first = ((IStructuredSelection)selection).getFirstElement();
            if (first instanceof ContentObject) {
                final AbstractExplorerFileStore fs = ((ContentObject)first).getObject();
                if (fs instanceof RemoteExplorerFileStore) {
                    final AbstractExplorerFileInfo info = fs.fetchInfo();
                    // Any other kind of remote item, for example one that is neither a file nor a
                    // workflow, gets a message instead of a snapshot list.
                    if (info.isFile() || info.isWorkflow() || info.isWorkflowTemplate()) {
                        // The cast assumes that a remote explorer store's content provider is an
                        // ExplorerServerContentProvider. The view registers with that provider's
                        // file system so server-side changes trigger infoChanged.
                        ExplorerServerContentProvider contentProvider =
                                (ExplorerServerContentProvider)fs.getContentProvider();
                        contentProvider.getKnimeServerFileSystem().addCacheUpdateListener(this);
                        setContentDescription("Snapshots for " + fs.getFullName());
                        // Setting the input makes the viewer call
                        // SnapshotContentProvider.getElements with this store.
                        m_tableViewer.setInput(fs);
                    } else {
                        setContentDescription("No snapshots available");
                    }

                    // The explorer view is remembered for any remote store selected from an
                    // ExplorerView, even when it has no snapshots, so the actions can use it.
                    if (part instanceof ExplorerView) {
                        m_explorerView = (ExplorerView)part;
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void infoChanged(final String fileStoreName) {
        // Cache updates may arrive off the UI thread, so the refresh is posted to the display
        // thread. The file store name is not used, and the whole table is refreshed.
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                // the view may have been disposed while still registered as listener
                final TableViewer viewer = m_tableViewer;
                if (viewer != null) {
                    viewer.refresh();
                }
            }
        });
    }

    /** @return the explorer view */
    ExplorerView getExplorerView() {
        // Returns null unless the last selection was a remote store coming from an ExplorerView.
        return m_explorerView;
    }

    /** @return the table viewer */
    TableViewer getTableViewer() {
        // Returns null after dispose.
        return m_tableViewer;
    }
}
