// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.filesystem;

import java.util.List;

/**
 * Helpers for groups of explorer items.
 */
public final class ExplorerFileSystemUtils {

    private ExplorerFileSystemUtils() {
    }

    /**
     * Checks whether the items can be locked for a move, copy or delete. The workbench stand-in opens no editors,
     * so only vanished and read-only items block it.
     *
     * @param stores the items
     * @param forMove true if the items are to be moved (changed), false if only read
     * @return a message naming the items that cannot be locked, or null if all can
     */
    public static String isLockable(final List<AbstractExplorerFileStore> stores, final boolean forMove) {
        StringBuilder msg = new StringBuilder();
        for (AbstractExplorerFileStore store : stores) {
            AbstractExplorerFileInfo info = store.fetchInfo();
            if (!info.exists()) {
                msg.append("\n").append(store.getMountIDWithFullPath()).append(" does not exist.");
            } else if (forMove && !info.isModifiable()) {
                msg.append("\n").append(store.getMountIDWithFullPath()).append(" is read-only.");
            }
        }
        return (msg.length() == 0) ? null : ("The following items cannot be locked:" + msg);
    }
}
