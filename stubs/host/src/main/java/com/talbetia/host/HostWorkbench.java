// The host example: stand-in for the host's workbench (what PlatformUI.getWorkbench() answers); not the host's code.
package com.talbetia.host;

import static com.talbetia.host.HostPage.proxy;
import static com.talbetia.host.HostPage.unsupported;

import java.net.URL;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.progress.IProgressService;
import org.knime.core.node.NodeLogger;
import org.knime.core.util.DesktopUtil;

/**
 * The workbench of the host example, as far as the plug-in asks for it: the progress service (the runnable runs in
 * a thread behind a progress dialog while the event loop runs), the window and page of {@link HostPage}, the shell
 * for modal dialogs, the browser ({@link DesktopUtil#browse(URL)}), shared images (none: the missing image), the
 * editor registry (one editor for every file: the page's editor window) and restart (closes the window).
 */
final class HostWorkbench {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(HostWorkbench.class);

    private final Shell m_shell;

    private final HostPage m_page;

    /**
     * @param shell the host window
     * @param page its page
     */
    HostWorkbench(final Shell shell, final HostPage page) {
        m_shell = shell;
        m_page = page;
    }

    /** @return the workbench */
    IWorkbench create() {
        IProgressService progress = proxy(IProgressService.class, (m, args) -> {
            switch (m.getName()) {
                case "busyCursorWhile":
                    // in a thread behind a progress dialog, while the event loop runs
                    new ProgressMonitorDialog(modalShell()).run(true, true, (IRunnableWithProgress)args[0]);
                    return null;
                default:
                    throw unsupported(m);
            }
        });
        IWebBrowser browser = proxy(IWebBrowser.class, (m, args) -> {
            switch (m.getName()) {
                case "openURL":
                    DesktopUtil.browse((URL)args[0]);
                    return null;
                default:
                    throw unsupported(m);
            }
        });
        IWorkbenchBrowserSupport browsers = proxy(IWorkbenchBrowserSupport.class, (m, args) -> {
            switch (m.getName()) {
                case "getExternalBrowser":
                    return browser;
                default:
                    throw unsupported(m);
            }
        });
        ISharedImages images = proxy(ISharedImages.class, (m, args) -> {
            switch (m.getName()) {
                case "getImageDescriptor":
                    // Every symbolic name gives the missing image in this stub, unlike the Eclipse
                    // workbench, which gives the image the name stands for.
                    return ImageDescriptor.getMissingImageDescriptor();
                default:
                    throw unsupported(m);
            }
        });
        IEditorDescriptor editor = proxy(IEditorDescriptor.class, (m, args) -> {
            switch (m.getName()) {
                case "getId":
                    return "host.editor";
                default:
                    throw unsupported(m);
            }
        });
        IEditorRegistry editors = proxy(IEditorRegistry.class, (m, args) -> {
            switch (m.getName()) {
                case "getDefaultEditor":
                    // one editor for every file: the page's window that names what it was asked to open
                    return editor;
                default:
                    throw unsupported(m);
            }
        });
        IShellProvider modalShell = this::modalShell;
        return proxy(IWorkbench.class, (m, args) -> {
            switch (m.getName()) {
                case "getProgressService":
                    return progress;
                case "getActiveWorkbenchWindow":
                    return m_shell.isDisposed() ? null : m_page.getPage().getWorkbenchWindow();
                case "getModalDialogShellProvider":
                    return modalShell;
                case "getBrowserSupport":
                    return browsers;
                case "getSharedImages":
                    return images;
                case "getEditorRegistry":
                    return editors;
                // Restart only closes the host window after the current event and answers true,
                // while the Eclipse workbench shuts down and starts again.
                case "restart":
                    LOGGER.info("The workbench restarts: closing the host example (start it again)");
                    m_shell.getDisplay().asyncExec(() -> {
                        if (!m_shell.isDisposed()) {
                            m_shell.close();
                        }
                    });
                    return true;
                default:
                    throw unsupported(m);
            }
        });
    }

    private Shell modalShell() {
        Shell active = m_shell.getDisplay().getActiveShell();
        return ((active != null) && !active.isDisposed()) ? active : m_shell;
    }
}
