// Stand-in for the host workbench; not the host's code.
package org.knime.core.ui.node.workflow.lazy;

import java.util.concurrent.Future;

import org.knime.core.ui.node.workflow.WorkflowManagerUI;

/**
 * A workflow whose contents are loaded on request.
 */
public interface LazyWorkflowManagerUI extends WorkflowManagerUI {

    /** @return the running load, done when the contents are there */
    Future<?> load();
}
