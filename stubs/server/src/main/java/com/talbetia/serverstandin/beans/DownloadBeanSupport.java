// Stand-in for the workflow server: shared code of its download beans; not the server's code.
package com.talbetia.serverstandin.beans;

import com.talbetia.enterprise.utility.PermissionException;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/** What the file and workflow download beans share: the content of an item (or of a snapshot) in chunks. */
abstract class DownloadBeanSupport extends BeanSupport {

    public String startDownload(final String path) throws IOException, PermissionException {
        return Transfers.startDownload(user(), path);
    }

    public boolean isReady(final String downloadID) throws IOException {
        Transfers.length(downloadID);
        return true;
    }

    public long getLength(final String downloadID) throws IOException {
        return Transfers.length(downloadID);
    }

    public List<String> getMessages(final String downloadID) throws IOException {
        return Collections.emptyList();
    }

    public byte[] read(final String downloadID, final long offset, final int maxLength) throws IOException {
        return Transfers.read(downloadID, offset, maxLength);
    }

    public void finishDownload(final String downloadID) {
        Transfers.finishDownload(downloadID);
    }
}
