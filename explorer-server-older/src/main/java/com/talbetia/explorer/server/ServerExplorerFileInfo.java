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

import org.knime.workbench.explorer.filesystem.RemoteExplorerFileInfo;

/**
 * This extension is basically an adapter of the KNIME server API's <tt>AKnimeRemoteFileInfo</tt> to a
 * {@link RemoteExplorerFileInfo}.
 */
public class ServerExplorerFileInfo extends RemoteExplorerFileInfo {
    private final AKnimeRemoteFileInfo m_fileInfo;

    /**
     * Creates a new explorer file info for the given remote file/directory.
     *
     * @param fileInfo The remote file/directory info to wrap.
     */
    public ServerExplorerFileInfo(final AKnimeRemoteFileInfo fileInfo) {
        // The display name is the last segment of the remote name.
        super(KnimeRemoteFileSystem.lastSegment(fileInfo.getName()));
        m_fileInfo = fileInfo;
    }

    /* (non-Javadoc)
     * @see org.knime.workbench.explorer.view.AbstractExplorerFileStore#exists()
     */
    @Override
    public boolean exists() {
        return m_fileInfo.exists();
    }

    /**
     * Returns the given attribute of the remote item.
     */
    public boolean getAttribute(final int attribute) {
        return m_fileInfo.getAttribute(attribute);
    }

    /**
     * Sets the given attribute of the remote item.
     */
    public void setAttribute(final int attribute, final boolean value) {
        m_fileInfo.setAttribute(attribute, value);
   }

    /* (non-Javadoc)
     * @see org.knime.workbench.explorer.view.AbstractExplorerFileStore#isWorkflow()
     */
    @Override
    public boolean isWorkflow() {
    	return m_fileInfo instanceof KnimeRemoteWorkflowInfo;
    }

    /**
     * @return <code>true</code> if this is a report workflow
     */
    public boolean isReportWorkflow() {
        // The cast is reached only when isWorkflow() has confirmed the type.
        if (isWorkflow() && ((KnimeRemoteWorkflowInfo)m_fileInfo).isReport()) {
        	return true;
        }
        return false;
    }

    /* (non-Javadoc)
     * @see org.knime.workbench.explorer.view.AbstractExplorerFileStore#isWorkflowGroup()
     */
    @Override
    public boolean isWorkflowGroup() {
        return m_fileInfo instanceof KnimeRemoteGroupInfo;
    }

    /* (non-Javadoc)
     * @see org.knime.workbench.explorer.view.AbstractExplorerFileStore#isWorkflowTemplate()
     */
    @Override
    public boolean isWorkflowTemplate() {
        return m_fileInfo instanceof KnimeRemoteTemplateInfo;
    }

    /**
     * @return always <code>false</code>
     */
    public boolean isNode() {
        return false;
    }

    /* (non-Javadoc)
     * @see org.knime.workbench.explorer.view.IExplorerFileInfo#isMetaNode()
     */
    @Override
    public boolean isMetaNode() {
        return false;
    }

    /* (non-Javadoc)
     * @see org.knime.workbench.explorer.view.AbstractExplorerFileStore#isWorkflowJob()
     */
    @Override
    public boolean isWorkflowJob() {
        return m_fileInfo instanceof KnimeRemoteWorkflowInMemInfo;
    }

    /**
     * @return <code>true</code> if this is a scheduled workflow
     */
    public boolean isScheduledFlow() {
        return m_fileInfo instanceof KnimeRemoteWorkflowScheduledInfo;
    }

    /**
     * @return <code>true</code> if this is an executable workflow
     */
    public boolean isExecutable() {
        if (m_fileInfo instanceof KnimeRemoteWorkflowInfo) {
            return ((KnimeRemoteWorkflowInfo)m_fileInfo).isExecutable();
        }
        return false;
    }

    /**
     * @return <code>true</code> if this workflow or job is executed
     */
    public boolean isExecuted() {
        if (m_fileInfo instanceof KnimeRemoteWorkflowInMemInfo) {
            // Jobs are checked before workflows. isExecuting checks them in the opposite order,
            // which only matters if an info matches both types.
            return ((KnimeRemoteWorkflowInMemInfo)m_fileInfo).isExecuted();
        } else
        if (m_fileInfo instanceof KnimeRemoteWorkflowInfo) {
            return ((KnimeRemoteWorkflowInfo)m_fileInfo).isExecuted();
        }
        return false;
    }

    /**
     * @return <code>true</code> if this workflow or job is executing
     */
    public boolean isExecuting() {
        if (m_fileInfo instanceof KnimeRemoteWorkflowInfo) {
            return ((KnimeRemoteWorkflowInfo)m_fileInfo).isExecuting();
        } else
        if (m_fileInfo instanceof KnimeRemoteWorkflowInMemInfo) {
            return ((KnimeRemoteWorkflowInMemInfo)m_fileInfo).isExecuting();
        }
        return false;
    }

    /**
     * @return <code>true</code> if this workflow or job is configured
     */
    public boolean isConfigured() {
        if (m_fileInfo instanceof KnimeRemoteWorkflowInMemInfo) {
            return ((KnimeRemoteWorkflowInMemInfo)m_fileInfo).isConfigured();
        } else
        if (m_fileInfo instanceof KnimeRemoteWorkflowInfo) {
            return ((KnimeRemoteWorkflowInfo)m_fileInfo).isConfigured();
        }
        return false;
    }

    /**
     * @return <code>true</code> if this workflow is idle
     */
    public boolean isIdle() {
    	// Only plain workflows can be idle; every other type reports false.
    	if (m_fileInfo instanceof KnimeRemoteWorkflowInfo && ((KnimeRemoteWorkflowInfo)m_fileInfo).isIdle()) {
    		return true;
    	}
    	return false;
    }

    /**
     * @return <code>true</code> if this job is outdated
     */
    public boolean isOutDated() {
        if (this.m_fileInfo instanceof KnimeRemoteWorkflowInMemInfo) {
            return ((KnimeRemoteWorkflowInMemInfo)this.m_fileInfo).isOutDated();
        }
        return false;
    }

    /**
     * @return the owner of the remote item
     */
    public String getOwner() {
        return m_fileInfo.getOwner();
    }

    /**
     * Checks whether the user that is logged into the system has the given right.
     *
     * @param access The right to check for
     * @return <code>true</code> if the user has the requested permission.
     */
    public boolean can(final Permission.Right access) {
    	return m_fileInfo.can(access);
    }

    /**
     * @return the number of failures of a scheduled workflow, <code>0</code> otherwise
     */
    public int getNumberOfFailures() {
        if (this.m_fileInfo instanceof KnimeRemoteWorkflowScheduledInfo) {
            return ((KnimeRemoteWorkflowScheduledInfo)this.m_fileInfo).getNumberOfFailures();
        }
        return 0;
    }

    /**
     * @return the node messages of a job, never <code>null</code>
     */
    public Collection<NodeMsg> getNodeMessages() {
        if (!(this.m_fileInfo instanceof KnimeRemoteWorkflowInMemInfo)) {
            // Non-job items and a null list from the server both give an empty list, so callers
            // can rely on a non-null result.
            return Collections.emptyList();
        }
        Collection<NodeMsg> nodeMsg = ((KnimeRemoteWorkflowInMemInfo)this.m_fileInfo).getNodeMsg();
        if (null == nodeMsg) {
            return Collections.emptyList();
        }
        return nodeMsg;
    }

    /**
     * @return the notification e-mail addresses of a job or scheduled workflow
     */
    @Deprecated
    public Collection<String> getNotificationMails() {
    	if (this.m_fileInfo instanceof KnimeRemoteWorkflowInMemInfo) {
    	    return ((KnimeRemoteWorkflowInMemInfo)this.m_fileInfo).getNotificationMails();
    	} else
    	if (this.m_fileInfo instanceof KnimeRemoteWorkflowScheduledInfo) {
    	    // The array from the notification settings is wrapped as a fixed-size list.
    	    return Arrays.asList(((KnimeRemoteWorkflowScheduledInfo)this.m_fileInfo)
    	            .getExecutionInfo().getNotificationSettings().getEmails());
    	}
    	return Collections.emptyList();
    }

    /**
     * @return the execution info of a scheduled workflow, <code>null</code> otherwise
     */
    public ExecutionInfo getExecutionInfo() {
    	if (this.m_fileInfo instanceof KnimeRemoteWorkflowScheduledInfo) {
    	    return ((KnimeRemoteWorkflowScheduledInfo)this.m_fileInfo).getExecutionInfo();
    	}
    	// Every item that is not a scheduled workflow returns null, so callers must check for it.
    	return null;
    }

    /**
     * @return <code>true</code> if there are node messages
     */
    public boolean hasNodeMessages() {
        if (getNodeMessages().size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * @return <code>true</code> if the user may read this item
     */
    public boolean isReadable() {
        return can(Permission.Right.READ);
    }

    /* (non-Javadoc)
     * @see org.knime.workbench.explorer.view.AbstractExplorerFileStore#isModifiable()
     */
    @Override
    public boolean isModifiable() {
        return can(Permission.Right.WRITE);
    }

    /* (non-Javadoc)
     * @see org.knime.workbench.explorer.view.AbstractExplorerFileStore#isDirectory()
     */
    @Override
    public boolean isDirectory() {
        // Workflows and templates count as directories, along with groups. Snapshots, jobs and
        // files do not.
        return isWorkflow() || isWorkflowGroup() || isWorkflowTemplate();
    }

    /* (non-Javadoc)
     * @see org.knime.workbench.explorer.view.AbstractExplorerFileStore#isReservedSystemItem()
     */
    @Override
    public boolean isReservedSystemItem() {
    	return this.m_fileInfo.isReservedSystemItem();
    }

    /* (non-Javadoc)
     * @see org.knime.workbench.explorer.view.AbstractExplorerFileStore#isFile()
     */
    @Override
    public boolean isFile() {
        return m_fileInfo instanceof KnimeRemoteFileInfo;
    }

    /* (non-Javadoc)
     * @see org.knime.workbench.explorer.view.AbstractExplorerFileInfo#getLength()
     */
    @Override
    public long getLength() {
        // Only remote files report their own length. Every other type falls back to the superclass
        // value.
        if (m_fileInfo instanceof KnimeRemoteFileInfo) {
            return m_fileInfo.getLength();
        }
        return super.getLength();
    }

    /* (non-Javadoc)
	 * @see org.knime.workbench.explorer.view.AbstractExplorerFileStore#isSnapshot()
	 */
	@Override
	public boolean isSnapshot() {
		return m_fileInfo instanceof KnimeRemoteSnapshotInfo;
	}
}
