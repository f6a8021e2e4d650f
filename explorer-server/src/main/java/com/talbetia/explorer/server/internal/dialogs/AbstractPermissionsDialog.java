/*
 * Builds a modal editor for the server permissions of one remote explorer item. It shows an owner
 * name field, read, write and execute checkboxes for owner and world, a button for group rights,
 * an "inherit from parent" checkbox and, for workflow groups only, a recursive-apply panel.
 * createDialogArea builds all widgets and disables most of them, because m_permissionsLoaded
 * starts false. The concrete subclass sets m_allowEdit, m_isAdmin and
 * m_ancestorWithOriginalPermissions, then calls permissionsFetched(), which refreshes the widgets
 * and re-runs updateInputFields(). The abstract hooks supply the owner, the inheritance state, the
 * listeners, how checkbox values are displayed and what cancelling stops.
 */
package com.talbetia.explorer.server.internal.dialogs;

import java.util.Arrays;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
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
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;

/**
 * The base only lays out widgets and keeps their enabled states consistent; all permission data
 * comes from the six abstract hooks at the end.
 */
abstract class AbstractPermissionsDialog extends Dialog {

    /**
     * Queried for workflow-group and scheduled-flow status, for the full name shown in the header,
     * and for a parent, which decides whether inheriting is possible.
     */
    private final RemoteExplorerFileStore m_fileStore;

    /**
     * Must be non-null before permissionsFetched() runs, because its length is read there to build
     * the inherit checkbox label.
     */
    protected String m_ancestorWithOriginalPermissions;

    /**
     * Gates the six checkboxes, the owner field, the inherit and recursive checkboxes and the OK
     * button; when false after loading, a warning replaces the busy message.
     */
    protected boolean m_allowEdit;

    /**
     * Needed for the owner field to be editable; it also decides whether the recursive
     * change-owner checkbox is created at all.
     */
    protected boolean m_isAdmin;

    /**
     * Filled from getOwner() when built and again in permissionsFetched(), so the value shown
     * before loading is replaced.
     */
    protected Text m_ownerName;

    /** Read permission owner. */
    protected Button m_oRbox;

    /** Write permission owner. */
    protected Button m_oWbox;

    /** Execute permission owner. */
    protected Button m_oXbox;

    /** Read permission world. */
    protected Button m_wRbox;

    /** Write permission world. */
    protected Button m_wWbox;

    /** Execute permission world. */
    protected Button m_wXbox;

    /**
     * While selected, all six permission checkboxes are disabled and the group button reads "View
     * Rights..." instead of "Edit Rights...".
     */
    protected Button m_inheritPermissions;

    // both are only non-null if folder is workflow group
    protected Button m_applyRecursivelyButton = null;

    /**
     * Beyond the workflow-group rule above, it is only created for admins on items that are not
     * scheduled flows, so updateInputFields() must null-check it.
     */
    protected Button m_recChangeOwnerButton = null;

    /** Group permission. */
    protected Button m_grpPermBtn;

    /**
     * Returned by getRecursive().
     */
    protected boolean m_applyRecursively;

    /**
     * Returned by getRecChangeOwner().
     */
    protected boolean m_recChangeOwner;

    /**
     * Set to true only by permissionsFetched(); until then the checkboxes, the inherit box and OK
     * stay disabled.
     */
    private boolean m_permissionsLoaded = false;

    /**
     * Shows "Fetching permissions..." until permissionsFetched() swaps in a warning text or clears
     * it.
     */
    private Label m_warnLoadingLabel;

    private Label m_warnLoadingIcon;

    /**
     * Only stores the file store; widgets are built later when JFace creates the dialog contents.
     */
    AbstractPermissionsDialog(final Shell parentShell, RemoteExplorerFileStore filestore) {
        super(parentShell);
        m_fileStore = filestore;
    }


    /**
     * Order matters: the header and permission panel must exist before updateInputFields() touches
     * their widgets, and the recursive panel is only built for workflow groups, so
     * m_applyRecursivelyButton stays null otherwise.
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        // overall composite: fills dialog area and holds all GUI composites
        final Composite overall = new Composite(parent, SWT.NONE);
        GridData fillBoth = new GridData(SWT.FILL, SWT.FILL, true, true);
        overall.setLayoutData(fillBoth);
        overall.setLayout(new GridLayout(1, true));
        createHeader(overall);
        createPermissionPanel(overall);
        if (m_fileStore.fetchInfo().isWorkflowGroup()) {
            createRecursivePanel(overall);
            // createRecursivePanel() leaves this button enabled, so its edit rule is applied here.
            m_applyRecursivelyButton.setEnabled(m_allowEdit);
        }
        updateInputFields();
        displayPermissions();
        return overall;
    }

    @Override
    protected Control createButtonBar(final Composite parent) {
        Control control = super.createButtonBar(parent);
        Button ok = getButton(IDialogConstants.OK_ID);
        if (ok != null) {
            ok.setEnabled(m_allowEdit && m_permissionsLoaded);
        }
        return control;
    }

    /**
     * @return true if the user has chosen to apply the permissions to all
     *            children.
     */
    public boolean getRecursive() {
        return m_applyRecursively;
    }

    /**
     * Return true if the user checked the <code>m_recChangeOwnerButton</code>.
     *
     * @return true if the user wants to change all permissions to the given owner.
     */
    public boolean getRecChangeOwner() {
        return m_recChangeOwner;
    }

    @Override
    protected int getShellStyle() {
        // Clears the SWT.RESIZE bit from whatever style the superclass reports.
        return super.getShellStyle() & ~SWT.RESIZE;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Server Permissions");
    }

    /**
     * Fills a three-column grid row by row: blank, title, icon; blank, message, blank; then busy
     * icon, loading label, blank. The busy icon therefore lands in the first column of the third
     * row.
     */
    private void createHeader(final Composite parent) {
        Composite header = new Composite(parent, SWT.SHADOW_IN);
        Color white = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
        header.setBackground(white);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        header.setLayoutData(gridData);
        header.setLayout(new GridLayout(3, false));

        // execute rights label and icon
        new Label(header, SWT.NONE);
        Label exec = new Label(header, SWT.NONE);
        exec.setBackground(white);
        exec.setText("Access rights");
        // Each FontData is made bold and two points larger, then combined into a new Font, because
        // SWT fonts created by the application are not freed automatically.
        FontData[] fd = parent.getFont().getFontData();
        // set the text bold ...
        for (FontData f : fd) {
            f.setStyle(SWT.BOLD);
            // and slightly larger
            f.setHeight(f.getHeight() + 2);
        }
        // The Font created here is disposed with the label.
        final Font execFont = new Font(parent.getDisplay(), fd);
        exec.addDisposeListener(e -> execFont.dispose());
        exec.setFont(execFont);
        exec.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

        Label execIcon = new Label(header, SWT.NONE);
        execIcon.setBackground(white);
        execIcon.setImage(ImageRepository.getImage(ImageRepository.SharedImages.ServerDialogPermissions));
        execIcon.setLayoutData(new GridData(SWT.END, SWT.BEGINNING, true, true));

        // explanation text and description label
        new Label(header, SWT.NONE);
        Label txt = new Label(header, SWT.WRAP);
        txt.setBackground(white);
        String message = "Please set the access permissions for the item ";
        String itemName = m_fileStore.getFullName();
        // Worked cases: a 100-character name becomes a new line with a quote, "...", its last 60
        // characters, a quote and a period; a 50-character name goes on a new line in full; a
        // 20-character name stays on the first line.
        if (itemName.length() > 70) {
            message += "\n\"..." + itemName.substring(itemName.length() - 60, itemName.length()) + "\".";
        } else if (itemName.length() > 30) {
            message += "\n\"" + itemName + "\"";
        } else {
            message += " \"" + itemName + "\"";
        }
        txt.setText(message);
        txt.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

        // loading permissions icon and label
        new Label(header, SWT.NONE);
        m_warnLoadingIcon = new Label(header, SWT.NONE);
        m_warnLoadingIcon.setImage(ImageRepository.getIconImage(SharedImages.Busy));
        m_warnLoadingLabel = new Label(header, SWT.SHADOW_IN);
        m_warnLoadingLabel.setText("Fetching permissions...");
        m_warnLoadingLabel.setBackground(white);
        m_warnLoadingLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

        // empty placeholder in first column
        new Label(header, SWT.NONE);
    }

    /**
     * The second group uses a four-column grid: a heading row (blank, Read, Write, Execute), then
     * an Owner row with three checkboxes, a Groups row whose push button spans three columns, and
     * a World row.
     */
    private void createPermissionPanel(final Composite parent) {
        Group owner = new Group(parent, SWT.SHADOW_NONE);
        owner.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        owner.setLayout(new GridLayout(2, true));
        owner.setText("The user owning the item");
        Label o = new Label(owner, SWT.NULL);
        o.setText("Owner name:");
        o.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, true, false));
        m_ownerName = new Text(owner, SWT.BORDER | SWT.SINGLE);
        m_ownerName.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        m_ownerName.setText(getOwner());


        Group border = new Group(parent, SWT.SHADOW_NONE);
        border.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        border.setLayout(new GridLayout(1, false));
        border.setText("Permissions on the item");
        m_inheritPermissions = new Button(border, SWT.CHECK);
        // Set the text to '??' until the permissions are actually fetched. It is set (again) in
        // permissionsFetched().
        m_inheritPermissions.setText("Inherit permissions from parent '??'");
        m_inheritPermissions.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        // This reflects the hook's answer before loading; permissionsFetched() sets the selection
        // again.
        m_inheritPermissions.setSelection(isInheritedPermissions());
        m_inheritPermissions.addListener(SWT.Selection, getInheritanceChangedListener());

        Label separator = new Label(border, SWT.SEPARATOR | SWT.HORIZONTAL | SWT.SHADOW_OUT);
        separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Composite perm = new Composite(border, SWT.NONE);
        perm.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
        perm.setLayout(new GridLayout(4, false));

        Label empty = new Label(perm, SWT.NONE);
        empty.setLayoutData(new GridData());

        Label read = new Label(perm, SWT.NONE);
        read.setText("  Read");
        GridData gd = new GridData(SWT.CENTER, SWT.CENTER, false, false);
        read.setLayoutData(gd);

        Label write = new Label(perm, SWT.NONE);
        write.setText("  Write");
        write.setLayoutData(gd);

        Label execute = new Label(perm, SWT.NONE);
        execute.setText("Execute");
        execute.setLayoutData(gd);

        Label ownerLabel = new Label(perm, SWT.NONE);
        ownerLabel.setText("Owner   ");
        ownerLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        m_oRbox = new Button(perm, SWT.CHECK);
        gd = new GridData(SWT.CENTER, SWT.CENTER, false, false);
        m_oRbox.setLayoutData(gd);
        m_oRbox.setToolTipText(
        "If checked, read permissions are granted. Those are also required for downloading.");
        m_oWbox = new Button(perm, SWT.CHECK);
        m_oWbox.setLayoutData(gd);
        m_oWbox.setToolTipText("If checked, write permissions are granted. Those allow the modification of "
                + "the item itself and to create items within workflow groups.");
        m_oXbox = new Button(perm, SWT.CHECK);
        m_oXbox.setLayoutData(gd);
        m_oXbox.setToolTipText("Applies to workflows only! If checked, execute permissions are granted");

        Label groupLabel = new Label(perm, SWT.NONE);
        groupLabel.setText("Groups and users ");
        gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        gd.verticalIndent = 5;
        groupLabel.setLayoutData(gd);
        m_grpPermBtn = new Button(perm, SWT.PUSH);
        GridData gridData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
        gridData.horizontalSpan = 3;
        m_grpPermBtn.setLayoutData(gridData);
        // The button text follows the same rule as updateInputFields(): "Edit" only when editing
        // is allowed and permissions are not inherited.
        setGrpPermBtnText(m_allowEdit && !m_inheritPermissions.getSelection());
        m_grpPermBtn.addListener(SWT.Selection, getGroupPermissionsListener());
        // only enabled once the permissions have been fetched
        m_grpPermBtn.setEnabled(false);

        Label worldLabel = new Label(perm, SWT.NONE);
        worldLabel.setText("World   ");
        worldLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        m_wRbox = new Button(perm, SWT.CHECK);
        gd = new GridData(SWT.CENTER, SWT.CENTER, true, false);
        m_wRbox.setLayoutData(gd);
        m_wRbox.setToolTipText(
        "If checked, read permissions are granted. Those are also required for downloading.");
        m_wWbox = new Button(perm, SWT.CHECK);
        m_wWbox.setLayoutData(gd);
        m_wWbox.setToolTipText("If checked, write permissions are granted. Those allow the modification of the "
                + "item itself and to create items within workflow groups.");
        m_wXbox = new Button(perm, SWT.CHECK);
        m_wXbox.setLayoutData(gd);
        m_wXbox.setToolTipText("Applies to workflows only! If checked, execute permissions are granted");
        //Scheduled flows cannot be executed therefore no execution permission
        disableExecutionOptions(execute);
    }


    /**
     * Scheduled flows cannot be executed therefore no execution permission.
     * @param executeLabel
     */
    private void disableExecutionOptions(Label executeLabel) {
        // For scheduled flows, both execute boxes are hidden, cleared and disabled and the Execute
        // heading is hidden. Hidden controls still keep their grid cells, so the group button is
        // re-laid left-aligned across three columns.
        if (m_fileStore.fetchInfo().isScheduledFlow()) {
            for (final Button button : Arrays.asList(m_wXbox, m_oXbox)) {
                button.setVisible(false);
                button.setSelection(false);
                button.setEnabled(false);
            }
            executeLabel.setVisible(false);
            GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, true, false);
            gridData.horizontalSpan = 3;
            m_grpPermBtn.setLayoutData(gridData);
        }
    }

    private void setGrpPermBtnText(final boolean allowEdit) {
        if (allowEdit) {
            m_grpPermBtn.setText("Edit Rights...");
        } else {
            m_grpPermBtn.setText("View Rights...");
        }

    }

    /**
     * The checkboxes' listeners re-run updateInputFields(). This keeps the change-owner box
     * enabled only while apply-recursively is checked, and ties the owner field's editability to
     * those two boxes.
     */
    private void createRecursivePanel(final Composite parent) {
        Group perm = new Group(parent, SWT.SHADOW_NONE);
        perm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        perm.setLayout(new GridLayout(1, false));
        perm.setText("Set permissions recursively");
        m_applyRecursivelyButton = new Button(perm, SWT.CHECK);
        m_applyRecursivelyButton.setText(
                "Apply permissions to the selected group and to all its children - if possible.");
        m_applyRecursivelyButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false));
        m_applyRecursivelyButton.setSelection(false);
        m_applyRecursivelyButton.addListener(SWT.Selection, new Listener() {

            @Override
            public void handleEvent(final Event event) {
                updateInputFields();
            }
        });
        if (m_isAdmin && !m_fileStore.fetchInfo().isScheduledFlow()) {
            m_recChangeOwnerButton = new Button(perm, SWT.CHECK);
            m_recChangeOwnerButton.setText("Also change the owner recursively.");
            // Starts disabled because apply-recursively was just set unchecked.
            m_recChangeOwnerButton.setEnabled(m_applyRecursivelyButton.getSelection());
            m_recChangeOwnerButton.setToolTipText(
                    "If not checked, only the permissions of all items are updated, but the owner stays unchanged.");
            m_recChangeOwnerButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false));
            m_recChangeOwnerButton.setSelection(false);
            m_recChangeOwnerButton.addListener(SWT.Selection, new Listener() {

                @Override
                public void handleEvent(final Event event) {
                    updateInputFields();
                }
            });
        }
        perm.pack();
    }

    /** Updates the enable/disabled state of the input fields based on the permissions of the user. */
    protected void updateInputFields() {
        final boolean inherited = m_inheritPermissions.getSelection();

        // enabled if apply-recursively is checked
        if (m_recChangeOwnerButton != null) {
            // Must run before the owner-field rule below, which reads this button's enabled state.
            m_recChangeOwnerButton.setEnabled(m_applyRecursivelyButton.getSelection());
        }


        final boolean isScheduledFlow = m_fileStore.fetchInfo().isScheduledFlow();
        // owner change allowed only when the user is admin and it is not a scheduled flow.
        if (m_recChangeOwnerButton != null) {
            // With the change-owner box present: if not recursive, the box is disabled and the
            // field is editable; if recursive and unchecked, the field is locked; if recursive and
            // checked, it is editable again. Edit rights, admin and non-scheduled status are
            // required in every case.
            m_ownerName.setEnabled(m_allowEdit && m_isAdmin
                    && !isScheduledFlow
                    && (m_recChangeOwnerButton.getSelection() || !m_recChangeOwnerButton.isEnabled()));
        } else {
            m_ownerName.setEnabled(m_allowEdit && m_isAdmin && !isScheduledFlow);
        }
        m_oRbox.setEnabled(m_allowEdit && !inherited && m_permissionsLoaded);
        m_oWbox.setEnabled(m_allowEdit && !inherited && m_permissionsLoaded);
        m_oXbox.setEnabled(m_allowEdit && !inherited && m_permissionsLoaded && !isScheduledFlow);
        m_wRbox.setEnabled(m_allowEdit && !inherited && m_permissionsLoaded);
        m_wWbox.setEnabled(m_allowEdit && !inherited && m_permissionsLoaded);
        m_wXbox.setEnabled(m_allowEdit && !inherited && m_permissionsLoaded && !isScheduledFlow);

        setGrpPermBtnText(m_allowEdit && !inherited);

        // Inheriting is only offered when the item has a parent.
        m_inheritPermissions.setEnabled(m_allowEdit && (m_fileStore.getParent() != null) && m_permissionsLoaded);

        // Null until the button bar has been created.
        Button ok = getButton(IDialogConstants.OK_ID);
        if (ok != null) {
            ok.setEnabled(m_allowEdit && m_permissionsLoaded);
        }
    }

    protected void permissionsFetched() {
        m_permissionsLoaded = true;
        // Keeps the tail of long ancestor paths. An 80-character path becomes ".." plus its last
        // 50 characters (52 in total), which the next check cuts back to its last 50 characters; a
        // path of 50 or fewer characters is used unchanged.
        String parentWithPermissions = m_ancestorWithOriginalPermissions.length() > 50
                ? ".." + m_ancestorWithOriginalPermissions.substring(
                            m_ancestorWithOriginalPermissions.length() - 50)
                : m_ancestorWithOriginalPermissions;
        if (parentWithPermissions.length() > 50) {
            parentWithPermissions = parentWithPermissions.substring(parentWithPermissions.length() - 50);
        }
        m_inheritPermissions.setText("Inherit permissions from parent '" + parentWithPermissions + "'");
        // Loading is finished either way, so the busy icon is always replaced: by a warning when
        // editing is not allowed, otherwise by nothing.
        if (!m_allowEdit) {
            m_warnLoadingIcon.setImage(ImageRepository.getIconImage(SharedImages.Warning));
            m_warnLoadingLabel.setText("Only the owner can change permissions on an item!");
        } else {
            m_warnLoadingIcon.setImage(null);
            m_warnLoadingLabel.setText("");
        }
        // Packed so the label resizes to its new text; the inherit checkbox is packed below for
        // the same reason.
        m_warnLoadingLabel.pack();
        // This is the only place the group button is enabled.
        m_grpPermBtn.setEnabled(true);
        m_ownerName.setText(getOwner());
        m_inheritPermissions.setSelection(isInheritedPermissions());
        if (m_applyRecursivelyButton != null) {
            m_applyRecursivelyButton.setEnabled(m_allowEdit);
        }
        m_inheritPermissions.pack();
        displayPermissions();

        // Runs last so the enabled states use m_permissionsLoaded = true and the refreshed inherit
        // selection.
        updateInputFields();
    }

    @Override
    protected void cancelPressed() {
        super.cancelPressed();
        cancelBackgroundWork();
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        super.createButtonsForButtonBar(parent);
    }

    /**
     * Invoked after the dialog has been cancelled.
     */
    protected abstract void cancelBackgroundWork();

    /**
     * Called once at creation, before permissions are loaded, and again from permissionsFetched();
     * it is expected to set the checkbox selections.
     */
    protected abstract void displayPermissions();

    /**
     * Attached to the group rights button, which becomes clickable only after
     * permissionsFetched().
     */
    protected abstract Listener getGroupPermissionsListener();

    /**
     * Asked at creation and again after loading; its result drives the inherit checkbox and,
     * through it, whether the six checkboxes are editable.
     */
    protected abstract boolean isInheritedPermissions();

    /**
     * Registered on the inherit checkbox for selection events.
     */
    protected abstract Listener getInheritanceChangedListener();

    /**
     * Passed straight to Text.setText, which rejects null, at creation and again after loading.
     */
    protected abstract String getOwner();
}
