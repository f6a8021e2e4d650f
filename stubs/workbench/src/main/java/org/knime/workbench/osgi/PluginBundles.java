// Stand-in for the host workbench's OSGi framework; not the host's code.
package org.knime.workbench.osgi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.Hashtable;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.Version;
import org.osgi.framework.connect.FrameworkUtilHelper;

/**
 * Hands the plug-in's classes their bundle when they run outside an OSGi framework: {@code FrameworkUtil.getBundle}
 * asks this helper (registered in {@code META-INF/services}). A plug-in is the jar or class folder a class comes
 * from; its symbolic name and version are the manifest's {@code Bundle-SymbolicName} and {@code Bundle-Version}, or
 * else the plug-in ID of the class's package and {@code 0.0.0.qualifier}. Classes of other packages get no bundle,
 * unless {@link HostFramework} made one for their jar.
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
        CodeSource source = classFromBundle.getProtectionDomain().getCodeSource();
        if ((source == null) || (source.getLocation() == null)) {
            return Optional.empty();
        }
        URL location = source.getLocation();
        Bundle known = BUNDLES.get(location.toString());
        String id = pluginID(classFromBundle.getName());
        if ((known != null) || (id == null)) {
            return Optional.ofNullable(known);
        }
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
     * @param symbolicName the symbolic name the bundle gets unless its manifest names one
     * @param classFromBundle a class of the bundle
     * @return a bundle for the jar or class folder of the class
     */
    static Bundle createBundle(final String symbolicName, final Class<?> classFromBundle) {
        URL location = classFromBundle.getProtectionDomain().getCodeSource().getLocation();
        return BUNDLES.computeIfAbsent(location.toString(),
            k -> createBundle(symbolicName, location, classFromBundle.getClassLoader()));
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
        // a Maven version (1.0.0-SNAPSHOT) becomes an OSGi version (1.0.0.SNAPSHOT)
        Version version = Version.parseVersion((versionText == null) ? "0.0.0.qualifier"
            : versionText.trim().replaceFirst("^(\\d+\\.\\d+\\.\\d+)-", "$1."));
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
                // Every bundle reports ACTIVE here, while a bundle in an OSGi framework reports
                // its real state as it is installed, resolved, started and stopped.
                case "getState":
                    return Bundle.ACTIVE;
                case "getLocation":
                    return location.toString();
                // Only the symbolic name and version are given here, while an OSGi bundle's
                // headers hold all main attributes of its manifest.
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
                // Adapting always gives null here, while a resolved OSGi bundle adapts to types
                // such as BundleWiring and BundleRevision.
                case "adapt":
                    return null;
                case "getBundleContext":
                    return HostFramework.contextFor((Bundle)proxy);
                case "compareTo":
                    return Long.compare(id, ((Bundle)args[0]).getBundleId());
                default:
                    return HostFramework.objectMethod(proxy, m, args, "plug-in " + symbolicName + " " + version);
            }
        };
        return (Bundle)Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[]{Bundle.class}, h);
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
