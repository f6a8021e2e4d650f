package com.talbetia.enterprise.client.api.poolbean;

import com.talbetia.enterprise.utility.WorkflowState;

import java.io.Serializable;

/** What the server tells about a job (a workflow loaded in memory). */
public final class JobInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Compare jobs through this ExecID's equals, which goes by the UUID alone.
     */
    private final ExecID m_execID;

    private final String m_jobOwner;

    private final String m_jobCustomName;

    private final WorkflowState m_state;

    /**
     * Epoch milliseconds as passed in. This is a value taken when the info was built and does not
     * follow the job afterwards.
     */
    private final long m_lastActivity;

    /**
     * All fields are final, so a JobInfo never reflects later changes on the server. Fetch new
     * infos to see the current state.
     */
    private final boolean m_outDated;

    /**
     * @param execID the job's id
     * @param jobOwner the user who created the job
     * @param jobCustomName the job's name
     * @param state the job's state
     * @param lastActivity time of the job's last activity, in milliseconds since the epoch
     * @param outDated whether the workflow changed since the job was created
     */
    public JobInfo(final ExecID execID, final String jobOwner, final String jobCustomName, final WorkflowState state,
        final long lastActivity, final boolean outDated) {
        m_execID = execID;
        m_jobOwner = jobOwner;
        m_jobCustomName = jobCustomName;
        m_state = state;
        m_lastActivity = lastActivity;
        m_outDated = outDated;
    }

    /** @return the job's id */
    public ExecID getExecID() {
        return m_execID;
    }

    /** @return the user who created the job */
    public String getJobOwner() {
        return m_jobOwner;
    }

    /** @return the job's name */
    public String getJobCustomName() {
        return m_jobCustomName;
    }

    /** @return the job's state */
    public WorkflowState getState() {
        return m_state;
    }

    /** @return time of the job's last activity, in milliseconds since the epoch */
    public long getLastActivity() {
        return m_lastActivity;
    }

    /** @return whether the workflow changed since the job was created */
    public boolean isOutDated() {
        return m_outDated;
    }
}
