// Stand-in for the workflow server: its scheduling bean; not the server's code.
package com.talbetia.serverstandin.beans;

import com.talbetia.enterprise.client.api.ExecutionInfo;
import com.talbetia.enterprise.client.api.NotificationSettings;
import com.talbetia.enterprise.client.api.jobactions.Action;
import com.talbetia.enterprise.client.api.scheduled.JobSchedule;
import com.talbetia.enterprise.client.api.schedulerbean.SchedulerBeanRemote;
import com.talbetia.enterprise.client.api.serveritem.ScheduledItem;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.enterprise.utility.WorkflowCredentials;
import com.talbetia.enterprise.utility.WorkflowVariable;
import com.talbetia.serverstandin.Repository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.ejb.Remote;
import javax.ejb.Stateless;

import org.knime.core.node.dialog.ExternalNodeData;

/** Keeps the scheduled executions of workflows (the stand-in starts no jobs from them). */
@Stateless
@Remote(SchedulerBeanRemote.class)
public class SchedulerBean extends BeanSupport implements SchedulerBeanRemote {

    @Override
    public Collection<ScheduledItem> getScheduledItems(final String workflowPath) throws IOException,
        PermissionException {
        String user = user();
        Repository.Item wf = repo().item(user, workflowPath);
        List<ScheduledItem> result = new ArrayList<>();
        for (Repository.Schedule s : repo().schedules(user)) {
            if (s.m_workflow.equals(wf.m_path)) {
                result.add(new ScheduledItem(s.m_workflow + "/" + s.m_name, s.m_owner,
                    (ExecutionInfo)deserialize(s.m_ejb)));
            }
        }
        return result;
    }

    @Override
    public void scheduleExecution(final UUID scheduleID, final String workflowPath, final JobSchedule schedule,
        final List<WorkflowVariable> flowVariables, final Map<String, WorkflowCredentials> credentials,
        final boolean reset, final boolean discardAfterExec, final String name, final NotificationSettings settings,
        final Map<String, ExternalNodeData> inputParameters, final Collection<Action> actions) throws IOException,
        PermissionException {
        Repository.Schedule s = repo().schedule(user(), workflowPath, scheduleID.toString());
        s.m_name = name;
        s.m_ejb = serialize(new ExecutionInfo(name, schedule, reset, discardAfterExec, discardAfterExec,
            flowVariables, credentials, inputParameters, settings, actions));
        repo().changed(s);
    }

    @Override
    public void deleteSchedule(final UUID scheduleID) throws IOException, PermissionException {
        repo().deleteSchedule(user(), scheduleID.toString());
    }
}
