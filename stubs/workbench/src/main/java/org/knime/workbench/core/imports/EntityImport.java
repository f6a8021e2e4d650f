// Stand-in for the host workbench; not the host's code.
package org.knime.workbench.core.imports;

/**
 * Something that can be imported from a URI.
 */
public interface EntityImport {
}
