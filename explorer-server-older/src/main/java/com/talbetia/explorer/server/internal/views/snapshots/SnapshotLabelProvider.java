/*
 * Supplies the text, icon and font for each cell of the three-column snapshot tree: snapshot rows
 * show date, creator and comment, while file-store rows show only their name and a type icon in
 * the first column. getColumnText, getColumnImage and getFont each branch on the element's runtime
 * type and the column index. An empty snapshot comment is replaced by placeholder text and drawn
 * in italics, so the text and font methods must test the same condition. The listener and dispose
 * methods are empty, so the provider never fires label change events.
 */
package com.talbetia.explorer.server.internal.views.snapshots;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileInfo;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;

import com.talbetia.explorer.server.internal.views.snapshots.SnapshotContentProvider.SnapshotContentElement;

class SnapshotLabelProvider implements ITableLabelProvider, ITableFontProvider {

    /**
     * Shared by every getColumnText call; SimpleDateFormat is not thread-safe, so this relies on
     * labels being requested from a single thread. The pattern gives the abbreviated weekday, the
     * date in year-month-day order and the 24-hour time, followed by a literal "h".
     */
    private final DateFormat m_dateFormatter = new SimpleDateFormat(
            "EEE yyyy-MM-dd, HH:mm:ss'h'");

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeListener(final ILabelProviderListener listener) {
        // do nothing here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLabelProperty(final Object element, final String property) {
        // Returning false means property updates never relabel an element, so changed snapshot
        // data only shows after a viewer refresh.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        // do nothing here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addListener(final ILabelProviderListener listener) {
        // do nothing here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getColumnText(final Object element, final int columnIndex) {
        if (element instanceof SnapshotContentElement) {
            final SnapshotContentElement snapshotElement = ((SnapshotContentElement)element);

            // Indexes 0 to 2 follow the order in which SnapshotView.createTableColumns adds the
            // date, creator and comment columns; any other index throws.
            switch (columnIndex) {
                case 0:
                    return m_dateFormatter.format(snapshotElement.getSnapshotInfo().getDate());
                case 1:
                    return snapshotElement.getSnapshotInfo().getCreator();
                case 2:
                    final String comment = snapshotElement.getSnapshotInfo().getComment();
                    // getFont checks this same empty-comment case to render the placeholder in
                    // italics.
                    if (comment.isEmpty()) {
                        return "no comment provided";
                    }
                    return comment;
                default:
                    throw new IllegalArgumentException("Unhandled columns index "
                        + columnIndex);
            }
        } else if (element instanceof AbstractExplorerFileStore) {
            // File-store rows have a name only; their creator and comment cells stay blank.
            if (columnIndex == 0) {
                return ((AbstractExplorerFileStore)element).getName();
            } else {
                return "";
            }
        }

        // Elements of any other type get an empty label in every column.
        return "";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Image getColumnImage(final Object element, final int columnIndex) {

        if (columnIndex == 0) {
            if (element instanceof SnapshotContentElement) {
                return ImageRepository.getIconImage(
                    ImageRepository.SharedImages.ServerSnapshot);
            } else if (element instanceof AbstractExplorerFileStore) {
                final AbstractExplorerFileStore efs = (AbstractExplorerFileStore)element;
                final AbstractExplorerFileInfo fetchInfo = efs.fetchInfo();

                // Files are tested first, then metanodes or templates; anything else, such as a
                // workflow or a group, falls through to the workflow icon.
                if (fetchInfo.isFile()) {
                    return ImageRepository.getIconImage(
                        ImageRepository.SharedImages.File);
                } else if (fetchInfo.isMetaNode() || fetchInfo.isWorkflowTemplate()) {
                    return ImageRepository.getIconImage(
                        ImageRepository.SharedImages.MetaNodeTemplate);
                } else {
                    return ImageRepository.getIconImage(
                        ImageRepository.SharedImages.Workflow);
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Font getFont(final Object element, final int columnIndex) {
        // Returning null keeps the viewer's default font, so only empty-comment cells differ.
        if (columnIndex == 2 && (element instanceof SnapshotContentElement)) {
            final SnapshotContentElement snapshotElement = ((SnapshotContentElement)element);
            final String comment = snapshotElement.getSnapshotInfo().getComment();
            if (comment.isEmpty()) {
                // The font comes from the shared JFace font registry, which owns it, so it is not
                // disposed here.
                return JFaceResources.getFontRegistry().getItalic("");
            }
        }
        return null;
    }
}
