/*
 * Supplies the text, icons and fonts for a table whose rows are either explorer file stores or
 * pairs of a file store and its snapshot info. File-store rows show only a name and a kind icon in
 * the first column. Snapshot rows show date, creator and comment in columns 0 to 2. An empty
 * comment is shown as a placeholder text, which getColumnText and getFont both detect so the cell
 * also appears in italics. The listener and dispose methods do nothing.
 */
package com.talbetia.explorer.server.views.snapshots;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.knime.core.util.Pair;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.core.util.ImageRepository.SharedImages;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileInfo;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;

import com.talbetia.enterprise.client.filesystem.KnimeRemoteSnapshotInfo;

@SuppressWarnings({"javadoc", "unchecked"})
class SnapshotLabelProvider implements ITableLabelProvider, ITableFontProvider {

    // Renders an abbreviated weekday, the date as year-month-day, the 24-hour time with seconds,
    // and a literal "h" suffix.
    private final DateFormat m_dateFormatter = new SimpleDateFormat("EEE yyyy-MM-dd, HH:mm:ss'h'");

    /** {@inheritDoc} */
    @Override
    public void removeListener(final ILabelProviderListener arg0) {
    }

    /** {@inheritDoc} */
    @Override
    public boolean isLabelProperty(final Object element, final String property) {
        // Returning false tells the viewer that no property change alters a label, so
        // property-based updates never trigger relabelling.
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public void dispose() {
    }

    /** {@inheritDoc} */
    @Override
    public void addListener(final ILabelProviderListener listener) {
    }

    /** {@inheritDoc} */
    @Override
    public String getColumnText(final Object element, final int columnIndex) {
        // Pairs carry the file store first and its snapshot info second; only the second part is
        // read for text.
        if (element instanceof Pair) {
            Pair<AbstractExplorerFileStore, KnimeRemoteSnapshotInfo> p =
                (Pair<AbstractExplorerFileStore, KnimeRemoteSnapshotInfo>) element;
            switch (columnIndex) {
                case 0: // snapshot date
                    return m_dateFormatter.format(p.getSecond().getDate());
                case 1: // creator
                    return p.getSecond().getCreator();
                case 2: // comment
                    String comment = p.getSecond().getComment();
                    // The placeholder text here and the italic font in getFont rely on the same
                    // empty check, so both must change together.
                    if (comment.isEmpty()) {
                        return "no comment provided";
                    }
                    return comment;
                default:
                    // Snapshot rows define exactly three columns; any other index is rejected
                    // rather than shown blank.
                    throw new IllegalArgumentException("Unhandled columns index " + columnIndex);
            }
        } else if (element instanceof AbstractExplorerFileStore) {
            // File-store rows fill only the first column with their name.
            if (columnIndex == 0 ) {
                return ((AbstractExplorerFileStore)element).getName();
            } else {
                return "";
            }
        } else {
            // Element types other than pairs and file stores get blank text instead of an error.
            return "";
        }
    }

    /** {@inheritDoc} */
    @Override
    public Image getColumnImage(final Object element, final int columnIndex) {
        // Icons are shown only in the first column, for every row type.
        if (columnIndex != 0) {
            return null;
        }
        if (element instanceof Pair) {
            return ImageRepository.getImage(SharedImages.ServerSnapshot);
        } else if (element instanceof AbstractExplorerFileStore) {
            // The checks run in order: a file takes precedence, metanodes and templates come next,
            // and anything else falls back to the workflow icon.
            AbstractExplorerFileInfo info = ((AbstractExplorerFileStore) element).fetchInfo();
            if (info.isFile()) {
                return ImageRepository.getImage(SharedImages.File);
            } else if (info.isMetaNode() || info.isWorkflowTemplate()) {
                return ImageRepository.getImage(SharedImages.MetaNodeTemplate);
            }
            return ImageRepository.getImage(SharedImages.Workflow);
        } else {
            return null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public Font getFont(final Object element, final int columnIndex) {
        // Only the comment column of snapshot rows gets a special font; returning null keeps the
        // viewer's default font.
        if (columnIndex == 2 && (element instanceof Pair)) {
            Pair<AbstractExplorerFileStore, KnimeRemoteSnapshotInfo> p =
                (Pair<AbstractExplorerFileStore, KnimeRemoteSnapshotInfo>) element;
            String comment = p.getSecond().getComment();
            if (comment.isEmpty()) {
                // The font comes from the shared JFace registry, so this class does not dispose
                // it.
                return JFaceResources.getFontRegistry().getItalic("");
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

}
