package com.talbetia.enterprise.server.rest.api.v4.repository.ent;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A data file in the repository.
 */
public final class Data extends RepositoryItem {

    @JsonProperty("size")
    private long m_size;

    private Data() {
        // The type is fixed here, so a Data built in code reports Type.Data without any JSON type
        // property.
        super(Type.Data);
    }

    /**
     * @param path the repository path
     * @param size the size in bytes
     * @return a builder for a data file
     */
    public static DataBuilder builder(final String path, final long size) {
        return new DataBuilder(path, size);
    }

    /** @return the size in bytes */
    public long getSize() {
        return m_size;
    }

    /**
     * Builds data files (server side).
     */
    public static final class DataBuilder extends ItemBuilder<DataBuilder, Data> {

        private DataBuilder(final String path, final long size) {
            super(new Data(), path);
            // Set after super(...) because m_item is assigned only there. As a nested class, the
            // builder may write Data's private field directly.
            m_item.m_size = size;
        }
    }
}
