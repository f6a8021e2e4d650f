// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.filesystem;

import java.io.File;

/**
 * Information about a local item, read from the disk: a directory with a workflow file is a workflow (or a
 * metanode if it lies inside a workflow), one with a template file is a template, a directory with node settings
 * inside a workflow is a node, any other directory is a workflow group and any other file a data file.
 */
class LocalExplorerFileInfo extends AbstractExplorerFileInfo {

    private final File m_file;

    LocalExplorerFileInfo(final File file) {
        super(file.getName());
        m_file = file;
        setExists(file.exists());
        setDirectory(file.isDirectory());
        setLength(file.length());
        setLastModified(file.lastModified());
    }

    private static boolean has(final File dir, final String name) {
        return (dir != null) && new File(dir, name).isFile();
    }

    /** @return true if a parent directory is a workflow or template, so this item is part of one */
    private boolean insideWorkflow() {
        for (File p = m_file.getParentFile(); p != null; p = p.getParentFile()) {
            if (has(p, LocalExplorerFileStore.WORKFLOW_FILE) || has(p, LocalExplorerFileStore.TEMPLATE_FILE)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isWorkflow() {
        return has(m_file, LocalExplorerFileStore.WORKFLOW_FILE) && !has(m_file, LocalExplorerFileStore.TEMPLATE_FILE)
            && !insideWorkflow();
    }

    @Override
    public boolean isWorkflowTemplate() {
        return has(m_file, LocalExplorerFileStore.TEMPLATE_FILE) && !insideWorkflow();
    }

    @Override
    public boolean isMetaNodeTemplate() {
        return isWorkflowTemplate();
    }

    @Override
    public boolean isMetaNode() {
        return has(m_file, LocalExplorerFileStore.WORKFLOW_FILE) && insideWorkflow();
    }

    @Override
    public boolean isNode() {
        return m_file.isDirectory() && !has(m_file, LocalExplorerFileStore.WORKFLOW_FILE)
            && has(m_file, LocalExplorerFileStore.NODE_SETTINGS_FILE) && insideWorkflow();
    }

    @Override
    public boolean isWorkflowGroup() {
        return m_file.isDirectory() && !has(m_file, LocalExplorerFileStore.WORKFLOW_FILE)
            && !has(m_file, LocalExplorerFileStore.TEMPLATE_FILE) && !insideWorkflow();
    }

    @Override
    public boolean isFile() {
        return m_file.isFile() && !insideWorkflow();
    }

    @Override
    public boolean isModifiable() {
        return m_file.exists() && m_file.canWrite();
    }

    @Override
    public boolean isReservedSystemItem() {
        return false;
    }
}
