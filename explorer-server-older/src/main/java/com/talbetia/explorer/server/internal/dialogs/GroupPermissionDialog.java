/*
 * Lets the user view and edit a set of group permissions, one Permission per group name, and
 * returns the result through getGroupPermissions. The constructor copies the input into a
 * case-insensitive sorted map, which every handler reads and writes. createDialogArea then builds
 * a list of the map's names, Add and Remove buttons, and an edit panel with a name field and three
 * rights checkboxes. Selecting a list entry loads that group into the edit panel, Add writes the
 * panel back into the map, and Remove drops the selected entry from both map and list. When
 * allowEdit is false every editing control and the OK button are disabled, so the map keeps its
 * initial content.
 */
package com.talbetia.explorer.server.internal.dialogs;

import com.talbetia.enterprise.client.api.Permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.core.util.ImageRepository.SharedImages;

/**
 * Dialog used to edit the group permissions of a server item.
 *
 */
public class GroupPermissionDialog extends Dialog {

    /**
     * Mirrors the map's keys for display; it is created in createGroupListPanel, so it is null
     * until the dialog area has been built.
     */
    private List m_groupListUI;
    /**
     * Keyed by group name ignoring case, so "Admins" and "admins" are one entry; TreeMap.put on an
     * existing key replaces the value but keeps the key as first stored.
     */
    private final SortedMap<String, Permission> m_grpPerms;
    /**
     * Checked when the widgets are enabled, and checked again inside addGroup and removeGroup.
     */
    private final boolean m_allowEdit;
    private Text m_groupName;
    /**
     * Read, modify and execute checkboxes of the edit panel; addGroup turns their states into
     * Permission.Right values, and showGroupPerms sets them from a stored Permission.
     */
    private Button m_r;
    private Button m_w;
    private Button m_x;

    /**
     * Default constructor for the server group permission dialog.
     * @param parentShell shell to which this dialog belongs to
     * @param groupPermissions the initial permission settings
     * @param allowEdit whether the default settings can be changed by the user
     */
    public GroupPermissionDialog(final Shell parentShell, final Collection<Permission> groupPermissions,
        final boolean allowEdit) {
        super(parentShell);
        m_allowEdit = allowEdit;
        // A later input whose name matches an earlier one ignoring case overwrites it, so such
        // duplicates collapse to the last Permission given; a null collection leaves the map
        // empty.
        m_grpPerms = new TreeMap<String, Permission>(String.CASE_INSENSITIVE_ORDER);
        if (groupPermissions != null) {
            for (Permission p : groupPermissions) {
                m_grpPerms.put(p.getName(), p);
            }
        }
    }

    /**
     * @see org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets.Shell)
     */
    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Group Permissions");
    }

    /**
     * @return the group permission set by the user or initial settings
     */
    public Collection<Permission> getGroupPermissions() {
        // Returns the map's live values view in case-insensitive name order; with editing off no
        // handler changes the map, so the result equals the input.
        return m_grpPerms.values();
    }
    /**
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea(final Composite parent) {
        Composite overall = new Composite(parent, SWT.NONE);
        GridData fillBoth = new GridData(GridData.FILL_BOTH);
        overall.setLayoutData(fillBoth);
        overall.setLayout(new GridLayout(1, true));

        // The header must be created first because the single-column GridLayout stacks children in
        // creation order.
        this.createHeader(overall);
        this.createPermissionPanel(overall);
        return overall;
    }

    private void createHeader(final Composite parent) {
        Composite header = new Composite(parent, SWT.FILL);
        Color white = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
        header.setBackground(white);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        header.setLayoutData(gridData);
        // Two columns: the title and the icon share the first row, and the description label
        // starts the second.
        GridLayout gridLayout = new GridLayout(2, false);
        header.setLayout(gridLayout);

        Label exec = new Label(header, SWT.NONE);
        exec.setBackground(white);
        exec.setText("User Group Permission for the Server Item");
        // Derives a bold variant two points larger than the parent font, e.g. a 9-point font
        // becomes 11-point bold.
        FontData[] fd = parent.getFont().getFontData();
        for (FontData f : fd) {
            f.setStyle(SWT.BOLD);
            f.setHeight(f.getHeight() + 2);
        }
        exec.setFont(new Font(parent.getDisplay(), fd));
        exec.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

        Label mkdirIcon = new Label(header, SWT.NONE);
        mkdirIcon.setBackground(white);
        mkdirIcon.setLayoutData(new GridData(SWT.END, SWT.BEGINNING, true, true));
        mkdirIcon.setImage(ImageRepository.getImage(SharedImages.ServerDialogGroupPermissions));

        Label txt = new Label(header, SWT.NONE);
        txt.setBackground(white);
        txt.setText("Users in one of the groups listed on the left have the assigned rights");
        txt.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

    }

    private void createPermissionPanel(final Composite parent) {
        Composite overall = new Composite(parent, SWT.FILL);
        overall.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Three columns hold, from left to right, the group list, the Add/Remove buttons and the
        // edit panel, in the order of the three calls below.
        overall.setLayout(new GridLayout(3, false));
        this.createGroupListPanel(overall);
        this.createButtons(overall);
        this.createGroupEditPanel(overall);
    }

    private void createGroupListPanel(final Composite parent) {
        Group groups = new Group(parent, SWT.FILL);
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Keeps the list at least 100 pixels wide when the resizable dialog shrinks.
        layoutData.minimumWidth = 100;
        groups.setLayoutData(layoutData);
        groups.setLayout(new GridLayout(1, true));
        groups.setText("Defined groups:");
        m_groupListUI = new List(groups, SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE);
        // Initial entries appear in the map's case-insensitive sorted order.
        for (String grp : m_grpPerms.keySet()) {
            m_groupListUI.add(grp);
        }
        // Each selection change reloads the edit panel from the map.
        m_groupListUI.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(final Event event) {
                showGroupPerms(m_groupListUI.getSelection());
            }
        });
        m_groupListUI.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    }

    private void createButtons(final Composite parent) {
        Composite overall = new Composite(parent, SWT.FILL);
        overall.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        overall.setLayout(new GridLayout(1, false));

        Button add = new Button(overall, SWT.PUSH);
        add.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(final Event event) {
                addGroup();
            }
        });
        add.setText("<< Add");
        add.setToolTipText("Adds (or overwrites) the group on the right to the list");
        add.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        // With editing off, the buttons stay visible but cannot be pressed.
        add.setEnabled(m_allowEdit);

        Button rem = new Button(overall, SWT.PUSH);
        rem.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(final Event event) {
                removeGroup();
            }
        });
        rem.setText("Remove");
        rem.setToolTipText("Removes the selected group from the list");
        rem.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        rem.setEnabled(m_allowEdit);
    }

    private void createGroupEditPanel(final Composite parent) {
        Group border = new Group(parent, SWT.FILL);
        border.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        border.setLayout(new GridLayout(1, true));
        border.setText("Define (or change) the rights for a group:");

        Group name = new Group(border, SWT.FILL);
        name.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        name.setLayout(new GridLayout(1, true));
        name.setText("Group name:");
        Label l = new Label(name, SWT.NONE);
        l.setText("Enter the name of a group (must be valid)");
        l.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false));
        m_groupName = new Text(name, SWT.BORDER | SWT.SINGLE);
        m_groupName.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        m_groupName.setEnabled(m_allowEdit);

        Group perm = new Group(border, SWT.FILL);
        perm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        perm.setLayout(new GridLayout(2, false));
        perm.setText("Permissions for users in this group");

        m_r = new Button(perm, SWT.CHECK);
        Label r = new Label(perm, SWT.NONE);
        m_r.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, true, false));
        m_r.setEnabled(m_allowEdit);

        m_w = new Button(perm, SWT.CHECK);
        Label w = new Label(perm, SWT.NONE);
        m_w.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, true, false));
        m_w.setEnabled(m_allowEdit);

        // Clicking the text label toggles its checkbox too, but only while the box is enabled, so
        // read-only mode stays read-only.
        r.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(final MouseEvent event) {
                if (m_r.isEnabled()) {
                    m_r.setSelection(!m_r.getSelection());
                }
            }
        });
        w.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(final MouseEvent event) {
                if (m_w.isEnabled()) {
                    m_w.setSelection(!m_w.getSelection());
                }
            }
        });

        m_x = new Button(perm, SWT.CHECK);
        Label x = new Label(perm, SWT.NONE);
        m_x.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, true, false));
        m_x.setEnabled(m_allowEdit);

        m_r.setToolTipText("If checked, read permissions are granted. Those are also required for downloading.");
        r.setText("Read");
        m_w.setToolTipText("If checked, write permissions are granted. "
            + "Those allow the modification of the item itself and to create items within workflow groups.");
        w.setText("Modify");
        m_x.setToolTipText("If checked, execute permissions on workflows are granted");
        x.setText("Execute (applies only to workflows)");
        // Same toggle-on-click behaviour for the execute label.
        x.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(final MouseEvent event) {
                if (m_x.isEnabled()) {
                    m_x.setSelection(!m_x.getSelection());
                }
            }
        });

    }

    private void showGroupPerms(final String[] names) {
        // With no selection, the panel keeps its current content.
        if (names == null || names.length == 0) {
            return;
        }
        // Several selected names clear the panel instead of showing one of them.
        if (names.length > 1) {
            clearPanel();
            return;
        } else {
            String groupName = names[0];
            // Lookup ignores case, matching how the map was filled.
            Permission p = m_grpPerms.get(groupName);
            // A list entry with no map entry leaves the panel as it is.
            if (p == null) {
                return;
            }
            m_groupName.setText(groupName);
            m_r.setSelection(p.can(Permission.Right.READ));
            m_w.setSelection(p.can(Permission.Right.WRITE));
            m_x.setSelection(p.can(Permission.Right.EXECUTE));
        }
    }

    /**
     * Resets the edit panel to an empty name with no rights checked; used after a removal and on a
     * multi-selection.
     */
    private void clearPanel() {
        m_groupName.setText("");
        m_r.setSelection(false);
        m_w.setSelection(false);
        m_x.setSelection(false);
    }

    private void addGroup() {
        // Repeats the widget-level guard so the map is not changed when editing is off.
        if (!m_allowEdit) {
            return;
        }
        // Surrounding whitespace is dropped, so "  sales " is stored as "sales"; a field that is
        // blank after trimming is rejected.
        String grpName = m_groupName.getText().trim();
        if (grpName.isEmpty()) {
            MessageDialog.openError(getParentShell(), "Invalid Group Name",
                "Please enter the name of the group to set permissions for.\n"
                    + "Must be an existing and valid user group name.");
            return;
        }

        // Rights are collected in READ, WRITE, EXECUTE order; e.g. Read and Execute checked gives
        // [READ, EXECUTE].
        java.util.List<Permission.Right> rights = new ArrayList<Permission.Right>();
        if (m_r.getSelection()) {
            rights.add(Permission.Right.READ);
        }
        if (m_w.getSelection()) {
            rights.add(Permission.Right.WRITE);
        }
        if (m_x.getSelection()) {
            rights.add(Permission.Right.EXECUTE);
        }

        // An empty rights list never reaches the map: a new group must get at least one right, and
        // for an existing group the user is pointed to Remove instead.
        if (rights.size() == 0) {
            Permission oldP = m_grpPerms.get(grpName);
            if (oldP == null) {
                MessageDialog.openError(getParentShell(), "Invalid Group Rights",
                    "Please grant at least one access right (check one box)\nbefore adding group permissions.");
                return;
            } else {
                MessageDialog.openError(getParentShell(), "Invalid Group Rights",
                    "Please use the \"Remove\" button to remove all access rights for this group.");
                return;
            }
        }

        // put replaces any entry whose name matches ignoring case and returns it; e.g. adding
        // "ADMINS" while "admins" exists keeps the key "admins", stores a Permission named
        // "ADMINS" and leaves the list untouched.
        Permission oldP = m_grpPerms.put(grpName, new Permission(grpName, rights));
        if (oldP == null) {
            // New names are inserted at the top of the list and selected, not at their sorted
            // position, so the list order can differ from the map order.
            m_groupListUI.add(grpName, 0);
            m_groupListUI.select(0);
        }
    }

    private void removeGroup() {
        if (!m_allowEdit) {
            return;
        }
        // The group to remove comes from the list selection, not from the name field.
        String[] names = m_groupListUI.getSelection();
        if (names == null || names.length == 0) {
            MessageDialog.openError(getParentShell(), "Selection Error",
                "Please select one group on the left to delete their permissions.");
            return;
        }
        if (names.length > 1) {
            MessageDialog.openError(getParentShell(), "Selection Error",
                "Please select only one group on the left to delete their permissions.");
            return;
        }
        String groupName = names[0];
        // The map removal ignores case, while the list removal matches the exact string shown.
        m_grpPerms.remove(groupName);
        m_groupListUI.remove(groupName);
        // Clears the panel so it no longer shows the removed group.
        clearPanel();
    }

    /**
     * @see org.eclipse.jface.dialogs.Dialog#isResizable()
     */
    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        super.createButtonsForButtonBar(parent);
        // The buttons exist only after the super call; disabling OK in read-only mode leaves only
        // closing without confirming.
        getButton(IDialogConstants.OK_ID).setEnabled(m_allowEdit);
    }

}
