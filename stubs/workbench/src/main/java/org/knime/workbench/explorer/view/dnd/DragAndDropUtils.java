// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.view.dnd;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.ContentObject;
import org.knime.workbench.explorer.view.IFileStoreProvider;

/**
 * Converts elements of the explorer tree (and of other views that show explorer items) into items.
 */
public final class DragAndDropUtils {

    private DragAndDropUtils() {
    }

    /**
     * @param element a tree element: a content provider (its root), a {@link ContentObject}, an
     *            {@link IFileStoreProvider} or an item
     * @return the item, or null if the element stands for none
     */
    public static AbstractExplorerFileStore getFileStore(final Object element) {
        if (element instanceof ContentObject) {
            return ((ContentObject)element).getObject();
        } else if (element instanceof AbstractContentProvider) {
            return ((AbstractContentProvider)element).getRootStore();
        } else if (element instanceof IFileStoreProvider) {
            return ((IFileStoreProvider)element).getFileStore();
        } else if (element instanceof AbstractExplorerFileStore) {
            return (AbstractExplorerFileStore)element;
        }
        return null;
    }

    /**
     * @param selection a selection
     * @return the items of the selection, or null if the selection is null or holds other elements
     */
    public static List<AbstractExplorerFileStore> getExplorerFileStores(final IStructuredSelection selection) {
        if (selection == null) {
            return null;
        }
        List<AbstractExplorerFileStore> result = new ArrayList<>();
        for (Object o : selection.toList()) {
            AbstractExplorerFileStore store = getFileStore(o);
            if (store == null) {
                return null;
            }
            result.add(store);
        }
        return result;
    }
}
