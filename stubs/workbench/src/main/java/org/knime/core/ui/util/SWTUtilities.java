// Stand-in for the host workbench; not the host's code.
package org.knime.core.ui.util;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * SWT helpers. Call them on the UI thread.
 */
public final class SWTUtilities {

    private SWTUtilities() {
    }

    /** @return the active shell, else the main window's shell; null if there is none */
    public static Shell getActiveShell() {
        final Shell active = Display.getDefault().getActiveShell();
        return active != null ? active : getKNIMEWorkbenchShell();
    }

    /** @return the main window's shell (the first top-level shell opened); null if there is none */
    public static Shell getKNIMEWorkbenchShell() {
        for (final Shell shell : Display.getDefault().getShells()) {
            if (!shell.isDisposed() && shell.getParent() == null) {
                return shell;
            }
        }
        return null;
    }
}
