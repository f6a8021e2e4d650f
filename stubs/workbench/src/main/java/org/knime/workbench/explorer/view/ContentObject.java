// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.view;

import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;

/**
 * An element of the explorer tree below a mount point: an item together with the provider that shows it.
 */
public final class ContentObject implements IFileStoreProvider {

    private final AbstractContentProvider m_provider;

    private final AbstractExplorerFileStore m_file;

    /**
     * @param provider the provider that shows the item
     * @param file the item
     */
    public ContentObject(final AbstractContentProvider provider, final AbstractExplorerFileStore file) {
        m_provider = provider;
        m_file = file;
    }

    /**
     * @param file an item
     * @return the tree element of the item, with the provider mounted under the item's mount ID
     */
    public static ContentObject forFile(final AbstractExplorerFileStore file) {
        return new ContentObject(file.getContentProvider(), file);
    }

    /** @return the provider that shows the item */
    public AbstractContentProvider getProvider() {
        return m_provider;
    }

    /** @return the item */
    public AbstractExplorerFileStore getObject() {
        return m_file;
    }

    /** {@inheritDoc} */
    @Override
    public AbstractExplorerFileStore getFileStore() {
        return m_file;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object obj) {
        return (obj instanceof ContentObject) && m_file.equals(((ContentObject)obj).m_file);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        return m_file.hashCode();
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return m_file.getMountIDWithFullPath();
    }
}
