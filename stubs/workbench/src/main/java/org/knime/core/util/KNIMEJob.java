// Stand-in for the host workbench; not the host's code.
package org.knime.core.util;

import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.Bundle;

/**
 * A background job of a plug-in.
 */
public abstract class KNIMEJob extends Job {

    /**
     * @param name the job's name
     * @param bundle the plug-in the job belongs to (null when not running in OSGi)
     */
    protected KNIMEJob(final String name, final Bundle bundle) {
        super(name);
    }
}
