package com.talbetia.enterprise.server.rest.api.v4.repository.ent;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.talbetia.enterprise.server.mason.MasonObject;

import java.time.ZonedDateTime;
import java.util.Optional;

/**
 * An item of the server's repository. The kind is the property <code>type</code> (a {@link Type} name); kinds this
 * client does not know are read as
 * {@link com.talbetia.enterprise.server.rest.providers.json.MasonDeserializerProblemHandler.UnkownRepositoryItem}.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type",
    visible = true)
@JsonSubTypes({
    // One class serves three kinds, so a Workflow's getType() tells whether it was read as
    // Workflow, WorkflowTemplate or Component. WorkflowGroup, Space and Data each have their own
    // class.
    @JsonSubTypes.Type(value = Workflow.class, names = {"Workflow", "WorkflowTemplate", "Component"}),
    @JsonSubTypes.Type(value = WorkflowGroup.class, name = "WorkflowGroup"),
    @JsonSubTypes.Type(value = Space.class, name = "Space"), @JsonSubTypes.Type(value = Data.class, name = "Data")})
public abstract class RepositoryItem extends MasonObject {

    /**
     * The kinds of repository items; the JSON values are the constant names.
     */
    public enum Type {
        /** A workflow. */
        Workflow,
        /** A group (folder). */
        WorkflowGroup,
        /** A hub space, a group with visibility. */
        Space,
        /** A workflow template. */
        WorkflowTemplate,
        /** A component. */
        Component,
        /** A data file. */
        Data,
        /** A snapshot of an item. */
        Snapshot
    }

    // With EXISTING_PROPERTY and visible = true, the type id is written from this field and, on
    // reading, also stored into it. Renaming a Type constant therefore changes both the JSON value
    // and the subtype that is chosen.
    @JsonProperty("type")
    private Type m_type;

    @JsonProperty("path")
    private String m_path;

    // The JSON property is "id" while the Java name is itemId; only hub items carry it.
    @JsonProperty("id")
    private String m_itemId;

    @JsonProperty("owner")
    private String m_owner;

    @JsonProperty("ownerAccountId")
    private String m_ownerAccountId;

    @JsonProperty("author")
    private String m_author;

    @JsonProperty("createdOn")
    private ZonedDateTime m_createdOn;

    @JsonProperty("lastUploadedOn")
    private ZonedDateTime m_lastUploadedOn;

    @JsonProperty("description")
    private String m_description;

    @JsonProperty("details")
    private Details m_details;

    /**
     * @param type the kind of item (<code>null</code> only when the kind is not known)
     */
    protected RepositoryItem(final Type type) {
        // Subclasses pass their own kind. All other fields are set through ItemBuilder or from
        // JSON.
        m_type = type;
    }

    /** @return the kind of item */
    public Type getType() {
        return m_type;
    }

    /** @return the item's repository path */
    public String getPath() {
        return m_path;
    }

    /** @return the item id (hub only) */
    public Optional<String> getItemId() {
        return Optional.ofNullable(m_itemId);
    }

    /** @return the owner's name */
    public String getOwner() {
        return m_owner;
    }

    /** @return the owner's account id (hub: <code>account:user:...</code> or <code>account:team:...</code>) */
    public Optional<String> getOwnerAccountId() {
        return Optional.ofNullable(m_ownerAccountId);
    }

    /** @return the author, if known */
    public Optional<String> getAuthor() {
        return Optional.ofNullable(m_author);
    }

    /** @return when the item was created, if known */
    public Optional<ZonedDateTime> getCreatedOn() {
        return Optional.ofNullable(m_createdOn);
    }

    /** @return when the item was last uploaded, if known */
    public Optional<ZonedDateTime> getLastUploadedOn() {
        return Optional.ofNullable(m_lastUploadedOn);
    }

    /** @return the description, if any */
    public Optional<String> getDescription() {
        return Optional.ofNullable(m_description);
    }

    /** @return the item's meta information, if the server sent details */
    public Optional<Details> getDetails() {
        return Optional.ofNullable(m_details);
    }

    /**
     * Base of the item builders (server side, and groups the client makes up).
     *
     * @param <B> the concrete builder
     * @param <T> the item type
     */
    @SuppressWarnings("unchecked")
    public abstract static class ItemBuilder<B extends ItemBuilder<B, T>, T extends RepositoryItem> {

        /** The item being built. */
        protected final T m_item;

        /**
         * @param item the new item
         * @param path its repository path
         */
        protected ItemBuilder(final T item, final String path) {
            // The cast to RepositoryItem is needed because RepositoryItem's private fields cannot
            // be reached through the type variable T, only through the class itself. metaInfo uses
            // a typed local for the same reason.
            m_item = item;
            ((RepositoryItem)m_item).m_path = path;
        }

        /**
         * @param owner the owner's name
         * @return this
         */
        public B owner(final String owner) {
            ((RepositoryItem)m_item).m_owner = owner;
            // This unchecked cast holds only while each concrete builder names itself as B, as
            // DataBuilder does.
            return (B)this;
        }

        /**
         * @param itemId the item id (hub)
         * @param ownerAccountId the owner's account id (hub)
         * @return this
         */
        public B itemId(final String itemId, final String ownerAccountId) {
            ((RepositoryItem)m_item).m_itemId = itemId;
            ((RepositoryItem)m_item).m_ownerAccountId = ownerAccountId;
            return (B)this;
        }

        /**
         * @param description the description
         * @return this
         */
        public B description(final String description) {
            ((RepositoryItem)m_item).m_description = description;
            return (B)this;
        }

        /**
         * @param author the author
         * @param createdOn when the item was created
         * @param lastUploadedOn when the item was last uploaded
         * @param details the meta information
         * @return this
         */
        public B metaInfo(final String author, final ZonedDateTime createdOn, final ZonedDateTime lastUploadedOn,
            final Details details) {
            final RepositoryItem item = m_item;
            item.m_author = author;
            item.m_createdOn = createdOn;
            item.m_lastUploadedOn = lastUploadedOn;
            item.m_details = details;
            return (B)this;
        }

        /**
         * @return the item
         */
        public T build() {
            // Hands out copy() of the item rather than m_item itself, so the builder's own
            // instance is never returned to callers.
            return m_item.copy();
        }
    }
}
