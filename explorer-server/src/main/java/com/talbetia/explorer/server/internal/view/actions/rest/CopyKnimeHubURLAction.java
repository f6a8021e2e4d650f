/*
 * Copies the KNIME Hub address of the selected explorer items to the system clipboard as plain
 * text. run builds one address per selected store through OpenInKnimeHubAction.getHubURL and joins
 * them with newlines. isEnabled offers the action only for a non-empty selection. Every item in it
 * must be a workflow, workflow group or component template that is not a reserved system item.
 */
package com.talbetia.explorer.server.internal.view.actions.rest;

import java.util.List;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.core.util.ImageRepository.SharedImages;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileInfo;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.ExplorerAction;
import org.knime.workbench.explorer.view.dnd.DragAndDropUtils;

/**
 * Copy the URL of the selected KNIME Hub item to the clipboard
 *
 * @see OpenInKnimeHubAction
 */
public class CopyKnimeHubURLAction extends ExplorerAction {

    private static final String ACTION_ID =
            "com.talbetia.explorer.server.actions.rest.CopyKnimeHubURLAction";

    /**
     * Clipboard given by the creator of the action; run replaces its whole content with a single
     * text entry.
     */
    private final Clipboard m_clipboard;

    /**
     * Constructor
     *
     */
    public CopyKnimeHubURLAction(final ExplorerView parentViewer,
        final Clipboard clipboard) {
        super(parentViewer, "KNIME Hub URL");
        m_clipboard = clipboard;
        setToolTipText("Copy KNIME Hub URL to clipboard");
        setImageDescriptor(ImageRepository.getIconDescriptor(SharedImages.CopyURLIcon));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getId() {
       return ACTION_ID;
    }

    @Override
    public void run() {
        StringBuilder urlBuilder = new StringBuilder();
        for (AbstractExplorerFileStore selFS : DragAndDropUtils.getExplorerFileStores(getSelection())) {
            // The separator goes before every address but the first, so two items give
            // "urlA\nurlB" with no trailing newline.
            if (urlBuilder.length() > 0) {
                urlBuilder.append("\n");
            }
            // getHubURL throws IllegalArgumentException for a store outside a KNIME Hub mount
            // point; run does not catch it, and the clipboard is not set in that case.
            urlBuilder.append(OpenInKnimeHubAction.getHubURL(selFS));
        }
        m_clipboard.setContents(new Object[] {urlBuilder.toString()}, new Transfer[] {TextTransfer.getInstance()});
    }

    @Override
    public boolean isEnabled() {
        List<AbstractExplorerFileStore> selected = DragAndDropUtils.getExplorerFileStores(getSelection());
        if (selected.isEmpty()) {
            return false;
        }
        AbstractExplorerFileStore rootStore = selected.get(0).getContentProvider().getRootStore();
        for (AbstractExplorerFileStore fs : DragAndDropUtils.getExplorerFileStores(getSelection())) {
            AbstractExplorerFileInfo fsInfo = fs.fetchInfo();
            // One item that is of another kind, or is a reserved system item, disables the action
            // for the whole selection.
            if (!(fsInfo.isWorkflow() || fsInfo.isWorkflowGroup() || fsInfo.isComponentTemplate())
                || fsInfo.isReservedSystemItem()) {
                return false;
            }
        }
        return true;
    }

}
