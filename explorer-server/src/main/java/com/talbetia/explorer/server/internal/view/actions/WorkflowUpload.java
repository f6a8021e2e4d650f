/*
 * Uploads a local workflow, workflow group or single file to a remote explorer destination, either
 * behind a busy cursor (run) or as a background job (schedule). Both paths end in runSync, which
 * calls runSyncInternal and then hands null or the thrown exception to the after-run callback on
 * the display thread before rethrowing. Directories are first exported to a temporary zip; files
 * are sent as they are; both are streamed in 1 MB chunks with progress and cancel checks. An
 * upload over the content provider's limit is skipped, and only after the parent is refreshed and
 * the temp zip removed is it reported as a CoreException. Subclasses can change the source by
 * overriding getSourceLocation.
 */
package com.talbetia.explorer.server.internal.view.actions;

import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.explorer.server.ServerExplorerFileStore;
import com.talbetia.explorer.server.ServerUploadStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileInfo;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.LocalExplorerFileStore;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;
import org.knime.workbench.explorer.filesystem.RemoteUploadStream;
import org.knime.workbench.explorer.filesystem.TmpLocalExplorerFile;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.ExplorerJob;
import org.knime.workbench.explorer.view.actions.export.WorkflowExporter;
import org.osgi.framework.FrameworkUtil;

/**
 * Offers opportunity to run the upload asynchronously, e.g. drag and drop
 * operations where the UI should not be locked during upload.
 *
 */
@SuppressWarnings("restriction")
public class WorkflowUpload {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(WorkflowUpload.class);

    /**
     * May be null when a subclass supplies the file; names then come from the file path, and
     * deleteSource must be false because deletion goes through this field.
     */
    private final LocalExplorerFileStore m_source;

    private RemoteExplorerFileStore m_destination;

    private final boolean m_deleteSource;

    /**
     * Passed to the workflow exporter when a directory is zipped.
     */
    private final boolean m_excludeDataInWorkflows;

    /**
     * Starts null; runSyncInternal sets it on the first run and rebuilds it from itself on each
     * later run.
     */
    private WorkflowPermission m_wp = null;

    private final Shell m_parentShell;

    /**
     * Receives null after a successful runSync or the thrown exception after a failed one, always
     * on the display thread.
     */
    private final AbstractContentProvider.AfterRunCallback m_callback;

    /**
     * Create a new upload job.
     *
     * @param source the source file or directory
     * @param destination the destination in the server repository
     * @param deleteSource if true, the workflow gets deleted locally after
     *            successful transfer
     * @param callback a class, which runs once the upload has finished or failed
     */
    public WorkflowUpload(final Shell parentShell, final LocalExplorerFileStore source,
        final RemoteExplorerFileStore destination, final boolean deleteSource,
        boolean excludeDataInWorkflows, AbstractContentProvider.AfterRunCallback callback) {
        m_excludeDataInWorkflows = excludeDataInWorkflows;
        m_callback = callback;
        m_source = source;
        m_destination = destination;
        m_deleteSource = deleteSource;
        m_parentShell = parentShell;

    }

    /**
     * Returns the local file of the source; subclasses may return another location.
     *
     * @throws CoreException
     */
    protected File getSourceLocation() throws CoreException {
        // A null result makes runSyncInternal return without uploading.
        return m_source.toLocalFile();
    }

    /**
     * Runs upload in progress dialog. In case of exception, shows it in an error
     * dialog and returns normally.
     */
    public void run() {
        try {
            // Runs the upload with a progress monitor while the UI shows a busy cursor; checked
            // exceptions from runSync are wrapped in RuntimeException so they can leave the
            // runnable and reach the catch below.
            PlatformUI.getWorkbench().getProgressService().busyCursorWhile(new IRunnableWithProgress() {

                @Override
                public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    try {
                        runSync(monitor);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });

        } catch (Exception e) {
            // Every failure ends here: it is logged, and a generic dialog is shown only when a
            // shell was given.
            LOGGER.error("Upload error: " + e.getMessage(), e);
            if (m_parentShell != null) {
                MessageDialog.openError(m_parentShell,
                    "Upload Error", "Unable to successfully complete the upload. Please see the log file for details.");
            }
        }
    }

    /**
     * @throws CoreException
     */
    public final void runSync(final IProgressMonitor monitor) throws CoreException {
        // The callback sees each outcome once, before the exception reaches the caller; checked
        // exceptions other than CoreException, such as IOException, are wrapped in
        // RuntimeException.
        try {
            runSyncInternal(monitor);
            AbstractContentProvider.AfterRunCallback.callCallbackInDisplayThread(m_callback, null);
        } catch (Exception e) {
            AbstractContentProvider.AfterRunCallback.callCallbackInDisplayThread(m_callback, e);
            if (e instanceof CoreException) {
                throw (CoreException)e;
            } else if (e instanceof RuntimeException) {
                throw (RuntimeException)e;
            } else {
                throw new RuntimeException(e);
            }
        }
    }

    private void runSyncInternal(final IProgressMonitor monitor) throws IOException, CoreException {
        // Without a destination or a source file there is nothing to upload; these early returns
        // count as success for the callback.
        if (m_destination == null) {
            return;
        }
        File srcFile = getSourceLocation();
        if (srcFile == null) {
            return;
        }

        // Used in log and error messages: the store's mount path when there is a local store,
        // otherwise the absolute file path.
        String sourceName = m_source != null ? m_source.getMountIDWithFullPath() : srcFile.getAbsolutePath();
        File uploadLoc = null;
        String destName = m_destination.getFullName();
        // defensive copy of the permissions, or the defaults for a new server item
        if (m_wp != null) {
            // On a repeat run the earlier permissions are rebuilt with the copy constructor; on
            // the first run server destinations get the defaults for a new item and other
            // destinations leave it null.
            m_wp = new WorkflowPermission(m_wp.getOwnerName(), m_wp);
        } else if (m_destination instanceof ServerExplorerFileStore) {
            m_wp = ServerExplorerFileStore.getDefaultPermissionsForNewServerItem(
                    (ServerExplorerFileStore)m_destination);
        }

        // Total work is 100 units: for a directory 30 go to zipping and 70 to the upload, while a
        // plain file spends all 100 on the upload.
        SubMonitor subMonitor = SubMonitor.convert(monitor, 100);

        //zipping (flow and) directory to temporary zip file
        boolean uploadingWorkflowGroup = false;
        // Without a content provider the limit is Long.MAX_VALUE, so the size checks below never
        // trip.
        long uploadLimit = m_destination.getContentProvider() == null
                ? Long.MAX_VALUE : m_destination.getContentProvider().getUploadLimit();
        long uploadSize = -1;
        boolean uploadLimitExceeded = false;
        RemoteUploadStream uploadStream;
        boolean isZippedFlow;
        SubMonitor uploadMonitor;
        if (srcFile.isDirectory()) {
            SubMonitor zipMonitor = subMonitor.split(30);
            // The temp zip is removed further below once the upload step is over, whether it was
            // sent, canceled or skipped for size.
            uploadLoc = File.createTempFile("KNIMETmpZipFlow" + srcFile.getName(), ".zip");
            // Without a local store the directory is wrapped in a temporary explorer file so the
            // exporter has a store to start from.
            Object exportSource = m_source != null ? m_source : new TmpLocalExplorerFile(srcFile, true);
            //collect the source and all items below it
            List<AbstractExplorerFileStore> list = new ArrayList<>();
            list.add((AbstractExplorerFileStore)exportSource);
            // Breadth-first walk: the list grows while it is read and its size is checked on each
            // pass, so children added for a group are visited in turn.
            for (int i=0; i<list.size(); i++) {
                AbstractExplorerFileStore store = list.get(i);
                AbstractExplorerFileInfo info = store.fetchInfo();
                if (info.isWorkflowGroup()) {
                    list.addAll(Arrays.asList(AbstractContentProvider.getWorkflowgroupChildren(store)));
                }
            }
            WorkflowExporter exporter = new WorkflowExporter(
                    uploadLoc, (AbstractExplorerFileStore)exportSource, list, m_excludeDataInWorkflows);
            exporter.doFinish(zipMonitor);
            uploadSize = uploadLoc.length();
            uploadLimitExceeded = uploadSize > uploadLimit;
            // A group upload is more than one collected item, or a single root that is itself a
            // group, as with an empty group.
            uploadingWorkflowGroup = list.size() > 1 || list.get(0).fetchInfo().isWorkflowGroup();
            // No stream is opened when the zip is over the limit, so nothing is sent to the
            // server.
            uploadStream = uploadLimitExceeded ? null : m_destination.openWorkflowUploadStream(uploadingWorkflowGroup);
            isZippedFlow = true;
            uploadMonitor = subMonitor.newChild(70); //remaining work
        } else {
            uploadLoc = srcFile;
            uploadSize = uploadLoc.length();
            uploadLimitExceeded = uploadSize > uploadLimit;
            uploadStream = uploadLimitExceeded ? null : m_destination.openFileUploadStream();;
            isZippedFlow = false;
            uploadMonitor = subMonitor.newChild(100); //all work
        }
        uploadMonitor.beginTask("Uploading " + sourceName + " to " + destName, 100);

        //upload
        boolean success = false;
        // success stays false when the limit is exceeded, so the local source is never deleted in
        // that case.
        if (!uploadLimitExceeded) {
            try (InputStream inStream = new FileInputStream(uploadLoc)) {
                success = uploadWorkflow(inStream, m_destination.getName(), uploadStream,
                    m_wp, uploadLoc.length(), uploadMonitor);
            }
            String msg = "Uploading '" + sourceName + "' to '" + destName
                    + (success ? "' finished." : "' canceled by user.");
            LOGGER.info(msg);
        }
        // Refreshes even after a skipped or canceled upload so the view matches the server.
        m_destination.getParent().refresh();

        //delete (workflow|directory)
        if (isZippedFlow && !uploadLoc.delete()) {
            LOGGER.info("Deletion of temp zip file for upload failed (return value false) " + uploadLoc);
        }
        // The local source is deleted only after a complete upload that was not canceled.
        if (success && m_deleteSource) {
            m_source.delete(0, uploadMonitor);
        }

        //notify user on upload limit exceeded
        if (uploadLimitExceeded) {
            // Sizes are whole MB by shifting right 20 bits, e.g. 157286400 bytes gives 150 MB; the
            // hint depends on whether a group, a workflow directory or a plain file was sent.
            throw new CoreException(new Status(IStatus.ERROR, FrameworkUtil.getBundle(getClass())
                    .getSymbolicName(), "Upload of '" + sourceName + "' to '" + m_destination.getMountID()
                    + "' failed: complete size (" + (uploadSize >> 20) + " MB) exceeds upload limit ("
                    + (uploadLimit >> 20) + " MB)." + (uploadingWorkflowGroup
                    ? " Please split upload of workflow groups into multiple smaller uploads."
                    : srcFile.isDirectory()
                    ? " Please reset workflow (partially) to resize it."
                    : "")));
        }
    }


    /**
     * Uploads workflow (or directory) to server.
     * @param inStream input stream of the zipped flow.
     * @param workflowName name of unzipped workflow (without path).
     * @param destStream stream to the destination.
     * @param permission of the workflow=directory.
     * @param length number of bytes to upload.
     * @param monitor a new monitor for the copy operation (not null).
     * @throws IOException In case of some connection problems during the copy operation.
     * @throws CoreException If the upload fails.
     * @return true if the upload was successful, false if it was canceled.
     */
    private static boolean uploadWorkflow(final InputStream inStream, final String workflowName,
        final RemoteUploadStream destStream, final WorkflowPermission permission, final long length,
        final IProgressMonitor monitor) throws CoreException, IOException {
        boolean success = true;
        // Rounds down to whole megabytes: a 3.5 MB stream is shown as 3MB.
        final long MBs = length >> 20;
        monitor.subTask("Uploading " + workflowName + " (" + MBs + "MB)");
        int workReported = 0;
        // Try-with-resources closes the destination stream whether the loop ends normally or
        // breaks on cancel; the read buffer and the copy buffer are both 1 MB.
        try (RemoteUploadStream out = destStream; InputStream in = new BufferedInputStream(inStream, 1048576)) {
            // Permissions are set only on server upload streams; other remote streams are sent
            // without them.
            if (out instanceof ServerUploadStream) {
                ((ServerUploadStream)out).setPermissions(permission);
            }
            long sum = 0L;
            final byte[] buffer = new byte[1048576];
            int b;
            LOGGER.debug("Uploading " + workflowName + " (" + (length >> 20) + "MB)");
            while ((b = in.read(buffer)) >= 0) {
                out.write(buffer, 0, b);
                // Cancellation is checked after each chunk is written, so the chunk in hand is
                // still sent before the stream is canceled.
                if (monitor.isCanceled()) {
                    LOGGER.debug("Upload was canceled. (" + workflowName + ")");
                    success = false;
                    out.cancel();
                    break;
                }
                sum += b;
                // Percentage done, reported only as increments: with length 4 MB the first 1 MB
                // chunk gives 25, so 25 units are reported and 25 becomes the new baseline.
                final int worked = (int)Math.floor((sum / (double)length) * 100.0);
                if (worked > workReported) {
                    int toReport = worked - workReported;
                    monitor.worked(toReport);
                    workReported = worked;
                }
                monitor.subTask("Uploaded " + (sum >> 20) + "MB of " + MBs + "MB");
            }
            LOGGER.debug("Upload of '" + workflowName + "' finished. Stored in '"
                    + workflowName + "'");
            // Closing the stream when the try block ends may still take time on the server side,
            // which this message covers.
            monitor.subTask("Upload done. Waiting for the server to wrap up...");
        }
        return success;
    }



    /**
     * Schedule upload job in a worker thread, i.e. the UI is not locked.
     */
    public void schedule() throws CoreException {
        // Names are read before the job starts, so getSourceLocation is called here and again
        // inside runSyncInternal.
        final String sourceName = getSourceLocation().getName();
        final String destinationName = m_destination.getMountIDWithFullPath();
        ExplorerJob j = new ExplorerJob("Upload of " + sourceName + " to " + destinationName) {
            @Override
            protected IStatus run(final IProgressMonitor monitor2) {
                // Begins a one-unit task that only labels the job; runSync then turns the same
                // monitor into its own 100 units.
                monitor2.beginTask("Uploading " + sourceName + " to " + destinationName, 1);
                try {
                    runSync(monitor2);
                } catch (CoreException e) {
                    LOGGER.info("Failed uploading " + sourceName + " to " + destinationName + ": " + e.getMessage(), e);
                    // A CoreException, including the upload-limit error, becomes the job's result
                    // status; runtime exceptions propagate out of the job.
                    return e.getStatus();
                }
                return Status.OK_STATUS;
            }
        };
        j.schedule();
    }

}
