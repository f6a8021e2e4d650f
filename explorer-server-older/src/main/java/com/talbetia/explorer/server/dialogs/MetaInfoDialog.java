/*
 * Shows the author, creation date and comment of a server item in a fixed-size, read-only dialog.
 * For reserved system items it writes fixed text; for all other items it enqueues a task on a
 * global thread pool that calls getMetaInfo and writes the result, or the error message, into the
 * widgets through syncExec on the display thread. The UI thread and the worker share m_canceled,
 * which is set when OK is pressed or when close succeeds, so results that arrive after that point
 * do not touch the widgets.
 */
package com.talbetia.explorer.server.dialogs;

import com.talbetia.enterprise.client.filesystem.FileSystemCoreException;
import com.talbetia.enterprise.utility.metainfo.ServerItemMetaData;
import com.talbetia.explorer.server.ServerExplorerFileStore;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.knime.core.node.KNIMEConstants;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.core.util.ImageRepository.SharedImages;

/**
 * Shows meta information about a file (author, creation date, comment)
 *
 *
 */
public class MetaInfoDialog extends Dialog {

    /**
     * Never null: the constructor rejects null before assigning it.
     */
    private final ServerExplorerFileStore m_workflow;

    private Label m_author;

    private Label m_date;

    private Text m_comment;

    /**
     * An AtomicBoolean because the UI thread sets it and the display-thread callbacks queued by
     * the worker read it.
     */
    private final AtomicBoolean m_canceled = new AtomicBoolean(false);

    /**
     * @param parentShell see super
     * @param workflowName The workflow for whom to display the info
     */
    public MetaInfoDialog(final Shell parentShell,
            final ServerExplorerFileStore workflowName) {
        super(parentShell);
        if (workflowName == null) {
            // The header and the panel both dereference the store, so a null store fails here
            // instead of later during widget creation.
            throw new NullPointerException("Can't show meta info of null.");
        }
        m_workflow = workflowName;
    }

    /**
     * {@inheritDoc}
     * @see org.eclipse.jface.dialogs.Dialog
     *          #createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea(final Composite parent) {
        Composite overall = new Composite(parent, SWT.NONE);
        GridData fillBoth =
            new GridData(GridData.FILL_BOTH);
        overall.setLayoutData(fillBoth);
        overall.setLayout(new GridLayout(1, true));
        createHeader(overall);
        createMeatInfoPanel(overall);
        return overall;
    }

    /** {@inheritDoc} */
    @Override
    protected Control createButtonBar(final Composite parent) {
        Control bb = super.createButtonBar(parent);
        // Called after super has built the buttons, so OK exists and gets focus, and Enter
        // dismisses the dialog.
        getButton(IDialogConstants.OK_ID).setFocus();
        return bb;
    }

    /** {@inheritDoc} */
    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Server Workflow Meta Information");
    }


    private void createHeader(final Composite parent) {
        Composite header = new Composite(parent, SWT.FILL);
        Color white = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
        header.setBackground(white);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        header.setLayoutData(gridData);
        header.setLayout(new GridLayout(2, false));
        Label title = new Label(header, SWT.NONE);
        title.setBackground(white);
        title.setText("Workflow Meta Information");
        FontData[] fd = parent.getFont().getFontData();
        for (FontData f : fd) {
            f.setStyle(SWT.BOLD);
            f.setHeight(f.getHeight() + 2);
        }
        title.setFont(new Font(parent.getDisplay(), fd));
        title.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
        Label icon = new Label(header, SWT.NONE);
        icon.setBackground(white);
        icon.setImage(ImageRepository.getImage(SharedImages
                .ServerDialogEditMetaInfo));
        icon.setLayoutData(new GridData(SWT.END, SWT.BEGINNING, true, true));

        Label txt = new Label(header, SWT.NONE);
        txt.setBackground(white);
        // The item's mount ID and full path appear in quotes on the second line of this label.
        txt.setText(new StringBuilder("Meta Information associated with ")
            .append("workflow\n\"").append(m_workflow.getMountIDWithFullPath())
            .append("\"").toString());
        txt.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

        // empty cell to fill the second column
        @SuppressWarnings("unused")
        Label foo = new Label(header, SWT.NONE);
    }

    private void createMeatInfoPanel(final Composite parent) {
        Composite owner = new Composite(parent, SWT.NONE);
        owner.setLayout(new GridLayout(2, false));
        GridData horizontalFill =
            new GridData(100, 15);
        Label author = new Label(owner, SWT.NONE);
        author.setText("Author: ");
        author.setLayoutData(horizontalFill);
        m_author = new Label(owner, SWT.NONE);
        m_author.setText("");
        m_author.setLayoutData(horizontalFill);
        Label date = new Label(owner, SWT.NONE);
        date.setText("Creation Date: ");
        date.setLayoutData(horizontalFill);
        m_date = new Label(owner, SWT.NONE);
        m_date.setText("");
        m_date.setLayoutData(horizontalFill);
        // Added to parent, not to owner, so the comment box sits below the author and date grid.
        Group group = new Group(parent, SWT.FILL);
        group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        group.setLayout(new GridLayout(2, false));
        group.setText(" Comment ");

        Composite footer = new Composite(group, SWT.FILL);
        // A fixed 350 by 200 pixel area for the comment; together with isResizable returning
        // false, the dialog keeps a fixed size.
        GridData gridData = new GridData(350, 200);
        footer.setLayoutData(gridData);
        footer.setLayout(new FillLayout());

        m_comment = new Text(footer, SWT.WRAP);
        m_comment.setLayoutData(gridData);
        // The non-editable text takes the label background, so it reads like the fields above it.
        m_comment.setBackground(m_author.getBackground());
        m_comment.setEditable(false);
        // System items skip the server request entirely and show fixed values, leaving the date
        // empty.
        if (m_workflow.fetchInfo_2().isReservedSystemItem()) {
            m_author.setText("System");
            m_comment.setText("This is a reserved system item inserted "
                    + "for a deleted workflow or group.");
        } else {
            // Placeholder shown until one of the callbacks below replaces it.
            m_comment.setText("Retrieving meta information...");
            // download info on background thread
            KNIMEConstants.GLOBAL_THREAD_POOL.enqueue(new Runnable() {
                @Override
                public void run() {
                    try {
                        ServerItemMetaData info = m_workflow.getMetaInfo();
                        // syncExec runs the update on the display thread and makes the worker wait
                        // until it finishes.
                        Display.getDefault().syncExec(new Runnable() {
                            @Override
                            public void run() {
                                // Skips the update once the dialog has been dismissed, so the
                                // widgets are not written to after OK or a successful close.
                                if (m_canceled.get()) {
                                    return;
                                }
                                // A null result blanks all three fields, which also removes the
                                // "Retrieving" placeholder.
                                if (info == null) {
                                    m_author.setText("");
                                    m_date.setText("");
                                    m_comment.setText("");
                                } else {
                                    m_author.setText(info.getAuthor());
                                    m_date.setText(info.getCreationDate());
                                    m_comment.setText(info.getComment());
                                }
                            }
                        });
                    } catch (final FileSystemCoreException e) {
                        // A FileSystemCoreException is reported in the comment area, with author
                        // and date blanked.
                        Display.getDefault().syncExec(new Runnable() {
                            @Override
                            public void run() {
                                if (m_canceled.get()) {
                                    return;
                                }
                                m_author.setText("");
                                m_date.setText("");
                                // A message such as "timeout" is shown as "Server error, timeout";
                                // a null message gets a fixed text instead.
                                if (e.getMessage() != null) {
                                    m_comment.setText(new StringBuilder(
                                            "Server error, ").append(
                                            e.getMessage()).toString());
                                } else {
                                    m_comment
                                            .setText("Server error, no details available");
                                }
                            }
                        });
                    }
                }
            });

        }

    }

    /** {@inheritDoc} */
    @Override
    protected boolean isResizable() {
        // Fixed size, since the panel widgets use fixed pixel hints.
        return false;
    }

    /** {@inheritDoc} */
    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        // Only an OK button is created; the dialog has no Cancel.
        Button ok = createButton(parent, IDialogConstants.OK_ID,
                IDialogConstants.OK_LABEL, true);
        // OK sets the canceled flag; close() sets it as well when the shell is closed by other
        // means, so the late-update guard covers every path.
        ok.addListener(SWT.Selection, new Listener() {
            /** {@inheritDoc} */
            @Override
            public void handleEvent(final Event event) {
                // Set while handling the button press, so any callback that runs after this skips
                // its update.
                m_canceled.set(true);
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    public boolean close() {
        // The flag is set only when the shell actually closed, so a vetoed close leaves pending
        // updates enabled.
        boolean closed = super.close();
        if (closed) {
            m_canceled.set(true);
        }
        return closed;
    }

}
