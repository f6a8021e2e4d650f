package com.talbetia.enterprise.client.rest;

import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;

import java.util.List;
import java.util.stream.Collectors;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonValue;

import org.eclipse.core.runtime.CoreException;
import org.knime.core.node.NodeLogger;
import org.knime.core.util.pathresolve.SpaceVersion;

/**
 * A hub's content: a {@link RestServerContent} whose items live in spaces ("/Users/&lt;owner&gt;/&lt;space&gt;"),
 * which have versions, and whose workflows run in execution contexts.
 */
public class HubContent extends RestServerContent {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(HubContent.class);

    /** Number of path segments of a space's path. */
    private static final int SPACE_SEGMENTS = 3;

    /**
     * @param serverAddress the hub's API address
     * @param restPath the path of the REST interface
     * @param user the user to show until the authenticator names one
     * @param mountPointRoot the repository path shown as the mount point's root, "/Users/&lt;user&gt;"
     * @param authenticator signs the requests
     */
    public HubContent(final String serverAddress, final String restPath, final String user,
        final String mountPointRoot, final RestAuthenticator authenticator) {
        super(serverAddress, restPath, user, mountPointRoot, authenticator);
        setIsHubServerContent(true);
    }

    /**
     * @param path the path of an item in a space (or of the space)
     * @return the versions of the item's space, empty if they can't be read
     */
    public List<SpaceVersion> getSpaceVersionsByRepositoryItemId(final String path) {
        // Drops the leading slash so that segment 0 is "Users". "/Users/owner/space/a/wf" gives
        // the space "/Users/owner/space". The root "/" splits into one empty segment and yields no
        // versions.
        final String[] segments = normalize(path).substring(1).split("/");
        if (segments.length < SPACE_SEGMENTS) {
            return List.of();
        }
        final String space = "/" + String.join("/", segments[0], segments[1], segments[2]);
        try {
            // A non-array answer fails the cast. The ClassCastException is a RuntimeException, so
            // it is caught below like a failed request.
            final JsonArray versions = (JsonArray)getJson(itemAddress(space) + ":versions");
            return versions.getValuesAs(JsonObject.class).stream()
                .map(v -> new SpaceVersion(v.getInt("version"), v.getString("name", ""), v.getString("author", ""),
                    v.getString("createdOn", "")))
                .collect(Collectors.toList());
        } catch (final CoreException | RuntimeException e) {
            // An entry without a "version" number fails the whole stream. One bad entry therefore
            // empties the list rather than being skipped.
            LOGGER.warn("Could not read the versions of space '" + space + "': " + e.getMessage(), e);
            return List.of();
        }
    }

    /**
     * @param workflow a workflow
     * @return the execution contexts it can run in (id, name, description, defaultForSpaces), empty if they can't
     *         be read
     */
    public JsonArray getExecutionContexts(final RepositoryItem workflow) {
        try {
            // A non-array answer fails the cast and is caught below.
            return (JsonArray)getJson(itemAddress(workflow.getPath()) + ":execution-contexts");
        } catch (final CoreException | RuntimeException e) {
            LOGGER.warn("Could not read the execution contexts of '" + workflow.getPath() + "': " + e.getMessage(), e);
            // A shared, immutable empty array, so callers must not add to it.
            return JsonValue.EMPTY_JSON_ARRAY;
        }
    }
}
