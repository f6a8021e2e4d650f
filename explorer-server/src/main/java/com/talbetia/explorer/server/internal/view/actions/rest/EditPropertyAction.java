/*
 * Shows and edits the properties of a single workflow held on a server mount. isEnabled allows
 * exactly one selected ContentObject that is a non-reserved workflow and does not come from an
 * example server provider. run repeats that check, then requires the selected store to be a
 * RestServerExplorerFileStore whose server features support repository item properties. If so, it
 * opens ServerItemPropertiesDialog and on OK writes the dialog's properties back through
 * changeProperties. Otherwise, or when that call throws a CoreException, it shows an error dialog
 * and logs the case.
 */
package com.talbetia.explorer.server.internal.view.actions.rest;

import com.talbetia.enterprise.utility.KnimeServerConstants;
import com.talbetia.explorer.server.ExplorerServerContentProvider;
import com.talbetia.explorer.server.internal.ExampleServerContentProvider;
import com.talbetia.explorer.server.internal.dialogs.ServerItemPropertiesDialog;
import com.talbetia.explorer.server.rest.RestServerExplorerFileStore;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.core.util.ImageRepository.SharedImages;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileInfo;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.view.ContentObject;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.ExplorerAction;
import org.knime.workbench.explorer.view.dnd.DragAndDropUtils;
import org.osgi.framework.FrameworkUtil;

/**
 * Edit properties of knime server items
 *
 */
public class EditPropertyAction extends ExplorerAction {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(EditPropertyAction.class);

    /**
     * Symbolic name of the bundle that loads this class; it serves both as the plug-in id of the
     * error statuses and as the id returned by getId.
     */
    private static final String PLUGIN_ID = FrameworkUtil.getBundle(EditPropertyAction.class).getSymbolicName();

    /**
     * Content provider of the mount this action belongs to; isEnabled looks only at its type.
     */
    private ExplorerServerContentProvider m_serverProvider;

    /**
     * @param viewer
     * @param serverProvider
     */
    public EditPropertyAction(final ExplorerView viewer, final ExplorerServerContentProvider serverProvider) {
        super(viewer, "Properties...");
        setImageDescriptor(ImageRepository.getImageDescriptor(SharedImages.ServerEditMetaInfo));
        m_serverProvider = serverProvider;
    }

    @Override
    public String getId() {
        return PLUGIN_ID;
    }

    @Override
    public boolean isEnabled() {
        // Both a multi-selection and an empty selection disable the action.
        if (getSelection().size() != 1) {
            return false;
        }
        // Example server mounts and mount points never offer editable properties.
        if ((m_serverProvider instanceof ExampleServerContentProvider)
            || !(getFirstSelection() instanceof ContentObject)) {
            return false;
        }
        AbstractExplorerFileInfo info =
                ((ContentObject)getFirstSelection()).getFileStore().fetchInfo();
        // Workflow groups, component templates and every other item kind fall through to false.
        if (info.isWorkflow() && !info.isReservedSystemItem()) {
            return true;
        }
        return false;
    }

    @Override
    public void run() {
        // run can be triggered without the caller having checked isEnabled, so the same rules are
        // enforced again before anything is opened.
        if (!isEnabled()) {
            LOGGER.debug("Action is run but is disabled! Doing nothing.");
            return;
        }

        AbstractExplorerFileStore fs =
                DragAndDropUtils.getFileStore(getSelection().getFirstElement());
        // This branch also covers stores that are not REST based, which is why the message asks
        // for the 'Use REST' mount point setting as well as the server version.
        if (!(fs instanceof RestServerExplorerFileStore)
                || !((RestServerExplorerFileStore) fs).getServerFeatures().supportsRepositoryItemProperties()) {
            // workflow properties were available with KNIME Server 4.9 and higher
            // this requires "use rest" to be switched on, too
            ErrorDialog.openError(Display.getDefault().getActiveShell(), "Properties of " + fs.getName(),
                "The properties dialog could not be opened.",
                new Status(Status.INFO, PLUGIN_ID,
                    "To view and edit properties KNIME Server " + KnimeServerConstants.VERSION_49
                            + " or higher is required and 'Use REST' has to be enabled in the mount point settings!"));
            LOGGER.debug("Action is run but the server must be version " + KnimeServerConstants.VERSION_49
                + " or higher and 'Use REST' must be enabled! Doing nothing");
        } else {
            RestServerExplorerFileStore restFs = (RestServerExplorerFileStore)fs;
            // The result of isRO() is handed to the dialog so it can open in read-only mode.
            ServerItemPropertiesDialog dlg = new ServerItemPropertiesDialog(getParentShell(), restFs, isRO());
            // Cancel or closing the dialog leaves the server untouched; only OK leads to
            // changeProperties.
            if (dlg.open() != Window.OK) {
                LOGGER.debug("User canceled properties dialog on " + restFs.getMountIDWithFullPath());
                return;
            }
            try {
                // always reflect the current state of the dialog
                restFs.changeProperties(dlg.getProperties());
            } catch (CoreException ex) {
                // The CoreException's own status is shown, so the details of the failed change
                // appear in the dialog.
                ErrorDialog.openError(Display.getDefault().getActiveShell(), "Change properties of " + restFs.getName(),
                    "Some problems occurred during the operation.", ex.getStatus());
                LOGGER.error("Error while trying to change a workflow property.", ex);
            }
        }
    }
}
