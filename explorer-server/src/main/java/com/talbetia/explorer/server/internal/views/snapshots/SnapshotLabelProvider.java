/*
 * Turns rows of the snapshot view into table cells. Snapshot elements fill three columns, showing
 * date, creator and comment, while plain explorer file stores, such as the workflows listed under
 * a group, show only their name and a type icon in the first column. An empty comment is shown as
 * placeholder text and, through getFont, in italics. The listener methods do nothing and
 * isLabelProperty always returns false, so this provider never asks the viewer to relabel after a
 * property change.
 */
package com.talbetia.explorer.server.internal.views.snapshots;

import com.talbetia.explorer.server.internal.views.snapshots.SnapshotContentProvider.SnapshotContentElement;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.knime.core.node.KNIMEConstants;
import org.knime.workbench.core.util.ImageRepository;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileInfo;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;

/**
 * Label provider for the snapshot view showing. Handles both, snapshots and potentially other elements which are not
 * themselves snapshots but could show below a snapshot element (e.g. workflows in a workflow group).
 *
 */
class SnapshotLabelProvider implements ITableLabelProvider, ITableFontProvider {

    /**
     * This one formatter is shared by every getColumnText call of this provider; SimpleDateFormat
     * is not thread-safe, so calls must come from one thread at a time.
     */
    private final DateFormat m_dateFormatter;

    SnapshotLabelProvider() {
        // The pattern gives the abbreviated weekday in the default locale, then year-month-day,
        // then 24-hour time followed by a literal 'h'.
        m_dateFormatter = new SimpleDateFormat("EEE yyyy-MM-dd, HH:mm:ss'h'");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addListener(final ILabelProviderListener listener) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLabelProperty(final Object element, final String property) {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeListener(final ILabelProviderListener listener) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getColumnText(final Object element, final int columnIndex) {

        if(element instanceof SnapshotContentElement) {
            final SnapshotContentElement snapshotElement = (SnapshotContentElement)element;
            switch (columnIndex) {
                case 0:
                        return m_dateFormatter.format(snapshotElement.getDate());
                case 1:
                    return snapshotElement.getCreator();
                case 2:
                    // The comment must be non-null because isEmpty is called on it; an empty
                    // comment shows the placeholder here and the italic font from getFont.
                    final String comment = snapshotElement.getComment();
                    if(comment.isEmpty()) {
                        return "no comment provided";
                    }
                    // On a mac OS variant, newlines are replaced by spaces so that a multi-line
                    // comment stays on one row; for example "a\nb" becomes "a b". Only "\n" is
                    // replaced, and other systems get the text unchanged.
                    if(KNIMEConstants.getOSVariant().toLowerCase().contains("mac")) {
                        return comment.replaceAll("\n", " ");
                    }
                    return comment;
                default:
                    // there shouldn't be other columns. Warn if we missed something in case we add columns in the future.
                    throw new IllegalArgumentException("Unhandled columns index " + columnIndex);
            }
        } else if(element instanceof AbstractExplorerFileStore) {
            // File-store rows carry only their name, in column 0; their other columns stay blank.
            if(columnIndex == 0) {
                return ((AbstractExplorerFileStore)element).getName();
            }
            return "";
        }

        return "";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Image getColumnImage(final Object element, final int columnIndex) {
        // Icons appear only in the first column.
        if (columnIndex != 0) {
            return null;
        }

        if(element instanceof SnapshotContentElement) {
            return ImageRepository.getIconImage(ImageRepository.SharedImages.ServerSnapshot);
        } else if(element instanceof AbstractExplorerFileStore) {
            final AbstractExplorerFileInfo info = ((AbstractExplorerFileStore)element).fetchInfo();
            // A file gets the File icon, a metanode or template gets MetaNodeTemplate, and
            // anything else, workflows included, gets the Workflow icon.
            if(info.isFile()) {
                return ImageRepository.getIconImage(ImageRepository.SharedImages.File);
            } else if(info.isMetaNode() || info.isWorkflowTemplate()) {
                return ImageRepository.getIconImage(ImageRepository.SharedImages.MetaNodeTemplate);
            }
            return ImageRepository.getIconImage(ImageRepository.SharedImages.Workflow);
        }

        return null;
    }

    @Override
    public Font getFont(final Object element, final int columnIndex) {
        // Italics apply only to the comment column of snapshot elements; returning null keeps the
        // viewer's default font.
        if(columnIndex != 2 || !(element instanceof SnapshotContentElement)) return null;

        final SnapshotContentElement snapshotElement = (SnapshotContentElement)element;

        final String comment = snapshotElement.getComment();

        if(comment.isEmpty()) {
            // The italic font comes from the JFace font registry, so this provider does not create
            // it and must not dispose of it.
            return JFaceResources.getFontRegistry().getItalic("");
        }

        return null;
    }

}
