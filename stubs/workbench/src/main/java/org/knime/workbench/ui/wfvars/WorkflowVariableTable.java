// Stand-in for the host workbench; not the host's code.
package org.knime.workbench.ui.wfvars;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.knime.core.node.workflow.FlowVariable;

/**
 * Table of workflow variables (name, value, type). Callers refresh the viewer after changes.
 */
public class WorkflowVariableTable {

    private final List<FlowVariable> m_vars = new ArrayList<>();

    private final TableViewer m_viewer;

    /** @param parent the parent composite */
    public WorkflowVariableTable(final Composite parent) {
        m_viewer = new TableViewer(parent, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
        m_viewer.getTable().setHeaderVisible(true);
        m_viewer.getTable().setLinesVisible(true);
        addColumn("Name", 150, v -> v.getName());
        addColumn("Value", 200, v -> v.getStringValue());
        addColumn("Type", 80, v -> v.getType().toString());
        m_viewer.setContentProvider(ArrayContentProvider.getInstance());
        m_viewer.setInput(m_vars);
    }

    private void addColumn(final String title, final int width, final Function<FlowVariable, String> text) {
        final TableViewerColumn col = new TableViewerColumn(m_viewer, SWT.LEFT);
        col.getColumn().setText(title);
        col.getColumn().setWidth(width);
        col.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(final Object element) {
                return text.apply((FlowVariable)element);
            }
        });
    }

    /** @param var the variable to append */
    public void add(final FlowVariable var) {
        m_vars.add(var);
    }

    /**
     * @param index the row
     * @return the variable in that row
     */
    public FlowVariable get(final int index) {
        return m_vars.get(index);
    }

    /**
     * @param index the row
     * @param var the variable to put there
     */
    public void replace(final int index, final FlowVariable var) {
        m_vars.set(index, var);
    }

    /** @return the variables in table order */
    public List<FlowVariable> getVariables() {
        return new ArrayList<>(m_vars);
    }

    /** @return the viewer */
    public TableViewer getViewer() {
        return m_viewer;
    }
}
