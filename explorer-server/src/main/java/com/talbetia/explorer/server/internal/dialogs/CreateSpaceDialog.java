/*
 * Shows a modal form for a new space's visibility, name and description, then creates that space
 * as a child of a REST explorer store. The name field is checked on every edit and once when the
 * button bar is built. Each check sets an inline error message and enables or disables OK to
 * match. On OK the entered values are read before the dialog closes, and creation runs under a
 * busy cursor; its outcome is kept for isSuccess, while getName returns the trimmed name. Failures
 * are logged and shown in an error dialog.
 */
package com.talbetia.explorer.server.internal.dialogs;

import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Space;
import com.talbetia.explorer.server.rest.RestServerExplorerFileStore;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;
import java.util.List;

import org.apache.cxf.common.util.StringUtils;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.core.util.ImageRepository.SharedImages;
import org.knime.workbench.explorer.filesystem.ExplorerFileSystem;
import org.osgi.framework.FrameworkUtil;

/**
 * Simple dialog to create a new space, including name, visibility and description.
 */
public class CreateSpaceDialog extends Dialog {
    /**
     * Logger instance.
     */
    private static final NodeLogger LOGGER = NodeLogger.getLogger(CreateSpaceDialog.class);

    /**
     * Symbolic plugin name, used in status messages.
     */
    private static final String PLUGIN_ID = FrameworkUtil.getBundle(CreateSpaceDialog.class).getSymbolicName();

    /**
     * Initial width in pixels returned by getInitialSize; the dialog is resizable, so the user may
     * change it afterwards.
     */
    private static final int SIZING_WIDTH = 470;

    /**
     * Initial height in pixels, paired with SIZING_WIDTH in getInitialSize.
     */
    private static final int SIZING_HEIGHT = 450;

    /**
     * Parent store: entered names are checked against its children, the new space is created as
     * its child, and its mount ID appears in the header.
     */
    private final RestServerExplorerFileStore m_store;

    /**
     * Only the public radio is kept as a field. The private one is its sibling in the same
     * composite, so SWT lets just one of them be selected, and reading this button alone gives the
     * visibility.
     */
    private Button m_publicUI;

    private Text m_nameUI;

    /**
     * Holds the preset name until OK, then the trimmed entered name that getName returns. Whether
     * the preset is empty also picks the header title and whether OK starts disabled.
     */
    private String m_name;

    private Text m_descriptionUI;

    private CLabel m_errMsgUI;

    /**
     * Stays false unless OK was pressed and createSpace reported success; a cancelled dialog
     * leaves it false.
     */
    private boolean m_success;

    /**
     * @param parentShell the parent shell
     * @param store the store the new space is created in
     * @param name default name or probably empty
     */
    public CreateSpaceDialog(final Shell parentShell, final RestServerExplorerFileStore store, final String name) {
        super(parentShell);
        m_store = store;
        m_name = name;
    }

    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Create Space Dialog");
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        Composite overall = new Composite(parent, SWT.NONE);
        GridData fillBoth = new GridData(GridData.FILL_BOTH);
        overall.setLayoutData(fillBoth);
        overall.setLayout(new GridLayout());

        createHeader(overall);

        Composite composite = new Composite(overall, SWT.NONE);
        composite.setLayoutData(fillBoth);
        GridLayout layout = new GridLayout(1, false);
        layout.verticalSpacing = 10;
        composite.setLayout(layout);

        // public / private
        Composite buttonComp = new Composite(composite, SWT.NONE);
        buttonComp.setLayout(new GridLayout(2, false));
        GridData gridData = new GridData();
        buttonComp.setLayoutData(gridData);
        // Private is selected by default, so a space is private unless the user picks Public.
        Button privateUI = new Button(buttonComp, SWT.RADIO);
        privateUI.setText("Private");
        privateUI.setSelection(true);
        privateUI.setImage(ImageRepository.getImage(SharedImages.HubSpacePrivate));
        m_publicUI = new Button(buttonComp, SWT.RADIO);
        m_publicUI.setText("Public");
        m_publicUI.setImage(ImageRepository.getImage(SharedImages.HubSpacePublic));

        GridLayout smallSpacing = new GridLayout(1, false);
        smallSpacing.verticalSpacing = 3;

        // name
        Composite nameComp = new Composite(composite, SWT.NONE);
        nameComp.setLayout(smallSpacing);
        nameComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        Label nameLabel = new Label(nameComp, SWT.NONE);
        nameLabel.setText("Name*");
        nameLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        m_nameUI = new Text(nameComp, SWT.BORDER);
        m_nameUI.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // SWT fires a modify event on setText, so validateName already runs here, before the
        // button bar exists; this is why setErrorMessage tolerates a missing OK button.
        m_nameUI.setText(m_name);
        m_nameUI.addModifyListener(e -> validateName());
        // Error line under the name field, filled and cleared only through setErrorMessage.
        m_errMsgUI = new CLabel(nameComp, SWT.NONE);
        GridData gd = new GridData(SWT.BEGINNING, SWT.FILL, true, false);
        gd.horizontalSpan = 2;
        m_errMsgUI.setLayoutData(gd);
        m_errMsgUI.setText("");

        // description
        Composite descComp = new Composite(composite, SWT.NONE);
        descComp.setLayout(smallSpacing);
        descComp.setLayoutData(fillBoth);
        Label descLabel = new Label(descComp, SWT.SHADOW_NONE);
        descLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        descLabel.setText("Description");
        // Multi-line wrapping field; its trimmed text becomes the space description on OK.
        m_descriptionUI = new Text(descComp, SWT.V_SCROLL | SWT.BORDER | SWT.WRAP | SWT.MULTI);
        m_descriptionUI.setLayoutData(fillBoth);

        return overall;
    }

    private void createHeader(final Composite parent) {
        Composite header = new Composite(parent, SWT.FILL);
        Color white = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
        header.setBackground(white);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        header.setLayoutData(gridData);
        header.setLayout(new GridLayout(2, false));
        Label title = new Label(header, SWT.NONE);
        title.setBackground(white);
        // A non-empty preset name picks the second title; for example, a preset "data" shows
        // "Create new Space with content".
        title.setText(StringUtils.isEmpty(m_name) ? "Create new Space" : "Create new Space with content");
        FontData[] fd = parent.getFont().getFontData();
        // Copies of the parent font data are made bold and two points larger; for example, 9 pt
        // becomes 11 pt.
        for (FontData f : fd) {
            f.setStyle(SWT.BOLD);
            f.setHeight(f.getHeight() + 2);
        }
        final Font titleFont = new Font(parent.getDisplay(), fd);
        // The font is an OS resource created here, so it is released together with the title
        // label.
        title.addDisposeListener(e -> titleFont.dispose());
        title.setFont(titleFont);
        title.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
        Label icon = new Label(header, SWT.NONE);
        icon.setBackground(white);
        icon.setImage(ImageRepository.getImage(SharedImages.HubSpacePublicBig));
        icon.setLayoutData(new GridData(SWT.END, SWT.BEGINNING, true, true));
        Label txt = new Label(header, SWT.NONE);
        txt.setBackground(white);
        txt.setText(" in \"" + m_store.getMountID() + "\"");
        txt.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
    }

    /**
     * Checks run in order and stop at the first failure: empty after trimming, then the filename
     * rules of ExplorerFileSystem, then whether the store already has a child of that name. For
     * example, "  " trims to empty and gives "Please enter a name". Only when all checks pass is
     * the message cleared, which enables OK.
     */
    private void validateName() {
        String projectName = m_nameUI.getText().trim();
        if (projectName.length() == 0) {
            setErrorMessage("Please enter a name");
            return;
        }
        String validMsg = ExplorerFileSystem.validateFilename(projectName);
        if (validMsg != null) {
            setErrorMessage(validMsg);
            return;
        }
        // Existence is asked of the store through fetchInfo on the would-be child.
        IFileStore newFile = m_store.getChild(projectName);
        if (newFile.fetchInfo().exists()) {
            setErrorMessage("An space with the provided name already exists.");
            return;
        }
        setErrorMessage("");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        createButton(parent, Dialog.OK, IDialogConstants.OK_LABEL, true);
        createButton(parent, Dialog.CANCEL, IDialogConstants.CANCEL_LABEL, false);
        // The initial check runs only once the OK button exists, so a preset name can disable OK
        // right away. An empty preset is not checked, but OK starts disabled until the user
        // types.
        if (!StringUtils.isEmpty(m_name)) {
            validateName();
        } else {
            getButton(Dialog.OK).setEnabled(false);
        }
    }

    /**
     * An empty message means valid: it hides the error icon and enables OK. Any other text shows
     * the icon and disables OK.
     */
    private void setErrorMessage(final String msg) {
        m_errMsgUI.setText(msg);
        m_errMsgUI.setImage(msg.isEmpty() ? null : ImageRepository.getImage(SharedImages.Error));
        // Resizes the label to its new text so that longer messages are not cut off.
        m_errMsgUI.pack();
        // OK is absent during the first validation, which is triggered from createDialogArea.
        if (getButton(Dialog.OK) != null) {
            getButton(Dialog.OK).setEnabled(msg.isEmpty());
        }
    }

    @Override
    protected Point getInitialSize() {
        return new Point(SIZING_WIDTH, SIZING_HEIGHT);
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected void okPressed() {
        // The values are read before super.okPressed, which closes the dialog and disposes these
        // widgets.
        m_name = m_nameUI.getText().trim();
        final boolean isPublic = m_publicUI.getSelection();
        final String description = m_descriptionUI.getText().trim();
        super.okPressed();
        // Creation runs after the dialog has closed, so any error dialog opens on its own rather
        // than over the form.
        m_success = createSpace(m_name, isPublic, description);
    }

    /**
     * Returns true only if the runnable added OK_STATUS. The runnable records a status in the
     * shared list, and an interrupt or invocation failure of busyCursorWhile adds an error status
     * instead. When no OK status is present, the first recorded status is shown in an error dialog
     * and false is returned.
     */
    private boolean createSpace(final String name, final boolean isPublic, final String description) {
        final List<IStatus> result = new LinkedList<IStatus>();
        try {
            // busyCursorWhile shows a busy cursor and may run the runnable off the UI thread, so
            // the outcome is passed back through a list rather than a return value.
            PlatformUI.getWorkbench().getProgressService().busyCursorWhile(new IRunnableWithProgress() {

                @Override
                public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    try {
                        // The child store for the new name comes from m_store, and its full name
                        // is handed to Space.builder. The private flag is the inverse of the
                        // Public radio.
                        RestServerExplorerFileStore newSpace =
                            (RestServerExplorerFileStore)m_store.getChild(name);
                        // create space
                        newSpace.createSpace(null,
                            Space.builder(newSpace.getFullName()).isPrivate(!isPublic).description(description).owner("")
                            .build());
                    result.add(Status.OK_STATUS);
                    } catch (CoreException e) {
                        LOGGER.error("Error while trying to create new space", e);
                        result.add(new Status(IStatus.ERROR, PLUGIN_ID, "error: " + e.getMessage(), e));
                    }
                }
            });
        } catch (InterruptedException e) {
            LOGGER.debug("Create space failed: interrupted, " + e.getMessage(), e);
            result.add(new Status(IStatus.ERROR, PLUGIN_ID, "interrupted: " + e.getMessage(), e));
        } catch (InvocationTargetException e) {
            LOGGER.debug("Invocation exception, " + e.getMessage(), e);
            result.add(new Status(IStatus.ERROR, PLUGIN_ID, "invocation error: " + e.getMessage(), e));
        }
        // The OK status marks success; otherwise the first recorded error status is the one shown.
        if (!result.contains(Status.OK_STATUS)) {
            ErrorDialog.openError(Display.getDefault().getActiveShell(), "Create space item",
                "Some problems occurred during the operation.", result.get(0));
            return false;
        }
        return true;
    }

    /**
     * @return the name
     */
    public String getName() {
        // Returns the preset name until OK, then the trimmed name the user entered.
        return m_name;
    }

    /**
     * @return the success
     */
    public boolean isSuccess() {
        // True only after OK and a successful creation.
        return m_success;
    }
}
