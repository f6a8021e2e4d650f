/*
 * Lets the user view and edit a map from group name to Permission, starting from the collection
 * passed to the constructor. createDialogArea builds a header and a three-column panel: the group
 * list on the left, Add and Remove buttons in the middle, and a name field with three rights check
 * boxes on the right. Selecting a list entry copies that group's rights into the right panel. Add
 * builds a new Permission from the name and the checked boxes and puts it in the map. Remove
 * deletes the selected entry from both the map and the list. When allowEdit is false, the inputs,
 * both buttons and OK are disabled, and addGroup and removeGroup return at once.
 */
package com.talbetia.explorer.server.dialogs;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.Permission.Right;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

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
 * Permission dialog showing the user which groups have access and with which
 * rights.
 *
 * The dialog consists of two lists: the left list contains a list of
 * groups mapped to the rights they are supposed to have. ON the right
 * is a dialog to enter user group names and define their rights. Those
 * who are selected will be added to the left list.
 *
 *
 */
public class GroupPermissionDialog extends Dialog {

    /**
     * Shows the keys of m_grpPerms and is kept in step with it by addGroup and removeGroup; it is
     * null until createGroupListPanel runs.
     */
    private List m_groupListUI;

    /**
     * One entry per group name: a later put with the same name replaces the earlier Permission
     * rather than adding a second one.
     */
    private final HashMap<String, Permission> m_grpPerms;

    /**
     * Read by the widget setup, the edit handlers and the button bar; it never changes after
     * construction.
     */
    private final boolean m_allowEdit;

    private Text m_groupName;

    /**
     * Check boxes for read, write and execute, in the order their tooltips describe;
     * showGroupPerms fills them and addGroup reads them.
     */
    private Button m_r;
    private Button m_w;
    private Button m_x;

    /**
     * @param parentShell needed
     * @param groupPermissions to show rights for, may be null
     * @param allowEdit if false, this dialog is disabled
     */
    public GroupPermissionDialog(final Shell parentShell,
            final Collection<Permission> groupPermissions,
            final boolean allowEdit) {
        super(parentShell);
        m_allowEdit = allowEdit;
        m_grpPerms = new HashMap<String, Permission>();
        // A null collection leaves the map empty, so the list starts empty.
        if (groupPermissions != null) {
            for (Permission p : groupPermissions) {
                // Keyed by getName(), so if two permissions share a name, the one iterated last
                // wins.
                m_grpPerms.put(p.getName(), p);
            }
        }
    }

    /**
     * Set title.
     * @param newShell see super
     * @see Dialog#configureShell(Shell)
     */
    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Group Permissions");
    }

    /**
     * @return the current group permissions.
     */
    public Collection<Permission> getGroupPermissions() {
        // Returns the HashMap's values view, so it reflects later map changes and its order
        // follows hashing, not the list's order.
        return m_grpPerms.values();
    }

    /**
     * {@inheritDoc}
     *
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea
     *           (org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea(final Composite parent) {
        Composite overall = new Composite(parent, SWT.NONE);
        GridData fillBoth =
            new GridData(GridData.FILL_BOTH);
        overall.setLayoutData(fillBoth);
        overall.setLayout(new GridLayout(1, true));
        // Created in this order, so the header sits above the permission panel in the one-column
        // grid.
        createHeader(overall);
        createPermissionPanel(overall);
        return overall;
    }

    private void createHeader(final Composite parent) {
        Composite header = new Composite(parent, SWT.FILL);
        Color white = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
        header.setBackground(white);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        header.setLayoutData(gridData);
        // Two columns: the title and the icon fill the first row, and the explanatory text goes
        // into the first cell of the second row.
        header.setLayout(new GridLayout(2, false));
        Label exec = new Label(header, SWT.NONE);
        exec.setBackground(white);
        exec.setText("User Group Permission for the Server Item");
        // Each FontData is made bold and 2 points larger; for example, a 9-point font becomes an
        // 11-point bold title.
        FontData[] fd = parent.getFont().getFontData();
        for (FontData f : fd) {
            f.setStyle(SWT.BOLD);
            f.setHeight(f.getHeight() + 2);
        }
        exec.setFont(new Font(parent.getDisplay(), fd));
        exec.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
        Label mkdirIcon = new Label(header, SWT.NONE);
        mkdirIcon.setBackground(white);
        // Grabbing extra space in both directions pushes the icon to the top-right corner of the
        // white header.
        mkdirIcon.setLayoutData(new GridData(SWT.END, SWT.BEGINNING, true, true));
        mkdirIcon.setImage(ImageRepository.getImage(SharedImages
                .ServerDialogGroupPermissions));

        Label txt = new Label(header, SWT.NONE);
        txt.setBackground(white);
        txt.setText("Users in one of the groups listed on the left have the "
                + "assigned rights");
        txt.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

    }

    /** All the components. */
    private void createPermissionPanel(final Composite parent) {
        Composite overall = new Composite(parent, SWT.FILL);
        overall.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Three columns, filled in creation order: list, buttons, edit panel.
        overall.setLayout(new GridLayout(3, false));
        createGroupListPanel(overall);
        createButtons(overall);
        createGroupEditPanel(overall);
    }

    /** List on left. */
    private void createGroupListPanel(final Composite parent) {
        Group groups = new Group(parent, SWT.FILL);
        GridData layoutData =
                new GridData(SWT.FILL, SWT.FILL, true, true);
        // Keeps the list at least 100 pixels wide when the dialog is made smaller.
        layoutData.minimumWidth = 100;
        groups.setLayoutData(layoutData);
        groups.setLayout(new GridLayout(1, true));
        groups.setText("Defined groups:");
        m_groupListUI = new List(groups, SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER);
        // Initial list order follows HashMap key iteration, not the order of the constructor's
        // collection.
        for (String grp : m_grpPerms.keySet()) {
            m_groupListUI.add(grp);
        }
        m_groupListUI.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(final Event event) {
                // The list is single-select, so the array usually holds at most one name;
                // showGroupPerms still handles the other cases.
                showGroupPerms(m_groupListUI.getSelection());
            }
        });
        m_groupListUI.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    }

    /** The two buttons in between. */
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
        // Pressing Add with an existing name replaces that group's rights instead of creating a
        // duplicate entry.
        add.setToolTipText("Adds (or overwrites) the group on the right to the list");
        add.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        // Disabling the button is the visible part of read-only mode; addGroup and removeGroup
        // also check m_allowEdit themselves.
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

    /** Panel on the right to enter a group name and its rights. */
    private void createGroupEditPanel(final Composite parent) {
        Group group = new Group(parent, SWT.FILL);
        group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        group.setLayout(new GridLayout(1, true));
        group.setText("Define (or change) the rights for a group:");

        Group name = new Group(group, SWT.FILL);
        name.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        name.setLayout(new GridLayout(1, true));
        name.setText("Group name:");
        Label l = new Label(name, SWT.NONE);
        l.setText("Enter the name of a group (must be valid)");
        l.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false));
        m_groupName = new Text(name, SWT.SINGLE | SWT.BORDER);
        m_groupName.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        m_groupName.setEnabled(m_allowEdit);

        Group perm = new Group(group, SWT.FILL);
        perm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        perm.setLayout(new GridLayout(2, false));
        perm.setText("Permissions for users in this group");
        m_r = new Button(perm, SWT.CHECK);
        // Each check box is created just before its label, so in the two-column grid every row is
        // a box followed by its text.
        final Label r = new Label(perm, SWT.NONE);
        m_r.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, true, false));
        m_r.setEnabled(m_allowEdit);
        m_w = new Button(perm, SWT.CHECK);
        final Label w = new Label(perm, SWT.NONE);
        m_w.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, true, false));
        m_w.setEnabled(m_allowEdit);
        // The boxes have no text of their own, so clicking the label toggles its box; the
        // isEnabled check keeps read-only mode from changing them.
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
        // The third row repeats the same box-and-label pattern for execute rights.
        m_x = new Button(perm, SWT.CHECK);
        final Label x = new Label(perm, SWT.NONE);
        m_x.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, true, false));
        m_x.setEnabled(m_allowEdit);
        m_r.setToolTipText(
                "If checked, read permissions are granted. Those are also required for downloading.");
        r.setText("Read");

        m_w.setToolTipText(
                "If checked, write permissions are granted. Those allow the modification "
                + "of the item itself and to create items within workflow groups.");
        w.setText("Modify");

        m_x.setToolTipText("If checked, execute permissions on workflows are granted");
        x.setText("Execute (applies only to workflows)");
        x.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(final MouseEvent event) {
                if (m_x.isEnabled()) {
                    m_x.setSelection(!m_x.getSelection());
                }
            }
        });
    }

    /**
     * An empty or null selection leaves the panel as it is, a multiple selection clears it, and
     * one known name loads its rights.
     */
    private void showGroupPerms(final String[] groupNames) {
        if (groupNames == null || groupNames.length == 0) {
            return;
        }
        if (groupNames.length > 1) {
            clearPanel();
            return;
        }
        String groupName = groupNames[0];
        Permission p = m_grpPerms.get(groupName);
        // A name with no map entry leaves the panel unchanged.
        if (p == null) {
            return;
        }
        m_groupName.setText(groupName);
        // Each box shows whether the Permission grants that right, so a group with only READ
        // checks only the first box.
        m_r.setSelection(p.can(Right.READ));
        m_w.setSelection(p.can(Right.WRITE));
        m_x.setSelection(p.can(Right.EXECUTE));
    }

    private void clearPanel() {
        m_groupName.setText("");
        m_r.setSelection(false);
        m_w.setSelection(false);
        m_x.setSelection(false);
    }

    /**
     * Validates the name and rights, then inserts or replaces the map entry, and adds the name to
     * the list only when it is new.
     */
    private void addGroup() {
        if (!m_allowEdit) {
            return;
        }
        // Trimming means " admins " and "admins" are stored as the same key.
        String grpName = m_groupName.getText().trim();
        if (grpName.isEmpty()) {
            MessageDialog.openError(getParentShell(), "Invalid Group Name",
                    "Please enter the name of the group to set permissions for.\n"
                    + "Must be an existing and valid user group name.");
            return;
        }
        // Collect the selected rights for the new permission
        ArrayList<Permission.Right> rights = new ArrayList<Permission.Right>();
        // The boxes are read in a fixed order: with Read and Execute checked, rights becomes
        // [READ, EXECUTE].
        if (m_r.getSelection()) {
            rights.add(Right.READ);
        }
        if (m_w.getSelection()) {
            rights.add(Right.WRITE);
        }
        if (m_x.getSelection()) {
            rights.add(Right.EXECUTE);
        }
        // Zero rights are rejected, with a message that depends on whether the group already
        // exists; removing an existing group has to go through Remove.
        if (rights.size() == 0) {
            Permission p = m_grpPerms.get(grpName);
            if (p == null) {
                MessageDialog.openError(getParentShell(),
                        "Invalid Group Rights",
                        "Please grant at least one access right (check one box)\n"
                        + "before adding group permissions.");
            } else {
                MessageDialog.openError(getParentShell(),
                        "Invalid Group Rights",
                        "Please use the \"Remove\" button to "
                        + "remove all access rights for this group.");
            }
            return;
        }
        // put returns the replaced entry, so null means the name is new.
        Permission oldP = m_grpPerms.put(grpName, new Permission(grpName,
                rights));
        if (oldP == null) {
            // A new name goes to the top of the list and is selected; a replaced one keeps its
            // position, and only its rights change.
            m_groupListUI.add(grpName, 0);
            m_groupListUI.select(0);
        }
    }

    /**
     * Requires exactly one selected name; otherwise it shows an error and changes nothing.
     */
    private void removeGroup() {
        if (!m_allowEdit) {
            return;
        }
        String[] groupNames = m_groupListUI.getSelection();
        if (groupNames == null || groupNames.length == 0) {
            MessageDialog.openError(getParentShell(),
                    "Selection Error",
                    "Please select one group on the left to delete their permissions.");
            return;
        }
        if (groupNames.length > 1) {
            MessageDialog.openError(getParentShell(),
                    "Selection Error",
                    "Please select only one group on the left to delete their permissions.");
            return;
        }
        String groupName = groupNames[0];
        m_grpPerms.remove(groupName);
        // Names in the list are unique because the map keys are, so this removes the single
        // matching entry.
        m_groupListUI.remove(groupName);
        // Clearing stops the removed group's name and rights from staying in the panel, where the
        // next Add would put them back.
        clearPanel();
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isResizable() {
        // Resizable because the list and the outer panels grab extra space.
        return true;
    }

    /** {@inheritDoc} */
    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        super.createButtonsForButtonBar(parent);
        // Runs after super has created the standard buttons, so OK exists here; in read-only mode
        // the user can only cancel.
        getButton(IDialogConstants.OK_ID).setEnabled(m_allowEdit);
    }
}
