// Stand-in for the host workbench API; not the host's code.
package org.knime.workbench.explorer.view.actions;

import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.ExplorerFileSystem;
import org.knime.workbench.explorer.view.ExplorerView;

/**
 * Copies the URL of the selected item ("knime://&lt;mount ID&gt;/&lt;path&gt;") to the clipboard.
 */
public class CopyURLAction extends ExplorerAction {

    private final Clipboard m_clipboard;

    /**
     * @param view the explorer view
     * @param clipboard the clipboard
     */
    public CopyURLAction(final ExplorerView view, final Clipboard clipboard) {
        this(view, "Copy URL", clipboard);
        setId("explorer.action.copy-url");
    }

    /**
     * @param view the explorer view
     * @param menuText the text of the menu entry
     * @param clipboard the clipboard
     */
    CopyURLAction(final ExplorerView view, final String menuText, final Clipboard clipboard) {
        super(view, menuText);
        m_clipboard = clipboard;
    }

    /**
     * @param store the selected item
     * @return the text to copy
     */
    protected String getURL(final AbstractExplorerFileStore store) {
        return url(store.getMountID(), store.getFullName());
    }

    /**
     * @param host the host part (a mount ID)
     * @param path the path
     * @return the encoded URL "knime://host/path"
     */
    static String url(final String host, final String path) {
        try {
            return new URI(ExplorerFileSystem.SCHEME, host, path, null).toASCIIString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEnabled() {
        return (m_clipboard != null) && (getAllSelectedFiles().size() == 1);
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        if (!isEnabled()) {
            return;
        }
        String url = getURL(getAllSelectedFiles().get(0));
        m_clipboard.setContents(new Object[]{url}, new Transfer[]{TextTransfer.getInstance()});
    }
}
