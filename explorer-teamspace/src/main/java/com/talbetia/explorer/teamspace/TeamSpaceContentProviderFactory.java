/*
 * Creates TeamSpace content providers from one of three sources: a folder picked in a directory
 * dialog, a saved root path string, or a given File. It also supplies a settings panel for adding
 * a mount point. The panel checks that the entered path is an existing directory. When the entry
 * is valid on focus loss, or after browsing, it fills the mount ID field with a default read from
 * a .mountID file in that directory, or else the folder name. When the panel creates a provider
 * and no .mountID file exists, the user is asked whether to write the current mount ID there.
 */
package com.talbetia.explorer.teamspace;

import com.talbetia.explorer.sharedspace.AbstractSharedSpaceContentProviderFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.AbstractContentProviderFactory;

/**
 * A factory to create {@link TeamSpaceContentProvider} objects.
 *
 */
public class TeamSpaceContentProviderFactory extends AbstractSharedSpaceContentProviderFactory {

    /**
     * Additional information panel for the team space content provider factory.
     *
     */
    private class TeamSpaceAdditionalInformationPanel extends
            AbstractContentProviderFactory.AdditionalInformationPanel {

        /**
         * The field is set in createPanel, and validate and createContentProvider read it
         * afterwards.
         */
        private Text m_directoryInput;
        /**
         * The factory is kept so the panel can reach the private default mount ID lookup.
         */
        private TeamSpaceContentProviderFactory m_factory;

        /*
         * Create a new team space additional information panel.
         */
        TeamSpaceAdditionalInformationPanel(final TeamSpaceContentProviderFactory factory,
            final Composite parent, final Text mountIDInput) {
            super(parent, mountIDInput);
            m_factory = factory;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void createPanel(final String content) {
            Label label = new Label(getParent(), SWT.NONE);
            label.setText("Please enter the TeamSpace location");

            Composite comp = new Composite(getParent(), SWT.SINGLE | SWT.BORDER);
            comp.setLayout(new GridLayout(2, false));
            comp.setLayoutData(new GridData(GridData.FILL_BOTH));

            m_directoryInput = new Text(comp, SWT.SINGLE | SWT.BORDER);
            GridData gd = new GridData(GridData.FILL_BOTH);
            gd.grabExcessHorizontalSpace = true;
            gd.horizontalAlignment = SWT.FILL;
            m_directoryInput.setLayoutData(gd);
            m_directoryInput.addModifyListener(new ModifyListener() {

                @Override
                public void modifyText(final ModifyEvent e) {
                    // Each text change triggers revalidation through the listeners.
                    notifyValidationListeners();
                }
            });
            m_directoryInput.addFocusListener(new FocusAdapter() {

                @Override
                public void focusLost(final FocusEvent e) {
                    // The mount ID is rewritten only for a valid directory, so a partly typed path
                    // never overwrites it.
                    if (validate() == null) {
                        setMountIDValue(m_factory.getDefaultMountID(m_directoryInput.getText()));
                    }
                }
            });
            // Prefills the path from existing content; a null content leaves the field empty.
            if (content != null) {
                m_directoryInput.setText(content);
            }
            Button button = new Button(comp, SWT.NONE);
            button.setText("...");
            button.addSelectionListener(new SelectionListener() {

                @Override
                public void widgetSelected(final SelectionEvent e) {
                    DirectoryDialog dlg = new DirectoryDialog(Display.getCurrent().getActiveShell());
                    dlg.setFilterPath(m_directoryInput.getText());
                    String path = dlg.open();
                    // A null result means the dialog was cancelled, and both the path and the
                    // mount ID stay unchanged.
                    if (path == null) {
                        return;
                    }
                    m_directoryInput.setText(path);
                    // The browsed path sets the mount ID directly, without going through validate.
                    setMountIDValue(m_factory.getDefaultMountID(path));
                }

                @Override
                public void widgetDefaultSelected(final SelectionEvent e) {
                }
            });

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public AbstractContentProvider createContentProvider() {
            String path = m_directoryInput.getText();
            // The default mount ID file sits inside the chosen TeamSpace directory.
            File mountFile = new File(path, ".mountID");
            // The user is asked only when the file is missing; an existing file is left unchanged
            // even if its ID differs from the one entered.
            if (!mountFile.exists()) {
                String message =
                    "A default mount ID has not been set for the location: " + path
                        + " Would you like to set " + getMountIDValue() + " as default?";
                if (MessageDialog.openQuestion(m_directoryInput.getShell(),
                    "No default mount ID set.", message)) {
                    try {
                        mountFile.createNewFile();
                        BufferedWriter writer =
                            new BufferedWriter(new FileWriter(mountFile));
                        // The ID is written without a line break, and getDefaultMountID reads it
                        // back as the first line.
                        writer.write(getMountIDValue());
                        writer.flush();
                        writer.close();
                        String successMsg =
                            getMountIDValue()
                                + " has been set as the default mount id for the location " + path;
                        MessageDialog.openInformation(m_directoryInput.getShell(),
                            "New default mount ID", successMsg);
                    } catch (IOException e) {
                        // A write failure only shows a warning; the provider is still created
                        // below.
                        MessageDialog.openWarning(m_directoryInput.getShell(),
                            "Error writing file", "The default mount ID could not be set: "
                                + e.getMessage());
                    }
                }
            }
            // The provider is created whether or not the user agreed to write the file.
            return new TeamSpaceContentProvider(m_factory, getMountIDValue(), new File(path));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String validate() {
            // Once the input is disposed, validation reports no problem.
            if (!m_directoryInput.isDisposed()) {
                String path = m_directoryInput.getText();
                // An empty path gets its own message, checked before the directory test.
                if (path.isEmpty()) {
                    return "Please enter the TeamSpace location.";
                }
                if (!new File(path).isDirectory()) {
                    return "The entered TeamSpace location does not exist or is not a directory.";
                }
            }
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getID() {
        return "com.talbetia.userspace.sharedspace";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "KNIME TeamSpace";
    }

    /** {@inheritDoc} */
    @Override
    public boolean multipleInstances() {
        // Allowing several instances lets more than one TeamSpace directory be mounted at once.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TeamSpaceContentProvider createContentProvider(final String mountID) {
        // A cancelled dialog returns null, and no provider is created.
        String selected = new DirectoryDialog(Display.getCurrent().getActiveShell()).open();
        if (selected == null) {
            return null;
        }
        return new TeamSpaceContentProvider(this, mountID, new File(selected));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TeamSpaceContentProvider createContentProvider(final String id, final String content) {
        // The content is the root path string that the provider's saveState produced.
        return new TeamSpaceContentProvider(this, id, content);
    }

    /**
     * Create a new TeamspaceContentProvider with the given root file.
     *
     * @param mountID id of the mount point
     * @param rootDir the root directory of the team space
     * @return a new team space content provider
     */
    public TeamSpaceContentProvider createContentProvider(final String mountID, final File rootDir) {
        return new TeamSpaceContentProvider(this, mountID, rootDir);
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public boolean isAdditionalInformationNeeded() {
        // Returning true makes the caller show the panel for entering the location.
        return true;
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public AdditionalInformationPanel createAdditionalInformationPanel(final Composite parent,
        final Text mountIDInput) {
        // The panel receives this factory so it can look up default mount IDs.
        return new TeamSpaceAdditionalInformationPanel(this, parent, mountIDInput);
    }

    /*
     * Reads the default mount ID from the .mountID file in the given directory,
     * falling back to the directory name.
     */
    private String getDefaultMountID(final String path) {
        // The file is looked up inside the given directory, which is also the folder whose name
        // serves as the fallback.
        File mountFile = new File(path, ".mountID");
        if (mountFile.exists()) {
            try {
                // Only the first line of the file is used as the mount ID.
                BufferedReader reader = new BufferedReader(new FileReader(mountFile));
                String mountID = reader.readLine();
                reader.close();
                return mountID;
            } catch (Exception e) {
                // Just try to get the directory name.
            }
        }
        // Any read failure falls through to here as well. The parent of the .mountID file is the
        // given directory itself, so "/data/teams" yields "teams".
        File folder = mountFile.getParentFile();
        if (folder != null) {
            return folder.getName();
        } else {
            return null;
        }
    }
}
