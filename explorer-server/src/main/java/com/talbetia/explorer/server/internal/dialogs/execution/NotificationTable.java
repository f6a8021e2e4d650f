/*
 * Shows notification entries in a JFace table viewer whose rows are NotificationEntry objects held
 * by TableContentProvider, with the placeholder row DUMMY kept last. Clicks reach
 * NotificationCellModifier, which toggles the success and failure flags through checkbox editors.
 * For the edit and add/remove cells, it opens the mail dialog or removes the row as a side effect
 * of getValue. After each change to addresses or rows, validate rechecks all entries, colours
 * invalid ones and passes the joined error text to the owning NotificationComposite. That
 * composite's flags also decide which cells can be edited and whether report locations are
 * allowed.
 */
package com.talbetia.explorer.server.internal.dialogs.execution;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.core.util.ImageRepository.SharedImages;

/**
 * Widget for the notification entries: each row holds one or more mail addresses (or, for servers that can't
 * save reports themselves, a <tt>file:/</tt> report location) and whether to notify on success and on failure.
 * The last row is a placeholder that adds a new entry.
 */
public class NotificationTable {

    /** Table columns */
    enum NotificationColumns {
        /**
         * The index is the column's creation index and the bound is its minimum width in pixels.
         * The constant names double as the viewer's column properties, which the cell modifier
         * maps back with valueOf, so they must stay in step.
         */
        EMAIL("Email(s)", 0, 160, SWT.LEFT), //
        SUCCESS("On success", 1, 80, SWT.CENTER), //
        FAILURE("On failure", 2, 80, SWT.CENTER), //
        EDIT("Edit", 3, 40, SWT.LEFT), //
        ACTION("Add/remove", 4, 90, SWT.CENTER);

        private final String m_title;

        private final int m_colIdx;

        private final int m_bound;

        private final int m_alignment;

        NotificationColumns(final String title, final int colIdx, final int bound, final int alignment) {
            m_title = title;
            m_colIdx = colIdx;
            m_bound = bound;
            m_alignment = alignment;
        }

        /** Return appropriate cell-editor */
        CellEditor getCellEditor(final Composite parent) {
            // Only the two flag columns edit a value; their checkbox editor hands the Boolean on
            // to modify.
            if (this == SUCCESS || this == FAILURE) {
                return new CheckboxCellEditor(parent);
            }
            // the other columns edit through dialogs opened from the cell modifier
            return new CellEditor(parent) {
                @Override
                protected void doSetValue(final Object value) {
                    // no value
                }

                @Override
                protected Object doGetValue() {
                    return null;
                }

                @Override
                protected void doSetFocus() {
                    // no control
                }

                @Override
                protected Control createControl(final Composite parent2) {
                    // This editor has no control and holds no value; for these columns the work is
                    // done in the cell modifier's getValue.
                    return null;
                }
            };
        }
    }

    /**
     * Shared images for the owner-drawn cells: the check and delete markers stand for set and
     * unset flags, the bin removes a row and the plus adds one.
     */
    private static final Image CHECKED = ImageRepository.getImage(SharedImages.Ok);

    private static final Image UNCHECKED = ImageRepository.getImage(SharedImages.Delete);

    private static final Image DELETE = ImageRepository.getImage(SharedImages.RecycleBin);

    private static final Image ADD = ImageRepository.getImage(SharedImages.AddPlus);

    private static final Image EDIT_PEN = ImageRepository.getImage(SharedImages.AnnotationEditModeHover);

    /**
     * Foreground colour of invalid address cells, created once on the default display.
     */
    private static final Color ERROR_COLOR = new Color(Display.getDefault(), 255, 75, 75);

    /**
     * Addresses starting with this prefix are treated as report locations rather than mail
     * addresses.
     */
    private static final String REPORT_PREFIX = "file:/";

    private final TableViewer m_tableViewer;

    /**
     * The owning composite supplies the server's capability flags and shows the validation errors.
     */
    private final NotificationComposite m_notificationUI;

    /**
     * @param parent the parent, its layout is set to a table column layout
     * @param style the table's style
     * @param notificationUI the composite holding this table
     */
    public NotificationTable(final Composite parent, final int style, final NotificationComposite notificationUI) {
        m_notificationUI = notificationUI;
        m_tableViewer = new TableViewer(parent, style);
        final TableColumnLayout layout = new TableColumnLayout();
        // The viewer's table is created inside the parent, so the column layout set on the parent
        // sizes its columns.
        parent.setLayout(layout);
        // This is needed for the tooltips that the email column's label provider returns.
        ColumnViewerToolTipSupport.enableFor(m_tableViewer);

        final Table table = m_tableViewer.getTable();
        table.setHeaderVisible(true);
        table.setLinesVisible(false);
        table.setEnabled(false);

        final TableContentProvider contentProvider = new TableContentProvider();
        m_tableViewer.setContentProvider(contentProvider);
        m_tableViewer.setCellModifier(new NotificationCellModifier());
        for (NotificationColumns col : NotificationColumns.values()) {
            // The column is created at the enum's index, and its label provider is chosen per
            // column below.
            final TableViewerColumn viewerColumn = new TableViewerColumn(m_tableViewer, col.m_alignment, col.m_colIdx);
            final TableColumn column = viewerColumn.getColumn();
            viewerColumn.setLabelProvider(getCellLabelProvider(col));
            column.setText(col.m_title);
            column.setResizable(false);
            column.setMoveable(false);
            // Only the email column has a weight, so it takes all spare width while the others
            // keep their minimum bound: 80, 80, 40 and 90 pixels.
            layout.setColumnData(column, new ColumnWeightData(col == NotificationColumns.EMAIL ? 1 : 0, col.m_bound));
        }
        m_tableViewer.setColumnProperties(
            Arrays.stream(NotificationColumns.values()).map(NotificationColumns::name).toArray(String[]::new));
        // The editors are built in enum order, which matches the column properties and indices.
        m_tableViewer.setCellEditors(
            Arrays.stream(NotificationColumns.values()).map(c -> c.getCellEditor(table)).toArray(CellEditor[]::new));
        // inputChanged adopts this list as the content provider's backing list. No placeholder is
        // added here, so the table stays empty until addEntry is called with DUMMY.
        m_tableViewer.setInput(new ArrayList<NotificationEntry>());

        m_tableViewer.addDoubleClickListener(e -> {
            final Object entry = ((IStructuredSelection)e.getSelection()).getFirstElement();
            // Double-clicking the placeholder creates an entry; double-clicks on real rows do
            // nothing here.
            if (entry == NotificationEntry.DUMMY) {
                editEntry(null);
            }
        });
    }

    /**
     * The email column shows text; every other column is drawn as a centred image by an owner-draw
     * provider.
     */
    private static CellLabelProvider getCellLabelProvider(final NotificationColumns col) {
        if (col == NotificationColumns.EMAIL) {
            return new ColumnLabelProvider() {
                @Override
                public String getText(final Object element) {
                    return ((NotificationEntry)element).m_emails;
                }

                @Override
                public String getToolTipText(final Object element) {
                    final String mails = ((NotificationEntry)element).m_emails;
                    // The placeholder's empty text gives no tooltip.
                    return mails.isEmpty() ? null : mails;
                }

                @Override
                public Color getForeground(final Object element) {
                    // The valid flag is set by validate; the placeholder is never drawn in the
                    // error colour.
                    return (element != NotificationEntry.DUMMY) && !((NotificationEntry)element).m_valid ? ERROR_COLOR
                        : null;
                }
            };
        }
        return new OwnerDrawLabelProvider() {
            @Override
            protected void measure(final Event event, final Object element) {
                // no use
            }

            @Override
            protected void paint(final Event event, final Object element) {
                final NotificationEntry entry = (NotificationEntry)element;
                final Image img;
                if (entry == NotificationEntry.DUMMY) {
                    // The placeholder row draws only the plus in the add/remove column and leaves
                    // its other cells blank.
                    if (col != NotificationColumns.ACTION) {
                        return;
                    }
                    img = ADD;
                } else if (col == NotificationColumns.EDIT) {
                    img = EDIT_PEN;
                } else if (col == NotificationColumns.ACTION) {
                    img = DELETE;
                } else if (col == NotificationColumns.SUCCESS) {
                    // A set flag shows the check marker and an unset one the delete marker.
                    img = entry.isOnSuccess() ? CHECKED : UNCHECKED;
                } else {
                    img = entry.isOnFailure() ? CHECKED : UNCHECKED;
                }
                final Table table = ((TableItem)event.item).getParent();
                // Centres the image in the cell. For an 80-pixel column and a 16-pixel image, x is
                // 40 - 8 = 32, which is then added to the cell origin event.x.
                int x = (table.getColumn(event.index).getWidth() / 2) - (img.getBounds().width / 2);
                int y = (((TableItem)event.item).getBounds().height / 2) - (img.getBounds().height / 2);
                // When the image is at least as wide as the cell, the offset is not positive and
                // the image starts at the cell origin; the same applies to height.
                x = x <= 0 ? event.x : x + event.x;
                y = y <= 0 ? event.y : y + event.y;
                event.gc.drawImage(img, x, y);
            }
        };
    }

    /** Reacts on clicks into the cells. */
    private final class NotificationCellModifier implements ICellModifier {

        @Override
        public boolean canModify(final Object element, final String property) {
            // The property string is the enum name set as the column property in the constructor.
            final NotificationColumns col = NotificationColumns.valueOf(property);
            // On the placeholder, only the add/remove cell reacts, and it then opens the dialog
            // for a new entry.
            if (element == NotificationEntry.DUMMY) {
                return col == NotificationColumns.ACTION;
            }
            // old servers always notify on success and on failure
            return (col != NotificationColumns.SUCCESS && col != NotificationColumns.FAILURE)
                || m_notificationUI.isSupportsSendMailAction();
        }

        @Override
        public Object getValue(final Object element, final String property) {
            // Called when a cell is activated. For the edit and add/remove columns it acts at
            // once, opening the dialog or removing the row, and returns null, since their editors
            // hold no value.
            final NotificationEntry entry = (NotificationEntry)element;
            switch (NotificationColumns.valueOf(property)) {
                case EMAIL:
                    return entry.m_emails;
                case SUCCESS:
                    return entry.isOnSuccess();
                case FAILURE:
                    return entry.isOnFailure();
                case EDIT:
                    editEntry(entry);
                    return null;
                case ACTION:
                    if (entry == NotificationEntry.DUMMY) {
                        editEntry(null);
                    } else {
                        // Removing a row revalidates, so the duplicate marks on the remaining rows
                        // are recomputed.
                        getContentProvider().removeEntry(entry);
                        getContentProvider().validate();
                    }
                    return null;
                default:
                    return null;
            }
        }

        @Override
        public void modify(final Object element, final String property, final Object value) {
            // Here the element is the table item rather than the entry, so the entry is taken from
            // the item's data.
            final NotificationEntry entry = (NotificationEntry)((TableItem)element).getData();
            final NotificationColumns col = NotificationColumns.valueOf(property);
            if (col == NotificationColumns.SUCCESS) {
                // The value is the Boolean from the checkbox editor; only the two flag columns
                // change the entry.
                entry.m_onSuccess = (boolean)value;
            } else if (col == NotificationColumns.FAILURE) {
                entry.m_onFailure = (boolean)value;
            }
            // Refreshes just the changed cell. No revalidation is needed, because validate looks
            // at addresses only.
            getContentProvider().update(entry, property);
        }
    }

    /**
     * Opens the dialog to edit the addresses of an entry, or to create a new entry.
     *
     * @param entry the entry to edit, null to create one
     */
    private void editEntry(final NotificationEntry entry) {
        // The dialog gets the addresses of all other entries. For a new entry (null), no entry is
        // filtered out.
        final List<String> existingMails = getContentProvider().getAllEntries().stream().filter(e -> e != entry)
            .flatMap(e -> e.getEmailsAsList().stream()).collect(Collectors.toList());
        final MailEditDialog dlg =
            new MailEditDialog(getTable().getShell(), entry == null ? "" : entry.m_emails, existingMails);
        // Cancelling or entering only blanks changes nothing, so an existing entry keeps its old
        // addresses instead of being emptied.
        if (dlg.open() != Window.OK || dlg.getMails().trim().isEmpty()) {
            return;
        }
        final TableContentProvider prov = getContentProvider();
        if (entry == null) {
            // The placeholder is taken out first, so the new entry, with both flags set, is
            // plainly appended and the placeholder is then re-added last.
            prov.removeEntry(NotificationEntry.DUMMY);
            prov.addEntry(new NotificationEntry(dlg.getMails(), true, true));
            prov.addEntry(NotificationEntry.DUMMY);
        } else {
            entry.m_emails = dlg.getMails();
            prov.update(entry, NotificationColumns.EMAIL.name());
        }
        // Revalidates after either path, so the format and duplicate marks on all rows are
        // refreshed.
        prov.validate();
    }

    /** @return the table */
    public Table getTable() {
        return m_tableViewer.getTable();
    }

    /** @return the content provider holding the entries */
    public TableContentProvider getContentProvider() {
        // The cast holds because the constructor installs a TableContentProvider.
        return (TableContentProvider)m_tableViewer.getContentProvider();
    }

    /** One row: addresses (or a report location) and when to notify them. */
    static final class NotificationEntry {

        /** The placeholder row that adds a new entry, compared by identity. */
        static final NotificationEntry DUMMY = new NotificationEntry("", false, false);

        /**
         * The raw text as typed, split on demand by getEmailsAsList.
         */
        private String m_emails;

        private boolean m_onSuccess;

        private boolean m_onFailure;

        /**
         * Only validate changes this flag, so a new entry counts as valid until the next
         * validation.
         */
        private boolean m_valid = true;

        /**
         * @param emails the comma-separated addresses (or a <tt>file:/</tt> report location)
         * @param onSuccess notify on success
         * @param onFailure notify on failure
         */
        NotificationEntry(final String emails, final boolean onSuccess, final boolean onFailure) {
            m_emails = emails;
            m_onSuccess = onSuccess;
            m_onFailure = onFailure;
        }

        /** @return the single addresses */
        List<String> getEmailsAsList() {
            // Trims first, then splits with the composite's separator pattern and drops empty
            // pieces. An empty string, as in the placeholder, gives an empty list.
            return Arrays.stream(m_emails.trim().split(NotificationComposite.SPLIT_MAILS_REGEX))
                .filter(s -> !s.isEmpty()).collect(Collectors.toList());
        }

        boolean isOnSuccess() {
            return m_onSuccess;
        }

        boolean isOnFailure() {
            return m_onFailure;
        }

        void setValid(final boolean valid) {
            m_valid = valid;
        }
    }

    /** Content provider for the table viewer; the placeholder row is kept last. */
    final class TableContentProvider implements IStructuredContentProvider {

        /**
         * inputChanged replaces this with the viewer's input list, so after setInput the two are
         * the same list.
         */
        private List<NotificationEntry> m_entries = new ArrayList<>();

        @SuppressWarnings("unchecked")
        @Override
        public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
            // A null input keeps the current list.
            if (newInput != null) {
                m_entries = (List<NotificationEntry>)newInput;
            }
        }

        @Override
        public Object[] getElements(final Object inputElement) {
            return m_entries.toArray();
        }

        void addEntry(final NotificationEntry entry) {
            // A second placeholder is never added here, so repeated calls with DUMMY do nothing.
            if (entry == NotificationEntry.DUMMY && m_entries.contains(entry)) {
                return;
            }
            // For example, [A, DUMMY] plus B becomes [A, B, DUMMY]. The list and the viewer are
            // changed in the same order, so row positions match.
            if (entry != NotificationEntry.DUMMY && m_entries.remove(NotificationEntry.DUMMY)) {
                // keep the placeholder last
                m_tableViewer.remove(NotificationEntry.DUMMY);
                m_entries.add(entry);
                m_tableViewer.add(entry);
                m_entries.add(NotificationEntry.DUMMY);
                m_tableViewer.add(NotificationEntry.DUMMY);
                return;
            }
            // When no placeholder is present, or the placeholder itself is added, the entry is
            // simply appended.
            m_entries.add(entry);
            m_tableViewer.add(entry);
        }

        void removeEntry(final NotificationEntry entry) {
            // NotificationEntry does not override equals, so removal matches by identity.
            m_entries.remove(entry);
            m_tableViewer.remove(entry);
        }

        /** Removes all entries but the placeholder. */
        void removeAllEntries() {
            // Uses a copy without the placeholder, so the placeholder stays behind as the only
            // row.
            final List<NotificationEntry> toRemove = getAllEntries();
            m_entries.removeAll(toRemove);
            m_tableViewer.remove(toRemove.toArray());
        }

        /** @return a copy of the entries without the placeholder */
        List<NotificationEntry> getAllEntries() {
            final List<NotificationEntry> all = new ArrayList<>(m_entries);
            // remove(Object) drops the placeholder by identity. Returning a copy means callers can
            // change m_entries while iterating over the result.
            all.remove(NotificationEntry.DUMMY);
            return all;
        }

        void update(final NotificationEntry entry, final String property) {
            // Refreshes only the cell of the given property in that row.
            m_tableViewer.update(entry, new String[]{property});
        }

        /** Checks all entries, marks the invalid ones and reports the errors to the composite. */
        void validate() {
            // Errors are kept in a linked set, so repeated messages are reported once and in row
            // order. The seen set collects lower-cased addresses across all entries, so an address
            // that reappears in another row, even in other case, marks only the later row.
            final Set<String> errors = new LinkedHashSet<>();
            final Set<String> seen = new LinkedHashSet<>();
            for (NotificationEntry entry : getAllEntries()) {
                boolean valid = true;
                for (String mail : entry.getEmailsAsList()) {
                    // A report location is an error when the composite says the server supports
                    // the report action, or when it does not parse as a URL; locations are not
                    // checked for duplicates.
                    if (mail.startsWith(REPORT_PREFIX)) {
                        if (m_notificationUI.isSupportsReportAction() || toURL(mail) == null) {
                            errors.add("Invalid report location: " + mail);
                            valid = false;
                        }
                    } else if (!NotificationComposite.isValidMail(mail)) {
                        errors.add("Invalid email: " + mail);
                        valid = false;
                    } else if (!seen.add(mail.toLowerCase())) {
                        errors.add("Duplicate email: " + mail);
                        valid = false;
                    }
                }
                // Every real entry gets its mark and an address cell refresh, so rows that have
                // become valid lose the error colour.
                entry.setValid(valid);
                update(entry, NotificationColumns.EMAIL.name());
            }
            // With no errors, the composite receives an empty string.
            m_notificationUI.setError(String.join(", ", errors));
        }

        /** @return all mail addresses of all entries (for servers that send no mail actions) */
        Set<String> getNotificationMails() {
            // Report locations are left out. The linked set drops exact repeats and keeps
            // first-seen order, but addresses that differ only in case are both kept.
            return getAllEntries().stream().flatMap(e -> e.getEmailsAsList().stream())
                .filter(m -> !m.startsWith(REPORT_PREFIX)).collect(Collectors.toCollection(LinkedHashSet::new));
        }

        /** @return the report location of the entries (for servers that save no reports themselves), or null */
        URL getReportLocation() {
            // The first parseable location in row order wins; unparseable ones are skipped, and
            // null is returned when none is left.
            return getAllEntries().stream().flatMap(e -> e.getEmailsAsList().stream())
                .filter(m -> m.startsWith(REPORT_PREFIX)).map(NotificationTable::toURL).filter(u -> u != null)
                .findFirst().orElse(null);
        }
    }

    /**
     * Returns null instead of throwing for any text the URL constructor rejects; validate and
     * getReportLocation both treat that null as the invalid case.
     */
    private static URL toURL(final String location) {
        try {
            return new URL(location);
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
