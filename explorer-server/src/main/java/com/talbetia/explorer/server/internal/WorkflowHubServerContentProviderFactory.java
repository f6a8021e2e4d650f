/*
 * Supplies the Explorer with what it needs for KNIME Hub mount points: a fixed ID, display name
 * and icon, and the rules that several such mounts may exist and that their mount IDs are editable
 * and not fixed. New mounts are set up through WorkflowHubAdditionalInformationPanel, which
 * collects the Hub address and mount ID. Providers are otherwise built directly from a mount ID,
 * optionally with a content string.
 */
package com.talbetia.explorer.server.internal;

import com.talbetia.explorer.server.AbstractServerContentProviderFactory;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.AbstractContentProviderFactory;

/**
 * Factory for creating a WorkflowHub mount point.
 *
 */
public class WorkflowHubServerContentProviderFactory extends AbstractServerContentProviderFactory {

    /** The default message logger. */
    private static final NodeLogger LOGGER = NodeLogger
            .getLogger(WorkflowHubServerContentProviderFactory.class);

    /**
     * Used both as the display name and in the mount error messages below.
     */
    private static final String HUB_NAME = "KNIME Hub";

    /**
     * {@inheritDoc}
     */
    @Override
    public String getID() {
        return "com.talbetia.explorer.server.knime_hub";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return HUB_NAME;
    }

    /** {@inheritDoc} */
    @Override
    public Image getImage() {
        return ImageRepository.getIconImage(
                ImageRepository.SharedImages.WorkflowHub);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean multipleInstances() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDefaultMountID() {
        // No default mount ID is offered here; the panel fills in the mount ID the server reports
        // after a successful connection check.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isMountpointEditable() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isMountIdStatic() {
        return false;
    }

    @Override
    protected String getDefaultHost() {
        return "http://localhost:8080/";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractContentProvider createContentProvider(final String mountID) {
        // Any Throwable from the constructor is caught, logged and shown in an error dialog, so
        // callers get null instead of an exception and must handle it.
        try {
            return new WorkflowHubContentProvider(this, mountID);
        } catch (final Throwable t) {
            LOGGER.debug("Unable to connect to " + HUB_NAME + ": " + t.getMessage(), t);
            MessageDialog.openError(null,  "Error Mounting " + HUB_NAME, "Unable to connect to " + HUB_NAME
                    + ":\n" + t.getMessage());
        }
        return null;
    }

    /**
     * Create content provider with the additional data provided.
     *
     * {@inheritDoc}
     */
    @Override
    public AbstractContentProvider createContentProvider(final String mountID, final String content) {
        // Unlike the single-argument variant, a failure here is not caught and reaches the caller.
        return new WorkflowHubContentProvider(this, mountID, content);
    }

    /**
     * Returns true, since mount id can be retrieved from the server or interactively by the user.
     * {@inheritDoc}
     */
    @Override
    public boolean isAdditionalInformationNeeded() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractContentProviderFactory.AdditionalInformationPanel createAdditionalInformationPanel(
        final Composite parent, final Text mountIDInput) {
        // The returned panel checks the entered address in a background thread and takes over the
        // server's mount ID once.
        return new WorkflowHubAdditionalInformationPanel(this, parent, mountIDInput);
    }

}
