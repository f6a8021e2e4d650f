/*
 * Shows a read-only summary of a remote workflow item: author, creation, last edit and last upload
 * times, plus its comment. The layout is built first with empty value labels; then the metadata is
 * fetched on the global thread pool and written back on the UI thread through syncExec. Reserved
 * system items skip the fetch and get fixed text instead. The m_canceled flag, set when OK is
 * pressed, and a disposal check keep late results from touching closed widgets. Only
 * ServerExplorerFileStore and RestServerExplorerFileStore items yield metadata; any other store
 * ends with blank fields.
 */
package com.talbetia.explorer.server.internal.dialogs;

import com.talbetia.enterprise.utility.metainfo.ServerItemMetaData;
import com.talbetia.explorer.server.ServerExplorerFileStore;
import com.talbetia.explorer.server.rest.RestMetaInfo;
import com.talbetia.explorer.server.rest.RestServerExplorerFileStore;

import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.FormatStyle;
import java.time.format.TextStyle;
import java.time.temporal.ChronoField;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.CoreException;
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
import org.knime.workbench.explorer.filesystem.RemoteExplorerFileStore;

/**
 * {@link Dialog} to show an item's meta information.
 *
 */
public class MetaInfoDialog extends Dialog {

    /**
     * Puts the short day-of-week name and a space before the locale's medium date-time format, so
     * a value renders as the weekday abbreviation followed by the localized date and time.
     */
    private static final DateTimeFormatter DATE_FORMATTER = new DateTimeFormatterBuilder()
            .appendText(ChronoField.DAY_OF_WEEK, TextStyle.SHORT)
            .appendLiteral(' ')
            .append(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM))
            .toFormatter();

    /**
     * Item whose metadata is shown; the constructor guarantees it is never null.
     */
    private final RemoteExplorerFileStore m_workflow;
    /**
     * Value labels on the right of each row, empty until the background fetch fills them.
     */
    private Label m_author;
    private Label m_created;
    private Label m_lastEdited;
    private Label m_lastUploaded;

    /**
     * Read-only text area used for the item comment and also for progress and error messages.
     */
    private Text m_comment;

    /**
     * Shared between the OK listener and the callbacks posted by the background fetch; once it is
     * true, pending results are dropped.
     */
    private final AtomicBoolean m_canceled = new AtomicBoolean(false);

    /**
     * @param parentShell parent shell
     * @param workflow the store of the workflow, not null
     *
     */
    public MetaInfoDialog(final Shell parentShell, final RemoteExplorerFileStore workflow) {
        super(parentShell);
        // Rejects null here, so the failure happens at construction rather than later inside UI
        // building or the background task.
        if (workflow == null) {
            throw new NullPointerException("Can't show meta info of null.");
        }
        m_workflow = workflow;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Control createDialogArea(final Composite parent) {
        Composite overall = new Composite(parent, SWT.NONE);
        GridData fillBoth = new GridData(GridData.FILL_BOTH);
        overall.setLayoutData(fillBoth);
        overall.setLayout(new GridLayout(1, true));

        createHeader(overall);
        createMetaInfoPanel(overall);

        return overall;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Control createButtonBar(final Composite parent) {
        // The OK button exists only after super.createButtonBar has run, so focus can be set only
        // at this point.
        Control bb = super.createButtonBar(parent);
        getButton(Dialog.OK).setFocus();
        return bb;
    }

    /**
     * {@inheritDoc}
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
        // Two columns: the title and icon fill the first row, and the path text and a filler label
        // fill the second.
        header.setLayout(new GridLayout(2, false));
        Label title = new Label(header, SWT.NONE);
        title.setBackground(white);
        title.setText("Workflow Meta Information");
        // Copies of the parent font data are made bold and two points larger; for example, 9 pt
        // becomes 11 pt.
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
        // The icon grabs spare space and aligns to the end, which pushes it to the right edge of
        // the header.
        icon.setLayoutData(new GridData(SWT.END, SWT.BEGINNING, true, true));
        Label txt = new Label(header, SWT.NONE);
        txt.setBackground(white);
        // The mount ID with full path is placed on its own line, inside quotes.
        txt.setText("Meta Information associated with workflow\n\"" + m_workflow.getMountIDWithFullPath() + "\"");
        txt.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

        // empty cell to complete the last grid row
        @SuppressWarnings("unused")
        Label evenRows = new Label(header, SWT.NONE);

    }


    private void createMetaInfoPanel(final Composite parent) {
        Composite owner = new Composite(parent, SWT.NONE);
        // A two-column grid pairs each caption with its value label, four rows in all.
        owner.setLayout(new GridLayout(2, false));
        // One GridData with a 150 by 15 pixel size hint is shared by every caption and value label
        // in the grid.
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


        // The comment sits in its own group below the caption grid.
        Group group = new Group(parent, SWT.SHADOW_IN);
        group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        group.setLayout(new GridLayout(2, false));
        group.setText(" Comment ");

        Composite footer = new Composite(group, SWT.FILL);
        // Fixes the comment area at 350 by 200 pixels; since isResizable returns false, the dialog
        // keeps this size.
        GridData gridData = new GridData(350, 200);
        footer.setLayoutData(gridData);
        footer.setLayout(new FillLayout());

        m_comment = new Text(footer, SWT.WRAP);
        m_comment.setLayoutData(gridData);
        // Made non-editable and given the label background, the text area looks like the labels
        // while still wrapping long comments.
        m_comment.setBackground(m_author.getBackground());
        m_comment.setEditable(false);
        // The reserved-item check is made on the UI thread before any fetch. Such items get
        // "System" as author and a fixed comment, and their date labels stay empty.
        if (m_workflow.fetchInfo().isReservedSystemItem()) {
            m_author.setText("System");
            m_comment.setText("This is a reserved system item inserted for a deleted workflow or group.");
        } else {
            // Placeholder shown until the background task replaces it.
            m_comment.setText("Retrieving meta information...");

            // The fetch runs off the UI thread, so the dialog opens without waiting for the
            // metadata.
            KNIMEConstants.GLOBAL_THREAD_POOL.enqueue(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Each store type has its own metadata call. A store of neither type
                        // yields null for both and ends in the blank branch.
                        ServerItemMetaData info =
                                m_workflow instanceof ServerExplorerFileStore
                                ? ((ServerExplorerFileStore)m_workflow).getMetaInfo() : null;
                        RestMetaInfo restInfo =
                                m_workflow instanceof RestServerExplorerFileStore
                                ? ((RestServerExplorerFileStore)m_workflow).getMetaInfo() : null;
                                // syncExec blocks this worker until the labels have been updated
                                // on the UI thread, the thread that may change SWT widgets.
                                Display.getDefault().syncExec(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Disposal is checked as well as the flag, because closing
                                        // the dialog other than by OK leaves m_canceled false
                                        // while the widgets are gone, and writing to a disposed
                                        // widget throws.
                                        if (m_canceled.get() || m_author.isDisposed()) { // dialog has been closed already
                                            return;
                                        } else if (info == null && restInfo == null) {
                                            m_author.setText("");
                                            m_created.setText("");
                                            m_lastEdited.setText("");
                                            m_lastUploaded.setText("");
                                            m_comment.setText("");
                                        } else if (info != null){
                                            m_author.setText(info.getAuthor());
                                            m_created.setText(info.getCreated()
                                                .map(d -> DATE_FORMATTER.format(d)).orElse("<unknown>"));
                                            m_lastEdited.setText(info.getLastEdited()
                                                .map(d -> DATE_FORMATTER.format(d)).orElse("<unknown>"));
                                            m_lastUploaded.setText(DATE_FORMATTER.format(info.getLastUploaded()));
                                            m_comment.setText(info.getComment());
                                        } else {
                                            m_author.setText(restInfo.getAuthor().orElse("<unkown>"));
                                            m_created.setText(restInfo.getCreatedOn()
                                                .map(d -> DATE_FORMATTER.format(d)).orElse("<unknown>"));
                                            m_lastEdited.setText(restInfo.getLastEditedOn()
                                                .map(d -> DATE_FORMATTER.format(d)).orElse("<unknown>"));
                                            m_lastUploaded.setText(restInfo.getLastUploadedOn()
                                                .map(d -> DATE_FORMATTER.format(d)).orElse("<unknown>"));
                                            m_comment.setText(restInfo.getDescription().orElse(""));
                                        }
                                    }});
                    } catch (CoreException e) {
                        // A CoreException from either metadata call clears the value labels and
                        // reports the error in the comment area. When the exception has no
                        // message, a generic text is shown instead.
                        Display.getDefault().syncExec(new Runnable() {
                            @Override
                            public void run() {
                                if (m_canceled.get() || m_author.isDisposed()) { // dialog has been closed already
                                    return;
                                }
                                m_author.setText("");
                                m_created.setText("");
                                m_lastEdited.setText("");
                                m_lastUploaded.setText("");
                                if (e.getMessage() != null) {
                                    m_comment.setText("Server error, " + e.getMessage());
                                } else {
                                    m_comment.setText("Server error, no details available");
                                }

                            }});
                    }
                }
            });
        }

    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isResizable() {
        // Not resizable: the fixed size hints of the grid and the comment area define the layout.
        return false;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        // Only an OK button is created, so there is no Cancel; pressing OK marks the dialog as
        // closed for the background task.
        Button ok = createButton(parent, Dialog.OK, IDialogConstants.OK_LABEL, true);
        ok.addListener(SWT.Selection, new Listener() {

            @Override
            public void handleEvent(final Event event) {
                // Runs on the UI thread, as the result callbacks do, so any callback that runs
                // after this sees the flag and returns.
                m_canceled.set(true);
            }
        });
    }

}
