// Stand-in for the host workbench; not the host's code.
package org.knime.core.node.dialog;

import javax.swing.JPanel;

import org.knime.core.node.InvalidSettingsException;

/**
 * Swing panel that edits the value of a dialog node.
 *
 * @param <V> the value type
 */
public abstract class DialogNodePanel<V extends DialogNodeValue> extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * @return the value the panel shows
     * @throws InvalidSettingsException if the entered value is not valid
     */
    public abstract V getNodeValue() throws InvalidSettingsException;

    /** @param value the value to show */
    public abstract void loadNodeValue(V value);
}
