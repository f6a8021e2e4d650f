/*
 * Collects the author, timestamps and descriptions of a repository workflow or workflow group into
 * optional fields that never change after construction. Both public constructors feed one private
 * constructor. That constructor prefers the author from the item's details. When details exist, it
 * also builds a plain-text legacy description from the details' title, the item description, the
 * links and the tags.
 */
package com.talbetia.explorer.server.rest;

import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Details;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Workflow;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.WorkflowGroup;

import io.jsonwebtoken.lang.Collections;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Optional;

/**
 * A class used to retrieve and store workflow meta data.
 */
public class RestMetaInfo {

    private final Optional<String> m_author;
    private final Optional<ZonedDateTime> m_createdOn;
    private final Optional<ZonedDateTime> m_lastEditedOn;
    private final Optional<ZonedDateTime> m_lastUploadedOn;
    private final Optional<String> m_description;
    /**
     * Present only when the item has details; otherwise empty.
     */
    private final Optional<String> m_legacyDescription;

    /**
     * Creates a new RestMetaInfo instance based on the specified workflow.
     * @param workflow A workflow.
     */
    public RestMetaInfo(final Workflow workflow) {
        this(
            workflow.getAuthor(),
            workflow.getCreatedOn(),
            workflow.getLastEditedOn(),
            workflow.getLastUploadedOn(),
            workflow.getDescription(),
            workflow.getDetails());
    }

    /**
     * Creates a new RestMetaInfo instance based on the specified workflow group.
     * @param workflowGroup A workflow group
     */
    public RestMetaInfo(final WorkflowGroup workflowGroup) {
        this(
            workflowGroup.getAuthor(),
            workflowGroup.getCreatedOn(),
            Optional.empty(),
            workflowGroup.getLastUploadedOn(),
            workflowGroup.getDescription(),
            workflowGroup.getDetails());
    }

    private RestMetaInfo(final Optional<String> author,
            final Optional<ZonedDateTime> creation,
            final Optional<ZonedDateTime> edit,
            final Optional<ZonedDateTime> upload,
            final Optional<String> description,
            final Optional<Details> details) {
        m_createdOn = creation;
        m_lastEditedOn = edit;
        m_lastUploadedOn = upload;
        m_description = description;
        if (details.isPresent()) {
            Details d = details.get();

            // Falls back to the item's own author only when the details carry none.
            m_author = d.getAuthor().isPresent() ? d.getAuthor() : author;
            // The layout is the title, a blank line, the description or "None.", then one line per
            // link and one TAG line. For example, title "T" with no description, no links and tags
            // [a, b] gives "T\n\nNone.\nTAG: a, b\n".
            StringBuilder sb = new StringBuilder(d.getTitle());
            sb.append("\n\n").append(m_description.orElse("None.")).append('\n');

            // A null link list is skipped the same way as an empty one.
            List<Details.Link> links = d.getLinks();
            if (links != null) {
                for (Details.Link link : links) {
                    sb.append("URL: ").append(link.getTitle()).append(' ').append(link.getUrl()).append('\n');
                }
            }
            // The jsonwebtoken Collections helper counts a null list as empty, so no TAG line is
            // written for null or empty tags.
            if (!Collections.isEmpty(d.getTags())) {
                List<String> tags = d.getTags();
                sb.append("TAG: ");
                for (int i = 0; i < tags.size(); i++) {
                    // A separator goes before every tag except the first, so no trailing comma is
                    // left.
                    if (i > 0) {
                        sb.append(", ");
                    }
                    sb.append(tags.get(i));
                }
                sb.append('\n');
            }
            m_legacyDescription = Optional.of(sb.toString());
        } else {
            // Without details, the item's own author is kept and there is no legacy description.
            m_legacyDescription = Optional.empty();
            m_author = author;
        }
    }


    public Optional<String> getAuthor() {
        return m_author;
    }

    public Optional<ZonedDateTime> getCreatedOn() {
        return m_createdOn;
    }

    public Optional<ZonedDateTime> getLastEditedOn() {
        return m_lastEditedOn;
    }

    public Optional<ZonedDateTime> getLastUploadedOn() {
        return m_lastUploadedOn;
    }

    /**
     * @return the description
     */
    public Optional<String> getDescription() {
        return m_description;
    }

    /**
     * @return the legacyDescription
     */
    public Optional<String> getLegacyDescription() {
        return m_legacyDescription;
    }

}
