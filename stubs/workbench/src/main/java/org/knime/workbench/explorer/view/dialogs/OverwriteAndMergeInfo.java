// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.view.dialogs;

/**
 * The user's choice when a target exists: overwrite it, or use a new name.
 */
public class OverwriteAndMergeInfo {

    private final String m_newName;

    private final boolean m_overwrite;

    /**
     * @param newName the new name (if not overwriting)
     * @param overwrite true to overwrite the existing target
     */
    public OverwriteAndMergeInfo(final String newName, final boolean overwrite) {
        m_newName = newName;
        m_overwrite = overwrite;
    }

    /** @return the new name, null when overwriting */
    public String getNewName() {
        return m_newName;
    }

    /** @return true to overwrite the existing target */
    public boolean overwrite() {
        return m_overwrite;
    }
}
