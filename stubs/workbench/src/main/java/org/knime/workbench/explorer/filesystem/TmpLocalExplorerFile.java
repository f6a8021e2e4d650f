// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.filesystem;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A local file or directory outside every mount (e.g. dropped from the desktop or prepared in a temporary folder),
 * wrapped so it can be handled like a local explorer item. Its full path is its absolute path.
 */
public class TmpLocalExplorerFile extends LocalExplorerFileStore {

    /** The mount ID of items outside every mount. */
    public static final String MOUNT_ID = "tmp";

    private final boolean m_withChildren;

    /** @param file a file or directory; the content of a directory is listed as children */
    public TmpLocalExplorerFile(final File file) {
        this(file, true);
    }

    /**
     * @param file the file or directory
     * @param withChildren true if the content of the directory is listed as children
     */
    public TmpLocalExplorerFile(final File file, final boolean withChildren) {
        super(MOUNT_ID, file.getAbsolutePath(), file);
        m_withChildren = withChildren;
    }

    /** {@inheritDoc} */
    @Override
    public String[] childNames(final int options, final IProgressMonitor monitor) throws CoreException {
        return m_withChildren ? super.childNames(options, monitor) : new String[0];
    }

    /** {@inheritDoc} */
    @Override
    public LocalExplorerFileStore getChild(final String name) {
        return new TmpLocalExplorerFile(new File(toLocalFile(), name), m_withChildren);
    }

    /** {@inheritDoc} */
    @Override
    public LocalExplorerFileStore getParent() {
        File parent = toLocalFile().getParentFile();
        return (parent == null) ? null : new TmpLocalExplorerFile(parent, m_withChildren);
    }

    /** {@inheritDoc} The absolute path of the file. */
    @Override
    public String getMountIDWithFullPath() {
        return toLocalFile().getAbsolutePath();
    }
}
