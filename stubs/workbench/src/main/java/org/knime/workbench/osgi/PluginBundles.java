// Stand-in for the host workbench's OSGi framework; not the host's code.
package org.knime.workbench.osgi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;
import org.osgi.framework.connect.FrameworkUtilHelper;

/**
 * Hands the plug-in's classes their bundle when they run outside an OSGi framework: {@code FrameworkUtil.getBundle}
 * asks this helper (registered in {@code META-INF/services}). A plug-in is the jar or class folder a class comes
 * from; its symbolic name and version are the manifest's {@code Bundle-SymbolicName} and {@code Bundle-Version}, or
 * else the plug-in ID of the class's package and {@code 0.0.0.qualifier}. Classes of other packages get no bundle.
 */
public final class PluginBundles implements FrameworkUtilHelper {

    /** Package prefixes of the plug-ins and their IDs. */
    private static final String[][] PLUGIN_IDS = {
        {"com.talbetia.enterprise.", "com.talbetia.enterprise"},
        {"com.talbetia.explorer.server.", "com.talbetia.explorer.server"},
        {"com.talbetia.explorer.teamspace.", "com.talbetia.explorer.teamspace"},
        {"com.talbetia.explorer.sharedspace.", "com.talbetia.explorer.teamspace"}};

    private static final Map<String, Bundle> BUNDLES = new ConcurrentHashMap<>();

    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    /** {@inheritDoc} */
    @Override
    public Optional<Bundle> getBundle(final Class<?> classFromBundle) {
        String id = pluginID(classFromBundle.getName());
        CodeSource source = classFromBundle.getProtectionDomain().getCodeSource();
        if ((id == null) || (source == null) || (source.getLocation() == null)) {
            return Optional.empty();
        }
        URL location = source.getLocation();
        return Optional.of(BUNDLES.computeIfAbsent(location.toString(),
            k -> createBundle(id, location, classFromBundle.getClassLoader())));
    }

    private static String pluginID(final String className) {
        for (String[] p : PLUGIN_IDS) {
            if (className.startsWith(p[0])) {
                return p[1];
            }
        }
        return null;
    }

    /**
     * A context for a plug-in's activator: it returns the bundle and keeps the bundle listeners (no bundle events are
     * sent outside a framework).
     *
     * @param bundle the activator's bundle
     * @return the context
     */
    public static BundleContext contextFor(final Bundle bundle) {
        List<Object> listeners = new CopyOnWriteArrayList<>();
        return (BundleContext)Proxy.newProxyInstance(BundleContext.class.getClassLoader(),
            new Class<?>[]{BundleContext.class}, (proxy, m, args) -> {
                switch (m.getName()) {
                    case "getBundle":
                        return (args == null) ? bundle : null;
                    case "addBundleListener":
                        listeners.add(args[0]);
                        return null;
                    case "removeBundleListener":
                        listeners.remove(args[0]);
                        return null;
                    case "getProperty":
                        return System.getProperty((String)args[0]);
                    default:
                        return objectMethod(proxy, m, args, "context of " + bundle.getSymbolicName());
                }
            });
    }

    private static Bundle createBundle(final String pluginID, final URL location, final ClassLoader loader) {
        Path root;
        try {
            root = Paths.get(location.toURI());
        } catch (URISyntaxException | IllegalArgumentException e) {
            root = null;
        }
        Attributes main = readManifest(root);
        String name = (main == null) ? null : main.getValue("Bundle-SymbolicName");
        name = (name == null) ? pluginID : name.split(";")[0].trim();
        String versionText = (main == null) ? null : main.getValue("Bundle-Version");
        Version version = Version.parseVersion((versionText == null) ? "0.0.0.qualifier" : versionText.trim());
        Hashtable<String, String> headers = new Hashtable<>();
        headers.put("Bundle-SymbolicName", name);
        headers.put("Bundle-Version", version.toString());
        long id = NEXT_ID.getAndIncrement();
        Path bundleRoot = root;
        String symbolicName = name;
        InvocationHandler h = (proxy, m, args) -> {
            switch (m.getName()) {
                case "getSymbolicName":
                    return symbolicName;
                case "getVersion":
                    return version;
                case "getBundleId":
                    return id;
                case "getState":
                    return Bundle.ACTIVE;
                case "getLocation":
                    return location.toString();
                case "getHeaders":
                    return new Hashtable<>(headers);
                case "getEntry":
                    return entry(bundleRoot, (String)args[0]);
                case "getResource":
                    return loader.getResource((String)args[0]);
                case "getResources":
                    return loader.getResources((String)args[0]);
                case "loadClass":
                    return loader.loadClass((String)args[0]);
                case "getBundleContext":
                    return null;
                case "compareTo":
                    return Long.compare(id, ((Bundle)args[0]).getBundleId());
                default:
                    return objectMethod(proxy, m, args, "plug-in " + symbolicName + " " + version);
            }
        };
        return (Bundle)Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[]{Bundle.class}, h);
    }

    private static Object objectMethod(final Object proxy, final Method m, final Object[] args, final String text) {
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

    private static Attributes readManifest(final Path root) {
        if (root == null) {
            return null;
        }
        try {
            if (Files.isDirectory(root)) {
                Path mf = root.resolve("META-INF/MANIFEST.MF");
                if (!Files.isRegularFile(mf)) {
                    return null;
                }
                try (InputStream in = Files.newInputStream(mf)) {
                    return new Manifest(in).getMainAttributes();
                }
            }
            try (JarFile jar = new JarFile(root.toFile())) {
                Manifest mf = jar.getManifest();
                return (mf == null) ? null : mf.getMainAttributes();
            }
        } catch (IOException e) {
            return null;
        }
    }

    private static URL entry(final Path root, final String path) throws IOException {
        if (root == null) {
            return null;
        }
        String p = path.startsWith("/") ? path.substring(1) : path;
        if (Files.isDirectory(root)) {
            File f = root.resolve(p).toFile();
            return f.exists() ? f.toURI().toURL() : null;
        }
        try (JarFile jar = new JarFile(root.toFile())) {
            return (jar.getEntry(p) == null) ? null : new URL("jar:" + root.toUri() + "!/" + p);
        }
    }
}
