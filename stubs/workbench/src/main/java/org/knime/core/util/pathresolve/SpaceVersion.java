// Stand-in for the host workbench; not the host's code.
package org.knime.core.util.pathresolve;

/**
 * A numbered version of a hub space. Compared by identity.
 */
public class SpaceVersion {

    private final int m_version;

    private final String m_name;

    private final String m_author;

    private final String m_createdOn;

    /**
     * @param version the version number
     * @param name the version's name
     * @param author who made it
     * @param createdOn when it was made
     */
    public SpaceVersion(final int version, final String name, final String author, final String createdOn) {
        m_version = version;
        m_name = name;
        m_author = author;
        m_createdOn = createdOn;
    }

    /** @return the version number */
    public int getVersion() {
        return m_version;
    }

    /** @return the version's name */
    public String getName() {
        return m_name;
    }

    @Override
    public String toString() {
        return m_version + " " + m_name + " (" + m_author + ", " + m_createdOn + ")";
    }
}
