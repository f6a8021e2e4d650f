package com.talbetia.explorer.server.view.actions;

import com.talbetia.explorer.server.ServerExplorerFileStore;

import java.io.File;

import org.eclipse.swt.widgets.Shell;

/** Action used internally to upload an already exported workflow
 * (bypassing selecting a source and destination).
 *
 */
public class TmpTemplateUploadAction extends UploadWorkflowAction {
    private final File m_source;

    /**
     * @param parentShell used for user notifications.
     * @param tempSourceLocation file/directory where the source workflow resides in
     * @param destination on the server
     */
    public TmpTemplateUploadAction(final Shell parentShell,
            final File tempSourceLocation, final ServerExplorerFileStore destination) {
        // The inherited source store is null, so isEnabled() on this action always returns false;
        // the source comes only from m_source through the overridden getSourceLocation().
        super(parentShell, null, destination);
        m_source = tempSourceLocation;
    }
    /** {@inheritDoc} */
    @Override
    protected File getSourceLocation() {
        return m_source;
    }
}
