// Stand-in for the host workbench; not the host's code.
package org.knime.core.util;

import java.util.Objects;

/**
 * A version "major.minor.revision" with an optional qualifier ("major.minor.revision.qualifier").
 */
public final class Version implements Comparable<Version> {

    private final int m_major;

    private final int m_minor;

    private final int m_revision;

    private final String m_qualifier;

    /**
     * @param major the major number
     * @param minor the minor number
     * @param revision the revision number
     */
    public Version(final int major, final int minor, final int revision) {
        this(major, minor, revision, "");
    }

    /**
     * @param major the major number
     * @param minor the minor number
     * @param revision the revision number
     * @param qualifier the qualifier, may be null
     */
    public Version(final int major, final int minor, final int revision, final String qualifier) {
        m_major = major;
        m_minor = minor;
        m_revision = revision;
        m_qualifier = qualifier == null ? "" : qualifier;
    }

    /**
     * Parses "1", "1.2", "1.2.3" or "1.2.3.qualifier"; missing numbers are 0.
     *
     * @param version the version string
     * @throws IllegalArgumentException if a number is not a number
     */
    public Version(final String version) {
        final String[] parts = version.trim().split("\\.", 4);
        try {
            m_major = Integer.parseInt(parts[0]);
            m_minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            m_revision = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a version: '" + version + "'", e);
        }
        m_qualifier = parts.length > 3 ? parts[3] : "";
    }

    /** @return the major number */
    public int getMajor() {
        return m_major;
    }

    /** @return the minor number */
    public int getMinor() {
        return m_minor;
    }

    /** @return the revision number */
    public int getRevision() {
        return m_revision;
    }

    /** @return the qualifier, empty if there is none */
    public String getQualifier() {
        return m_qualifier;
    }

    /**
     * @param other another version
     * @return whether this version is the same as or newer than the other
     */
    public boolean isSameOrNewer(final Version other) {
        return compareTo(other) >= 0;
    }

    @Override
    public int compareTo(final Version o) {
        int c = Integer.compare(m_major, o.m_major);
        if (c == 0) {
            c = Integer.compare(m_minor, o.m_minor);
        }
        if (c == 0) {
            c = Integer.compare(m_revision, o.m_revision);
        }
        return c != 0 ? c : m_qualifier.compareTo(o.m_qualifier);
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof Version && compareTo((Version)o) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_major, m_minor, m_revision, m_qualifier);
    }

    @Override
    public String toString() {
        return m_major + "." + m_minor + "." + m_revision + (m_qualifier.isEmpty() ? "" : "." + m_qualifier);
    }
}
