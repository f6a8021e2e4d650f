// Stand-in for the host workbench; not the host's code.
package org.knime.core.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers: temporary directories, recursive deletion, unzipping.
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * @param prefix the name prefix
     * @return a new empty directory in the system's temporary directory
     * @throws IOException if it cannot be created
     */
    public static File createTempDir(final String prefix) throws IOException {
        return Files.createTempDirectory(prefix).toFile();
    }

    /**
     * Deletes a file or a directory with all its contents.
     *
     * @param file the file or directory
     * @return whether everything was deleted
     */
    public static boolean deleteRecursively(final File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        try (Stream<Path> paths = Files.walk(file.toPath())) {
            return paths.sorted(Comparator.reverseOrder()).map(Path::toFile).map(File::delete).reduce(true,
                Boolean::logicalAnd);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Extracts a zip archive into a directory.
     *
     * @param zipFile the archive
     * @param destDir the directory, created if missing
     * @throws IOException if reading or writing fails or an entry points outside the directory
     */
    public static void unzip(final File zipFile, final File destDir) throws IOException {
        final Path dest = destDir.toPath().toAbsolutePath().normalize();
        Files.createDirectories(dest);
        try (InputStream in = Files.newInputStream(zipFile.toPath()); ZipInputStream zin = new ZipInputStream(in)) {
            for (ZipEntry e = zin.getNextEntry(); e != null; e = zin.getNextEntry()) {
                final Path target = dest.resolve(e.getName()).normalize();
                if (!target.startsWith(dest)) {
                    throw new IOException("Zip entry '" + e.getName() + "' points outside " + dest);
                }
                if (e.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(zin, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
