/*
 * An abstract RemoteUploadStream whose subclasses must also accept a WorkflowPermission through
 * setPermissions.
 */
package com.talbetia.explorer.server;

import com.talbetia.enterprise.client.api.WorkflowPermission;

import org.knime.workbench.explorer.filesystem.RemoteUploadStream;

public abstract class ServerUploadStream extends RemoteUploadStream {
	public abstract void setPermissions(WorkflowPermission perms);
}
