// Stand-in for the host workbench; not the host's code.
package org.knime.workbench.core.imports;

import java.net.URI;
import java.util.Optional;

/**
 * Turns a URI (e.g. dropped or pasted) into something to import.
 */
public interface URIImporter {

    /**
     * @param uri the URI
     * @return whether this importer handles it
     */
    boolean canHandle(URI uri);

    /**
     * @param uri the URI
     * @return the kind of entity it points to, or empty
     */
    Optional<Class<? extends EntityImport>> getEntityImportClass(URI uri);

    /**
     * @param uri the URI
     * @return the repository item, or empty
     * @throws ImportForbiddenException if the user may not import it
     */
    Optional<RepoObjectImport> createRepoObjectImport(URI uri) throws ImportForbiddenException;

    /**
     * @param uri the URI
     * @return the node, or empty
     * @throws ImportForbiddenException if the user may not import it
     */
    Optional<NodeImport> createNodeImport(URI uri) throws ImportForbiddenException;

    /**
     * @param uri the URI
     * @return the extension, or empty
     * @throws ImportForbiddenException if the user may not import it
     */
    Optional<ExtensionImport> createExtensionImport(URI uri) throws ImportForbiddenException;
}
