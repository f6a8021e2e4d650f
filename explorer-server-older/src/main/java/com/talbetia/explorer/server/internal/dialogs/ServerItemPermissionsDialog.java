package com.talbetia.explorer.server.internal.dialogs;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.Permission.Right;
import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.explorer.server.ServerExplorerFileStore;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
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
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.core.util.ImageRepository.SharedImages;

/**
 * Dialog to allow users to manage permissions (ACL) on server items.
 */
public class ServerItemPermissionsDialog extends Dialog {

    /** The item for which permissions are to be set. */
    private final ServerExplorerFileStore m_fs;

    /** The first parent that provides valid permission information to be inherited. */
    private ServerExplorerFileStore m_parentWithRealPermissions;

    /** Whether the ACL can be changed - used mostly to allow only certain users (e.g. the owner of a job) to have a
     * look at the permissions but not change them. */
    private final boolean m_allowEdit;

    /** Whether owner can be changed. */
    private final boolean m_allowOwnerChange;

    /** The owner's username (optionally the full name, i.e. Domain\\user). */
    private Text m_ownerName;

    /** the permissions for the groups. */
    private List<Permission> m_groupRights;

    // checkboxes
    /** the button for the read-permissions for the owner. */
    private Button m_oRbox;

    /** the button for the write-permissions for the owner. */
    private Button m_oWbox;

    /** the button for the execute-permissions for the owner. */
    private Button m_oXbox;

    /** the button for the read-permissions for world. */
    private Button m_wRbox;

    /** the button for the write-permissions for world. */
    private Button m_wWbox;

    /** the button for the execute-permissions for world. */
    private Button m_wXbox;

    /** Selection whether this item inherits its permissions from parent. */
    private Button m_inheritPermissions;

    /** Checkbox to apply permission recursively. */
    private Button m_applyRecursivelyButton = null;

    private Button m_recChangeOwnerButton = null;

    /** Button to view/edit group permissions. */
    private Button m_grpPermBtn;

    private WorkflowPermission m_workflowPermission;

    private boolean m_applyRecursively;

    private boolean m_recChangeOwner;

    public ServerItemPermissionsDialog(final Shell parentShell, final ServerExplorerFileStore serverItem,
        final boolean readOnly) {
        // The constructor only computes state. Widgets are created later in createDialogArea,
        // which also sets the initial enable states and values.
        super(parentShell);
        m_fs = serverItem;
        // Editing needs two things: the dialog was not opened read-only, and the store reports
        // that the user may change permissions.
        m_allowEdit = !readOnly && m_fs.canChangePermissions();
        // Only admins may change the owner, and this is independent of m_allowEdit. The owner
        // field still requires both.
        m_allowOwnerChange = m_fs.isAdmin();
        m_workflowPermission = m_fs.getPermissions();
        // Starts from the direct parent. For an item without a parent, the item itself is the
        // starting point of the search.
        m_parentWithRealPermissions = serverItem.getParent();

        // if there is no parent in the server view simply use the item itself
        if (m_parentWithRealPermissions == null) {
            m_parentWithRealPermissions = serverItem;
        }
        WorkflowPermission perm = m_parentWithRealPermissions.getPermissions();
        // Climbs the ancestors for as long as the current one inherits, stopping at the first item
        // that carries its own rights, or at the topmost item. Those rights are the ones this item would actually receive.
        while ((m_parentWithRealPermissions != null) && perm.isInheritPermissions()) {
            ServerExplorerFileStore next = m_parentWithRealPermissions.getParent();
            if (next == null) {
                break;
            }
            m_parentWithRealPermissions = next;
            perm = m_parentWithRealPermissions.getPermissions();
        }

        // workflow permission: clone from parent
        if (m_workflowPermission.isInheritPermissions()) {
            // When the item inherits, the dialog shows the effective rights of that ancestor. The
            // item's own owner name is kept.
            m_workflowPermission = new WorkflowPermission(m_fs.getPermissions().getOwnerName(), perm);
        }
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        Composite overall = new Composite(parent, SWT.NONE);
        GridData fillBoth = new GridData(GridData.FILL_BOTH);
        overall.setLayoutData(fillBoth);
        overall.setLayout(new GridLayout(1, true));

        createHeader(overall);
        createPermissionPanel(overall);
        // Recursive application is offered only for workflow groups, and only when the user may
        // edit.
        if (m_fs.fetchInfo().isWorkflowGroup() && m_allowEdit) {
            // recursive panel: if group, the user may choose to apply permissions recursively
            createRecursivePanel(overall);
        }
        updateInputFields();
        displayPermissions();
        return overall;
    }

    /**
     * This holds the result built in okPressed. Before OK, it holds what is currently displayed,
     * which may be a clone of an ancestor's rights.
     */
    public WorkflowPermission getWorkflowPermission() {
        return m_workflowPermission;
    }

    /**
     * This is true only if OK was pressed with "apply recursively" checked.
     */
    public boolean getRecursive() {
        return m_applyRecursively;
    }

    /**
     * This is true only if OK was pressed with "change owner recursively" checked, which is
     * offered to admins only.
     */
    public boolean getRecChangeOwner() {
        return m_recChangeOwner;
    }

    @Override
    protected int getShellStyle() {
        // The RESIZE bit is removed from the inherited shell style here.
        return super.getShellStyle() & ~SWT.RESIZE;
    }

    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Server Permissions");
    }

    /** generates the header with icon and instructions. */
    private void createHeader(final Composite parent) {
        Composite header = new Composite(parent, SWT.FILL);
        Color white = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
        header.setBackground(white);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        header.setLayoutData(gridData);
        header.setLayout(new GridLayout(3, false));

        // space
        new Label(header, SWT.NONE);

        // label - in bigger font
        Label exec = new Label(header, SWT.NONE);
        exec.setBackground(white);
        exec.setText("Access rights");
        // The header title uses the parent's font, made bold and 2 points larger. Each FontData
        // entry of the font is changed the same way.
        FontData[] fd = parent.getFont().getFontData();
        for (FontData f : fd) {
            f.setStyle(SWT.BOLD);
            f.setHeight(f.getHeight() + 2);
        }
        exec.setFont(new Font(parent.getDisplay(), fd));
        exec.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

        // permissions icon
        Label execIcon = new Label(header, SWT.NONE);
        execIcon.setBackground(white);
        execIcon.setImage(ImageRepository.getImage(SharedImages.ServerDialogPermissions));
        execIcon.setLayoutData(new GridData(16777224, 1, true, true, 1, 1));

        // space
        new Label(header, SWT.NONE);

        // description. Give an explicit message
        Label txt = new Label(header, SWT.WRAP);
        txt.setBackground(white);

        String message = "Please set the access permissions for the item ";
        String itemName = m_fs.getFullName();
        // Long names are cut to their last 60 characters behind "...". For example, a
        // 100-character name shows "..." plus characters 41 to 100. Names of 31 to 70 characters
        // go on their own line in full, and shorter ones stay on the first line.
        if (itemName.length() > 70) {
            message += "\n\"..." + itemName.substring(itemName.length() - 60, itemName.length()) + "\".";
        } else if (itemName.length() > 30) {
            message += "\n\"" + itemName + "\"";
        } else {
            message += " \"" + itemName + "\"";
        }
        txt.setText(message);
        txt.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

        // space
        new Label(header, SWT.NONE);

        // Read-only viewers get a warning row in the header, in place of nothing.
        if (!m_allowEdit) {
            // warning icon
            Label warnIcon = new Label(header, SWT.NONE);
            warnIcon.setImage(ImageRepository.getIconImage(SharedImages.Warning));

            // Warning - no change allowed by default if it isn't owned by user.
            Label warn = new Label(header, SWT.FILL);
            warn.setText("Only the owner can change permissions on an item!");
            warn.setBackground(white);
            warn.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

            // space
            new Label(header, SWT.NONE);
        }
    }

    private void createPermissionPanel(final Composite parent) {
        // panel with the name of the user owning the item.
        Group owner = new Group(parent, SWT.SHADOW_NONE);
        owner.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        owner.setLayout(new GridLayout(2, true));
        owner.setText("The user owning the item");
        Label o = new Label(owner, SWT.NONE);
        o.setText("Owner name:");
        o.setLayoutData(new GridData(SWT.END, SWT.TOP, true, false));
        m_ownerName = new Text(owner, SWT.SINGLE | SWT.BORDER);
        m_ownerName.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        m_ownerName.setText(m_fs.getPermissions().getOwnerName());

        // inheritFromParent panel
        Group border = new Group(parent, SWT.SHADOW_NONE);
        border.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        border.setLayout(new GridLayout(1, false));
        border.setText("Permissions on the item");
        m_inheritPermissions = new Button(border, SWT.CHECK);
        String parentWithPermissions = m_parentWithRealPermissions.getFullName();
        // Only the last 50 characters of the parent's name are shown, so the checkbox label keeps
        // a bounded width. For example, a 80-character path loses its first 30 characters.
        if (parentWithPermissions.length() > 50) {
            parentWithPermissions = parentWithPermissions.substring(parentWithPermissions.length() - 50);
        }
        m_inheritPermissions.setText("Inherit permissions from parent '" + parentWithPermissions + "'");
        m_inheritPermissions.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        // The checkbox reflects the item's stored flag, not the cloned permission built in the
        // constructor.
        m_inheritPermissions.setSelection(m_fs.getPermissions().isInheritPermissions());
        m_inheritPermissions.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(final Event event) {
                // Enable states are updated before the values change, and displayPermissions then
                // refills the checkboxes.
                updateInputFields();
                if (m_inheritPermissions.getSelection()) {
                    // Checking "inherit" shows the direct parent's permissions, with the owner
                    // currently typed in the field. Unchecking restores the item's stored
                    // permissions.
                    m_workflowPermission = new WorkflowPermission(m_ownerName.getText(), m_fs.getParent()
                        .getPermissions());
                } else {
                    m_workflowPermission = m_fs.getPermissions();
                }
                displayPermissions();
            }
        });
        // If the server does not support inheritance, the checkbox is only hidden. Its selection
        // still comes from the stored flag and is still read in okPressed.
        if (m_fs.getServerFeatures().supportsPermissionInheritance()) {
            Label separator = new Label(border, SWT.HORIZONTAL | SWT.SEPARATOR | SWT.SHADOW_OUT);
            separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        } else {
            // server cannot inherit permissions: hide the option
            m_inheritPermissions.setVisible(false);
        }

        // composite with read/write/execute for owner/world. Pretty much all
        // have the same widths and size
        Composite perm = new Composite(border, SWT.NONE);
        perm.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
        perm.setLayout(new GridLayout(4, true));

        // description read/write/execute
        Label empty = new Label(perm, SWT.NONE);
        empty.setLayoutData(new GridData());
        Label read = new Label(perm, SWT.NONE);
        read.setText("Read");
        read.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
        Label write = new Label(perm, SWT.NONE);
        write.setText("Write");
        write.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
        Label execute = new Label(perm, SWT.NONE);
        execute.setText("Execute");
        execute.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

        // permission for owner
        Label ownerLabel = new Label(perm, SWT.NONE);
        ownerLabel.setText("Owner   ");
        ownerLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        m_oRbox = new Button(perm, SWT.CHECK);
        m_oRbox.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
        m_oRbox.setToolTipText("If checked, read permissions are granted. "
            + "Those are also required for downloading.");
        m_oWbox = new Button(perm, SWT.CHECK);
        m_oWbox.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
        m_oWbox.setToolTipText("If checked, write permissions are granted. "
            + "Those allow the modification of the item itself and to create items within workflow groups.");
        m_oXbox = new Button(perm, SWT.CHECK);
        m_oXbox.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
        m_oXbox.setToolTipText("Applies to workflows only! If checked, execute permissions are granted");

        // permission for the group. Here a button is located which invokes a
        // dialog on request to edit the group permission.
        Label groupLabel = new Label(perm, SWT.NONE);
        groupLabel.setText("Groups   ");
        groupLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        m_grpPermBtn = new Button(perm, SWT.PUSH);
        GridData gridData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
        gridData.horizontalSpan = 3;
        m_grpPermBtn.setLayoutData(gridData);
        // The label mirrors whether the group dialog will allow edits. updateInputFields keeps it
        // current when "inherit" changes.
        setGrpPermBtnText(m_allowEdit && !m_inheritPermissions.getSelection());
        m_grpPermBtn.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(final Event event) {
                boolean enable = m_allowEdit && !m_inheritPermissions.getSelection();
                // The group dialog edits are read-only while inheriting or when editing is not
                // allowed. Only OK replaces the list, and then with a copy of the returned
                // permissions.
                GroupPermissionDialog dlg = new GroupPermissionDialog(getParentShell(), m_groupRights, enable);
                if (dlg.open() == Window.OK) {
                    m_groupRights = new ArrayList<Permission>(dlg.getGroupPermissions());
                }
            }
        });

        // permission for the world
        Label worldLabel = new Label(perm, SWT.NONE);
        worldLabel.setText("World   ");
        worldLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        m_wRbox = new Button(perm, SWT.CHECK);
        m_wRbox.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
        m_wRbox.setToolTipText("If checked, read permissions are granted. "
            + "Those are also required for downloading.");
        m_wWbox = new Button(perm, SWT.CHECK);
        m_wWbox.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
        m_wWbox.setToolTipText("If checked, write permissions are granted. "
            + "Those allow the modification of the item itself and to create items within workflow groups.");
        m_wXbox = new Button(perm, SWT.CHECK);
        m_wXbox.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
        m_wXbox.setToolTipText("Applies to workflows only! If checked, execute permissions are granted");
    }

    /** Set the text on the button which displays the group permissions. */
    private void setGrpPermBtnText(final boolean allowEdit) {
        if (allowEdit) {
            m_grpPermBtn.setText("Edit Group Rights...");
        } else {
            m_grpPermBtn.setText("View Group Rights...");
        }
    }

    /** panel to apply the current permissions to the group and all its children. */
    private void createRecursivePanel(final Composite parent) {
        Group perm = new Group(parent, SWT.SHADOW_NONE);
        perm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        perm.setLayout(new GridLayout(1, false));
        perm.setText("Set permissions recursively");
        m_applyRecursivelyButton = new Button(perm, SWT.CHECK);
        m_applyRecursivelyButton
            .setText("Apply permissions to the selected group and to all its children - if possible.");
        m_applyRecursivelyButton.setLayoutData(new GridData(SWT.END, SWT.TOP, true, false));
        m_applyRecursivelyButton.setSelection(false);
        m_applyRecursivelyButton.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(final Event event) {
                // Toggling recursive apply changes whether the owner checkbox and owner field are
                // enabled.
                updateInputFields();
            }
        });
        // allow change of the owner only if user is admin...
        if (m_fs.isAdmin()) {
            m_recChangeOwnerButton = new Button(perm, SWT.CHECK);
            m_recChangeOwnerButton.setText("Also change the owner recursively.");
            // enables/disables itself when the recursive button is clicked
            m_recChangeOwnerButton.setEnabled(m_applyRecursivelyButton.getSelection());
            m_recChangeOwnerButton
                .setToolTipText("If not checked, only the permissions of all items are " + "updated, but the owner "
                    + "stays unchanged.");
            m_recChangeOwnerButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, true, false));
            m_recChangeOwnerButton.setSelection(false);
            m_recChangeOwnerButton.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(final Event event) {
                    // Toggling "change owner recursively" switches the owner field on or off.
                    updateInputFields();
                }
            });
        }
    }

    /** Enables/disables the input fields depending on the user's selection. */
    private void updateInputFields() {
        boolean inherited = m_inheritPermissions.getSelection();
        if (m_recChangeOwnerButton != null) {
            m_recChangeOwnerButton.setEnabled(m_applyRecursivelyButton.getSelection());
        }
        if (m_recChangeOwnerButton != null) {
            // With the recursive panel present, the owner field is editable only in two cases.
            // Either "change owner recursively" is checked, or that checkbox is disabled because
            // recursive apply is off. This way, a recursive apply never changes the owner of the
            // group alone while its children keep theirs.
            m_ownerName.setEnabled(m_allowEdit && m_allowOwnerChange
                && (m_recChangeOwnerButton.getSelection() || !m_recChangeOwnerButton.isEnabled()));
        } else {
            m_ownerName.setEnabled(m_allowEdit && m_allowOwnerChange);
        }
        // Rights checkboxes are locked while inheriting, because their values then come from the
        // parent.
        m_oRbox.setEnabled(m_allowEdit && !inherited);
        m_oWbox.setEnabled(m_allowEdit && !inherited);
        m_oXbox.setEnabled(m_allowEdit && !inherited);
        m_wRbox.setEnabled(m_allowEdit && !inherited);
        m_wWbox.setEnabled(m_allowEdit && !inherited);
        m_wXbox.setEnabled(m_allowEdit && !inherited);
        setGrpPermBtnText(m_allowEdit && !inherited);
        // Inheritance can only be toggled on items that have a parent.
        m_inheritPermissions.setEnabled(m_allowEdit && (m_fs.getParent() != null));

        // This runs once from createDialogArea, before JFace has built the button bar, so the OK
        // button can still be null there. Later calls from listeners find it.
        Button ok = getButton(IDialogConstants.OK_ID);
        if (ok != null) {
            ok.setEnabled(m_allowEdit);
        }
    }

    /** displays the current permission values. */
    private void displayPermissions() {
        // The group list is rebuilt from m_workflowPermission on every call. Group edits made
        // before toggling "inherit" are therefore replaced by the newly shown permission's groups.
        m_groupRights = new ArrayList<Permission>();
        // when inheriting this method is called with a parent's permission info.
        // display read/write/execute-rights for owner
        m_oRbox.setSelection(m_workflowPermission.getOwnerPermissions().can(Right.READ));
        m_oWbox.setSelection(m_workflowPermission.getOwnerPermissions().can(Right.WRITE));
        m_oXbox.setSelection(m_workflowPermission.getOwnerPermissions().can(Right.EXECUTE));

        m_groupRights.addAll(m_workflowPermission.getGroupPermissions());

        // display read/write/execute-rights for world
        m_wRbox.setSelection(m_workflowPermission.getWorldPermissions().can(Right.READ));
        m_wWbox.setSelection(m_workflowPermission.getWorldPermissions().can(Right.WRITE));
        m_wXbox.setSelection(m_workflowPermission.getWorldPermissions().can(Right.EXECUTE));
    }

    /** @return the permission set as selected for the world. */
    private Permission createWorldPermission() {
        ArrayList<Right> rights = new ArrayList<Right>();
        if (m_wRbox.getSelection()) {
            rights.add(Right.READ);
        }
        if (m_wWbox.getSelection()) {
            rights.add(Right.WRITE);
        }
        if (m_wXbox.getSelection()) {
            rights.add(Right.EXECUTE);
        }
        // The world entry uses the fixed name "<world>". The rights are added in read, write,
        // execute order, one per checked box.
        return new Permission("<world>", rights);
    }

    /** @return the permission set as selected for the owner. */
    private Permission createOwnerPermission() {
        ArrayList<Right> rights = new ArrayList<Right>();
        if (m_oRbox.getSelection()) {
            rights.add(Right.READ);
        }
        if (m_oWbox.getSelection()) {
            rights.add(Right.WRITE);
        }
        if (m_oXbox.getSelection()) {
            rights.add(Right.EXECUTE);
        }
        // The owner entry is named after the text in the owner field at the time OK is pressed,
        // even if that field was disabled.
        return new Permission(m_ownerName.getText(), rights);
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        super.createButtonsForButtonBar(parent);
    }

    @Override
    protected void okPressed() {
        // UI elements may not have been created (e.g. for jobs)
        m_applyRecursively = (m_applyRecursivelyButton == null ? false : m_applyRecursivelyButton.getSelection());
        m_recChangeOwner = (m_recChangeOwnerButton == null ? false : m_recChangeOwnerButton.getSelection());

        // The result is always built fresh from the widgets. When inheriting, only the flag is set
        // and no rights are copied, so the displayed inherited values are not stored on the item.
        m_workflowPermission = new WorkflowPermission(m_ownerName.getText());
        if (m_inheritPermissions.getSelection()) {
            m_workflowPermission.setInheritPermissions(true);
        } else {
            m_workflowPermission.setOwnerPermissions(createOwnerPermission());
            // The group list is normally set by displayPermissions. The guard keeps the default
            // group permissions if it was never filled.
            if (m_groupRights != null) {
                m_workflowPermission.setGroupPermissions(m_groupRights);
            }
            m_workflowPermission.setWorldPermissions(createWorldPermission());
        }
        super.okPressed();
    }
}
