// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.view.actions.export;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileInfo;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.LocalExplorerFileStore;

/**
 * Zips local workflows, templates, groups and data files. The zip holds the root item as top-level folder;
 * workflows and templates go in with their whole folder, groups with their folder and meta file.
 */
public class WorkflowExporter {

    private final File m_zipFile;

    private final AbstractExplorerFileStore m_root;

    private final List<AbstractExplorerFileStore> m_content;

    private final boolean m_excludeData;

    /**
     * @param zipFile the zip file to write
     * @param root the top-level item
     * @param content the items to include (the root and, for groups, everything inside to include)
     * @param excludeData true to leave out the node data of workflows (folders "internal" and "port_*")
     */
    public WorkflowExporter(final File zipFile, final AbstractExplorerFileStore root,
        final List<AbstractExplorerFileStore> content, final boolean excludeData) {
        m_zipFile = zipFile;
        m_root = root;
        m_content = content;
        m_excludeData = excludeData;
    }

    /**
     * Writes the zip file.
     *
     * @param monitor checked for cancellation
     * @throws IOException if reading or writing fails
     * @throws CoreException if an item is not local or the export was cancelled
     */
    public void doFinish(final IProgressMonitor monitor) throws IOException, CoreException {
        File rootFile = m_root.toLocalFile(EFS.NONE, null);
        if (rootFile == null) {
            throw error(IStatus.ERROR, m_root.getMountIDWithFullPath() + " is not a local item.");
        }
        Path base = rootFile.getAbsoluteFile().toPath().getParent();
        Set<String> written = new LinkedHashSet<>();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(m_zipFile))) {
            for (AbstractExplorerFileStore store : m_content) {
                if ((monitor != null) && monitor.isCanceled()) {
                    throw error(IStatus.CANCEL, "Export canceled.");
                }
                File f = store.toLocalFile(EFS.NONE, null);
                if (f == null) {
                    throw error(IStatus.ERROR, store.getMountIDWithFullPath() + " is not a local item.");
                }
                AbstractExplorerFileInfo info = store.fetchInfo();
                if (info.isWorkflow() || info.isWorkflowTemplate()) {
                    addTree(zip, base, f, written, monitor);
                } else if (f.isDirectory()) {
                    add(zip, base, f, written);
                    File meta = new File(f, LocalExplorerFileStore.WORKFLOWSET_FILE);
                    if (meta.isFile()) {
                        add(zip, base, meta, written);
                    }
                } else {
                    add(zip, base, f, written);
                }
            }
        }
    }

    private void addTree(final ZipOutputStream zip, final Path base, final File dir, final Set<String> written,
        final IProgressMonitor monitor) throws IOException, CoreException {
        if ((monitor != null) && monitor.isCanceled()) {
            throw error(IStatus.CANCEL, "Export canceled.");
        }
        add(zip, base, dir, written);
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File c : children) {
            if (c.isDirectory()) {
                if (!(m_excludeData && ("internal".equals(c.getName()) || c.getName().startsWith("port_")))) {
                    addTree(zip, base, c, written, monitor);
                }
            } else {
                add(zip, base, c, written);
            }
        }
    }

    private static void add(final ZipOutputStream zip, final Path base, final File f, final Set<String> written)
        throws IOException {
        String name = base.relativize(f.getAbsoluteFile().toPath()).toString().replace(File.separatorChar, '/');
        if (f.isDirectory()) {
            name += "/";
        }
        if (!written.add(name)) {
            return;
        }
        zip.putNextEntry(new ZipEntry(name));
        if (f.isFile()) {
            Files.copy(f.toPath(), zip);
        }
        zip.closeEntry();
    }

    private static CoreException error(final int severity, final String message) {
        return new CoreException(new Status(severity, "org.knime.workbench.explorer", message));
    }
}
