/*
 * Shows the content of a deleted workflow group from a recycle bin item as a fully expanded SWT
 * tree. The constructor rejects items whose main item is not a workflow group. createDialogArea
 * builds the root node, and addChildren then walks the deleted item's hierarchy recursively
 * through getChildren. expandAll runs after the whole tree is built, so every level is open when
 * the dialog appears. getInitialSize enforces a minimum window size.
 */
package com.talbetia.explorer.server.internal.views.recylebin;

import com.talbetia.enterprise.client.api.serveritem.RecycleBinItem;
import com.talbetia.enterprise.client.api.serveritem.ServerItem;
import com.talbetia.enterprise.client.api.serveritem.WorkflowGroupItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Dialog that shows the (hierarchical) content of the selected workflow group.
 * Items without children are displayed as leaves after the sub groups.
 *
 */
public class GroupContentDialog extends Dialog {
    private static final int MIN_WIDTH = 300;

    private static final int MIN_HEIGHT = 200;

    private RecycleBinItem m_item;

    private Tree m_tree;

    /**
     * Creates a new <code>GroupContentDialog</code> with the specified parent
     * <code>Shell</code> and <code>RecycleBinItem</code> to display.
     * @param parent
     *            The parent <code>Shell</code> of this dialog.
     * @param item
     *            The <code>RecycleBinItem</code> to display.
     */
    public GroupContentDialog(final Shell parent, final RecycleBinItem item) {
        super(parent);
        // The main item is the first root element of the deleted server item, so a wrong type
        // fails here with IllegalArgumentException, before any shell or widget exists.
        if (!RecycleBinUtil.getMainItem(item).getType().equals(WorkflowGroupItem.TYPE)) {
            throw new IllegalArgumentException("Item has to contain the type workflow group");
        }
        m_item = item;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Content of " + RecycleBinUtil.getMainItem(m_item).getName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Control createDialogArea(final Composite parent) {
        Composite composite = (Composite)super.createDialogArea(parent);
        // FillLayout lets the single tree take the whole dialog area, which also grows with the
        // resizable shell.
        composite.setLayout(new FillLayout());
        m_tree = new Tree(composite, SWT.BORDER);
        TreeItem root = new TreeItem(m_tree, SWT.NONE);
        ServerItem rootItem = RecycleBinUtil.getMainItem(m_item);
        root.setText(rootItem.getName());
        root.setImage(RecycleBinUtil.imageForType(rootItem.getType()));
        // Children are always looked up through the recycle bin item's deleted server item, the
        // same source addChildren uses for every deeper level.
        addChildren(root, m_item.getDeletedServerItem().getChildren(rootItem));
        root.setExpanded(true);
        // Expansion runs only after every node exists; root.getItems() would be empty if this were
        // called before addChildren.
        expandAll(root.getItems());
        return composite;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "Close", true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isResizable() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Point getInitialSize() {
        Point size = super.getInitialSize();
        // Each dimension is raised separately, so a default of 250x400 becomes 300x400.
        size.x = Math.max(size.x, MIN_WIDTH);
        size.y = Math.max(size.y, MIN_HEIGHT);
        return size;
    }

    private void addChildren(final TreeItem parent, final Set<ServerItem> children) {
        ServerItem[] serverItems = children.toArray(new ServerItem[children.size()]);
        Arrays.sort(serverItems, new Comparator<ServerItem>() {
            @Override
            public int compare(final ServerItem o1, final ServerItem o2) {
                // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
                return o1.getName().compareTo(o2.getName());
            }
        });
        List<ServerItem> rest = new ArrayList<ServerItem>();
        // Items that have children are added at once, each with its whole subtree, while items
        // without children are held back in rest. For sorted names [a (no children), b (has
        // children)], the tree shows b and then a. Sorted order holds within each of the two
        // groups.
        for (ServerItem serverItem : serverItems) {
            Set<ServerItem> itemChildren = m_item.getDeletedServerItem().getChildren(serverItem);
            if (itemChildren.size() > 0) {
                addChildren(createTreeItem(parent, serverItem), itemChildren);
            } else {
                rest.add(serverItem);
            }
        }
        for (ServerItem serverItem : rest) {
            createTreeItem(parent, serverItem);
        }
    }

    private TreeItem createTreeItem(final TreeItem parent, final ServerItem serverItem) {
        TreeItem treeItem = new TreeItem(parent, SWT.NONE);
        treeItem.setText(serverItem.getName());
        treeItem.setImage(RecycleBinUtil.imageForType(serverItem.getType()));
        return treeItem;
    }

    private void expandAll(final TreeItem[] treeItems) {
        // Recursion stops at leaves, which have no child tree items, so the loop body never runs
        // for them.
        if (treeItems != null) {
            for (TreeItem treeItem : treeItems) {
                treeItem.setExpanded(true);
                expandAll(treeItem.getItems());
            }
        }
    }

}
