// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.view.actions;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileInfo;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.LocalExplorerFileStore;
import org.knime.workbench.explorer.filesystem.RemoteDownloadStream;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.AbstractContentProvider.AfterRunCallback;
import org.knime.workbench.explorer.view.ExplorerJob;

/**
 * Downloads a remote item into a local item in the background. Workflows, templates and groups arrive zipped and
 * are unpacked; data files are stored as they are. An existing target is replaced.
 */
public class WorkflowDownload extends ExplorerJob {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(WorkflowDownload.class);

    private static final long POLL_MILLIS = 500;

    private final RemoteExplorerFileStore m_source;

    private final LocalExplorerFileStore m_target;

    private final boolean m_deleteSource;

    private final AfterRunCallback m_callback;

    /**
     * @param source the remote item
     * @param target the local item to create
     * @param deleteSource true to delete the source afterwards (a move)
     * @param callback called when done, may be null
     */
    public WorkflowDownload(final RemoteExplorerFileStore source, final LocalExplorerFileStore target,
        final boolean deleteSource, final AfterRunCallback callback) {
        super("Download of " + source.getMountIDWithFullPath() + " to " + target.getMountIDWithFullPath());
        m_source = source;
        m_target = target;
        m_deleteSource = deleteSource;
        m_callback = callback;
    }

    /** {@inheritDoc} */
    @Override
    protected IStatus run(final IProgressMonitor monitor) {
        try {
            download(monitor);
            AfterRunCallback.callCallbackInDisplayThread(m_callback, null);
            return Status.OK_STATUS;
        } catch (InterruptedException e) {
            AfterRunCallback.callCallbackInDisplayThread(m_callback, e);
            return Status.CANCEL_STATUS;
        } catch (Exception e) {
            LOGGER.error(getName() + " failed: " + e.getMessage(), e);
            AfterRunCallback.callCallbackInDisplayThread(m_callback, e);
            return new Status(IStatus.ERROR, "org.knime.workbench.explorer", getName() + " failed: " + e.getMessage(),
                e);
        }
    }

    private void download(final IProgressMonitor monitor) throws CoreException, IOException, InterruptedException {
        AbstractExplorerFileInfo info = m_source.fetchInfo();
        File targetFile = m_target.toLocalFile();
        monitor.beginTask(getName(), IProgressMonitor.UNKNOWN);
        try (RemoteDownloadStream in = m_source.openDownloadStream()) {
            while (!in.readyForDownload()) {
                if (monitor.isCanceled()) {
                    throw new InterruptedException("Download canceled.");
                }
                monitor.subTask("Waiting for the server to prepare " + m_source.getName());
                Thread.sleep(POLL_MILLIS);
            }
            monitor.subTask("Downloading " + m_source.getName());
            // a snapshot has the kind of the item it was taken of
            if (info.isFile() || (info.isSnapshot() && (m_source.getParent() != null)
                && m_source.getParent().fetchInfo().isFile())) {
                File tmp = new File(targetFile.getParentFile(), "." + targetFile.getName() + ".part");
                copy(in, tmp, monitor);
                Files.move(tmp.toPath(), targetFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } else {
                File tmpDir = Files.createTempDirectory("download").toFile();
                try {
                    unzip(in, tmpDir, monitor);
                    File[] content = tmpDir.listFiles();
                    File root = ((content != null) && (content.length == 1) && content[0].isDirectory())
                        ? content[0] : tmpDir;
                    if (targetFile.exists()) {
                        m_target.delete(EFS.NONE, monitor);
                    }
                    FileUtils.moveDirectory(root, targetFile);
                } finally {
                    FileUtils.deleteQuietly(tmpDir);
                }
            }
            for (String msg : in.getMessages()) {
                LOGGER.info(m_source.getMountIDWithFullPath() + ": " + msg);
            }
        }
        LOGGER.info("Downloaded " + m_source.getMountIDWithFullPath() + " to " + targetFile);
        if (m_deleteSource) {
            m_source.delete(EFS.NONE, monitor);
            AbstractExplorerFileStore parent = m_source.getParent();
            if (parent != null) {
                parent.refresh();
            }
        }
        AbstractContentProvider provider = m_target.getContentProvider();
        if (provider != null) {
            provider.refresh();
        }
        monitor.done();
    }

    private static void copy(final InputStream in, final File dest, final IProgressMonitor monitor)
        throws IOException, InterruptedException {
        try (OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[1 << 16];
            int n;
            while ((n = in.read(buf)) >= 0) {
                if (monitor.isCanceled()) {
                    throw new InterruptedException("Download canceled.");
                }
                out.write(buf, 0, n);
            }
        }
    }

    /**
     * Unpacks a zip stream into a directory.
     *
     * @param in the zip stream
     * @param destDir the directory
     * @param monitor checked for cancellation
     * @throws IOException if reading or writing fails or an entry points outside the directory
     * @throws InterruptedException if cancelled
     */
    static void unzip(final InputStream in, final File destDir, final IProgressMonitor monitor)
        throws IOException, InterruptedException {
        Path base = destDir.toPath().toAbsolutePath().normalize();
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(in))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                Path p = base.resolve(entry.getName()).normalize();
                if (!p.startsWith(base)) {
                    throw new IOException("Zip entry outside the target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(p);
                } else {
                    Files.createDirectories(p.getParent());
                    copy(zip, p.toFile(), monitor);
                }
            }
        }
    }
}
