// Stand-in for the workflow server: its job list bean; not the server's code.
package com.talbetia.serverstandin.beans;

import com.talbetia.enterprise.client.api.poolbean.ExecID;
import com.talbetia.enterprise.client.api.poolbean.JobInfo;
import com.talbetia.enterprise.client.api.poolbean.WorkflowPoolManagerBeanRemote;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.enterprise.utility.WorkflowState;
import com.talbetia.serverstandin.Repository;

import java.io.IOException;
import java.util.Collection;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ejb.Remote;
import javax.ejb.Stateless;

/** Lists the jobs of a workflow. */
@Stateless
@Remote(WorkflowPoolManagerBeanRemote.class)
public class WorkflowPoolManagerBean extends BeanSupport implements WorkflowPoolManagerBeanRemote {

    @Override
    public Collection<JobInfo> getJobInfos(final String workflowPath) throws IOException, PermissionException {
        String user = user();
        Repository.Item wf = repo().item(user, workflowPath);
        return repo().jobs(user).stream().filter(j -> j.m_workflow.equals(wf.m_path))
            .map(j -> new JobInfo(new ExecID(UUID.fromString(j.m_id)), j.m_owner, j.m_name,
                WorkflowState.valueOf(j.m_state), j.m_activity, wf.m_modified > j.m_created))
            .collect(Collectors.toList());
    }
}
