// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.dialogs;

import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;

/**
 * Checks the selection (and the entered name) of a {@link SpaceResourceSelectionDialog}.
 */
public interface Validator {

    /**
     * @param selection the selected item, may be null
     * @param currentName the name entered in the dialog's name field
     * @return an error message, or null if the selection may be confirmed
     */
    String validateSelectionValue(AbstractExplorerFileStore selection, String currentName);
}
