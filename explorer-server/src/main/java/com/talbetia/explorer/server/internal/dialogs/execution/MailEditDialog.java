/*
 * Lets a user edit a set of email addresses as free text and checks every change. Each edit splits
 * the text on commas, semicolons and line breaks, checks the format of each address with
 * NotificationComposite.isValidMail and flags addresses listed twice or already in
 * m_existingMails. Errors appear in a red label inside a scrolled area, and the cleaned list is
 * kept in m_mails for getMails. The OK button is only disabled when the text is empty.
 */
package com.talbetia.explorer.server.internal.dialogs.execution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

@SuppressWarnings("javadoc")
public class MailEditDialog extends Dialog {

    private Text m_mailsUI;

    private ScrolledComposite scrollCompositeUI;

    private Composite scrollAreaUI;

    private Label m_errMsgUI;

    /**
     * Addresses that already exist elsewhere; typing any of them is reported as a duplicate.
     */
    private final List<String> m_existingMails;

    /**
     * Holds the text passed in until the first non-empty validation, then the cleaned addresses
     * joined with ", ".
     */
    private String m_mails;

    protected MailEditDialog(final Shell parent, final String entryMails, final List<String> existingMails) {
        super(parent);
        m_existingMails = existingMails;
        m_mails = entryMails;

    }

    @Override
    public void create() {
        super.create();
        // Validation needs the OK button (IDialogConstants.OK_ID), which only exists after super.create()
        // has built the button bar.
        validate();
    }

    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Edit Email");
    }

    @Override
    protected Control createDialogArea(final Composite parent) {

        GridData gridData = new GridData();
        final Composite overall = new Composite(parent, SWT.NONE);
        overall.setLayoutData(gridData);
        final GridLayout layout = new GridLayout(2, false);
        overall.setLayout(layout);

        gridData = new GridData();
        // all mails and errors appear in the same line, thus the labels are aligned to the whole text element
        gridData.verticalAlignment = SWT.FILL;
        // same as the verticalAlignment above
        gridData.verticalSpan = 3;
        final Label label = new Label(overall, SWT.NONE);
        label.setText("Email(s)");
        label.setLayoutData(gridData);

        gridData = new GridData(GridData.FILL_BOTH);
        gridData.heightHint = 100;
        gridData.widthHint = 400;
        m_mailsUI = new Text(overall, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.WRAP);
        m_mailsUI.setLayoutData(gridData);
        // The modify listener is added only at the end of this method, so this initial setText
        // does not run validate; create() does that afterwards.
        m_mailsUI.setText(m_mails);

        gridData = new GridData(350, SWT.DEFAULT);
        gridData.verticalAlignment = SWT.TOP;
        final Label infoLabelUI = new Label(overall, SWT.SHADOW_NONE);
        infoLabelUI.setEnabled(false);
        final FontDescriptor italicDescriptor = FontDescriptor.createFrom(infoLabelUI.getFont()).setHeight(8)
            .setStyle(SWT.ITALIC);
        final Font italicFont = italicDescriptor.createFont(infoLabelUI.getDisplay());
        // The italic font belongs to this dialog and is disposed together with the label.
        infoLabelUI.addDisposeListener(e -> italicFont.dispose());
        infoLabelUI.setFont(italicFont);
        infoLabelUI.setText("Use comma, semicolon or new line to seperate emails");
        infoLabelUI.setLayoutData(gridData);

        // Errors go into a vertically scrolling area; each change of the message recomputes the
        // content size and resets the minimum size, so a scroll bar appears once the text is
        // taller than the visible area.
        scrollCompositeUI = new ScrolledComposite(overall, SWT.V_SCROLL);
        scrollAreaUI = new Composite(scrollCompositeUI, SWT.NONE);
        scrollAreaUI.setSize(400, 100);
        final GridLayout layout2 = new GridLayout();
        layout2.marginHeight = 0;
        layout2.marginTop = 0;
        layout2.marginBottom = 0;
        layout2.marginWidth = 0;
        scrollAreaUI.setLayout(layout2);
        scrollCompositeUI.setExpandVertical(true);
        m_errMsgUI = new Label(scrollAreaUI, SWT.WRAP);
        // Three empty lines make the first computeSize below measure room for several lines of
        // error text.
        m_errMsgUI.setText("\n\n\n");
        m_errMsgUI.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_RED));
        final GridData data = new GridData(SWT.LEFT, SWT.TOP, true, true);
        data.widthHint = 400;
        m_errMsgUI.setLayoutData(data);
        final Point size = scrollAreaUI.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        scrollCompositeUI.setMinSize(size);
        scrollCompositeUI.setContent(scrollAreaUI);

        m_mailsUI.addModifyListener(e -> {
            validate();
        });
        return overall;
    }

    private void validate() {
        final String mailText = m_mailsUI.getText();
        if (!mailText.isEmpty()) {
            final List<String> invalidMails = new ArrayList<>();
            final Set<String> duplicateMails = new HashSet<>();
            final Set<String> uniqueMails = new HashSet<>();
            List<String> mails = Arrays.asList(mailText.split("\\s*[,;\\r\\n]+\\s*"));
            mails = mails.stream().map(String::trim).filter(m -> !m.isEmpty()).collect(Collectors.toList());
            for (final String mail : mails) {
                // The format is checked first, so an invalid address is never also reported as a
                // duplicate, and an invalid one typed twice appears twice in the list.
                if (!NotificationComposite.isValidMail(mail)) {
                    invalidMails.add(mail);
                } else if (m_existingMails.contains(mail) || !uniqueMails.add(mail)) {
                    duplicateMails.add(mail);
                }
            }
            if (invalidMails.isEmpty() && duplicateMails.isEmpty()) {
                m_errMsgUI.setText("");
                final Point newSize = scrollAreaUI.computeSize(SWT.DEFAULT, SWT.DEFAULT);
                scrollCompositeUI.setMinSize(newSize);
            } else {
                m_errMsgUI.setText(createErrorMessage(invalidMails, duplicateMails).toString());
                final Point newSize = scrollAreaUI.computeSize(SWT.DEFAULT, SWT.DEFAULT);
                scrollCompositeUI.setMinSize(newSize);

            }
            // Whenever the text is non-empty the cleaned list is stored and OK is enabled, also
            // when invalid or duplicate addresses are shown.
            m_mails = String.join(", ", mails);
            getButton(IDialogConstants.OK_ID).setEnabled(true);
        } else {
            // Empty text disables OK, and m_mails keeps its previous value.
            m_errMsgUI.setText("Please provide at least one email address.");
            final Point newSize = scrollAreaUI.computeSize(SWT.DEFAULT, SWT.DEFAULT);
            scrollCompositeUI.setMinSize(newSize);
            getButton(IDialogConstants.OK_ID).setEnabled(false);
        }
    }

    /**
     * Create the error message
     *
     * @param invalidMails invalid mails
     * @param duplicateMails duplicate mails
     * @return error message
     */
    private static StringBuilder createErrorMessage(final List<String> invalidMails, final Set<String> duplicateMails) {
        // Builds up to two blocks, invalid addresses first and duplicates second, each made of a
        // header line and a comma-separated list ending in a line break; duplicates come from a
        // HashSet, so their order is not fixed.
        final StringBuilder errMsg = new StringBuilder();
        if (!invalidMails.isEmpty()) {
            errMsg.append(new StringBuilder("Following email addresses are invalid: \n")
                .append(String.join(", ", invalidMails)).append("\n").toString());
        }
        if (!duplicateMails.isEmpty()) {
            errMsg.append(//
                new StringBuilder("Following email addresses are present more than once: \n")
                    .append(String.join(", ", duplicateMails)).append("\n").toString());
        }
        return errMsg;
    }

    public String getMails() {
        return m_mails;
    }
}
