// Stand-in for the host workbench; not the host's code.
package org.knime.workbench.core.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.EnumMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Display;

/**
 * The workbench's shared images. Every image here is blank (16x16, transparent); each is made once and kept, the
 * callers do not dispose them.
 */
public final class ImageRepository {

    /** Overlays on icons (ignored: the icons are blank). */
    public enum ImgDecorator {
        /** the item has messages */
        Message,
        /** the item is outdated */
        Outdated
    }

    /** The shared images. */
    public enum SharedImages {
        AddPlus,
        AnnotationEditModeHover,
        Busy,
        CancelExecution,
        CopyURLIcon,
        Delete,
        EMPTY_ICON,
        Error,
        Execute,
        File,
        File2,
        Folder,
        History,
        HubSpacePrivate,
        HubSpacePublic,
        HubSpacePublicBig,
        InfoBalloon,
        Info_Outline,
        KNIME,
        Lock,
        MetaNodeTemplate,
        Ok,
        RecycleBin,
        Refresh,
        ResetWorkflow,
        ServerDialogEditMetaInfo,
        ServerDialogGroupPermissions,
        ServerDialogPermissions,
        ServerDownload,
        ServerEditMetaInfo,
        ServerJob,
        ServerJobConfigured,
        ServerJobExecuted,
        ServerJobExecuting,
        ServerJobIdle,
        ServerJobUnknown,
        ServerOpenInWebPortal,
        ServerPermissions,
        ServerReplaceHead,
        ServerScheduledJob,
        ServerScheduledPeriodicJob,
        ServerShowAPI,
        ServerShowNodeMsg,
        ServerShowScheduleInfo,
        ServerSnapshot,
        ServerSpaceIcon,
        ServerSpaceServerLogo,
        SystemFlow,
        SystemFolder,
        Warning,
        Workflow,
        WorkflowConfiguration,
        WorkflowGroup,
        WorkflowHub,
        WorkflowHubYellow;

        /** @return the address of the image file (a blank PNG) */
        public URL getUrl() {
            return blankPngUrl();
        }
    }

    private static final int SIZE = 16;

    private static final Map<SharedImages, ImageDescriptor> DESCRIPTORS = new EnumMap<>(SharedImages.class);

    private static final Map<SharedImages, Image> IMAGES = new EnumMap<>(SharedImages.class);

    private static URL blankPng;

    private ImageRepository() {
    }

    private static synchronized URL blankPngUrl() {
        if (blankPng == null) {
            try {
                final File f = File.createTempFile("blank", ".png");
                f.deleteOnExit();
                ImageIO.write(new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB), "png", f);
                blankPng = f.toURI().toURL();
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return blankPng;
    }

    /**
     * @param img the image
     * @return its descriptor
     */
    public static synchronized ImageDescriptor getImageDescriptor(final SharedImages img) {
        return DESCRIPTORS.computeIfAbsent(img, i -> {
            final ImageData data = new ImageData(SIZE, SIZE, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
            data.alphaData = new byte[SIZE * SIZE];
            return ImageDescriptor.createFromImageDataProvider(zoom -> zoom == 100 ? data : null);
        });
    }

    /**
     * @param img the image
     * @return its descriptor as icon
     */
    public static ImageDescriptor getIconDescriptor(final SharedImages img) {
        return getImageDescriptor(img);
    }

    /**
     * @param img the image
     * @return the image, made on the UI thread the first time
     */
    public static Image getImage(final SharedImages img) {
        final Display current = Display.getCurrent();
        if (current == null) {
            // images are made only on the UI thread; no lock is held while waiting for it
            final Image[] made = new Image[1];
            Display.getDefault().syncExec(() -> made[0] = getImage(img));
            return made[0];
        }
        final ImageDescriptor desc = getImageDescriptor(img);
        synchronized (IMAGES) {
            return IMAGES.computeIfAbsent(img, i -> desc.createImage(current));
        }
    }

    /**
     * @param img the image
     * @param decorators overlays (ignored)
     * @return the image as icon
     */
    public static Image getIconImage(final SharedImages img, final ImgDecorator... decorators) {
        return getImage(img);
    }
}
