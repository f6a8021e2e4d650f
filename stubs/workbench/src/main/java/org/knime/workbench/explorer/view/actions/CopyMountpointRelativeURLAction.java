// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.view.actions;

import org.eclipse.swt.dnd.Clipboard;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.view.ExplorerView;

/**
 * Copies the URL of the selected item relative to its mount point ("knime://knime.mountpoint/&lt;path&gt;") to the
 * clipboard.
 */
public class CopyMountpointRelativeURLAction extends CopyURLAction {

    /**
     * @param view the explorer view
     * @param clipboard the clipboard
     */
    public CopyMountpointRelativeURLAction(final ExplorerView view, final Clipboard clipboard) {
        super(view, "Copy Mountpoint-relative URL", clipboard);
        setId("explorer.action.copy-mountpoint-relative-url");
    }

    /** {@inheritDoc} */
    @Override
    protected String getURL(final AbstractExplorerFileStore store) {
        return url("knime.mountpoint", store.getFullName());
    }
}
