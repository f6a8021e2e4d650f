package com.talbetia.enterprise.client.api.poolbean;

import com.talbetia.enterprise.utility.PermissionException;

import java.io.IOException;
import java.util.Collection;

/** Remote bean that informs about the jobs on the server. */
public interface WorkflowPoolManagerBeanRemote {

    /**
     * @param workflowPath a workflow
     * @return the jobs loaded from it
     * @throws IOException if the workflow doesn't exist
     * @throws PermissionException if the user may not see its jobs
     */
    Collection<JobInfo> getJobInfos(String workflowPath) throws IOException, PermissionException;
}
