// Stand-in for the workflow server: downloads and uploads in progress; not the server's code.
package com.talbetia.serverstandin.beans;

import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.serverstandin.Archives;
import com.talbetia.serverstandin.Repository;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The transfers the up- and download beans run in chunks over several calls. A download reads the content of an
 * item or of a snapshot ("&lt;item&gt;/&lt;snapshot ID&gt;"); an upload collects the bytes in a file and stores it
 * as item when finished.
 */
final class Transfers {

    private static final Map<String, File> DOWNLOADS = new ConcurrentHashMap<>();

    private static final Map<String, Upload> UPLOADS = new ConcurrentHashMap<>();

    private static final class Upload {
        private final String m_user;

        private final String m_path;

        private final File m_file;

        private final OutputStream m_out;

        Upload(final String user, final String path, final File file) throws IOException {
            m_user = user;
            m_path = path;
            m_file = file;
            m_out = new FileOutputStream(file);
        }
    }

    private Transfers() {
    }

    static String startDownload(final String user, final String path) throws IOException, PermissionException {
        Repository repo = Repository.get();
        Repository.Item item = repo.find(path);
        File file;
        if (item != null) {
            file = repo.content(user, item);
        } else {
            String parent = Repository.parent(Repository.normalize(path));
            Repository.Item owner = (parent == null) ? null : repo.item(user, parent);
            if (owner == null) {
                throw new FileNotFoundException("There is no item " + path + ".");
            }
            file = repo.blob(repo.snapshot(owner, path.substring(path.lastIndexOf('/') + 1)).m_blob);
        }
        String id = UUID.randomUUID().toString();
        DOWNLOADS.put(id, file);
        return id;
    }

    private static File download(final String id) throws IOException {
        File f = DOWNLOADS.get(id);
        if (f == null) {
            throw new IOException("There is no download " + id + ".");
        }
        return f;
    }

    static long length(final String id) throws IOException {
        return download(id).length();
    }

    static byte[] read(final String id, final long offset, final int maxLength) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(download(id), "r")) {
            long n = Math.max(0, Math.min(maxLength, raf.length() - offset));
            byte[] data = new byte[(int)n];
            raf.seek(offset);
            raf.readFully(data);
            return data;
        }
    }

    static void finishDownload(final String id) {
        DOWNLOADS.remove(id);
    }

    static String startUpload(final String user, final String path) throws IOException {
        String id = UUID.randomUUID().toString();
        UPLOADS.put(id, new Upload(user, Repository.normalize(path), Repository.get().newUploadFile()));
        return id;
    }

    private static Upload upload(final String id) throws IOException {
        Upload u = UPLOADS.get(id);
        if (u == null) {
            throw new IOException("There is no upload " + id + ".");
        }
        return u;
    }

    static void write(final String id, final byte[] data) throws IOException {
        upload(id).m_out.write(data);
    }

    /**
     * @param id the upload
     * @param permission the rights of the stored item, null to keep the default
     * @param workflow true for a workflow or template archive, false for a data file
     * @param numberOfFiles the expected number of files in the archive, -1 if unknown
     */
    static void finishUpload(final String id, final WorkflowPermission permission, final boolean workflow,
        final long numberOfFiles) throws IOException, PermissionException {
        Upload u = UPLOADS.remove(id);
        if (u == null) {
            throw new IOException("There is no upload " + id + ".");
        }
        try {
            u.m_out.close();
            Repository.Kind kind = Repository.Kind.DATA;
            if (workflow) {
                kind = Archives.kindOf(u.m_file);
                long count = Archives.fileCount(u.m_file);
                if ((numberOfFiles >= 0) && (count != numberOfFiles)) {
                    throw new IOException("The upload of " + u.m_path + " is incomplete: " + count + " of "
                        + numberOfFiles + " files arrived.");
                }
            }
            if (workflow && Archives.isGroup(u.m_file)) {
                Archives.storeGroup(u.m_user, u.m_path, u.m_file);
            } else {
                Repository.get().store(u.m_user, u.m_path, kind, u.m_file);
            }
            if (permission != null) {
                Repository.get().setPermissions(u.m_user, u.m_path, BeanSupport.toPerms(permission),
                    permission.getOwnerName(), false);
            }
        } finally {
            u.m_file.delete();
        }
    }

    static void cancelUpload(final String id) {
        Upload u = UPLOADS.remove(id);
        if (u != null) {
            try {
                u.m_out.close();
            } catch (IOException e) {
                // the file is deleted anyway
            }
            u.m_file.delete();
        }
    }
}
