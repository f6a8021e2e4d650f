// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.view.actions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.ide.IDE;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.explorer.filesystem.LocalExplorerFileStore;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;
import org.knime.workbench.explorer.filesystem.TmpLocalExplorerFile;

/**
 * Downloads remote workflows into temporary folders and opens them. Without a workbench page (the workbench
 * stand-in runs without editors) the downloaded workflow's location is logged.
 */
public class DownloadAndOpenWorkflowAction extends Action {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(DownloadAndOpenWorkflowAction.class);

    private final IWorkbenchPage m_page;

    private final List<RemoteExplorerFileStore> m_stores = new ArrayList<>();

    /**
     * @param page the page to open the editors in, may be null
     * @param stores the remote workflows (other elements are ignored)
     */
    public DownloadAndOpenWorkflowAction(final IWorkbenchPage page, final List<?> stores) {
        super("Download and open");
        m_page = page;
        for (Object o : stores) {
            if (o instanceof RemoteExplorerFileStore) {
                m_stores.add((RemoteExplorerFileStore)o);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        for (RemoteExplorerFileStore store : m_stores) {
            File dir;
            try {
                dir = Files.createTempDirectory("open-" + store.getName().replaceAll("[^\\w.-]", "_")).toFile();
            } catch (IOException e) {
                LOGGER.error("Cannot create a folder to download " + store.getMountIDWithFullPath() + " into", e);
                continue;
            }
            LocalExplorerFileStore target = new TmpLocalExplorerFile(new File(dir, store.getName()), true);
            new WorkflowDownload(store, target, false, t -> {
                if (t == null) {
                    open(store, target.toLocalFile());
                }
            }).schedule();
        }
    }

    private void open(final RemoteExplorerFileStore store, final File local) {
        File workflowFile = new File(local, LocalExplorerFileStore.WORKFLOW_FILE);
        if ((m_page != null) && workflowFile.isFile()) {
            Display.getDefault().asyncExec(() -> {
                try {
                    m_page.openEditor(new FileStoreEditorInput(new TmpLocalExplorerFile(workflowFile)),
                        IDE.getEditorDescriptor(workflowFile.getName()).getId());
                } catch (PartInitException e) {
                    LOGGER.error("Cannot open " + workflowFile + ": " + e.getMessage(), e);
                } catch (RuntimeException | LinkageError e) {
                    // a page that opens no editor: the local copy is all there is
                    LOGGER.info("Opened " + store.getMountIDWithFullPath() + " as local copy in " + local
                        + " (no editor: " + e + ")");
                }
            });
        } else {
            LOGGER.info("Opened " + store.getMountIDWithFullPath() + " as local copy in " + local);
        }
    }
}
