// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.view;

import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;

/**
 * An element (of a tree or table) that stands for an explorer item.
 */
public interface IFileStoreProvider {

    /** @return the item */
    AbstractExplorerFileStore getFileStore();
}
