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
public class WorkflowUploadBean extends BeanSupport implements Server2WorkflowUploadBeanRemote {

    @Override
    public String startUpload(final String path) throws IOException, PermissionException {
        return Transfers.startUpload(user(), path);
    }

    @Override
    public void write(final String uploadID, final byte[] data) throws IOException {
        Transfers.write(uploadID, data);
    }

    @Override
    public void finishUpload(final String uploadID, final WorkflowPermission permission, final long numberOfFiles)
        throws IOException, PermissionException {
        Transfers.finishUpload(uploadID, permission, true, numberOfFiles);
    }

    @Override
    public void cancelUpload(final String uploadID) {
        Transfers.cancelUpload(uploadID);
    }
}
