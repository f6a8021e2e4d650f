// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer;

import org.knime.workbench.explorer.view.AbstractContentProvider;

/**
 * A mounted content provider under its mount ID.
 */
public final class MountPoint {

    private final String m_mountID;

    private final AbstractContentProvider m_provider;

    /**
     * @param mountID the mount ID
     * @param provider the content provider
     */
    MountPoint(final String mountID, final AbstractContentProvider provider) {
        m_mountID = mountID;
        m_provider = provider;
    }

    /** @return the mount ID */
    public String getMountID() {
        return m_mountID;
    }

    /** @return the content provider */
    public AbstractContentProvider getProvider() {
        return m_provider;
    }
}
