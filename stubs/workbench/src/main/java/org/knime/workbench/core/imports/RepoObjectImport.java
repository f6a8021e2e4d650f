// Stand-in for the host workbench; not the host's code.
package org.knime.workbench.core.imports;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;

/**
 * An item of a repository (workflow, group, component, data) to import.
 */
public interface RepoObjectImport extends EntityImport {

    /** Kinds of repository items. */
    enum RepoObjectType {
        /** a workflow */
        Workflow,
        /** a workflow group */
        WorkflowGroup,
        /** a component or metanode template */
        WorkflowTemplate,
        /** a data file */
        Data,
        /** anything else */
        Other
    }

    /** @return the kind of item */
    RepoObjectType getType();

    /** @return the item's name */
    String getName();

    /** @return the item's workbench URI (mount ID and path) */
    URI getKnimeURI();

    /** @return the address of the item's data */
    URI getDataURI();

    /**
     * @return an authorized connection to the item's data
     * @throws IOException if it cannot be opened
     */
    HttpURLConnection getData() throws IOException;
}
