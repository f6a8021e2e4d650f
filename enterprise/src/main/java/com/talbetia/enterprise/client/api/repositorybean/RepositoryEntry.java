package com.talbetia.enterprise.client.api.repositorybean;

import com.talbetia.enterprise.client.api.ExecutionInfo;
import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.serveritem.ServerItemType;
import com.talbetia.enterprise.utility.NodeMsg;
import com.talbetia.enterprise.utility.WorkflowState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * One item of the server repository as the server lists it for the calling user: a group, workflow, template, data
 * file, snapshot, job or scheduled execution. Snapshots, jobs and scheduled executions have the path of their item
 * plus their own name as last segment.
 */
public final class RepositoryEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String m_path;

    private final ServerItemType m_type;

    private final String m_owner;

    private final EnumSet<Permission.Right> m_rights;

    /**
     * Path, type, owner and rights are fixed at construction. The fields below are filled by
     * setters and keep their defaults (false, 0, null) until set.
     */
    private boolean m_reservedSystemItem;

    private long m_length;

    private long m_lastModified;

    private UUID m_id;

    private WorkflowState m_state;

    private boolean m_report;

    private boolean m_outDated;

    private ArrayList<NodeMsg> m_nodeMessages;

    private ArrayList<String> m_notificationMails;

    private ExecutionInfo m_executionInfo;

    private int m_numberOfFailures;

    private String m_comment;

    /**
     * @param path the full path, starting with "/"
     * @param type the item type
     * @param owner the owner (for a snapshot its creator)
     * @param rights the rights the calling user has on the item
     */
    public RepositoryEntry(final String path, final ServerItemType type, final String owner,
        final Set<Permission.Right> rights) {
        m_path = path;
        m_type = type;
        m_owner = owner;
        // EnumSet.copyOf throws on an empty collection that isn't an EnumSet, because it can't
        // tell the enum type, so an empty set is built with noneOf instead. A null rights set
        // throws NullPointerException.
        m_rights = rights.isEmpty() ? EnumSet.noneOf(Permission.Right.class) : EnumSet.copyOf(rights);
    }

    /** @return the full path */
    public String getPath() {
        return m_path;
    }

    /** @return the item type */
    public ServerItemType getType() {
        return m_type;
    }

    /** @return the owner, for a snapshot its creator */
    public String getOwner() {
        return m_owner;
    }

    /** @return the rights of the calling user */
    public Set<Permission.Right> getRights() {
        return m_rights;
    }

    /** @return whether this is a system folder or flow, or an item that is already deleted */
    public boolean isReservedSystemItem() {
        return m_reservedSystemItem;
    }

    /** @param reserved see {@link #isReservedSystemItem()} */
    public void setReservedSystemItem(final boolean reserved) {
        m_reservedSystemItem = reserved;
    }

    /** @return the size in bytes of a data file, 0 otherwise */
    public long getLength() {
        // An empty data file also has length 0, so a 0 alone doesn't tell the item type. Check
        // getType() as well.
        return m_length;
    }

    /** @param length see {@link #getLength()} */
    public void setLength(final long length) {
        m_length = length;
    }

    /** @return the last change (for a snapshot its creation) in milliseconds since the epoch */
    public long getLastModified() {
        return m_lastModified;
    }

    /** @param lastModified see {@link #getLastModified()} */
    public void setLastModified(final long lastModified) {
        m_lastModified = lastModified;
    }

    /** @return the ID of a job or scheduled execution, <code>null</code> for other items */
    public UUID getId() {
        return m_id;
    }

    /** @param id see {@link #getId()} */
    public void setId(final UUID id) {
        m_id = id;
    }

    /** @return the state of a workflow or job, may be <code>null</code> */
    public WorkflowState getState() {
        return m_state;
    }

    /** @param state see {@link #getState()} */
    public void setState(final WorkflowState state) {
        m_state = state;
    }

    /** @return whether a workflow has a report */
    public boolean isReport() {
        return m_report;
    }

    /** @param report see {@link #isReport()} */
    public void setReport(final boolean report) {
        m_report = report;
    }

    /** @return whether the workflow of a job changed after the job was loaded */
    public boolean isOutDated() {
        return m_outDated;
    }

    /** @param outDated see {@link #isOutDated()} */
    public void setOutDated(final boolean outDated) {
        m_outDated = outDated;
    }

    /** @return the node messages of a job, may be <code>null</code> */
    public List<NodeMsg> getNodeMessages() {
        // Stays null when never set or set to null; callers must handle null as well as an empty
        // list.
        return m_nodeMessages;
    }

    /** @param messages see {@link #getNodeMessages()} */
    public void setNodeMessages(final Collection<NodeMsg> messages) {
        // Copies into an ArrayList, which is Serializable whatever collection the caller passes.
        // Later changes to the argument don't reach this entry. Null stays null rather than
        // becoming an empty list.
        m_nodeMessages = (messages == null) ? null : new ArrayList<>(messages);
    }

    /** @return the addresses notified when a job finishes, may be <code>null</code> */
    public List<String> getNotificationMails() {
        return m_notificationMails;
    }

    /** @param mails see {@link #getNotificationMails()} */
    public void setNotificationMails(final Collection<String> mails) {
        // Copied and null-kept in the same way as the node messages.
        m_notificationMails = (mails == null) ? null : new ArrayList<>(mails);
    }

    /** @return what a scheduled execution runs, <code>null</code> for other items */
    public ExecutionInfo getExecutionInfo() {
        return m_executionInfo;
    }

    /** @param info see {@link #getExecutionInfo()} */
    public void setExecutionInfo(final ExecutionInfo info) {
        m_executionInfo = info;
    }

    /** @return the number of failed runs of a scheduled execution */
    public int getNumberOfFailures() {
        return m_numberOfFailures;
    }

    /** @param failures see {@link #getNumberOfFailures()} */
    public void setNumberOfFailures(final int failures) {
        m_numberOfFailures = failures;
    }

    /** @return the comment of a snapshot, may be <code>null</code> */
    public String getComment() {
        return m_comment;
    }

    /** @param comment see {@link #getComment()} */
    public void setComment(final String comment) {
        m_comment = comment;
    }
}
