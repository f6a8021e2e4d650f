// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.view;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;

/**
 * Content and label provider of the explorer tree. The top-level elements are the content providers of the
 * visible mount points; below them every item is a {@link ContentObject}, and the calls are delegated to the
 * item's provider.
 */
public class ContentDelegator extends LabelProvider implements ITreeContentProvider, IColorProvider {

    /** Creates the delegator. */
    public ContentDelegator() {
        super();
    }

    /**
     * @param mountID a mount ID
     * @return the tree element of the mount point (its content provider), or null if it is not mounted
     */
    public static AbstractContentProvider getTreeObjectFor(final String mountID) {
        return ExplorerMountTable.getMountedContent().get(mountID);
    }

    /**
     * @param store an item
     * @return its tree element: the provider for a root item, otherwise a {@link ContentObject}; null if the
     *         item's mount point is not mounted
     */
    public static Object getTreeObjectFor(final AbstractExplorerFileStore store) {
        AbstractContentProvider provider = store.getContentProvider();
        if (provider == null) {
            return null;
        }
        if (store.getParent() == null) {
            return provider;
        }
        return new ContentObject(provider, store);
    }

    private static Object[] wrap(final AbstractContentProvider provider, final AbstractExplorerFileStore[] stores) {
        List<Object> result = new ArrayList<>();
        if (stores != null) {
            for (AbstractExplorerFileStore s : stores) {
                result.add(new ContentObject(provider, s));
            }
        }
        return result.toArray();
    }

    /** {@inheritDoc} The providers of the visible mount points. */
    @Override
    public Object[] getElements(final Object inputElement) {
        List<Object> result = new ArrayList<>();
        for (String id : ExplorerMountTable.getAllVisibleMountIDs()) {
            AbstractContentProvider p = ExplorerMountTable.getMountedContent().get(id);
            if (p != null) {
                result.add(p);
            }
        }
        return result.toArray();
    }

    /** {@inheritDoc} */
    @Override
    public Object[] getChildren(final Object parentElement) {
        if (parentElement instanceof AbstractContentProvider) {
            AbstractContentProvider p = (AbstractContentProvider)parentElement;
            return wrap(p, p.getElements(p.getRootStore()));
        } else if (parentElement instanceof ContentObject) {
            ContentObject c = (ContentObject)parentElement;
            return wrap(c.getProvider(), c.getProvider().getChildren(c.getObject()));
        }
        return new Object[0];
    }

    /** {@inheritDoc} */
    @Override
    public Object getParent(final Object element) {
        if (!(element instanceof ContentObject)) {
            return null;
        }
        ContentObject c = (ContentObject)element;
        AbstractExplorerFileStore parent = c.getProvider().getParent(c.getObject());
        if ((parent == null) || (parent.getParent() == null)) {
            return c.getProvider();
        }
        return new ContentObject(c.getProvider(), parent);
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasChildren(final Object element) {
        if (element instanceof AbstractContentProvider) {
            return true;
        } else if (element instanceof ContentObject) {
            ContentObject c = (ContentObject)element;
            return c.getProvider().hasChildren(c.getObject());
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public String getText(final Object element) {
        if (element instanceof AbstractContentProvider) {
            AbstractContentProvider p = (AbstractContentProvider)element;
            return p.getMountID() + " (" + p + ")";
        } else if (element instanceof ContentObject) {
            ContentObject c = (ContentObject)element;
            return c.getProvider().getText(c.getObject());
        }
        return String.valueOf(element);
    }

    /** {@inheritDoc} */
    @Override
    public Image getImage(final Object element) {
        if (element instanceof AbstractContentProvider) {
            return ((AbstractContentProvider)element).getImage();
        } else if (element instanceof ContentObject) {
            ContentObject c = (ContentObject)element;
            return c.getProvider().getImage(c.getObject());
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public Color getForeground(final Object element) {
        if (element instanceof ContentObject) {
            ContentObject c = (ContentObject)element;
            return c.getProvider().getForeground(c.getObject());
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public Color getBackground(final Object element) {
        return null;
    }
}
