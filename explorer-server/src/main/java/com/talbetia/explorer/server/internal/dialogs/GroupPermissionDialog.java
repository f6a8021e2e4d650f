/*
 * Shows a dialog in which permission entries for the groups and users of a server item are viewed.
 * When editing is allowed, entries can also be added, renamed, toggled and removed. Either
 * constructor turns the incoming legacy or REST permissions into sorted lists of UIPermissions.
 * Each list is both the viewer input of its Groups or Users tab and the source that the getters
 * convert back into legacy or REST permissions. In each tab a TableContentProvider keeps the list
 * and the TableViewer in step, a cell modifier writes edits into the entries, and validation marks
 * duplicate names and disables OK while either tab has one.
 */
package com.talbetia.explorer.server.internal.dialogs;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.Permission.Right;
import com.talbetia.enterprise.utility.KnimeServerConstants;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.knime.core.util.Version;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.core.util.ImageRepository.SharedImages;

/**
 * Dialog that allows to edit group permissions for rest and non rest service version.
 */
@SuppressWarnings("restriction")
public final class GroupPermissionDialog extends Dialog {

    /**
     * Hint shown below the title in view mode; TEXT_EDIT is the text shown in its place in edit
     * mode.
     */
    private static final String TEXT_VIEW = "To be able to edit permission rights ensure that they are not\n"
        + "inherited and that you hold the proper permissions yourself.";
    private static final String TEXT_EDIT = "Modify the table to assign, change, and revoke permission rights.";

    private static final boolean MOVABLE_COLUMNS = false; //editable table cols cannot be moved
    private static final boolean RESIZABLE_COLUMNS = false; //editable table cols cannot be resized

    /**
     * Minimum height in pixels of each permission table.
     */
    private static final int TABLE_VIEWER_HEIGHT = 150;

    /**
     * Lists every possible table column with its header, preferred column position, width in
     * pixels and SWT alignment; Group and User share position 0 because a table shows only one of
     * them.
     */
    private enum Columns {
            Group("Group", 0, 140, SWT.LEFT),
            User("User", 0, 140, SWT.LEFT),
            Read("Read", 1, 80, SWT.CENTER),
            Write("Write", 2, 80, SWT.CENTER),
            Execute("Execute", 3, 80, SWT.CENTER),
            Action("Action", 4, 80, SWT.CENTER);

        private final String m_title;
        private final int m_colIdx;
        private final int m_bound;
        private final int m_alignment;

        private Columns(final String title, final int colIdx, final int bound, final int alignment) {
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

        /**
         * Starts from all six constants in declaration order and drops the unwanted ones, so the
         * result keeps that order; for example, view mode on the Users tab with execution support
         * yields User, Read, Write, Execute.
         */
        static Collection<Columns> getColumns(final boolean allowEdit, final boolean showUser,
            final boolean supportsExecutionPermission) {
            LinkedList<Columns> enums =
                Arrays.stream(Columns.values()).collect(Collectors.toCollection(LinkedList<Columns>::new));
            if (!allowEdit) { //if we're in view mode remove the action column
                enums.remove(Action);
            }
            if (showUser) { // remove authentication group col for users;
                enums.remove(Group);
            } else { // or user column for groups.
                enums.remove(User);
            }
            if (!supportsExecutionPermission) {//do not allow to set execution rights
                enums.remove(Execute);
            }
            return enums;
        }

        /**
         * Returns the editor the viewer uses for this column: a text editor for names and a
         * checkbox toggle for each right. Action gets an editor with no control and no value,
         * because a click on that column only serves to trigger the add or remove done in the cell
         * modifier's getValue.
         */
        CellEditor getCellEditor(final Composite parent) {

            switch (this) {
                case Group:
                case User:
                    return new TextCellEditor(parent);
                case Read:
                case Write:
                case Execute:
                    return new CheckboxCellEditor(parent);
                default:
                    return new CellEditor(parent) {//dummy to avoid null pointer

                        @Override
                        protected Control createControl(final Composite parent) {
                            return null;
                        }

                        @Override
                        protected void doSetValue(final Object value) {
                        }

                        @Override
                        protected Object doGetValue() {
                            return null;
                        }

                        @Override
                        protected void doSetFocus() {
                        }

                    };
            }

        }
    }

    /**
     * Images painted in the rights and action cells: CHECKED or UNCHECKED for a set or unset
     * right, DELETE in a normal row's Action cell and ADD in the dummy row's.
     */
    private static final Image CHECKED = ImageRepository.getImage(SharedImages.Ok);
    private static final Image UNCHECKED = ImageRepository.getImage(SharedImages.Lock);
    private static final Image DELETE = ImageRepository.getImage(SharedImages.Delete);
    private static final Image ADD = ImageRepository.getImage(SharedImages.AddPlus);

    /**
     * Foreground color for names that occur more than once within one tab.
     */
    private static final Color DUPLICATE_COLOR = new Color(Display.getDefault(), 0xff, 0x4b, 0x4b);

    /**
     * Chooses edit mode: the Action column, the dummy add row, the cell modifier and the OK/Cancel
     * buttons exist only when this is true.
     */
    private final boolean m_allowEdit;

    /**
     * Entries of the Groups and Users tabs; each list is also that tab's viewer input, so the
     * provider's adds, removes and edits change it directly and the getters read the result.
     */
    private final List<UIPermissions> m_groupData;
    private final List<UIPermissions> m_userData;

    /**
     * Whether the Users and the Groups tab currently hold only distinct names; validate updates
     * only the flag of its own tab, and OK is enabled only when both are true.
     */
    private boolean m_validUserNames = true;
    private boolean m_validGroupNames = true;

    /**
     * When false the Users tab shows a notice instead of a table, so m_userData gets no viewer and
     * never receives the dummy row.
     */
    private final boolean m_supportUserPerms;
    /**
     * Used only in the notice shown when user permissions are unsupported.
     */
    private final Version m_serverVersion;
    /**
     * When false the Execute column is left out and Execute cells cannot be edited.
     */
    private final boolean m_supportsExecutionPermission;

    /**
     * @param parentShell
     * @param groupPermissions {@link Permission}
     * @param userPermissions {@link Permission}
     * @param allowEdit
     * @param supportUserPerms
     * @param supportsExecutionPermission
     */
    public GroupPermissionDialog(final Shell parentShell, final Collection<Permission> groupPermissions,
        final List<Permission> userPermissions, final boolean allowEdit, final boolean supportUserPerms,
        final Version serverVersion, final boolean supportsExecutionPermission) {
        super(parentShell);
        m_allowEdit = allowEdit;
        m_supportUserPerms = supportUserPerms;
        m_serverVersion = serverVersion;
        // Each permission is wrapped in an editable UIPermissions, and the list is sorted by name
        // with String.compareTo, so names order by character code, for example "Admins" before
        // "admins".
        m_groupData =
            groupPermissions
                .stream()
                .map(p -> new UIPermissions(p))
                .sorted((p1, p2) -> p1.getGrpName().compareTo(p2.getGrpName()))
                .collect(Collectors.toList());
        m_userData =
            userPermissions
                .stream()
                .map(p -> new UIPermissions(p))
                .sorted((p1, p2) -> p1.getGrpName().compareTo(p2.getGrpName()))
                .collect(Collectors.toList());
        m_supportsExecutionPermission = supportsExecutionPermission;
    }

    /**
     * @param parentShell
     * @param groupPermissions {@link com.talbetia.enterprise.server.rest.api.v4.repository.permissions.ent}
     * @param userPermissions {@link com.talbetia.enterprise.server.rest.api.v4.repository.permissions.ent}
     * @param allowEdit
     * @param supportUserPerms
     * @param supportsExecutionPermission
     */

    public GroupPermissionDialog(final Shell parentShell,
        final List<com.talbetia.enterprise.server.rest.api.v4.repository.permissions.ent.Permission> groupPermissions,
        final List<com.talbetia.enterprise.server.rest.api.v4.repository.permissions.ent.Permission> userPermissions,
        final boolean allowEdit, final boolean supportUserPerms, final Version serverVersion,
        final boolean supportsExecutionPermission) {
        super(parentShell);
        m_allowEdit = allowEdit;
        m_supportUserPerms = supportUserPerms;
        m_serverVersion = serverVersion;
        // Same conversion as the legacy constructor, except that the name comes from the REST
        // permission's entity and the rights are stored by the ordinals of the REST rights.
        m_groupData =
            groupPermissions
                .stream()
                .map(p -> new UIPermissions(p))
                .sorted((p1, p2) -> p1.getGrpName().compareTo(p2.getGrpName()))
                .collect(Collectors.toList());
        m_userData =
            userPermissions
                .stream()
                .map(p -> new UIPermissions(p))
                .sorted((p1, p2) -> p1.getGrpName().compareTo(p2.getGrpName()))
                .collect(Collectors.toList());
        m_supportsExecutionPermission = supportsExecutionPermission;
    }

    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Group and User Permissions");
    }

    /**
     *
     * @return {@link Permission} based permission constructed from the data in the dialog
     */
    public Collection<Permission> getGroupPermissions() {
        // Builds a new Permission for every entry now in the group list, in list order, so the
        // names and rights include every edit made in the table so far.
        return m_groupData.stream().map(p -> p.getPermission()).collect(Collectors.toList());
    }

    /**
     *
     * @return {@link Permission} based permission constructed from the data in the dialog
     */
    public Collection<Permission> getUserPermissions() {
        return m_userData.stream().map(p -> p.getPermission()).collect(Collectors.toList());
    }

    /**
     *
     * @return {@link com.talbetia.enterprise.server.rest.api.v4.repository.permissions.ent} constructed from the data in
     *         the dialog
     */
    public Collection<com.talbetia.enterprise.server.rest.api.v4.repository.permissions.ent.Permission>
        getGroupPermissionsREST() {
        // REST counterpart of getGroupPermissions; each entry's bits are read back through the
        // REST Right enum in UIPermissions.getPermissionREST.
        return m_groupData.stream().map(UIPermissions::getPermissionREST).collect(Collectors.toList());
    }

    /**
     *
     * @return {@link com.talbetia.enterprise.server.rest.api.v4.repository.permissions.ent} constructed from the data in
     *         the dialog
     */
    public Collection<com.talbetia.enterprise.server.rest.api.v4.repository.permissions.ent.Permission>
        getUserPermissionsREST() {
        return m_userData.stream().map(UIPermissions::getPermissionREST).collect(Collectors.toList());
    }

    /* Overall Dialog construction */

    @Override
    protected Control createDialogArea(final Composite parent) {
        // Stacks the header above the tab folder in a single column that fills the dialog area.
        Composite overall = new Composite(parent, SWT.NONE);
        GridData fillBoth = new GridData(GridData.FILL_BOTH);
        overall.setLayoutData(fillBoth);
        overall.setLayout(new GridLayout(1, true));
        createHeader(overall);
        createPermissionPanel(overall);
        return overall;
    }

    private void createHeader(final Composite parent) {

        // The header is a white two-column grid, with the title at left and the icon at right in
        // the first row and the mode-specific hint on the second row.
        final Composite header = new Composite(parent, SWT.FILL);
        final Color white = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
        header.setBackground(white);
        final GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        header.setLayoutData(gridData);
        header.setLayout(new GridLayout(2, false));
        final Label titleLabel = new Label(header, SWT.NONE);

        titleLabel.setBackground(white);
        String headerText = "Group and User Permission";
        headerText += m_allowEdit ? " Editor " : " View ";
        headerText += "for the Server Item";
        titleLabel.setText(headerText);
        // Copies the parent font's description, makes it bold and two points larger, and creates a
        // new Font from it for the title.
        final FontData[] fd = parent.getFont().getFontData();
        for (final FontData f : fd) {
            f.setStyle(SWT.BOLD);
            f.setHeight(f.getHeight() + 2);

        }
        titleLabel.setFont(new Font(parent.getDisplay(), fd));

        final GridData titleLayout = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
        titleLabel.setLayoutData(titleLayout);

        final Label iconLabel = new Label(header, SWT.NONE);
        iconLabel.setBackground(white);
        iconLabel.setLayoutData(new GridData(SWT.END, SWT.BEGINNING, true, true));
        iconLabel.setImage(ImageRepository.getImage(SharedImages.ServerDialogGroupPermissions));

        final Label txt = new Label(header, SWT.NONE);
        txt.setBackground(white);
        if (m_allowEdit) {
            txt.setText(TEXT_EDIT);
        } else {
            txt.setText(TEXT_VIEW);
        }
        txt.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
    }

    private void createPermissionPanel(final Composite parent) {
        // The Groups tab always gets a table; the Users tab gets one only if the server supports
        // user permissions, and otherwise shows a centred notice with the required and the current
        // server version.
        final CTabFolder tabbedComposite = new CTabFolder(parent, SWT.FLAT | SWT.BORDER);

        /* Create Panel for the authentication groups */
        CTabItem tab = new CTabItem(tabbedComposite, SWT.NONE);
        tab.setText("Groups");

        Composite overall = new Composite(tabbedComposite, SWT.FILL);
        overall.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        overall.setLayout(new GridLayout());
        createPermissionsTable(overall, false);
        tab.setControl(overall);

        /* Create Panel for the users */
        tab = new CTabItem(tabbedComposite, SWT.NONE);
        tab.setText("Users");

        overall = new Composite(tabbedComposite, SWT.FILL);
        overall.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        GridLayout layout = new GridLayout();
        overall.setLayout(layout);

        if (m_supportUserPerms) {
            createPermissionsTable(overall, true);
        } else {
            // The larger top and bottom margin moves the notice away from the edges of the tab.
            layout.marginHeight = 60;

            final Label label = new Label(overall, SWT.CENTER);
            label.setText("Individual user permissions require KNIME Server " + KnimeServerConstants.VERSION_49
                + " or higher.\nCurrent version is " + m_serverVersion);

        }

        tab.setControl(overall);

    }

    private void createPermissionsTable(final Composite parent, final boolean showUser) {

        // Builds the permission table of one tab; showUser picks the User or Group name column and
        // which data list becomes the input.
        final TableViewer viewer =
            new TableViewer(parent, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true, /* horizontalSpan */1, /* verticalSpan */1);
        gridData.minimumHeight = TABLE_VIEWER_HEIGHT;
        viewer.getControl().setLayoutData(gridData);
        Table table = viewer.getTable();
        table.setHeaderVisible(true);
        table.setLinesVisible(false);

        // The provider receives m_allowEdit as its add-dummy flag, so the trailing add row appears
        // only in edit mode; it is set before setInput so that inputChanged can append that row.
        TableContentProvider provider = new TableContentProvider(m_allowEdit, viewer, showUser);
        viewer.setContentProvider(provider);
        initColumns(viewer, table, showUser);

        if (m_allowEdit) {
            setCellModifier(viewer, provider);
        }

        // The input is set only after the columns and the cell modifier exist, so the first
        // refresh already finds its label providers.
        if (showUser) {
            viewer.setInput(m_userData);
        } else {
            viewer.setInput(m_groupData);
        }

        // A double-click on the dummy row adds a default entry, just as a click on its add icon
        // does, and other rows are ignored here; validation follows because a second default entry
        // repeats the name <default>.
        viewer.addDoubleClickListener(e -> {
            IStructuredSelection selection = (IStructuredSelection)e.getSelection();
            UIPermissions entry = (UIPermissions)selection.getFirstElement();
            if (entry == UIPermissions.DUMMY) { // dummy entry
                provider.addDefaultEntry();
                provider.validate();
            }
        });

        table.pack();
    }

    /**
     * Installs the modifier through which every cell edit of an editable table flows: the viewer
     * calls canModify, then getValue to fill the editor, then modify with the edited value.
     */
    private void setCellModifier(final TableViewer viewer, final TableContentProvider provider) {

        class GrpPermCellModifier implements ICellModifier {

            private final TableContentProvider m_prov;

            GrpPermCellModifier(final TableContentProvider prov) {
                m_prov = prov;
            }

            @Override
            public void modify(final Object element, final String property, final Object value) {
                // The viewer passes modify the TableItem rather than the entry, so the entry is
                // taken from the item's data.
                final UIPermissions uiPerm = (UIPermissions)((TableItem)element).getData();
                final Columns col = Columns.valueOf(property);
                switch (col) {
                    case Group:
                    case User:
                        final String newVal = (String)value;
                        // An empty name is ignored and the old name is kept, so no edit can give
                        // an entry the empty name.
                        if (!newVal.isEmpty()) {
                            uiPerm.setGrpName(newVal);
                            m_prov.validate();//only validate explicit change validation is not necessary if val was not set
                        }
                        break;
                    case Read:
                        // Checkbox editors deliver a Boolean, which is written straight into the
                        // entry's bit for that right.
                        uiPerm.setRight(Right.READ, (Boolean)value);
                        break;
                    case Write:
                        uiPerm.setRight(Right.WRITE, (Boolean)value);
                        break;
                    case Execute:
                        uiPerm.setRight(Right.EXECUTE, (Boolean)value);
                        break;
                    default:
                        // nothing should happen here
                }
                // update the viewer
                m_prov.update(uiPerm, property);
            }

            @Override
            public Object getValue(final Object element, final String property) {
                final UIPermissions edGrpPerm = (UIPermissions)element;
                final Columns col = Columns.valueOf(property);
                switch (col) {
                    case Group:
                    case User:
                        return edGrpPerm.getGrpName();
                    case Read:
                        return edGrpPerm.getRight(Right.READ);
                    case Write:
                        return edGrpPerm.getRight(Right.WRITE);
                    case Execute:
                        return edGrpPerm.getRight(Right.EXECUTE);
                    // Action cells hold no value, so the request to edit one is used as the click
                    // itself: on the dummy row a default entry is inserted before it, on any other
                    // row that row is removed, and names are then revalidated because a removal
                    // can end a duplicate.
                    case Action:
                        if (edGrpPerm == UIPermissions.DUMMY) {
                            m_prov.addDefaultEntry();
                        } else {
                            m_prov.removeEntry(edGrpPerm);
                        }
                        m_prov.validate();
                        break;
                    default:
                        // nothing should happen here
                }

                return null;
            }

            @Override
            public boolean canModify(final Object element, final String property) {
                // On the dummy row only the Action cell can be activated, and the Execute column
                // stays read-only when execution rights are unsupported.
                if ((element == UIPermissions.DUMMY) && (Columns.valueOf(property) != Columns.Action)) {
                    return false;
                } else if (!m_supportsExecutionPermission && Columns.valueOf(property) == Columns.Execute) {
                    return false;
                }
                return true;
            }
        }
        viewer.setCellModifier(new GrpPermCellModifier(provider));
    }

    /**
     * Column properties are the enum constant names, which lets the cell modifier map a property
     * back with Columns.valueOf; properties, editors and created columns all follow the order from
     * getColumns, so the i-th editor belongs to the i-th column.
     */
    private void initColumns(final TableViewer viewer, final Table table, final boolean showUser) {
        final Collection<Columns> cols = Columns.getColumns(m_allowEdit, showUser, m_supportsExecutionPermission);
        cols.stream().forEach(e -> {
            createTableViewerColumn(e, viewer);
        });

        viewer.setColumnProperties(cols.stream().map(c -> c.name()).toArray(i -> new String[i]));
        viewer.setCellEditors(cols.stream().map(c -> c.getCellEditor(table)).toArray(i -> new CellEditor[i]));
    }

    private void createTableViewerColumn(final Columns col, final TableViewer viewer) {
        // Without execution rights the Execute column is absent and later columns shift left by
        // one, so Action, at position 4, is created at index 3, while Read and Write keep 1 and 2.
        int idx = m_supportsExecutionPermission ? col.colIdx() :
            (col.colIdx() > Columns.Execute.colIdx() ? col.colIdx() - 1 : col.colIdx());
        final TableViewerColumn viewerColumn = new TableViewerColumn(viewer, col.alignment(), idx);
        final TableColumn column = viewerColumn.getColumn();
        viewerColumn.setLabelProvider(getCellLabelProvider(col, viewer.getTable()));
        column.setText(col.title());
        column.setWidth(col.bound());
        column.setResizable(RESIZABLE_COLUMNS);
        column.setMoveable(MOVABLE_COLUMNS);
    }

    /**
     * Name columns are drawn as text, and every other column is an owner-drawn image.
     */
    private static CellLabelProvider getCellLabelProvider(final Columns col, final Table table) {
        switch (col) {
            case Group:
            case User:
                return getStringLabelProvider();
            default:
                return getImageLabelProvider(col, table);
        }
    }

    private static CellLabelProvider getStringLabelProvider() {
        return new ColumnLabelProvider() {
            @Override
            public String getText(final Object element) {
                return ((UIPermissions)element).getGrpName();
            }

            @Override
            public Color getForeground(final Object element) {
                // Entries that validate has marked invalid, meaning duplicates, are drawn in
                // DUPLICATE_COLOR; returning null keeps the table's default color.
                if ((element != UIPermissions.DUMMY) && (!((UIPermissions)element).isValid())) {
                    return DUPLICATE_COLOR;
                } else {
                    return null;
                }
            }

        };
    }

    private static CellLabelProvider getImageLabelProvider(final Columns col, final Table table) {
        return new OwnerDrawLabelProvider() {
            @Override
            protected void measure(final Event event, final Object element) {
                // do nothing here
            }

            @Override
            protected void paint(final Event event, final Object element) {
                /* Discriminate by column */
                final Image img;
                // The dummy row shows only the add icon in its Action cell and leaves its other
                // cells blank.
                if (element == UIPermissions.DUMMY) {
                    if (col == Columns.Action) {
                        img = ADD;
                    } else {
                        return; // avoid NullPointerException
                    }
                } else // if column is last
                if (col == Columns.Action) {
                    img = DELETE;
                } else if (col == Columns.Read) {
                    img = getImg(element, Right.READ);
                } else if (col == Columns.Write) {
                    img = getImg(element, Right.WRITE);
                } else if (col == Columns.Execute) {
                    img = getImg(element, Right.EXECUTE);
                } else {
                    throw new IllegalArgumentException("Cannot create image provider for Column: " + col.toString());
                }

                // center the image
                int x = table.getColumn(event.index).getWidth() / 2 - img.getBounds().width / 2;
                // Centres the image in the cell: for a column 80 pixels wide and a 16 pixel image
                // the offset is 80/2 - 16/2 = 32, added to the cell origin, and the vertical
                // offset uses the row height the same way.
                int y = ((TableItem)event.item).getBounds().height / 2 - img.getBounds().height / 2;

                // if x,y negative use previous offset for image location
                x = x > 0 ? x + event.x : event.x;
                // A zero or negative offset, which occurs when the image is as wide or as tall as
                // the cell or larger, falls back to drawing at the cell origin.
                y = y > 0 ? y + event.y : event.y;

                // draw the image
                event.gc.drawImage(img, x, y);
            }

            private Image getImg(final Object element, final Right right) {
                return ((UIPermissions)element).getRight(right) ? CHECKED : UNCHECKED;
            }

        };
    }

    /**
     * In view mode the only button is Close, bound to CANCEL_ID, so closing reports cancel and
     * there is no OK button to enable.
     */
    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        if (m_allowEdit) {
            super.createButtonsForButtonBar(parent);
        } else {
            // create a "close" button instead of ok and cancel
            createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
        }
    }

    /** Data Model of the permissions displayed in the table */
    private static final class UIPermissions {
        /** There is only one dummy that cannot be created from the outside */
        static final UIPermissions DUMMY = new UIPermissions("");

        /**
         * False while another entry in the same tab has the same name; set only by validate and
         * read by the name label provider.
         */
        private boolean m_valid = true;

        /**
         * Holds one bit per Right, indexed by ordinal; a clear bit means the right is not granted.
         */
        private final BitSet m_rights = new BitSet(Right.values().length);
        private String m_grpName;

        /**
         * Every new row starts with the same placeholder name and no rights, so adding two rows
         * without renaming them produces a duplicate.
         */
        static UIPermissions createDefault() {
            return new UIPermissions("<default>");
        }

        /**
         * @param grpName
         */
        UIPermissions(final String grpName) {
            m_grpName = grpName;
        }

        /**
         * @param permission
         */
        UIPermissions(final Permission permission) {
            this(permission.getName());
            Arrays.stream(permission.getRights()).forEach(r -> m_rights.set(r.ordinal()));
        }

        /**
         * @param permission
         */
        public UIPermissions(
            final com.talbetia.enterprise.server.rest.api.v4.repository.permissions.ent.Permission permission) {
            // The REST rights are stored by their own ordinals, so each REST right sets the bit of
            // the Right with the same ordinal.
            this(permission.getEntity());
            Arrays.stream(permission.getRights()).forEach(r -> m_rights.set(r.ordinal()));
        }

        /**
         * @param right
         * @return true if the user as permission <code>right</code>
         */
        boolean getRight(final Right right) {
            return m_rights.get(right.ordinal());
        }

        /**
         * @param right if <code>right</code> or not
         */
        void setRight(final Right right, final boolean hasAccess) {
            m_rights.set(right.ordinal(), hasAccess);
        }

        /**
         * @return {@link Permission} based permission constructed from this permissions
         */
        Permission getPermission() {
            // Lists the granted rights in the declaration order of Right.
            return new Permission(m_grpName,
                Arrays.stream(Right.values()).filter(r -> m_rights.get(r.ordinal())).collect(Collectors.toList()));
        }

        /**
         *
         * @return {@link com.talbetia.enterprise.server.rest.api.v4.repository.permissions.ent.Permission} based permission
         *         constructed from this permissions
         */
        com.talbetia.enterprise.server.rest.api.v4.repository.permissions.ent.Permission getPermissionREST() {
            // Reads the bits back against the ordinals of the REST Right enum, the inverse of the
            // REST constructor.
            return new com.talbetia.enterprise.server.rest.api.v4.repository.permissions.ent.Permission(m_grpName,
                Arrays.stream(com.talbetia.enterprise.server.rest.api.v4.repository.permissions.ent.Permission.Right.values())
                .filter(r -> m_rights.get(r.ordinal())).collect(Collectors.toList()));
        }

        void setGrpName(final String grpName) {
            m_grpName = grpName;
        }

        String getGrpName() {
            return m_grpName;
        }

        boolean isValid() {
            return m_valid;
        }

        void setValid(final boolean isValid) {
            m_valid = isValid;
        }

    }

    /**
     * Feeds one tab's table from its list and applies each add or remove to both the list and the
     * viewer, so no full refresh is needed; in edit mode the list ends with the dummy add row.
     */
    private final class TableContentProvider implements IStructuredContentProvider {
        private List<UIPermissions> m_uiPerm;

        private TableViewer m_viewer;
        private final boolean m_addDummyEntry;
        private final boolean m_isUser;

        TableContentProvider(final boolean addDummyEntry, final TableViewer viewer, final boolean isUser) {
            m_viewer = viewer;
            m_addDummyEntry = addDummyEntry;
            m_isUser = isUser;
        }

        @Override
        public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
            // The dummy is appended to the same list that the dialog's getters read, so it is
            // taken out of a list again once that list is no longer the input.
            if (oldInput != null) {
                ((List<?>)oldInput).remove(UIPermissions.DUMMY);
            }
            if (newInput != null) {
                m_uiPerm = (List<UIPermissions>)newInput;
                if (m_addDummyEntry) {
                    m_uiPerm.add(UIPermissions.DUMMY);
                }
            }
        }

        @Override
        public Object[] getElements(final Object inputElement) {
            // Returns an array of the current list, dummy included, in list order.
            return m_uiPerm.toArray();
        }

        void addDefaultEntry() {
            // The dummy is removed and added again so that it stays the last row, after the new
            // default entry.
            removeEntry(UIPermissions.DUMMY);
            addEntry(UIPermissions.createDefault());
            addEntry(UIPermissions.DUMMY);
        }

        void addEntry(final UIPermissions uiPerm) {
            m_uiPerm.add(uiPerm); // add default group
            m_viewer.add(uiPerm);
        }

        void removeEntry(final UIPermissions uiPerm) {
            m_uiPerm.remove(uiPerm); // remove existing entry
            m_viewer.remove(uiPerm);
        }

        void update(final UIPermissions uiPerm, final String property) {
            // Redraws only the given column's cell of that entry.
            m_viewer.update(uiPerm, new String[]{property});
        }

        void validate() {
            boolean enableOkButton = true;
            // Entries are grouped by name; a name held by more than one entry makes all of those
            // entries invalid and keeps this tab from allowing OK, so names a, a and b mark both a
            // rows invalid and leave b valid.
            for (final List<UIPermissions> uiPermissions : m_uiPerm.stream().collect(
                Collectors.groupingBy(UIPermissions::getGrpName)).values()) {
                final boolean valid = uiPermissions.size() == 1;
                if (!valid) {
                    enableOkButton = false;
                }
                for (final UIPermissions uiPerm : uiPermissions) {
                    // The XOR is true only when the stored flag differs from the new result, so
                    // only rows whose state changed are updated and redrawn.
                    final boolean updateViewer = valid ^ uiPerm.isValid();
                    if (updateViewer) {
                        uiPerm.setValid(valid);
                        m_viewer.update(uiPerm, new String[]{
                            m_isUser ? Columns.User.name() : Columns.Group.name()});
                    }
                }
            }
            // set only the flag according to the tab we are on
            if (m_isUser) {
                m_validUserNames = enableOkButton;
            } else {
                m_validGroupNames = enableOkButton;
            }
             // OK needs both tabs to be free of duplicates, so a duplicate left on the other tab
             // keeps it disabled.
             getButton(IDialogConstants.OK_ID).setEnabled(m_validUserNames && m_validGroupNames);
        }
    }

}
