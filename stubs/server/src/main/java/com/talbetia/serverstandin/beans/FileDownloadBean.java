// Stand-in for the workflow server: its file download bean; not the server's code.
package com.talbetia.serverstandin.beans;

import com.talbetia.enterprise.client.api.FileDownloadBeanRemote;
import com.talbetia.enterprise.utility.PermissionException;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.ejb.Remote;
import javax.ejb.Stateless;

/** Downloads the content of a file (or of one of its snapshots) in chunks. */
@Stateless
@Remote(FileDownloadBeanRemote.class)
public class FileDownloadBean extends BeanSupport implements FileDownloadBeanRemote {

    @Override
    public String startDownload(final String path) throws IOException, PermissionException {
        return Transfers.startDownload(user(), path);
    }

    @Override
    public boolean isReady(final String downloadID) throws IOException {
        Transfers.length(downloadID);
        return true;
    }

    @Override
    public long getLength(final String downloadID) throws IOException {
        return Transfers.length(downloadID);
    }

    @Override
    public List<String> getMessages(final String downloadID) throws IOException {
        return Collections.emptyList();
    }

    @Override
    public byte[] read(final String downloadID, final long offset, final int maxLength) throws IOException {
        return Transfers.read(downloadID, offset, maxLength);
    }

    @Override
    public void finishDownload(final String downloadID) {
        Transfers.finishDownload(downloadID);
    }
}
