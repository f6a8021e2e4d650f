package com.talbetia.explorer.server.util;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.Deflater;

import org.eclipse.core.runtime.IProgressMonitor;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.util.FileUtil;
import org.knime.core.util.FileUtil.ZipFileFilter;
import org.knime.core.util.ProgressMonitorAdapter;

/**
 * Compresses workflow in zip file to temporary place and asynchronously
 * {@link #waitUntilDone() get notified} when the thread has finished execution.
 */
public class ZipLocalWorkflowRunnable implements Runnable {
    private final File m_sourceDir;
    /**
     * Replaced on every run call, so cancel only reaches the monitor of the run in progress or the
     * last one.
     */
    private ExecutionMonitor m_execMon = new ExecutionMonitor();
    private final AtomicBoolean m_done = new AtomicBoolean(false);
    private File m_tmpZipFile;
    private Collection<String> m_exclFilenames = Collections.emptySet();
    private String m_errorMsg;

    /**
     * Creates new instance of <code>ZipLocalWorkflowRunnable</code> that will
     * zip the specified directory.
     *
     * @param sourceDir
     *            the directory to be zipped (must not be null, must exist and
     *            must be a directory)
     */
    public ZipLocalWorkflowRunnable(final File sourceDir) {
        if (sourceDir == null) {
            throw new NullPointerException("Zip source can't be null");
        }
        m_sourceDir = sourceDir;
    }

    /**
     * Sets the list of filenames that are to be excluded. Any file or
     * subdirectory that matches a name in that list will be ignored.
     *
     * @param exclFilenames
     *            The list of filenames that should be excluded.
     */
    public void setFilenameExcludeList(final Collection<String> exclFilenames) {
        if (exclFilenames != null) {
            // Copied into a set, so later changes to the caller's collection have no effect and
            // lookups stay fast.
            m_exclFilenames = new HashSet<String>(exclFilenames);
        } else {
            m_exclFilenames = Collections.emptySet();
        }
    }

    /**
     * Executes the zipping function as indicated by {@link Runnable}.
     *
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        run(null);
    }

    /**
     * Executes the zipping function, but additionally checks the progress
     * monitor for cancellation.
     *
     * @param monitor
     *            a progress monitor
     */
    public void run(final IProgressMonitor monitor) {
        if (monitor != null) {
            m_execMon = new ExecutionMonitor(new ProgressMonitorAdapter(
                    monitor));
            monitor.beginTask("Preparing workflow " + m_sourceDir.getName()
                    + " for upload", IProgressMonitor.UNKNOWN);
            monitor.subTask("Compressing workflow...");
        } else {
            m_execMon = new ExecutionMonitor();
        }
        try {
            m_tmpZipFile = zipWorkflow();
            m_errorMsg = null;
        } catch (Throwable e) {
            m_tmpZipFile = null;
            m_errorMsg = e.getMessage();
        } finally {
            // Signalled in finally so that waitUntilDone always returns, even after a failure.
            done();
        }
    }

    /**
     * Cancels this thread.
     */
    public void cancel() {
        // Before run has been called this cancels a monitor that run will replace.
        m_execMon.getProgressMonitor().setExecuteCanceled();
    }

    /**
     * Sets an {@link AtomicBoolean}.
     */
    private void done() {
        synchronized (m_done) {
            m_done.set(true);
            m_done.notifyAll();
        }
    }

    /**
     * Returns when the {@link #run(IProgressMonitor)}-method has been called.
     *
     * @return true if it could wait successfully until finished, false if
     *         interrupted (due to cancellation or exception)
     */
    public boolean waitUntilDone() {
        try {
            synchronized (m_done) {
                // Looping guards against spurious wakeups; done() sets the flag and notifies under
                // the same lock.
                while (!m_done.get()) {
                    m_done.wait();
                }
            }
            // A finished but cancelled run is reported as false, the same as an interruption.
            m_execMon.checkCanceled();
            return true;
        } catch (InterruptedException ie) {
            return false;
        } catch (CanceledExecutionException cee) {
            return false;
        }
    }

    /**
     * Checks whether this thread is finished.
     *
     * @return if the {@link #run(IProgressMonitor)}-method finished executing.
     */
    public boolean finished() {
        synchronized (m_done) {
            return m_done.get();
        }
    }

    /**
     * Gets the temp file that has been created when zipping the workflow.
     *
     * @return a temporary file or null if not yet finished or if an error
     *         occured.
     */
    public File getZipTempFile() {
        synchronized (m_done) {
            if (m_done.get()) {
                return m_tmpZipFile;
            }
        }
        // Null here only means not finished yet; a finished run that failed also returns null from
        // inside the block.
        return null;
    }

    /**
     * Gets the error message.
     *
     * @return error message or null, if no error occurred
     */
    public String getErrorMessage() {
        return m_errorMsg;
    }

    private File zipWorkflow() throws Exception {
        if (!m_sourceDir.exists()) {
            throw new IOException("Specified workflow directory doesn't exist");
        }
        // The canonical file is checked, so a link to a directory is accepted as a source.
        if (!m_sourceDir.getCanonicalFile().isDirectory()) {
            throw new IOException("Specified upload source is not a directory");
        }

        ZipFileFilter filter = new ZipFileFilter() {
            @Override
            public boolean include(final File f) {
                // Matching is by plain name only, so an excluded name is skipped at any depth.
                return !m_exclFilenames.contains(f.getName());
            }
        };

        File zipFile = null;
        try {
            zipFile = File.createTempFile(
                    "KNIMETmpZipFlow" + m_sourceDir.getName(), ".zip");
            FileUtil.zipDir(zipFile, m_sourceDir, Deflater.BEST_COMPRESSION,
                    filter, m_execMon);
        } catch (Exception ex) {
            // A partly written temp file is deleted so that failed runs leave nothing behind.
            if (zipFile != null) {
                zipFile.delete();
            }
            throw ex;
        }
        return zipFile;

    }
}
