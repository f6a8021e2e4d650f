package com.talbetia.enterprise.server.rest.api.v4.repository.ent;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.talbetia.enterprise.server.mason.MasonObject;

import java.time.ZonedDateTime;

/**
 * A snapshot of a repository item: a saved earlier state of it.
 */
public final class Snapshot extends MasonObject {

    /**
     * The names in the annotations are the JSON keys. Renaming a field leaves the JSON unchanged,
     * but renaming a key does not.
     */
    @JsonProperty("path")
    private String m_path;

    @JsonProperty("date")
    private ZonedDateTime m_date;

    @JsonProperty("creator")
    private String m_creator;

    @JsonProperty("comment")
    private String m_comment;

    /**
     * Lets Jackson create an empty instance and fill in the annotated fields.
     */
    private Snapshot() {
    }

    /**
     * @param path the snapshot's repository path (the item's path and the snapshot's name)
     * @param date when it was taken
     * @param creator who took it
     * @param comment the comment given
     */
    public Snapshot(final String path, final ZonedDateTime date, final String creator, final String comment) {
        // Values are stored as given, with no null checks.
        m_path = path;
        m_date = date;
        m_creator = creator;
        m_comment = comment;
    }

    /** @return the snapshot's repository path; the last segment is its name */
    public String getPath() {
        return m_path;
    }

    /** @return when it was taken */
    public ZonedDateTime getDate() {
        return m_date;
    }

    /** @return who took it */
    public String getCreator() {
        return m_creator;
    }

    /** @return the comment given */
    public String getComment() {
        return m_comment;
    }
}
