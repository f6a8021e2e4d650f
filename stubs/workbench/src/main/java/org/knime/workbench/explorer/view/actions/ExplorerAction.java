// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.view.actions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.ContentObject;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.dnd.DragAndDropUtils;

/**
 * An action of the explorer view that works on the current selection of its tree.
 */
public abstract class ExplorerAction extends Action {

    private final ExplorerView m_view;

    private boolean m_isRO;

    /**
     * @param view the explorer view
     * @param menuText the text of the menu entry
     */
    public ExplorerAction(final ExplorerView view, final String menuText) {
        super(menuText);
        m_view = view;
    }

    /** @return the explorer view */
    protected ExplorerView getView() {
        return m_view;
    }

    /** @return the tree viewer of the explorer view */
    protected TreeViewer getViewer() {
        return (m_view == null) ? null : m_view.getViewer();
    }

    /** @return the shell to open dialogs on */
    protected Shell getParentShell() {
        TreeViewer viewer = getViewer();
        if ((viewer != null) && (viewer.getControl() != null) && !viewer.getControl().isDisposed()) {
            return viewer.getControl().getShell();
        }
        Display display = Display.getCurrent();
        return (display == null) ? null : display.getActiveShell();
    }

    /** @return the selection of the tree, never null */
    protected IStructuredSelection getSelection() {
        TreeViewer viewer = getViewer();
        ISelection sel = (viewer == null) ? null : viewer.getSelection();
        return (sel instanceof IStructuredSelection) ? (IStructuredSelection)sel : StructuredSelection.EMPTY;
    }

    /** @return the first selected element or null */
    protected Object getFirstSelection() {
        return getSelection().getFirstElement();
    }

    /** @return the selected items by the provider that shows them */
    protected Map<AbstractContentProvider, List<AbstractExplorerFileStore>> getSelectedFiles() {
        return getSelectedFiles(getSelection());
    }

    /**
     * @param selection a selection of the explorer tree
     * @return the selected items by the provider that shows them
     */
    public static Map<AbstractContentProvider, List<AbstractExplorerFileStore>> getSelectedFiles(
        final IStructuredSelection selection) {
        Map<AbstractContentProvider, List<AbstractExplorerFileStore>> result = new LinkedHashMap<>();
        for (Object o : selection.toList()) {
            AbstractContentProvider provider = null;
            if (o instanceof AbstractContentProvider) {
                provider = (AbstractContentProvider)o;
            } else if (o instanceof ContentObject) {
                provider = ((ContentObject)o).getProvider();
            }
            AbstractExplorerFileStore store = DragAndDropUtils.getFileStore(o);
            if ((provider != null) && (store != null)) {
                result.computeIfAbsent(provider, p -> new ArrayList<>()).add(store);
            }
        }
        return result;
    }

    /** @return all selected items */
    protected List<AbstractExplorerFileStore> getAllSelectedFiles() {
        List<AbstractExplorerFileStore> result = new ArrayList<>();
        getSelectedFiles().values().forEach(result::addAll);
        return result;
    }

    /** @return true if the action must not change anything (its mount point is read-only) */
    protected boolean isRO() {
        return m_isRO;
    }

    /** @param readOnly true if the action must not change anything */
    public void setReadOnly(final boolean readOnly) {
        m_isRO = readOnly;
    }

    /** Refreshes the tree of the view, if there is one. */
    protected void refreshViewer() {
        TreeViewer viewer = getViewer();
        if ((viewer != null) && (viewer.getControl() != null) && !viewer.getControl().isDisposed()) {
            viewer.getControl().getDisplay().asyncExec(() -> {
                if (!viewer.getControl().isDisposed()) {
                    viewer.refresh();
                }
            });
        }
    }
}
