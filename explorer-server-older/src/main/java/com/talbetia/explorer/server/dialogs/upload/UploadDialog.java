package com.talbetia.explorer.server.dialogs.upload;

import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.client.repositoryview.util.TreeSelectionControl;
import com.talbetia.enterprise.client.repositoryview.util.TreeSelectionControl.TreeSelectionChangeListener;
import com.talbetia.enterprise.client.repositoryview.views.WorkflowPermissionsDialog;
import com.talbetia.explorer.server.ServerExplorerFileStore;

import java.util.Collection;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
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
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.MountPoint;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.LocalExplorerFileStore;
import org.knime.workbench.explorer.view.ContentDelegator;
import org.knime.workbench.explorer.view.ContentObject;
import org.knime.workbench.explorer.view.dnd.DragAndDropUtils;

/**
 * Dialog that lets the user select a local workflow to be uploaded
 * into a given destination on the server.
 *
 */
public class UploadDialog extends Dialog {

    /**
     * Never null after construction; the constructor rejects a null destination, so the null
     * branch in validate() cannot fire for instances built here.
     */
    private ServerExplorerFileStore m_destination;

    /**
     * Null until the user picks a local file store in the tree; validate() disables OK while it
     * stays null.
     */
    private LocalExplorerFileStore m_source;

    /**
     * Stays null unless the permissions dialog was confirmed with OK; cancelling that dialog
     * leaves any earlier choice in place.
     */
    private WorkflowPermission m_destPermission;

    private Label m_errMsg;

    /**
     * Only mount points whose IDs are in this collection appear as roots in the source tree;
     * unknown IDs are skipped.
     */
    private final Collection<String> m_sourceMountIDs;

    /**
     * Creates a dialog that prompts the user for a local workflow that
     * should be uploaded. This dialog must receive a valid directory
     * on the server (specified by the <code>destination</code>).
     *
     * @param shell shell to associate the dialog to
     * @param destination server side destination to upload a workflow later to
     * @param allowedSources the MountIDs as source for the upload
     */
    public UploadDialog(final Shell shell,
            final ServerExplorerFileStore destination, final Collection<String> allowedSources) {
        super(shell);
        if (destination == null) {
            throw new NullPointerException(
                "Remote upload destination can't be null");
        }
        m_destination = destination;
        // Because the source starts as null, the header and source panel always show the "select"
        // wording rather than "confirm".
        m_source = null;
        m_sourceMountIDs = allowedSources;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Upload Workflow to Server Repository");
    }

    /**
     * The destination passed to the constructor; the dialog never changes it.
     */
    public ServerExplorerFileStore getRemoteDestination() {
        return m_destination;
    }

    /**
     * @return the selected source
     */
    public LocalExplorerFileStore getLocalSource() {
        return m_source;
    }

    /**
     * @return the destination permissions you want to set. If cancel was
     *  pressed null is returned.
     */
    public WorkflowPermission getDestinationPermissions() {
        return m_destPermission;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Control createDialogArea(final Composite parent) {
        Composite overall = new Composite(parent, SWT.NONE);
        GridData fillBoth = new GridData(GridData.FILL_BOTH);
        overall.setLayoutData(fillBoth);
        overall.setLayout(new GridLayout(1, true));

        // Reads m_source before the tree exists, so the header wording reflects only a source set
        // before the dialog area was built.
        createHeader(overall, m_source != null);
        createTargetPanel(overall);
        createSourceSelectionPanel(overall);
        createError(overall);

        return overall;
    }

    /**
     * Opens a dialog to change permissions.
     */
    private void openPermissionDialog() {
        // The dialog opens with editing enabled; the admin flag comes from the destination, not
        // the source.
        WorkflowPermissionsDialog wpd = new WorkflowPermissionsDialog(
                getParentShell(),
                m_destination.getFullName(),
                m_destination.getUser(),
                true, false, m_destination.isAdmin());
        if (wpd.open() == OK) {
            m_destPermission = wpd.getWorkflowPermission();
        }
    }

    /**
     * Creates the dialog header.
     *
     * @param parent the parent element
     * @param confirm if to show "Please confirm" or "Please select..." text.
     */
    protected void createHeader(final Composite parent, final boolean confirm) {
        Composite header = new Composite(parent, SWT.FILL);
        Color white = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
        header.setBackground(white);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        header.setLayoutData(gridData);

        // set up the general layout
        header.setLayout(new GridLayout(2, false));

        // headline exec job
        Label exec = new Label(header, SWT.NONE);
        exec.setBackground(white);
        exec.setText("Upload Workflow to Server Repository");
        // getFontData returns copies, so making them bold and 2 points larger leaves the parent's
        // font as it was.
        FontData[] fontData = parent.getFont().getFontData();
        for (FontData f : fontData) {
            // set to bold
            f.setStyle(SWT.BOLD);
            // increase the font size
            f.setHeight(f.getHeight() + 2);
        }
        // This Font is created here and never disposed by this class.
        exec.setFont(new Font(parent.getDisplay(), fontData));
        exec.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

        // upload icon
        Label execIcon = new Label(header, SWT.NONE);
        execIcon.setBackground(white);
        execIcon.setImage(ImageRepository
                .getImage(SharedImages.ServerDialogWorkflowUpload));
        execIcon.setLayoutData(new GridData(SWT.END,
                SWT.BEGINNING, true, true));

        // description text
        Label txt = new Label(header, SWT.NONE);
        txt.setBackground(white);
        if (confirm) {
            txt.setText("Please confirm upload destination and source workflow");
        } else {
            txt.setText(
                    "Please select the workflow that is uploaded from a local source:");
        }
        txt.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
    }


    /**
     * Shows the target path panel.
     *
     * @param parent the parent element
     */
    protected void createTargetPanel(final Composite parent) {
        // create a border group
        Group border = new Group(parent, SWT.SHADOW_IN);
        border.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
            false, false));
        border.setLayout(new GridLayout(1, true));
        border.setText("Remote destination:");

        Composite txtPanel = new Composite(border, SWT.NONE);
        txtPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        txtPanel.setLayout(new GridLayout(2, false));

        Label label = new Label(txtPanel, SWT.NONE);
        label.setText("Remote destination: ");

        Text destText = new Text(txtPanel, SWT.BORDER | SWT.SINGLE);
        destText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Read-only display: the destination is fixed by the caller and cannot be edited in this
        // dialog.
        destText.setText(m_destination.getMountIDWithFullPath());
        destText.setEnabled(false);

        Button permissionsButton = new Button(border, SWT.PUSH);
        permissionsButton.setText("Permissions...");
        permissionsButton.setToolTipText(
                "Adjust access rights of uploaded workflow");
        permissionsButton.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(final Event event) {
                openPermissionDialog();
            }
        });
        GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
        permissionsButton.setLayoutData(gridData);
    }

    protected void createError(final Composite parent) {
        // a label to display text messages
        m_errMsg = new Label(parent, SWT.LEFT);
        m_errMsg.setLayoutData(new GridData(GridData.FILL_BOTH));
        m_errMsg.setText("");
        m_errMsg.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_RED));
    }

    /**
     * Shows the source selection panel.
     * @param parent the parent of the upcoming panel.
     * @return the source selection panel.
     */
    private Control createSourceSelectionPanel(final Composite parent) {
        // create a border group
        Group border = new Group(parent, SWT.SHADOW_IN);
        border.setLayoutData(new GridData(GridData.FILL_BOTH));
        border.setLayout(new GridLayout(1, true));
        border.setText("Local source workflow:");

        Label txt = new Label(border, SWT.NONE);
        if (m_source != null) {
            txt.setText("Confirm source workflow to upload:");
        } else {
            txt.setText("Select source workflow to upload:");
        }
        txt.setLayoutData(new GridData(SWT.FILL,
                SWT.FILL, false, false));

        TreeSelectionControl tree = new TreeSelectionControl();
        tree.setChangeListener(new TreeSelectionChangeListener() {
            @Override
            public void treeSelectionChanged(final Object newSelection,
                    final boolean valid) {
                // only local file stores are taken as source; the
                // validation checks that it is a workflow
                AbstractExplorerFileStore sel =
                        DragAndDropUtils.getFileStore(newSelection);

                // Selections that are not local file stores, such as server items or mount roots,
                // are ignored and leave the previous source and error state as they were.
                if (sel instanceof LocalExplorerFileStore) {
                    m_source = (LocalExplorerFileStore)sel;
                    // Validation runs on every accepted selection change, so the OK button tracks
                    // the current choice.
                    validate();
                }
            }
        });

        // set the content and label provider
        ContentDelegator treeInput = new ContentDelegator();

        // Add roots from allowed mountpoints.
        for (final String id : m_sourceMountIDs) {
            MountPoint mp = ExplorerMountTable.getMountPoint(id);
            // getMountPoint can return null for an ID that is not mounted; such IDs are left out
            // instead of failing.
            if (mp != null) {
                treeInput.addMountPoint(mp);
            }
        }
        tree.setContentProvider(treeInput);
        tree.setLabelProvider(treeInput);
        tree.setInput(treeInput);

        // set the initial selection in th tree
        if (m_source != null) {
            // Only takes effect when a source was set before the tree was built.
            tree.setInitialSelection(new StructuredSelection(
                    ContentObject.forFile(m_source)));
        }
        // ...and go!
        return tree.createTreeControl(border);
    }

    /**
     * Switches the dialog on with an error message or switches it off.
     */
    private void validate() {
        // Fallback message, used if an exception with no message is thrown before errMsg is
        // reassigned.
        String errMsg = "unknown error";
        try {
            if (m_source != null) {
                if (!AbstractExplorerFileStore.isWorkflow(m_source)) {
                    errMsg = "Only workflows can be uploaded";
                } else if (m_destination == null) {
                    errMsg = "Please select the destination of"
                            + " the uploaded workflow.";
                } else if (!ServerExplorerFileStore
                        .isValidPath(m_destination.getFullName())) {
                    errMsg = "Entered destination path contains invalid"
                            + " characters (invalid are *?#:\"<>|)";
                } else {
                    // A null message is the only path that enables OK.
                    errMsg = null;
                }
            } else {
                errMsg = "Please select a local workflow to upload";
            }

        } catch (Throwable t) {
            if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                errMsg = t.getMessage();
            }
        } finally {
            // Runs on every path, so the OK button state and the error label always agree.
            if (errMsg != null && !errMsg.isEmpty()) {
                m_errMsg.setText(errMsg);
                // getButton returns the OK button only after the button bar exists, which is why
                // validate() is first called from createButtonsForButtonBar.
                getButton(IDialogConstants.OK_ID).setEnabled(false);
            } else {
                m_errMsg.setText("");
                getButton(IDialogConstants.OK_ID).setEnabled(true);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        super.createButtonsForButtonBar(parent);
        // Must run after super has created the buttons; at this point no source is chosen yet, so
        // OK starts disabled.
        validate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isResizable() {
        return true;
    }

}
