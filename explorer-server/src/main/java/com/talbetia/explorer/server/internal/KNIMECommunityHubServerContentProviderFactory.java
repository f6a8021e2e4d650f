/*
 * Provides the single, fixed mount point type for the KNIME Community Hub, with a static ID, name,
 * icon and mount ID, and builds WorkflowHubContentProvider instances for it. The server address
 * comes from a system property when set, otherwise from a hub constant.
 */
package com.talbetia.explorer.server.internal;

import com.talbetia.explorer.server.AbstractServerContentProviderFactory;
import com.talbetia.explorer.server.hub.KNIMEHubConstants;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.AbstractContentProviderFactory;

public class KNIMECommunityHubServerContentProviderFactory extends AbstractServerContentProviderFactory{

    private static final NodeLogger LOGGER
            = NodeLogger.getLogger(KNIMECommunityHubServerContentProviderFactory.class);

    /** Name of the Server URL system property. */
    private static final String SERVER_DEFAULT_ADDRESS_PROP = "com.talbetia.server.workflow_hub_address";

    static final String HUB_NAME = "KNIME Community Hub";

    @Override
    public String getID() {
        return "com.talbetia.explorer.server.workflow_hub";
    }

    @Override
    public String toString() {
        return HUB_NAME;
    }

    @Override
    public Image getImage() {
        return ImageRepository.getIconImage(ImageRepository.SharedImages.WorkflowHubYellow);
    }

    @Override
    public boolean multipleInstances() {
        return false;
    }

    @Override
    public String getDefaultMountID() {
        // The hub importer looks up this factory by matching this same literal against each
        // factory's default mount ID.
        return "My-KNIME-Hub";
    }

    @Override
    public boolean isMountpointEditable() {
        return false;
    }

    @Override
    public boolean isMountIdStatic() {
        return true;
    }

    @Override
    protected String getDefaultHost() {
        // Example: with the property unset, the host falls back to
        // KNIMEHubConstants.SERVER_ADDRESS.
        return System.getProperty(SERVER_DEFAULT_ADDRESS_PROP, KNIMEHubConstants.SERVER_ADDRESS);
    }

    @Override
    public AbstractContentProvider createContentProvider(final String mountID) {
        try {
            return new WorkflowHubContentProvider(this, mountID);
        } catch (final Throwable t) {
            LOGGER.debug("Unable to connect to KNIME Hub: " + t.getMessage(), t);
            MessageDialog.openError(null, "Error Mounting KNIME Hub", "Unable to connect to KNIME Hub:\n" + t.getMessage());
            return null;
        }
    }

    @Override
    public AbstractContentProvider createContentProvider(final String mountID, final String content) {
        // Unlike the single-argument variant, failures here are not caught and reach the caller.
        return new WorkflowHubContentProvider(this, mountID, content);
    }

    @Override
    public boolean isAdditionalInformationNeeded() {
        return false;
    }

    @Override
    public AbstractContentProviderFactory.AdditionalInformationPanel createAdditionalInformationPanel(final Composite parent, final Text mountIDInput) {
        // Null matches isAdditionalInformationNeeded returning false, since there is nothing extra
        // to enter.
        return null;
    }

}
