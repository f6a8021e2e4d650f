package com.talbetia.enterprise.server.rest.api.v4.repository.ent;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Optional;

/**
 * The meta information of a workflow or group: title, author, links and tags.
 */
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE,
    isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Details {

    @JsonProperty("title")
    private final String m_title;

    @JsonProperty("author")
    private final String m_author;

    @JsonProperty("links")
    private final List<Link> m_links;

    @JsonProperty("tags")
    private final List<String> m_tags;

    /**
     * @param title the title
     * @param author the author, <code>null</code> if not given
     * @param links the links, may be <code>null</code>
     * @param tags the tags, may be <code>null</code>
     */
    @JsonCreator
    public Details(@JsonProperty("title") final String title, @JsonProperty("author") final String author,
        @JsonProperty("links") final List<Link> links, @JsonProperty("tags") final List<String> tags) {
        // A missing title becomes "", so getTitle() never returns null. Author, links and tags
        // stay null, which keeps "not given" apart from empty.
        m_title = title == null ? "" : title;
        m_author = author;
        // The lists are stored as passed, so the caller and this object share them.
        m_links = links;
        m_tags = tags;
    }

    /** @return the title, never <code>null</code> */
    public String getTitle() {
        return m_title;
    }

    /** @return the author, if given */
    public Optional<String> getAuthor() {
        return Optional.ofNullable(m_author);
    }

    /** @return the links, <code>null</code> if none */
    public List<Link> getLinks() {
        return m_links;
    }

    /** @return the tags, <code>null</code> if none */
    public List<String> getTags() {
        return m_tags;
    }

    /**
     * A titled link.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Link {

        /**
         * Link has no auto-detect restriction. Its annotated getters define the JSON names, and
         * the creator reads the same names back.
         */
        private final String m_title;

        private final String m_url;

        /**
         * @param title the link text
         * @param url the address
         */
        @JsonCreator
        public Link(@JsonProperty("title") final String title, @JsonProperty("url") final String url) {
            m_title = title;
            m_url = url;
        }

        /** @return the link text */
        @JsonProperty("title")
        public String getTitle() {
            return m_title;
        }

        /** @return the address */
        @JsonProperty("url")
        public String getUrl() {
            return m_url;
        }
    }
}
