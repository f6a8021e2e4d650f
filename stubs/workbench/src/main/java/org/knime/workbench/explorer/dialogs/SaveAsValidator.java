// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.dialogs;

import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.ExplorerFileSystem;

/**
 * Accepts a writable workflow group as target of a "save as", with a valid name in the dialog's name field.
 * Whether the target item exists is left to the caller (it may ask to overwrite).
 */
public class SaveAsValidator implements Validator {

    private final SpaceResourceSelectionDialog m_dialog;

    private final String m_defaultName;

    /**
     * @param dialog the dialog whose name field holds the new name
     * @param defaultName the name used when the name field is empty, may be null
     */
    public SaveAsValidator(final SpaceResourceSelectionDialog dialog, final String defaultName) {
        m_dialog = dialog;
        m_defaultName = defaultName;
    }

    /** {@inheritDoc} */
    @Override
    public String validateSelectionValue(final AbstractExplorerFileStore selection, final String currentName) {
        if ((selection == null) || !AbstractExplorerFileStore.isWorkflowGroup(selection)) {
            return "Please select a workflow group.";
        }
        if (!selection.fetchInfo().isModifiable()) {
            return "You have no write permissions for the selected workflow group.";
        }
        String name = (currentName != null) ? currentName : m_dialog.getNameFieldValue();
        if (((name == null) || name.isEmpty()) && (m_defaultName != null)) {
            name = m_defaultName;
        }
        return ExplorerFileSystem.validateFilename(name);
    }
}
