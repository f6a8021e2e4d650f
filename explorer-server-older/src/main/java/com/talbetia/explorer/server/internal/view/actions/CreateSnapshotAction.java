/*
 * Creates server snapshots for the selected workflows, workflow templates and files on content
 * providers that support snapshots. isEnabled checks the whole selection, and run collects the
 * remote file stores and asks once for a comment. A background job then creates one snapshot per
 * store with that comment. When every store succeeds, the job lists all created snapshot names in
 * an information dialog; otherwise it returns a combined error status.
 */
package com.talbetia.explorer.server.internal.view.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileInfo;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.ExplorerJob;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.ExplorerAction;
import org.osgi.framework.FrameworkUtil;

/**
 * Explorer action that creates a server snapshot for a {@link RemoteExplorerFileStore}.
 * 
 */
public class CreateSnapshotAction extends ExplorerAction {
    
    /**
     * The bundle's symbolic name, used as the plugin ID in the statuses the job returns.
     */
    static final String PLUGIN_ID = FrameworkUtil.getBundle(CreateSnapshotAction.class).getSymbolicName();
	
	/** Constant ID for org.knime.workbench.explorer.action.create-snapshot. */
	public static final String SNAPSHOT_ACTION_ID = "org.knime.workbench.explorer.action.create-snapshot";
	
	/**
	 * Background job that holds the stores and the single comment collected by run.
	 */
	private class CreateSnapshotJob extends ExplorerJob {
		
		private final List<RemoteExplorerFileStore> m_fileStores;
		private final String m_comment;
		
		CreateSnapshotJob(final List<RemoteExplorerFileStore> filestores, final String comment) {
			super("Create snapshot...");
			m_fileStores = filestores;
			m_comment = comment;
		}
		
		@Override
		protected IStatus run(final IProgressMonitor monitor) {
			// One unit of work per store, matching the worked(1) after each store whether it
			// succeeded or failed.
			monitor.beginTask("Creating snapshots", m_fileStores.size());
			
			List<IStatus> errors = new ArrayList<IStatus>();
			List<String> snapshotNames = new ArrayList<String>();
			
			for (RemoteExplorerFileStore fs : m_fileStores) {
				monitor.subTask(fs.getFullName());
				try {
					// The listed name is the store's full name, a slash and the string
					// createSnapshot returns; a store named /group/flow that returns s1 is listed
					// as /group/flow/s1.
					snapshotNames.add(fs.getFullName() + "/" + fs.createSnapshot(m_comment));
				} catch (CoreException ex) {
				    // A failure for one store is recorded as an error status, and the loop carries
				    // on with the next store.
				    errors.add(new Status(IStatus.ERROR, PLUGIN_ID, 1,
							"Error while creating snapshot for '" + fs.getFullName() + "'.", ex));
				}
				monitor.worked(1);
			}
			
			if (errors.isEmpty()) {
   			    // notify user about newly created snapshot(s)
                final StringBuilder message = new StringBuilder();
                message.append("The following snapshots were created succesfully:\n");
                for (String name : snapshotNames) {
                    message.append('\t').append(name).append('\n');
                }
                // The job runs off the UI thread, so the message dialog is opened through
                // asyncExec on the display thread, as SWT requires for widget access.
                Display.getDefault().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        final Shell shell = PlatformUI.getWorkbench()
                                .getModalDialogShellProvider().getShell();
                        MessageDialog.openInformation(shell, "Success", message.toString());
                    }
                });
			    
			    return Status.OK_STATUS;
			} else {
			    // If at least one store failed, only the errors are returned, gathered under one
			    // MultiStatus; the names of snapshots that did succeed are not shown.
			    MultiStatus status = new MultiStatus(PLUGIN_ID, 1,
                            "Errors occured while creating snaphots.", null);
                for (IStatus s : errors) {
                    status.add(s);
                }
			    return status;
			}
		}
	}

	public CreateSnapshotAction(final ExplorerView view) {
		super(view, "Create snapshot");
        setImageDescriptor(ImageRepository.getImageDescriptor(ImageRepository.SharedImages.ServerSnapshot));
	}

	/**
	 * {@inheritDoc}
	 *
	 * Enabled if the file stores belong to content providers that provide snapshots.
	 */
	@Override
	public boolean isEnabled() {
		// Every selected store must be a modifiable workflow, workflow template or file that is
		// not a reserved system item, and its provider must support snapshots; any single failing
		// item disables the action. With nothing selected the map is empty and the action counts
		// as enabled.
		Map<AbstractContentProvider, List<AbstractExplorerFileStore>> selectedFiles = getSelectedFiles();
		for (Entry<AbstractContentProvider, List<AbstractExplorerFileStore>> e : selectedFiles.entrySet()) {
			if (!e.getKey().supportsSnapshots()) {
				return false;
			}
			
			for (AbstractExplorerFileStore fs : e.getValue()) {
				AbstractExplorerFileInfo info = fs.fetchInfo();
				if (info.isReservedSystemItem() || (!info.isWorkflow() && !info.isWorkflowTemplate() && !info.isFile())
						|| !info.isModifiable()) {
					return false;
				}
			}
		}
		
		return true;
	}
	
    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
		Map<AbstractContentProvider, List<AbstractExplorerFileStore>> selectedFiles = getSelectedFiles();
		List<RemoteExplorerFileStore> fileStores = new ArrayList<RemoteExplorerFileStore>();
		for (Entry<AbstractContentProvider, List<AbstractExplorerFileStore>> e : selectedFiles.entrySet()) {
			// Provider support and item type are checked again, and only RemoteExplorerFileStore
			// instances are kept, since the job calls createSnapshot on that type.
			if (e.getKey().supportsSnapshots()) {
				for (AbstractExplorerFileStore fs : e.getValue()) {
					AbstractExplorerFileInfo info = fs.fetchInfo();
					if (fs instanceof RemoteExplorerFileStore) {
						if (info.isWorkflow() || info.isWorkflowTemplate() || info.isFile()) {
							fileStores.add((RemoteExplorerFileStore) fs);
						}
					}
				}
			}
		}
		
		// With no matching store, no comment is requested and nothing is scheduled.
		if (!fileStores.isEmpty()) {
		    InputDialog commentDialog = new InputDialog(getParentShell(), "Create snapshot",
		            "Enter a comment for the snapshot:", "", null);
		    // The job runs only if the comment dialog is confirmed; its text, possibly empty,
		    // becomes the comment for every snapshot.
		    if (commentDialog.open() == Window.OK) {
		        new CreateSnapshotJob(fileStores, commentDialog.getValue()).schedule();
		    }
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getId() {
		// Returns the constant action ID declared above.
		return SNAPSHOT_ACTION_ID;
	}

}
