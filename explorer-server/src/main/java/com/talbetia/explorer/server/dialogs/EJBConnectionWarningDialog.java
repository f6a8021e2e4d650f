/*
 * Shows a modal warning that a mount point still uses the older EJB connection and offers to
 * switch it to REST. Pressing the update button disables it and starts a background thread that
 * finds the REST path, either the one given to the constructor or one asked from a new server
 * context. With a path it builds a new server content provider, replaces the mount point's entry
 * in the settings list, saves the list and reports success; without one it shows an error dialog.
 * That thread hands all UI work to the display thread through syncExec or asyncExec, and closing
 * the dialog interrupts it and stores the checkbox state for isIgnoreEJBWarning.
 */
package com.talbetia.explorer.server.dialogs;

import com.talbetia.enterprise.client.api.AbstractServerContext;
import com.talbetia.enterprise.utility.KnimeServerConstants;
import com.talbetia.explorer.server.AbstractServerContentProviderFactory;
import com.talbetia.explorer.server.ExplorerServerContentProvider;

import java.net.URL;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.view.preferences.MountSettings;

/**
 * Dialog for warning a user about an outdated server EJB connection.
 */
public class EJBConnectionWarningDialog extends Dialog {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(EJBConnectionWarningDialog.class);

    /**
     * Also restored by enableChangeRestButton after the button showed the checking text.
     */
    private static final String CHANGE_TO_REST_LABEL = "Update connection method";

    private final String m_mountID;

    /**
     * The caller's list; updateMPToRest replaces one entry in it by index and then saves the whole
     * list.
     */
    private final List<MountSettings> m_mountSettings;

    /**
     * Created only when m_withPreference is true, and close reads it only in that case.
     */
    private Button m_ignoreEJBWarningUI;

    /**
     * Copied from the checkbox in close, before the widgets are disposed; stays false when no
     * checkbox is shown.
     */
    private boolean m_ignoreEJBWarning;

    private final boolean m_withPreference;

    /**
     * Replaced by each click on the update button; close interrupts whichever thread was started
     * last.
     */
    private Thread m_testConnectionThread;

    private final KnimeServerConstants.AuthenticationType m_authType;

    private final String m_serverAddress;

    private final boolean m_isRO;

    private final String m_user;

    /**
     * A present value is used as is; an empty one makes updateMPToRest ask the server, unless
     * m_noEJBEndpointFound is set.
     */
    private final Optional<String> m_restPath;

    /**
     * Selects the wording of both the warning and the error dialog, and stops updateMPToRest from
     * asking the server for a path.
     */
    private final boolean m_noEJBEndpointFound;

    /**
     * Creates the dialog offering the user to switch the mount point from EJB to REST.
     *
     * @param parentShell current {@link Shell} to modally block
     * @param mountID the mount id
     * @param restPath the rest path
     * @param user username
     * @param authType authentication type
     * @param serverAddress address of the KNIME server
     * @param isRO true if server is read-only
     * @param mountSettings the current workspaces
     * @param withPreference indicate whether to show the checkbox for not warning the user again
     * @param noEJBEndpointFound indicates that the EJB endpoint at KNIME Server could not be found
     */
    public EJBConnectionWarningDialog(final Shell parentShell, final String mountID, final Optional<String> restPath,
        final String user, final KnimeServerConstants.AuthenticationType authType, final String serverAddress,
        final boolean isRO, final List<MountSettings> mountSettings, final boolean withPreference,
        final boolean noEJBEndpointFound) {
        super(parentShell);
        this.m_mountID = mountID;
        this.m_authType = authType;
        this.m_serverAddress = serverAddress;
        this.m_mountSettings = mountSettings;
        this.m_withPreference = withPreference;
        this.m_isRO = isRO;
        this.m_user = user;
        this.m_restPath = restPath;
        this.m_noEJBEndpointFound = noEJBEndpointFound;
    }

    /** {@inheritDoc} */
    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Warning \u2013 Update connection method from EJB to REST");
    }

    /** {@inheritDoc} */
    @Override
    protected Control createDialogArea(final Composite parent) {
        Composite overall = new Composite(parent, SWT.NONE);
        overall.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout layout = new GridLayout(1, true);
        layout.verticalSpacing = 10;
        overall.setLayout(layout);

        Label label = new Label(overall, SWT.NONE);
        // An unreachable EJB endpoint gets a message without the disconnect note; a working EJB
        // connection gets the note that switching disconnects.
        if (m_noEJBEndpointFound) {
            label.setText(
                new StringBuilder("Could not connect to ").append(m_mountID).append(" since you are using an outdated connection method (EJB).\n").append("In order to connect to ").append(m_mountID).append(" you have to switch to the updated method (REST)\n").append("by clicking the button below.").toString());
        } else {
            label.setText(
                new StringBuilder("You are connected to ").append(m_mountID).append(" via an outdated connection method (EJB).\n").append("In order to ensure support for new features, please switch to the updated method (REST)\n").append("by clicking the button below.").toString());
            Label note = new Label(overall, SWT.NONE);
            note.setText("Note: Switching to REST will disconnect you from the server.");
            note.setFont(JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT));
        }

        if (m_withPreference) {
            m_ignoreEJBWarningUI = new Button(overall, SWT.CHECK);
            m_ignoreEJBWarningUI.setText("Don't show this message on login");
        }
        return overall;
    }

    /** {@inheritDoc} */
    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        // Cancel is the default button, so pressing Enter dismisses the dialog rather than
        // switching.
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, true);
        // CLIENT_ID has no built-in handling in the dialog, so the listener below is this button's
        // only action.
        Button changeButton = createButton(parent, IDialogConstants.CLIENT_ID, CHANGE_TO_REST_LABEL, false);
        changeButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(final SelectionEvent e) {
                MountSettings settings = getMountSettings(m_mountID);
                // When no mount setting has this mount ID, nothing happens and the button stays
                // enabled.
                if (settings == null) {
                    return;
                }
                changeButton.setEnabled(false);
                changeButton.setText("Checking connection...");
                // The new label has a different length, so the button's layout data is recomputed
                // and the layout refreshed to fit it.
                setButtonLayoutData(changeButton);
                changeButton.requestLayout();
                // The check may contact the server, so it runs off the UI thread; the disabled
                // button prevents a second start while it runs.
                m_testConnectionThread = new Thread(() -> updateMPToRest(settings));
                m_testConnectionThread.start();
            }

        });
    }

    private MountSettings getMountSettings(final String mountID) {
        return m_mountSettings.stream().filter(s -> s.getMountID().equals(mountID)).findFirst().orElse(null);
    }

    /** {@inheritDoc} */
    @Override
    public boolean close() {
        if (m_testConnectionThread != null) {
            m_testConnectionThread.interrupt();
        }
        if (m_withPreference) {
            // Must be read before super.close disposes the checkbox.
            m_ignoreEJBWarning = m_ignoreEJBWarningUI.getSelection();
        }
        return super.close();
    }

    private void updateMPToRest(final MountSettings settings) {
        // Thread.interrupted clears the flag while testing it; the button is re-enabled later on
        // the display thread because this runs on the worker thread.
        if (Thread.interrupted()) {
            Display.getDefault().asyncExec(this::enableChangeRestButton);
            return;
        }
        // A present m_restPath is used directly; if it is absent and no EJB endpoint was found,
        // restPath becomes null and the error branch runs; only when it is absent and the endpoint
        // exists is the server asked.
        String restPath =
            (m_restPath.isPresent() || m_noEJBEndpointFound) ? m_restPath.orElse(null) : getRestPathFromContext();
        // StringUtils.isEmpty treats null and "" alike, so every failure result of
        // getRestPathFromContext leads to the error dialog.
        if (!StringUtils.isEmpty(restPath)) {
            // Mount ID, server address, user, read-only flag and authentication type carry over
            // from the old mount point, together with the new REST path.
            ExplorerServerContentProvider newCP = new ExplorerServerContentProvider(
                ((AbstractServerContentProviderFactory)ExplorerMountTable.getContentProviderFactory(
                    settings.getFactoryID())),
                m_mountID, m_serverAddress, restPath, m_user, "", m_isRO, true, "", m_authType);
            MountSettings newSettings = new MountSettings(newCP);

            // indexOf finds the entry that getMountSettings returned, and set replaces it in the
            // caller's list.
            m_mountSettings.set(m_mountSettings.indexOf(settings), newSettings);
            // When the dialog has been cancelled in the meantime, the list is not saved and no
            // message is shown.
            if (getReturnCode() == Window.CANCEL) {
                return;
            }
            MountSettings.saveMountSettings(m_mountSettings);
            // syncExec waits for the runnable and the message box blocks until dismissed, so
            // okPressed runs only after the user has seen the success message.
            Display.getDefault().syncExec(this::showSuccessMessage);
            Display.getDefault().syncExec(this::okPressed);
        } else {
            if (getReturnCode() == Window.CANCEL) {
                return;
            }
            Display.getDefault().syncExec(this::showErrorMessage);
            // The dialog closes only after the error dialog, which is opened on the display thread
            // and waited for, has been dismissed.
            Display.getDefault().syncExec(this::close);
        }
    }

    private String getRestPathFromContext() {
        AbstractServerContext context = null;
        try {
            context = AbstractServerContext.createServerContext(m_serverAddress, m_user);
            // Without a server context no path can be found, and the empty string sends the caller
            // to the error branch.
            if (context == null) {
                return "";
            }
            synchronized (context) {
                // isInterrupted, unlike Thread.interrupted, leaves the flag set; the button is
                // re-enabled asynchronously on the display thread.
                if (Thread.currentThread().isInterrupted()) {
                    Display.getDefault().asyncExec(this::enableChangeRestButton);
                    return "";
                }
                // A path is asked for only from a logged-in context whose server reports REST
                // support.
                if (!context.isLoggedIn() || !context.getServerFeatures().supportsREST()) {
                    return "";
                }
                return context.getVersionCheckerBean().getRESTPath();
            }
        } catch (Exception ex) {
            // Any failure is logged at debug level and turned into an empty path, so the user sees
            // only the generic error dialog.
            LOGGER.debug("Error while trying to get the REST path from the server context.", ex);
            return "";
        }
    }

    /**
     * Error dialog with a two-column grid: an error icon on the left beside the message and a help
     * link, with wording chosen by m_noEJBEndpointFound.
     */
    private final class ErrorMessage extends Dialog {
        protected ErrorMessage(final Shell parentShell) {
            super(parentShell);
            parentShell.setText("Update to new connection method failed");
        }

        /** {@inheritDoc} */
        @Override
        protected Control createDialogArea(final Composite parent) {
            Composite overall = new Composite(parent, SWT.NONE);
            overall.setLayoutData(new GridData(GridData.FILL_BOTH));
            GridLayout layout = new GridLayout(2, false);
            layout.marginLeft = 5;
            layout.marginTop = 5;
            layout.marginRight = 5;
            overall.setLayout(layout);

            Label image = new Label(overall, SWT.NONE);
            image.setImage(Display.getCurrent().getSystemImage(SWT.ICON_ERROR));
            GridData gd = new GridData(SWT.FILL, SWT.FILL, false, true);
            // Spanning two rows keeps the icon beside both the message and the link below it.
            gd.verticalSpan = 2;
            image.setLayoutData(gd);

            Label label = new Label(overall, SWT.NONE);
            if (m_noEJBEndpointFound) {
                label.setText(
                    "Sorry. An error occurred while trying to reach your server via the new connection method.\nTo switch manually, go to the \"Edit Mount Point\" dialog in the \"KNIME Explorer\" and\nprovide the server address to KNIME WebPortal");
            } else {
                label.setText(
                    "Sorry. An error occurs while trying to reach your server via the new connection method.\nTo undo your changes, go to the \"Edit Mount Point\" dialog in the \"KNIME Explorer\" and\ndeselect the checkbox \"Use REST\"");
                label.setLayoutData(new GridData(GridData.FILL_BOTH));
            }
            Link link = new Link(overall, SWT.NONE);
            link.setText(
                "Note: You can find additional information in <a href=\"https://docs.talbetia.com/2020-07/server_update_guide/index.html\">this article</a>.");
            link.setFont(JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT));
            link.setLayoutData(new GridData(GridData.FILL_BOTH));
            link.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(final SelectionEvent e) {
                    try {
                        // For an SWT Link the event text is the href of the clicked anchor, which
                        // is opened in the workbench's external browser.
                        IWebBrowser browser = PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser();
                        browser.openURL(new URL(e.text));
                    } catch (Exception ex) {
                        // the link simply stays without effect if no browser can be opened
                    }
                }
            });
            return overall;
        }

        /** {@inheritDoc} */
        @Override
        protected void createButtonsForButtonBar(final Composite parent) {
            // Only an OK button, so the error dialog can just be acknowledged.
            createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        }
    }

    private void showErrorMessage() {
        // Parented to this dialog's shell; it is opened from the worker thread through syncExec.
        new ErrorMessage(getShell()).open();
    }

    private void showSuccessMessage() {
        // Parented to the dialog's parent shell rather than to this dialog's own shell.
        MessageBox messageBox = new MessageBox(getParentShell());
        messageBox.setText("Switch to REST successful");
        messageBox.setMessage("You successfully changed to REST. Please reconnect now.");
        messageBox.open();
    }

    private void enableChangeRestButton() {
        // The async call may run after the dialog has closed, so a missing or disposed button is
        // left alone.
        Button button = getButton(IDialogConstants.CLIENT_ID);
        if (button != null && !button.isDisposed()) {
            button.setText(CHANGE_TO_REST_LABEL);
            button.setEnabled(true);
            setButtonLayoutData(button);
            button.requestLayout();
        }
    }

    /**
     * @return {@code true} if the warning should be ignored in the future
     */
    public boolean isIgnoreEJBWarning() {
        // Meaningful only after close has run; false when no checkbox was shown.
        return m_ignoreEJBWarning;
    }

}
