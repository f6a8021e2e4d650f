// Stand-in for the host workbench; not the host's code.
package org.knime.workbench.ui.navigator;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.knime.core.ui.node.workflow.WorkflowManagerUI;

/**
 * The workflows open in the workbench, by URI.
 */
public final class ProjectWorkflowMap {

    private static final Map<URI, WorkflowManagerUI> WORKFLOWS = new ConcurrentHashMap<>();

    private ProjectWorkflowMap() {
    }

    /**
     * @param uri the workflow's URI
     * @return the open workflow, null if none
     */
    public static WorkflowManagerUI getWorkflowUI(final URI uri) {
        return WORKFLOWS.get(uri);
    }

    /**
     * @param uri the workflow's URI
     * @param wfm the open workflow
     */
    public static void putWorkflowUI(final URI uri, final WorkflowManagerUI wfm) {
        WORKFLOWS.put(uri, wfm);
    }
}
