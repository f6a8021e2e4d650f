/*
 * Shows a server workflow's author, its creation, last-edit and last-upload times, and its comment
 * in a fixed-size dialog. createDialogArea builds a header naming the item's mount path, then a
 * panel of empty value labels. For reserved system items the panel is filled at once. Otherwise a
 * job on the global thread pool fetches the meta info and hands the values back to the UI thread
 * with syncExec. The shared m_canceled flag is set when the OK button is disposed, and it makes
 * those UI updates do nothing once the dialog has closed.
 */
package com.talbetia.explorer.server.internal.dialogs;

import com.talbetia.enterprise.client.filesystem.FileSystemCoreException;
import com.talbetia.enterprise.utility.metainfo.ServerItemMetaData;
import com.talbetia.explorer.server.ServerExplorerFileStore;

import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.FormatStyle;
import java.time.format.TextStyle;
import java.time.temporal.ChronoField;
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
 * Dialog used to show all workflow information (like author, creation) linked
 * with that workflow.
 *
 */
public class MetaInfoDialog extends Dialog {

    /** Formatter writing the short day of week followed by the localized medium date and time. */
    private static final DateTimeFormatter DATE_FORMATTER = new DateTimeFormatterBuilder()
            .appendText(ChronoField.DAY_OF_WEEK, TextStyle.SHORT)
            .appendLiteral(' ')
            .append(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM))
            .toFormatter();

    /**
     * Never null; the constructor checks this because the header and the meta-info lookup both
     * dereference it.
     */
    private final ServerExplorerFileStore m_workflow;
    /**
     * The value labels start empty and are filled either by the system-item branch or by the
     * background job's callback.
     */
    private Label m_author;
    private Label m_created;
    private Label m_lastEdited;
    private Label m_lastUploaded;
    /**
     * Read-only text that shows the comment, a status message or a server error.
     */
    private Text m_comment;

    /**
     * False until the OK button is disposed; each result runnable checks it before writing to any
     * widget.
     */
    private final AtomicBoolean m_canceled = new AtomicBoolean(false);

    /** Default constructor for workflow meta info dialog.
     * @param parentShell the shell this dialog belongs to
     * @param workflow the server workflow for which the info is to be shown
     */
    public MetaInfoDialog(final Shell parentShell, final ServerExplorerFileStore workflow) {
        super(parentShell);
        if (workflow == null) {
            // Fails at construction rather than later while the dialog area is being built.
            throw new NullPointerException("Can't show meta info of null.");
        }
        m_workflow = workflow;
    }

    /**
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea(final Composite parent) {
        Composite overall = new Composite(parent, SWT.NONE);
        GridData fillBoth = new GridData(GridData.FILL_BOTH);
        overall.setLayoutData(fillBoth);
        overall.setLayout(new GridLayout(1, true));

        this.createHeader(overall);
        // Header first, then the panel, since the one-column layout stacks children in creation
        // order.
        this.createMeatInfoPanel(overall);
        return overall;
    }

    /**
     * @see org.eclipse.jface.dialogs.Dialog#createButtonBar(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createButtonBar(final Composite parent) {
        Control bb = super.createButtonBar(parent);
        // Focus is set after super.createButtonBar because the OK button only exists once the bar
        // is built.
        getButton(IDialogConstants.OK_ID).setFocus();
        return bb;
    }

    /**
     * @see org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets.Shell)
     */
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
        // Two columns: title and icon on the first row, description and an empty placeholder on
        // the second.
        GridLayout gridLayout = new GridLayout(2, false);
        header.setLayout(gridLayout);

        Label title = new Label(header, SWT.NONE);
        title.setBackground(white);
        title.setText("Workflow Meta Information");
        // Bold and two points larger than the parent font, e.g. 9-point becomes 11-point bold.
        FontData[] fd = parent.getFont().getFontData();
        for (FontData f : fd) {
            f.setStyle(SWT.BOLD);
            f.setHeight(f.getHeight() + 2);
        }
        title.setFont(new Font(parent.getDisplay(), fd));
        title.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

        Label icon = new Label(header, SWT.NONE);
        icon.setBackground(white);
        icon.setImage(ImageRepository.getImage(SharedImages.ServerDialogEditMetaInfo));
        icon.setLayoutData(new GridData(SWT.END, SWT.BEGINNING, true, true));

        Label txt = new Label(header, SWT.NONE);
        txt.setBackground(white);
        // The mount ID with full path goes on its own line, in quotes.
        txt.setText("Meta Information associated with workflow\n\"" + m_workflow.getMountIDWithFullPath() + "\"");
        txt.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

        // Fills the second cell of the last row so the grid stays two by two.
        new Label(header, SWT.NONE); // place holder
    }

    private void createMeatInfoPanel(final Composite parent) {

        Composite owner = new Composite(parent, SWT.NONE);
        // Two columns pair each caption with its value label.
        owner.setLayout(new GridLayout(2, false));
        // One layout hint shared by all eight labels, asking for 150 by 15 pixels each.
        GridData horizontalFill = new GridData(150, 15);

        Label author = new Label(owner, SWT.NONE);
        author.setText("Author: ");
        author.setLayoutData(horizontalFill);

        m_author = new Label(owner, SWT.NONE);
        m_author.setText("");
        m_author.setLayoutData(horizontalFill);

        Label creationDate = new Label(owner, SWT.NONE);
        creationDate.setText("Created on: ");
        creationDate.setLayoutData(horizontalFill);

        m_created = new Label(owner, SWT.NONE);
        m_created.setText("");
        m_created.setLayoutData(horizontalFill);

        Label editDate = new Label(owner, SWT.NONE);
        editDate.setText("Last edited on: ");
        editDate.setLayoutData(horizontalFill);

        m_lastEdited = new Label(owner, SWT.NONE);
        m_lastEdited.setText("");
        m_lastEdited.setLayoutData(horizontalFill);

        Label uploadDate = new Label(owner, SWT.NONE);
        uploadDate.setText("Last uploaded on: ");
        uploadDate.setLayoutData(horizontalFill);

        m_lastUploaded = new Label(owner, SWT.NONE);
        m_lastUploaded.setText("");
        m_lastUploaded.setLayoutData(horizontalFill);

        Group group = new Group(parent, SWT.FILL);
        group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        group.setLayout(new GridLayout(2, false));
        group.setText(" Comment ");

        Composite footer = new Composite(group, SWT.FILL);
        // Hint of 350 by 200 pixels for the comment area; the FillLayout stretches the text to
        // fill it.
        GridData gridData = new GridData(350, 200);
        footer.setLayoutData(gridData);
        footer.setLayout(new FillLayout());

        m_comment = new Text(footer, SWT.WRAP);
        m_comment.setLayoutData(gridData);
        m_comment.setBackground(m_author.getBackground());
        m_comment.setEditable(false);

        // Reserved system items get fixed text and no meta-info lookup; this check runs on the UI
        // thread while the dialog area is built.
        boolean isSystem = m_workflow.fetchInfo_2().isReservedSystemItem();
        if (isSystem) {
            m_author.setText("System");
            m_comment.setText("This is a reserved system item inserted for a deleted workflow or group.");
        } else {
            m_comment.setText("Retrieving meta information...");
            // The lookup runs off the UI thread, so opening the dialog does not wait for it; the
            // placeholder text stays until a callback replaces it.
            KNIMEConstants.GLOBAL_THREAD_POOL.enqueue(new Runnable() {
                @SuppressWarnings("synthetic-access")
                @Override
                public void run() {
                    try {
                        // If this call throws a FileSystemCoreException, control goes to the error
                        // branch below.
                        final ServerItemMetaData info = m_workflow.getMetaInfo();
                        // syncExec runs the widget updates on the UI thread and waits for them,
                        // since SWT widgets may only be touched there.
                        Display.getDefault().syncExec(new Runnable() {
                            @Override
                            public void run() {
                                // Skips every update once the dialog has been closed.
                                if (m_canceled.get()) {
                                    return;
                                }
                                // A null result blanks every field, including the placeholder
                                // comment.
                                if (info == null) {
                                    m_author.setText("");
                                    m_created.setText("");
                                    m_lastEdited.setText("");
                                    m_lastUploaded.setText("");
                                    m_comment.setText("");
                                } else {
                                    m_author.setText(info.getAuthor());
                                    // Created and last-edited are optional: present values are
                                    // formatted with DATE_FORMATTER and absent ones show
                                    // "<unknown>"; last-uploaded is formatted directly.
                                    m_created.setText(
                                        info.getCreated().map(d -> DATE_FORMATTER.format(d)).orElse("<unknown>"));
                                    m_lastEdited.setText(
                                        info.getLastEdited().map(d -> DATE_FORMATTER.format(d)).orElse("<unknown>"));
                                    m_lastUploaded.setText(DATE_FORMATTER.format(info.getLastUploaded()));
                                    m_comment.setText(info.getComment());
                                }
                            }
                        });
                    } catch (FileSystemCoreException e) {
                        // Errors are also reported on the UI thread: all fields are blanked and
                        // the message goes into the comment area.
                        Display.getDefault().syncExec(new Runnable() {
                            @Override
                            public void run() {
                                if (m_canceled.get()) {
                                    return;
                                }
                                m_author.setText("");
                                m_created.setText("");
                                m_lastEdited.setText("");
                                m_lastUploaded.setText("");
                                // Falls back to a generic text when the exception carries no
                                // message.
                                if (e.getMessage() != null) {
                                    m_comment.setText("Server error, " + e.getMessage());
                                } else {
                                    m_comment.setText("Server error, no details available");
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * @see org.eclipse.jface.dialogs.Dialog#isResizable()
     */
    @Override
    protected boolean isResizable() {
        // Fixed size, so the pixel hints above set the layout.
        return false;
    }

    /**
     * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        // Only an OK button is created, with no Cancel; its dispose listener is the one place that
        // sets m_canceled.
        Button ok = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        ok.addListener(SWT.Dispose, new Listener() {
            @Override
            public void handleEvent(final Event event) {
                // The button is disposed on every close path, so late results are ignored once the
                // dialog is closed.
                m_canceled.set(true);
            }
        });
    }

}
