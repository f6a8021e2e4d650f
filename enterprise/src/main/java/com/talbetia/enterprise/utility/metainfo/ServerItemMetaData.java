package com.talbetia.enterprise.utility.metainfo;

import com.talbetia.enterprise.utility.ServerUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Meta data of a server item.
 * 
 */
public class ServerItemMetaData implements Externalizable {
    private static final long serialVersionUID = 1L;

    private static final ZonedDateTime UNKNOWN = ZonedDateTime.of(1970, 1, 1, 0, 0, 0, 0, ZoneId.of("Z"));

    private static final DateTimeFormatter OLD_CREATION_DATE_FORMAT = DateTimeFormatter.ofPattern("d/M/yyyy");

    private String m_author;

    private ZonedDateTime m_creationDate;

    private String m_comment;

    private ZonedDateTime m_lastUploaded;

    private ZonedDateTime m_lastEdited;

    /**
     * Create new meta data object.
     * 
     * @param author The author of the item
     * @param comment The commit comment
     * @param creationDate The creation date of the item; the date is optional and may be null
     * @param lastUploaded The last time this item was uploaded; defaults to now if null
     * @param lastEdited The last time this item was edited; optional and may be null
     */
    public ServerItemMetaData(final String author, final String comment, final ZonedDateTime creationDate,
        final ZonedDateTime lastUploaded, final ZonedDateTime lastEdited) {
        m_author = author;
        // Truncating to whole seconds and fixing the offset keeps equals and hashCode stable after
        // a round trip, where a region zone or nanoseconds could otherwise differ.
        m_creationDate = creationDate == null ? null : creationDate.withNano(0).withFixedOffsetZone();
        m_comment = comment;
        // The upload time is never null once constructed; callers passing null get the current
        // time.
        m_lastUploaded = (lastUploaded == null ? ZonedDateTime.now() : lastUploaded).withNano(0).withFixedOffsetZone();
        m_lastEdited = lastEdited == null ? null : lastEdited.withNano(0).withFixedOffsetZone();
    }

    /**
     * @param copy copy meta data
     */
    public ServerItemMetaData(final ServerItemMetaData copy) {
        m_author = copy.m_author;
        m_creationDate = copy.m_creationDate;
        m_comment = copy.m_comment;
        m_lastUploaded = copy.m_lastUploaded;
        m_lastEdited = copy.m_lastEdited;
    }

    /**
     * to be used only from the serialization framework.
     */
    public ServerItemMetaData() {
        // required public no-arg constructor
    }

    /**
     * Get author of item.
     *
     * @return the author
     */
    public String getAuthor() {
        return m_author;
    }

    /**
     * Get creation date of item as formatted {@link String}.
     *
     * @return the creation date in format "d/M/yyyy" or an empty string if not available
     */
    @Deprecated
    public String getCreationDate() {
        // Formats only the local date fields, so the time and offset are dropped.
        return m_creationDate != null ? OLD_CREATION_DATE_FORMAT.format(m_creationDate) : "";
    }

    /**
     * The creation date, if available.
     * 
     * @return a zoned date/time
     */
    public Optional<ZonedDateTime> getCreated() {
        return Optional.ofNullable(m_creationDate);
    }

    /**
     * Get comment.
     *
     * @return the comment
     */
    public String getComment() {
        return m_comment;
    }

    /**
     * Get date of last upload.
     * 
     * @return the date
     */
    public ZonedDateTime getLastUploaded() {
        return m_lastUploaded;
    }

    /**
     * Get date of last edit.
     * 
     * @return the date, empty if not set
     */
    public Optional<ZonedDateTime> getLastEdited() {
        return Optional.ofNullable(m_lastEdited);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (m_author == null ? 0 : m_author.hashCode());
        result = prime * result + (m_comment == null ? 0 : m_comment.hashCode());
        result = prime * result + (m_creationDate == null ? 0 : m_creationDate.hashCode());
        result = prime * result + (m_lastUploaded == null ? 0 : m_lastUploaded.hashCode());
        result = prime * result + (m_lastEdited == null ? 0 : m_lastEdited.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison keeps equals symmetric should a subclass add fields.
        if (getClass() != obj.getClass()) {
            return false;
        }

        var other = (ServerItemMetaData)obj;
        if (Objects.equals(m_author, other.m_author) && Objects.equals(m_comment, other.m_comment)
            && Objects.equals(m_creationDate, other.m_creationDate)
            && Objects.equals(m_lastUploaded, other.m_lastUploaded)
            && Objects.equals(m_lastEdited, other.m_lastEdited)) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        var version = in.readInt();
        // Streams older than this version have an incompatible layout and are rejected outright.
        if (version < 20120329) {
            throw new IOException("Unsupported version: " + version);
        }
        m_author = ServerUtils.readStringCheckNull(in);
        var oldCreationDate = ServerUtils.readStringCheckNull(in);
        m_comment = ServerUtils.readStringCheckNull(in);
        m_creationDate = null; // default
        // Streams written before this format carry only the "d/M/yyyy" creation string, so upload
        // and edit dates cannot be restored from them.
        if (version >= 20160408) { // creation date, last upload date and last edit date are stored as objects
            m_creationDate = (ZonedDateTime)ServerUtils.readObjectCheckNull(in);
            m_lastUploaded = (ZonedDateTime)in.readObject();
            m_lastEdited = (ZonedDateTime)ServerUtils.readObjectCheckNull(in);
        } else { // backward compatibility
            if (!StringUtils.isEmpty(oldCreationDate)) {
                try {
                    // Legacy dates have no time or zone, so they are taken as midnight in the zone
                    // of the reading machine; the same stream can yield different instants on
                    // different hosts.
                    m_creationDate = LocalDate.parse(oldCreationDate, OLD_CREATION_DATE_FORMAT)
                        .atStartOfDay(ZoneId.systemDefault());
                } catch (DateTimeParseException ex) {
                    // An unparsable legacy date is logged and left null rather than failing the
                    // whole read.
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, ex,
                        () -> "Could not parse creation date '" + oldCreationDate + "': " + ex.getMessage());
                }
            }
            // Legacy streams have no upload time, so the epoch marker is used to keep this field
            // non-null.
            m_lastUploaded = UNKNOWN;
            m_lastEdited = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        // Must match the version threshold checked in readExternal; writing a lower value would
        // make the reader take the legacy branch and ignore the stored objects.
        out.writeInt(20160408);// Version
        ServerUtils.writeStringCheckNull(out, m_author);
        // The legacy creation string is still written even though the object follows, so the
        // stream layout stays readable as the older format's field order.
        ServerUtils.writeStringCheckNull(out, m_creationDate == null ? null : OLD_CREATION_DATE_FORMAT.format(m_creationDate));
        ServerUtils.writeStringCheckNull(out, m_comment);
        ServerUtils.writeObjectCheckNull(out, m_creationDate);
        out.writeObject(m_lastUploaded);
        ServerUtils.writeObjectCheckNull(out, m_lastEdited);
    }

    /**
     * @return basic info
     */
    @Override
    public String toString() {
        return "Created on " + m_creationDate + " by " + m_author + ", last modified on " + m_lastUploaded;
    }
}
