// Stand-in for the host workbench's OSGi framework; not the host's code.
package org.knime.workbench.osgi;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.core.internal.preferences.Activator;
import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.content.IContentTypeManager;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.osgi.service.environment.EnvironmentInfo;
import org.eclipse.ui.IWorkbench;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * The service registry and data locations of the host's framework, as far as a host outside a framework needs them:
 * {@link #start(Path, Path)} registers the instance and configuration areas and starts the preference service, so
 * that the instance scope keeps the plug-ins' preferences in the instance area; {@link #contextFor(Bundle)} gives an
 * activator its context. No bundle or framework events are sent.
 */
public final class HostFramework {

    /** A registered service. */
    private static final class Service {
        private final long m_id;

        private final String[] m_classes;

        private final Object m_object;

        private final Bundle m_bundle;

        private final Hashtable<String, Object> m_props = new Hashtable<>();

        private ServiceReference<?> m_ref;

        private ServiceRegistration<?> m_registration;

        Service(final String[] classes, final Object object, final Bundle bundle) {
            m_id = NEXT_ID.getAndIncrement();
            m_classes = classes;
            m_object = object;
            m_bundle = bundle;
        }

        void setProperties(final Dictionary<String, ?> props) {
            m_props.clear();
            if (props != null) {
                for (Enumeration<String> keys = props.keys(); keys.hasMoreElements();) {
                    String k = keys.nextElement();
                    m_props.put(k, props.get(k));
                }
            }
            m_props.put(Constants.OBJECTCLASS, m_classes);
            m_props.put(Constants.SERVICE_ID, m_id);
        }

        int ranking() {
            Object r = m_props.get(Constants.SERVICE_RANKING);
            return (r instanceof Integer) ? (Integer)r : 0;
        }
    }

    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    private static final List<Service> SERVICES = new CopyOnWriteArrayList<>();

    private static final Map<ServiceListener, Filter[]> SERVICE_LISTENERS = new ConcurrentHashMap<>();

    private static boolean s_started;

    private static Bundle s_framework;

    private static volatile IWorkbench s_workbench;

    private HostFramework() {
    }

    /**
     * Registers the instance and configuration areas (creating the folders) and starts the preference service.
     * Does nothing if it was started before.
     *
     * @param instanceArea the workspace folder
     * @param configurationArea the configuration folder
     * @throws Exception if the preference service does not start
     */
    public static synchronized void start(final Path instanceArea, final Path configurationArea) throws Exception {
        if (s_started) {
            return;
        }
        s_framework = PluginBundles.createBundle("org.eclipse.osgi", FrameworkUtil.class);
        registerLocation(s_framework, Location.INSTANCE_AREA_TYPE, instanceArea);
        registerLocation(s_framework, Location.CONFIGURATION_AREA_TYPE, configurationArea);
        registerEnvironment(s_framework);
        // the host knows no content types: editors are found by file name alone
        register(s_framework, new String[]{IContentTypeManager.class.getName()},
            Proxy.newProxyInstance(IContentTypeManager.class.getClassLoader(),
                new Class<?>[]{IContentTypeManager.class}, (proxy, m, args) -> "findContentTypeFor".equals(m.getName())
                    ? null : objectMethod(proxy, m, args, "content types")), null);
        // the host's extension registry: no plug-in contributes extensions
        IExtensionRegistry registry = RegistryFactory.createRegistry(null, new Object(), null);
        RegistryFactory.setDefaultRegistryProvider(() -> registry);
        Bundle common = PluginBundles.createBundle("org.eclipse.equinox.common",
            org.eclipse.core.internal.runtime.Activator.class);
        new org.eclipse.core.internal.runtime.Activator().start(contextFor(common));
        Bundle prefs = PluginBundles.createBundle(Activator.PI_PREFERENCES, Activator.class);
        new Activator().start(contextFor(prefs));
        // the platform's part of the runtime plug-in (its services and trackers); no applications are run
        InternalPlatform.getDefault()
            .start(contextFor(PluginBundles.createBundle("org.eclipse.core.runtime", InternalPlatform.class)));
        s_started = true;
    }

    /**
     * Installs the host's workbench, which {@code PlatformUI.getWorkbench()} then answers.
     *
     * @param workbench the workbench, null when it is closed
     */
    public static void setWorkbench(final IWorkbench workbench) {
        s_workbench = workbench;
    }

    /** @return the workbench the host installed, null if none */
    public static IWorkbench getWorkbench() {
        return s_workbench;
    }

    private static void registerLocation(final Bundle owner, final String type, final Path folder) throws Exception {
        Files.createDirectories(folder);
        URL url = folder.toUri().toURL();
        Object location = Proxy.newProxyInstance(Location.class.getClassLoader(), new Class<?>[]{Location.class},
            (proxy, m, args) -> {
                switch (m.getName()) {
                    case "getURL":
                        return url;
                    case "getDataArea":
                        return new URL(url, (String)args[0]);
                    case "isSet":
                    case "lock":
                        return true;
                    case "isReadOnly":
                    case "allowsDefault":
                    case "isLocked":
                        return false;
                    case "getDefault":
                    case "getParentLocation":
                    case "release":
                        return null;
                    default:
                        return objectMethod(proxy, m, args, type + " " + url);
                }
            });
        Hashtable<String, Object> props = new Hashtable<>();
        props.put(Location.SERVICE_PROPERTY_TYPE, type);
        props.put(Location.SERVICE_PROPERTY_URL, url.toString());
        register(owner, new String[]{Location.class.getName()}, location, props);
    }

    /** The environment: no command line arguments, the platform of the running Java. */
    private static void registerEnvironment(final Bundle owner) {
        String os = System.getProperty("os.name").toLowerCase().startsWith("win") ? "win32"
            : (System.getProperty("os.name").toLowerCase().startsWith("mac") ? "macosx" : "linux");
        String arch = "amd64".equals(System.getProperty("os.arch")) ? "x86_64" : System.getProperty("os.arch");
        Object env = Proxy.newProxyInstance(EnvironmentInfo.class.getClassLoader(),
            new Class<?>[]{EnvironmentInfo.class}, (proxy, m, args) -> {
                switch (m.getName()) {
                    case "getCommandLineArgs":
                    case "getFrameworkArgs":
                    case "getNonFrameworkArgs":
                        return new String[0];
                    case "getOS":
                        return os;
                    case "getWS":
                        return "win32".equals(os) ? "win32" : ("macosx".equals(os) ? "cocoa" : "gtk");
                    case "getOSArch":
                        return arch;
                    case "getNL":
                        return Locale.getDefault().toString();
                    case "inDebugMode":
                    case "inDevelopmentMode":
                        return false;
                    case "getProperty":
                        return System.getProperty((String)args[0]);
                    case "setProperty":
                        return System.setProperty((String)args[0], (String)args[1]);
                    default:
                        return objectMethod(proxy, m, args, "environment");
                }
            });
        register(owner, new String[]{EnvironmentInfo.class.getName()}, env, null);
    }

    /**
     * @param bundle the bundle of an activator
     * @return its context: the bundle, the system properties and the service registry
     */
    public static BundleContext contextFor(final Bundle bundle) {
        return (BundleContext)Proxy.newProxyInstance(BundleContext.class.getClassLoader(),
            new Class<?>[]{BundleContext.class}, (proxy, m, args) -> context(bundle, proxy, m, args));
    }

    @SuppressWarnings("unchecked")
    private static Object context(final Bundle bundle, final Object proxy, final Method m, final Object[] args)
        throws InvalidSyntaxException {
        int n = (args == null) ? 0 : args.length;
        switch (m.getName()) {
            case "getBundle":
                if (n == 0) {
                    return bundle;
                }
                return Constants.SYSTEM_BUNDLE_LOCATION.equals(args[0]) ? s_framework : null;
            case "getBundles":
                // No bundles are listed here, while OSGi answers every installed bundle, the
                // system bundle included.
                return new Bundle[0];
            case "getProperty":
                return System.getProperty((String)args[0]);
            case "createFilter":
                return FrameworkUtil.createFilter((String)args[0]);
            case "addServiceListener":
                SERVICE_LISTENERS.put((ServiceListener)args[0],
                    new Filter[]{((n == 2) && (args[1] != null)) ? FrameworkUtil.createFilter((String)args[1]) : null});
                return null;
            case "removeServiceListener":
                SERVICE_LISTENERS.remove(args[0]);
                return null;
            case "addBundleListener":
            case "removeBundleListener":
            case "addFrameworkListener":
            case "removeFrameworkListener":
                return null;
            case "registerService":
                String[] classes = (args[0] instanceof String[]) ? (String[])args[0]
                    : new String[]{(args[0] instanceof Class) ? ((Class<?>)args[0]).getName() : (String)args[0]};
                return register(bundle, classes, args[1], (Dictionary<String, ?>)args[2]);
            case "getServiceReferences":
            case "getAllServiceReferences":
                String clazz = (args[0] instanceof Class) ? ((Class<?>)args[0]).getName() : (String)args[0];
                List<ServiceReference<?>> refs = find(clazz, (String)args[1]);
                if (args[0] instanceof Class) {
                    return refs;
                }
                return refs.isEmpty() ? null : refs.toArray(new ServiceReference<?>[0]);
            case "getServiceReference":
                List<ServiceReference<?>> best =
                    find((args[0] instanceof Class) ? ((Class<?>)args[0]).getName() : (String)args[0], null);
                return best.isEmpty() ? null : best.get(0);
            case "getService":
                for (Service s : SERVICES) {
                    if (s.m_ref == args[0]) {
                        // A ServiceFactory is asked for a new object on every call here, while
                        // OSGi keeps the object the factory gives per bundle and hands that same
                        // object back until the bundle releases it.
                        return (s.m_object instanceof ServiceFactory)
                            ? ((ServiceFactory<Object>)s.m_object).getService(bundle,
                                (ServiceRegistration<Object>)s.m_registration)
                            : s.m_object;
                    }
                }
                return null;
            case "ungetService":
                // This always answers true and never hands the object back to a ServiceFactory,
                // while OSGi counts each bundle's uses, calls the factory's ungetService when the
                // count reaches zero and answers false for a service the bundle does not use.
                return true;
            case "getDataFile":
                return null;
            default:
                return objectMethod(proxy, m, args, "context of " + bundle.getSymbolicName());
        }
    }

    /** @return the matching references, the highest ranking first */
    private static List<ServiceReference<?>> find(final String clazz, final String filter)
        throws InvalidSyntaxException {
        Filter f = (filter == null) ? null : FrameworkUtil.createFilter(filter);
        List<Service> found = new ArrayList<>();
        for (Service s : SERVICES) {
            if (((clazz == null) || Arrays.asList(s.m_classes).contains(clazz)) && ((f == null) || f.match(s.m_ref))) {
                found.add(s);
            }
        }
        found.sort((a, b) -> (a.ranking() != b.ranking()) ? Integer.compare(b.ranking(), a.ranking())
            : Long.compare(a.m_id, b.m_id));
        List<ServiceReference<?>> refs = new ArrayList<>();
        found.forEach(s -> refs.add(s.m_ref));
        return refs;
    }

    @SuppressWarnings("unchecked")
    private static ServiceRegistration<?> register(final Bundle bundle, final String[] classes, final Object object,
        final Dictionary<String, ?> props) {
        Service s = new Service(classes, object, bundle);
        s.setProperties(props);
        InvocationHandler ref = (proxy, m, args) -> {
            switch (m.getName()) {
                case "getProperty":
                    return s.m_props.get(args[0]);
                case "getPropertyKeys":
                    return s.m_props.keySet().toArray(new String[0]);
                case "getProperties":
                    return new Hashtable<>(s.m_props);
                case "getBundle":
                    return s.m_bundle;
                case "getUsingBundles":
                case "adapt":
                    return null;
                case "isAssignableTo":
                    // Every bundle counts as able to use the service here, while OSGi checks that
                    // the bundle gets the service's package from the same source as the
                    // registering bundle.
                    return true;
                case "compareTo":
                    Service o = SERVICES.stream().filter(x -> x.m_ref == args[0]).findFirst().orElse(s);
                    return (s.ranking() != o.ranking()) ? Integer.compare(s.ranking(), o.ranking())
                        : Long.compare(o.m_id, s.m_id);
                default:
                    return objectMethod(proxy, m, args, "service " + s.m_id + " " + Arrays.toString(classes));
            }
        };
        s.m_ref = (ServiceReference<?>)Proxy.newProxyInstance(ServiceReference.class.getClassLoader(),
            new Class<?>[]{ServiceReference.class}, ref);
        s.m_registration = (ServiceRegistration<?>)Proxy.newProxyInstance(
            ServiceRegistration.class.getClassLoader(), new Class<?>[]{ServiceRegistration.class}, (proxy, m, args) -> {
                switch (m.getName()) {
                    case "getReference":
                        return s.m_ref;
                    case "setProperties":
                        s.setProperties((Dictionary<String, ?>)args[0]);
                        fire(ServiceEvent.MODIFIED, s);
                        return null;
                    case "unregister":
                        // A second unregister fires the event again here, and setProperties still
                        // works after unregistering, while OSGi throws IllegalStateException in
                        // both cases.
                        fire(ServiceEvent.UNREGISTERING, s);
                        SERVICES.remove(s);
                        return null;
                    default:
                        return objectMethod(proxy, m, args, "registration of service " + s.m_id);
                }
            });
        SERVICES.add(s);
        fire(ServiceEvent.REGISTERED, s);
        return s.m_registration;
    }

    private static void fire(final int type, final Service s) {
        ServiceEvent event = new ServiceEvent(type, s.m_ref);
        for (Map.Entry<ServiceListener, Filter[]> e : SERVICE_LISTENERS.entrySet()) {
            Filter f = e.getValue()[0];
            // A listener whose filter stops matching after a property change gets no event here,
            // while OSGi sends it MODIFIED_ENDMATCH.
            if ((f == null) || f.match(s.m_ref)) {
                e.getKey().serviceChanged(event);
            }
        }
    }

    static Object objectMethod(final Object proxy, final Method m, final Object[] args, final String text) {
        switch (m.getName()) {
            case "toString":
                return text;
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            default:
                throw new UnsupportedOperationException(m.getName() + " is not available outside a framework");
        }
    }
}
