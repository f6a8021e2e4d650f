package com.talbetia.enterprise.server.rest.api.v4.repository.ent;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A group (folder) of the repository, with its children when the server lists them.
 */
public class WorkflowGroup extends RepositoryItem {

    /**
     * Null and empty differ: null means the children were not listed, and an empty list means the
     * group has none.
     */
    @JsonProperty("children")
    private List<RepositoryItem> m_children;

    WorkflowGroup(final Type type) {
        super(type);
    }

    private WorkflowGroup() {
        this(Type.WorkflowGroup);
    }

    /**
     * @param path the repository path
     * @return a builder for a group
     */
    public static GroupBuilder<?, ? extends WorkflowGroup> builder(final String path) {
        return new PlainGroupBuilder(path);
    }

    /** @return the children, <code>null</code> if the server did not list them */
    public List<RepositoryItem> getChildren() {
        return m_children;
    }

    /**
     * Builds groups.
     *
     * @param <B> the concrete builder
     * @param <T> the group type
     */
    public abstract static class GroupBuilder<B extends GroupBuilder<B, T>, T extends WorkflowGroup>
        extends ItemBuilder<B, T> {

        /**
         * @param group the new group
         * @param path its repository path
         */
        protected GroupBuilder(final T group, final String path) {
            super(group, path);
        }

        /**
         * @param child a child item to list
         * @return this
         */
        @SuppressWarnings("unchecked")
        public B addChild(final RepositoryItem child) {
            // Widened to WorkflowGroup because the private field cannot be reached through the
            // type variable T.
            final WorkflowGroup group = m_item;
            // Created lazily, so a group built without children keeps null rather than an empty
            // list.
            if (group.m_children == null) {
                group.m_children = new ArrayList<>();
            }
            group.m_children.add(child);
            // The cast holds as long as each subclass passes itself as B.
            return (B)this;
        }

        @Override
        public T build() {
            final T copy = super.build();
            final WorkflowGroup group = copy;
            // The built group gets its own list, so later addChild calls on this builder do not
            // change it. Null stays null.
            group.m_children = m_item.getChildren() == null ? null : new ArrayList<>(m_item.getChildren());
            return copy;
        }
    }

    private static final class PlainGroupBuilder extends GroupBuilder<PlainGroupBuilder, WorkflowGroup> {
        PlainGroupBuilder(final String path) {
            super(new WorkflowGroup(), path);
        }
    }
}
