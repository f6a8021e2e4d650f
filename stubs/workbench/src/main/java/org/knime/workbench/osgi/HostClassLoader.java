// Stand-in for the host's OSGi framework: its class loading; not the host's code.
package org.knime.workbench.osgi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.security.CodeSigner;
import java.security.CodeSource;

/**
 * Loads the classes of the class path as the host's framework loads its bundles: without the signer checks of the
 * Java class path, which refuse a class of a signed library's package that another jar supplies (the stand-in of
 * the workbench's entry point, {@code org.eclipse.ui.PlatformUI}). Start a host with
 * {@code -Djava.system.class.loader=org.knime.workbench.osgi.HostClassLoader}; the Java platform's classes still come
 * from the platform.
 */
public final class HostClassLoader extends URLClassLoader {

    static {
        ClassLoader.registerAsParallelCapable();
    }

    /**
     * @param parent the class path's own loader; this loader takes its place, below the platform's loader
     */
    public HostClassLoader(final ClassLoader parent) {
        super(classPath(), parent.getParent());
    }

    private static URL[] classPath() {
        String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[entries.length];
        for (int i = 0; i < entries.length; i++) {
            try {
                urls[i] = Paths.get(entries[i]).toUri().toURL();
            } catch (MalformedURLException e) {
                throw new UncheckedIOException(e);
            }
        }
        return urls;
    }

    @Override
    protected Class<?> findClass(final String name) throws ClassNotFoundException {
        String path = name.replace('.', '/') + ".class";
        URL url = findResource(path);
        if (url == null) {
            throw new ClassNotFoundException(name);
        }
        byte[] bytes;
        try (InputStream in = url.openStream()) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        String spec = url.toString();
        URL location;
        try {
            location = spec.startsWith("jar:") ? new URL(spec.substring(4, spec.indexOf("!/")))
                : new URL(spec.substring(0, spec.length() - path.length()));
        } catch (MalformedURLException e) {
            throw new ClassNotFoundException(name, e);
        }
        int dot = name.lastIndexOf('.');
        if ((dot > 0) && (getDefinedPackage(name.substring(0, dot)) == null)) {
            try {
                definePackage(name.substring(0, dot), null, null, null, null, null, null, null);
            } catch (IllegalArgumentException e) {
                // defined meanwhile by another thread
            }
        }
        // Unlike URLClassLoader, classes get no signers, and packages get no manifest data or
        // sealing, so no package signer check can fail.
        return defineClass(name, bytes, 0, bytes.length, new CodeSource(location, (CodeSigner[])null));
    }
}
