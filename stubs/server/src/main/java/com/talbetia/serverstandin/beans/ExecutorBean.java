// Stand-in for the workflow server: its job bean; not the server's code.
package com.talbetia.serverstandin.beans;

import com.talbetia.enterprise.client.api.NotificationSettings;
import com.talbetia.enterprise.client.api.Permission.Right;
import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.client.api.execbean.ExecutorBeanRemote;
import com.talbetia.enterprise.client.api.jobactions.Action;
import com.talbetia.enterprise.client.api.repositorybean.RepositoryEntry;
import com.talbetia.enterprise.client.api.serveritem.ServerItemType;
import com.talbetia.enterprise.utility.ConfigurationUtil;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.enterprise.utility.WorkflowCredentials;
import com.talbetia.enterprise.utility.WorkflowState;
import com.talbetia.enterprise.utility.WorkflowVariable;
import com.talbetia.serverstandin.Repository;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonValue;

import org.knime.core.node.InvalidSettingsException;

/**
 * Loads workflows as jobs, with the workflow variables that the workflow's configuration offers, and keeps their
 * settings. The stand-in commands no executor: executing a job sets it to
 * EXECUTING, cancelling to EXECUTION_CANCELLED and resetting to IDLE; nothing runs.
 */
@Stateless
@Remote(ExecutorBeanRemote.class)
public class ExecutorBean extends BeanSupport implements ExecutorBeanRemote {

    private static final String VARIABLES = "variables";

    private static final String CREDENTIALS = "credentials";

    private static final String NOTIFICATIONS = "notifications";

    private static final String ACTIONS = "actions";

    @Override
    public RepositoryEntry loadWorkflow(final String workflowPath, final String customName)
        throws ExecutorException, PermissionException {
        try {
            Repository.Job j = repo().createJob(user(), workflowPath, customName);
            String configuration = repo().item(user(), j.m_workflow).m_configuration;
            if (configuration != null) { // the workflow's variables with the defaults its configuration gives
                try (JsonReader reader = Json.createReader(new StringReader(configuration))) {
                    JsonObject entries = reader.readObject();
                    JsonObjectBuilder defaults = Json.createObjectBuilder();
                    entries.forEach((k, v) -> defaults.add(k,
                        v.asJsonObject().getOrDefault("default", JsonValue.NULL)));
                    set(UUID.fromString(j.m_id), VARIABLES, new ArrayList<>(
                        ConfigurationUtil.extractWorkflowVariables(defaults.build(), entries)));
                } catch (InvalidSettingsException e) {
                    throw new ExecutorException(e.getMessage(), e);
                }
            }
            RepositoryEntry e = new RepositoryEntry(j.m_workflow + "/" + j.m_name, ServerItemType.ExecFlow,
                j.m_owner, EnumSet.allOf(Right.class));
            e.setId(UUID.fromString(j.m_id));
            e.setState(WorkflowState.valueOf(j.m_state));
            e.setLastModified(j.m_activity);
            return e;
        } catch (IOException e) {
            throw new ExecutorException(e.getMessage(), e);
        }
    }

    private Repository.Job job(final UUID jobID) throws ExecutorException {
        try {
            return repo().job(user(), jobID.toString());
        } catch (IOException e) {
            throw new ExecutorException(e.getMessage(), e);
        }
    }

    private Object get(final UUID jobID, final String key) throws ExecutorException {
        try {
            return deserialize(job(jobID).m_ejb.get(key));
        } catch (IOException e) {
            throw new ExecutorException(e.getMessage(), e);
        }
    }

    private void set(final UUID jobID, final String key, final Serializable value) throws ExecutorException {
        Repository.Job j = job(jobID);
        try {
            j.m_ejb.put(key, serialize(value));
        } catch (IOException e) {
            throw new ExecutorException(e.getMessage(), e);
        }
        repo().changed(j);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<WorkflowVariable> getWorkflowVariables(final UUID jobID) throws ExecutorException {
        Object v = get(jobID, VARIABLES);
        return (v == null) ? new ArrayList<>() : (List<WorkflowVariable>)v;
    }

    @Override
    public void setWorkflowVariables(final UUID jobID, final WorkflowVariable[] variables) throws ExecutorException {
        set(jobID, VARIABLES, new ArrayList<>(Arrays.asList(variables)));
    }

    @SuppressWarnings("unchecked")
    @Override
    public Collection<WorkflowCredentials> getWorkflowCredentials(final UUID jobID) throws ExecutorException {
        Object v = get(jobID, CREDENTIALS);
        return (v == null) ? new ArrayList<>() : new ArrayList<>(((Map<String, WorkflowCredentials>)v).values());
    }

    @Override
    public void setWorkflowCredentials(final UUID jobID, final Map<String, WorkflowCredentials> credentials)
        throws ExecutorException {
        set(jobID, CREDENTIALS, new HashMap<>(credentials));
    }

    @Override
    public void setDiscardAfterExec(final UUID jobID, final boolean discard) throws ExecutorException {
        Repository.Job j = job(jobID);
        j.m_discardSuccess = discard;
        j.m_discardFailure = discard;
        repo().changed(j);
    }

    @Override
    public void setNotificationSettings(final UUID jobID, final NotificationSettings settings)
        throws ExecutorException {
        set(jobID, NOTIFICATIONS, settings);
    }

    @Override
    public void setActions(final UUID jobID, final Collection<Action> actions) throws ExecutorException {
        set(jobID, ACTIONS, (actions == null) ? null : new ArrayList<>(actions));
    }

    private void state(final UUID jobID, final WorkflowState state) throws ExecutorException {
        Repository.Job j = job(jobID);
        j.m_state = state.name();
        repo().changed(j);
    }

    @Override
    public void execute(final UUID jobID) throws ExecutorException {
        state(jobID, WorkflowState.EXECUTING);
    }

    @Override
    public void cancel(final UUID jobID) throws ExecutorException {
        state(jobID, WorkflowState.EXECUTION_CANCELLED);
    }

    @Override
    public void reset(final UUID jobID) throws ExecutorException {
        state(jobID, WorkflowState.IDLE);
    }

    @Override
    public void saveAs(final UUID jobID, final String destinationPath, final WorkflowPermission permission)
        throws ExecutorException, PermissionException {
        Repository.Job j = job(jobID);
        try {
            repo().saveJob(user(), j, destinationPath);
            if (permission != null) {
                repo().setPermissions(user(), destinationPath, toPerms(permission), permission.getOwnerName(),
                    false);
            }
        } catch (IOException e) {
            throw new ExecutorException(e.getMessage(), e);
        }
    }

    @Override
    public void discard(final UUID jobID) throws ExecutorException, PermissionException {
        try {
            repo().deleteJob(user(), jobID.toString());
        } catch (IOException e) {
            throw new ExecutorException(e.getMessage(), e);
        }
    }
}
