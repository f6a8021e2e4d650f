package com.talbetia.explorer.server.internal.view.actions;

import java.io.File;

import org.eclipse.swt.widgets.Shell;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;

/**
 * Special version of an upload that uses a temporary location as the upload source.
 *
 */
@SuppressWarnings("javadoc")
public class TmpTemplateUpload extends WorkflowUpload {

    private final File m_source;

    /**
     * @param tempSourceLocation a temporary location with the workflow to upload
     */
    public TmpTemplateUpload(final Shell parentShell, final File tempSourceLocation,
        final RemoteExplorerFileStore destination) {
        // Passes no local source, so the base class never deletes it; also no delete flag, data is
        // not excluded, and no callback.
        super(parentShell, null, destination, false, false, null);
        m_source = tempSourceLocation;
    }

    /**
     * Returns the temporary source location.
     */
    @Override
    protected File getSourceLocation() {
        // Overrides the base class, whose m_source is null here, so the upload reads from the
        // temporary file.
        return m_source;
    }
}
