/*
 * Adapts one remote server item to the explorer's file-info interface by wrapping it and answering
 * every query from it. The item's kind is decided only by the runtime type of the wrapped object:
 * workflow, group, template, in-memory job, scheduled workflow, snapshot or plain file. State
 * queries such as executed, executing or configured are forwarded to whichever of those types
 * applies, and give false or a neutral value for any other kind. Readable and modifiable map onto
 * the READ and WRITE rights of the wrapped object's can check.
 */
package com.talbetia.explorer.server;

import com.talbetia.enterprise.client.api.ExecutionInfo;
import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.filesystem.AKnimeRemoteFileInfo;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileInfo;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteGroupInfo;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteSnapshotInfo;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteTemplateInfo;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowInMemInfo;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowInfo;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowScheduledInfo;
import com.talbetia.enterprise.utility.NodeMsg;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

/**
 * Explorer file info for the KNIME enterprise server.
 */
public class ServerExplorerFileInfo extends AbstractServerExplorerFileInfo {
    /**
     * Source of every answer; it is final, so the item's kind cannot change after construction.
     */
    private final AKnimeRemoteFileInfo m_fileInfo;

    /**
     * @param fileInfo the remote file info to wrap
     */
    public ServerExplorerFileInfo(final AKnimeRemoteFileInfo fileInfo) {
        // The explorer shows only the last path segment of the remote name. A null fileInfo fails
        // here with a NullPointerException before the field is set.
        super(KnimeRemoteFileSystem.lastSegment(fileInfo.getName()));
        m_fileInfo = fileInfo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exists() {
        return m_fileInfo.exists();
    }

    /**
     * @param attribute the attribute to query
     * @return the value of the attribute
     */
    public boolean getAttribute(final int attribute) {
        // Attributes are int keys with boolean values held by the wrapped object, not by this
        // wrapper.
        return m_fileInfo.getAttribute(attribute);
    }

    /**
     * @param attribute the attribute to set
     * @param value the new value of the attribute
     */
    public void setAttribute(final int attribute, final boolean value) {
        // Writes straight into the wrapped object, so later getAttribute calls on it return the
        // new value.
        m_fileInfo.setAttribute(attribute, value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWorkflow() {
        return m_fileInfo instanceof KnimeRemoteWorkflowInfo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReportWorkflow() {
        // The cast is reached only after isWorkflow has confirmed the type, because &&
        // short-circuits, so other kinds return false instead of throwing ClassCastException.
        if (isWorkflow() && ((KnimeRemoteWorkflowInfo)m_fileInfo).isReport()) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWorkflowGroup() {
        return m_fileInfo instanceof KnimeRemoteGroupInfo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWorkflowTemplate() {
        return m_fileInfo instanceof KnimeRemoteTemplateInfo;
    }

    /**
     * @return always {@code false}
     */
    public boolean isNode() {
        return false;
    }

    @Override
    public boolean isMetaNode() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWorkflowJob() {
        return m_fileInfo instanceof KnimeRemoteWorkflowInMemInfo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isScheduledFlow() {
        return m_fileInfo instanceof KnimeRemoteWorkflowScheduledInfo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isExecutable() {
        if (m_fileInfo instanceof KnimeRemoteWorkflowInfo) {
            return ((KnimeRemoteWorkflowInfo)m_fileInfo).isExecutable();
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isExecuted() {
        // The in-memory job type is tested before the stored-workflow type, so an object matching
        // both reports the job's state; isExecuting tests the two types in the opposite order.
        if (m_fileInfo instanceof KnimeRemoteWorkflowInMemInfo) {
            return ((KnimeRemoteWorkflowInMemInfo)m_fileInfo).isExecuted();
        } else if (m_fileInfo instanceof KnimeRemoteWorkflowInfo) {
            return ((KnimeRemoteWorkflowInfo)m_fileInfo).isExecuted();
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isExecuting() {
        if (m_fileInfo instanceof KnimeRemoteWorkflowInfo) {
            return ((KnimeRemoteWorkflowInfo)m_fileInfo).isExecuting();
        } else if (m_fileInfo instanceof KnimeRemoteWorkflowInMemInfo) {
            return ((KnimeRemoteWorkflowInMemInfo)m_fileInfo).isExecuting();
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isConfigured() {
        if (m_fileInfo instanceof KnimeRemoteWorkflowInMemInfo) {
            return ((KnimeRemoteWorkflowInMemInfo)m_fileInfo).isConfigured();
        } else if (m_fileInfo instanceof KnimeRemoteWorkflowInfo) {
            return ((KnimeRemoteWorkflowInfo)m_fileInfo).isConfigured();
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isIdle() {
        // && binds tighter than ||, so this reads as (job and job idle) or (workflow and workflow
        // idle), and each cast runs only after its own instanceof succeeds.
        if (m_fileInfo instanceof KnimeRemoteWorkflowInMemInfo
                && ((KnimeRemoteWorkflowInMemInfo)m_fileInfo).isIdle()
                || m_fileInfo instanceof KnimeRemoteWorkflowInfo
                && ((KnimeRemoteWorkflowInfo)m_fileInfo).isIdle()) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isOutDated() {
        // Only in-memory jobs can be outdated; every other kind gives false.
        if (m_fileInfo instanceof KnimeRemoteWorkflowInMemInfo) {
            return ((KnimeRemoteWorkflowInMemInfo)m_fileInfo).isOutDated();
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getOwner() {
        return m_fileInfo.getOwner();
    }

    /**
     * @param permissionRight the right to check
     * @return whether the item grants the given right
     */
    public boolean can(final Permission.Right permissionRight) {
        return m_fileInfo.can(permissionRight);
    }

    /**
     * @return the number of failures of a scheduled workflow, 0 otherwise
     */
    public int getNumberOfFailures() {
        // A result of 0 does not tell a scheduled workflow with no failures apart from an item
        // that is not scheduled.
        if (m_fileInfo instanceof KnimeRemoteWorkflowScheduledInfo) {
            return ((KnimeRemoteWorkflowScheduledInfo)m_fileInfo).getNumberOfFailures();
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<NodeMsg> getNodeMessages() {
        // Never returns null: non-jobs, and jobs whose message collection is null, both get an
        // empty immutable list, which hasNodeMessages relies on.
        if (!(m_fileInfo instanceof KnimeRemoteWorkflowInMemInfo)) {
            return Collections.emptyList();
        }
        Collection<NodeMsg> nodeMsg = ((KnimeRemoteWorkflowInMemInfo)m_fileInfo).getNodeMsg();
        if (nodeMsg == null) {
            return Collections.emptyList();
        }
        return nodeMsg;
    }

    /**
     * @return the notification mail addresses of a job or scheduled workflow, an empty list otherwise
     */
    @Deprecated
    public Collection<String> getNotificationMails() {
        if (m_fileInfo instanceof KnimeRemoteWorkflowInMemInfo) {
            return ((KnimeRemoteWorkflowInMemInfo)m_fileInfo).getNotificationMails();
        } else if (m_fileInfo instanceof KnimeRemoteWorkflowScheduledInfo) {
            // Scheduled workflows keep their addresses as an array inside the execution info's
            // notification settings; Arrays.asList wraps it as a fixed-size list.
            return Arrays.asList(((KnimeRemoteWorkflowScheduledInfo)m_fileInfo).getExecutionInfo()
                .getNotificationSettings().getEmails());
        }
        return Collections.emptyList();
    }

    /**
     * @return the execution info of a scheduled workflow, {@code null} otherwise
     */
    public ExecutionInfo getExecutionInfo() {
        // Callers must handle null for every kind other than a scheduled workflow.
        if (m_fileInfo instanceof KnimeRemoteWorkflowScheduledInfo) {
            return ((KnimeRemoteWorkflowScheduledInfo)m_fileInfo).getExecutionInfo();
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasNodeMessages() {
        // Safe to call isEmpty directly because getNodeMessages never returns null.
        return !getNodeMessages().isEmpty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReadable() {
        return can(Permission.Right.READ);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isModifiable() {
        return can(Permission.Right.WRITE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDirectory() {
        // Jobs, scheduled workflows, snapshots and plain files are therefore never treated as
        // directories.
        return isWorkflow() || isWorkflowGroup() || isWorkflowTemplate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReservedSystemItem() {
        return m_fileInfo.isReservedSystemItem();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFile() {
        return m_fileInfo instanceof KnimeRemoteFileInfo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLength() {
        // Only plain files take their length from the wrapped object; every other kind falls back
        // to the superclass value.
        if (m_fileInfo instanceof KnimeRemoteFileInfo) {
            return m_fileInfo.getLength();
        }
        return super.getLength();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSnapshot() {
        return m_fileInfo instanceof KnimeRemoteSnapshotInfo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUnknownType() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isVanished() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<com.talbetia.enterprise.server.mason.Error> getMasonError() {
        // This wrapper carries no server error, so the result is empty for every item kind.
        return Optional.empty();
    }
}
