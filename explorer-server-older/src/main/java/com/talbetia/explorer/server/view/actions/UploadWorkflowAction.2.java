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
 * Action used to upload workflows and data to the server. In case the source
 * or destination is null, the action is disabled.
 */
public class UploadWorkflowAction extends Action {
    /** Logger. */
    private static final NodeLogger LOGGER = NodeLogger.getLogger(UploadWorkflowAction.class);

    /**
     * Fixed identifier returned by getId for every instance.
     */
    private static final String ID = "com.talbetia.explorer.server.upload";

    private final LocalExplorerFileStore m_source;

    private ServerExplorerFileStore m_destination;

    /**
     * Null until the first runSync. Each run sets it, and the value is kept afterwards.
     */
    private WorkflowPermission m_wp = null;
    
    /** Parent shell if run from UI, to display errors in dialog. */
    private final Shell m_parentShell;

    /**
     * Creates a new upload action.
     * 
     * @param parentShell the shell used to display errors, may be null
     * @param source the source of the upload
     * @param destination the destination
     */
    public UploadWorkflowAction(final Shell parentShell, 
            final LocalExplorerFileStore source,
            final ServerExplorerFileStore destination) {
        super("Upload workflow...");
        this.setImageDescriptor(ImageRepository
                .getImageDescriptor(ImageRepository.SharedImages.ServerUploadWorkflow));

        m_source = source;
        m_destination = destination;
        m_parentShell = parentShell;
        
    }
    
    /**
     * Same as {@link #UploadWorkflowAction(Shell, LocalExplorerFileStore, ServerExplorerFileStore)},
     * but without a parent shell (task run in background w/o errors displayed).
     * @param source to upload
     * @param destination the destination
     */
    public UploadWorkflowAction(final LocalExplorerFileStore source,
            final ServerExplorerFileStore destination) {
        this(null, source, destination);
    }

    /**
     * @see org.eclipse.jface.action.Action#getId()
     */
    @Override
    public String getId() {
        return ID;
    }
    
    /**
     * @see org.eclipse.jface.action.Action#isEnabled()
     */
    @Override
    public boolean isEnabled() {
        // Both ends must be set. runSync also returns silently when the destination is null.
        return m_destination != null && m_source != null;
    }

    /**
     * @return the local file of the upload source
     * @throws CoreException if the local file cannot be determined
     */
    protected File getSourceLocation() throws CoreException {
        // Protected so a subclass can supply another file. A null result makes runSync return
        // without uploading.
        return m_source.toLocalFile();
    }

    /**
     * Runs the upload of the workflow / data to the server while showing a
     * busy cursor.
     * 
     * @see org.eclipse.jface.action.Action#run()
     */
    @Override
    public void run() {
        // Exceptions from runSync are wrapped twice: first in RuntimeException, then by the
        // progress service. All of them end up in the logging catch below.
        try {
            PlatformUI.getWorkbench().getProgressService().busyCursorWhile(
                    new IRunnableWithProgress() {
                        public void run(final IProgressMonitor monitor)
                                throws InvocationTargetException,
                                InterruptedException {
                            try {
                                UploadWorkflowAction.this.runSync(monitor);
                            } catch (Exception e) {
                                // This run may only throw InvocationTargetException or
                                // InterruptedException, so the checked IOException and
                                // CoreException are wrapped in an unchecked exception.
                                throw new RuntimeException(e);
                            }
                        }
                    });
        } catch (Exception e) {
            // show an error dialog if run from the UI
            LOGGER.error("Upload error: " + e.getMessage(), e);
            // Without a shell, for example when running in the background, failures are only
            // logged.
            if (m_parentShell != null) {
                // Reached only after busyCursorWhile has returned or thrown, so the dialog opens
                // on the thread that called run.
                MessageDialog.openError(m_parentShell, "Upload Error", 
                        "Unable to successfully complete the upload."
                        + " Please see the log file for details.");
            }
        }
    }

    /**
     * Uploads file(s), folder(s) to the pre-selected destination, (over-)writes
     * the provided destination file.
     * 
     * @param monitor the progress monitor
     * @throws IOException to indicate trouble during upload
     * @throws CoreException if the upload cannot be prepared or performed
     */
    public void runSync(final IProgressMonitor monitor)
            throws IOException, CoreException {
        // Checked before getSourceLocation, so a missing destination never touches the source.
        if (m_destination == null) {
            return;
        }
            
        File srcFile = getSourceLocation();
        if (srcFile == null) {
            // nothing to upload
            return;
        }
        // The base getSourceLocation already dereferences m_source, so the path fallback applies
        // only when a subclass overrides it.
        String sourceName = m_source != null ? m_source.getMountIDWithFullPath() 
                                             : srcFile.getAbsolutePath();
        File uploadLoc = null;
        
        // full name incl. workflow name for the log message
        String destName = m_destination.getFullName();

        // reuse previously set permissions, otherwise use the destination's defaults
        if (m_wp != null) {
            // Copies the previously used permission under the same owner, so a repeated run on
            // this action starts from the last permissions instead of the destination defaults.
            m_wp = new WorkflowPermission(m_wp.getOwnerName(), m_wp);
        } else {
            // The defaults are looked up from the destination, which is known to be non-null here.
            m_wp = ServerExplorerFileStore.getDefaultPermissionsForNewServerItem(
                                        m_destination);
        }
        ServerUploadStream uploadStream;
        boolean isZippedFlow;
        // A directory is taken to be a workflow and must be zipped first. A plain file is streamed
        // as-is through the file upload stream.
        if (srcFile.isDirectory()) {
            ZipLocalWorkflowRunnable zipper = new ZipLocalWorkflowRunnable(srcFile);
            // Project metadata and lock files are left out of the archive, so the upload carries
            // neither.
            zipper.setFilenameExcludeList(Arrays.asList(new String[] {".project", ".knimeLock" }));
            LOGGER.info("Start compressing local workflow " + sourceName + " ...");
            zipper.run(monitor);
            LOGGER.info("Waiting for workflow compression to finish...");
            // A false result means compression was canceled. Returning here leaves nothing to
            // clean up, because no upload stream has been opened yet.
            boolean success = zipper.waitUntilDone();
            if (!success) {
                LOGGER.info("Upload of workflow " + sourceName + " canceled.");
                return;
            }
            // A null zip file means compression failed, and the zipper's error message goes into
            // the exception below.
            uploadLoc = zipper.getZipTempFile();
            uploadStream = m_destination.openWorkflowUploadStream();
            isZippedFlow = true;
            // The upload stream is already open when a null zip file is detected, so this
            // exception exits without closing it.
            if (uploadLoc == null) {
                throw new IOException("Unable to prepare workflow for upload:"
                        + zipper.getErrorMessage());
            }
        } else {
            // single file upload
            uploadLoc = srcFile;
            uploadStream = m_destination.openFileUploadStream();
            isZippedFlow = false;
        }
        // This stream is closed only through the buffered wrapper inside uploadWorkflow, which
        // closes it in its finally block.
        InputStream inStream = new FileInputStream(uploadLoc);
        // The short destination name labels the progress task. The length is read from the file
        // before streaming and only sizes the progress bar.
        boolean success = uploadWorkflow(
                inStream, m_destination.getName(),
                uploadStream, m_wp, uploadLoc.length(), monitor);
        // Failures leave by exception before this line, so the message only tells finished from
        // canceled.
        String msg = "Uploading '" + sourceName + "' to '" + destName + "'"
                + (success ? " finished." : " canceled by user.");
        LOGGER.info(msg);
        // sync up to parent (refresh)
        m_destination.getParent().refresh();
        // Only the temporary zip is deleted. A single uploaded file is the user's own source and
        // must stay in place.
        if (isZippedFlow) {
            // Reached only when uploadWorkflow returns, whether the upload finished or was
            // canceled.
            uploadLoc.delete(); // clean up zip file
        }
    }

    /**
     * Does the actual upload work.
     * 
     * @param inStream a stream to upload
     * @param workflowName the workflow name after the upload
     * @param destStream the destination stream to upload to
     * @param permissions the workflow permissions
     * @param length the number of bytes to upload
     * @param monitor a progress monitor
     * @return true if the upload finished, false if it was canceled
     * @throws CoreException if the upload fails
     * @throws IOException if there are problems uploading file(s)
     */
    private boolean uploadWorkflow(final InputStream inStream, 
            final String workflowName,
            final ServerUploadStream destStream,
            final WorkflowPermission permissions, final long length, 
            final IProgressMonitor monitor)
            throws CoreException, IOException {

        // Stays true unless the monitor reports a cancel.
        boolean success = true;

        // Progress is counted in KiB so that the int total does not overflow for large files. For
        // example, a 3 GiB file gives 3145728 units, and the MB label shows 3072.
        monitor.beginTask("Uploading " + workflowName + " ("
                + (length >> 20) + "MB)", (int) (length >> 10));

        InputStream in = null;
        // Set just before the closing call after a completed upload, so the finally block does not
        // close the destination a second time.
        boolean closed = false;

        try {
            // Permissions are sent before the first byte of data.
            destStream.setPermissions(permissions);

            in = new BufferedInputStream(inStream, 1048576);
            long sum = 0;
            // The array matches the BufferedInputStream size, so each read asks for up to 1 MiB.
            byte[] buffer = new byte[1048576];
            int b;
            LOGGER.debug("Uploading " + workflowName + " ("
                    + (length >> 20) + "MB)");

            // A 1 MiB buffer is used. read returns -1 only at end of stream, and a zero-length
            // read just loops again.
            while ((b = in.read(buffer)) >= 0) {
                // Only the b bytes just read are written. The last chunk is usually shorter than
                // the buffer.
                destStream.write(buffer, 0, b);
                // Cancel is checked only after the chunk has been written, so up to one more
                // buffer may reach the server before destStream.cancel() is called.
                if (monitor.isCanceled()) {
                    LOGGER.debug("Upload was canceled. (" + workflowName + ")");
                    success = false;
                    // After cancel the loop breaks with success false, so closing is left to the
                    // finally block.
                    destStream.cancel();
                    break;
                }
                // Chunks smaller than 1 KiB add 0 work units, so the bar can lag behind the byte
                // count shown in the subtask.
                monitor.worked(b >> 10);
                // sum is a long, so the running total does not overflow past 2 GiB.
                sum += b;
                monitor.subTask("Uploaded " + (sum >> 20) + "MB");
            }
            if (success) {
                // Set before close, so an exception from this close reaches the caller and is not
                // retried and swallowed in finally.
                closed = true;
                destStream.close();
            }
            LOGGER.debug("Upload of '" + workflowName + "' finished."
                    + " Stored in " + "'" + workflowName + "'");
            
            // The finally block still runs before this value reaches the caller.
            return success;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // swallow
                }
            }
            // The destination is closed even after a cancel or a failed write. Close errors are
            // dropped here so they cannot mask the original exception; after a completed upload
            // the stream is closed above and its errors are reported.
            if (!closed) {
                try {
                    destStream.close();
                } catch (IOException e) {
                    // swallow
                }
            }
           
        }
    }

}
