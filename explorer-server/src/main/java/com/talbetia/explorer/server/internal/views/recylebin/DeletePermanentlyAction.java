/*
 * A toolbar action that, when run, schedules a background job to permanently delete recycle bin
 * items from the view's server: every item or only the selection, depending on a constructor flag.
 * The job reads its item list when it is created, so it deletes the items present when the action
 * ran. The job checks that the view's server still matches the stored server ID, asks the user to
 * confirm on the UI thread, deletes each item while collecting failures into one status, and
 * refreshes the view afterwards.
 */
package com.talbetia.explorer.server.internal.views.recylebin;

import com.talbetia.enterprise.client.api.serveritem.RecycleBinItem;
import com.talbetia.explorer.server.ExplorerServerContentProvider;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.core.util.ImageRepository.SharedImages;
import org.knime.workbench.explorer.view.ExplorerJob;
import org.osgi.framework.FrameworkUtil;

/**
 * This action deletes the selected items permanently.
 * It can also be used to delete all items.
 *
 */
public class DeletePermanentlyAction extends Action {
    
    private RecycleBinView m_view;
    
    /**
     * When true, the job takes every item from the view instead of the selection, and the
     * constructor picks the empty-bin description and icon.
     */
    private boolean m_isEmptyBinAction;
    
    /** The job that performs the deletion. */
    private class DeletePermanentlyJob extends ExplorerJob {
        
        /** the items to delete */
        private List<RecycleBinItem> m_items;
        
        /** Create a new job. If the isEmptyBinAction flag was passed in the constructor
         * of the action, it will delete all items, else any selected items. */
        DeletePermanentlyJob() {
            super("Deleting items permanently");
            if (m_isEmptyBinAction) {
                m_items = m_view.getItems();
                // With three items the name reads "Deleting all 3 items permanently"; the same
                // name is shown as the confirmation question.
                setName("Deleting all " + m_items.size() + " items permanently");
            } else {
                m_items = m_view.getSelectedItems();
                // Singular wording for exactly one item; an empty selection falls through to the
                // plural branch and reads "Deleting the 0 selected items permanently".
                if (m_items.size() == 1) {
                    setName("Deleting the selected item permanently");
                } else {
                    setName("Deleting the " + m_items.size() + " selected items permanently");
                }
            }
        }

        @Override
        protected IStatus run(final IProgressMonitor monitor) {
            ExplorerServerContentProvider server = m_view.getSelectedServer();
            IStatus status = RecycleBinUtil.serverStatus(server, m_view.getServerID());
            // This compares against the shared OK constant, which serverStatus returns as is when
            // it finds no problem.
            if (status.equals(Status.OK_STATUS)) {
                // If the user cancels, the status stays OK and nothing is deleted.
                if (checkConfirmation()) {
                    MultiStatus multiStatus =
                        new MultiStatus(RecycleBinUtil.PLUGIN_ID, 1, "Could not delete all items", null);
                    // delete the items
                    for (RecycleBinItem item : m_items) {
                        // Catching per item lets the loop continue after a failed deletion.
                        try {
                            server.getRemoteFileSystem().deleteTrashItem(item);
                        } catch (CoreException ex) {
                            multiStatus.add(ex.getStatus());
                        }
                    }
                    // The MultiStatus replaces OK only when at least one deletion failed; with 2
                    // of 5 failing, it carries two child statuses.
                    if (multiStatus.getChildren().length > 0) {
                        status = multiStatus;
                    }
                }
            }
            // The refresh runs whether the server check failed, the user cancelled or the
            // deletions ran.
            m_view.refresh();
            return status;
        }
        
        private boolean checkConfirmation() {
            final AtomicBoolean ok = new AtomicBoolean(false);
            // syncExec blocks the job thread until the dialog closes, and the AtomicBoolean
            // carries the answer back from the UI thread.
            Display.getDefault().syncExec(new Runnable() {
                @Override
                public void run() {
                    ok.set(MessageDialog.openConfirm(m_view.getSite().getShell(),
                        "Please confirm permanent deletion", getName() + ".\nIs this ok?"));
                }
            });
            return ok.get();
        }
    }
    
    /** Create a new action 
     * @param view to get the selected items from
     * @param isEmptyBinAction if all items should be deleted */
    public DeletePermanentlyAction(final RecycleBinView view, final boolean isEmptyBinAction) {
        m_view = view;
        m_isEmptyBinAction = isEmptyBinAction;
        if (isEmptyBinAction) {
            setDescription("Empty the recycle bin");
            setImageDescriptor(ImageDescriptor.createFromURL(
                FileLocator.find(FrameworkUtil.getBundle(RecycleBinUtil.class), new Path("icons/empty_recycle_bin.png"), null)));
        } else {
            setDescription("Delete selected items permanently");
            setImageDescriptor(ImageRepository.getImageDescriptor(SharedImages.Delete));
        }
        // The tooltip repeats whichever description was chosen above.
        setToolTipText(getDescription());
    }
    
    @Override
    public void run() {
        // The job is built here, so it reads the items now and then deletes them off the UI
        // thread.
        new DeletePermanentlyJob().schedule();
    }

}
