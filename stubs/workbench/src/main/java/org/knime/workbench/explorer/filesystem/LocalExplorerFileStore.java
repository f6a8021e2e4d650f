// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.filesystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * An item in a folder on the local disk (the local workspace or a temporary location).
 */
public class LocalExplorerFileStore extends AbstractExplorerFileStore {

    /** Name of the file that marks a directory as workflow (or metanode inside a workflow). */
    public static final String WORKFLOW_FILE = "workflow.knime";

    /** Name of the file that marks a directory as template. */
    public static final String TEMPLATE_FILE = "template.knime";

    /** Name of the file that holds the meta information of a workflow group. */
    public static final String WORKFLOWSET_FILE = "workflowset.meta";

    /** Name of the file that holds the settings of a node. */
    public static final String NODE_SETTINGS_FILE = "settings.xml";

    private final File m_file;

    /**
     * @param mountID the mount ID of the content provider the item belongs to
     * @param fullPath the path of the item within the mount
     * @param file the file or directory on the local disk
     */
    public LocalExplorerFileStore(final String mountID, final String fullPath, final File file) {
        super(mountID, fullPath);
        m_file = file;
    }

    /** @return the file or directory on the local disk */
    public File toLocalFile() {
        return m_file;
    }

    /** {@inheritDoc} */
    @Override
    public File toLocalFile(final int options, final IProgressMonitor monitor) throws CoreException {
        return m_file;
    }

    /** {@inheritDoc} */
    @Override
    public AbstractExplorerFileInfo fetchInfo() {
        return new LocalExplorerFileInfo(m_file);
    }

    /** {@inheritDoc} Hidden files and the meta files of groups and workflows are not listed. */
    @Override
    public String[] childNames(final int options, final IProgressMonitor monitor) throws CoreException {
        String[] names = m_file.isDirectory() ? m_file.list() : null;
        if (names == null) {
            return new String[0];
        }
        return Arrays.stream(names).filter(n -> !n.startsWith(".") && !WORKFLOWSET_FILE.equals(n)).sorted()
            .toArray(String[]::new);
    }

    /** {@inheritDoc} */
    @Override
    public LocalExplorerFileStore getChild(final String name) {
        return new LocalExplorerFileStore(getMountID(), childPath(name), new File(m_file, name));
    }

    /** {@inheritDoc} */
    @Override
    public LocalExplorerFileStore getParent() {
        String parentPath = parentPath();
        if (parentPath == null) {
            return null;
        }
        return new LocalExplorerFileStore(getMountID(), parentPath, m_file.getParentFile());
    }

    /** {@inheritDoc} */
    @Override
    public InputStream openInputStream(final int options, final IProgressMonitor monitor) throws CoreException {
        try {
            return new FileInputStream(m_file);
        } catch (FileNotFoundException e) {
            throw error("Cannot read " + m_file, e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public OutputStream openOutputStream(final int options, final IProgressMonitor monitor) throws CoreException {
        try {
            return new FileOutputStream(m_file, (options & EFS.APPEND) != 0);
        } catch (FileNotFoundException e) {
            throw error("Cannot write " + m_file, e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public LocalExplorerFileStore mkdir(final int options, final IProgressMonitor monitor) throws CoreException {
        if (!m_file.isDirectory() && !m_file.mkdirs()) {
            throw error("Cannot create the folder " + m_file, null);
        }
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public void delete(final int options, final IProgressMonitor monitor) throws CoreException {
        try {
            if (m_file.isDirectory()) {
                FileUtils.deleteDirectory(m_file);
            } else {
                Files.deleteIfExists(m_file.toPath());
            }
        } catch (IOException e) {
            throw error("Cannot delete " + m_file, e);
        }
    }

    /** {@inheritDoc} Copies within the local disk; other destinations use the Eclipse default. */
    @Override
    public void copy(final IFileStore destination, final int options, final IProgressMonitor monitor)
            throws CoreException {
        if (destination instanceof LocalExplorerFileStore) {
            transfer((LocalExplorerFileStore)destination, options, monitor, false);
        } else {
            super.copy(destination, options, monitor);
        }
    }

    /** {@inheritDoc} Moves within the local disk; other destinations use the Eclipse default. */
    @Override
    public void move(final IFileStore destination, final int options, final IProgressMonitor monitor)
            throws CoreException {
        if (destination instanceof LocalExplorerFileStore) {
            transfer((LocalExplorerFileStore)destination, options, monitor, true);
        } else {
            super.move(destination, options, monitor);
        }
    }

    /** Copies or moves to a destination on the local disk, replacing it only with {@link EFS#OVERWRITE}. */
    private void transfer(final LocalExplorerFileStore destination, final int options,
            final IProgressMonitor monitor, final boolean move) throws CoreException {
        File dest = destination.toLocalFile();
        try {
            if (dest.exists()) {
                if ((options & EFS.OVERWRITE) == 0) {
                    throw error(dest + " already exists.", null);
                }
                destination.delete(EFS.NONE, monitor);
            }
            if (m_file.isDirectory() && move) {
                FileUtils.moveDirectory(m_file, dest);
            } else if (m_file.isDirectory()) {
                FileUtils.copyDirectory(m_file, dest);
            } else if (move) {
                FileUtils.moveFile(m_file, dest);
            } else {
                FileUtils.copyFile(m_file, dest);
            }
        } catch (IOException e) {
            throw error("Cannot " + (move ? "move " : "copy ") + m_file + " to " + dest, e);
        }
    }

    /**
     * @param message the message
     * @param cause the cause or null
     * @return an exception with an error status
     */
    protected static CoreException error(final String message, final Throwable cause) {
        return new CoreException(new Status(IStatus.ERROR, "org.knime.workbench.explorer", message, cause));
    }
}
