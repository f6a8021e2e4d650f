/*
 * Offers an explorer action that shows the error attached to a selected remote workflow job in a
 * warning message box. isEnabled allows it only for one selected RemoteExplorerFileStore whose
 * info reports a present error. run() reads that error again from freshly fetched info.
 */
package com.talbetia.explorer.server.internal.view.actions.rest;

import com.talbetia.enterprise.server.mason.Error;
import com.talbetia.explorer.server.AbstractServerExplorerFileInfo;

import java.util.Optional;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.core.util.ImageRepository.SharedImages;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;
import org.knime.workbench.explorer.view.ExplorerView;
import org.knime.workbench.explorer.view.actions.ExplorerAction;
import org.knime.workbench.explorer.view.dnd.DragAndDropUtils;

/**
 * Action to show a dialog with the error message of a failed workflow job.
 *
 */
public class ShowErrorMessageAction extends ExplorerAction {

    /**
     * Constructor.
     *
     * @param view the {@link ExplorerView} to provide this action for
     */
    public ShowErrorMessageAction(final ExplorerView view) {
        super(view, "Show error message");
        setToolTipText("Shows the error message of the workflow job");
        setImageDescriptor(ImageRepository.getImageDescriptor(SharedImages.Warning));
    }

    @Override
    public String getId() {
        return "com.talbetia.explorer.server.showErrorMessage";
    }


    @Override
    public void run() {
        final RemoteExplorerFileStore fs = (RemoteExplorerFileStore)DragAndDropUtils
            .getFileStore(getSelection().getFirstElement());
        // The info is fetched again here, so the message reflects the store's state at the moment
        // the action runs.
        Optional<Error> error = ((AbstractServerExplorerFileInfo)fs.fetchInfo()).getMasonError();
        final MessageBox errorDialog = new MessageBox(getParentShell(), SWT.ICON_WARNING | SWT.OK);
        errorDialog.setText("Job Error Message");
        // An empty Optional gives an empty message rather than failing.
        errorDialog.setMessage(error.map(Error::getMessage).orElse(""));
        errorDialog.open();
    }

    /**
     * Enabled only for exactly one selected remote store whose info, read as
     * AbstractServerExplorerFileInfo, carries an error; any other selection disables the action.
     */
    @Override
    public boolean isEnabled() {
        IStructuredSelection selection = getSelection();
        if (selection.size() != 1) {
            return false;
        }

        final AbstractExplorerFileStore fs = DragAndDropUtils.getFileStore(selection.getFirstElement());
        if (fs instanceof RemoteExplorerFileStore) {
            AbstractServerExplorerFileInfo info = (AbstractServerExplorerFileInfo)fs.fetchInfo();
            return info.getMasonError().isPresent();
        }
        return false;
    }

}
