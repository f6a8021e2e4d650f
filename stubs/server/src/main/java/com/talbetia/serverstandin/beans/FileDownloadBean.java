// Stand-in for the workflow server: its file download bean; not the server's code.
package com.talbetia.serverstandin.beans;

import com.talbetia.enterprise.client.api.FileDownloadBeanRemote;

import javax.ejb.Remote;
import javax.ejb.Stateless;

/** Downloads the content of a file (or of one of its snapshots) in chunks. */
@Stateless
@Remote(FileDownloadBeanRemote.class)
public class FileDownloadBean extends DownloadBeanSupport implements FileDownloadBeanRemote {
}
