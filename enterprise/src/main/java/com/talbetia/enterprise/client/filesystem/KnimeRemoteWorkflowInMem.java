package com.talbetia.enterprise.client.filesystem;

import com.talbetia.enterprise.client.api.NotificationSettings;
import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.client.api.jobactions.Action;
import com.talbetia.enterprise.client.api.poolbean.ExecID;
import com.talbetia.enterprise.client.api.repositorybean.RepositoryEntry;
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

/** A job on the server: a workflow loaded for execution. Its parent is the workflow. */
public class KnimeRemoteWorkflowInMem extends FileStore {

    private final KnimeRemoteFileSystem m_fs;

    private final String m_workflowPath;

    private final ExecID m_execID;

    private final String m_name;

    private final RepositoryEntry m_entry;

    /**
     * @param fs the file system
     * @param workflowPath the path of the workflow
     * @param jobID the job's ID
     * @param name the job's name
     * @param entry the job as the server last reported it, may be <code>null</code>
     */
    KnimeRemoteWorkflowInMem(final KnimeRemoteFileSystem fs, final String workflowPath, final UUID jobID,
        final String name, final RepositoryEntry entry) {
        m_fs = fs;
        m_workflowPath = workflowPath;
        // The ID is wrapped once here, and id() unwraps it for every server call.
        m_execID = new ExecID(jobID);
        m_name = name;
        // This may be null. fetchInfo passes it on to getInfo as it is.
        m_entry = entry;
    }

    /** @return the ID of the job */
    public ExecID getExecID() {
        return m_execID;
    }

    private UUID id() {
        return m_execID.getJobID();
    }

    @Override
    public KnimeRemoteFileSystem getFileSystem() {
        return m_fs;
    }

    @Override
    public String getName() {
        return m_name;
    }

    @Override
    public IFileStore getParent() {
        // A new store for the workflow is built on each call, not cached.
        return new KnimeRemoteFileStore(m_fs, m_workflowPath);
    }

    @Override
    public IFileStore getChild(final String name) {
        // Children resolve under the job's path, even though childNames never lists any.
        return new KnimeRemoteFileStore(m_fs, KnimeRemoteFileSystem.childPath(getPath(), name));
    }

    private String getPath() {
        // The path is the workflow path plus the job name, so jobs with the same name share a
        // path. Only the query in toURI tells them apart.
        return KnimeRemoteFileSystem.childPath(m_workflowPath, m_name);
    }

    @Override
    public String[] childNames(final int options, final IProgressMonitor monitor) {
        // A job has no children.
        return new String[0];
    }

    @Override
    public IFileInfo fetchInfo(final int options, final IProgressMonitor monitor) {
        return m_fs.getInfo(id(), getPath(), m_entry);
    }

    @Override
    public URI toURI() {
        // The job ID goes into the query because the path alone comes from the name and may not be
        // unique.
        return m_fs.createURI(getPath(), QueryUtils.getExecQueryFromID(id()));
    }

    @Override
    public InputStream openInputStream(final int options, final IProgressMonitor monitor) throws CoreException {
        // This always throws, since a job has no content to stream.
        throw new FileSystemCoreException("A job can't be read: " + getPath());
    }

    /** Discards the job. {@inheritDoc} */
    @Override
    public void delete(final int options, final IProgressMonitor monitor) throws CoreException {
        m_fs.change("Unable to discard job " + getPath(), c -> c.getExecutorBean().discard(id()));
    }

    /**
     * Stores the job's workflow.
     *
     * @param destinationPath where it is stored
     * @param permission the permissions of the stored workflow
     * @throws FileSystemCoreException if it can't be stored
     */
    public void saveAs(final String destinationPath, final WorkflowPermission permission)
        throws FileSystemCoreException {
        m_fs.change("Unable to save job " + getPath() + " as " + destinationPath,
            c -> c.getExecutorBean().saveAs(id(), destinationPath, permission));
    }

    /**
     * @return the credentials the workflow asks for
     * @throws FileSystemCoreException if they can't be read
     */
    public Collection<WorkflowCredentials> getWorkflowCredentials() throws FileSystemCoreException {
        return m_fs.call("Unable to read the credentials of job " + getPath(),
            c -> c.getExecutorBean().getWorkflowCredentials(id()));
    }

    /**
     * @param credentials the credentials by name
     * @throws FileSystemCoreException if they can't be set
     */
    public void setWorkflowCredentials(final Map<String, WorkflowCredentials> credentials)
        throws FileSystemCoreException {
        m_fs.call("Unable to set the credentials of job " + getPath(), c -> {
            // The map is copied into a HashMap before the server call. A null map throws
            // NullPointerException here.
            c.getExecutorBean().setWorkflowCredentials(id(), new HashMap<>(credentials));
            // call needs a result, and null stands in for a call with none.
            return null;
        });
    }

    /**
     * @param variables the new values of the workflow variables
     * @throws IllegalStateException if they can't be set
     */
    public void setWorkflowVariables(final WorkflowVariable[] variables) {
        // Unlike the other setters, a failure here is rethrown unchecked, as IllegalStateException
        // with the same message and the cause attached.
        try {
            m_fs.call("Unable to set the workflow variables of job " + getPath(), c -> {
                c.getExecutorBean().setWorkflowVariables(id(), variables);
                return null;
            });
        } catch (FileSystemCoreException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * @return the workflow variables
     * @throws IllegalStateException if they can't be read
     */
    public List<WorkflowVariable> getWorkflowVariables() {
        try {
            // The result is copied into a new ArrayList. A null result throws
            // NullPointerException.
            return new ArrayList<>(m_fs.call("Unable to read the workflow variables of job " + getPath(),
                c -> c.getExecutorBean().getWorkflowVariables(id())));
        } catch (FileSystemCoreException e) {
            // A read failure is rethrown unchecked with the same message and the cause attached.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * @param discard whether the job is discarded after its execution
     * @throws FileSystemCoreException if it can't be set
     */
    public void setDiscardAfterExec(final boolean discard) throws FileSystemCoreException {
        m_fs.call("Unable to set the discard option of job " + getPath(), c -> {
            c.getExecutorBean().setDiscardAfterExec(id(), discard);
            return null;
        });
    }

    /**
     * @param settings who is notified after the execution, may be <code>null</code>
     * @throws FileSystemCoreException if it can't be set
     */
    public void notifyAfterExec(final NotificationSettings settings) throws FileSystemCoreException {
        m_fs.call("Unable to set the notifications of job " + getPath(), c -> {
            c.getExecutorBean().setNotificationSettings(id(), settings);
            return null;
        });
    }

    /**
     * @param actions what runs after the execution
     * @throws FileSystemCoreException if they can't be set
     */
    public void actionsAfterExec(final Collection<Action> actions) throws FileSystemCoreException {
        m_fs.call("Unable to set the actions of job " + getPath(), c -> {
            // The actions are copied into an ArrayList. Null actions throw NullPointerException.
            c.getExecutorBean().setActions(id(), new ArrayList<>(actions));
            return null;
        });
    }

    /** @throws FileSystemCoreException if the job can't be executed */
    public void execute() throws FileSystemCoreException {
        m_fs.change("Unable to execute job " + getPath(), c -> c.getExecutorBean().execute(id()));
    }

    /** @throws FileSystemCoreException if the job can't be canceled */
    public void cancel() throws FileSystemCoreException {
        m_fs.change("Unable to cancel job " + getPath(), c -> c.getExecutorBean().cancel(id()));
    }

    /** @throws FileSystemCoreException if the job can't be reset */
    public void reset() throws FileSystemCoreException {
        m_fs.change("Unable to reset job " + getPath(), c -> c.getExecutorBean().reset(id()));
    }
}
