// Stand-in for the host workbench; not the host's code.
package org.knime.workbench.core.imports;

/**
 * An update site from which an extension can be installed.
 */
public interface UpdateSiteInfo {

    /** @return the site's name */
    String getName();

    /** @return the site's address */
    String getUrl();

    /** @return the version offered */
    String getVersion();

    /** @return whether the site is trusted */
    boolean isTrusted();
}
