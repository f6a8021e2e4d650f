package com.talbetia.explorer.server;

import org.eclipse.core.runtime.jobs.Job;

/**
 * Abstract class to implement Jobs that interact with the server. This class
 * merely adds the job to a job family.
 *
 */
public abstract class ServerJob extends Job {

    /** The static member that is used for this family of jobs. */
    public static final Object SERVER_JOB_FAMILY = new Object();

    /**
     * @param name of the job.
     */
    public ServerJob(final String name) {
        // setUser(true) marks this as a user-initiated job, so the platform may show it in a
        // progress dialog instead of only running it in the background.
        super(name);
        setUser(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean belongsTo(final Object family) {
        // Identity comparison: only the shared SERVER_JOB_FAMILY instance matches, so callers must
        // pass that exact object to find, join or cancel all server jobs.
        if (family == SERVER_JOB_FAMILY) {
            return true;
        }
        return false;
    }
}
