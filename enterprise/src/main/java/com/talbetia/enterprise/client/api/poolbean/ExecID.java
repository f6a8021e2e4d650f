package com.talbetia.enterprise.client.api.poolbean;

import java.io.Serializable;
import java.util.UUID;

/** Identifies a job on the server. */
public final class ExecID implements Serializable {

    private static final long serialVersionUID = 1L;

    private final UUID m_jobID;

    /** @param jobID the job's id */
    public ExecID(final UUID jobID) {
        m_jobID = jobID;
    }

    /** @return the job's id */
    public UUID getJobID() {
        return m_jobID;
    }

    @Override
    public boolean equals(final Object obj) {
        // Equality and hash use only the job's UUID. Two ExecIDs for the same job are therefore
        // equal and match as map or set keys.
        return obj instanceof ExecID && m_jobID.equals(((ExecID)obj).m_jobID);
    }

    @Override
    public int hashCode() {
        return m_jobID.hashCode();
    }

    @Override
    public String toString() {
        return m_jobID.toString();
    }
}
