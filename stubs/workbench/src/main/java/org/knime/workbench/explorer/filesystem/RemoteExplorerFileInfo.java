// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.filesystem;

/**
 * Information about an item on a remote server: besides the item kind it tells about jobs, schedules and rights.
 */
public abstract class RemoteExplorerFileInfo extends AbstractExplorerFileInfo {

    /** Creates an info without a name. */
    protected RemoteExplorerFileInfo() {
        super();
    }

    /** @param name the name of the item */
    protected RemoteExplorerFileInfo(final String name) {
        super(name);
    }

    /** @return true if the item is a job (an executing or executed copy of a workflow) */
    public abstract boolean isWorkflowJob();

    /** @return true if the item is a scheduled execution */
    public abstract boolean isScheduledFlow();

    /** @return true if the workflow can be executed */
    public abstract boolean isExecutable();

    /** @return true if the job is executed */
    public abstract boolean isExecuted();

    /** @return true if the job is executing */
    public abstract boolean isExecuting();

    /** @return true if the job is configured */
    public abstract boolean isConfigured();

    /** @return true if the job is idle */
    public abstract boolean isIdle();

    /** @return true if the job runs an older version of its workflow */
    public abstract boolean isOutDated();

    /** @return true if the workflow produces a report */
    public abstract boolean isReportWorkflow();

    /** @return true if the job has node messages */
    public abstract boolean hasNodeMessages();

    /** @return the owner of the item */
    public abstract String getOwner();

    /** @return true if the current user may read the item */
    public abstract boolean isReadable();

    /** @return true if the item type is not known to the client */
    public abstract boolean isUnknownType();

    /** @return true if the item has disappeared from the server */
    public abstract boolean isVanished();

    /** @return true if the item is a space */
    public boolean isSpace() {
        return false;
    }

    /** @return true if the current user may write the item */
    public boolean isWriteable() {
        return isModifiable();
    }
}
