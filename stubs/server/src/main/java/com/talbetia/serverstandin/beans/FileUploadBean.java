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
public class FileUploadBean extends BeanSupport implements FileUploadBeanRemote {

    @Override
    public String startUpload(final String path) throws IOException, PermissionException {
        return Transfers.startUpload(user(), path);
    }

    @Override
    public void write(final String uploadID, final byte[] data) throws IOException {
        Transfers.write(uploadID, data);
    }

    @Override
    public void finishUpload(final String uploadID, final WorkflowPermission permission) throws IOException,
        PermissionException {
        Transfers.finishUpload(uploadID, permission, false, -1);
    }

    @Override
    public void cancelUpload(final String uploadID) {
        Transfers.cancelUpload(uploadID);
    }
}
