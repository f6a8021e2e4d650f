/*
 * Shows a server's recycle bin entries in a sortable, multi-select table, keeps the toolbar and
 * context-menu actions enabled to match the selection, and follows the workbench selection to
 * decide which server's bin is shown. A workbench selection that resolves to an authenticated
 * server loads that server's trash items through setItems; any other selection clears the table.
 * setItems, sortTable and setSelectedItems keep m_items in the same order as the table rows,
 * because selection indices are turned into items by position in m_items. While the view is
 * visible it is registered for cache updates on the selected server's remote file system, and it
 * unregisters when hidden, when the selection moves elsewhere or when the server fails to load.
 */
package com.talbetia.explorer.server.internal.views.recylebin;

import com.talbetia.enterprise.client.api.serveritem.RecycleBinItem;
import com.talbetia.enterprise.client.api.serveritem.ServerItem;
import com.talbetia.enterprise.client.api.serveritem.ServerItemType;
import com.talbetia.enterprise.client.api.serveritem.WorkflowGroupItem;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem.InfoChangeListener;
import com.talbetia.explorer.server.ExplorerServerContentProvider;
import com.talbetia.explorer.server.ExplorerServerContentProvider.ConnectionChangeListener;
import com.talbetia.explorer.server.ExplorerServerContentProvider.ConnectionStatus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.part.ViewPart;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.explorer.MountPoint;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.ContentObject;

/**
 * The recycle bin view displays items located in the recycle bin on the server.
 * If no or an unauthorized server is selected no items will be shown.
 *
 */
public class RecycleBinView extends ViewPart implements
        InfoChangeListener, ConnectionChangeListener, IPropertyChangeListener,
        ISelectionListener {

    private static final NodeLogger LOGGER =
        NodeLogger.getLogger(RecycleBinView.class);

    /**
     * Each column constant is used both as the index into COLUMN_HEADERS and MIN_COLUMN_WIDTH and
     * as the TableItem column index, so the five constants must stay distinct values from 0 to 4
     * in the order the columns are created.
     */
    private static final int NAME = 0;

    private static final int TYPE = 1;

    private static final int LOCATION = 2;

    private static final int DATE = 3;

    private static final int USER = 4;

    /**
     * Headers are created in array order in createPartControl, and indexForColumn maps a column's
     * header text back to its index, so each header must be unique.
     */
    private static final String[] COLUMN_HEADERS = new String[5];

    /**
     * Lower bounds in pixels that the resize listener on each column enforces; for example,
     * dragging the date column down to 80 snaps it back to 105.
     */
    private static final int[] MIN_COLUMN_WIDTH = new int[5];
    static {
        COLUMN_HEADERS[NAME] = "Name";
        MIN_COLUMN_WIDTH[NAME] = 50;

        COLUMN_HEADERS[TYPE] = "Item Type";
        MIN_COLUMN_WIDTH[TYPE] = 70;

        COLUMN_HEADERS[LOCATION] = "Original Location";
        MIN_COLUMN_WIDTH[LOCATION] = 115;

        COLUMN_HEADERS[DATE] = "Date Deleted";
        MIN_COLUMN_WIDTH[DATE] = 105;

        COLUMN_HEADERS[USER] = "User";
        MIN_COLUMN_WIDTH[USER] = 50;
    }

    /**
     * Used only while the table has no sort column yet. With DATE and SWT.UP, the comparator's
     * descending branch applies, so the first load lists the newest deletions first.
     */
    private static final int DEFAULT_SORT_COLUMN = DATE;

    private static final int DEFAULT_SORT_COLUMN_DIRECTION = SWT.UP;

    /**
     * Entries in the current table row order. Rows are built from these, and after a sort the list
     * is rebuilt from the row data, so index i here matches table row i.
     */
    private List<RecycleBinItem> m_items;

    private Table m_table;

    private RefreshAction m_refresh;

    /**
     * Built with the second constructor argument true and enabled by setItems only when a server
     * ID is known; m_deletePermanently is built with false and follows the selection.
     */
    private DeletePermanentlyAction m_emptyBin;

    private ShowGroupContentAction m_showGroupContent;

    private RestoreAction m_restore;

    private DeletePermanentlyAction m_deletePermanently;

    /**
     * Mount ID of the server whose items were last set, or null when the table was cleared;
     * setItems compares against it to decide whether the old selection is worth keeping.
     */
    private String m_serverID;

    private MenuItem m_showGroupContentMenuItem;

    private MenuItem m_restoreMenuItem;

    private MenuItem m_deletePermanentlyMenuItem;

    /**
     * Server whose remote file system currently has this view as a cache update listener; null
     * when nothing valid is selected.
     */
    private ExplorerServerContentProvider m_selectedServer;

    /**
     * Must run before any other method here, since the actions, the table and the menu items it
     * creates are used by setItems, selectionChanged and the part listener.
     */
    @Override
    public void createPartControl(final Composite parent) {

        m_refresh = new RefreshAction(this);
        m_emptyBin = new DeletePermanentlyAction(this, true);
        m_showGroupContent = new ShowGroupContentAction(this);
        m_restore = new RestoreAction(this);
        m_deletePermanently = new DeletePermanentlyAction(this, false);

        m_table = new Table(parent, SWT.FULL_SELECTION | SWT.BORDER
                | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);

        m_table.setLinesVisible(true);
        m_table.setHeaderVisible(true);

        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.horizontalSpan = 3;
        data.heightHint = 200;
        m_table.setLayoutData(data);

        // Clicking rows only recomputes which actions are enabled; the actions themselves read the
        // selection when they run.
        m_table.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                selectionChanged();
            }
        });

        for (int i = 0; i < COLUMN_HEADERS.length; i++) {
            final TableColumn column = new TableColumn(m_table, SWT.NONE);
            column.setText(COLUMN_HEADERS[i]);
            final int minWidth = MIN_COLUMN_WIDTH[i];
            // One listener per column, each capturing its own minimum, so only a resize below that
            // column's bound is undone.
            column.addControlListener(new ControlListener() {
                @Override
                public void controlResized(final ControlEvent e) {
                    if (column.getWidth() < minWidth) {
                        column.setWidth(minWidth);
                    }
                }

                @Override
                public void controlMoved(final ControlEvent e) {
                }
            });
        }

        // Sorting clears and rebuilds every row, which drops the SWT selection, so the selected
        // items are captured first and reselected by ID afterwards.
        SelectionListener sortListener = new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                List<RecycleBinItem> selectedItems = getSelectedItems();
                TableColumn currentColumn = (TableColumn)e.widget;
                sortTable(currentColumn, true);
                setSelectedItems(selectedItems);
            }
        };
        for (final TableColumn col : m_table.getColumns()) {
            col.addSelectionListener(sortListener);
        }

        // Each menu item just runs the matching toolbar action, and selectionChanged copies each
        // action's enabled state onto its menu item so both stay in step.
        Menu menu = new Menu(m_table);

        m_showGroupContentMenuItem = new MenuItem(menu, SWT.PUSH);
        m_showGroupContentMenuItem.setText("Show group content");
        m_showGroupContentMenuItem.setImage(m_showGroupContent
                .getImageDescriptor().createImage());
        m_showGroupContentMenuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                m_showGroupContent.run();
            }
        });

        m_restoreMenuItem = new MenuItem(menu, SWT.PUSH);
        m_restoreMenuItem.setText("Restore");
        m_restoreMenuItem.setImage(m_restore.getImageDescriptor()
                .createImage());
        m_restoreMenuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                m_restore.run();
            }
        });

        m_deletePermanentlyMenuItem = new MenuItem(menu, SWT.PUSH);
        m_deletePermanentlyMenuItem.setText("Delete permanently");
        m_deletePermanentlyMenuItem.setImage(m_deletePermanently
                .getImageDescriptor().createImage());
        m_deletePermanentlyMenuItem.addSelectionListener(
                new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                m_deletePermanently.run();
            }
        });

        m_table.setMenu(menu);

        // fill toolbar
        IToolBarManager toolBarMgr = getViewSite().getActionBars()
                .getToolBarManager();
        // Refresh and empty bin act on the whole bin and come before the separator; the other
        // three act on the current selection.
        toolBarMgr.add(m_refresh);
        toolBarMgr.add(m_emptyBin);
        toolBarMgr.add(new Separator());
        toolBarMgr.add(m_showGroupContent);
        toolBarMgr.add(m_restore);
        toolBarMgr.add(m_deletePermanently);

        // Hooks the view up to connection changes so refresh runs when a server connects or
        // disconnects.
        RecycleBinUtil.registerConnectionListener(this);

        // make sure we get informed of workbench selection changes
        getViewSite().getPage().addSelectionListener(this);

        // only set as selection listener while this view part is visible
        getSite().getPage().addPartListener(new IPartListener2() {
            @Override
            public void partVisible(final IWorkbenchPartReference partRef) {
                // On becoming visible the view re-reads the current workbench selection, because
                // it may have missed selection changes while hidden, and re-registers for cache
                // updates on the server it already had.
                if (partRef.getPart(false).equals(RecycleBinView.this)) {
                    getViewSite().getPage().addSelectionListener(
                            RecycleBinView.this);
                    selectionChanged(getViewSite().getPart(), getViewSite()
                            .getPage().getSelection());
                    if (m_selectedServer != null) {
                        m_selectedServer.getRemoteFileSystem()
                                .addCacheUpdateListener(RecycleBinView.this);
                    }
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
                // While hidden the view drops both the workbench selection listener and the cache
                // update listener, so changes on the server do not refresh an unseen table.
                if (partRef.getPart(false).equals(RecycleBinView.this)) {
                    getViewSite().getPage().removeSelectionListener(
                            RecycleBinView.this);
                    if (m_selectedServer != null) {
                        m_selectedServer.getRemoteFileSystem()
                                .removeCacheUpdateListener(RecycleBinView.this);
                    }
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

    @Override
    public void setFocus() {
        m_table.setFocus();
    }

    @Override
    public void dispose() {
        // Unregisters before super.dispose so no workbench or server callback reaches a view whose
        // widgets are gone.
        getViewSite().getPage().removeSelectionListener(this);
        RecycleBinUtil.unregisterListeners(this);
        m_selectedServer = null; // a refresh job that runs after this registers the view no more
        super.dispose();
    }

    /**
     * @return the items of this view
     */
    public List<RecycleBinItem> getItems() {
        return m_items;
    }

    /**
     * Sets the given items as the items for this view.
     * @param items the items to set
     * @param serverID the ID of the server the items belong to.
     */
    public void setItems(final List<RecycleBinItem> items, final String serverID) {
        // May be called from a background refresh job; field updates happen on the calling thread,
        // while every widget change is done inside syncExec on the display thread.
        final List<RecycleBinItem> selectedItems;

        // The previous selection is carried over only when the same server is loaded again; a null
        // or different server ID starts with an empty selection.
        if (serverID != null && serverID.equals(m_serverID)) {
            selectedItems = getSelectedItems();
        } else {
            selectedItems = new ArrayList<RecycleBinItem>(0);
        }

        // set on the UI thread with the table's rows, which the selection indices refer to
        final List<RecycleBinItem> newItems = (items == null) ? new ArrayList<RecycleBinItem>(0) : items;

        m_serverID = serverID;

        // Emptying the bin needs a target server, so the action is disabled when the table is
        // cleared with a null ID.
        m_emptyBin.setEnabled(m_serverID != null);

        // syncExec blocks the caller until the rows are rebuilt, so a refresh job finishes only
        // after the table shows the new items.
        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                if (m_table.isDisposed()) { // closed while its refresh job ran
                    return;
                }
                m_items = newItems;
                m_table.removeAll();

                DateFormat dateFormat =
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                for (RecycleBinItem binItem : m_items) {
                    // Each row shows the entry's main item from RecycleBinUtil; an entry with no
                    // deleted server items is logged and left without a row.
                    if (binItem.getDeletedServerItem().size() >= 1) {
                        ServerItem item = RecycleBinUtil.getMainItem(binItem);
                        ServerItemType type = item.getType();

                        TableItem tableItem = new TableItem(m_table,
                                SWT.NONE);

                        Image icon = RecycleBinUtil.imageForType(type);
                        tableItem.setImage(NAME, icon);
                        tableItem.setText(NAME, item.getName());
                        tableItem.setText(TYPE, type.getDescription());
                        // An empty original path is shown as "/".
                        tableItem.setText(LOCATION,
                                binItem.getOriginalPath().isEmpty() ? "/"
                                    : binItem.getOriginalPath());
                        // Year-first, zero-padded format, so the text sorts in time order under
                        // the plain string comparison used by sortTable.
                        tableItem.setText(DATE,
                                dateFormat.format(binItem.getDeletionDate()));
                        tableItem.setText(USER, binItem.getUser());
                        tableItem.setData(binItem);
                    } else {
                        NodeLogger.getLogger(RecycleBinView.class).warn(
                                "Unexpected reycle bin content for '"
                                        + binItem.getOriginalPath()
                                        + "' received. It will not be displayed.");
                    }
                }

                // Passing false keeps the current sort column and direction; before any sort the
                // column is null and the default applies.
                sortTable(m_table.getSortColumn(), false);

                // Reselection comes last because it works on row indices, which only become final
                // after the sort has rebuilt the rows.
                setSelectedItems(selectedItems);
            }
        });

    }

    /**
     * @return the selected recycle bin items of this view
     */
    public List<RecycleBinItem> getSelectedItems() {
        // Runs on the display thread through syncExec, so background jobs can call it too; each
        // selected row index is looked up in m_items, which relies on m_items matching the row
        // order.
        final List<RecycleBinItem> items = new ArrayList<RecycleBinItem>();

        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                // A disposed table yields an empty list instead of touching the widget.
                for (int index : m_table.isDisposed() ? new int[0] : m_table.getSelectionIndices()) {
                    items.add(m_items.get(index));
                }
            }
        });

        return items;
    }

    /**
     * @return the server ID this view shows the recycle bin items from.
     */
    public String getServerID() {
        return m_serverID;
    }

    /**
     * Refreshes this view.
     */
    public void refresh() {
        // Runs the refresh as a background job, not a user job, since this path is used by
        // listener callbacks rather than by the user.
        m_refresh.run(true);
    }

    /**
     * Any cache change on the selected server's file system reloads the whole bin, whatever store
     * name is passed.
     */
    @Override
    public void infoChanged(final String fileStoreName) {
        refresh();
    }

    @Override
    public void connectionChanged(final ExplorerServerContentProvider server,
            final ConnectionStatus newStatus) {
        // The server and its new status are not inspected; every connection change triggers the
        // same background refresh.
        refresh();
    }

    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        // The event source is cast to MountPoint without a check, so this listener must only be
        // registered for mount point changes.
        AbstractContentProvider provider =
            ((MountPoint)event.getSource()).getProvider();
        if (provider instanceof ExplorerServerContentProvider) {
            ExplorerServerContentProvider server =
                (ExplorerServerContentProvider)provider;
            if (event.getOldValue() == null) { // just added
                server.addConnectionChangeListener(this);
            } else if (event.getNewValue() == null) { // just removed
                server.removeConnectionChangeListener(this);
            }
        }
    }

    /**
     * Sets the selection of this table to the given selected items.
     * @param items the selected items
     */
    private void setSelectedItems(final List<RecycleBinItem> items) {
        // Matches by item ID, not by object identity, because a reload creates new item objects
        // for the same entries.
        List<Integer> selectedIndices = new ArrayList<Integer>();
        // determine indices of items to be selected and mark them for
        // selection and check off from remaining list of given items
        for (int i = 0; i < m_items.size(); i++) {
            for (RecycleBinItem selectedItem : items) {
                if (m_items.get(i).getId().equals(selectedItem.getId())) {
                    selectedIndices.add(i);
                    // Removes the match from the caller's list, so each given item selects at most
                    // one row and the caller's list is emptied of matched items.
                    items.remove(selectedItem);
                    break;
                }
            }
        }

        // make selection
        m_table.setSelection(ArrayUtils.toPrimitive(selectedIndices
                .toArray(new Integer[selectedIndices.size()])));
        // Setting the selection in code sends no SWT selection event, so action enablement has to
        // be updated explicitly here.
        selectionChanged();
    }

    /**
     * Handle selection change of this view.
     */
    private void selectionChanged() {
        // Worked example: two selected rows enable delete permanently but disable restore and show
        // group content, which both need exactly one item.
        List<RecycleBinItem> items = getSelectedItems();
        // restoring can only be done for one item at a time
        m_restore.setEnabled(items.size() == 1);
        m_restoreMenuItem.setEnabled(m_restore.isEnabled());

        // deleting works for any non-empty selection
        m_deletePermanently.setEnabled(items.size() > 0);
        m_deletePermanentlyMenuItem.setEnabled(m_deletePermanently.isEnabled());

        // Short-circuit order matters: get(0) is reached only when exactly one item is selected,
        // and only a workflow group's content can be shown.
        m_showGroupContent.setEnabled(items.size() == 1 && RecycleBinUtil
                .getMainItem(items.get(0)).getType()
                .equals(WorkflowGroupItem.TYPE));
        m_showGroupContentMenuItem.setEnabled(m_showGroupContent.isEnabled());
    }

    /**
     * Sorts the table by the given column.
     *
     * @param selectedColumn the selected table column to sort by. If null the
     *        default column will be used.
     * @param switchDirection if true, the sort column direction will be
     *        switched
     */
    private void sortTable(final TableColumn selectedColumn,
            final boolean switchDirection) {

        // Worked example: clicking the date header while date is the sort column with direction UP
        // flips it to DOWN; clicking the name header instead always starts at DOWN; a refresh
        // passes the current column with false and keeps its direction.
        int direction;
        TableColumn currentColumn;
        if (selectedColumn == null) {
            currentColumn = m_table.getColumns()[DEFAULT_SORT_COLUMN];
            direction = DEFAULT_SORT_COLUMN_DIRECTION;
        } else {
            currentColumn = selectedColumn;
            if (selectedColumn == m_table.getSortColumn()) {
                if (switchDirection) {
                    direction = m_table.getSortDirection() == SWT.DOWN ? SWT.UP
                            : SWT.DOWN;
                } else {
                    direction = m_table.getSortDirection();
                }
            } else {
                direction = SWT.DOWN;
            }
        }

        m_table.setSortColumn(currentColumn);
        m_table.setSortDirection(direction);

        TableItem[] tableItems = m_table.getItems();

        // sort only if this table has items
        if (tableItems.length > 0) {
            // Recovers the column index from the header text, since the column object carries no
            // index of its own here.
            final int index = indexForColumn(currentColumn.getText());

            // sort a copy of the items
            Arrays.sort(tableItems, new Comparator<TableItem>() {
                @Override
                public int compare(final TableItem o1, final TableItem o2) {
                    // Reads the direction already stored on the table at the lines above, so those
                    // must run before sorting: DOWN gives ascending text order and any other value
                    // gives descending.
                    if (m_table.getSortDirection() == SWT.DOWN) {
                        return o1.getText(index).compareTo(o2.getText(index));
                    }
                    return o2.getText(index).compareTo(o1.getText(index));
                }
            });

            // store sorted order of items in a local list
            Queue<String> texts = new LinkedList<String>();
            // Texts and images are queued row by row, five per row, and polled back in the same
            // order below, so the number of columns read and written must both be
            // COLUMN_HEADERS.length.
            Queue<Image> images = new LinkedList<Image>();
            List<RecycleBinItem> binItems = new ArrayList<RecycleBinItem>();
            for (TableItem item : tableItems) {
                binItems.add((RecycleBinItem)item.getData());
                for (int columnIndex = 0; columnIndex < COLUMN_HEADERS.length
                        ; columnIndex++) {
                    texts.add(item.getText(columnIndex));
                    images.add(item.getImage(columnIndex));
                }
            }
            // The bin items are taken from the sorted rows' data, which keeps m_items aligned with
            // the new row order.
            m_items = binItems;
            // Create items according to new order with sorted texts
            int numItems = tableItems.length;
            // clear table
            m_table.removeAll();
            // Rows are recreated instead of reordered, because SWT offers no way to move an
            // existing TableItem.
            for (int i = 0; i < numItems; i++) {
                // insert item with number according to sorted content
                TableItem newItem = new TableItem(m_table, SWT.NONE);
                newItem.setData(m_items.get(i));
                for (int j = 0; j < COLUMN_HEADERS.length; j++) {
                    newItem.setText(j, texts.poll());
                    newItem.setImage(j, images.poll());
                }
            }
        }

        // update optimal column width
        for (int i = 0; i < COLUMN_HEADERS.length; i++) {
            // Packing runs even on an empty table, and any result below a column's minimum is
            // raised again by its resize listener.
            m_table.getColumn(i).pack();
        }
    }

    /**
     * Returns -1 for unknown header text; every column created here takes its text from
     * COLUMN_HEADERS, so sortTable always finds a match.
     */
    private static int indexForColumn(final String columnHeader) {
        for (int i = 0; i < COLUMN_HEADERS.length; ++i) {
            if (COLUMN_HEADERS[i].equals(columnHeader)) {
                return i;
            }
        }

        return -1;
    }

    private void handleAuthenticatedServerSelection(
            final ExplorerServerContentProvider server) {
        // Reselecting the same mount ID does nothing, which avoids registering the listener twice
        // and reloading on every click inside the same server.
        if (m_selectedServer != null
                && m_selectedServer.getMountID().equals(server.getMountID())) {
            return;
        }

        // The listener moves from the old server to the new one before the items are fetched, so
        // the view never listens to two servers at once.
        try {
            if (m_selectedServer != null) {
                m_selectedServer.getRemoteFileSystem()
                        .removeCacheUpdateListener(this);
            }
            m_selectedServer = server;
            server.getRemoteFileSystem().addCacheUpdateListener(this);
            setItems(server.getRemoteFileSystem().getTrashItems(),
                    server.getMountID());
            setContentDescription(server.getMountID());
        } catch (CoreException e) {
            LOGGER.warn(e.getMessage());
            server.getRemoteFileSystem().removeCacheUpdateListener(this);
            m_selectedServer = null;
            setItems(null, null);
        }
    }

    @Override
    public void selectionChanged(final IWorkbenchPart part,
            final ISelection selection) {

        // The server is taken from the first selected element only, either as the provider of an
        // explorer content object or as a server provider itself.
        ExplorerServerContentProvider server = null;
        if (selection instanceof IStructuredSelection) {
            Object first = ((IStructuredSelection)selection).getFirstElement();
            if (first instanceof ContentObject) {
                AbstractContentProvider cp =
                    ((ContentObject)first).getProvider();
                if (cp instanceof ExplorerServerContentProvider) {
                    server = (ExplorerServerContentProvider)cp;
                }
            } else if (first instanceof ExplorerServerContentProvider) {
                server = (ExplorerServerContentProvider)first;
            }

            // Only an authenticated remote file system can deliver trash items; a server that is
            // missing, has no file system or is not logged in falls through to clearing.
            if (server != null && server.getRemoteFileSystem() != null
                    && server.getRemoteFileSystem().isAuthenticated()) {
                this.handleAuthenticatedServerSelection(server);
                return;
            }
        }

        // clear stuff
        if (m_selectedServer != null) {
            m_selectedServer.getRemoteFileSystem()
                    .removeCacheUpdateListener(this);
        }
        m_selectedServer = null;
        setItems(null, null);
        // A server that was found but not authenticated asks the user to connect; a selection with
        // no server asks for an item from a server mount point.
        if (server != null) {
            setContentDescription("Recycle bin not available, "
                    + "please connect to the server");
        } else {
            setContentDescription("Recycle bin not available, "
                    + "please select an item from a server mount point");
        }
    }

    /**
     * @return the selected server or null if none or invalid server is selected
     */
    protected ExplorerServerContentProvider getSelectedServer() {
        // Read by the refresh job to decide which server to load; null makes that job clear the
        // table.
        return m_selectedServer;
    }
}
