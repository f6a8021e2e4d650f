/*
 * Shows the recycle bin of the server that RecycleBinUtil finds, as a sortable multi-selection
 * table, and wires refresh, empty-bin, show-group, restore and delete actions to its toolbar and
 * context menu. RefreshAction's job fetches the trash items and hands them to setItems, which
 * rebuilds the rows on the UI thread, re-sorts them and reapplies the previous selection by ID.
 * Row i of the table and element i of m_items are meant to describe the same item, because
 * getSelectedItems maps selection indices straight into m_items; sortTable keeps this by
 * rebuilding m_items from the row data. Cache and connection notifications end in refresh, while
 * mount changes add or remove the connection listener on the affected server.
 */
package com.talbetia.explorer.server.internal.views.recylebin;

import com.talbetia.enterprise.client.api.serveritem.RecycleBinItem;
import com.talbetia.enterprise.client.api.serveritem.ServerItem;
import com.talbetia.enterprise.client.api.serveritem.ServerItemType;
import com.talbetia.enterprise.client.api.serveritem.WorkflowGroupItem;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;
import com.talbetia.explorer.server.ExplorerServerContentProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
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
import org.eclipse.ui.part.ViewPart;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.explorer.MountPoint;
import org.knime.workbench.explorer.view.AbstractContentProvider;

/**
 * View that displays the content of the server's recycle bin.
 *
 */
@SuppressWarnings("restriction")
public class RecycleBinView extends ViewPart implements KnimeRemoteFileSystem.InfoChangeListener,
        ExplorerServerContentProvider.ConnectionChangeListener, IPropertyChangeListener {
    /**
     * Column indices; they index both COLUMN_HEADERS and MIN_COLUMN_WIDTH and fix the
     * left-to-right order in which createPartControl creates the columns.
     */
    private static final int NAME = 0;

    private static final int TYPE = 1;

    private static final int LOCATION = 2;

    private static final int DATE = 3;

    private static final int USER = 4;

    private static final String[] COLUMN_HEADERS;

    /**
     * Lower bound in pixels for each column's width, enforced by the resize listener after a pack
     * or a user drag.
     */
    private static final int[] MIN_COLUMN_WIDTH;

    /**
     * The first sort uses the DATE column with SWT.UP, which the comparator in sortTable treats as
     * descending, so the most recently deleted items come first.
     */
    private static final int DEFAULT_SORT_COLUMN = DATE;

    private static final int DEFAULT_SORT_COLUMN_DIRECTION = SWT.UP;

    static {
        // Sized for the five column constants 0 to 4; a new column needs a new constant and an
        // entry in both arrays.
        COLUMN_HEADERS = new String[5];
        MIN_COLUMN_WIDTH = new int[COLUMN_HEADERS.length];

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
     * Items in table row order, so a selection index can be used directly; an empty list rather
     * than null when setItems receives null.
     */
    private List<RecycleBinItem> m_items;

    private Table m_table;

    private RefreshAction m_refresh;

    private DeletePermanentlyAction m_emptyBin;

    private ShowGroupContentAction m_showGroupContent;

    private RestoreAction m_restore;

    private DeletePermanentlyAction m_deletePermanently;

    /**
     * Mount ID of the server the items came from, or null when no writable server is available; it
     * decides whether a refresh keeps the selection and whether emptying the bin is enabled.
     */
    private String m_serverID;

    private org.eclipse.swt.widgets.MenuItem m_showGroupContentMenuItem;

    private org.eclipse.swt.widgets.MenuItem m_restoreMenuItem;

    private org.eclipse.swt.widgets.MenuItem m_deletePermanentlyMenuItem;

    /**
     * {@inheritDoc}
     */
    @Override
    public void createPartControl(final Composite parent) {
        // Actions
        m_refresh = new RefreshAction(this);
        // The two DeletePermanentlyAction instances differ only by the flag; the one built with
        // true is the bin-wide toolbar action whose enabled state setItems ties to m_serverID, the
        // other follows the selection.
        m_emptyBin = new DeletePermanentlyAction(this, true);
        m_showGroupContent = new ShowGroupContentAction(this);
        m_restore = new RestoreAction(this);
        m_deletePermanently = new DeletePermanentlyAction(this, false);

        // Items list
        m_table = new Table(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
        m_table.setLinesVisible(true);
        m_table.setHeaderVisible(true);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.horizontalSpan = 3;
        data.heightHint = 200;
        m_table.setLayoutData(data);
        // Every selection change re-evaluates which actions and menu items are enabled.
        m_table.addSelectionListener(new SelectionAdapter() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void widgetSelected(final SelectionEvent e) {
                selectionChanged();
            }
        });
        for (int i = 0; i < COLUMN_HEADERS.length; i++) {
            TableColumn column = new TableColumn(m_table, SWT.NONE);
            column.setText(COLUMN_HEADERS[i]);
            // Copied into a final local so each column's listener captures its own minimum.
            final int minWidth = MIN_COLUMN_WIDTH[i];
            column.addControlListener(new ControlListener() {
                @Override
                public void controlMoved(final ControlEvent e) {
                    // Do nothing
                }

                @Override
                public void controlResized(final ControlEvent e) {
                    // Prevents making the columns too small
                    if (column.getWidth() < minWidth) {
                        column.setWidth(minWidth);
                    }
                }
            });
        }
        // Clicking a header re-sorts by that column; the selection is saved first and reapplied by
        // ID because sortTable recreates every row, which drops the table selection.
        SelectionListener sortListener = new SelectionAdapter() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void widgetSelected(final SelectionEvent e) {
                List<RecycleBinItem> selectedItems = getSelectedItems();
                TableColumn currentColumn = (TableColumn)e.widget;
                // With switchDirection true, clicking the current sort column flips its direction
                // and clicking another column starts ascending.
                sortTable(currentColumn, true);
                setSelectedItems(selectedItems);
            }
        };
        for (TableColumn col : m_table.getColumns()) {
            col.addSelectionListener(sortListener);
        }
        // Context menu
        Menu menu = new Menu(m_table);
        m_showGroupContentMenuItem = new org.eclipse.swt.widgets.MenuItem(menu, SWT.PUSH);
        m_showGroupContentMenuItem.setText("Show group content");
        m_showGroupContentMenuItem.setImage(m_showGroupContent.getImageDescriptor().createImage());
        m_showGroupContentMenuItem.addSelectionListener(new SelectionAdapter() {

            /**
             * {@inheritDoc}
             */
            @Override
            public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
                m_showGroupContent.run();
            }
        });
        m_restoreMenuItem = new org.eclipse.swt.widgets.MenuItem(menu, SWT.PUSH);
        m_restoreMenuItem.setText("Restore");
        m_restoreMenuItem.setImage(m_restore.getImageDescriptor().createImage());
        m_restoreMenuItem.addSelectionListener(new SelectionAdapter() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
                m_restore.run();
            }
        });
        m_deletePermanentlyMenuItem = new org.eclipse.swt.widgets.MenuItem(menu, SWT.PUSH);
        m_deletePermanentlyMenuItem.setText("Delete permanently");
        m_deletePermanentlyMenuItem.setImage(m_deletePermanently.getImageDescriptor().createImage());
        m_deletePermanentlyMenuItem.addSelectionListener(new SelectionAdapter() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
                m_deletePermanently.run();
            }
        });
        m_table.setMenu(menu);

        // Toolbar actions
        IToolBarManager toolBarMgr = getViewSite().getActionBars().getToolBarManager();
        toolBarMgr.add(m_refresh);
        toolBarMgr.add(m_emptyBin);
        toolBarMgr.add(new Separator());
        toolBarMgr.add(m_showGroupContent);
        toolBarMgr.add(m_restore);
        toolBarMgr.add(m_deletePermanently);

        // Registration here is paired with unregisterListeners in dispose.
        RecycleBinUtil.registerConnectionListener(this);

        // The first load runs as a background job, so the table stays empty until that job calls
        // setItems.
        refresh();
    }

    /**
     * {@inheritDoc}
     * Sets the table as focus control
     */
    @Override
    public void setFocus() {
        m_table.setFocus();

    }

    /**
     * {@inheritDoc}
     *
     * @see org.eclipse.ui.part.ViewPart#dispose()
     */
    @Override
    public void dispose() {
        // Listeners are removed before the widgets go away, since each notification ends in a
        // refresh that writes into m_table.
        RecycleBinUtil.unregisterListeners(this);
        super.dispose();
    }

    /**
     * @return the items currently displayed.
     */
    public List<RecycleBinItem> getItems() {
        return m_items;
    }

    /**
     * @param items the items to be displayed
     * @param serverID the ID of the server the items belong to
     */
    public void setItems(final List<RecycleBinItem> items, final String serverID) {
        // Save current selection (if serverID is not switched)
        final List<RecycleBinItem> selectedItems;
        // The old selection is carried over only when new items arrive for the same server ID; for
        // a different or null ID the selection starts empty.
        if (serverID != null && serverID.equals(m_serverID)) {
            selectedItems = getSelectedItems();
        } else {
            selectedItems = new ArrayList<>(0);
        }

        // Null, as sent by RefreshJob when there is no usable server or the fetch fails, becomes
        // an empty list so the loops below need no null check.
        if (items == null) {
            m_items = new ArrayList<>(0);
        } else {
            m_items = items;
        }
        m_serverID = serverID;
        m_emptyBin.setEnabled(m_serverID != null);

        // Widgets may only be touched on the UI thread and setItems is called from RefreshJob's
        // worker thread; syncExec blocks the caller until the rows are built, sorted and
        // reselected.
        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                m_table.removeAll();

                DateFormat dateFormat =
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                for (RecycleBinItem binItem : m_items) {
                    // Items without any deleted server item are logged and left out of the table,
                    // since the row's name, type and icon come from the main item taken from that
                    // list.
                    if (binItem.getDeletedServerItem().size() < 1) {
                        NodeLogger.getLogger(RecycleBinView.class)
                                .warn(new StringBuilder("Unexpected reycle bin content for '")
                                        .append(binItem.getOriginalPath()).append("' received. It will not be displayed.")
                                        .toString());
                        continue;
                    }
                    ServerItem item = RecycleBinUtil.getMainItem(binItem);
                    ServerItemType type = item.getType();
                    TableItem tableItem = new TableItem(m_table, SWT.NONE);
                    Image icon = RecycleBinUtil.imageForType(type);
                    tableItem.setImage(NAME, icon);
                    tableItem.setText(NAME, item.getName());
                    tableItem.setText(TYPE, type.getDescription());
                    // An empty original path is shown as "/".
                    tableItem.setText(LOCATION, binItem.getOriginalPath().isEmpty() ? "/" : binItem.getOriginalPath());
                    // The zero-padded, year-first pattern makes text order equal time order, which
                    // sortTable relies on because it compares cell text; for example month 09
                    // sorts before month 10 because both have two digits.
                    tableItem.setText(DATE, dateFormat.format(binItem.getDeletionDate()));
                    tableItem.setText(USER, binItem.getUser());
                    // The row keeps its RecycleBinItem so sortTable can rebuild m_items in row
                    // order.
                    tableItem.setData(binItem);
                }

                // Keep table sorted
                sortTable(m_table.getSortColumn(), false);

                // Restore selection
                setSelectedItems(selectedItems);
            }
        });
    }

    /**
     * @return the selected items.
     */
    public List<RecycleBinItem> getSelectedItems() {
        // Runs through syncExec so worker threads can call it; on the UI thread, as from
        // selectionChanged, the runnable runs at once. The result is a new list, which
        // setSelectedItems is free to shrink.
        final List<RecycleBinItem> items = new ArrayList<>();
        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                for (int index : m_table.getSelectionIndices()) {
                    // Relies on m_items being in row order.
                    items.add(m_items.get(index));
                }
            }
        });

        return items;
    }

    /**
     * @return the serverID the items are associated with.
     */
    public String getServerID() {
        return m_serverID;
    }

    /**
     * Refreshes the view content.
     */
    public void refresh() {
        // True makes it a background job, unlike the toolbar button, which runs a user job through
        // RefreshAction.run().
        m_refresh.run(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void infoChanged(final String fileStoreName) {
        // Any cache update reloads the whole bin; the file store name is not used.
        refresh();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void connectionChanged(final ExplorerServerContentProvider server,
            final ExplorerServerContentProvider.ConnectionStatus newStatus) {
        refresh();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        // The event source is expected to be a MountPoint. A null old value is read as a newly
        // added mount and a null new value as a removed one, so the view follows server mounts as
        // they come and go.
        final AbstractContentProvider provider = ((MountPoint)event.getSource()).getProvider();
        if (provider instanceof ExplorerServerContentProvider) {
            ExplorerServerContentProvider server = (ExplorerServerContentProvider)provider;
            if (event.getOldValue() == null) {
                server.addConnectionChangeListener(this);
            } else if (event.getNewValue() == null) {
                server.removeConnectionChangeListener(this);
            }
        }
    }

    /**
     * Applies selection to m_table according to item IDs.
     *
     * @param items selected items, will be modified w/ all items that are not in the recycle bin anymore.
     */
    private void setSelectedItems(final List<RecycleBinItem> items) {
        // For each row, the first saved item with the same ID is recorded and removed from the
        // list, and the inner loop breaks at once so the removal never disturbs iteration. What is
        // left in the list are items no longer in the bin. Example: rows with IDs a, b, c and
        // saved selection [c, a] give indices [0, 2] and an empty list.
        List<Integer> selectedIndices = new ArrayList<>();
        for (int i = 0; i < m_items.size(); i++) {
            for (RecycleBinItem selectedItem : items) {
                if (m_items.get(i).getId().equals(selectedItem.getId())) {
                    selectedIndices.add(i);
                    items.remove(selectedItem);
                    // item is guaranteed to be unique (= break here is ok)
                    break;
                }
            }
        }
        // setSelection replaces any previous selection and, being set from code, fires no
        // selection event, hence the explicit update below.
        m_table.setSelection(ArrayUtils.toPrimitive(selectedIndices.toArray(new Integer[selectedIndices.size()])));

        // Update buttons
        selectionChanged();
    }

    /**
     * Updates the enabled state of the actions and menu items according to the current selection.
     */
    private void selectionChanged() {
        List<RecycleBinItem> items = getSelectedItems();
        // Restore needs exactly one item and delete any non-empty selection; each menu item copies
        // its action's state so both stay in step.
        m_restore.setEnabled(items.size() == 1);
        m_restoreMenuItem.setEnabled(m_restore.isEnabled());
        m_deletePermanently.setEnabled(items.size() > 0);
        m_deletePermanentlyMenuItem.setEnabled(m_deletePermanently.isEnabled());
        // Group content is only offered for a single item whose main item is a workflow group.
        m_showGroupContent
                .setEnabled(items.size() == 1
                        && RecycleBinUtil.getMainItem(items.get(0)).getType().equals(WorkflowGroupItem.TYPE));
        m_showGroupContentMenuItem.setEnabled(m_showGroupContent.isEnabled());
    }

    /**
     * Sorts the table items by the given column
     *
     * @param selectedColumn the column by which to sort
     * @param switchDirection true to switch sort direction (e.g. upon column click)
     */
    private void sortTable(final TableColumn selectedColumn, final boolean switchDirection) {
        // Three cases: with no sort column yet (first fill) the DATE default applies; the current
        // sort column keeps its direction, or flips it when switchDirection is set; any other
        // column starts with SWT.DOWN.
        int direction;
        TableColumn column = selectedColumn;
        if (column == null) {
            column = m_table.getColumns()[DEFAULT_SORT_COLUMN];
            direction = DEFAULT_SORT_COLUMN_DIRECTION;
        } else if (column == m_table.getSortColumn()) {
            // re-sorting on the same column
            if (switchDirection) {
                direction = m_table.getSortDirection() == SWT.DOWN ? SWT.UP : SWT.DOWN;
            } else {
                direction = m_table.getSortDirection();
            }
        } else {
            direction = SWT.DOWN;
        }
        m_table.setSortColumn(column);
        m_table.setSortDirection(direction);

        // An empty table skips the rebuild but still records column and direction and packs the
        // columns.
        TableItem[] tableItems = m_table.getItems();
        if (tableItems.length > 0) {
            // Columns created in createPartControl carry texts from COLUMN_HEADERS, so the header
            // text maps back to the cell index.
            final int index = indexForColumn(column.getText());
            Arrays.sort(tableItems, new Comparator<TableItem>() {
                @Override
                public int compare(final TableItem o1, final TableItem o2) {
                    // SWT.DOWN gives ascending text order and SWT.UP descending, read from the
                    // table on each compare; names "b", "a" under SWT.DOWN become "a", "b".
                    if (m_table.getSortDirection() == SWT.DOWN) {
                        return o1.getText(index).compareTo(o2.getText(index));
                    } else {
                        return o2.getText(index).compareTo(o1.getText(index));
                    }
                }
            });

            // Rows are rebuilt rather than moved: each cell's text and image is queued row by row
            // and column by column in sorted order, the rows are removed and recreated, and
            // polling in the same order puts each value back into its own cell.
            Queue<String> texts = new LinkedList<>();
            Queue<Image> images = new LinkedList<>();
            List<RecycleBinItem> binItems = new ArrayList<>();
            for (TableItem item : tableItems) {
                binItems.add((RecycleBinItem)item.getData());
                for (int columnIndex = 0; columnIndex < COLUMN_HEADERS.length; columnIndex++) {
                    texts.add(item.getText(columnIndex));
                    images.add(item.getImage(columnIndex));
                }
            }
            // m_items is replaced by the row data in sorted order, restoring the index match that
            // getSelectedItems needs.
            m_items = binItems;
            int numItems = tableItems.length;
            m_table.removeAll();
            for (int i = 0; i < numItems; i++) {
                TableItem newItem = new TableItem(m_table, SWT.NONE);
                newItem.setData(m_items.get(i));
                for (int j = 0; j < COLUMN_HEADERS.length; j++) {
                    newItem.setText(j, texts.poll());
                    newItem.setImage(j, images.poll());
                }
            }
        }

        // Packing fits each column to its content; the control listener then raises any column
        // below its minimum width.
        for (int i = 0; i < COLUMN_HEADERS.length; i++) {
            m_table.getColumn(i).pack();
        }
    }

    /**
     * @param columnHeader the column header
     * @return the index for the column ({@link #COLUMN_HEADERS}), or -1 if not found
     */
    private int indexForColumn(final String columnHeader) {
        // Headers are distinct, so the first match is the index.
        for (int i = 0; i < COLUMN_HEADERS.length; i++) {
            if (COLUMN_HEADERS[i].equals(columnHeader)) {
                return i;
            }
        }
        return -1;
    }
}
