// The host example: stand-in for the host workbench's "new mount point" dialog; not the host's code.
package com.talbetia.host;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.AbstractContentProviderFactory;
import org.knime.workbench.explorer.view.AbstractContentProviderFactory.AdditionalInformationPanel;
import org.knime.workbench.explorer.view.preferences.MountSettings;

/**
 * Asks for a mount type and a mount ID, shows the type's additional-information panel and mounts the provider the
 * panel (or, for a type without a panel, the factory) creates.
 */
final class NewMountDialog extends TitleAreaDialog {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(NewMountDialog.class);

    private final List<AbstractContentProviderFactory> m_factories = new ArrayList<>();

    private Combo m_typeCombo;

    private Label m_mountIDLabel;

    private Text m_mountID;

    private Composite m_panelArea;

    private AdditionalInformationPanel m_panel;

    /**
     * @param parent the parent shell
     */
    NewMountDialog(final Shell parent) {
        super(parent);
        setShellStyle(getShellStyle() | SWT.RESIZE);
        for (AbstractContentProviderFactory f : ExplorerMountTable.getContentProviderFactories().values()) {
            if (f.multipleInstances() || !ExplorerMountTable.isMounted(f.getID())) {
                m_factories.add(f);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected Control createDialogArea(final Composite parent) {
        Composite area = (Composite)super.createDialogArea(parent);
        setTitle("New mount point");
        Composite top = new Composite(area, SWT.NONE);
        top.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        top.setLayout(new GridLayout(2, false));
        new Label(top, SWT.NONE).setText("Mount type:");
        m_typeCombo = new Combo(top, SWT.READ_ONLY);
        m_typeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        for (AbstractContentProviderFactory f : m_factories) {
            m_typeCombo.add(f.toString());
        }
        m_mountIDLabel = new Label(top, SWT.NONE);
        m_mountID = new Text(top, SWT.BORDER);
        m_mountID.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        m_mountID.addModifyListener(e -> validate());
        m_panelArea = new Composite(area, SWT.NONE);
        m_panelArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        m_panelArea.setLayout(new GridLayout(1, false));
        m_typeCombo.addListener(SWT.Selection, e -> typeSelected());
        return area;
    }

    /** {@inheritDoc} */
    @Override
    protected Control createContents(final Composite parent) {
        Control c = super.createContents(parent);
        if (!m_factories.isEmpty()) {
            m_typeCombo.select(0);
            typeSelected();
        }
        return c;
    }

    private AbstractContentProviderFactory selectedFactory() {
        int i = m_typeCombo.getSelectionIndex();
        return (i < 0) ? null : m_factories.get(i);
    }

    private void typeSelected() {
        if (m_panel != null) {
            m_panel.cancelBackgroundWork();
            m_panel = null;
        }
        for (Control c : m_panelArea.getChildren()) {
            c.dispose();
        }
        AbstractContentProviderFactory f = selectedFactory();
        // a panel may change the label
        m_mountIDLabel.setText("Mount ID:");
        String defaultID = f.getDefaultMountID();
        m_mountID.setText((defaultID == null) ? "" : defaultID);
        m_mountID.setEditable(!f.isMountIdStatic());
        if (f.isAdditionalInformationNeeded()) {
            m_panel = f.createAdditionalInformationPanel(m_panelArea, m_mountID);
        }
        if (m_panel != null) {
            m_panel.createPanel(null);
            m_panel.addValidationListener(this::validate);
        }
        m_panelArea.layout(true, true);
        getShell().pack();
        validate();
    }

    private void validate() {
        if ((getButton(IDialogConstants.OK_ID) == null) || (m_typeCombo.getSelectionIndex() < 0)) {
            return;
        }
        String id = m_mountID.getText().trim();
        String error = null;
        if (id.isEmpty()) {
            error = "Enter a mount ID.";
        } else if (ExplorerMountTable.getMountPoint(id) != null) {
            error = "The mount ID " + id + " is in use.";
        } else if (m_panel != null) {
            error = m_panel.validate();
            // an empty message is no error
            error = ((error == null) || error.isEmpty()) ? null : error;
        }
        String loading = (m_panel == null) ? null : m_panel.getLoadMessage();
        setErrorMessage(error);
        setMessage(loading);
        getButton(IDialogConstants.OK_ID).setEnabled(error == null);
    }

    /** {@inheritDoc} */
    @Override
    protected void okPressed() {
        AbstractContentProviderFactory f = selectedFactory();
        String id = m_mountID.getText().trim();
        try {
            if ((m_panel != null) && !m_panel.waitForBackgroundWork()) {
                return;
            }
            AbstractContentProvider provider =
                (m_panel != null) ? m_panel.createContentProvider() : f.createContentProvider(id);
            if (provider == null) {
                // the mount type told the user why (or the user cancelled)
                return;
            }
            // saved into the explorer's mount settings (which the plug-in reads and rewrites), which mounts it
            List<MountSettings> mounts = new ArrayList<>();
            ExplorerMountTable.getMountedContent().values().forEach(p -> mounts.add(new MountSettings(p)));
            mounts.add(new MountSettings(provider));
            MountSettings.saveMountSettings(mounts);
        } catch (RuntimeException e) {
            LOGGER.error("Mounting " + id + " failed: " + e.getMessage(), e);
            MessageDialog.openError(getShell(), "New mount point", "Mounting " + id + " failed:\n" + e.getMessage());
            return;
        }
        super.okPressed();
    }

    /** {@inheritDoc} */
    @Override
    protected void cancelPressed() {
        if (m_panel != null) {
            m_panel.cancelBackgroundWork();
        }
        super.cancelPressed();
    }
}
