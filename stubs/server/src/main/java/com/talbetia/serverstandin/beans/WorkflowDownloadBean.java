// Stand-in for the workflow server: its workflow download bean; not the server's code.
package com.talbetia.serverstandin.beans;

import com.talbetia.enterprise.client.api.WorkflowDownloadBeanRemote;

import javax.ejb.Remote;
import javax.ejb.Stateless;

/** Downloads the content of a workflow (or of one of its snapshots) in chunks. */
@Stateless
@Remote(WorkflowDownloadBeanRemote.class)
public class WorkflowDownloadBean extends DownloadBeanSupport implements WorkflowDownloadBeanRemote {
}
