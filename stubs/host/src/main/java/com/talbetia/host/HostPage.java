// The host example: stand-in for the host workbench's page, site and action bars; not the host's code.
package com.talbetia.host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartConstants;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;
import org.knime.core.node.NodeLogger;

/**
 * The page of the host example's window: it shows view parts in plain shells, gives each a site with a tool bar,
 * passes the selection of every part to the selection listeners (the selection service), tells the part
 * listeners when a view is shown or closed, and opens an editor as a small window naming its input.
 */
final class HostPage {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(HostPage.class);

    private final Shell m_shell;

    private final Map<String, Supplier<ViewPart>> m_viewTypes = new LinkedHashMap<>();

    private final Map<String, String> m_viewNames = new HashMap<>();

    private final Map<String, ViewPart> m_openViews = new LinkedHashMap<>();

    private final Map<IWorkbenchPart, String> m_partIDs = new HashMap<>();

    private final Map<IWorkbenchPart, ISelectionProvider> m_selectionProviders = new HashMap<>();

    private final Map<ISelectionListener, String> m_selectionListeners = new LinkedHashMap<>();

    private final ListenerList<IPartListener2> m_partListeners = new ListenerList<>();

    private final IWorkbenchPage m_page;

    private final IWorkbenchWindow m_window;

    private IWorkbenchPart m_mainPart;

    /**
     * @param shell the host window
     */
    HostPage(final Shell shell) {
        m_shell = shell;
        m_page = proxy(IWorkbenchPage.class, this::page);
        m_window = proxy(IWorkbenchWindow.class, this::window);
    }

    /**
     * Makes a view type known, so that {@code showView(id)} opens it.
     *
     * @param id the view ID
     * @param name the window title
     * @param type creates the view part
     */
    void addViewType(final String id, final String name, final Supplier<ViewPart> type) {
        m_viewTypes.put(id, type);
        m_viewNames.put(id, name);
    }

    /** @return the page */
    IWorkbenchPage getPage() {
        return m_page;
    }

    /**
     * Shows a part in the host window itself (the explorer).
     *
     * @param part the part
     * @param id its ID
     * @param parent the composite the part builds its control into
     * @throws PartInitException if the part refuses its site
     */
    void showMainPart(final ViewPart part, final String id, final Composite parent) throws PartInitException {
        ToolBarManager toolBar = new ToolBarManager(SWT.FLAT);
        part.init(createSite(part, id, m_shell, toolBar));
        part.createPartControl(parent);
        m_mainPart = part;
        firePartEvent(part, "partOpened");
        firePartEvent(part, "partVisible");
    }

    /**
     * Opens a view in its own shell, or brings it to the front if it is open.
     *
     * @param id the view ID
     * @return the view
     * @throws PartInitException if the ID is unknown or the view cannot be created
     */
    IViewPart showView(final String id) throws PartInitException {
        ViewPart open = m_openViews.get(id);
        if (open != null) {
            open.getSite().getShell().setActive();
            return open;
        }
        Supplier<ViewPart> type = m_viewTypes.get(id);
        if (type == null) {
            throw new PartInitException("No view with the ID " + id);
        }
        Shell shell = new Shell(m_shell, SWT.SHELL_TRIM);
        shell.setLayout(new GridLayout(1, false));
        ToolBar toolBar = new ToolBar(shell, SWT.FLAT | SWT.RIGHT);
        toolBar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        ToolBarManager toolBarManager = new ToolBarManager(toolBar);
        Composite body = new Composite(shell, SWT.NONE);
        body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        body.setLayout(new FillLayout());
        ViewPart part;
        try {
            part = type.get();
            part.init(createSite(part, id, shell, toolBarManager));
            part.createPartControl(body);
        } catch (RuntimeException e) {
            shell.dispose();
            throw new PartInitException("The view " + id + " failed: " + e.getMessage(), e);
        }
        for (IContributionItem item : toolBarManager.getItems()) {
            if (item instanceof ActionContributionItem) {
                // the plug-in's icons may be missing: show the actions' names
                ((ActionContributionItem)item).setMode(ActionContributionItem.MODE_FORCE_TEXT);
            }
        }
        toolBarManager.update(true);
        String name = m_viewNames.get(id);
        Runnable title = () -> {
            String description = part.getContentDescription();
            shell.setText(((description == null) || description.isEmpty()) ? name : (name + " - " + description));
        };
        title.run();
        part.addPropertyListener((source, prop) -> {
            if ((prop == IWorkbenchPartConstants.PROP_CONTENT_DESCRIPTION) && !shell.isDisposed()) {
                title.run();
            }
        });
        m_openViews.put(id, part);
        shell.addDisposeListener(e -> {
            firePartEvent(part, "partHidden");
            firePartEvent(part, "partClosed");
            m_openViews.remove(id);
            m_selectionProviders.remove(part);
            m_partIDs.remove(part);
            part.dispose();
        });
        shell.setBounds(m_shell.getBounds().x + m_shell.getBounds().width + 10,
            m_shell.getBounds().y + (m_openViews.size() - 1) * 420, 700, 400);
        shell.open();
        // Only opened and visible events are fired here; Eclipse's showView also activates the
        // view and fires partActivated.
        firePartEvent(part, "partOpened");
        firePartEvent(part, "partVisible");
        return part;
    }

    private IViewSite createSite(final IViewPart part, final String id, final Shell shell,
        final IToolBarManager toolBar) {
        m_partIDs.put(part, id);
        MenuManager menu = new MenuManager();
        Map<String, IAction> handlers = new HashMap<>();
        IActionBars bars = proxy(IActionBars.class, (m, args) -> {
            switch (m.getName()) {
                case "getToolBarManager":
                    return toolBar;
                case "getMenuManager":
                    return menu;
                case "updateActionBars":
                    // In this stub updateActionBars refreshes only the tool bar; in Eclipse it
                    // also updates the view's menu and status line.
                    toolBar.update(true);
                    return null;
                case "setGlobalActionHandler":
                    handlers.put((String)args[0], (IAction)args[1]);
                    return null;
                case "getGlobalActionHandler":
                    return handlers.get(args[0]);
                case "clearGlobalActionHandlers":
                    handlers.clear();
                    return null;
                default:
                    throw unsupported(m);
            }
        });
        return proxy(IViewSite.class, (m, args) -> {
            switch (m.getName()) {
                case "getPart":
                    return part;
                case "getPage":
                    return m_page;
                case "getWorkbenchWindow":
                    return m_window;
                case "getShell":
                    return shell;
                case "getActionBars":
                    return bars;
                case "getId":
                case "getRegisteredName":
                    return id;
                // Secondary ID, plug-in ID, services and adapters are always null in this stub,
                // whereas an Eclipse view site returns its registered services, such as the
                // handler service, from getService.
                case "getSecondaryId":
                case "getPluginId":
                case "getService":
                case "getAdapter":
                    return null;
                case "hasService":
                    return false;
                case "setSelectionProvider":
                    setSelectionProvider(part, (ISelectionProvider)args[0]);
                    return null;
                case "getSelectionProvider":
                    return m_selectionProviders.get(part);
                case "registerContextMenu":
                    // no other plug-in contributes to the menus of the host example
                    return null;
                default:
                    throw unsupported(m);
            }
        });
    }

    private void setSelectionProvider(final IWorkbenchPart part, final ISelectionProvider provider) {
        m_selectionProviders.put(part, provider);
        if (provider != null) {
            provider.addSelectionChangedListener(e -> fireSelection(part, e.getSelection()));
        }
    }

    private void fireSelection(final IWorkbenchPart part, final ISelection selection) {
        String partID = m_partIDs.get(part);
        // Every part's selection changes reach the unfiltered listeners here, while Eclipse's
        // selection service passes them only the active part's selection.
        for (Map.Entry<ISelectionListener, String> e : new ArrayList<>(m_selectionListeners.entrySet())) {
            if ((e.getValue() == null) || e.getValue().equals(partID)) {
                try {
                    e.getKey().selectionChanged(part, selection);
                } catch (RuntimeException ex) {
                    LOGGER.error("A selection listener failed: " + ex.getMessage(), ex);
                }
            }
        }
    }

    private void firePartEvent(final IWorkbenchPart part, final String event) {
        String id = m_partIDs.get(part);
        IWorkbenchPartReference ref = proxy(IViewReference.class, (m, args) -> {
            switch (m.getName()) {
                case "getPart":
                case "getView":
                    return part;
                case "getId":
                    return id;
                case "getPage":
                    return m_page;
                case "getSecondaryId":
                    return null;
                default:
                    throw unsupported(m);
            }
        });
        for (IPartListener2 l : m_partListeners) {
            try {
                IPartListener2.class.getMethod(event, IWorkbenchPartReference.class).invoke(l, ref);
            } catch (ReflectiveOperationException | RuntimeException e) {
                LOGGER.error("A part listener failed on " + event + ": " + e.getMessage(), e);
            }
        }
    }

    private ISelection getSelection(final String partID) {
        for (Map.Entry<IWorkbenchPart, ISelectionProvider> e : m_selectionProviders.entrySet()) {
            if ((partID == null) ? (e.getKey() == m_mainPart) : partID.equals(m_partIDs.get(e.getKey()))) {
                return e.getValue().getSelection();
            }
        }
        return (partID == null) ? StructuredSelection.EMPTY : null;
    }

    private Object page(final Method m, final Object[] args) throws PartInitException {
        int n = (args == null) ? 0 : args.length;
        switch (m.getName()) {
            case "addSelectionListener":
            // In this stub, post-selection listeners are kept with the plain ones and called at
            // once on every change; Eclipse calls them only after the selection has settled, with
            // a delay for keyboard changes.
            case "addPostSelectionListener":
                m_selectionListeners.put((ISelectionListener)args[n - 1], (n == 2) ? (String)args[0] : null);
                return null;
            case "removeSelectionListener":
            case "removePostSelectionListener":
                m_selectionListeners.remove(args[n - 1]);
                return null;
            case "getSelection":
                return getSelection((n == 1) ? (String)args[0] : null);
            case "addPartListener":
                // Only an IPartListener2 is recorded; an older IPartListener is dropped without
                // notice here, whereas Eclipse notifies both kinds.
                if (args[0] instanceof IPartListener2) {
                    m_partListeners.add((IPartListener2)args[0]);
                }
                return null;
            case "removePartListener":
                if (args[0] instanceof IPartListener2) {
                    m_partListeners.remove((IPartListener2)args[0]);
                }
                return null;
            case "getActivePart":
                // The explorer stays the active part even while another view's shell has focus; in
                // Eclipse the active part follows activation.
                return m_mainPart;
            case "showView":
                return showView((String)args[0]);
            case "findView":
                return m_openViews.get(args[0]);
            case "getViewReferences":
                return viewReferences();
            case "getWorkbenchWindow":
                return m_window;
            case "openEditor":
                // The editor ID only goes to the log, and null is returned here, where Eclipse
                // returns the opened IEditorPart.
                openEditor((IEditorInput)args[0], (String)args[1]);
                return null;
            default:
                throw unsupported(m);
        }
    }

    /** Shows what an editor would edit in a small window of its own: the input's name, address and content. */
    private void openEditor(final IEditorInput input, final String editorID) {
        LOGGER.info("Opening " + input.getToolTipText() + " in the editor " + editorID);
        Shell shell = new Shell(m_shell, SWT.SHELL_TRIM);
        shell.setText("Editor - " + input.getName());
        shell.setLayout(new FillLayout());
        new Label(shell, SWT.WRAP).setText(input.getToolTipText() + "\n" + input.getAdapter(Object.class));
        shell.setSize(500, 120);
        shell.open();
    }

    private IViewReference[] viewReferences() {
        List<IViewReference> refs = new ArrayList<>();
        List<IWorkbenchPart> parts = new ArrayList<>(m_openViews.values());
        if (m_mainPart != null) {
            parts.add(0, m_mainPart);
        }
        for (IWorkbenchPart part : parts) {
            refs.add(proxy(IViewReference.class, (m, args) -> {
                switch (m.getName()) {
                    case "getPart":
                    case "getView":
                        return part;
                    case "getId":
                        return m_partIDs.get(part);
                    case "getSecondaryId":
                        return null;
                    default:
                        throw unsupported(m);
                }
            }));
        }
        return refs.toArray(new IViewReference[0]);
    }

    private Object window(final Method m, final Object[] args) {
        switch (m.getName()) {
            case "getShell":
                return m_shell;
            case "getActivePage":
            case "getSelectionService":
            case "getPartService":
                return m_page;
            case "getPages":
                return new IWorkbenchPage[]{m_page};
            default:
                throw unsupported(m);
        }
    }

    static UnsupportedOperationException unsupported(final Method m) {
        return new UnsupportedOperationException(
            m.getDeclaringClass().getSimpleName() + "." + m.getName() + " is not available in the host example");
    }

    /** A method handler of a proxy. */
    @FunctionalInterface
    interface Handler {
        Object invoke(Method m, Object[] args) throws Exception;
    }

    static <T> T proxy(final Class<T> type, final Handler handler) {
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
        return type.cast(Proxy.newProxyInstance(HostPage.class.getClassLoader(), new Class<?>[]{type}, h));
    }
}
