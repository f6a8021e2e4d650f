/*
 * Adds a "Show history" entry that opens a fixed workbench view by its id. It is enabled only for
 * a single selected item, and then switched off only when that item is a remote store whose info
 * marks it as a reserved system item; a single item of any other store type stays enabled.
 */
package com.talbetia.explorer.server.internal.view.actions;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.statushandlers.StatusManager;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.ExplorerAction;
import org.knime.workbench.explorer.view.dnd.DragAndDropUtils;
import org.osgi.framework.FrameworkUtil;

@SuppressWarnings("javadoc")
public class ShowServerHistoryViewAction extends ExplorerAction {

    public ShowServerHistoryViewAction(final ExplorerView viewer) {
        super(viewer, "Show history");
        setImageDescriptor(ImageRepository.getImageDescriptor(ImageRepository.SharedImages.History));
    }

    @Override
    public String getId() {
        return "com.talbetia.explorer.server.history";
    }

    @Override
    public boolean isEnabled() {
        // Starts as enabled and is switched off for zero or several selected items, or for one
        // remote item flagged as reserved.
        boolean enabled = true;
        if (getSelection().size() == 1) {
            AbstractExplorerFileStore fileStore = DragAndDropUtils.getFileStore(getSelection().getFirstElement());
            if (fileStore instanceof RemoteExplorerFileStore) {
                RemoteExplorerFileStore remoteExplorerFileStore = (RemoteExplorerFileStore) fileStore;
                if (remoteExplorerFileStore.fetchInfo().isReservedSystemItem()) {
                    enabled = false;
                }
            }
        } else {
            enabled = false;
        }
        return enabled;

    }

    @Override
    public void run() {
    	try {
			// The view does not depend on the selection; it is simply opened or brought to the
			// front in the active page.
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("com.talbetia.explorer.server.views.snapshots");
		} catch (PartInitException ex) {
			// Errors while opening the view are not thrown; they are wrapped in an error status
			// under this bundle's symbolic name and shown to the user.
			final IStatus status = new Status(IStatus.ERROR, FrameworkUtil.getBundle(getClass()).getSymbolicName(), "Error while opening Server History view.", ex);
			StatusManager.getManager().handle(status, StatusManager.SHOW);
		}
    }

}
