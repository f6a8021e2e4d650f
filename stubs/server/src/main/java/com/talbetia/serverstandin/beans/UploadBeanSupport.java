// Stand-in for the workflow server: shared code of its upload beans; not the server's code.
package com.talbetia.serverstandin.beans;

import com.talbetia.enterprise.utility.PermissionException;

import java.io.IOException;

/** What the file and workflow upload beans share: starting, writing and dropping an upload. */
abstract class UploadBeanSupport extends BeanSupport {

    public String startUpload(final String path) throws IOException, PermissionException {
        return Transfers.startUpload(user(), path);
    }

    public void write(final String uploadID, final byte[] data) throws IOException {
        Transfers.write(uploadID, data);
    }

    public void cancelUpload(final String uploadID) {
        Transfers.cancelUpload(uploadID);
    }
}
