// Stand-in for the host workbench; not the host's code.
package org.knime.core.node.dialog;

/**
 * Data passed into a workflow from outside (input parameters).
 */
public interface ExternalNodeData {
}
