// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.dialogs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.ContentDelegator;
import org.knime.workbench.explorer.view.ContentObject;
import org.knime.workbench.explorer.view.dnd.DragAndDropUtils;

/**
 * A dialog that shows the explorer tree of some mount points and lets the user select an item (and, if enabled,
 * enter a name). A {@link Validator} decides whether the selection may be confirmed.
 */
public class SpaceResourceSelectionDialog extends Dialog {

    private final String[] m_mountIDs;

    private final ContentObject m_initialSelection;

    private String m_title = "Select";

    private String m_header;

    private String m_description;

    private Validator m_validator;

    private boolean m_nameFieldEnabled;

    private String m_nameValue = "";

    private AbstractExplorerFileStore m_selection;

    private TreeViewer m_tree;

    private Label m_headerUI;

    private Label m_descriptionUI;

    private Text m_nameUI;

    private Label m_errorUI;

    /**
     * @param parentShell the shell
     * @param mountIDs the mount points to show
     * @param initialSelection the element selected at first, may be null
     */
    public SpaceResourceSelectionDialog(final Shell parentShell, final String[] mountIDs,
        final ContentObject initialSelection) {
        super(parentShell);
        m_mountIDs = (mountIDs == null) ? new String[0] : mountIDs.clone();
        m_initialSelection = initialSelection;
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    /** @param title the title of the dialog window */
    public void setTitle(final String title) {
        m_title = title;
        if (getShell() != null) {
            getShell().setText(title);
        }
    }

    /** @param header the bold text above the tree */
    public void setHeader(final String header) {
        m_header = header;
        if ((m_headerUI != null) && !m_headerUI.isDisposed()) {
            m_headerUI.setText(header);
        }
    }

    /** @param description the text above the tree */
    public void setDescription(final String description) {
        m_description = description;
        if ((m_descriptionUI != null) && !m_descriptionUI.isDisposed()) {
            m_descriptionUI.setText(description);
        }
    }

    /** @param validator decides whether the selection may be confirmed */
    public void setValidator(final Validator validator) {
        m_validator = validator;
    }

    /** @param enabled true to let the user enter a name */
    public void setNameFieldEnabled(final boolean enabled) {
        m_nameFieldEnabled = enabled;
        if ((m_nameUI != null) && !m_nameUI.isDisposed()) {
            m_nameUI.setEnabled(enabled);
        }
    }

    /** @param name the name shown at first in the name field */
    public void setNameFieldDefaultValue(final String name) {
        m_nameValue = (name == null) ? "" : name;
        if ((m_nameUI != null) && !m_nameUI.isDisposed()) {
            m_nameUI.setText(m_nameValue);
        }
    }

    /** @return the name in the name field */
    public String getNameFieldValue() {
        if ((m_nameUI != null) && !m_nameUI.isDisposed()) {
            return m_nameUI.getText().trim();
        }
        return m_nameValue;
    }

    /** @return the selected item, null if nothing was selected or the dialog was cancelled */
    public AbstractExplorerFileStore getSelection() {
        return m_selection;
    }

    /** {@inheritDoc} */
    @Override
    protected void configureShell(final Shell shell) {
        super.configureShell(shell);
        shell.setText(m_title);
    }

    /** {@inheritDoc} */
    @Override
    protected Control createDialogArea(final Composite parent) {
        Composite c = (Composite)super.createDialogArea(parent);
        c.setLayout(new GridLayout(2, false));
        m_headerUI = new Label(c, SWT.WRAP);
        m_headerUI.setFont(JFaceResources.getBannerFont());
        m_headerUI.setText((m_header == null) ? "" : m_header);
        m_headerUI.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        m_descriptionUI = new Label(c, SWT.WRAP);
        m_descriptionUI.setText((m_description == null) ? "" : m_description);
        m_descriptionUI.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        m_tree = new TreeViewer(c, SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        gd.heightHint = 300;
        gd.widthHint = 400;
        m_tree.getControl().setLayoutData(gd);
        ContentDelegator delegator = new ContentDelegator() {
            @Override
            public Object[] getElements(final Object input) {
                List<Object> result = new ArrayList<>();
                for (String id : m_mountIDs) {
                    AbstractContentProvider p = ExplorerMountTable.getMountedContent().get(id);
                    if (p != null) {
                        result.add(p);
                    }
                }
                return result.toArray();
            }
        };
        m_tree.setContentProvider(delegator);
        m_tree.setLabelProvider(delegator);
        m_tree.setInput(m_mountIDs);

        Label nameLabel = new Label(c, SWT.NONE);
        nameLabel.setText("Name:");
        m_nameUI = new Text(c, SWT.BORDER);
        m_nameUI.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        m_nameUI.setText(m_nameValue);
        m_nameUI.setEnabled(m_nameFieldEnabled);
        m_errorUI = new Label(c, SWT.WRAP);
        m_errorUI.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        if (m_initialSelection != null) {
            m_tree.setSelection(new StructuredSelection(m_initialSelection), true);
        }
        m_tree.addSelectionChangedListener(e -> validate());
        m_nameUI.addModifyListener(e -> validate());
        return c;
    }

    /** {@inheritDoc} */
    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        super.createButtonsForButtonBar(parent);
        validate();
    }

    private AbstractExplorerFileStore currentSelection() {
        return DragAndDropUtils.getFileStore(((IStructuredSelection)m_tree.getSelection()).getFirstElement());
    }

    private void validate() {
        AbstractExplorerFileStore sel = currentSelection();
        String err;
        if (m_validator != null) {
            err = m_validator.validateSelectionValue(sel, getNameFieldValue());
        } else {
            err = (sel == null) ? "Please select an item." : null;
        }
        if ((m_errorUI != null) && !m_errorUI.isDisposed()) {
            m_errorUI.setText((err == null) ? "" : err);
            m_errorUI.getParent().layout(true);
        }
        Button ok = getButton(IDialogConstants.OK_ID);
        if (ok != null) {
            ok.setEnabled((err == null) && (sel != null));
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void okPressed() {
        m_selection = currentSelection();
        m_nameValue = getNameFieldValue();
        super.okPressed();
    }
}
