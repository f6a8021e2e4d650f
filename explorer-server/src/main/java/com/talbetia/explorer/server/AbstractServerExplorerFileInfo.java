package com.talbetia.explorer.server;

import com.talbetia.enterprise.utility.NodeMsg;

import java.util.Collection;
import java.util.Optional;

import org.knime.workbench.explorer.filesystem.RemoteExplorerFileInfo;

/**
 * {@link org.knime.workbench.explorer.filesystem.ExplorerFileInfo} that refers to an item on the KNIME server. May
 * offer additional server metadata to get from a server item.
 */
public abstract class AbstractServerExplorerFileInfo extends RemoteExplorerFileInfo {
    /** Constructor for derived classes. */
    protected AbstractServerExplorerFileInfo() {
        super();
    }

    /** Constructor for derived classes. */
    protected AbstractServerExplorerFileInfo(final String name) {
        super(name);
    }

    /**
     * Node messages reported for the server item; callers such as hasNodeMessages() rely on an
     * empty collection rather than null.
     */
    public abstract Collection<NodeMsg> getNodeMessages();

    /**
     * Error details attached to the item, empty when the server reported none.
     */
    public abstract Optional<com.talbetia.enterprise.server.mason.Error> getMasonError();
}
