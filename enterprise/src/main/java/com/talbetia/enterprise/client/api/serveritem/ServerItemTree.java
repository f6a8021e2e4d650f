package com.talbetia.enterprise.client.api.serveritem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Server items arranged by their paths: an item whose parent path is among the items is that item's child. */
public final class ServerItemTree implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ArrayList<ServerItem> m_roots = new ArrayList<>();

    private final HashMap<ServerItem, LinkedHashSet<ServerItem>> m_children = new HashMap<>();

    private final int m_size;

    /** @param items the items, in any order */
    public ServerItemTree(final Collection<? extends ServerItem> items) {
        // With duplicate paths, the last item wins as the parent of children.
        final HashMap<String, ServerItem> byPath = new HashMap<>();
        for (ServerItem item : items) {
            byPath.put(item.getPath(), item);
        }
        for (ServerItem item : items) {
            final String path = item.getPath();
            final int slash = path.lastIndexOf('/');
            // The parent path is everything before the last slash, e.g. "/group/wf" has parent
            // "/group". The item is a root unless an item with that path is given.
            final ServerItem parent = slash < 0 ? null : byPath.get(path.substring(0, slash));
            if (parent == null || parent == item) {
                m_roots.add(item);
            } else {
                // Keyed by path and type, so items equal in both share their children. The set
                // keeps the input order and drops duplicates.
                m_children.computeIfAbsent(parent, p -> new LinkedHashSet<>()).add(item);
            }
        }
        // Counts every given item, duplicates included.
        m_size = items.size();
    }

    /** @return the number of items */
    public int size() {
        return m_size;
    }

    /** @return the items without a parent among the items */
    public List<ServerItem> getRootElements() {
        return Collections.unmodifiableList(m_roots);
    }

    /**
     * @param item an item of the tree
     * @return its children, empty if it has none
     */
    public Set<ServerItem> getChildren(final ServerItem item) {
        final Set<ServerItem> children = m_children.get(item);
        // An item that isn't in the tree or has no children gets an empty set. Neither set can be
        // changed.
        return children == null ? Collections.emptySet() : Collections.unmodifiableSet(children);
    }
}
