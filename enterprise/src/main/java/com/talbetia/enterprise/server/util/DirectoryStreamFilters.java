package com.talbetia.enterprise.server.util;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Provides {@link DirectoryStream.Filter} instances for filtering {@link DirectoryStream}s of {@link Path}s.
 */
public final class DirectoryStreamFilters {
    /**
     * Never instantiated. Both filters follow symbolic links, so a link passes the filter for the
     * kind of entry it points to.
     */
    private DirectoryStreamFilters() {
    }

    /**
     * A filter that allows only files.
     */
    @Deprecated
    public static final DirectoryStream.Filter<Path> filesOnlyFilter = (path -> Files.isRegularFile(path));

    /**
     * A filter that allows only directories.
     */
    @Deprecated
    public static final DirectoryStream.Filter<Path> directoriesOnlyFilter = (path -> Files.isDirectory(path));
}
