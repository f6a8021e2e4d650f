// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.view;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.core.util.ImageRepository.SharedImages;

/**
 * A mount type: creates the content providers of the mount points of its kind, new ones (asking the user) and
 * restored ones (from a saved state).
 */
public abstract class AbstractContentProviderFactory {

    /**
     * A panel in the "new mount point" dialog that asks for what a mount type needs besides the mount ID.
     */
    public abstract static class AdditionalInformationPanel {

        private final Composite m_parent;

        private final Text m_mountIDInput;

        private final List<Runnable> m_validationListeners = new CopyOnWriteArrayList<>();

        /**
         * @param parent the composite the panel builds its controls into
         * @param mountIDInput the dialog's mount ID field
         */
        protected AdditionalInformationPanel(final Composite parent, final Text mountIDInput) {
            m_parent = parent;
            m_mountIDInput = mountIDInput;
        }

        /** @return the composite the panel builds its controls into */
        public Composite getParent() {
            return m_parent;
        }

        /**
         * Builds the controls.
         *
         * @param content the saved state of the mount point being edited, or null for a new one
         */
        public abstract void createPanel(String content);

        /** @return the provider for the entered information */
        public abstract AbstractContentProvider createContentProvider();

        /** @return an error message, or null or an empty string if the entered information is complete */
        public abstract String validate();

        /** @return a message while information is being loaded in the background, otherwise null */
        public String getLoadMessage() {
            return null;
        }

        /** Stops work running in the background. */
        public void cancelBackgroundWork() {
            // no background work
        }

        /** @return false if waiting for the background work was interrupted */
        public boolean waitForBackgroundWork() {
            return true;
        }

        /** @return the mount ID entered in the dialog */
        public String getMountIDValue() {
            return ((m_mountIDInput == null) || m_mountIDInput.isDisposed()) ? null : m_mountIDInput.getText().trim();
        }

        /** @return the mount ID currently in the dialog's field */
        public String getCurrentMountID() {
            return getMountIDValue();
        }

        /** @param mountID the mount ID to put into the dialog's field */
        public void setMountIDValue(final String mountID) {
            if ((m_mountIDInput != null) && !m_mountIDInput.isDisposed()) {
                m_mountIDInput.setText((mountID == null) ? "" : mountID);
            }
        }

        /** @param label the text of the label in front of the dialog's mount ID field */
        public void setMountIDLabel(final String label) {
            if ((m_mountIDInput == null) || m_mountIDInput.isDisposed()) {
                return;
            }
            Control previous = null;
            for (Control c : m_mountIDInput.getParent().getChildren()) {
                if (c == m_mountIDInput) {
                    if (previous instanceof Label) {
                        ((Label)previous).setText(label);
                        m_mountIDInput.getParent().layout(true);
                    }
                    return;
                }
                previous = c;
            }
        }

        /** @param listener runs whenever the entered information changed and must be validated again */
        public void addValidationListener(final Runnable listener) {
            m_validationListeners.add(listener);
        }

        /** Tells the dialog that the entered information changed. */
        protected void notifyValidationListeners() {
            for (Runnable r : m_validationListeners) {
                r.run();
            }
        }
    }

    /** @return the ID of the mount type; saved mount points refer to it */
    public abstract String getID();

    /** @return true if the type may be mounted more than once */
    public abstract boolean multipleInstances();

    /**
     * Creates a new mount point, asking the user for what is needed.
     *
     * @param mountID the mount ID
     * @return the provider or null if the user cancelled
     */
    public abstract AbstractContentProvider createContentProvider(String mountID);

    /**
     * Restores a mount point.
     *
     * @param mountID the mount ID
     * @param content the state the provider's {@link AbstractContentProvider#saveState()} returned
     * @return the provider
     */
    public abstract AbstractContentProvider createContentProvider(String mountID, String content);

    /** @return the icon of the mount type */
    public Image getImage() {
        return ImageRepository.getIconImage(SharedImages.Folder);
    }

    /** @return the mount ID proposed for a new mount point, or null */
    public String getDefaultMountID() {
        return null;
    }

    /** @return true if the "new mount point" dialog shows the panel of {@link #createAdditionalInformationPanel} */
    public boolean isAdditionalInformationNeeded() {
        return false;
    }

    /**
     * @param parent the composite the panel builds its controls into
     * @param mountIDInput the dialog's mount ID field
     * @return the panel, or null if the type needs no more information
     */
    public AdditionalInformationPanel createAdditionalInformationPanel(final Composite parent,
        final Text mountIDInput) {
        return null;
    }

    /** @return true if the user may edit mount points of this type */
    public boolean isMountpointEditable() {
        return true;
    }

    /** @return true if the mount ID of this type cannot be changed */
    public boolean isMountIdStatic() {
        return false;
    }
}
