/*
 * Shows a modal wait dialog while an OAuth login runs on a background thread, and keeps the result
 * for the caller. open() starts the login thread before blocking in super.open(). The thread
 * stores the authenticator's status, counts down the shared latch and closes the dialog on the UI
 * thread unless a retry is pending. Cancel and close() interrupt the thread and wait briefly on
 * the latch, while Retry waits for the old thread to finish and then starts a fresh one with a new
 * latch.
 */
package com.talbetia.explorer.server.rest;

import com.talbetia.enterprise.server.rest.api.ent.OAuthAuthenticationInformation;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * A Simple oauth login dialog.
 */
public final class OAuthLoginDialog extends Dialog {

    private static final String PLUGIN_ID = "com.talbetia.explorer.server";

    private final String m_infoText;
    private final OAuthAuthenticator m_authenticator;
    private final OAuthAuthenticationInformation m_authInfo;
    /**
     * Starts as a cancel status, so getStatus reports cancellation if no login thread ever stores
     * a result.
     */
    private IStatus m_returnStatus = new Status(IStatus.CANCEL, PLUGIN_ID, "Login has been canceled");
    private Thread m_loginThread;
    /**
     * Counted down by each login thread after it stores its status; it is replaced for every
     * retry, so it cannot be final.
     */
    private CountDownLatch m_latch = new CountDownLatch(1);
    /**
     * Set by Retry before it interrupts the running thread, telling that thread not to close the
     * dialog when it returns.
     */
    private final AtomicBoolean m_retry = new AtomicBoolean();
    private final boolean m_isWorkflowHub;

    /**
     * Creates a new OAuthLoginDialog instance.
     * @param parentShell The parent shell.
     * @param authenticator The actual authenticator
     * @param authInfo The authentication information.
     * @param mountpointID The mount point id.
     * @param isWorkflowHub true, if KNIME Hub is the target
     */
    public OAuthLoginDialog(final Shell parentShell, final OAuthAuthenticator authenticator,
        final OAuthAuthenticationInformation authInfo, final String mountpointID, final boolean isWorkflowHub) {
        super(parentShell);
        m_authenticator = authenticator;
        m_authInfo = authInfo;
        m_isWorkflowHub = isWorkflowHub;
        m_infoText = new StringBuilder("Login to '").append(mountpointID).append("':\n A new tab has been opened in your browser.").toString();
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridData fillBoth = new GridData(GridData.FILL_HORIZONTAL);
        composite.setLayoutData(fillBoth);
        composite.setLayout(new GridLayout(2, false));

        Label imageLabel = new Label(composite, SWT.NONE);
        imageLabel.setImage(parent.getDisplay().getSystemImage(SWT.ICON_INFORMATION));

        Label infoLabel = new Label(composite, SWT.NONE);
        infoLabel.setText(m_infoText);

        // Empty cell in the first column, so the progress bar lands under the info text in the
        // second column.
        Label fillLabel = new Label(composite, SWT.NONE);

        ProgressBar progressBar = new ProgressBar(composite, SWT.INDETERMINATE | SWT.FILL);
        progressBar.setLayoutData(fillBoth);

        return composite;
    }

    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        // Id -1 matches neither OK nor Cancel, so pressing the button does not close the dialog by
        // itself; closing is left to the login thread once it returns.
        Button cancelButton = createButton(parent, -1, "Cancel", false);
        cancelButton.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                cancelLoginThread();
            }
            @Override
            public void widgetDefaultSelected(final SelectionEvent e) {
                // nothing;
            }
        });
        Button retryButton = createButton(parent, -1, "Retry", false);
        retryButton.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // The flag must be set before the interrupt, so the old thread skips closing the
                // dialog when it returns.
                m_retry.set(true);
                m_loginThread.interrupt();
                try {
                    // Blocks the UI thread until the old thread has counted down; swapping the
                    // latch any earlier would let the old thread count down the new one.
                    m_latch.await();
                } catch (InterruptedException e1) {
                    // nothing
                }
                m_latch = new CountDownLatch(1);
                startLoginThread();
            }
            @Override
            public void widgetDefaultSelected(final SelectionEvent e) {
                // nothing;
            }
        });
    }

    @Override
    public boolean close() {
        cancelLoginThread();
        return super.close();
    }

    @Override
    public int open() {
        // Started before super.open(), which blocks until the dialog closes and then returns its
        // return code.
        startLoginThread();
        return super.open();
    }

    private void startLoginThread() {
        m_loginThread = new Thread(() -> {
            m_returnStatus = m_authenticator.login(m_authInfo, m_isWorkflowHub);
            m_latch.countDown();
            // getAndSet also clears the flag, so the thread that a retry starts closes the dialog
            // normally.
            if (!m_retry.getAndSet(false)) {
                // Calls super.close() rather than close(), so the interrupt-and-wait of
                // cancelLoginThread is skipped; syncExec runs it on the UI thread, where SWT
                // widgets must be handled.
                Display.getDefault().syncExec(() -> super.close());
            }
        });
        m_loginThread.start();
    }

    private void cancelLoginThread() {
        m_loginThread.interrupt();
        try {
            // Waits at most three seconds, so the UI is not held forever if login ignores the
            // interrupt; the latch only drops once the status has been stored.
            m_latch.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // nothing
        }
    }

    /**
     * @return the status.
     */
    public IStatus getStatus() {
        return m_returnStatus;
    }

}
