package com.talbetia.enterprise.server.rest.api.v4.repository.ent;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A hub space: a top-level group of a user or team that is private or public.
 */
public final class Space extends WorkflowGroup {

    /**
     * A missing JSON value or an unset builder leaves this false, so a space is public by default.
     */
    @JsonProperty("private")
    private boolean m_private;

    /**
     * Fixes the type to Space. Used both by the builder and by Jackson.
     */
    private Space() {
        super(Type.Space);
    }

    /**
     * @param path the repository path
     * @return a builder for a space
     */
    public static SpaceBuilder builder(final String path) {
        return new SpaceBuilder(path);
    }

    /** @return whether only the owner can see the space */
    public boolean isPrivate() {
        return m_private;
    }

    /**
     * Builds spaces.
     */
    public static final class SpaceBuilder extends GroupBuilder<SpaceBuilder, Space> {

        private SpaceBuilder(final String path) {
            super(new Space(), path);
        }

        /**
         * @param isPrivate whether only the owner can see the space
         * @return this
         */
        public SpaceBuilder isPrivate(final boolean isPrivate) {
            m_item.m_private = isPrivate;
            return this;
        }
    }
}
