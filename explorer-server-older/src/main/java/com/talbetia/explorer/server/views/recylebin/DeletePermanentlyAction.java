package com.talbetia.explorer.server.views.recylebin;

import com.talbetia.enterprise.client.api.serveritem.RecycleBinItem;
import com.talbetia.enterprise.client.filesystem.FileSystemCoreException;
import com.talbetia.explorer.server.ExplorerServerContentProvider;
import com.talbetia.explorer.server.ServerJob;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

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
import org.osgi.framework.FrameworkUtil;

/**
 * Action that permanently deletes the selected items (or all items) from the
 * recycle bin.
 *
 */
public class DeletePermanentlyAction extends Action {
    private boolean m_isEmptyBinAction;
    private RecycleBinView m_view;

    /**
     * Creates a new <code>DeletePermanentlyAction</code>.
     * @param view
     *            The {@link RecycleBinView} that contains this action.
     * @param isEmptyBinAction
     *            Iff <code>true</code> this action was created for the empty
     *            bin function, otherwise this action deletes the selected
     *            items.
     */
    public DeletePermanentlyAction(final RecycleBinView view,
            final boolean isEmptyBinAction) {
        m_view = view;
        m_isEmptyBinAction = isEmptyBinAction;
        if (isEmptyBinAction) {
            setDescription("Empty the recycle bin");
            setImageDescriptor(ImageDescriptor.createFromURL(
                    FileLocator.find(FrameworkUtil.getBundle(RecycleBinUtil.class),
                            new Path("icons/empty_recycle_bin.png"), null)));
        } else {
            setDescription("Delete selected items permanently");
            setImageDescriptor(ImageRepository.getImageDescriptor(ImageRepository.SharedImages.Delete));
        }
        setToolTipText(getDescription());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        new DeletePermanentlyJob().schedule();
    }

    /**
     * Items are captured at construction, so the job deletes the selection as it was when run()
     * was called, even if the view changes afterwards.
     */
    private class DeletePermanentlyJob extends ServerJob {
        private List<RecycleBinItem> m_items;

        /**
         * Creates a new <code>DeletePermanentlyJob</code>.
         */
        DeletePermanentlyJob() {
            super("Deleting items permanently");
            // The job name doubles as the text of the confirmation dialog, so it has to state what
            // will be deleted.
            if (m_isEmptyBinAction) {
                m_items = m_view.getItems();
                setName("Deleting all " + m_items.size() + " items permanently");
            } else {
                m_items = m_view.getSelectedItems();
                if (m_items.size() == 1) {
                    setName("Deleting the selected item permanently");
                } else {
                    setName("Deleting the " + m_items.size() + " selected items permanently");
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected IStatus run(final IProgressMonitor monitor) {
            ExplorerServerContentProvider server = RecycleBinUtil.findServer();
            IStatus status = RecycleBinUtil.serverStatus(server, m_view.getServerID());
            // Deletion runs only when the currently authenticated server matches the one the list
            // was loaded from, and only after the user confirms.
            if (status.equals(Status.OK_STATUS) && checkConfirmation()) {
                MultiStatus multiStatus = new MultiStatus(RecycleBinUtil.PLUGIN_ID, 1,
                        "Could not delete all items", null);
                // Each item is deleted independently. One failure does not stop the others, and
                // all failures are collected under a single error status.
                for (RecycleBinItem item : m_items) {
                    try {
                        server.getKnimeServerFileSystem().deleteTrashItem(item);
                    } catch (FileSystemCoreException e) {
                        multiStatus.add(e.getStatus());
                    }
                }
                // A MultiStatus with no children would still be returned as non-OK, so it is used
                // only when something actually failed.
                if (multiStatus.getChildren().length > 0) {
                    status = multiStatus;
                }
            }
            // The view is refreshed on every path, including a canceled confirmation and a server
            // mismatch.
            m_view.refresh();
            return status;
        }

        /**
         * Shows a confirmation dialog with a synchronized call to the SWT
         * UI-Thread, since the dialog must not be opened from a Job thread.
         *
         * @return result of dialog. This will be <code>true</code> iff the
         *         confirm button was clicked, <code>false</code> otherwise.
         */
        private boolean checkConfirmation() {
            final AtomicBoolean ok = new AtomicBoolean(false);
            // syncExec blocks the job thread until the dialog closes, so the flag has been set
            // before it is read.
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
}
