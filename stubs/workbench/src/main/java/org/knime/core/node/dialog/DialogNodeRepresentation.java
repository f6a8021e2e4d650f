// Stand-in for the host workbench; not the host's code.
package org.knime.core.node.dialog;

/**
 * Representation of a dialog node, read from JSON, that creates its panel.
 *
 * @param <V> the value type
 */
public interface DialogNodeRepresentation<V extends DialogNodeValue> {

    /** @return a new panel for the node's value */
    DialogNodePanel<V> createDialogPanel();
}
