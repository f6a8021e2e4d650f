// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.view;

import org.eclipse.core.runtime.jobs.Job;

/**
 * A background job of the explorer.
 */
public abstract class ExplorerJob extends Job {

    /** @param name the name shown in the progress view */
    public ExplorerJob(final String name) {
        super(name);
    }
}
