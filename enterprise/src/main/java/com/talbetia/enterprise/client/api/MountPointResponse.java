package com.talbetia.enterprise.client.api;

import java.io.Serializable;

/** The server's answer to a {@link MountPointRequest}. */
public final class MountPointResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String m_defaultMountPointID;

    /** @param defaultMountPointID the suggested mount ID, may be <code>null</code> */
    public MountPointResponse(final String defaultMountPointID) {
        // Null is stored and returned unchanged, so callers must handle a missing suggestion.
        m_defaultMountPointID = defaultMountPointID;
    }

    /** @return the suggested mount ID, may be <code>null</code> */
    public String getDefaultMountPointID() {
        return m_defaultMountPointID;
    }
}
