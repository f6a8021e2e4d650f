// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.view;

/**
 * The user's answer to a deletion question of a content provider; providers extend it with their own options.
 */
public class DeletionConfirmationResult {

    /** @return true if the user confirmed the deletion */
    public boolean confirmed() {
        return true;
    }
}
