// Stand-in for the host workbench; not the host's code.
package org.knime.workbench.core.imports;

/**
 * A node to add, with the extension that provides it.
 */
public interface NodeImport extends EntityImport {

    /** @return the node's name */
    String getNodeName();

    /** @return the node factory's class name */
    String getCanonicalNodeFactory();

    /** @return whether the node is made by a dynamic factory */
    boolean isDynamicNode();

    /** @return the providing extension's name */
    String getFeatureName();

    /** @return the providing extension's symbolic name */
    String getFeatureSymbolicName();

    /** @return where to install the extension from */
    UpdateSiteInfo getUpdateSiteInfo();
}
