/*
 * Builds and drives an SWT/JFace table of workflow-call entries, each row showing a workflow
 * label, on-success and on-failure flags, an edit icon and an add/remove icon. The constructor
 * wires a content provider over a mutable list, a cell modifier and one label provider per column.
 * Clicks on the edit and add/remove cells are handled as side effects of the cell modifier's
 * getValue, which opens dialogs or removes rows. A shared DUMMY entry is the "add" placeholder and
 * addNewEntry keeps it after each added row. validateEntries checks each real entry against the
 * explorer mount or, for a hub, the remote repository, then marks it valid or invalid so its label
 * is recolored.
 */
package com.talbetia.explorer.server.internal.dialogs.execution;

import com.talbetia.enterprise.client.rest.RestServerContent;
import com.talbetia.enterprise.server.rest.api.ent.ServerInformation;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions.SendMailAction;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;
import com.talbetia.explorer.server.rest.RestServerExplorerFileStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.json.JsonObject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.AbstractTableViewer;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.core.util.ImageRepository.SharedImages;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.view.AbstractContentProvider;

/**
 *
 * Widget for the Call Workflow entries.
 *
 */
public class CallWorkflowTable {

    /** Table columns */
    enum WorkflowColumns {
        /**
         * Declaration order must match colIdx, because getColumns returns values() in that order
         * and initColumns lines up column properties and cell editors by position; the enum name
         * is the column property that the cell modifier maps back with valueOf, and the bound is
         * the minimum width in pixels.
         */
        WORKFLOW("Workflow", 0, 160, SWT.LEFT), //
        SUCCESS("On success", 1, 80, SWT.CENTER),//
        FAILURE("On failure", 2, 80, SWT.CENTER),//
        EDIT("Edit", 3, 40, SWT.LEFT),//
        ACTION("Add/remove", 4, 90, SWT.CENTER);//

        /** Name of column */
        private final String m_title;

        /** Index of column */
        private final int m_colIdx;

        /** Bound of column */
        private final int m_bound;

        /**
         * SWT alignment style passed to the TableViewerColumn.
         */
        private final int m_alignment;

        /** Constructor */
        WorkflowColumns(final String title, final int colIdx, final int bound, final int alignment) {
            m_title = title;
            m_colIdx = colIdx;
            m_bound = bound;
            m_alignment = alignment;
        }

        String title() {
            return m_title;
        }

        int colIdx() {
            return m_colIdx;
        }

        int bound() {
            return m_bound;
        }

        int alignment() {
            return m_alignment;
        }

        /** Return collection of all columns */
        static Collection<WorkflowColumns> getColumns() {
            // Returned in declaration order, which is also index order, so every stream over it in
            // initColumns yields the columns 0 to 4 in sequence.
            return Arrays.stream(WorkflowColumns.values()).collect(Collectors.toCollection(LinkedList::new));
        }

        /** Return appropriate cell-editor */
        CellEditor getCellEditor(final Composite parent) {
            // WORKFLOW gets a text editor and the two flag columns get checkboxes; EDIT and ACTION
            // fall to the default branch.
            CellEditor editor = null;
            switch (this) {
                case WORKFLOW:
                    editor = new TextCellEditor(parent);
                    break;
                case SUCCESS:
                case FAILURE:
                    editor = new CheckboxCellEditor(parent);
                    break;
                default:
                    // A do-nothing editor with no control and a null value, so a click on an EDIT
                    // or ACTION cell still reaches the cell modifier, whose getValue performs the
                    // edit or add/remove action.
                    editor = new CellEditor(parent) {
                        @Override
                        protected void doSetValue(final Object value) {
                            // no use for value, return
                        }

                        @Override
                        protected Object doGetValue() {
                            return null;
                        }

                        @Override
                        protected void doSetFocus() {
                            // no control to focus
                        }

                        @Override
                        protected Control createControl(final Composite parent2) {
                            return null;
                        }
                    };
            }
            return editor;
        }
    }

    /**
     * Shared images for the owner-drawn columns: CHECKED and UNCHECKED for the flags, DELETE and
     * ADD for the action column, EDIT_PEN for the edit column.
     */
    private static final Image CHECKED = ImageRepository.getImage(SharedImages.Ok);

    private static final Image UNCHECKED = ImageRepository.getImage(SharedImages.Delete);

    private static final Image DELETE = ImageRepository.getImage(SharedImages.RecycleBin);

    private static final Image ADD = ImageRepository.getImage(SharedImages.AddPlus);

    private static final Image EDIT_PEN = ImageRepository.getImage(SharedImages.AnnotationEditModeHover);

    /**
     * Foreground for invalid entries, created once on the default display and shared by every
     * table.
     */
    private static final Color ERROR_COLOR = new Color(Display.getDefault(), 255, 75, 75);

    /** Columns cannot be resized */
    private static final boolean RESIZABLE_COLUMNS = false;

    /** Columns cannot be moved */
    private static final boolean MOVABLE_COLUMNS = false;

    /**
     * Prefix of an absolute mount-point path; validatePath strips it together with the mount id.
     */
    private static final String MOUNT_POINT_PREFIX = "knime://";

    private final TableViewer m_tableViewer;

    private final CallWorkflowComposite m_callWorkflowUI;

    /**
     * Selects repository-item validation instead of local path validation in validateEntries.
     */
    private final boolean m_isHub;

    public CallWorkflowTable(final Composite parent, final int style, final CallWorkflowComposite callWorkflowUI,
        final boolean isHub) {
        m_isHub = isHub;
        m_callWorkflowUI = callWorkflowUI;
        m_tableViewer = new TableViewer(parent, style);

        final TableColumnLayout layout = new TableColumnLayout();
        // TableColumnLayout is installed on the table's parent composite, where it sizes the
        // columns from the ColumnWeightData set in createTableViewerColumn.
        m_tableViewer.getControl().getParent().setLayout(layout);
        ColumnViewerToolTipSupport.enableFor(m_tableViewer);

        final Table table = m_tableViewer.getTable();
        table.setHeaderVisible(true);
        table.setLinesVisible(false);
        // The table starts disabled; nothing here enables it.
        table.setEnabled(false);

        final TableContentProvider contentProvider = new TableContentProvider(m_tableViewer);
        m_tableViewer.setContentProvider(contentProvider);
        setCellModifier(m_tableViewer, contentProvider);
        initColumns(m_tableViewer, table, layout);

        // The content provider keeps this list by reference, so addEntry and removeEntry mutate
        // the viewer's input directly.
        m_tableViewer.setInput(new ArrayList<CallWorkflowTable.WorkflowEntry>());

        // A double-click on the placeholder row opens the create dialog, the same action as its
        // add icon; double-clicks on real entries are ignored.
        m_tableViewer.addDoubleClickListener(e -> {
            IStructuredSelection selection = (IStructuredSelection)e.getSelection();
            WorkflowEntry entry = (WorkflowEntry)selection.getFirstElement();
            // if double clicked on dummy open create-dialog
            if (entry == WorkflowEntry.DUMMY) {
                createEntry();
            }
        });

        // set last column to take rest of space; but not smaller than its bound
        m_tableViewer.getTable().addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(final ControlEvent e) {
                resizeLastColumn();
            }

            // Sums the widths of all columns except the last and gives the last the remaining
            // client width, never less than ACTION's bound. Example: client width 500 minus
            // 160+80+80+40 = 360 leaves 140, which exceeds 90, so the last column gets 140; with
            // width 400 only 40 remains and it gets 90.
            private void resizeLastColumn() {
                final Table table = m_tableViewer.getTable();
                int columnsWidth = 0;
                for (int i = 0; i < table.getColumnCount() - 1; i++) {
                    columnsWidth += table.getColumn(i).getWidth();
                }
                final TableColumn lastColumn = table.getColumn(table.getColumnCount() - 1);
                final int width = table.getClientArea().width;
                lastColumn.setWidth(WorkflowColumns.ACTION.m_bound < (width - columnsWidth) ? width - columnsWidth
                    : WorkflowColumns.ACTION.m_bound);
            }
        });
    }

    /**
     * Creates the table columns
     */
    private static void initColumns(final TableViewer viewer, final Table table, final TableColumnLayout layout) {
        Collection<WorkflowColumns> cols = WorkflowColumns.getColumns();
        // Creates the viewer columns in index order before properties and editors are assigned by
        // position.
        cols.stream().forEach(e -> createTableViewerColumn(e, viewer, layout));
        // Properties are the enum names, such as "WORKFLOW" and "SUCCESS", which the cell modifier
        // and validateEntries pass as property strings.
        viewer.setColumnProperties(cols.stream().map(WorkflowColumns::name).toArray(i -> new String[i]));
        viewer.setCellEditors(cols.stream().map(c -> c.getCellEditor(table)).toArray(i -> new CellEditor[i]));
    }

    private static void createTableViewerColumn(final WorkflowColumns col, final TableViewer viewer,
        final TableColumnLayout layout) {
        final TableViewerColumn viewerColumn = new TableViewerColumn(viewer, col.alignment(), col.colIdx());
        final TableColumn column = viewerColumn.getColumn();
        viewerColumn.setLabelProvider(getCellLabelProvider(col, viewer.getTable()));
        column.setText(col.title());
        column.setResizable(RESIZABLE_COLUMNS);
        column.setMoveable(MOVABLE_COLUMNS);
        // Only the workflow column has weight 1, so it absorbs spare width; the others have weight
        // 0 and stay at their bound.
        if (col == WorkflowColumns.WORKFLOW) {
            layout.setColumnData(column, new ColumnWeightData(1, col.bound()));
        } else {
            layout.setColumnData(column, new ColumnWeightData(0, col.bound()));
        }
    }

    /**
     * Return appropriate label provider for column
     */
    private static CellLabelProvider getCellLabelProvider(final WorkflowColumns col, final Table table) {
        if (col == WorkflowColumns.WORKFLOW) {
            return getStringLabelProvider();
        } else {
            return getImageLabelProvider(col, table);
        }
    }

    /**
     * @return label provider for string entries.
     */
    private static CellLabelProvider getStringLabelProvider() {
        return new ColumnLabelProvider() {

            @Override
            public String getText(final Object element) {
                return ((WorkflowEntry)element).getWorkflow();
            }

            @Override
            public String getToolTipText(final Object element) {
                String workflow = ((WorkflowEntry)element).getWorkflow();
                // An empty label, as on the placeholder, yields no tooltip.
                return workflow.isEmpty() ? null : workflow;
            }

            @Override
            public Color getForeground(final Object element) {
                // The placeholder is never colored; other entries turn red once validation marks
                // them invalid, and null keeps the default color.
                return element != WorkflowEntry.DUMMY && !((WorkflowEntry)element).isValid() ? ERROR_COLOR : null;
            }

        };
    }

    /**
     * @return label provider for boolean entries.
     */
    private static CellLabelProvider getImageLabelProvider(final WorkflowColumns col, final Table table) {
        return new OwnerDrawLabelProvider() {

            @Override
            protected void measure(final Event event, final Object element) {
                // no use

            }

            @Override
            protected void paint(final Event event, final Object element) {
                Image img;
                // The placeholder row draws only the ADD icon in the action column and leaves its
                // other cells blank.
                if (element == WorkflowEntry.DUMMY) {
                    if (col == WorkflowColumns.ACTION) {
                        img = ADD;
                    } else {
                        return;
                    }
                } else if (col == WorkflowColumns.EDIT) {
                    img = EDIT_PEN;
                } else if (col == WorkflowColumns.ACTION) {
                    img = DELETE;
                } else if (col == WorkflowColumns.SUCCESS) {
                    img = getImg(element, WorkflowColumns.SUCCESS);
                } else if (col == WorkflowColumns.FAILURE) {
                    img = getImg(element, WorkflowColumns.FAILURE);
                } else {
                    // getCellLabelProvider gives the WORKFLOW column the string provider, so with
                    // the current mapping no column reaches this branch.
                    throw new IllegalArgumentException("Cannot create image provider for Column: " + col.toString());
                }

                // Centers the image in the cell. Example: column width 80 and image width 16 give
                // x offset 32; item height 20 and image height 16 give y offset 2; both are added
                // to the cell origin. When the image is larger than the cell, the offset is zero
                // or less and the image is drawn at the origin.
                int x = (table.getColumn(event.index).getWidth() / 2) - (img.getBounds().width / 2);
                int y = (((TableItem)event.item).getBounds().height / 2) - (img.getBounds().height / 2);
                x = x <= 0 ? event.x : x + event.x;
                y = y <= 0 ? event.y : y + event.y;
                event.gc.drawImage(img, x, y);

            }

            private Image getImg(final Object element, final WorkflowColumns column) {
                if (column == WorkflowColumns.SUCCESS) {
                    return ((WorkflowEntry)element).isOnSuccess() ? CHECKED : UNCHECKED;
                } else {
                    return ((WorkflowEntry)element).isOnFailure() ? CHECKED : UNCHECKED;
                }
            }
        };
    }

    private void setCellModifier(final TableViewer viewer, final TableContentProvider provider) {
        class WorkflowCellModifier implements ICellModifier {
            private final TableContentProvider m_prov;

            WorkflowCellModifier(final TableContentProvider prov) {
                m_prov = prov;
            }

            @Override
            public void modify(final Object element, final String property, final Object value) {
                // modify receives the TableItem, not the entry that getValue and canModify
                // receive, so the entry is read from the item's data.
                final WorkflowEntry entry = (WorkflowEntry)((TableItem)element).getData();
                WorkflowColumns col = WorkflowColumns.valueOf(property);
                switch (col) { // NOSONAR
                    case WORKFLOW:
                        String newVal = (String)value;
                        entry.setWorkflow(newVal);
                        break;
                    case SUCCESS:
                        // The flags change only when the composite reports that actions are
                        // supported; otherwise the checkbox value is dropped and the update below
                        // redraws the unchanged flag.
                        if (m_callWorkflowUI.isSupportsAction()) {
                            entry.setOnSuccess((boolean)value);
                        }
                        break;
                    case FAILURE:
                        if (m_callWorkflowUI.isSupportsAction()) {
                            entry.setOnFailure((boolean)value);
                        }
                        break;
                    default:
                        break;
                }
                // Refreshes only the edited column of this row.
                m_prov.update(entry, property);
            }

            @Override
            public Object getValue(final Object element, final String property) {
                final WorkflowEntry entry = (WorkflowEntry)element;
                WorkflowColumns col = WorkflowColumns.valueOf(property);
                switch (col) {
                    case WORKFLOW:
                        return entry.getWorkflow();
                    case SUCCESS:
                        return entry.isOnSuccess();
                    case FAILURE:
                        return entry.isOnFailure();
                    case EDIT:
                        // Reading the EDIT value opens the edit dialog; null is returned because
                        // the no-op editor has no value.
                        modifyEntry(entry);
                        return null;
                    case ACTION:
                        // On the placeholder the add icon opens the create dialog; on a real row
                        // it deletes the row and revalidates the remaining entries to refresh the
                        // error text.
                        if (entry == WorkflowEntry.DUMMY) {
                            createEntry();
                        } else {
                            m_prov.removeEntry(entry);
                            m_callWorkflowUI.setError(String.join(", ", validateEntries()));
                        }
                        return null;
                    default:
                        return null;
                }
            }

            @Override
            public boolean canModify(final Object element, final String property) {
                // Returns false for every column of the placeholder except ACTION, and false for
                // the WORKFLOW column on every row, so its text editor is never activated.
                // Example: placeholder with SUCCESS gives false, a real row with EDIT gives true,
                // a real row with WORKFLOW gives false.
                return !(element == WorkflowEntry.DUMMY && WorkflowColumns.valueOf(property) != WorkflowColumns.ACTION
                    || WorkflowColumns.valueOf(property) == WorkflowColumns.WORKFLOW);
            }
        }
        viewer.setCellModifier(new WorkflowCellModifier(provider));
    }

    /**
     * Opens the edit dialog for an existing entry; after OK every entry is revalidated and the
     * error text reset, and after cancel nothing changes. The returned entry is not used by the
     * caller in getValue.
     */
    private WorkflowEntry modifyEntry(final WorkflowEntry entry) {
        CallWorkflowActionEditDialog dlg =
            new CallWorkflowActionEditDialog(getTable().getShell(), m_callWorkflowUI.getWorkflow(), entry);
        if (dlg.open() != Window.OK) {
            return null;
        }

        m_callWorkflowUI.setError(String.join(", ", validateEntries()));
        return dlg.getEntry();
    }

    private WorkflowEntry createEntry() {
        CallWorkflowActionEditDialog dlg =
            new CallWorkflowActionEditDialog(getTable().getShell(), m_callWorkflowUI.getWorkflow());
        // A cancelled dialog, or one that returns an empty location, adds nothing; a new entry is
        // added without running validation.
        if (dlg.open() != Window.OK || dlg.getEntry().getLocation().isEmpty()) {
            return null;
        }
        getContentProvider().addNewEntry(dlg.getEntry());
        return dlg.getEntry();
    }

    /** @return workflow table used in the widget */
    public Table getTable() {
        return m_tableViewer.getTable();
    }

    public TableContentProvider getContentProvider() {
        return (TableContentProvider)m_tableViewer.getContentProvider();
    }

    /** This class used for display in the table */
    static final class WorkflowEntry {
        /**
         * Shared placeholder compared by identity throughout; its empty label shows as a blank row
         * with only the add icon.
         */
        static final WorkflowEntry DUMMY = new WorkflowEntry("");

        /**
         * New entries default to running on success only and to discarding on both outcomes.
         */
        private boolean m_onSuccess = true;

        private boolean m_onFailure = false;

        private boolean m_discardOnFailure = true;

        private boolean m_discardOnSuccess = true;

        private String m_location = "";

        private List<SendMailAction> m_mailActions = new ArrayList<>();

        private String m_workflow;

        /**
         * Entries count as valid until validateEntries says otherwise, so they are not shown in
         * red before the first validation.
         */
        private boolean m_valid = true;

        private JsonObject m_configuration;

        private boolean m_reset = true;

        /**
         * Filled only by validateItemId in hub mode; it stays empty otherwise.
         */
        private String m_workflowId = "";

        /** @return construct a default WorkflowEntry with settings defined by server. */
        static WorkflowEntry createDefault(final ServerInformation info) {
            // The discard flags come from the server's forced-discard settings rather than the
            // field defaults.
            WorkflowEntry entry = new WorkflowEntry("");
            entry.setDiscardOnFailure(info.isForceDiscardAfterFailedCallWorkflow());
            entry.setDiscardOnSuccess(info.isForceDiscardAfterSuccessfulCallWorkflow());
            return entry;
        }

        private WorkflowEntry(final String workflow) {
            m_workflow = workflow;
        }

        WorkflowEntry(final String workflow, final String location, final boolean onSuccess, final boolean onFailure,
            final boolean discardOnSuccess, final boolean discardOnFailure, final List<SendMailAction> mailActions,
            final JsonObject configuration, final boolean reset) {
            m_workflow = workflow;
            m_location = location;
            m_onSuccess = onSuccess;
            m_onFailure = onFailure;
            m_discardOnFailure = discardOnFailure;
            m_discardOnSuccess = discardOnSuccess;
            // The mail-action list is stored by reference, not copied.
            m_mailActions = mailActions;
            m_configuration = configuration;
            m_reset = reset;
        }

        /** @return displayed string */
        public String getWorkflow() {
            return m_workflow;
        }

        /** set {@link #m_workflow} */
        public void setWorkflow(final String workflow) {
            m_workflow = workflow;
        }

        public boolean isOnSuccess() {
            return m_onSuccess;
        }

        public void setOnSuccess(final boolean onSuccess) {
            m_onSuccess = onSuccess;
        }

        public boolean isOnFailure() {
            return m_onFailure;
        }

        public void setOnFailure(final boolean onFailure) {
            m_onFailure = onFailure;
        }

        public String getLocation() {
            return m_location;
        }

        public void setLocation(final String location) {
            m_location = location;
        }

        public List<SendMailAction> getMailActions() {
            return m_mailActions;
        }

        public void setMailActions(final List<SendMailAction> mailActions) {
            m_mailActions = mailActions;
        }

        public boolean isDiscardOnSuccess() {
            return m_discardOnSuccess;
        }

        public boolean isDiscardOnFailure() {
            return m_discardOnFailure;
        }

        public void setDiscardOnFailure(final boolean discard) {
            m_discardOnFailure = discard;
        }

        public void setDiscardOnSuccess(final boolean discard) {
            m_discardOnSuccess = discard;
        }

        public boolean isValid() {
            return m_valid;
        }

        public void setValid(final boolean valid) {
            m_valid = valid;
        }

        public void setReset(final boolean reset) {
            m_reset = reset;
        }

        public boolean isReset() {
            return m_reset;
        }

        public JsonObject getConfiguration() {
            return m_configuration;
        }

        public void setConfiguration(final JsonObject configuration) {
            m_configuration = configuration;
        }

        private void setWorkflowId(final String id) {
            m_workflowId = id;
        }

        public String getWorkflowId() {
            return m_workflowId;
        }
    }

    /** Content provider for the Table Viewer */
    final class TableContentProvider implements IStructuredContentProvider {
        /**
         * The viewer's input list itself, including the placeholder whenever it is present.
         */
        private List<WorkflowEntry> m_workflowEntries;

        private final TableViewer m_viewer;

        TableContentProvider(final TableViewer viewer) {
            m_viewer = viewer;
        }

        @Override
        public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
            // When the input is replaced, the placeholder is removed from the old list; a null new
            // input keeps the current list.
            if (oldInput != null) {
                ((List<WorkflowEntry>)oldInput).remove(WorkflowEntry.DUMMY);
            }
            if (newInput != null) {
                m_workflowEntries = (List<WorkflowEntry>)newInput;
            }
        }

        @Override
        public Object[] getElements(final Object inputElement) {
            return m_workflowEntries.toArray();
        }

        WorkflowEntry addNewEntry(final WorkflowEntry entry) {
            // Removes the placeholder, appends the entry, then re-appends the placeholder so it
            // follows the new row in both the list and the viewer.
            removeEntry(WorkflowEntry.DUMMY);
            addEntry(entry);
            addEntry(WorkflowEntry.DUMMY);
            return entry;
        }

        void addEntry(final WorkflowEntry entry) {
            m_workflowEntries.add(entry);
            m_viewer.add(entry);
        }

        void removeEntry(final WorkflowEntry entry) {
            m_workflowEntries.remove(entry);
            m_viewer.remove(entry);
        }

        void removeAllEntries() {
            // Removes every real entry from the viewer, then from the list, so only the
            // placeholder remains if it was present.
            m_workflowEntries.stream().filter(e -> e != WorkflowEntry.DUMMY)
                .forEach(((AbstractTableViewer)m_viewer)::remove);
            m_workflowEntries.removeIf(e -> e != WorkflowEntry.DUMMY);
        }

        List<WorkflowEntry> getAllEntries() {
            // Returns a copy without the placeholder, so callers can change it without touching
            // the table.
            ArrayList<WorkflowEntry> allEntries = new ArrayList<>(m_workflowEntries);
            allEntries.remove(WorkflowEntry.DUMMY);
            return allEntries;
        }

        void update(final WorkflowEntry entry, final String property) {
            m_viewer.update(entry, new String[]{property});
        }

    }

    /**
     * Validates every real entry, stores the result on the entry, redraws its label and collects
     * the messages. A valid entry adds the empty string. Because the results go into a set, two
     * entries with the same error contribute one message.
     */
    Set<String> validateEntries() {
        HashSet<String> errors = new HashSet<>();
        for (WorkflowEntry entry : getContentProvider().getAllEntries()) {
            String error = validatePath(m_callWorkflowUI.getWorkflow().getContentProvider(), entry.getLocation());
            // In hub mode the workflow is cast to RestServerExplorerFileStore and the item-id
            // check replaces the path result entirely.
            error = m_isHub ? validateItemId(((RestServerExplorerFileStore)m_callWorkflowUI.getWorkflow())
                .getRemoteFileSystem(), entry) : error;
            entry.setValid(StringUtils.isEmpty(error));
            // Redraws the label so getForeground picks up the new valid state.
            getContentProvider().update(entry, "WORKFLOW");
            errors.add(error);
        }
        return errors;
    }

    /**
     * Looks up the repository item at the entry's location and records its item id on the entry.
     * It returns an error message if the item or its id is missing, and an empty string on
     * success.
     */
    private static String validateItemId(final RestServerContent remoteFileSystem, final WorkflowEntry entry) {
        Optional<RepositoryItem> wf = remoteFileSystem.getRepositoryItem(entry.getLocation());
        if (wf.isEmpty()) {
            return "Invalid workflow path.";
        }
        Optional<String> id = wf.get().getItemId();
        if (id.isEmpty()) {
            return "Could not obtain workflow id.";
        }
        entry.setWorkflowId(id.get());
        return "";
    }

    static String validatePath(final AbstractContentProvider prov, final String path) {
        // build explorer path
        if (path.isEmpty()) {
            return "Select a workflow.";
        }
        String relPath = path;
        if (path.startsWith(MOUNT_POINT_PREFIX)) {
            if (!path.startsWith(MOUNT_POINT_PREFIX + prov.getMountID())) {
                return "Invalid mount-point.";
            }
            relPath = path.substring((MOUNT_POINT_PREFIX + prov.getMountID()).length());
        }

        if (!AbstractExplorerFileStore.isWorkflow(prov.getFileStore(relPath))) {
            return "Invalid workflow path.";
        }
        return "";
    }

}
