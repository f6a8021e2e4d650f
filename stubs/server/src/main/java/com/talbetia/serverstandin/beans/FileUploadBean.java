// Stand-in for the workflow server: its data file upload bean; not the server's code.
package com.talbetia.serverstandin.beans;

import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.client.api.filebean.FileUploadBeanRemote;
import com.talbetia.enterprise.utility.PermissionException;

import java.io.IOException;

import javax.ejb.Remote;
import javax.ejb.Stateless;

/** Uploads a data file in chunks. */
@Stateless
@Remote(FileUploadBeanRemote.class)
public class FileUploadBean extends UploadBeanSupport implements FileUploadBeanRemote {

    @Override
    public void finishUpload(final String uploadID, final WorkflowPermission permission) throws IOException,
        PermissionException {
        Transfers.finishUpload(uploadID, permission, false, -1);
    }
}
