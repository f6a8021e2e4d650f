// Stand-in for the host workbench; not the host's code.
package org.knime.workbench.core;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.knime.core.ui.util.SWTUtilities;

/**
 * Error dialog of the workbench. Call on the UI thread.
 */
public final class KNIMEErrorDialog {

    private KNIMEErrorDialog() {
    }

    /**
     * @param message the message
     * @param status the status with the details
     * @return the dialog's return code
     */
    public static int openError(final String message, final IStatus status) {
        return ErrorDialog.openError(SWTUtilities.getActiveShell(), "Error", message, status);
    }
}
