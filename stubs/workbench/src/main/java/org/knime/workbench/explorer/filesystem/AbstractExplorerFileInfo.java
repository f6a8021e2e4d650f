// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.filesystem;

import org.eclipse.core.filesystem.provider.FileInfo;

/**
 * Information about an item of the explorer tree: what kind of item it is and what may be done with it.
 */
public abstract class AbstractExplorerFileInfo extends FileInfo {

    /** Creates an info without a name. */
    protected AbstractExplorerFileInfo() {
        super();
    }

    /** @param name the name of the item */
    protected AbstractExplorerFileInfo(final String name) {
        super(name);
    }

    /** @return true if the item is a workflow */
    public abstract boolean isWorkflow();

    /** @return true if the item is a workflow group (a folder) */
    public abstract boolean isWorkflowGroup();

    /** @return true if the item is a metanode or component template */
    public abstract boolean isWorkflowTemplate();

    /** @return true if the item is a metanode inside a workflow */
    public abstract boolean isMetaNode();

    /** @return true if the item is a data file */
    public abstract boolean isFile();

    /** @return true if the item may be changed (renamed, deleted, written into) */
    public abstract boolean isModifiable();

    /** @return true if the item is reserved by the system and must not be touched */
    public abstract boolean isReservedSystemItem();

    /** @return true if the item is a node inside a workflow */
    public boolean isNode() {
        return false;
    }

    /** @return true if the item is a metanode template */
    public boolean isMetaNodeTemplate() {
        return false;
    }

    /** @return true if the item is a component template */
    public boolean isComponentTemplate() {
        return false;
    }

    /** @return true if the item is a snapshot of another item */
    public boolean isSnapshot() {
        return false;
    }

    /** @return true if the item is a private space */
    public boolean isPrivateSpace() {
        return false;
    }
}
