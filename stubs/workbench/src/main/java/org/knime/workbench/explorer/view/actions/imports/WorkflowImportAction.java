// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.view.actions.imports;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.knime.core.node.NodeLogger;
import org.knime.core.util.FileUtil;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.LocalExplorerFileStore;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;
import org.knime.workbench.explorer.filesystem.TmpLocalExplorerFile;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.ExplorerView;

/**
 * Imports the workflows of an archive (.knwf, .knar) into a workflow group: unpacked into a local group, or
 * unpacked and uploaded into a remote one. Existing items are not replaced.
 */
public class WorkflowImportAction extends Action {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(WorkflowImportAction.class);

    private final ExplorerView m_view;

    private final AbstractExplorerFileStore m_target;

    private final String m_zipPath;

    /**
     * @param view the explorer view, may be null
     * @param target the target workflow group
     * @param zipPath the path of the archive
     */
    public WorkflowImportAction(final ExplorerView view, final AbstractExplorerFileStore target,
        final String zipPath) {
        super("Import Workflow...");
        setId("org.knime.explorer.view.actions.import");
        m_view = view;
        m_target = target;
        m_zipPath = zipPath;
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        List<String> errors = new ArrayList<>();
        File tmpDir = null;
        try {
            tmpDir = Files.createTempDirectory("import").toFile();
            FileUtil.unzip(new File(m_zipPath), tmpDir);
            File[] items = tmpDir.listFiles();
            List<File> uploads = new ArrayList<>();
            for (File item : (items == null) ? new File[0] : items) {
                AbstractExplorerFileStore dest = m_target.getChild(item.getName());
                if (dest.fetchInfo().exists()) {
                    errors.add(dest.getMountIDWithFullPath() + " already exists.");
                } else if (m_target instanceof LocalExplorerFileStore) {
                    File destFile = ((LocalExplorerFileStore)dest).toLocalFile();
                    if (item.isDirectory()) {
                        FileUtils.moveDirectory(item, destFile);
                    } else {
                        FileUtils.moveFile(item, destFile);
                    }
                } else if (m_target instanceof RemoteExplorerFileStore) {
                    uploads.add(item);
                } else {
                    errors.add("Cannot import into " + m_target.getMountIDWithFullPath());
                }
            }
            AbstractContentProvider provider = m_target.getContentProvider();
            if (!uploads.isEmpty() && (provider != null)) {
                File keep = tmpDir;
                AtomicInteger pending = new AtomicInteger(uploads.size());
                tmpDir = null; // removed when the last upload has finished
                for (File item : uploads) {
                    provider.performUploadAsync(new TmpLocalExplorerFile(item, true),
                        (RemoteExplorerFileStore)m_target.getChild(item.getName()), false, false, t -> {
                            if (pending.decrementAndGet() == 0) {
                                FileUtils.deleteQuietly(keep);
                            }
                        });
                }
            } else if (!uploads.isEmpty()) {
                errors.add(m_target.getMountID() + " is not mounted.");
            }
        } catch (IOException | CoreException | RuntimeException e) {
            LOGGER.error("Import of " + m_zipPath + " failed: " + e.getMessage(), e);
            errors.add(e.getMessage());
        } finally {
            if (tmpDir != null) {
                FileUtils.deleteQuietly(tmpDir);
            }
        }
        m_target.refresh();
        if ((m_view != null) && (m_view.getViewer() != null)) {
            m_view.getViewer().refresh();
        }
        if (!errors.isEmpty() && (Display.getCurrent() != null)) {
            MessageDialog.openError(Display.getCurrent().getActiveShell(), "Import failed",
                String.join("\n", errors));
        }
    }
}
