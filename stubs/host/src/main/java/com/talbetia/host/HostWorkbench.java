// The host example: stand-in for the host's workbench (what PlatformUI.getWorkbench() answers); not the host's code.
package com.talbetia.host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.widgets.Shell;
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
 * for modal dialogs, the browser ({@link DesktopUtil#browse(URL)}), shared images (none: the missing image) and
 * restart (closes the window).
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
                    return ImageDescriptor.getMissingImageDescriptor();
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

    private static UnsupportedOperationException unsupported(final Method m) {
        return new UnsupportedOperationException(
            m.getDeclaringClass().getSimpleName() + "." + m.getName() + " is not available in the host example");
    }

    /** A method handler of a proxy. */
    @FunctionalInterface
    private interface Handler {
        Object invoke(Method m, Object[] args) throws Exception;
    }

    private static <T> T proxy(final Class<T> type, final Handler handler) {
        InvocationHandler h = (proxy, m, args) -> {
            if (m.getDeclaringClass() == Object.class) {
                switch (m.getName()) {
                    case "toString":
                        return "host example " + type.getSimpleName();
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return proxy == args[0];
                }
            }
            return handler.invoke(m, args);
        };
        return type.cast(Proxy.newProxyInstance(HostWorkbench.class.getClassLoader(), new Class<?>[]{type}, h));
    }
}
