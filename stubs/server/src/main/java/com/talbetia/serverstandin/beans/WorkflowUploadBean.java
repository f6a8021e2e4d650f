// Stand-in for the workflow server: its workflow upload bean; not the server's code.
package com.talbetia.serverstandin.beans;

import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.client.api.workflowuploadbean.Server2WorkflowUploadBeanRemote;
import com.talbetia.enterprise.utility.PermissionException;

import java.io.IOException;

import javax.ejb.Remote;
import javax.ejb.Stateless;

/** Uploads a workflow or template archive in chunks. */
@Stateless
@Remote(Server2WorkflowUploadBeanRemote.class)
public class WorkflowUploadBean extends UploadBeanSupport implements Server2WorkflowUploadBeanRemote {

    @Override
    public void finishUpload(final String uploadID, final WorkflowPermission permission, final long numberOfFiles)
        throws IOException, PermissionException {
        Transfers.finishUpload(uploadID, permission, true, numberOfFiles);
    }
}
