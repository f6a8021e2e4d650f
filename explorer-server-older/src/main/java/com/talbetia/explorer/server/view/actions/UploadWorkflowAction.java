package com.talbetia.explorer.server.view.actions;

import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.explorer.server.ServerExplorerFileStore;
import com.talbetia.explorer.server.ServerUploadStream;
import com.talbetia.explorer.server.util.ZipLocalWorkflowRunnable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.explorer.filesystem.LocalExplorerFileStore;

/**
 *
 * Action for uploading of a local workflow to the server. It requires a local
 * file or directory and a target file store as parameter for submission of
 * the transfer.
 *
 */
public class UploadWorkflowAction extends Action {

    private static final NodeLogger LOGGER = NodeLogger
            .getLogger(UploadWorkflowAction.class);

    private static final String ID =
            "com.talbetia.explorer.server.upload";

    private final LocalExplorerFileStore m_source;
    private ServerExplorerFileStore m_destination;
    /* The workflow permission, set in the uploaded workflows meta data. */
    private WorkflowPermission m_wp = null;
    private final Shell m_parentShell;

    /**
     * @param parentShell used for user notifications.
     * @param source location
     * @param destination location
     */
    public UploadWorkflowAction(final Shell parentShell,
            final LocalExplorerFileStore source,
            final ServerExplorerFileStore destination) {
        super("Upload workflow...");
        setImageDescriptor(ImageRepository
                .getImageDescriptor(ImageRepository.SharedImages.ServerUploadWorkflow));
        m_source = source;
        m_destination = destination;
        m_parentShell = parentShell;
    }

    /**
     * @param source location file or directory
     * @param destination location file for the new workflow
     */
    public UploadWorkflowAction(final LocalExplorerFileStore source,
            final ServerExplorerFileStore destination) {
        this(null, source, destination);
    }

    /**
     * @return action id.
     */
    public String getId() {
        return ID;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEnabled() {
        return m_destination != null && m_source != null;
    }

    /**
     * @return location from where to upload
     * @throws CoreException if the local file cannot be determined
     */
    protected File getSourceLocation() throws CoreException {
        return this.m_source.toLocalFile();
    }

    /** {@inheritDoc} */
    @Override
    public void run() {

        try {
            PlatformUI.getWorkbench().getProgressService()
                .busyCursorWhile(new IRunnableWithProgress() {
                    public void run(final IProgressMonitor monitor)
                            throws InvocationTargetException, InterruptedException {
                        try {
                            runSync(monitor);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
        } catch (Exception e) {
            LOGGER.error("Upload error: " + e.getMessage(), e);
            if (m_parentShell != null) {
                MessageDialog.openError(m_parentShell, "Upload Error",
                        "Unable to successfully complete the upload. Please "
                        + "see the log file for details.");
            }
        }
    }
    /**
     * Runs the action synchronously.
     * @param monitor a progress monitor that can cancel the action
     * @throws IOException if preparing or transferring the upload fails
     * @throws CoreException if the source location cannot be determined
     */
    public void runSync(final IProgressMonitor monitor)
            throws IOException, CoreException {
        if (m_destination == null) {
            return;
        }
        File srcFile = getSourceLocation();
        if (srcFile == null) {
            return;
        }
        // When there is no source store, the absolute path of the local file is used as the name
        // in log messages.
        final String sourceName =
                m_source != null ? m_source.getMountIDWithFullPath()
                        : srcFile.getAbsolutePath();
        File uploadLoc = null;

        final String destName = m_destination.getFullName();
        boolean isZippedFlow;
        // A permission set before the run is replaced by a copy with the same owner, so later
        // changes to m_wp do not alter the object passed in.
        if (m_wp != null) {
            // work on a copy of the existing permission
            m_wp = new WorkflowPermission(m_wp.getOwnerName(), m_wp);
        } else {
            // use the default permissions for new server items
            m_wp = ServerExplorerFileStore
                .getDefaultPermissionsForNewServerItem(m_destination);
        }
        ServerUploadStream uploadStream;
        // Directories are zipped and sent through the workflow upload stream; a single file is
        // sent unchanged through the file upload stream.
        if (srcFile.isDirectory()) {
            // zip and upload
            ZipLocalWorkflowRunnable zipper =
                    new ZipLocalWorkflowRunnable(srcFile);
            // Files with these names are left out of the archive.
            zipper.setFilenameExcludeList(Arrays.asList(new String[]{
                    ".project",
                    ".knimeLock"
            }));
            LOGGER.info("Start compressing local workflow " + sourceName
                    + " ...");
            zipper.run(monitor);
            LOGGER.info("Waiting for workflow compression to finish...");
            // A false result means the compression was canceled; nothing has been sent yet and no
            // upload stream has been opened.
            boolean success = zipper.waitUntilDone();
            if (!success) {
                LOGGER.info("Upload of workflow " + sourceName + " canceled.");
                return;
            }
            uploadLoc = zipper.getZipTempFile();
            // open the upload stream to the server now.
            uploadStream = m_destination.openWorkflowUploadStream();
            isZippedFlow = true;
            if (uploadLoc == null) {
                throw new IOException("Unable to prepare workflow for upload:"
                        + zipper.getErrorMessage());
            }
        } else {
            uploadLoc = srcFile;
            uploadStream = m_destination.openFileUploadStream();
            isZippedFlow = false;
        }

        // Closed by uploadWorkflow, which wraps it in a buffered stream and closes that wrapper in
        // its finally block.
        InputStream inStream = new FileInputStream(uploadLoc);
        boolean success = uploadWorkflow(inStream,
                m_destination.getName(), uploadStream, m_wp, uploadLoc.length(),
                monitor);

        final String msg = "Uploading '" + sourceName + "' to '" + destName
            + (success ? "' finished." : "' canceled by user.");
        LOGGER.info(msg);
        // refresh the parent to show the uploaded item
        m_destination.getParent().refresh();

        // Only the zip created here is deleted; a single uploaded file is the user's own and is
        // kept. If the upload throws, this step is skipped.
        if (isZippedFlow) {
            uploadLoc.delete(); // remove temp file
        }
    }

    /** Write input stream to the server upload stream.
     * @param inStream the source
     * @param workflowName the name displayed in progress monitor
     * @param destStream the upload target
     * @param permissions the permissions set on the uploaded item
     * @param length the number of bytes to upload
     * @param monitor to check cancellation
     * @throws CoreException if setting the permissions fails
     * @throws IOException if writing caused an error.
     * @return false if the upload was canceled, true otherwise
     */
    private boolean uploadWorkflow(final InputStream inStream,
            final String workflowName, final ServerUploadStream destStream,
            final WorkflowPermission permissions, final long length,
            final IProgressMonitor monitor)
            throws CoreException, IOException {
        boolean success = true;
        // Progress is counted in KiB: for example, a 5,242,880-byte file gives 5,120 work units
        // and the label "5MB". Casting to int limits the total to files under about 2 TiB.
        monitor.beginTask("Uploading " + workflowName + " ("
                + (length >> 20) + "MB)", (int)(length >> 10));
        InputStream in = null;
        boolean closed = false;
        try {
            // Permissions are set on the stream before any bytes are written.
            destStream.setPermissions(permissions);
            in = new BufferedInputStream(inStream, 1024 * 1024);
            long sum = 0;
            byte[] buffer = new byte[1024 * 1024];
            LOGGER.debug("Uploading " + workflowName + " ("
                    + (length >> 20) + "MB)");
            int b;
            // The chunk just read is written before the cancel check, so after a cancel the server
            // may hold part of the data until cancel() is applied.
            while ((b = in.read(buffer)) >= 0) {
                destStream.write(buffer, 0, b);

                if (monitor.isCanceled()) {
                    LOGGER.debug("Upload was canceled. (" + workflowName + ")");
                    success = false;
                    destStream.cancel();
                    break;
                } else {
                    // Chunks under 1 KiB add no progress, because the byte count is shifted down
                    // to KiB.
                    monitor.worked(b >> 10);
                    sum += b;
                    monitor.subTask("Uploaded " + (sum >> 20) + "MB");
                }
            }
            if (success) {
                closed = true;
                destStream.close();
            }
            // This message is logged after a cancel as well.
            LOGGER.debug("Upload of '" + workflowName + "' finished. "
                    + "Stored in '" + workflowName + "'");
            return success;
        } finally {
            // Closing errors are ignored here so they cannot hide an exception from the copy loop;
            // after a completed upload the destination is closed above and its errors are reported.
            // The destination stream is closed even when the input stream was never wrapped.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (!closed) {
                try {
                    destStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

}
