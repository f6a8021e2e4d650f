// Stand-in for the host workbench; not the host's code.
package org.knime.workbench.core.imports;

/**
 * An extension to install.
 */
public interface ExtensionImport extends EntityImport {

    /** @return the extension's name */
    String getName();

    /** @return the extension's symbolic name */
    String getSymbolicName();

    /** @return where to install it from */
    UpdateSiteInfo getUpdateSiteInfo();
}
