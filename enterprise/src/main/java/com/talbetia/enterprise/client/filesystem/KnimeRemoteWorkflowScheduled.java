package com.talbetia.enterprise.client.filesystem;

import com.talbetia.enterprise.client.api.NotificationSettings;
import com.talbetia.enterprise.client.api.jobactions.Action;
import com.talbetia.enterprise.client.api.scheduled.JobSchedule;
import com.talbetia.enterprise.utility.QueryUtils;
import com.talbetia.enterprise.utility.WorkflowCredentials;
import com.talbetia.enterprise.utility.WorkflowVariable;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.provider.FileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.knime.core.node.dialog.ExternalNodeData;

/** A scheduled execution of a workflow. Its parent is the workflow. */
public class KnimeRemoteWorkflowScheduled extends FileStore {

    private final KnimeRemoteFileSystem m_fs;

    private final String m_workflowPath;

    private final UUID m_id;

    /**
     * This is volatile because scheduleExecution may rename the item, and getName and getPath on
     * other threads must see the new name.
     */
    private volatile String m_name;

    /**
     * @param fs the file system
     * @param workflowPath the path of the workflow
     * @param id the ID of the scheduled execution
     * @param name its name
     */
    KnimeRemoteWorkflowScheduled(final KnimeRemoteFileSystem fs, final String workflowPath, final UUID id,
        final String name) {
        m_fs = fs;
        m_workflowPath = workflowPath;
        m_id = id;
        m_name = name;
    }

    @Override
    public KnimeRemoteFileSystem getFileSystem() {
        return m_fs;
    }

    @Override
    public String getName() {
        return m_name;
    }

    private String getPath() {
        // The path follows the current name, so it changes after a rename.
        return KnimeRemoteFileSystem.childPath(m_workflowPath, m_name);
    }

    @Override
    public IFileStore getParent() {
        return new KnimeRemoteFileStore(m_fs, m_workflowPath);
    }

    @Override
    public IFileStore getChild(final String name) {
        return new KnimeRemoteFileStore(m_fs, KnimeRemoteFileSystem.childPath(getPath(), name));
    }

    @Override
    public String[] childNames(final int options, final IProgressMonitor monitor) {
        return new String[0];
    }

    @Override
    public IFileInfo fetchInfo(final int options, final IProgressMonitor monitor) {
        // No entry is held for a scheduled execution, so null is passed.
        return m_fs.getInfo(m_id, getPath(), null);
    }

    @Override
    public URI toURI() {
        // The schedule ID goes into the query because the path comes from the name alone.
        return m_fs.createURI(getPath(), QueryUtils.getScheduledQueryFromID(m_id));
    }

    @Override
    public InputStream openInputStream(final int options, final IProgressMonitor monitor) throws CoreException {
        throw new FileSystemCoreException("A scheduled execution can't be read: " + getPath());
    }

    /** Removes the scheduled execution. {@inheritDoc} */
    @Override
    public void delete(final int options, final IProgressMonitor monitor) throws CoreException {
        m_fs.change("Unable to remove scheduled execution " + getPath(),
            c -> c.getSchedulerBean().deleteSchedule(m_id));
    }

    /**
     * Creates the scheduled execution on the server, or replaces its settings.
     *
     * @param schedule when it runs
     * @param flowVars the workflow variables
     * @param credentials the credentials by name, may be <code>null</code>
     * @param reset whether the job is reset before each run
     * @param discardAfterExec whether each job is discarded after its run
     * @param name the name of the scheduled execution and its jobs, <code>null</code> keeps the current name
     * @param settings who is notified, may be <code>null</code>
     * @param inputParameters the input parameters by node ID, may be <code>null</code>
     * @param mailActions what runs after each run
     * @throws FileSystemCoreException if it can't be scheduled
     */
    public void scheduleExecution(final JobSchedule schedule, final List<WorkflowVariable> flowVars,
        final Map<String, WorkflowCredentials> credentials, final boolean reset, final boolean discardAfterExec,
        final String name, final NotificationSettings settings, final Map<String, ExternalNodeData> inputParameters,
        final Collection<Action> mailActions) throws FileSystemCoreException {
        // Null lists are sent as empty lists, while null maps stay null. Every collection given is
        // copied before the server call.
        m_fs.change("Unable to schedule workflow " + m_workflowPath,
            c -> c.getSchedulerBean().scheduleExecution(m_id, m_workflowPath, schedule,
                (flowVars == null) ? new ArrayList<>() : new ArrayList<>(flowVars),
                (credentials == null) ? null : new HashMap<>(credentials), reset, discardAfterExec, name, settings,
                (inputParameters == null) ? null : new HashMap<>(inputParameters),
                (mailActions == null) ? new ArrayList<>() : new ArrayList<>(mailActions)));
        // The name is updated only after the server call succeeds, and only for a non-empty name.
        // An empty name is still sent to the server, but the local name is kept.
        if ((name != null) && !name.isEmpty()) {
            m_name = name;
        }
    }
}
