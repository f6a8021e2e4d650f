// Stand-in for the host workbench; not the host's code.
package org.knime.core.ui.node.workflow;

/**
 * A workflow as the workbench's editor shows it.
 */
public interface WorkflowManagerUI {

    /** @return whether the workflow has stored credentials */
    boolean hasCredentials();
}
