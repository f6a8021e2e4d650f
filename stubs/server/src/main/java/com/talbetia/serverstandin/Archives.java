// Stand-in for the workflow server: what it reads from uploaded archives; not the server's code.
package com.talbetia.serverstandin;

import com.talbetia.enterprise.utility.KnimeServerConstants;

import com.talbetia.enterprise.utility.PermissionException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * Reads and writes archives: whether an uploaded one holds a workflow or a template, whether a workflow has a report,
 * how many files it has, and groups uploaded or downloaded as one archive.
 */
public final class Archives {

    private Archives() {
    }

    /**
     * @param zip a zip archive with one workflow or template folder
     * @return {@link Repository.Kind#TEMPLATE} if the folder has a template file, otherwise WORKFLOW
     * @throws IOException if it is no zip archive
     */
    public static Repository.Kind kindOf(final File zip) throws IOException {
        return hasTopFile(zip, KnimeServerConstants.TEMPLATE_FILE) ? Repository.Kind.TEMPLATE
            : Repository.Kind.WORKFLOW;
    }

    /**
     * @param zip a zip archive with one workflow folder
     * @return whether the folder has a report definition
     * @throws IOException if it is no zip archive
     */
    @SuppressWarnings("deprecation")
    public static boolean hasReport(final File zip) throws IOException {
        return hasTopFile(zip, KnimeServerConstants.KNIME_REPORT_FILE);
    }

    private static boolean hasTopFile(final File zip, final String file) throws IOException {
        try (ZipFile z = new ZipFile(zip)) {
            for (ZipEntry e : Collections.list(z.entries())) {
                String name = e.getName().replace('\\', '/');
                if (file.equals(name.substring(name.indexOf('/') + 1))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param zip an uploaded zip archive
     * @return true if its top folder has no workflow or template file, i.e. it holds a workflow group
     * @throws IOException if it is no zip archive
     */
    public static boolean isGroup(final File zip) throws IOException {
        try (ZipFile z = new ZipFile(zip)) {
            for (ZipEntry e : Collections.list(z.entries())) {
                String name = e.getName().replace('\\', '/');
                String inTop = name.substring(name.indexOf('/') + 1);
                if (KnimeServerConstants.KNIME_WORKFLOW_FILE.equals(inTop)
                    || KnimeServerConstants.TEMPLATE_FILE.equals(inTop)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @param zip a zip archive
     * @return the number of files (not folders) in it
     * @throws IOException if it is no zip archive
     */
    public static long fileCount(final File zip) throws IOException {
        try (ZipFile z = new ZipFile(zip)) {
            return Collections.list(z.entries()).stream().filter(e -> !e.isDirectory()).count();
        }
    }

    private static boolean isFlowFolder(final File dir) {
        return new File(dir, KnimeServerConstants.KNIME_WORKFLOW_FILE).isFile()
            || new File(dir, KnimeServerConstants.TEMPLATE_FILE).isFile();
    }

    /**
     * Stores an uploaded group archive: its top folder becomes the group at the path, folders with a workflow or
     * template file become workflows or templates, other folders groups and other files data files.
     *
     * @param user the calling user
     * @param path the path of the group
     * @param zip the archive
     * @throws IOException if it cannot be read or stored
     * @throws PermissionException if the user may not write there
     */
    public static void storeGroup(final String user, final String path, final File zip) throws IOException,
        PermissionException {
        File dir = Files.createTempDirectory("group").toFile();
        try {
            try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
                for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                    File f = new File(dir, e.getName()).getCanonicalFile();
                    if (!f.toPath().startsWith(dir.getCanonicalFile().toPath())) {
                        throw new IOException("Invalid entry " + e.getName());
                    }
                    if (e.isDirectory()) {
                        f.mkdirs();
                    } else {
                        f.getParentFile().mkdirs();
                        Files.copy(in, f.toPath());
                    }
                }
            }
            File[] top = dir.listFiles();
            File root = ((top != null) && (top.length == 1) && top[0].isDirectory()) ? top[0] : dir;
            store(user, Repository.normalize(path), root);
        } finally {
            FileUtils.deleteDirectory(dir);
        }
    }

    private static void store(final String user, final String path, final File file) throws IOException,
        PermissionException {
        Repository repo = Repository.get();
        if (file.isDirectory() && isFlowFolder(file)) {
            File tmp = repo.newUploadFile();
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp))) {
                zipFolder(file, file.getName() + "/", out);
            }
            repo.store(user, path, kindOf(tmp), tmp);
        } else if (file.isDirectory()) {
            repo.createGroup(user, path);
            File[] children = file.listFiles();
            for (File child : (children == null) ? new File[0] : children) {
                store(user, ("/".equals(path) ? "" : path) + "/" + child.getName(), child);
            }
        } else {
            File tmp = repo.newUploadFile();
            Files.copy(file.toPath(), tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            repo.store(user, path, Repository.Kind.DATA, tmp);
        }
    }

    static void zipFolder(final File dir, final String prefix, final ZipOutputStream out)
        throws IOException {
        out.putNextEntry(new ZipEntry(prefix));
        out.closeEntry();
        File[] children = dir.listFiles();
        for (File child : (children == null) ? new File[0] : children) {
            if (child.isDirectory()) {
                zipFolder(child, prefix + child.getName() + "/", out);
            } else {
                out.putNextEntry(new ZipEntry(prefix + child.getName()));
                Files.copy(child.toPath(), out);
                out.closeEntry();
            }
        }
    }

    /**
     * Writes a group with everything below it that the user may read as one archive, its top folder named like
     * the group.
     *
     * @param user the calling user
     * @param group the group
     * @param target where the archive is written
     * @throws IOException if it cannot be written
     * @throws PermissionException if the user may not read the group
     */
    public static void zipGroup(final String user, final Repository.Item group, final OutputStream target)
        throws IOException, PermissionException {
        Repository repo = Repository.get();
        String prefix = ("/".equals(group.m_path) ? "" : group.m_path) + "/";
        String top = group.name().isEmpty() ? "repository" : group.name();
        ZipOutputStream out = new ZipOutputStream(target);
        out.putNextEntry(new ZipEntry(top + "/"));
        out.closeEntry();
        for (Repository.Item i : repo.all(user)) {
            if (!i.m_path.startsWith(prefix)) {
                continue;
            }
            String rel = top + "/" + i.m_path.substring(prefix.length());
            if (i.m_kind == Repository.Kind.GROUP) {
                out.putNextEntry(new ZipEntry(rel + "/"));
                out.closeEntry();
            } else if (i.m_kind == Repository.Kind.DATA) {
                out.putNextEntry(new ZipEntry(rel));
                Files.copy(repo.content(user, i).toPath(), out);
                out.closeEntry();
            } else {
                try (ZipFile z = new ZipFile(repo.content(user, i))) {
                    for (ZipEntry e : Collections.list(z.entries())) {
                        String name = e.getName().replace('\\', '/');
                        int slash = name.indexOf('/');
                        String inner = (slash < 0) ? name : name.substring(slash + 1);
                        if (inner.isEmpty()) {
                            continue;
                        }
                        out.putNextEntry(new ZipEntry(rel + "/" + inner));
                        if (!e.isDirectory()) {
                            try (InputStream in = z.getInputStream(e)) {
                                in.transferTo(out);
                            }
                        }
                        out.closeEntry();
                    }
                }
            }
        }
        out.finish();
    }
}
